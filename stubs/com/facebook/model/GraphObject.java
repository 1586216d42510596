// Stand-in for Facebook SDK 3: an object of the graph.
package com.facebook.model;

public interface GraphObject
{
	Object getProperty(String propertyName);
}
