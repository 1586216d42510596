// Stand-in for Facebook SDK 3: the answer to a graph request (no graph object when it failed).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject graphObject;

	Response(GraphObject graphObject)
	{
		this.graphObject = graphObject;
	}

	public GraphObject getGraphObject()
	{
		return graphObject;
	}
}
