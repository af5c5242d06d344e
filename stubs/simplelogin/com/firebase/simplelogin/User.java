// Stand-in for the sign-in service, which can't be had: every call answers at once with an error.
package com.firebase.simplelogin;

public class User {
	private final String userId;
	private final String email;

	public User(String userId, String email) {
		this.userId = userId;
		this.email = email;
	}

	public String getUserId() {
		return userId;
	}

	public String getEmail() {
		return email;
	}
}
