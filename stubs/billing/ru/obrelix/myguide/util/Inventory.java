/*
 * Part of the billing service stand-in (see IabHelper): the purchases owned. The stand-in knows no
 * store prices, so it holds no SkuDetails.
 */
package ru.obrelix.myguide.util;

import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchases;

	Inventory(Map<String, Purchase> purchases) {
		mPurchases = purchases;
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
