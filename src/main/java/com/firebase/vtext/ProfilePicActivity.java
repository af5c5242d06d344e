/*
 * Lets the user choose an avatar from a grid. The tapped position is saved in AppPrefrences as the
 * profile pic id string and also returned to the caller as the "picid" extra with RESULT_OK.
 */
package com.firebase.vtext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class ProfilePicActivity extends Activity {
	
	private GridView profilepicgridview;
	/**
	 * Position codes match ChatStartActivity's mapping. Tapping the third cell stores "2", which
	 * that screen shows as avater3.
	 */
	int picsArray[]={R.drawable.avater1,R.drawable.avater2,R.drawable.avater3,R.drawable.avater4,R.drawable.avater5};
	AppPrefrences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_pic);
		prefs=new AppPrefrences(getApplicationContext());
		profilepicgridview=(GridView)findViewById(R.id.profilepicgridview);
		profilepicgridview.setAdapter(new ProfileImageAdapter(this,picsArray));
		
		profilepicgridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				// The position is stored as a decimal string, the same form that ChatStartActivity
				// compares against "0" to "5".
				prefs.setProfilePicId(position+"");
				// Prepare data intent 
				Intent returnIntent = new Intent();
				returnIntent.putExtra("picid",position);
				setResult(RESULT_OK,returnIntent);     
				finish();
			}
			
		});

		
	}
	

	

}
