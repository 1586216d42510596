// Stand-in for Amazon's In-App Purchasing API: the answer to a user data request (the app asks none).
package com.amazon.device.iap.model;

public final class UserDataResponse
{
}
