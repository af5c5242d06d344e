/*
 * Runs a one-to-one live-text chat screen backed by a Firebase tree of users/<id> nodes. onCreate
 * resolves the receiver from the intent and the stored users list, sets the chat-state flag in
 * AppPrefrences, writes rid and notify under the current user, then attaches a value listener and
 * a child listener on users/<me> that show incoming rmessage text. Every keystroke calls
 * sendMessage, which writes the current input to the sender's smessage and to the receiver's
 * rmessage, rid and rpid, so the receiver sees text as it is typed. Lifecycle callbacks clear the
 * chat-state flag and detach the listeners.
 */
package com.firebase.vtext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;

public class ChatActivity extends Activity {
	
	private static final String FIREBASE_URL = "https://chat-backend.example/";
	
	private String senderId="";
	private String senderName="";
	/**
	 * Starts from the intent extra and may be replaced by the rid found under the current user's
	 * node.
	 */
	private String receiverId="";
	/**
	 * Avatar index as a string; chosen from the users list here and later overwritten by rpid in
	 * the startup listener.
	 */
	private String receiverPid = "";
	private String notificationType = "";
	
    private EditText inputText;
    private Button sendButton;
    private ImageView btn_back;
    private TextView sendernametxtfld;
    private TextView revceivernametxtfld;
    private TextView sendermessagetxtfld;
    private TextView reveivermessagetxtfld;
    private ValueEventListener connectedListener;
    private ValueEventListener startupListener;
    private ChildEventListener changeListener;
    		
    /**
     * Points at users/<me>/smessage; it is used for its root in the connection listener and for
     * logging.
     */
    private Firebase ref;
    private Firebase usersref;
    /**
     * The sender's node, users/<senderId>.
     */
    Firebase usersref1;
    /**
     * The receiver's node, built from receiverId as it stands when onCreate reaches that line.
     */
    Firebase usersref2;
    private String username;
    private LinearLayout friend_image;
    private TextView receivername;
    /**
     * Timestamps of two successive single-character deletions, used by the text watcher; zero
     * means not yet seen.
     */
    private long firstBackspaceTime;
    private long secondBackspaceTime;

    
    AppPrefrences prefs;
    
    /**
     * Time of the last delete key press and how many presses fell within 200 ms of each other,
     * used by the key listener.
     */
    private long startMillis=0;
    private int count; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        
        prefs = new AppPrefrences(this);
        
        // The flag is set again in onStart, since onPause and onStop clear it.
        prefs.setChatActivityState(true);
        
        ref = new Firebase(FIREBASE_URL).child("users/"+prefs.getUserId()+"/smessage");
        usersref = new Firebase(FIREBASE_URL).child("users/"+prefs.getUserId());
        
        Intent intent = getIntent();
        
        receiverId=intent.getStringExtra("receiverId");
        receiverPid=intent.getStringExtra("receiverPid");
        notificationType=intent.getStringExtra("type");
        
        senderId = prefs.getUserId();
        senderName = prefs.getUserEmail();
        
