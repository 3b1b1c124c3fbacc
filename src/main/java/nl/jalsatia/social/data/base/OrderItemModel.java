/*
 * Describes the OrderItem table to ModelBase and converts between its rows and OrderItem objects.
 * The key column is oit_itemId rather than oit_id, so byId, updates and the update-or-insert path
 * match rows by item id, and onCreate makes that column UNIQUE. getOrderItems reads every row into
 * objects ordered by oit_index. updateOrInsert writes one item back through its JSON form without
 * marking it dirty.
 */
package nl.jalsatia.social.data.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.jalsatia.social.fragments.shop.OrderItem;
import nl.jalsatia.social.helper.L;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemModel extends ModelBase {
	
	public static final String TABLE_NAME = "OrderItem";
	
	public static final String PREFIX = "oit_";
	public static final String COL_ID = PREFIX + "id";
	public static final String COL_INDEX = PREFIX + "index";
	public static final String COL_AMOUNT = PREFIX + "amount";
	public static final String COL_PRICE = PREFIX + "price";
	public static final String COL_NAME = PREFIX + "name";
	public static final String COL_DESCRIPTION = PREFIX + "description";
	public static final String COL_ITEM_ID = PREFIX + "itemId";
	public static final String COL_ORDER_ID = PREFIX + "orderId";
	
	private static final Map<String, Integer> columnMap =
		new HashMap<String, Integer>() {{
			put(COL_ID,					FIELD_TYPE_INTEGER);
			put(COL_INDEX,				FIELD_TYPE_INTEGER);
			put(COL_AMOUNT,				FIELD_TYPE_INTEGER);
			put(COL_PRICE,				FIELD_TYPE_FLOAT);
			put(COL_NAME,				FIELD_TYPE_STRING);
			put(COL_DESCRIPTION,		FIELD_TYPE_STRING);
			put(COL_ITEM_ID,			FIELD_TYPE_INTEGER);
			put(COL_ORDER_ID,			FIELD_TYPE_INTEGER);
		}};
	
	public OrderItemModel(SQLiteDatabase db) {
		// Passing COL_ITEM_ID makes oit_itemId the UNIQUE key column, and PREFIX lets
		// toContentValues turn a JSON key "itemId" into "oit_itemId".
		super(db, TABLE_NAME, columnMap, COL_ITEM_ID, PREFIX);
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
		super.onUpgrade(oldVersion, newVersion);
	}

	public List<OrderItem> getOrderItems(){
		List<OrderItem> returnList = new ArrayList<OrderItem>();
		Cursor cursor = null;
		try {
			// This raw query bypasses select, so soft-deleted rows are returned too, and their
			// flags are copied into each object below.
			cursor = db.rawQuery("SELECT * FROM OrderItem ORDER BY " + COL_INDEX, null );
			while (cursor.moveToNext()) {
				OrderItem oi = new OrderItem();
				oi.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
				oi.setIndex(cursor.getInt(cursor.getColumnIndex(COL_INDEX)));
				oi.setAmount(cursor.getInt(cursor.getColumnIndex(COL_AMOUNT)));
				oi.setPrice(cursor.getDouble(cursor.getColumnIndex(COL_PRICE)));
				oi.setName(cursor.getString(cursor.getColumnIndex(COL_NAME)));
				oi.setDescription(cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION)));
				oi.setItemId(cursor.getInt(cursor.getColumnIndex(COL_ITEM_ID)));
				oi.setOrderId(cursor.getInt(cursor.getColumnIndex(COL_ORDER_ID)));
				// The stored 0/1 flags become booleans through the > 0 test.
				oi.setDirty(cursor.getInt(cursor.getColumnIndex(COL_DIRTY)) > 0);
				oi.setDeleted(cursor.getInt(cursor.getColumnIndex(COL_DELETED)) > 0);
				
				returnList.add(oi);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		L.i("Reading orderItems count: " + returnList.size());
		return returnList;
	}
	public void updateOrInsert(OrderItem orderItem) throws JSONException {
		// toContentValues prefixes each key with "oit_" and maps "dirty" and "deleted" to "_dirty"
		// and "_deleted", so the JSON keys must be the prefix-free column names. An object without
		// "itemId" binds "null" in the update and falls through to an insert.
		JSONObject jsonObject = orderItem.toJson();
		updateOrInsertNotDirty(jsonObject);
	}
}
