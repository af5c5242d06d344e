// Stand-in for the sign-in service, which can't be had: every call answers at once with an error.
package com.firebase.simplelogin;

import android.content.Context;

import com.firebase.client.Firebase;
import com.firebase.simplelogin.enums.Error;

public class SimpleLogin {

	public SimpleLogin(Firebase ref, Context context) {
	}

	public void loginWithEmail(String email, String password, SimpleLoginAuthenticatedHandler handler) {
		// Every email gets UserDoesNotExist, unlike the real service, which signs registered users
		// in.
		handler.authenticated(Error.UserDoesNotExist, null);
	}

	public void createUser(String email, String password, SimpleLoginAuthenticatedHandler handler) {
		handler.authenticated(Error.Unknown, null);
	}

	public void changePassword(String email, String oldPassword, String newPassword, SimpleLoginCompletionHandler handler) {
		handler.completed(Error.UserDoesNotExist, false);
	}

	public void sendPasswordResetEmail(String email, SimpleLoginCompletionHandler handler) {
		handler.completed(Error.UserDoesNotExist, false);
	}

	public void removeUser(String email, String password, SimpleLoginCompletionHandler handler) {
		handler.completed(Error.UserDoesNotExist, false);
	}
}