        // This local shadows the field of the same path; onDestroy uses the field.
        Firebase usersref = new Firebase(FIREBASE_URL).child("users/"+prefs.getUserId());
        
        
        // The read is asynchronous, so receiverId changes only when the callback runs, after the
        // rest of onCreate has already used the intent value.
        usersref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
              // Take the receiver id stored under the current user's node
              for (DataSnapshot child: snapshot.getChildren()) {
                if(child.getName().equalsIgnoreCase("rid")){
                	receiverId = child.getValue().toString();
                }
              }
            }

            @Override public void onCancelled() {
            }
          });
        
        System.out.println("receiverIdddddddddddddddddddd 3:"+receiverId);
        System.out.println("receiverPiddddddddddddddddddd 3:"+receiverPid);
        
        // Users list entries are "id,pid" separated by ':'
        String[] userslist = prefs.getUsersList().split(":");
		// For example, a list "a,0:b,3" with receiverId "b" sets receiverPid to "3".
		for (int i = 0; i < userslist.length; i++) {
			String[] iduser = userslist[i].split(",");
			
			if(iduser[0].equalsIgnoreCase(receiverId)){
				receiverPid = iduser[1];
			}
		}

        usersref1 = new Firebase(FIREBASE_URL).child("users/"+senderId);
        
        usersref2 = new Firebase(FIREBASE_URL).child("users/"+receiverId);

        System.out.println("vcallllll type:"+notificationType);
        
        sendButton = (Button) findViewById(R.id.sendButton);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        sendernametxtfld = (TextView) findViewById(R.id.senderNametxt);
        revceivernametxtfld = (TextView) findViewById(R.id.receiverNametxt);
        
        sendermessagetxtfld = (TextView) findViewById(R.id.senderMessagetxt);
        reveivermessagetxtfld = (TextView) findViewById(R.id.receiverMessagetxt);
        
        // In vcall mode both nodes get vcall set to ack and the send controls are hidden, so the
        // screen only shows incoming text.
        if (notificationType
				.equalsIgnoreCase("vcall")) {
        	
        	System.out.println("vcallllll type inside:");
        	usersref1.child("vcall").setValue("ack");
    		usersref2.child("vcall").setValue("ack");
    		
    		sendButton.setVisibility(View.GONE);
    		sendernametxtfld.setVisibility(View.GONE);
    		sendermessagetxtfld.setVisibility(View.GONE);
    		
		}

        // Records the chat partner under the current user and clears the pending notification.
        usersref.child("rid").setValue(receiverId);
        usersref.child("notify").setValue("false");
        
		 // Both helpers store their listeners in fields that onDestroy later removes.
		 getDataonChange();
		
		 getDataonStartup();
        
		receivername = (TextView) findViewById(R.id.receivername);
		receivername.setText(receiverId);
		friend_image = (LinearLayout) findViewById(R.id.friend_image);

		
		// Picture ids "0" to "5" pick the six avatars in order, so "3" gives avater4; null or any
		// other id keeps the silhouette.
		int image = R.drawable.silhouette;
		String userImage = receiverPid;
		if(userImage != null){
			if(userImage.equalsIgnoreCase("0")){
				image = R.drawable.avater1;
			}
			else if(userImage.equalsIgnoreCase("1")){
				image = R.drawable.avater2;
			}
			else if(userImage.equalsIgnoreCase("2")){
				image = R.drawable.avater3;
			}
			else if(userImage.equalsIgnoreCase("3")){
				image = R.drawable.avater4;
			}
			else if(userImage.equalsIgnoreCase("4")){
				image = R.drawable.avater5;
			}
			else if(userImage.equalsIgnoreCase("5")){
				image = R.drawable.avatar6;
			}
			
		}
		
		friend_image.setBackgroundResource(image);
        
        
		btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        inputText = (EditText) findViewById(R.id.messageInput);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only IME_NULL with ACTION_DOWN sends, which is how the Enter key arrives;
                // returning true consumes every editor action.
                if (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                	sendMessage(false);
                }
                return true;
            }
        });
        
        inputText.addTextChangedListener(new TextWatcher() {
       	    public void onTextChanged(CharSequence s, int start, int before, int count) {
       	    	            	    	
       	    	// Any non-empty text is pushed live with val false, so the receiver's notify stays
       	    	// false while typing.
       	    	if (s.length() > 0)
       	    	{	               	    		
       	    		sendMessage(false);
       	    	}       	    	
       	    	
       	    	// Two backspaces within 70 ms clear the whole input
       	    	if(before-count == 1 && firstBackspaceTime != 0){
           	    	secondBackspaceTime = System.currentTimeMillis();
           		}
           	    if(before-count == 1 && firstBackspaceTime == 0){
           	    	firstBackspaceTime = System.currentTimeMillis();
           	    }
           	    // For example, deletions at 1000 ms and 1050 ms differ by 50, which is under 70,
           	    // so the input is cleared and both timestamps reset.
           	    if(firstBackspaceTime != 0 && secondBackspaceTime != 0 && (secondBackspaceTime - firstBackspaceTime) < 70 ){
           	    	firstBackspaceTime=0;
           	    	secondBackspaceTime=0;
           	    	inputText.setText("");
           	    }
           	    else if(firstBackspaceTime != 0 && secondBackspaceTime != 0 || before-count != 1){
           	    	firstBackspaceTime=0;
           	    	secondBackspaceTime=0;
           	    }
       	       	    	
       	    }
       	 
       	    public void afterTextChanged(Editable s) {
       	    }
       	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
       	    }
       	});
        
