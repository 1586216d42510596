// Stand-in for Facebook SDK 3's web dialogs (a sign-in service: not rebuilt): the requests dialog.
// The person picks friends with send(), which makes the app request in the graph and reports
// "request" and "to[i]"; cancelling reports an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener)
	{
		super(context);
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
		setTitle(parameters.getString("title"));
		setOnCancelListener(dialog -> listener.onComplete(null, new FacebookException("cancelled")));
	}

	/** The person sends the request to these friends; gives the request id. */
	public String send(String... friendIds)
	{
		Bundle request = new Bundle(parameters);
		request.putString("to", TextUtils.join(",", friendIds));
		Bundle values = new Bundle();
		String id = (String) new Request(session, "apprequests", request, HttpMethod.POST).executeAndWait().getGraphObject().getProperty("id");
		values.putString("request", id);
		for (int i = 0; i < friendIds.length; i++)
		{
			values.putString("to[" + i + "]", friendIds[i]);
		}
		dismiss();
		listener.onComplete(values, null);
		return id;
	}

	public static class RequestsDialogBuilder
	{
		private final Context context;
		private final Session session;
		private final Bundle parameters = new Bundle();
		private OnCompleteListener listener = null;

		public RequestsDialogBuilder(Context context, Session session)
		{
			this.context = context;
			this.session = session;
		}

		public RequestsDialogBuilder setTitle(String title)
		{
			parameters.putString("title", title);
			return this;
		}

		public RequestsDialogBuilder setMessage(String message)
		{
			parameters.putString("message", message);
			return this;
		}

		public RequestsDialogBuilder setData(String data)
		{
			parameters.putString("data", data);
			return this;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener)
		{
			this.listener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(context, session, parameters, listener);
		}
	}
}
