// Stand-in for Amazon's In-App Purchasing API: the answer to a purchase.
package com.amazon.device.iap.model;

public final class PurchaseResponse
{
	public enum RequestStatus
	{
		/**
		 * Only two statuses are defined here; Amazon's enum also has INVALID_SKU,
		 * ALREADY_PURCHASED and NOT_SUPPORTED.
		 */
		SUCCESSFUL, FAILED
	}

	private final RequestStatus status;
	private final UserData user;
	private final Receipt receipt;

	public PurchaseResponse(RequestStatus status, UserData user, Receipt receipt)
	{
		this.status = status;
		this.user = user;
		this.receipt = receipt;
	}

	public RequestStatus getRequestStatus()
	{
		return status;
	}

	public UserData getUserData()
	{
		return user;
	}

	public Receipt getReceipt()
	{
		return receipt;
	}
}
