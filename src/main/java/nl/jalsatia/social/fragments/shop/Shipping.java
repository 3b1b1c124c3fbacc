/*
 * Reads one shipping option's id, name and price from JSON, defaulting the price to 0, and shows
 * it as its name followed by the price.
 */
package nl.jalsatia.social.fragments.shop;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A shipping option of the shop, as the server lists it for a branch.
 */
public class Shipping {
	private int id;
	private String name;
	private double price;

	public Shipping(JSONObject json) {
		id = json.optInt("id");
		name = json.optString("name");
		price = json.optDouble("price", 0);
	}

	public int getId() {
		return id;
	}

	public double getPrice() {
		return price;
	}

	@Override
	public String toString() {
		// Two decimals in the default locale: name "X" with price 4.5 gives "X (€ 4,50)" in a
		// Dutch locale and "X (€ 4.50)" in an English one.
		return String.format(Locale.getDefault(), "%s (€ %.2f)", name, price);
	}
}
