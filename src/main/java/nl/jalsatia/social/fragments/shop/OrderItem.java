/*
 * A cart line held as plain fields and converted to and from JSON under the same ten keys. toJson
 * followed by the JSON constructor gives back the same values, including the dirty and deleted
 * flags.
 */
package nl.jalsatia.social.fragments.shop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of the cart. Its JSON keys are the OrderItem table's columns without prefix.
 */
public class OrderItem {
	private int id;
	private int index;
	private int amount;
	private double price;
	private String name;
	private String description;
	private int itemId;
	private int orderId;
	private boolean dirty;
	private boolean deleted;

	public OrderItem() {
	}

	/**
	 * Absent keys give 0, false or null: {"id":3} gives amount 0, price 0 and name null.
	 */
	public OrderItem(JSONObject json) {
		id = json.optInt("id");
		index = json.optInt("index");
		amount = json.optInt("amount");
		// optDouble on its own falls back to NaN, so 0 is passed to keep a missing price at 0.
		price = json.optDouble("price", 0);
		name = json.optString("name", null);
		description = json.optString("description", null);
		itemId = json.optInt("itemId");
		orderId = json.optInt("orderId");
		dirty = json.optBoolean("dirty");
		deleted = json.optBoolean("deleted");
	}

	/**
	 * A null name or description is left out, since put with a null value removes the key. A NaN
	 * or infinite price makes put throw.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("index", index);
		json.put("amount", amount);
		json.put("price", price);
		json.put("name", name);
		json.put("description", description);
		json.put("itemId", itemId);
		json.put("orderId", orderId);
		json.put("dirty", dirty);
		json.put("deleted", deleted);
		return json;
	}

	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }
	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getItemId() { return itemId; }
	public void setItemId(int itemId) { this.itemId = itemId; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	public void setId(int id) { this.id = id; }
	public void setDescription(String description) { this.description = description; }
	public void setOrderId(int orderId) { this.orderId = orderId; }
	public void setDirty(boolean dirty) { this.dirty = dirty; }
}
