/*
 * Runs a background service that watches one user's record in a Firebase database and turns its
 * changes into status-bar notifications. Each start reads the user id from AppPrefrences and
 * attaches a child listener to that user's node, and the values of the rid, rpid, smessage, notify
 * and vcall children are cached in fields. Only change events decide what to post: a message
 * notice when notify is true, a call notice when vcall is true, or a missed-call notice when vcall
 * is missed, each only while the chat screen state reads false. All notices use id 1001, so each
 * one replaces the one before.
 */
package com.firebase.vtext;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.Query;

public class VtextService extends Service{
	private String senderName;
	private String senderId;
	private String senderPid;
	private String senderMessage;
	private int layout;
	private Context ctx;
	private Query ref;
	private ChildEventListener listener;
	private LayoutInflater inflater;
	/**
	 * Kept as strings and compared to "true" or "missed" ignoring case; they start as "false", so
	 * nothing is posted until the database sets them.
	 */
	String notification = "false";
	String notificationVcall = "false";
	/**
	 * Created in onStartCommand, so changeDatainDB and the listener must not run before the
	 * service has been started.
	 */
	AppPrefrences prefs;
/**
 * Points the listener at users/<userId> and must run after prefs is set; children are delivered
 * one at a time, so each callback handles a single key chosen by its name.
 */
public void changeDatainDB(){
	String FIREBASE_URL = "https://messenger-db.example/";
	 Firebase usersRef = new Firebase(FIREBASE_URL).child("users" + "/" + prefs.getUserId());
	 // Each start replaces the listener of the start before, so listeners never stack up
	 if (listener != null) {
		 ref.removeEventListener(listener);
	 }
	 // Remembered so that the next start and onDestroy detach from the same query the listener was
	 // added to.
	 ref = usersRef;
	 
        listener = usersRef.addChildEventListener(new ChildEventListener() {
                   
        	
        	// Fires once per existing child when the listener attaches, and for new children; it
        	// fills the cache but never posts, so a notify already true at startup stays silent
        	// until it changes.
        	@Override
            public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
        		System.out.println("vallll 1 : "+ dataSnapshot.getName());
        		System.out.println("vallll 2 : "+ dataSnapshot.getValue());
        		// Sender id and sender name both take the rid value, so the notice text shows that
        		// id.
        		if(dataSnapshot.getName().equalsIgnoreCase("rid")) {
        			
                senderId = dataSnapshot.getValue().toString();
                senderName =  dataSnapshot.getValue().toString();
                
        		}
        		
                else if(dataSnapshot.getName().equalsIgnoreCase("rpid")) {
                    
                    senderPid = dataSnapshot.getValue().toString();
        		}
               
                else if(dataSnapshot.getName().equalsIgnoreCase("smessage")) {
                    
                    senderMessage = dataSnapshot.getValue().toString();
        		}
        		else if(dataSnapshot.getName().equalsIgnoreCase("notify")) {
                    
                    notification = dataSnapshot.getValue().toString();
                    
        		}else if(dataSnapshot.getName().equalsIgnoreCase("vcall")) {
                    
                    notificationVcall = dataSnapshot.getValue().toString();
                    
        		}
               
               
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            	
        		
               if(dataSnapshot.getName().equalsIgnoreCase("rid")) {
            			
                senderId = dataSnapshot.getValue().toString();
                senderName =  dataSnapshot.getValue().toString();
               
                
               		}
                else if(dataSnapshot.getName().equalsIgnoreCase("rpid")) {
                    
                    senderPid = dataSnapshot.getValue().toString();
               }
               
               else if(dataSnapshot.getName().equalsIgnoreCase("smessage")) {
                    
                    senderMessage = dataSnapshot.getValue().toString();
               }
               // Plain ifs rather than else-if, but the keys differ, so at most one branch matches
               // per event.
               if(dataSnapshot.getName().equalsIgnoreCase("notify")) {
            			
                notification = dataSnapshot.getValue().toString();
                
                }
               if(dataSnapshot.getName().equalsIgnoreCase("vcall")) {
               			
               notificationVcall = dataSnapshot.getValue().toString();
               
               }
            
            	
        		System.out.println("sidpid :::::::::::"+ senderPid +"     "+ "sname :::::::::::::"+ senderName);
        	System.out.println("chat activity state : "+ prefs.getChatActivityState());
        	// Branch order sets priority: with notify and vcall both true, only the message notice
        	// is posted. The checks read cached values, so a change to smessage alone re-posts the
        	// message notice while notify is still true.
        	if (prefs.getChatActivityState() == false && notification.equalsIgnoreCase("true")){
            sendPersistentNotification(VtextService.this, senderName, senderId, senderPid);
        	System.out.println("notification sent");
            }else if (prefs.getChatActivityState() == false && notificationVcall.equalsIgnoreCase("true")){
            sendPersistentNotificationVcall(VtextService.this, senderName, senderId, senderPid);
        	System.out.println("notification vcall sent");
            }
            
            else if ((prefs.getChatActivityState() == false) && (notificationVcall.equalsIgnoreCase("missed")) ){
            	
            	// Writing false back means the next vcall change event overwrites missed in the
            	// cache, so later events do not post the missed notice again.
            	Firebase usersRef = new Firebase("https://messenger-db.example/").child("users" + "/" + prefs.getUserId());
            	usersRef.child("vcall").setValue("false");
            	// This call notice is replaced at once by the missed-call notice below, because
            	// both use id 1001.
            	sendPersistentNotificationVcall(VtextService.this, senderName, senderId, senderPid);
            	
            	Intent resultIntent = new Intent(VtextService.this, UsersActivity.class);
            	PendingIntent resultPendingIntent = PendingIntent.getActivity(VtextService.this, 0, 
                        resultIntent, 0);
            	 NotificationCompat.Builder mBuilder =
            		        new NotificationCompat.Builder(getApplicationContext())
            		        .setSmallIcon(R.drawable.chatbox)
            		        .setContentText("you missed a vcall")
            		        .setContentTitle("New vcall Received!")
            		        .setAutoCancel(true)
            		        .setContentIntent(resultPendingIntent)
            		        .setWhen(System.currentTimeMillis())
            		        .setOngoing(true)
            		        .setPriority(Notification.PRIORITY_HIGH);
            	 Notification myNoty = mBuilder.getNotification();
         	    // Assigning flags replaces those the builder set, so the ongoing flag from
         	    // setOngoing is dropped; insistent makes the sound repeat until the notice is
         	    // handled.
         	    myNoty.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
         	    NotificationManager mNotificationManager =
         	        getNotificationManager(VtextService.this);
         	    mNotificationManager.notify(1001, myNoty);
        	    
            	 
                    
                    
        	System.out.println("notification vcall cancld");
            }
            
            }


			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {
				
				
			}

			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String s) {
				
			}

			@Override
			public void onCancelled() {
				
			}
        });
        
}

