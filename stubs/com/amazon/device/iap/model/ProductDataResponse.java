// Stand-in for Amazon's In-App Purchasing API: the answer to a product data request.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED
	}

	private final RequestStatus status;
	private final Map<String, Product> products;

	public ProductDataResponse(RequestStatus status, Map<String, Product> products)
	{
		this.status = status;
		this.products = products;
	}

	public RequestStatus getRequestStatus()
	{
		return status;
	}

	public Map<String, Product> getProductData()
	{
		return products;
	}
}
