/*
 * Keeps one shared SQLiteOpenHelper for local.db and reference-counts its connection. Every
 * getInstanceAndOpen call increments a counter and must be matched by one close(); the first open
 * takes the writable database and the last close closes it. The model getters wrap whatever
 * database is held at that moment, so they belong between those calls. During create and upgrade
 * the helper switches to the database it is handed and forwards the event to its four models in
 * list order.
 */
package nl.jalsatia.social.data.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager extends SQLiteOpenHelper {

    private static DatabaseManager databaseManager;
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "local.db";

    private static AtomicInteger openCounter = new AtomicInteger();

    private SQLiteDatabase db = null;

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The Context is used only on the first call, when the singleton is built; later callers share
     * that instance.
     */
    public static synchronized DatabaseManager getInstanceAndOpen(Context context) {
        if (databaseManager == null) {
            databaseManager = new DatabaseManager(context);
        }

        return databaseManager.open();
    }

    private synchronized DatabaseManager open() {

        if(openCounter.incrementAndGet() == 1) {
            // Opening new database
            this.db = this.getWritableDatabase();
        }
        return this;
    }

    @Override
    public synchronized void close() {

        // Only the last matching close releases the database and clears db, so models created
        // afterwards get null.
        if(openCounter.decrementAndGet() == 0) {
            // Closing database
            db.close();
            db = null;
        }
    }

    private List<ModelBase> getModels(){
        List<ModelBase> models = new ArrayList<>();
        models.add(getLoyalty());
        models.add(getLoyaltyHistory());
        models.add(getNotificationHistory());
        models.add(getOrderItem());
        return models;
    }

    public LoyaltyModel getLoyalty(){
        return new LoyaltyModel(db);
    }

    public LoyaltyHistoryModel getLoyaltyHistory(){
        return new LoyaltyHistoryModel(db);
    }

    public NotificationHistoryModel getNotificationHistory(){
        return new NotificationHistoryModel(db);
    }

    public OrderItemModel getOrderItem(){
        return new OrderItemModel(db);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        this.db = database;

        for (ModelBase model : getModels())
            model.onCreate();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        this.db = database;

        for (ModelBase model : getModels())
            model.onUpgrade(oldVersion, newVersion);
    }

}
