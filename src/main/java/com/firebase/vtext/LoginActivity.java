/*
 * Signs in by pin and password. It reads the single Firebase node "users/<pin>" and compares the
 * stored "pwd" with the typed password through Passwords.matches. On a match it saves the users
 * list, avatar id and pin in AppPrefrences, resets the node's session fields and opens
 * UsersActivity; otherwise it clears the pin field and shows a toast. The signup button switches
 * to SignupActivity. The remaining private methods wrap SimpleLogin email-account calls for login,
 * creation, password change, password reset and removal.
 */
package com.firebase.vtext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.firebase.simplelogin.SimpleLogin;
import com.firebase.simplelogin.SimpleLoginAuthenticatedHandler;
import com.firebase.simplelogin.SimpleLoginCompletionHandler;
import com.firebase.simplelogin.User;

import java.util.HashMap;

public class LoginActivity extends Activity {
	
	Firebase ref = new Firebase("https://your-firebase-app.firebaseio.com/");
	private Context ctx;
	final SimpleLogin authClient = new SimpleLogin(ref, ctx);
	String email="";
	String pwd="";
	String id="";
	AppPrefrences prefs;
	private EditText emailTxt;
	private EditText pwdTxt;
	private Button loginBtn;
	private Button signupBtn;
	
	/**
	 * Root of all user records; each record's key is the user's pin.
	 */
	Firebase reff= new Firebase("https://your-firebase-app.firebaseio.com/users"); 
	String newUserId="";
	/**
	 * Set true only inside the read callback when the password matches, and checked later in that
	 * same callback.
	 */
	boolean userMatch=false;
	String uidd="",pwdd="",ulist="";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		prefs=new AppPrefrences(this);
		
		emailTxt=(EditText)findViewById(R.id.emailText);
		pwdTxt=(EditText)findViewById(R.id.pwdText);
		loginBtn=(Button)findViewById(R.id.loginBtn);
		signupBtn=(Button)findViewById(R.id.signupBtn);
		
		loginBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				id=emailTxt.getText().toString();
				pwd=pwdTxt.getText().toString();
				// A pin must be longer than five characters and contain no "/". A "/" would make
				// child() reach into a nested path instead of one user node. For example, "12345"
				// is rejected and "123456" is read.
				if(id.length()>5 && !id.contains("/"))
				{
					loginNewUser(id,pwd);
				}
				else
				{
					emailTxt.setText("");
					Toast.makeText(LoginActivity.this, "Sorry invalid pin or password", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		
		signupBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intnt=new Intent(LoginActivity.this,SignupActivity.class);
				startActivity(intnt);
				finish();
			}
			
		});
	
	}//on create
		
	/**
	 * The arguments are copied into fields because the asynchronous callback reads uidd and pwdd
	 * after this method returns.
	 */
	private void loginNewUser(String uid, String pwd)
	{
		uidd=uid;
		pwdd=pwd;
		System.out.println("1");
		// Only the node of the pin typed is read, not every user's record
		reff.child(uidd).addListenerForSingleValueEvent(new ValueEventListener() 
		{

			@Override
			public void onCancelled() {
				Toast.makeText(LoginActivity.this, "Sorry login failed, try again", Toast.LENGTH_SHORT).show();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onDataChange(DataSnapshot snapshot) 
			{
				System.out.println("user snapshot is = "+snapshot.getName());
				
				// A missing pin gives a snapshot with no children, which falls through to "no user
				// found".
				if (snapshot.hasChildren())
				{
					System.out.println("2");
					System.out.println("user name is = "+snapshot.getName());
					System.out.println("user uid is = "+uidd);
					
					
					if(uidd.equalsIgnoreCase(snapshot.getName()))
					{
						// The record is read as a map of strings, so the stored "pwd", "ulist" and
						// "pid" values are expected to be strings.
						HashMap<String,String> userData=(HashMap<String, String>) snapshot.getValue();
						
						System.out.println("user name is = "+userData.get("sname"));
					
						// The stored value is passed first and the typed password second.
						if(Passwords.matches(userData.get("pwd"), pwdd))
						{
							ulist=userData.get("ulist");
							prefs.setUsersList(ulist);
							prefs.setProfilePicId(userData.get("pid"));
							userMatch=true;
							System.out.println("userMatch value is 1 = "+userMatch);
						}
					
					}
				}
				
				if(userMatch){
					System.out.println("4");
					prefs.setUserId(uidd);
					
					
					// Resets the session fields for a fresh login. sid is set to the pin, the peer
					// and message fields are emptied, and notify and vcall are set to "false", so
					// no earlier call or alert carries over.
					Firebase usersref = new Firebase("https://your-firebase-app.firebaseio.com/users/"+ uidd);
					usersref.child("sid").setValue(uidd);
					usersref.child("rid").setValue("");
					usersref.child("rpid").setValue("");
					usersref.child("smessage").setValue("");
					usersref.child("rmessage").setValue("");
					usersref.child("notify").setValue("false");
					usersref.child("vcall").setValue("false");
										
					
					Intent abtIntent = new Intent(LoginActivity.this, UsersActivity.class);
					startActivity(abtIntent);
					finish();
				}else{
					
					emailTxt.setText("");
					Toast.makeText(LoginActivity.this, "Sorry no user found", Toast.LENGTH_SHORT).show();

				}

			}
			
		});
		// Runs before onDataChange, because the single-value read only registers a callback and
		// returns.
		System.out.println("3");
	}
	
	/**
	 * Email login through SimpleLogin. A non-null user stores its id, the email, the password and
	 * an empty users list, then opens UsersActivity. A null user clears both input fields and
	 * shows a toast.
	 */
	private void loginUser(String loginEmail,String loginPwd)
	{
		authClient.loginWithEmail(email, pwd, new SimpleLoginAuthenticatedHandler(){

			@Override
			public void authenticated(com.firebase.simplelogin.enums.Error error, User u) 
			{
				if(u!=null)
				{
					prefs.setUserId(u.getUserId());
					prefs.setUserEmail(u.getEmail());
					System.out.println("user : "+u.getUserId());
					
					prefs.setUserEmail(email);
					prefs.setUserPwd(pwd);
					prefs.setUserId(u.getUserId());
					prefs.setUsersList("");
					
					Intent abtIntent = new Intent(LoginActivity.this, UsersActivity.class);
					startActivity(abtIntent);
					finish();
				}else{
					emailTxt.setText("");
					pwdTxt.setText("");
					Toast.makeText(LoginActivity.this, "Sorry no user found", Toast.LENGTH_SHORT).show();
				}
			}

			public void authenticated(Error error, User user) 
			{
				if(error!=null)
				{
					Toast.makeText(LoginActivity.this, "Sorry no account found", Toast.LENGTH_SHORT).show();
				}
			}
			
		});
	}
	
	/**
	 * Creates an email account through SimpleLogin and only logs the outcome; nothing is stored in
	 * AppPrefrences.
	 */
	private void createUser(String email,String pwd)
	{
		authClient.createUser(email, pwd, new SimpleLoginAuthenticatedHandler(){

			@Override
			public void authenticated(com.firebase.simplelogin.enums.Error error, User u) {
				System.out.println("user : "+u.getUserId());
			}

			public void authenticated(Error error, User user) {
			    if (error != null) {
			        System.out.println("There was an error creating this account");
			    } else {
			    	System.out.println("We are now logged in");
			    }			
			}
			
		});
	}
	
	/**
	 * Password change through SimpleLogin; both completion handlers are empty, so the result is
	 * not shown to the user.
	 */
	private void changeUserPassword(String email,String pwd,String newPwd)
	{
		authClient.changePassword(email, pwd, newPwd, new SimpleLoginCompletionHandler(){

			@Override
			public void completed(com.firebase.simplelogin.enums.Error error, boolean success) {
				
			}

			public void completed(Error error, boolean success) {
				
			}
			
		});
	}
	
	/**
	 * Asks SimpleLogin to send a reset email; the outcome is not acted on.
	 */
	private void forgotPasswordEmail(String email)
	{
		authClient.sendPasswordResetEmail(email, new SimpleLoginCompletionHandler(){

			@Override
			public void completed(com.firebase.simplelogin.enums.Error error, boolean success) {
				
			}

			public void completed(Error error, boolean success) {
				
			}
			
		});
	}
	
	/**
	 * Removes the email account through SimpleLogin; the completion handlers do nothing with the
	 * result.
	 */
	private void deleteUser(String email,String pwd)
	{
		authClient.removeUser(email, pwd, new SimpleLoginCompletionHandler(){

			@Override
			public void completed(com.firebase.simplelogin.enums.Error error, boolean success) {
				
			}

			public void completed(Error error, boolean success) {
				
			}
			
		});
	}

}