inputText.setOnKeyListener(new View.OnKeyListener()
{
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event){
    	
        // A second delete key press within 200 ms clears the input
        if(keyCode == KeyEvent.KEYCODE_DEL)
        {
        	long time = System.currentTimeMillis();
       	    // Presses at 1000 and 1150 ms make count 2 and clear the input; presses at 1000 and
       	    // 1300 ms restart the count at 1.
       	    if (startMillis == 0 || (time-startMillis)>200){
       	        startMillis=time;
       	        count=1;
       	    }
       	    else {
       	        count++;
       	    }
       	    
       	    if(count==2){  
       	    	inputText.setText("");
       	    	// Sends the now empty input with val false, which clears the receiver's live text.
       	    	sendMessage(false);
            } 
        	     	
        }
        else{
        	// Any other key breaks the run of delete presses.
        	count = 0;
        }
        
        // Returning false lets the EditText still handle the key itself.
        return false;
    }
});

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Runs before the input is copied and cleared, because sendMessage reads the text
            	// from the field; clearing afterwards leaves empty text, so the watcher sends
            	// nothing.
            	sendMessage(true);
            	EditText inputText = (EditText) findViewById(R.id.messageInput);
            	sendermessagetxtfld.setText(inputText.getText().toString());
            	
            	inputText.setText("");
            }
        });
        
        
    }

    @Override
    public void onStart() {
        super.onStart();
        
        prefs.setChatActivityState(true);
        
        // The connection value is read and discarded; the returned listener is kept so onStop can
        // remove this same instance.
        connectedListener = ref.getRoot().child(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ((Boolean) dataSnapshot.getValue()).booleanValue();
                }

            @Override
            public void onCancelled() {
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the listener added in onStart, since each start adds a new one.
        ref.getRoot().child(".info/connected").removeEventListener(connectedListener);
        
        prefs.setChatActivityState(false);
    }
    
    @Override
	public void onPause()
    {
        super.onPause();
        prefs.setChatActivityState(false);
    }
    
    @Override
	public void onDestroy()
    {
        super.onDestroy();
        prefs.setChatActivityState(false);
        // Both listen at users/<me>, as usersref does
        usersref.removeEventListener(startupListener);
        usersref.removeEventListener(changeListener);
    }
    
    @Override
    public void onBackPressed() 
	{
	    super.onBackPressed();
	    prefs.setChatActivityState(false);
	    finish();
	}
    
    @Override
    protected void onUserLeaveHint() 
    {
        // Called when the user leaves the screen, for example with the Home key, so the flag is
        // cleared even if onPause has not run yet.
        prefs.setChatActivityState(false);
    }

    /**
     * val true means the Send button; false means live typing or a clear.
     */
    private void sendMessage(boolean val) {
        EditText inputText = (EditText) findViewById(R.id.messageInput);
        String input = inputText.getText().toString();
        // An empty input is sent only to clear the live text (two quick deletes), never by Send
        if (!input.equals("") || !val) {
        	
        	System.out.println("login.uid : "+prefs.getUserId());
        	System.out.println("senderId : "+senderId);
        	System.out.println("receiverId : "+receiverId);
        	System.out.println("rid : "+prefs.getProfilePicId());
        	        		        	
        	// Nothing is written unless both ids are known.
        	if(!senderId.equalsIgnoreCase("") && !receiverId.equalsIgnoreCase("")){
        		
        		// Send raises the receiver's notify flag and resets vcall on both nodes; live
        		// typing keeps notify false.
        		if(val){
        			usersref2.child("notify").setValue("true");
        			usersref1.child("vcall").setValue("false");
        			usersref2.child("vcall").setValue("false");
        		}
        		else
        		{
        			usersref2.child("notify").setValue("false");
        		}
        		
        		// The receiver also gets rid and rpid so its screen can name the sender and pick
        		// the sender's avatar.
        		usersref1.child("smessage").setValue(input);
            	usersref2.child("rmessage").setValue(input);
            	usersref2.child("rid").setValue(senderId);
            	usersref2.child("rpid").setValue(prefs.getProfilePicId());
        	}
        	
        }
    }
    
  //Listens to firebase->users->uid and shows the received message
    private void getDataonStartup(){
    Firebase dataRef = new Firebase(FIREBASE_URL).child("users/"+prefs.getUserId());
    
    // A value listener fires once with the whole node when attached and again on every change
    // beneath it.
    startupListener = dataRef.addValueEventListener(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot snapshot) {
       System.out.println("getValue "+snapshot.getValue());
       System.out.println("getName "+snapshot.getName());
       System.out.println("getChildrenCount "+snapshot.getChildrenCount());
       
       // The node is read as a map of strings; a missing key yields null, which blanks the message
       // view.
       HashMap<String, String> post = (HashMap<String,String>) snapshot.getValue();
       
       reveivermessagetxtfld.setText(post.get("rmessage"));
       senderName = post.get("sname");
       receiverPid = post.get("rpid");
       
      }
      @Override
      public void onCancelled() {
       System.err.println("Listener was cancelled");
      }
    });
    }
    
  //Listens to child changes under firebase->users->uid
    private void getDataonChange(){
    Firebase dataRef = new Firebase(FIREBASE_URL).child("users/"+prefs.getUserId());
    
    // onChildAdded fires once for each existing child at attach time, so stored rmessage, sid and
    // rid are shown at start; after that only rmessage changes are displayed.
    changeListener = dataRef.addChildEventListener(new ChildEventListener() {
		@Override
		public void onCancelled() {
		
		}
		@Override
		public void onChildAdded(DataSnapshot dataSnapshot, String s) {
			
			System.out.println("datasnapshot3 is = " + dataSnapshot.toString());
			System.out.println("datasnapshot3 count is = " + dataSnapshot.getChildrenCount());
			System.out.println("datasnapshot3 value is = " + dataSnapshot.getValue());
			System.out.println("datasnapshot3 name is = " + dataSnapshot.getName());
			
			// sid fills the sender label and rid the receiver label; other children are ignored.
			if (dataSnapshot.getName().equalsIgnoreCase("rmessage")){
				reveivermessagetxtfld.setText(dataSnapshot.getValue().toString());
			}
			else if (dataSnapshot.getName().equalsIgnoreCase("sid")) {
				
				sendernametxtfld.setText(dataSnapshot.getValue().toString());		
			}
			else if (dataSnapshot.getName().equalsIgnoreCase("rid")) {
			

				revceivernametxtfld.setText(dataSnapshot.getValue().toString());
				
			}
			
		}
		@Override
		public void onChildChanged(DataSnapshot dataSnapshot, String arg1) {
			
			System.out.println("datasnapshot2 is = " + dataSnapshot.toString());
			System.out.println("datasnapshot2 count is = " + dataSnapshot.getChildrenCount());
			System.out.println("datasnapshot2 value is = " + dataSnapshot.getValue());
			System.out.println("datasnapshot2 name is = " + dataSnapshot.getName());
			
			System.out.println("s name is = " + arg1);
			System.out.println("ref name is = " + ref.toString());

			 if (dataSnapshot.getName().equalsIgnoreCase("rmessage")){
				reveivermessagetxtfld.setText(dataSnapshot.getValue().toString());
			}

		}
		@Override
		public void onChildMoved(DataSnapshot dataSnapshot, String arg1) {
			
			System.out.println("datasnapshot1 is = " + dataSnapshot.toString());
			System.out.println("datasnapshot1 count is = " + dataSnapshot.getChildrenCount());
			System.out.println("datasnapshot1 value is = " + dataSnapshot.getValue());
			System.out.println("datasnapshot1 name is = " + dataSnapshot.getName());

		}
		@Override
		public void onChildRemoved(DataSnapshot dataSnapshot) {

		}
    });
    }
    
}
