/*
 * Wraps one private SharedPreferences file with typed getters and setters for the chat screen's
 * visibility flag and the signed-in user's email, password, id, users list and profile picture id.
 * The constructor creates one editor that every setter reuses, and each setter commits at once.
 * Getters fall back to a default when a key is absent: false, an empty string, or "-1" for the
 * picture id.
 */
package com.firebase.vtext;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefrences 
{
	private static final String APP_SHARED_PREFS ="com.firebase.vtext";
	
	 private SharedPreferences appSharedPrefs;
	 /**
	  * Shared by all setters; each put is followed straight away by commit, so no change is left
	  * pending between calls.
	  */
	 private SharedPreferences.Editor prefsEditor;
	 
	 
	 public AppPrefrences(Context context){
		 this.appSharedPrefs =  context.getSharedPreferences(APP_SHARED_PREFS,Context.MODE_PRIVATE);
		 this.prefsEditor = appSharedPrefs.edit();
	 }
	 
	 public boolean getChatActivityState()
	 {
		 return appSharedPrefs.getBoolean("chatactivitystate", false);
	 }
	 
	 public boolean setChatActivityState(boolean val)
	 {
		prefsEditor.putBoolean("chatactivitystate", val);
        // commit writes synchronously, but its success result is dropped, so this and every other
        // setter always return true.
        prefsEditor.commit(); 
        return true;
	 }
	 
	 public String getUserEmail()
	 {
		 return appSharedPrefs.getString("useremail","");
	 }
	 
	 public boolean setUserEmail(String val)
	 {
		prefsEditor.putString("useremail",val);
        prefsEditor.commit(); 
        return true;
	 }
	 
	 public String getUserPwd()
	 {
		 return appSharedPrefs.getString("userpwd","");
	 }
	 
	 public boolean setUserPwd(String val)
	 {
		prefsEditor.putString("userpwd",val);
        prefsEditor.commit(); 
        return true;
	 }
	 
	 public String getUserId()
	 {
		 return appSharedPrefs.getString("userid","");
	 }
	 
	 public boolean setUserId(String val)
	 {
		prefsEditor.putString("userid",val);
        prefsEditor.commit(); 
        return true;
	 }
	 
	 public String getUsersList()
	 {
		 return appSharedPrefs.getString("userslist","");
	 }
	 
	 public boolean setUsersList(String val)
	 {
		prefsEditor.putString("userslist",val);
        prefsEditor.commit(); 
        return true;
	 }
	 
	 public String getProfilePicId()
	 {
		 return appSharedPrefs.getString("ppid","-1");
	 }
	 
	 public boolean setProfilePicId(String val)
	 {
		prefsEditor.putString("ppid",val);
        prefsEditor.commit(); 
        return true;
	 }
}
