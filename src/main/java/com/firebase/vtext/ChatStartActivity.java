/*
 * Shows the pre-chat screen for one receiver, with the receiver's id and avatar, and offers three
 * actions: go back, open a text chat, or send a call alert. Call state is kept as a "vcall" string
 * on both users' Firebase nodes under "users/<id>". The alert button writes the request. A child
 * listener on the user's own node watches "vcall"; when the value becomes "ack" it resets both
 * flags and opens ChatActivity as a call. The back and text buttons also reset both flags,
 * choosing what to write from notificationVcall, the last own "vcall" value the listener saw.
 */
package com.firebase.vtext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;

public class ChatStartActivity extends Activity {
	
	private String senderId="";
	private String senderName="";
	private String receiverId="";
	private String receiverPid="";
	/**
	 * Last "vcall" value seen on the user's own node by the listener. It starts empty, so the
	 * buttons take their plain-reset branch until the listener reports a value.
	 */
	public String notificationVcall="";
	AppPrefrences prefs;
	/**
	 * usersref1 points at the signed-in user's node and usersref2 at the receiver's node. Every
	 * vcall, rid and notify write goes through these two.
	 */
	Firebase usersref1,usersref2;
	
	private ImageView btn_back;
	private Button btn_text;
	private Button btn_alert;
	private LinearLayout friend_image;
	/**
	 * These are static, so they hold the values from the most recently created screen and are
	 * shared by all instances.
	 */
	static String uid,rid;
	private TextView receivernameText;
	private ChildEventListener vcallListener;
	String FIREBASE_URL = "https://your-firebase-app.firebaseio.com/";
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_start);
		prefs=new AppPrefrences(this);
		
		Intent intent=getIntent();
		receiverId=intent.getStringExtra("receiverId");
		receiverPid=intent.getStringExtra("receiverPid");
		
		senderId=prefs.getUserId();
		senderName=prefs.getUserEmail();
		
		System.out.println("receiverIdddddddddddddddddddd 2:"+receiverId);
		System.out.println("receiverPiddddddddddddddddddd 2:"+receiverPid);
		
		uid = prefs.getUserId(); 
		rid = receiverId;
		
		// The path is built by string concatenation, so a missing "receiverId" extra gives the
		// path "users/null".
		usersref1 = new Firebase(FIREBASE_URL).child("users/" + prefs.getUserId());
		usersref2 = new Firebase(FIREBASE_URL).child("users/" + receiverId);
		
		friend_image=(LinearLayout)findViewById(R.id.friend_image_start);
		// Maps the receiver's pid code to an avatar. "0" to "4" give avater1 to avater5 and "5"
		// gives avatar6; for example, "2" shows avater3. A null or any other value keeps the
		// silhouette.
		int image=R.drawable.silhouette;
		String userImage=receiverPid;
		if(userImage!=null){
			if(userImage.equalsIgnoreCase("0")){
				image=R.drawable.avater1;
			}else if(userImage.equalsIgnoreCase("1")){
				image=R.drawable.avater2;
			}else if(userImage.equalsIgnoreCase("2")){
				image=R.drawable.avater3;
			}else if(userImage.equalsIgnoreCase("3")){
				image=R.drawable.avater4;
			}else if(userImage.equalsIgnoreCase("4")){
				image=R.drawable.avater5;
			}else if(userImage.equalsIgnoreCase("5")){
				image=R.drawable.avatar6;
			}
		}
		
		friend_image.setBackgroundResource(image);;
		
		btn_back=(ImageView)findViewById(R.id.btn_back_chat);
		
		btn_text=(Button)findViewById(R.id.btn_text);
		btn_alert=(Button)findViewById(R.id.btn_alert);
		
		receivernameText=(TextView)findViewById(R.id.receivernamestart);
		// The header shows the receiver's id, because no display name is passed in.
		receivernameText.setText(receiverId);
		
		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				System.out.println("notificationvcall : "+notificationVcall);
				
				// When the user's own vcall is "active", an alert this user sent is still
				// unanswered, so the receiver is marked "missed". Otherwise both flags are simply
				// cleared.
				if(notificationVcall.equalsIgnoreCase("active"))
				{
					usersref2.child("vcall").setValue("missed");
					usersref1.child("vcall").setValue("false");
				}
				else
				{
					usersref2.child("vcall").setValue("false");
					usersref1.child("vcall").setValue("false");
				}
				finish();
			}
			
		});
		
		btn_text.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(notificationVcall.equalsIgnoreCase("active"))
				{
					usersref2.child("vcall").setValue("missed");
					usersref1.child("vcall").setValue("false");
				}
				else
				{
					usersref2.child("vcall").setValue("false");
					usersref1.child("vcall").setValue("false");
				}

				// An empty "type" opens a plain text chat; the listener passes "vcall" instead
				// when a call is acknowledged.
				Intent chat=new Intent(ChatStartActivity.this,ChatActivity.class);
				chat.putExtra("receiverId", receiverId);
				chat.putExtra("receiverPid", receiverPid);
				chat.putExtra("type", "");
				startActivity(chat);
				finish();
			}
			
		});
		
		btn_alert.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Sends the alert. The user's own vcall becomes "active" and the receiver's
				// becomes "true". Each node's rid is set to the other party, and the receiver also
				// gets the caller's email as rname. None of these writes waits for completion.
				btn_alert.setText("calling...");
				btn_back.setBackgroundResource(R.drawable.end_btn);

				System.out.println("alrrttttt 1: "+usersref1);
				System.out.println("alrrttttt 2: "+usersref2);
				
				usersref1.child("vcall").setValue("active");
				usersref2.child("notify").setValue("false");
				
				usersref2.child("vcall").setValue("true");	
				
				usersref1.child("rid").setValue(receiverId);
				usersref2.child("rid").setValue(prefs.getUserId());
				
				usersref2.child("rname").setValue(prefs.getUserEmail());
				
				System.out.println("vcal activated");
			}
			
		});
		
		// Registered last, after every field the callbacks use has been set.
		changeDatainDB();

	}
	
	/**
	 * Listens on the user's own node for "vcall" changes. Seeing "ack" ends the waiting state:
	 * both flags are reset and a call-type chat opens. The listener is kept so onDestroy can
	 * detach it.
	 */
	public void changeDatainDB()
	{
			String FIREBASE_URL = "https://your-firebase-app.firebaseio.com/";		

			Firebase usersref = new Firebase(FIREBASE_URL).child("users/" + prefs.getUserId());

			// Firebase calls onChildAdded once for each child that already exists, so an "ack"
			// already stored when the screen opens moves straight to the chat.
			vcallListener = usersref.addChildEventListener(new ChildEventListener() 
			{
				@Override
				public void onCancelled() 
				{
				}

				@Override
				public void onChildAdded(DataSnapshot snap, String prevChild)
				{
					System.out.println("notifiii 2 : "+snap.getName());

					if(snap.getName().equalsIgnoreCase("vcall")){
						notificationVcall = snap.getValue().toString();

						System.out.println("notificationvcall 3 : "+notificationVcall);
						
						// Both flags go back to "false" before navigating, so a later screen does
						// not see a stale "ack".
						if(notificationVcall.equalsIgnoreCase("ack"))
						{
							usersref1.child("vcall").setValue("false");
							usersref2.child("vcall").setValue("false");

							Intent chat=new Intent(ChatStartActivity.this,ChatActivity.class);
							chat.putExtra("receiverId", receiverId);
							chat.putExtra("receiverPid", receiverPid);
							chat.putExtra("type", "vcall");
							startActivity(chat);
							finish();
						}
					}
					else if(snap.getName().equalsIgnoreCase("rid")){

					}
					else if(snap.getName().equalsIgnoreCase("pid")){

					}
				}
				

				@Override
				public void onChildChanged(DataSnapshot snap, String prevChild) {
					System.out.println("notifiii 1 : "+snap.getName());

					// Needed in addition to onChildAdded, because "vcall" normally already exists
					// and only its value changes.
					if(snap.getName().equalsIgnoreCase("vcall")){
						notificationVcall = snap.getValue().toString();

						System.out.println("notificationvcall 2 : "+notificationVcall);
						
						if(notificationVcall.equalsIgnoreCase("ack"))
						{
							usersref1.child("vcall").setValue("false");
							usersref2.child("vcall").setValue("false");

							Intent chat=new Intent(ChatStartActivity.this,ChatActivity.class);
							chat.putExtra("receiverId", receiverId);
							chat.putExtra("receiverPid", receiverPid);
							chat.putExtra("type", "vcall");
							startActivity(chat);
							finish();
						}
					}

				}
				
				
				@Override
				public void onChildMoved(DataSnapshot arg0, String arg1) {
					 
				}

				@Override
				public void onChildRemoved(DataSnapshot arg0) {
					
				}
			});
	}

	@Override
	public void onStop() {
		super.onStop();
		// The chat-active flag is cleared on pause, stop and destroy, so it is false whenever this
		// screen is not in front.
		prefs.setChatActivityState(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		prefs.setChatActivityState(false);
	}
	

	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	prefs.setChatActivityState(false);
    	// A closed screen no longer reacts to the user's vcall
    	usersref1.removeEventListener(vcallListener);
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back press always clears both flags; unlike the on-screen back button, it never marks
		// the receiver "missed".
		usersref2.child("vcall").setValue("false");
		usersref1.child("vcall").setValue("false");
		finish();
	}
	
	
	

}
