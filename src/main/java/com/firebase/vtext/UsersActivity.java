/*
 * Shows the current user and their added contacts in a grid loaded from the user's own node in
 * Firebase. onCreate starts VtextService, then populateusersList reads that node once, copies its
 * ulist and pid into AppPrefrences, parses ulist into RowItems and sets the grid adapter.
 * AddUserDlg searches all users for a typed pin by their sid field. On a match it appends the
 * contact to ulist in both prefs and the database, then calls populateusersList again to redraw.
 * Tapping any entry but the first opens ChatStartActivity with that contact's id and avatar id.
 */
package com.firebase.vtext;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsersActivity extends Activity{

	private GridView usersList;
	private AddUserDlg addUserDlg;
	private LinearLayout adduserButton;
	private EditText usernameTxtfld; 
	String uname;
	/**
	 * Shared with the dialog's listener and reset to false at the start of each search result.
	 */
	private Boolean userMatch = false;
	Firebase userref ;
	private static final String FIREBASE_URL = "https://YOUR_FIREBASE_APP.firebaseio.com/";

	AppPrefrences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users);

		startService(new Intent(UsersActivity.this, VtextService.class));

		prefs = new AppPrefrences(UsersActivity.this);

		// Points at the whole users node and is searched by AddUserDlg.
		userref = new Firebase(FIREBASE_URL).child("users");
		usersList = (GridView)findViewById(R.id.userslist);

		populateusersList();

		adduserButton = (LinearLayout)findViewById(R.id.adduserButton);
		adduserButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.adduserButton:
					show_addUser_dialog(UsersActivity.this);
					break;

				default:
					break;
				}

			}
		});

		usersList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The first entry is the current user
				if(position!=0){
					// The avatar id comes from the title TextView's tag and the user id from its
					// text, so each row's title view must carry both.
					String pid  = ((TextView) view.findViewById(R.id.title)).getTag().toString();
					String uid = ((TextView) view.findViewById(R.id.title)).getText().toString();
					System.out.println("idddddddddd : "+uid);
					System.out.println("receiverIdddddddddddddddddddd 1:"+uid);
					System.out.println("receiverPiddddddddddddddddddd 1:"+pid);
	
					Intent intent = new Intent(UsersActivity.this, ChatStartActivity.class);
					intent.putExtra("receiverId", uid);
					intent.putExtra("receiverPid", pid);
					startActivity(intent);
				}
			}


		});
	}

	private void show_addUser_dialog(Context context){

		addUserDlg = new AddUserDlg(context);
		addUserDlg.show();
	}

	protected void populateusersList() {

		// Only the current user's node is fetched, and its children are matched by name.
		Firebase usersref = new Firebase(FIREBASE_URL).child("users/"+prefs.getUserId());

  	  usersref.addListenerForSingleValueEvent(new ValueEventListener() {
  	        @Override
  	        public void onDataChange(DataSnapshot snapshot) {
  	        	for (DataSnapshot child : snapshot.getChildren()) {
                	System.out.println("childdddddddd : "+child.getName());
                	// Values from the database overwrite the local copies in prefs, so the
                	// server's ulist and pid win over what signup stored.
                	if(child.getName().equalsIgnoreCase("ulist")){
                		String ulist = child.getValue().toString();
                		prefs.setUsersList(ulist);
                	}
                	if(child.getName().equalsIgnoreCase("pid")){
                		String pid = child.getValue().toString();
                		prefs.setProfilePicId(pid);
                	}
  	        	}
  	        	// The users list is stored as "id,picId:id,picId:..."
  	        	if(!prefs.getUsersList().equalsIgnoreCase("")){
					int users_list_images[] = new int[prefs.getUsersList().length()];
					List<String> users_list_names = new ArrayList<String>();
					List<String> users_list_ids = new ArrayList<String>();

					// Splitting "abcdef,2:ghijkl,0:" on ":" gives "abcdef,2" and "ghijkl,0",
					// because Java drops the trailing empty string. Each part is then split on ","
					// into an id and a picture id, and the picture id is parsed as an int for the
					// image slot.
					String usersData[] = prefs.getUsersList().split(":");
					for(int i=0;i<usersData.length;i++){
						String userData[] = usersData[i].split(",");

						users_list_names.add(userData[0]);
						users_list_ids.add(userData[1]);
						users_list_images[i] = Integer.parseInt(userData[1]);
					}

					List<RowItem> rowItems = new ArrayList<RowItem>();
					for (int i = 0; i < users_list_names.size(); i++) {
						// Each row gets the parsed image index, the user id as its name, and the
						// picture id string.
						RowItem item = new RowItem(users_list_images[i], users_list_names.get(i),users_list_ids.get(i));
						rowItems.add(item);
					}
					UsersListCustomAdapter adapter = new UsersListCustomAdapter(UsersActivity.this, rowItems);
					usersList.setAdapter(adapter);
				
  	        	}
  	        }

  			@Override
  			public void onCancelled() {
  			}
  	    });
	}

	
	//addUser DialogBox 
	class AddUserDlg extends Dialog implements android.view.View.OnClickListener{

		public EditText username;
		public EditText email;
		public EditText password;

		public AddUserDlg(Context context) {
			super(context);
			// requestWindowFeature must come before setContentView, otherwise Android throws. The
			// transparent background leaves only the layout's own content visible.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.adduser_dialog);
			username=(EditText)findViewById(R.id.add_username);
			email=(EditText)findViewById(R.id.add_email);
			password=(EditText)findViewById(R.id.add_pasword);

			// Only the pin field is used; email and password stay hidden.
			email.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			
			
			Button btn_add = (Button) findViewById(R.id.btn_add);
			btn_add.setOnClickListener(this);
			Button btn_add_cancel = (Button) findViewById(R.id.btn_add_cancel);
			btn_add_cancel.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_add:
				uname =username.getText().toString();

		    	  // Reads all users once and compares the typed pin with each user's sid field,
		    	  // ignoring case.
		    	  userref.addListenerForSingleValueEvent(new ValueEventListener() {
		  	        @Override
		  	        public void onDataChange(DataSnapshot snapshot) {
		  	        	
		  	        	System.out.println("user snapshot is = "+snapshot.getName());

		  	        	userMatch = false;
		  	        	for (DataSnapshot child : snapshot.getChildren()) {
		  	        		// Each user node's value arrives as a map of its field names to
		  	        		// values.
		  	        		HashMap<String, String> userData = (HashMap<String, String>) child.getValue();

			        		if(uname.equalsIgnoreCase(userData.get("sid"))){
										// Appends the match, for example "abcdef,2:" plus sid
										// "ghijkl" and pid "0" gives "abcdef,2:ghijkl,0:". Adding
										// the same pin twice appends it twice.
										prefs.setUsersList(prefs.getUsersList()+userData.get("sid")+","+userData.get("pid")+":");
										Firebase userlistref = new Firebase(FIREBASE_URL).child("users/"+prefs.getUserId()).child("ulist");
										userlistref.setValue(prefs.getUsersList());
										
										System.out.println("user siiiiiiid = "+userData.get("sid"));
										System.out.println("user piiiiiiid = "+userData.get("pid"));
										
										// Reloads the grid from the user's node so the new contact
										// appears.
										populateusersList();
										userMatch = true;
									}
		  	        		}
		  	        	if(!userMatch){
		  	        		Toast.makeText(UsersActivity.this, "Sorry No user Found", Toast.LENGTH_SHORT).show();
		  	        		
		  	        	}
		  	        }
	
		  			@Override
		  			public void onCancelled() {
		  			}
		  	    });

				// The dialog closes right after the read is requested, so the toast or refreshed
				// grid shows up after it is gone.
				dismiss();
				break;
			case R.id.btn_add_cancel:
				dismiss();
				break;
			default:
				break;
			}

		}
	}	
}
