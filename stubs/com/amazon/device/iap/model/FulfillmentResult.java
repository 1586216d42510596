// Stand-in for Amazon's In-App Purchasing API: how the app fulfilled a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult
{
	FULFILLED, UNAVAILABLE
}
