// Stand-in for Tapjoy's SDK: told whether a full-screen ad was fetched.
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier
{
	void getFullScreenAdResponse();

	void getFullScreenAdResponseFailed(int error);
}
