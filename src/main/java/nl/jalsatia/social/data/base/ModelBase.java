/*
 * Wraps one SQLite table whose layout a subclass supplies as a table name, a map from column name
 * to Cursor field type, a key column and a name prefix, and reads and writes its rows as JSON
 * objects, ContentValues or open cursors. onCreate gives every table an autoincrement _id plus
 * _dirty and _deleted flags, and deleteById only sets _deleted, so rows stay until removeDeleted.
 * The lookup and search methods add _deleted = 0 to their filters. insert and update with
 * ContentValues set _dirty so dirtyJson can collect those rows later, and resetDirty clears the
 * flag. rowToJSON and toContentValues translate between column names and prefix-free JSON keys, so
 * an object read out can be written back.
 */
package nl.jalsatia.social.data.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.jalsatia.social.helper.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelBase {
	/**
	 * These alias the Cursor type codes, so the integers in columnMap pick the SQL type in
	 * getTypeNameByCursorType and the JSON value type in rowToJSON.
	 */
	public static final int FIELD_TYPE_INTEGER = Cursor.FIELD_TYPE_INTEGER;
	public static final int FIELD_TYPE_FLOAT = Cursor.FIELD_TYPE_FLOAT;
	public static final int FIELD_TYPE_STRING = Cursor.FIELD_TYPE_STRING;
	public static final int FIELD_TYPE_BLOB = Cursor.FIELD_TYPE_BLOB;

    /**
     * onCreate adds these columns to every table, and rowToJSON treats any column name starting
     * with an underscore as internal.
     */
    public static final String COL_ROW_ID = "_id";
	public static final String COL_DIRTY = "_dirty";
	public static final String COL_DELETED = "_deleted";

	protected SQLiteDatabase db;
	protected String tableName;
	/**
	 * Maps column name to FIELD_TYPE_* code and drives the schema, JSON typing and Base64 decoding
	 * of blob columns.
	 */
	private Map<String, Integer> columnMap;
	/**
	 * Column that byId, the update methods, deleteById and resetDirty(pk) match on; onCreate
	 * declares it UNIQUE.
	 */
	private String primaryKey;
	/**
	 * toContentValues prepends this to JSON keys, while rowToJSON strips up to the first
	 * underscore, so a round trip only works when the prefix ends in its only underscore, as
	 * "oit_" does: "oit_name" gives "name", which maps back to "oit_name".
	 */
	private String prefix;

	public ModelBase(SQLiteDatabase db, String tableName, Map<String, Integer> columnMap, String primaryKey, String prefix) {
		this.db = db;
		this.tableName = tableName;
		this.columnMap = columnMap;
		this.primaryKey = primaryKey;
		this.prefix = prefix;
	}

	/**
	 * For NotificationHistoryModel this builds "CREATE TABLE IF NOT EXISTS NotificationHistory (
	 * _id INTEGER PRIMARY KEY AUTOINCREMENT, nhi_infoId INTEGER UNIQUE, nhi_datetime INTEGER,
	 * _dirty INTEGER DEFAULT 0, _deleted INTEGER DEFAULT 0)", with the mapped columns in the map's
	 * iteration order.
	 */
	public void onCreate() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS " + tableName + " ( ");
		sql.append(COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		for (Map.Entry<String, Integer> entry : columnMap.entrySet()) {
			sql.append(entry.getKey());
			sql.append(" ");
			sql.append(getTypeNameByCursorType(entry.getValue()));
			if(entry.getKey().equals(primaryKey))
				sql.append(" UNIQUE");
			sql.append(", ");
		}
		// Each mapped column ends in ", ", so the two flag columns follow directly and the last
		// one has no comma before ")".
		sql.append(COL_DIRTY + " INTEGER DEFAULT 0, ");
        sql.append(COL_DELETED + " INTEGER DEFAULT 0");

		sql.append(")");
		db.execSQL(sql.toString());
	}
	
	/**
	 * Works from the current schema, not from the version numbers: it creates the table if absent,
	 * then adds each mapped column the table lacks.
	 */
	public void onUpgrade(int oldVersion, int newVersion) {
		onCreate(); // make sure the table exists
		
		List<String> columnsInDb = queryColumnNames();
		
		//Check for missing columns and add them:
		for (Map.Entry<String, Integer> entry : columnMap.entrySet()) {
			// Only names are compared, so an existing column with a different type is left as is,
			// and an added key column does not get the UNIQUE constraint.
			if(!columnsInDb.contains(entry.getKey())) 
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + entry.getKey() + ' ' + getTypeNameByCursorType(entry.getValue()));
		}
	}

	/**
	 * Any code other than the four FIELD_TYPE constants returns null.
	 */
	private String getTypeNameByCursorType(int type){
		String result = null;
		switch (type) {
			case FIELD_TYPE_INTEGER:
				result = "INTEGER";
				break;
			case FIELD_TYPE_FLOAT:
				result = "REAL";
				break;
			case FIELD_TYPE_STRING:
				result = "TEXT";
				break;
			case FIELD_TYPE_BLOB:
				result = "BLOB";
				break;
		}
		return result;
	}
	
	/**
	 * The key is bound as text through ""+pk. The method returns the first live row or null when
	 * no row matches or the row is soft-deleted.
	 */
	public JSONObject byId(Object pk, boolean addPrefix) throws JSONException {
		Cursor c = db.query(tableName, null, primaryKey + " = ? AND _deleted = 0", new String[] {"" + pk}, null, null, null);
		JSONObject result = null;
		try {
			if(c.moveToNext()) 
				result = rowToJSON(c, addPrefix);
		} finally {
			c.close();
		}
		return result;			
	}
	
	/**
	 * Unlike byId, this does not exclude soft-deleted rows.
	 */
	public JSONObject byRowId(long id, boolean addPrefix) throws JSONException {
		Cursor c = db.query(tableName, null, COL_ROW_ID + " = ?", new String[] {"" + id}, null, null, null);
		JSONObject result = null;
		try {
			if(c.moveToNext()) 
				result = rowToJSON(c, addPrefix);
		} finally {
			c.close();
		}
		return result;			
	}
	
	/**
	 * Goes through select, so only live rows are returned, and the caller must close the cursor.
	 */
	public Cursor byField(String field, String value){
		return select(field + " = ?", new String[] {"" + value}, null);
	}
	
	public Cursor byFieldSearch(String field, String value){
		// Wrapping the value in % makes this a substring match, and any % or _ inside the value
		// also acts as a LIKE wildcard.
		return select(field + " LIKE ?", new String[] {"%" + value + "%"}, null);
	}
	public Cursor byFieldSearch(String field, String value, String orderBy){
		return select(field + " LIKE ?", new String[] {"%" + value + "%"}, orderBy);
	}

	/**
	 * Query multiple columns for search string and return results ordered by
	 * <p>
	 * Example:
	 * <pre>
	 * byFieldSearch(new String[]{"column1", "column2"}, "searchString", "column1")
	 * </pre>
	 *
	 * @param fields to search in
	 * @param search value
	 * @param orderBy field
	 * @return result cursor
	 */
	public Cursor byFieldSearch(String[] fields, String search, String orderBy){
		// For fields {"a","b"} this builds "a LIKE ? OR b LIKE ? OR " with one "%search%" argument
		// per field.
		StringBuilder b = new StringBuilder();
		String[] searchBuilder = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			b.append(fields[i]).append(" LIKE ? OR ");
			searchBuilder[i] = "%" + search + "%";
		}
		// Drops the trailing "OR ", leaving one space. An empty fields array makes the length
		// negative, which throws.
		b.setLength(b.length() - 3);

		return select(b.toString(), searchBuilder, orderBy);
	}


	
	public Cursor all(){
		return db.query(tableName, null, "_deleted = 0", null, null, null, null);
	}
	
	public JSONArray allJson() throws JSONException {
		Cursor c = db.query(tableName, null, "_deleted = 0", null, null, null, null);
		JSONArray result = null;
		try {
			result = toJSON(c);
		} finally {
			c.close();
		}
		return result;			
	}
	
	/**
	 * A where of "oit_name = ?" becomes "oit_name = ? AND _deleted = 0", and a null or empty where
	 * becomes just "_deleted = 0".
	 */
	public Cursor select(String where, String[] args, String orderBy){
        if(where==null) where = "";
        if(where.length()>0) where += " AND ";
        where += "_deleted = 0";
		return db.query(tableName, null, where, args, null, null, orderBy);
	}
	
	/**
	 * Queries only the requested column and returns its raw bytes, or null when there is no live
	 * row with that key.
	 */
	public byte[] getBlob(Object pk, String column) throws JSONException {
		Cursor c = db.query(tableName, new String[] {column}, primaryKey + " = ? AND _deleted = 0", new String[] {"" + pk}, null, null, null);
		byte[] result = null;
		try {
			if(c.moveToNext()) 
				result = c.getBlob(0);
		} finally {
			c.close();
		}
		return result;			
	}
	
	public void insert(JSONArray array) throws JSONException {
		for(int i = 0; i < array.length(); i++)
			insert(array.getJSONObject(i));		
	}
	
	/**
	 * Soft delete: flags the row deleted and dirty instead of removing it. Returns true only if
	 * some row had that key.
	 */
	public boolean deleteById(Object pk){
        ContentValues values = new ContentValues();
        values.put(COL_DELETED, 1);
        values.put(COL_DIRTY, 1);
		return db.update(tableName, values, primaryKey + " = ?", new String[] {""+pk}) > 0;
	}
	
	public void insert(JSONObject object) throws JSONException {
		db.insert(tableName, null, toContentValues(object));
	}
	
	/**
	 * Sets the flag on the caller's ContentValues object itself before inserting.
	 */
	public void insert(ContentValues values) {
		values.put(COL_DIRTY, 1);
		insertNotDirty(values);
	}
	
	public void insertNotDirty(JSONObject object) throws JSONException {
		insertNotDirty(toContentValues(object));
	}
	
	/**
	 * A key already present in the UNIQUE column makes the insert fail, which
	 * SQLiteDatabase.insert reports by returning -1, not by throwing.
	 */
	public void insertNotDirty(ContentValues values) {
		db.insert(tableName, null, values);
	}
	
	public boolean update(JSONObject object) throws JSONException {
		return update(toContentValues(object));
	}

	/**
	 * Marks the row dirty on the caller's values, so dirtyJson picks it up until resetDirty runs.
	 */
	public boolean update(ContentValues values) {
		values.put(COL_DIRTY, 1);
		return updateNotDirty(values);
	}
	
	public boolean updateNotDirty(JSONObject object) throws JSONException {
        L.i("ModelBase.update: " + object.toString(3));
		return updateNotDirty(toContentValues(object));
	}

	public boolean updateNotDirty(ContentValues values) {
		// The row is matched on the key taken from the values themselves, soft-deleted rows
		// included. When the key is missing, ""+null binds the text "null".
		int rows = db.update(tableName, values, primaryKey + " = ?", new String[] {""+values.getAsString(primaryKey)});
        L.i("ModelBase.update: " + primaryKey + " = " + values.getAsString(primaryKey) + ": " + rows);
		return rows > 0;
	}
	
	public void updateOrInsertNotDirty(JSONArray array) throws JSONException {
		for(int i = 0; i < array.length(); i++)
			updateOrInsertNotDirty(array.getJSONObject(i));
	}
	
	/**
	 * Updating first and inserting only when no row matched avoids a UNIQUE conflict on the key.
	 * Neither path touches _dirty unless the object has a "dirty" key.
	 */
	public void updateOrInsertNotDirty(JSONObject object) throws JSONException {
		if(!updateNotDirty(object))
			insertNotDirty(object);
	}
	
	/**
	 * Passing null for columns selects all columns. Each row becomes a prefix-free JSON object,
	 * and the cursor is closed by toJSON.
	 */
	public JSONArray dirtyJson(String[] columns) throws JSONException {
		return toJSON(db.query(tableName, columns, "_dirty = 1 AND _deleted = 0", null, null, null, null));
	}
	
	public JSONArray deletedJson(String[] columns) throws JSONException {
		// Selects every row with _deleted = 1, dirty or not.
		return toJSON(db.query(tableName, columns, "_deleted = 1", null, null, null, null));
	}
	
	public JSONArray dirtyWithDeletedJson(String[] columns) throws JSONException {
		// Unlike dirtyJson, this also returns soft-deleted dirty rows.
		return toJSON(db.query(tableName, columns, "_dirty = 1", null, null, null, null));
	}
	
	/**
	 * Clears the flag on every dirty row, including soft-deleted ones.
	 */
	public void resetDirty() {
		db.execSQL("UPDATE "+ tableName + " SET _dirty = 0 WHERE _dirty = 1");
	}
	
	public void resetDirty(Object pk) {
		ContentValues values = new ContentValues();
		values.put(COL_DIRTY, 0);
		db.update(tableName, values, primaryKey + " = ?", new String[] {"" + pk});
	}
	
	/**
	 * Physically removes soft-deleted rows, after which deletedJson no longer returns them.
	 */
	public void removeDeleted() {
		db.execSQL("DELETE FROM " + tableName + " WHERE _deleted = 1");
	}
	
	/**
	 * Counts all rows, soft-deleted ones included.
	 */
	public long count() {
		return DatabaseUtils.queryNumEntries(db, tableName);
	}
	
	/**
	 * Hard-deletes every row regardless of the flags.
	 */
	public void clearTable() {
		db.execSQL("DELETE FROM " + tableName);
	}

	protected ArrayList<String> queryColumnNames(){
		ArrayList<String> columns = new ArrayList<String>();
		Cursor columnCursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		while(columnCursor.moveToNext())
			columns.add(columnCursor.getString(1));
		columnCursor.close();
		return columns;
	}
	
	/**
	 * Builds "SELECT * FROM table LEFT JOIN right ON selfCol = rightCol " and appends extra
	 * verbatim. args bind any ? placeholders in extra. There is no _deleted filter, and the caller
	 * must close the cursor.
	 */
	public Cursor allJoin(String rightTable, String selfCol, String rightCol, String extra, String[] args){
		StringBuffer sql = new StringBuffer();
		sql
		.append("SELECT * FROM ")
		.append(tableName)
		.append(" LEFT JOIN ")
		.append(rightTable)
		.append(" ON ")
		.append(selfCol)
		.append(" = ")
		.append(rightCol).append(" ");
		
		if(extra != null) 
			sql.append(extra);
		
		return db.rawQuery(sql.toString(), args);
	}

	/**
	 * Reads from the cursor's current position to its end and closes the cursor, so the caller
	 * must not reuse it.
	 */
	public JSONArray toJSON(Cursor c) throws JSONException {
		JSONArray result = new JSONArray();
		while(c.moveToNext())
			result.put(rowToJSON(c, false));
		c.close();
		return result;
	}
	
	protected JSONObject rowToJSON(Cursor row, boolean addPrefix) throws JSONException {
		JSONObject result = new JSONObject();
		for(int i=0;i<row.getColumnCount();i++){
			String columnName = row.getColumnName(i);
			// Keeps _deleted always and _id only when _id is the key, and skips _dirty and any
			// other underscore-prefixed column.
			if (!columnName.equals(COL_DELETED)
					&& (!columnName.equals(COL_ROW_ID) || !primaryKey.equals(COL_ROW_ID))
					&& columnName.startsWith("_"))
				continue; // skip internal columns

			String name;
			if(addPrefix) name = columnName;
			else name = columnName.substring(columnName.indexOf("_") + 1);
			int type;
			if (columnName.equals(COL_ROW_ID) || columnName.equals(COL_DIRTY) || columnName.equals(COL_DELETED)) {
				type = FIELD_TYPE_INTEGER;
			} else {
				// A column that is neither internal nor in columnMap makes this unboxing throw a
				// NullPointerException, so only this table's own columns can pass through here.
				type = columnMap.get(columnName);
			}
			switch(type){
			case FIELD_TYPE_FLOAT:
				result.put(name, row.getDouble(i));
				break;
			case FIELD_TYPE_BLOB:
				byte[] blob = row.getBlob(i);
				// Blobs leave as Base64 text, which toContentValues decodes again for blob
				// columns.
				result.put(name, blob == null ? null : Base64.encodeToString(blob, Base64.DEFAULT));
				break;
			case FIELD_TYPE_INTEGER:
				result.put(name, row.getLong(i));
				break;
			case FIELD_TYPE_STRING:
				result.put(name, row.getString(i));
				break;
			}

		}
		return result;
	}
	
	protected ContentValues toContentValues(JSONObject object) throws JSONException {
		ContentValues result = new ContentValues();
		Iterator<String> it = object.keys();
		while(it.hasNext()) {
			String key = it.next();

			Object val = object.get(key);
			String mapKey;
			//The dirty and deleted properties use the "_" prefix instead of the table prefix, and so
			//does id where the row id is the primary key
			boolean underscore = (key.equals("dirty") || key.equals("deleted") || (key.equals("id") && primaryKey.equals(COL_ROW_ID)));
			// The reverse of rowToJSON: "amount" becomes "oit_amount", and "dirty"/"deleted"
			// become "_dirty"/"_deleted"; with primary key _id, "id" becomes "_id".
			mapKey = underscore ? "_" + key : prefix + key;
			Integer type = columnMap.get(mapKey);

			// A key with no mapped column, such as "_dirty", gets a null type and is never
			// Base64-decoded.
			if(type != null && type.equals(FIELD_TYPE_BLOB)){
				val = Base64.decode(((String)val).getBytes(), Base64.DEFAULT);
			}
			// Values must be strings, numbers, booleans or byte[]; other values are stored as text.
			if(val == JSONObject.NULL)
				result.putNull(mapKey);
			else if(val instanceof byte[])
				result.put(mapKey, (byte[])val);
			else if(val instanceof Boolean)
				result.put(mapKey, (Boolean)val);
			else if(val instanceof Double || val instanceof Float)
				result.put(mapKey, ((Number)val).doubleValue());
			else if(val instanceof Number)
				result.put(mapKey, ((Number)val).longValue());
			else
				result.put(mapKey, val.toString());
		}
		
		return result;
	}
}
