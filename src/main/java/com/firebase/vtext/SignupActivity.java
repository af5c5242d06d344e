/*
 * Runs the signup screen, where a user picks an avatar and registers a pin and password as a new
 * node under "users" in the Firebase database. The signup button checks the pin and password
 * lengths, then calls createNewUser. createNewUser reads the whole users node once and compares
 * every key with the pin. Only when nothing matches does it write the new user's fields, save the
 * id and a one-entry users list to AppPrefrences, and open UsersActivity. The avatar index is
 * stored in AppPrefrences, set either from the grid or from ProfilePicActivity's result, and read
 * back when the user node is written.
 */
package com.firebase.vtext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.firebase.simplelogin.SimpleLogin;
import com.firebase.simplelogin.SimpleLoginAuthenticatedHandler;
import com.firebase.simplelogin.User;

public class SignupActivity extends Activity {
	private Context ctx;
	private ImageView profileImage;
	protected EditText nameTxt;
	protected EditText emailTxt;
	protected EditText pwdTxt;
	private Button signupBtn;
	private GridView profilepicgridview;
	private AppPrefrences prefs;
	
	String email = "";
	/**
	 * name and pwd are overwritten from the text fields on every signup click.
	 */
	String pwd = "";
	String name = "";
	
	private static final String FIREBASE_URL = "https://YOUR_FIREBASE_APP.firebaseio.com/";

    // Instantiate a SimpleLogin instance
	Firebase ref = new Firebase(FIREBASE_URL);
	final SimpleLogin authClient = new SimpleLogin(ref, ctx);

	Firebase reff = new Firebase("https://YOUR_FIREBASE_APP.firebaseio.com/users");
	String newUserId = ""; 
	/**
	 * Reset to false at the start of every createNewUser call, so a taken pin on one attempt does
	 * not block a later attempt with a free pin.
	 */
	boolean userMatch = false;
	String uidd = "" ;
	String pidd = "" ;
	String pwwd = "" ;
	
