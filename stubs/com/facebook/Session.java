// Stand-in for Facebook SDK 3's session (a sign-in service: not rebuilt). Opening starts Facebook's
// login screen for result, or opens at once when the active session is open; the screen's answer,
// handed to onActivityResult, opens the session with the account it carries (extras id, name and
// access_token) or fails it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	static final int LOGIN_REQUEST_CODE = 2001;
	private static Session activeSession = null;
	private SessionState state = SessionState.CREATED;
	private StatusCallback callback = null;
	private String accessToken = null;
	String userId = null;
	String userName = null;

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
	{
		if (activeSession != null && activeSession.isOpened())
		{
			callback.call(activeSession, activeSession.state, null);
			return activeSession;
		}
		activeSession = new Session();
		activeSession.callback = callback;
		activeSession.state = SessionState.OPENING;
		activity.startActivityForResult(new Intent("com.facebook.LOGIN"), LOGIN_REQUEST_CODE);
		return activeSession;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (requestCode != LOGIN_REQUEST_CODE || state != SessionState.OPENING)
		{
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null)
		{
			accessToken = data.getStringExtra("access_token");
			userId = data.getStringExtra("id");
			userName = data.getStringExtra("name");
			setState(SessionState.OPENED, null);
		}
		else
		{
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("login cancelled"));
		}
		return true;
	}

	public boolean isOpened()
	{
		return state == SessionState.OPENED;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void closeAndClearTokenInformation()
	{
		accessToken = null;
		setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception)
	{
		state = newState;
		if (callback != null)
		{
			callback.call(this, newState, exception);
		}
	}
}
