// Stand-in for Amazon's In-App Purchasing API: the answer to a purchase updates request.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED
	}

	private final RequestStatus status;
	private final UserData user;
	private final List<Receipt> receipts;

	public PurchaseUpdatesResponse(RequestStatus status, UserData user, List<Receipt> receipts)
	{
		this.status = status;
		this.user = user;
		this.receipts = receipts;
	}

	public RequestStatus getRequestStatus()
	{
		return status;
	}

	public UserData getUserData()
	{
		return user;
	}

	public List<Receipt> getReceipts()
	{
		return receipts;
	}
}
