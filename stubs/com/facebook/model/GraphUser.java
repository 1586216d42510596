// Stand-in for Facebook SDK 3: a user of the graph.
package com.facebook.model;

public interface GraphUser extends GraphObject
{
	String getId();

	String getName();
}
