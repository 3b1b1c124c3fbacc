/*
 * Describes the LoyaltyHistory table for ModelBase: a string beacon-address column stored under
 * the name lhi_targetId and an integer datetime column, with lhi_ as the column prefix. Create and
 * upgrade only delegate to ModelBase.
 */
package nl.jalsatia.social.data.base;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class LoyaltyHistoryModel extends ModelBase {

    public static final String TABLE_NAME = "LoyaltyHistory";

    public static final String PREFIX = "lhi_";
    public static final String COL_BEACON_ADDRESS = "lhi_targetId";
    public static final String COL_DATETIME = "lhi_datetime";

    private static final Map<String, Integer> columnMap = new HashMap<String, Integer>(){{
        put(COL_BEACON_ADDRESS, FIELD_TYPE_STRING);
        put(COL_DATETIME, FIELD_TYPE_INTEGER);
    }};

    public LoyaltyHistoryModel(SQLiteDatabase db) {
        // COL_BEACON_ADDRESS goes in the slot where LoyaltyModel passes "_id".
        super(db, TABLE_NAME, columnMap, COL_BEACON_ADDRESS, PREFIX);
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        super.onUpgrade(oldVersion, newVersion);
    }

}
