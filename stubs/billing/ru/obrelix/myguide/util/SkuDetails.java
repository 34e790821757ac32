/* Part of the billing service stand-in (see IabHelper): an item's store listing. */
package ru.obrelix.myguide.util;

public class SkuDetails {
	private String mPrice;

	public String getPrice() {
		return mPrice;
	}
}
