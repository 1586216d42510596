/*
 * Tests Facebook login and logout, friend invites, and incoming app requests. answerLogin answers
 * the app's LOGIN screen as the person would, and login builds on it to start a test signed in.
 * Invite tests send through the WebDialog and wait until the game server records the invited
 * friends. After each test the active session is closed so the next test starts logged out.
 */
package com.fenterio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.fenterio.DthActivity;
import com.fenterio.GameTest;
import com.fenterio.thefortune.TFReward;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class FacebookTest extends GameTest
{
	@After
	public void closeSession()
	{
		// The active session is reached through a static call, so without closing it a signed-in
		// state could carry into the next test.
		if (Session.getActiveSession() != null)
		{
			Session.getActiveSession().closeAndClearTokenInformation();
		}
	}

	/** Answers Facebook's login screen as the person would: signed in, or cancelled. */
	private void answerLogin(boolean signIn)
	{
		// The app must already have started the login screen, which is the next started activity.
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals("com.facebook.LOGIN", login.getAction());
		Intent account = new Intent().putExtra("id", "1001").putExtra("name", "Ann").putExtra("access_token", "token-1");
		// A cancelled answer carries no data.
		shadowOf(activity).receiveResult(login, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, signIn ? account : null);
		// Idling delivers the login callbacks posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	private void login()
	{
		start(new Intent());
		DthFacebook.loginFacebook();
		answerLogin(true);
	}

	@Test
	public void loginReadsTheUserAndLogoutForgetsIt()
	{
		login();
		assertTrue(DthFacebook.isLogin());
		assertEquals("1001", DthFacebook.getId());
		assertEquals("Ann", DthFacebook.getName());
		assertEquals("token-1", DthFacebook.getAccessToken());
		assertFalse(DthFacebook.isRequesting());

		// Logging in again while signed in starts no screen and keeps the same user.
		DthFacebook.loginFacebook();
		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		assertEquals("1001", DthFacebook.getId());
		assertFalse(DthFacebook.isRequesting());

		DthFacebook.logout();
		assertFalse(DthFacebook.isLogin());
		assertNull(DthFacebook.getId());
		// Logout closes the session rather than clearing the active one.
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void cancelledLoginLeavesLoggedOut()
	{
		start(new Intent());
		DthFacebook.loginFacebook();
		answerLogin(false);
		assertFalse(DthFacebook.isLogin());
		assertFalse(DthFacebook.isRequesting());
	}

	@Test
	public void inviteSendsNewFriendsUpToFive() throws Exception
	{
		login();
		// f1 and f3 are passed as known friends. Sending f1 to f8 leaves f2 and f4 to f8, and the
		// first five of those, f2, f4, f5, f6 and f7, are invited.
		TFReward.inviteFriends("The Fortune", "Come play", "CODE42", new String[] {"f1", "f3"});
		String request = ((WebDialog) ShadowDialog.getLatestDialog()).send("f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8");
		// send returns the request id, and reading it back shows that the invite carries the code
		// as its data.
		assertEquals("CODE42", new Request(Session.getActiveSession(), request, null, HttpMethod.GET).executeAndWait().getGraphObject().getProperty("data"));
		await(() -> server.invitedFriends.size() == 5);
		assertEquals(Arrays.asList("f2", "f4", "f5", "f6", "f7"), server.invitedFriends);
	}

	@Test
	public void inviteFromTheGameThreadShowsTheDialog() throws Exception
	{
		login();
		// The invite is made from a non-main thread; after join, idling the looper runs the posted
		// work that shows the dialog.
		Thread game = new Thread(() -> DthFacebook.inviteFriends("The Fortune", "Come play", "CODE42", new String[0]));
		game.start();
		game.join();
		ShadowLooper.idleMainLooper();
		((WebDialog) ShadowDialog.getLatestDialog()).send("f2");
		await(() -> server.invitedFriends.size() == 1);
	}

	@Test
	public void cancelledInviteSendsNothing() throws Exception
	{
		login();
		TFReward.inviteFriends("The Fortune", "Come play", "CODE42", new String[0]);
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		// The sleep gives any background send time to reach the server before checking that
		// nothing arrived.
		Thread.sleep(200);
		assertTrue(server.invitedFriends.isEmpty());
	}

	private static String appRequest(String data)
	{
		Bundle invite = new Bundle();
		invite.putString("data", data);
		// A POST to apprequests without a session creates an app request and returns its id.
		return (String) new Request(null, "apprequests", invite, HttpMethod.POST).executeAndWait().getGraphObject().getProperty("id");
	}

	@Test
	public void incomingInvitationsSignInReadAndDelete()
	{
		// The invite code is static, so it is reset to null before the launch.
		DthActivity.setDefaultInviteCode(null);
		String first = appRequest("CODE1");
		String second = appRequest("CODE2");
		// Two request ids arrive in the launch link; after sign-in the app reads both and the
		// later one's data, CODE2, becomes the invite code.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?request_ids=" + first + "," + second)));
		answerLogin(true);
		ShadowLooper.idleMainLooper();
		assertEquals("CODE2", DthActivity.defaultInviteCode);
		// A null graph object shows the request was deleted.
		assertNull(new Request(Session.getActiveSession(), first, null, HttpMethod.GET).executeAndWait().getGraphObject());
		assertNull(new Request(Session.getActiveSession(), second, null, HttpMethod.GET).executeAndWait().getGraphObject());
	}

	@Test
	public void missingInvitationChangesNothing()
	{
		login();
		// The first activity is destroyed before a second is launched with the link.
		controller.destroy();
		DthActivity.setDefaultInviteCode(null);
		// 999 names no existing request, and the user is already signed in, so no login screen
		// starts and the code stays null.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?request_ids=999")));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(DthActivity.defaultInviteCode);
	}
}
