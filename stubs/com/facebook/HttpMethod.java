// Stand-in for Facebook SDK 3: the method of a graph request.
package com.facebook;

public enum HttpMethod
{
	GET, POST, DELETE
}
