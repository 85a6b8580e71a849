/*
 * Maps Doorbell objects to rows of the doorbell table behind a content provider, using the column
 * names both as query projections and as ContentValues keys. Both read methods query the same
 * eleven-column projection and read the columns by position, so the projection order and each
 * field's index must stay in step. The SIP mode is stored as its enum ordinal, and hasCamera is
 * written as a boolean and read back as an int equal to 1. The count and index helpers reuse
 * getAllDoorbell and load every row.
 */
package cz.beldeno.DoorbellViewer.Provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Common.InfoListener.SipMode;

public class DoorbellMeta implements BaseColumns
{
	public static final String DOORBELL_PASSWORD = "password";
	public static final String DOORBELL_USERNAME = "username";
	public static final String DOORBELL_SIP_MODE = "sipMode";
	public static final String DOORBELL_HAS_CAMERA = "hasCamera";
	public static final String DOORBELL_BIOS_VERSION = "biosVersion";
	public static final String DOORBELL_VERSION = "version";
	public static final String DOORBELL_SIP_NAME = "sipName";
	public static final String DOORBELL_MJPEGURL = "mjpegUrl";
	public static final String DOORBELL_PORT = "port";
	public static final String DOORBELL_NAME = "name";
	
	/**
	 * Every insert, query, update and delete goes through this URI, and single rows are picked
	 * with an _ID selection.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/doorbell");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.beldeno.doorbellmeta";
	
	public static Doorbell[] getAllDoorbell(ContentResolver cr)
	{
		// The positions are: 0 mjpegUrl, 1 name, 2 _id, 3 sipName, 4 port, 5 version, 6
		// biosVersion, 7 hasCamera, 8 sipMode, 9 username, 10 password. The cursor reads below
		// depend on this order.
		Cursor cursor = cr.query(CONTENT_URI, new String[]{DOORBELL_MJPEGURL, DOORBELL_NAME,_ID, DOORBELL_SIP_NAME, DOORBELL_PORT, 
				DOORBELL_VERSION, DOORBELL_BIOS_VERSION, DOORBELL_HAS_CAMERA, DOORBELL_SIP_MODE, DOORBELL_USERNAME, DOORBELL_PASSWORD}, null, null, null);
		// The array has one slot for each row. An empty table gives an empty array because
		// moveToFirst returns false.
		Doorbell[] doorbells = new Doorbell[cursor.getCount()];
		
		int count = 0;
		if (cursor.moveToFirst()) 
		{
		      do 
		      {
		    	Doorbell doorbell = new Doorbell();
		    	doorbell.id = cursor.getInt(2);
		    	doorbell.mjpegUrl = cursor.getString(0);
		    	doorbell.name = cursor.getString(1);
				doorbell.sipName = cursor.getString(3);
		    	doorbell.port = cursor.getString(4);
		    	doorbell.version = cursor.getString(5);
		    	doorbell.biosVersion = cursor.getString(6);
		    	doorbell.hasCamera = cursor.getInt(7)==1;
		    	// The stored ordinal indexes SipMode.values(), so reordering the enum constants
		    	// changes the meaning of saved rows. A value outside the range throws.
		    	doorbell.sipMode = SipMode.values()[cursor.getInt(8)];
		    	doorbell.username = cursor.getString(9);
		    	doorbell.password = cursor.getString(10);
		    	
		    	doorbells[count] = doorbell;
		    	
		    	count++;
		      } 
		      while (cursor.moveToNext());
		}
		cursor.close();
		
		return doorbells;
	}
	
	/**
	 * Makes one query for each id and keeps the order of the input array. An id with no row yields
	 * a Doorbell whose fields keep their defaults.
	 */
	public static Doorbell[] getDoorbellArray(ContentResolver cr, int[] doorbellId)
	{
		Doorbell[] doorbells = new Doorbell[doorbellId.length];
		
		int count = 0;
		for (int dbId : doorbellId) 
		{
			doorbells[count] = getDoorbell(cr, dbId);
			count++;
		}
		
		return doorbells;
	}

