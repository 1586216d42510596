/*
 * Wraps the Facebook SDK session in static state. onCreate stores the hosting activity and, when
 * the launching intent carries a request_ids query parameter, reads each incoming app request.
 * loginFacebook opens or reuses the active session, then fetches the current user with a me
 * request and caches the user and access token for isLogin, getId, getName and getAccessToken to
 * read back. The requesting flag stops a second login from starting while one is pending. Calls
 * that need an open session open one first and run themselves again once its state reaches OPENED.
 */
package com.fenterio.net;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.fenterio.DthActivity;

import java.util.ArrayList;
import java.util.HashSet;

public class DthFacebook
{
	/**
	 * Set by onCreate and cleared by onDestroy. It is the parent activity for session opening and
	 * for the invite dialog.
	 */
	static Activity activity = null;
	/**
	 * Filled by the me request in loginFacebook. Cleared by logout and by onDestroy.
	 */
	static GraphUser user = null;
	/**
	 * Filled alongside user. Cleared by logout only, not by onDestroy.
	 */
	static String accessToken = null;
	/**
	 * Set at the start of loginFacebook and cleared when the me request completes or the session
	 * reaches a closed state.
	 */
	static boolean requesting = false;
	
	@SuppressWarnings("deprecation")
	static void processIncomingFacebookRequest(final String requestIdParam)
	{
		// Without an open session, opens one on the UI thread with login UI allowed. Once the
		// state becomes OPENED, it reruns this method with the same parameter; other states do
		// nothing.
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
		{
			activity.runOnUiThread(new Runnable()
			{
		        @Override
		        public void run()
		        {
		            Session.openActiveSession(activity, true, new Session.StatusCallback()
		            {
		            	@Override
		            	public void call(Session session, SessionState state, Exception exception)
		            	{
		                    if (state.equals(SessionState.OPENED))
		                    {
		                    	processIncomingFacebookRequest(requestIdParam);
		                    }
		            	}
		            });

		        }
			});
		}
		else
		{
			// The parameter may list several ids separated by commas. For example, "11,22" gives
			// two GET requests, one per id, each run asynchronously.
			String[] array = requestIdParam.split(",");
			for (int i = 0; i < array.length; ++i)
			{
				final String requestId = array[i];
				Request request = new Request(
			        Session.getActiveSession(),
			        requestId,
			        null,
			        HttpMethod.GET);
				request.setCallback(new Request.Callback()
				{
					public void onCompleted(Response response)
					{
						try
						{
							GraphObject go = response.getGraphObject();
							if (go != null)
							{
								// If the request object's data field is set, it becomes the
								// default invite code. inviteFriends attaches its inviteCode to
								// outgoing requests through setData.
								String data = (String)go.getProperty("data");
								if (data != null)
								{
									Log.v("DthError", "Default invite code: " + data);
									DthActivity.setDefaultInviteCode(data);
								}
								// Deletes the request after reading it, whether or not it had
								// data, so a later launch does not read it again.
								Request.newDeleteObjectRequest(
									Session.getActiveSession(),
								        requestId,
								        null).executeAsync();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
				    }
				});
				request.executeAsync();
			}
		}
	}
	
	public static void onCreate(Activity _activity)
	{
		// Call this before the other methods, since session opening and the invite dialog use this
		// activity.
		activity = _activity;
		
		// Show default invitation code
		try
		{
			// The launching intent's URI, for example one ending in ?request_ids=11,22, carries
			// the ids of the app requests the user followed.
			Uri targetUrl = activity.getIntent().getData();
			if (targetUrl != null)
			{
				String requestIdParam = targetUrl.getQueryParameter("request_ids");
				if (requestIdParam != null)
				{
					processIncomingFacebookRequest(requestIdParam);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
    	// Passes the result to the active session so a login started by openActiveSession can
    	// finish. Expects an active session to exist.
    	Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}
	
	public static void onDestroy()
	{
		// The cached access token is left in place here.
		activity = null;
		user = null;
		requesting = false;
	}
	
	public static void loginFacebook()
	{
		// Ignored while a login is pending, so repeated calls start at most one.
		if (!requesting)
		{
			requesting = true;
			
			// An already open session skips the login UI and goes straight to the me request.
			if (Session.getActiveSession() != null && Session.getActiveSession().isOpened())
			{
				((Activity)DthActivity.currentContext).runOnUiThread(new Runnable()
				{
				@Override
				public void run()
				{
					Log.v("DthError", "facebook session is opened.");
					Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback()
					{
						@Override
				        public void onCompleted(GraphUser _user, Response response)
						{
							// isLogin, getId and getName report whatever user this stores.
							user = _user;
							accessToken = Session.getActiveSession().getAccessToken();
							requesting = false;
							Log.v("DthError", "facebook complete login user.");
						}
					});
					request.executeAsync();
				}
				});
			}
			else
			{
				((Activity)DthActivity.currentContext).runOnUiThread(new Runnable()
				{
				@Override
				public void run()
				{
					Log.v("DthError", "facebook try open session.");
					// The callback can run for several state changes. Only OPENED and the two
					// closed states act.
					Session.openActiveSession(activity, true, new Session.StatusCallback()
					{
						@Override
						public void call(final Session session, SessionState state, Exception exception)
						{
							if (state.equals(SessionState.OPENED))
							{
								Log.v("DthError", "facebook session is opened.");
								Request request = Request.newMeRequest(session, new Request.GraphUserCallback()
								{
						            @Override
						            public void onCompleted(GraphUser _user, Response response)
									{
						            	user = _user;
						            	accessToken = session.getAccessToken();
										requesting = false;
										Log.v("DthError", "facebook complete login user.");
						            }
								});
					            request.executeAsync();
							}
							else if (state.equals(SessionState.CLOSED) || state.equals(SessionState.CLOSED_LOGIN_FAILED))
							{
								// A closed or failed session clears the pending flag so a later
								// call can try again.
								Log.v("DthError", "facebook session not opened.");
								requesting = false;
							}
						}
					});
				}
				});
			}
			
		}
	}
	
	public static boolean isRequesting()
	{
		return requesting;
	}
	
	public static boolean isLogin()
	{
		// True once a me request has stored a user, until logout or onDestroy clears it.
		return user != null;
	}
	
	public static String getId()
	{
		return user != null ? user.getId() : null;
	}
	
	public static String getAccessToken()
	{
		return accessToken;
	}
	
	public static String getName()
	{
		return user != null ? user.getName() : null;
	}
	
	public static void logout()
	{
		((Activity)DthActivity.currentContext).runOnUiThread(new Runnable()
		{
		@Override
		public void run()
		{
		
		if (Session.getActiveSession() != null)
		{
			// Closes the session and clears its stored token, so the next login goes through the
			// login UI again.
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		user = null;
		accessToken = null;
		
		}
		});

	}
	
	@SuppressWarnings({ "deprecation", "unused" })
	public static void inviteFriends(final String title, final String message, final String inviteCode, final String[] invitedFriendIds)
	{
		((Activity)DthActivity.currentContext).runOnUiThread(new Runnable()
		{
		@Override
		public void run()
		{
		
		// Same pattern as processIncomingFacebookRequest: open a session first, then call this
		// method again with the same arguments once it is OPENED.
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
		{
			Session.openActiveSession(activity, true, new Session.StatusCallback()
			{
				@Override
				public void call(Session session, SessionState state, Exception exception)
				{
					if (state.equals(SessionState.OPENED))
					{
						inviteFriends(title, message, inviteCode, invitedFriendIds);
					}
				}
			});
		}
		else
		{
			try
			{
				WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession());
				builder.setTitle(title);
				builder.setMessage(message);
				// The invite code travels with each request and is read back in
				// processIncomingFacebookRequest on the receiver's side.
				builder.setData(inviteCode);
				builder.setOnCompleteListener(new WebDialog.OnCompleteListener()
				{
					@Override
					public void onComplete(Bundle values, FacebookException error)
					{
						if (error == null)
						{
							ArrayList<String> to = new ArrayList<String>();
							// Ids passed in as already invited go into a set, so recipients who
							// were invited before are left out of the result.
							HashSet<String> invitedFriendsSet = new HashSet<String>();
							for (String id : invitedFriendIds)
							{
								invitedFriendsSet.add(id);
							}
							
							int i = 0;
							// The dialog returns recipients as keys to[0], to[1] and so on, read
							// in order until a key is missing. For example, picking A, B and C
							// where B was invited before gives [A, C].
							while (true)
							{
								String key = "to[" + i + "]";
								String toValue = values.getString(key);
								if (toValue != null)
								{
									if (!invitedFriendsSet.contains(toValue))
									{
										Log.v("DthError", "Invited: " + toValue);
										to.add(toValue);
										
										// Limit up to 5 invited friends
										if (to.size() >= 5)
										{
											break;
										}
									}
									else
									{
										Log.v("DthError", "Reinvited: " + toValue);
									}
								}
								else
								{
									break;
								}
								++i;
							}
							// Reports only new recipients. The array is empty when every chosen
							// friend was already invited.
							DthActivity.onInviteFriends(to.toArray(new String[to.size()]));
						}
						else
						{
							error.printStackTrace();
						}
					}
				});
				WebDialog inviteFriend = builder.build();
				// Ties the dialog to the stored activity, not to DthActivity.currentContext.
				inviteFriend.setOwnerActivity(activity);
				inviteFriend.show();
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		
		}
		});
	}
}
