/*
 * Serves every URI from the same table in doorbell.db, schema version 1; the URI only decides
 * which observers hear of a change. Queries register the URI on the cursor, and insert, update and
 * delete notify it, so open cursors see each write.
 */
package cz.beldeno.DoorbellViewer.Provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cz.beldeno.DoorbellViewer.DoorbellApplication;

/**
 * Stores the doorphones in the SQLite table "doorbell", one column per DoorbellMeta field.
 */
public class DatabaseProvider extends ContentProvider {
    /**
     * Read from the application's themed settings once, when the class loads.
     */
    public static final String AUTHORITY = (String) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.providerAuthority);
    private static final String TABLE = "doorbell";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens lazily: the file is created and onCreate runs on the first
        // getReadableDatabase or getWritableDatabase call, so onCreate here touches no disk.
        helper = new SQLiteOpenHelper(getContext(), "doorbell.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + DoorbellMeta._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + DoorbellMeta.DOORBELL_NAME + " TEXT, " + DoorbellMeta.DOORBELL_MJPEGURL + " TEXT, "
                        + DoorbellMeta.DOORBELL_PORT + " TEXT, " + DoorbellMeta.DOORBELL_USERNAME + " TEXT, "
                        + DoorbellMeta.DOORBELL_PASSWORD + " TEXT, " + DoorbellMeta.DOORBELL_VERSION + " TEXT, "
                        + DoorbellMeta.DOORBELL_BIOS_VERSION + " TEXT, " + DoorbellMeta.DOORBELL_HAS_CAMERA + " INTEGER, "
                        + DoorbellMeta.DOORBELL_SIP_MODE + " INTEGER, " + DoorbellMeta.DOORBELL_SIP_NAME + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order go straight to SQLite, with no grouping
        // or having clause.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the query URI, so a later notifyChange on that URI from insert,
        // update or delete marks it as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // One type for every URI, whether it names the table or a single row.
        return DoorbellMeta.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite's insert returns -1 when the row is not stored, so the returned URI then ends in
        // -1; observers are notified either way.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Observers are notified even when no row matched and count is 0; the same holds in
        // update.
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
