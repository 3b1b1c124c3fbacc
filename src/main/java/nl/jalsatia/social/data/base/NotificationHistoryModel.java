/*
 * Describes the NotificationHistory table to ModelBase. It has two integer columns, and nhi_infoId
 * is the UNIQUE key that byId, updates and deletes match on, so each info id holds at most one
 * row. The overrides only delegate to ModelBase.
 */
package nl.jalsatia.social.data.base;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class NotificationHistoryModel extends ModelBase {

	public static final String TABLE_NAME = "NotificationHistory";
	
	public static final String PREFIX = "nhi_";
	public static final String COL_INFO_ID = PREFIX + "infoId";
    public static final String COL_DATETIME = PREFIX + "datetime";

	/**
	 * Filled once at class load, and ModelBase keeps this reference to it.
	 */
	private static final Map<String, Integer> columnMap = 
		new HashMap<String, Integer>(){
			{
				put(COL_INFO_ID, 		ModelBase.FIELD_TYPE_INTEGER);
				put(COL_DATETIME,		ModelBase.FIELD_TYPE_INTEGER);
			}
		};
		
	public NotificationHistoryModel(SQLiteDatabase db) {
		super(db, TABLE_NAME, columnMap, COL_INFO_ID, PREFIX);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
		super.onUpgrade(oldVersion, newVersion);
	}
		

		
}
