/*
 * Describes the Loyalty table for ModelBase, with integer target id, amount and datetime columns
 * under the loy_ prefix, and adds a query that totals the amounts.
 */
package nl.jalsatia.social.data.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class LoyaltyModel extends ModelBase {

    public static final String TABLE_NAME = "Loyalty";

    public static final String PREFIX = "loy_";
    public static final String COL_TARGET_ID = "loy_targetId";
    public static final String COL_AMOUNT = "loy_amount";
    public static final String COL_DATETIME = "loy_datetime";

    private static final Map<String, Integer> columnMap = new HashMap<String, Integer>(){{
        put(COL_TARGET_ID, FIELD_TYPE_INTEGER);
        put(COL_AMOUNT, FIELD_TYPE_INTEGER);
        put(COL_DATETIME, FIELD_TYPE_INTEGER);
    }};

    public LoyaltyModel(SQLiteDatabase db) {
        super(db, TABLE_NAME, columnMap, "_id", PREFIX);
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        super.onUpgrade(oldVersion, newVersion);
    }

    public long sumAmount(){
        long result = 0;

        // Only rows whose _deleted is 0 count, so amounts 5 and 10 plus a deleted 3 sum to 15. An
        // aggregate query always returns one row, but SUM gives NULL when nothing matches; result
        // stays 0 only if the cursor is empty.
        String sql =
                "SELECT SUM( " + COL_AMOUNT + " ) FROM " + TABLE_NAME + " WHERE _deleted = 0 ";

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()){
            result = cursor.getLong(0);
        }
        // The cursor is closed before returning, whatever moveToFirst found.
        cursor.close();

        return result;
    }


}
