// Stand-in for the sign-in service, which can't be had: every call answers at once with an error.
package com.firebase.simplelogin;

import com.firebase.simplelogin.enums.Error;

public interface SimpleLoginAuthenticatedHandler {
	void authenticated(Error error, User user);
}
