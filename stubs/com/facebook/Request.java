// Stand-in for Facebook SDK 3's graph requests (a sign-in service: not rebuilt), against a small
// in-memory graph: "me" is the session's account; app requests are made by POST to "apprequests"
// (as the requests dialog does), read by id and deleted. executeAsync answers on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	/** app requests by id. */
	private static final Map<String, Map<String, Object>> appRequests = new ConcurrentHashMap<>();
	private static final AtomicLong lastId = new AtomicLong(100000);
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private Callback callback = null;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod)
	{
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.method = httpMethod;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback)
	{
		Request request = new Request(session, "me", null, HttpMethod.GET);
		request.setCallback(response -> callback.onCompleted((GraphUser) response.getGraphObject(), response));
		return request;
	}

	public static Request newDeleteObjectRequest(Session session, String id, Callback callback)
	{
		Request request = new Request(session, id, null, HttpMethod.DELETE);
		request.setCallback(callback);
		return request;
	}

	public void setCallback(Callback callback)
	{
		this.callback = callback;
	}

	public void executeAsync()
	{
		// The request runs on the main thread in this stub, unlike the SDK, which runs it in the
		// background and only calls back on the UI thread.
		new Handler(Looper.getMainLooper()).post(() -> {
			Response response = executeAndWait();
			if (callback != null)
			{
				callback.onCompleted(response);
			}
		});
	}

	public Response executeAndWait()
	{
		Map<String, Object> node = new HashMap<>();
		if (graphPath.equals("me"))
		{
			node.put("id", session.userId);
			node.put("name", session.userName);
		}
		else if (method == HttpMethod.POST && graphPath.equals("apprequests"))
		{
			String id = String.valueOf(lastId.incrementAndGet());
			node.put("id", id);
			node.put("data", parameters.getString("data"));
			node.put("to", parameters.getString("to"));
			appRequests.put(id, node);
		}
		else if (method == HttpMethod.DELETE)
		{
			node = appRequests.remove(graphPath) != null ? node : null;
		}
		else
		{
			node = appRequests.get(graphPath);
		}
		// A missing node gives a response with a null graph object and no error, unlike the SDK,
		// which reports a FacebookRequestError.
		return new Response(node != null ? new Node(node) : null);
	}

	private static class Node implements GraphUser
	{
		private final Map<String, Object> properties;

		Node(Map<String, Object> properties)
		{
			this.properties = properties;
		}

		@Override
		public Object getProperty(String propertyName)
		{
			return properties.get(propertyName);
		}

		@Override
		public String getId()
		{
			return (String) getProperty("id");
		}

		@Override
		public String getName()
		{
			return (String) getProperty("name");
		}
	}
}
