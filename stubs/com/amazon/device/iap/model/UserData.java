// Stand-in for Amazon's In-App Purchasing API: the Amazon user on the device.
package com.amazon.device.iap.model;

public final class UserData
{
	private final String userId;

	public UserData(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return userId;
	}
}