/**
 * Builds the new-message notice with default sound, vibration and lights; tapping it opens
 * ChatActivity with the sender's id, pid and name.
 */
public void sendPersistentNotification(Context context, String chatName,
	     String chatId, String chatPid) {
	   NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(getApplicationContext())
	        .setSmallIcon(R.drawable.chatbox)
	        .setContentText(chatName + " left a message")
	        .setContentTitle("New Message Received!")
	        .setAutoCancel(true)
	        .setContentIntent(getPendingIntentNotify(context,
	              Intent.FLAG_ACTIVITY_NEW_TASK, chatId, chatName, chatPid))
	        .setWhen(System.currentTimeMillis())
	        .setOngoing(true)
	        .setPriority(Notification.PRIORITY_HIGH)
	        .setDefaults(Notification.DEFAULT_ALL);
	Notification myNoty = mBuilder.getNotification();
    NotificationManager mNotificationManager =
        getNotificationManager(context);
    mNotificationManager.notify(1001, myNoty);
}

  PendingIntent getPendingIntentNotify(
	     Context context, int intentFlag, String chatId, String chatName, String senderPd) 
	    {
	  Intent resultIntent = new Intent(context, ChatActivity.class);
	  // set values (chatId, chatName etc) to intent extras and attach with
	  // intent before setting intent to pending intent
	  resultIntent.putExtra("receiverId", chatId);
	  resultIntent.putExtra("receiverPid", senderPd);
	  System.out.println("pdddddddddddddddddddddddddddddddddddddddddddddddddddd : "+ senderPd);
	  resultIntent.putExtra("receiverName", chatName);
	  // Marks this as the message path; getPendingIntentVcall puts vcall here instead.
	  resultIntent.putExtra("type", "notify");
	  // intentFlag is used as the request code. Extras do not count when intents are matched, so
	  // FLAG_CANCEL_CURRENT cancels any earlier pending intent for ChatActivity with that code,
	  // and only the newest sender's extras stay in effect, whichever builder made the earlier
	  // one.
	  return PendingIntent.getActivity(context, intentFlag, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

/**
 * Works like sendPersistentNotification, but only vibration comes from the defaults and the sound
 * is the app's vcall_ring resource.
 */
public void sendPersistentNotificationVcall(Context context, String chatName,
	     String chatId, String chatPid) {
	   NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(getApplicationContext())
	        .setSmallIcon(R.drawable.chatbox)
	        .setContentText(chatName + " inviting for life chat")
	        .setContentTitle("New Life Chat!")
	        .setAutoCancel(true)
	        .setContentIntent(getPendingIntentVcall(context,
	              Intent.FLAG_ACTIVITY_NEW_TASK, chatId, chatName, chatPid))
	        .setWhen(System.currentTimeMillis())
	        .setOngoing(true)
	        .setPriority(Notification.PRIORITY_HIGH)
	        .setDefaults(Notification.DEFAULT_VIBRATE)
	        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.vcall_ring));
	Notification myNoty = mBuilder.getNotification();
    	// Sets the ring on the built notification too, after the builder has already set the same
    	// sound.
    	myNoty.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.vcall_ring);
    NotificationManager mNotificationManager =
        getNotificationManager(context);
    mNotificationManager.notify(1001, myNoty);
}

  PendingIntent getPendingIntentVcall(
	     Context context, int intentFlag, String chatId, String chatName, String senderPd) 
	    {
	  Intent resultIntent = new Intent(context, ChatActivity.class);
	  // set values (chatId, chatName etc) to intent extras and attach with
	  // intent before setting intent to pending intent
	  resultIntent.putExtra("receiverId", chatId);
	  resultIntent.putExtra("receiverPid", senderPd);
	  resultIntent.putExtra("receiverName", chatName);
	  resultIntent.putExtra("type", "vcall");
	  return PendingIntent.getActivity(context, intentFlag, resultIntent,
	        PendingIntent.FLAG_CANCEL_CURRENT);
	}

	 NotificationManager getNotificationManager(Context ctx) {
	  return (NotificationManager) ctx
	        .getSystemService(Context.NOTIFICATION_SERVICE);
	 }
	
	 
	@Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
		System.out.println("Service Started");
		// prefs is rebuilt on every start, before the listener is attached, because changeDatainDB
		// reads the user id from it.
		prefs = new AppPrefrences(VtextService.this);
		changeDatainDB();
        // If the system kills the service it recreates it and calls onStartCommand again, which
        // re-reads the user id and attaches a new listener.
        return START_STICKY;
    }
	
    @Override
    public void onDestroy()
    {
    	System.out.println("Service Dsetroyed");
    	if (listener != null) {
    		// Detaches the listener so the database stops delivering events to a destroyed
    		// service; the null check covers a service destroyed before any start.
    		ref.removeEventListener(listener);
    	}
        super.onDestroy();
    }
    

}