    /**
     * The grid position indexes this array, and that position is what gets stored as the profile
     * picture id, so reordering the array changes which avatar a stored id shows.
     */
    int[] picsArray = new int[] {R.drawable.avater1, R.drawable.avater2,R.drawable.avater3,R.drawable.avater4, R.drawable.avater5, R.drawable.avatar6};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		// Panning shifts the window so the focused field stays above the keyboard instead of
		// resizing the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		prefs = new AppPrefrences(SignupActivity.this);
		profileImage = (ImageView)findViewById(R.id.imageView1);
		profileImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is the value onActivityResult checks to recognise the avatar
				// picker's reply.
				startActivityForResult(new Intent(SignupActivity.this, ProfilePicActivity.class), 1);
			}
		});
		profilepicgridview = (GridView)findViewById(R.id.profilepicgrid);
		
		profilepicgridview.setAdapter(new ProfileImageAdapter(SignupActivity.this, picsArray));
		
		// Remember the chosen avatar and highlight it in the grid
		profilepicgridview.setOnItemClickListener(new OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				prefs.setProfilePicId(String.valueOf(position));
	        	// Every visible cell is repainted, so after a new choice exactly one cell keeps
	        	// the blue highlight.
	        	for(int i=0;i<profilepicgridview.getChildCount();i++){
	        		if(i==position){
	        			profilepicgridview.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.blue));
	        		}else{
	        			profilepicgridview.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.black));
	        		}
	        	}
	        }
	    });
    

		nameTxt = (EditText)findViewById(R.id.signupnameText);
		emailTxt = (EditText)findViewById(R.id.signupemailText);
		pwdTxt = (EditText)findViewById(R.id.signuppwdText);
		signupBtn = (Button)findViewById(R.id.signupBtn);
		
		signupBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				name = nameTxt.getText().toString();
				pwd = pwdTxt.getText().toString();
				if(name.contains("/")){
					// A "/" would make the pin a path into another user's node
					Toast.makeText(SignupActivity.this, "Sorry pin must not contain /", Toast.LENGTH_SHORT).show();
				}else if(name.length()>5 && pwd.length()>5){
					createNewUser(name,pwd,prefs.getProfilePicId());
				}else{
					Toast.makeText(SignupActivity.this, "Sorry pin or password must be 6 characters long!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// Registers the pin as a new user node unless a user with that pin already exists
	private void createNewUser(final String uid,final String pwd, final String pid) {
		// The arguments are copied into fields, and the listener below reads those fields when the
		// snapshot arrives.
		uidd = uid;
		pidd = pid;
		pwwd = pwd;
		userMatch = false;

		// Reads the entire users node once, so the duplicate check runs on the client over every
		// existing key.
		reff.addListenerForSingleValueEvent(new ValueEventListener() {
	        @Override
	        public void onDataChange(DataSnapshot snapshot) {
	        	
	        	System.out.println("user snapshot is = "+snapshot.getName());

	        	for (DataSnapshot child : snapshot.getChildren()) {
	        		
	        		System.out.println("user name is = "+child.getName());
	        		
	        		// The comparison ignores case, so an existing "Abcdef" blocks a new "abcdef".
	        		if(uidd.equalsIgnoreCase(child.getName())){
	        			userMatch = true;
	        			System.out.println("user id = "+newUserId);
	        			System.out.println("user nameid = "+child.getName());
	        		}
	        	}
	        	if(!userMatch){
	        		
	        		prefs.setUserId(uidd);

	        		// The node key is the pin itself, which is why onClick rejects pins containing
	        		// "/".
	        		Firebase usersref = new Firebase(FIREBASE_URL).child("users/"+prefs.getUserId());
					usersref.child("sid").setValue(prefs.getUserId());
					usersref.child("rid").setValue("");
					usersref.child("rpid").setValue("");
					usersref.child("smessage").setValue("");
					usersref.child("rmessage").setValue("");
					usersref.child("notify").setValue("false");
					usersref.child("vcall").setValue("false");
					usersref.child("pid").setValue(pidd);
					// Only the result of Passwords.hash is written, not the typed text.
					usersref.child("pwd").setValue(Passwords.hash(pwwd));
					// The list starts with the user's own entry in the "id,picId:" form. For
					// example, pin "abcdef" with avatar 2 gives "abcdef,2:", and UsersActivity
					// shows this first entry as the current user.
					usersref.child("ulist").setValue(uidd  +","+ pidd  +":");
					
					prefs.setUserId(uidd);
					// The local list is cleared and then rebuilt to match the ulist just written
					// to the database.
					prefs.setUsersList("");
					prefs.setUsersList(prefs.getUserId()  +","+ prefs.getProfilePicId()  +":");
					
					Intent abtIntent = new Intent(SignupActivity.this, UsersActivity.class);
					startActivity(abtIntent);
					// Finishing removes signup from the back stack, so Back from UsersActivity
					// does not return here.
					finish();
	        		
	        		
	        	}else{
	        		// On a taken pin all three fields are cleared before the toast.
	        		nameTxt.setText("");
	        		emailTxt.setText("");
	        		pwdTxt.setText("");
					Toast.makeText(SignupActivity.this, "Sorry invalid Pin already taken!", Toast.LENGTH_SHORT).show();
	        	}
	        }

			@Override
			public void onCancelled() {
				// A cancelled read writes nothing and leaves the form as typed.
				Toast.makeText(SignupActivity.this, "Sorry signup failed, try again", Toast.LENGTH_SHORT).show();
			}
		});
	}


	private void createUser(final String e, final String p) {

		authClient.createUser(e, p, new SimpleLoginAuthenticatedHandler()  {
				public void authenticated(Error error, User user) {
					if (error != null) {
						// There was an error creating the account
						System.out.println("There was an error creating this account");
						       
					} else {
						System.out.println("We are now logged in");
				    }
				    
				}

				@Override
				public void authenticated(
						com.firebase.simplelogin.enums.Error arg0, User u) {
					// Success is decided by whether a User came back, not by the error argument.
					if(u != null){
						prefs.setUserId(u.getUserId());

						System.out.println("u id :"+u.getUserId() + " / pref u id :"+prefs.getUserId());
						
						Firebase usersref = new Firebase(FIREBASE_URL).child("users/"+prefs.getUserId());
						usersref.child("sid").setValue(prefs.getUserId());
						usersref.child("sname").setValue(name);
						usersref.child("semail").setValue(email);
						usersref.child("smessage").setValue("");
						usersref.child("rmessage").setValue("");
						usersref.child("notify").setValue("false");
						usersref.child("vcall").setValue("false");
						
						loginUser(email,pwd);
						prefs.setUserEmail(email);
						prefs.setUserPwd(pwd);
						prefs.setUserId(u.getUserId());
						prefs.setUsersList("");
						prefs.setUsersList(prefs.getUserId()  +","+ prefs.getProfilePicId()  +":");
						
						Intent abtIntent = new Intent(SignupActivity.this, UsersActivity.class);
						startActivity(abtIntent);
						finish();
					}else{
						emailTxt.setText("");
						pwdTxt.setText("");
						Toast.makeText(SignupActivity.this, "Sorry invalid username or Password", Toast.LENGTH_SHORT).show();
					}
				}


			});
	}

	/**
	 * Signs in with email and password through SimpleLogin. The enum-typed callback has an empty
	 * body, so the sign-in result has no effect there.
	 */
	private void loginUser(final String e, final String p) {
		
		authClient.loginWithEmail(e, p, new SimpleLoginAuthenticatedHandler() {

			 public void authenticated(Error error, User user) {
			        if (error != null) {
			            // There was an error logging in to this account
						Toast.makeText(ctx, "Sorry no account found", Toast.LENGTH_SHORT).show();
			        }
			  }

				@Override
				public void authenticated(
						com.firebase.simplelogin.enums.Error arg0, User u) {
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reply without the extra yields -1, which matches no branch and leaves the image and
		// prefs unchanged.
		if (requestCode == 1 && resultCode == RESULT_OK) {
        	int picid=data.getIntExtra("picid", -1);
	        // Picker index n shows the same avatar as grid position n and is stored as its text
	        // form.
	        if(picid==0){
	        	profileImage.setBackgroundResource(R.drawable.avater1);
	        	prefs.setProfilePicId("0");
	        }else if(picid==1){
	        	profileImage.setBackgroundResource(R.drawable.avater2);
	        	prefs.setProfilePicId("1");
	        }else if(picid==2){
	        	profileImage.setBackgroundResource(R.drawable.avater3);
	        	prefs.setProfilePicId("2");
	        }else if(picid==3){
	        	profileImage.setBackgroundResource(R.drawable.avater4);
	        	prefs.setProfilePicId("3");
	        }else if(picid==4){
	        	profileImage.setBackgroundResource(R.drawable.avater5);
	        	prefs.setProfilePicId("4");
	        }
		}
	}

}
