// Stand-in for Facebook SDK 3: an error from Facebook.
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(String message)
	{
		super(message);
	}
}