	public static Doorbell getDoorbell(ContentResolver cr, int dbId )
	{
		Doorbell doorbell = new Doorbell();
		Cursor cursor = cr.query(CONTENT_URI, new String[]{DOORBELL_MJPEGURL, DOORBELL_NAME,_ID, DOORBELL_SIP_NAME, DOORBELL_PORT, 
				DOORBELL_VERSION, DOORBELL_BIOS_VERSION, DOORBELL_HAS_CAMERA, DOORBELL_SIP_MODE, DOORBELL_USERNAME, DOORBELL_PASSWORD}, _ID + "=" + dbId, null, null);
		if (cursor.moveToFirst()) 
		{
		    doorbell.id = cursor.getInt(2);
		    doorbell.mjpegUrl = cursor.getString(0);
		    doorbell.name = cursor.getString(1);
		    doorbell.sipName = cursor.getString(3);
		    doorbell.port = cursor.getString(4);
		    doorbell.version = cursor.getString(5);
		    doorbell.biosVersion = cursor.getString(6);
		    doorbell.hasCamera = cursor.getInt(7)==1;
		    doorbell.sipMode = SipMode.values()[cursor.getInt(8)];
		    doorbell.username = cursor.getString(9);
		    doorbell.password = cursor.getString(10);    	
		}
		cursor.close();
		
		return doorbell;
	}
	
	/**
	 * The id is not written, so the provider assigns the new row's _ID.
	 */
	public static void saveDoorbell(ContentResolver cr, Doorbell doorbell)
	{
		ContentValues values = new ContentValues();
		values.put(DOORBELL_MJPEGURL, doorbell.mjpegUrl);
		values.put(DOORBELL_NAME, doorbell.name);
		values.put(DOORBELL_SIP_NAME, doorbell.sipName);
		values.put(DOORBELL_PORT, doorbell.port);
		values.put(DOORBELL_VERSION, doorbell.version);
		values.put(DOORBELL_BIOS_VERSION, doorbell.biosVersion);
		values.put(DOORBELL_HAS_CAMERA, doorbell.hasCamera);
		values.put(DOORBELL_SIP_MODE, doorbell.sipMode.ordinal());
		values.put(DOORBELL_USERNAME, doorbell.username);
		values.put(DOORBELL_PASSWORD, doorbell.password);
		cr.insert(CONTENT_URI, values);
	}
	
	public static void updateDoorbell(ContentResolver cr, Doorbell doorbell)
	{
		ContentValues values = new ContentValues();
		values.put(DOORBELL_MJPEGURL, doorbell.mjpegUrl);
		values.put(DOORBELL_NAME, doorbell.name);
		values.put(DOORBELL_SIP_NAME, doorbell.sipName);
		values.put(DOORBELL_PORT, doorbell.port);
		values.put(DOORBELL_VERSION, doorbell.version);
		values.put(DOORBELL_BIOS_VERSION, doorbell.biosVersion);
		values.put(DOORBELL_SIP_MODE, doorbell.sipMode.ordinal());
		values.put(DOORBELL_HAS_CAMERA, doorbell.hasCamera);
		values.put(DOORBELL_USERNAME, doorbell.username);
		values.put(DOORBELL_PASSWORD, doorbell.password);
		// The row to change is picked by doorbell.id, and the id column itself is left unchanged.
		cr.update(CONTENT_URI, values, _ID + "=" + doorbell.id, null);
	}
	
	/**
	 * Maps a position in the getAllDoorbell result to that row's id. With three rows, index 2
	 * gives the third row's id, while index 3 or -1 gives -1. No sort order is requested, so the
	 * position follows whatever order the provider returns.
	 */
	public static int getNextDoorbell( ContentResolver cr, int index)
	{
		Doorbell[] doorbell = getAllDoorbell(cr);
		
		return ((index >= 0) && (index <= (doorbell.length-1))) ? doorbell[index].id : -1;
	}
	
	public static void deleteDoorbell(ContentResolver cr, int doorbellId)
	{
		// An id with no matching row deletes nothing.
		cr.delete(CONTENT_URI, _ID + "=" + doorbellId, null);
	}

	public static int getDoorbellCount(ContentResolver cr)
	{
		// The count comes from loading and building every row.
		return getAllDoorbell(cr).length;
	}
}
