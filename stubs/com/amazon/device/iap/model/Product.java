// Stand-in for Amazon's In-App Purchasing API: a product of the catalogue.
package com.amazon.device.iap.model;

public final class Product
{
	private final String price;

	public Product(String price)
	{
		this.price = price;
	}

	public String getPrice()
	{
		return price;
	}
}
