// Stand-in for the sign-in service, which can't be had: every call answers at once with an error.
package com.firebase.simplelogin.enums;

public enum Error {
	UserDoesNotExist,
	Unknown
}
