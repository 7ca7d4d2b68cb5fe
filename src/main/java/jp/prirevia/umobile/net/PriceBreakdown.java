/*
 * Holds one line of a bill's breakdown: an item name and its integer amount.
 */
package jp.prirevia.umobile.net;

/**
 * 請求額の内訳（項目名と金額）
 */
public class PriceBreakdown {
	private String name;
	private int price;

	public PriceBreakdown(String name, int price) {
		this.name = name;
		this.price = price;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}
}
