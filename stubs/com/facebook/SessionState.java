// Stand-in for Facebook SDK 3: the states of a session.
package com.facebook;

public enum SessionState
{
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
