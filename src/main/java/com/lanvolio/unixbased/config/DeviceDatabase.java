/*
 * Keeps device records and PNG thumbnails in one SQLite file, using static methods that forward to
 * a single instance built by initialize. Before initialize runs, each static entry returns false,
 * null or 0, or does nothing. Every instance method first calls ensureOpen, which reopens the
 * writable handle if it is null or closed. Device text fields go through Base64Cipher.encrypt on
 * write and decrypt on read, in a 24-column order that writeDevices, readDevices and
 * createDeviceTable must all share. An upgrade from schema version 5 keeps the old rows in memory
 * until takeDeviceById writes them into the new table, and loadDevicesFromFile reads a separate
 * database file read-only.
 */
package com.lanvolio.unixbased.config;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.utils.Base64Cipher;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceDatabase {
	/**
	 * Set only by initialize and never cleared, so every static accessor checks it for null.
	 */
	private static DeviceDatabase instance = null;
	
	// Database
	private DatabaseHelper helper;
	/**
	 * Stays null if opening failed in the constructor, and is closed and nulled by takeDeviceById;
	 * ensureOpen restores it before each use.
	 */
	private SQLiteDatabase database;
	/**
	 * Non-null only after onUpgrade ran from version 5 and until takeDeviceById consumes it.
	 */
	private List<DeviceInfo> devices = null;
	
	
	/**
	 * Inserts or replaces the row with the device's uuid; returns false when not initialized or
	 * when the transaction failed.
	 */
	public static boolean addDevice(DeviceInfo device) {
		DeviceDatabase db = getInstance();
		if(db != null) {
			return db.writeDevices(device);
		}
		return false;
	}
	
	/**
	 * Returns null when not initialized, when no row has this name, or when the stored blob is
	 * null or cannot be decoded.
	 */
	public static Bitmap getThumbnail(String thumbnailName) {
		DeviceDatabase db = getInstance();
		if(db != null) {
			return db.readThumbnail(thumbnailName);
		}
		return null;
	}
	
	public static void removeThumbnail(String filename) {
		DeviceDatabase db = getInstance();
		if(db != null) {
			db.deleteThumbnails(filename);
		}
	}
	
	////////////////////////////////////////////////////////////////////
	// <private> ///////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	
	private DeviceDatabase(Context context) {
		String DB = "database.db";
		// getWritableDatabase compares this number with the file's stored version to choose
		// onCreate or onUpgrade, so raising it needs a matching branch in onUpgrade.
		int DB_VERSION = 9;
		
		Log.i("3R_DB", "DB prepare: version " + DB_VERSION);
		// Creating the helper opens nothing; the schema is created or upgraded on the first
		// getWritableDatabase call.
		helper = new DatabaseHelper(context, DB, null, DB_VERSION);

		// A failure is only printed, leaving database null so that ensureOpen retries on the next
		// operation.
		try {
			database = helper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Never creates the instance; callers get null until initialize has run.
	 */
	private static DeviceDatabase getInstance() {
		return instance;
	}
	
	/**
	 * Builds a fresh list from the table on each call, ordered by deviceSort; null when not
	 * initialized or the database cannot be opened.
	 */
	public static List<DeviceInfo> getDevices() {
		DeviceDatabase db = getInstance();
		if(db != null) {
			return db.readDevices();
		}
		return null;
	}
	
	/**
	 * Returns 0 both for an empty table and for any failure, so the two cannot be told apart.
	 */
	public static int getThumbnailCount() {
		DeviceDatabase db = getInstance();
		if(db != null) {
			return db.countThumbnails();
		}
		return 0;
	}
	
	/**
	 * Null when not initialized, when the database cannot be opened, or when no cursor comes back;
	 * otherwise a list that may be empty.
	 */
	public static List<String> getThumbnailNames() {
		DeviceDatabase db = getInstance();
		if(db != null) {
			return db.readThumbnailNames();
		}
		return null;
	}
	
	// Returns true if the writable database could not be opened.
	private boolean ensureOpen() {
		// The result is inverted: true means failure, so callers write "if(ensureOpen()) return".
		if(database == null || !database.isOpen()) {
			try {
				database = helper.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(database == null || !database.isOpen()) {
				// Printed only to log a stack trace; nothing is thrown.
				new Exception("Failed to open writable DB").printStackTrace();
				return true;
			}
		}
		return false;
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Only the first call's context is used; later calls ignore their argument and return the
	 * existing instance.
	 */
	public static DeviceDatabase initialize(Context context) {
		if(instance == null) {
			instance = new DeviceDatabase(context);
		}
		return instance;
	}
	
	////////////////////////////////////////////////////////////////////
	// @@@ <Device> ////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	
	public static boolean addDevices(List<DeviceInfo> devices) {
		DeviceDatabase db = getInstance();
		if(db != null) {
			// The list becomes an array for the varargs writer, so all rows share one transaction.
			return db.writeDevices(devices.toArray(new DeviceInfo[devices.size()]));
		}
		return false;
	}
	
	private int countThumbnails() {
		if(ensureOpen()) return 0;
		
		int thumbCount = 0;
		Cursor mCursor = null;
		try {
			mCursor = database
					.rawQuery("select count(filename) from ThumbTable", null);
			if(mCursor == null) {
				new Exception("Failed to select DB. No cursor.").printStackTrace();
				return 0;
			}

			try {
				// A count query yields one row, so this reads the count from column 0 of that row.
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					thumbCount = mCursor.getInt(0);
				}
			} finally {
				if(mCursor != null) {
					mCursor.close();
					mCursor = null;
				}
			}
		} catch (SQLException e) {
			Log.e("3R_DB", "Failed to read DB");
			e.printStackTrace();
		}
		
		return thumbCount;
	}

	private List<String> readThumbnailNames() {
		if(ensureOpen()) return null;
		
		// A SQLException raised partway through returns the names gathered so far.
		List<String> currentNames = new ArrayList<>();
		Cursor mCursor = null;
		try {
			mCursor = database.rawQuery(
					"select filename from ThumbTable", null);
			if(mCursor == null) {
				if(AppConfig.DEBUG) Log.v("3R_DB", "Failed to get thumbnail list");
				return null;
			}

			try {
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					do {
						currentNames.add(mCursor.getString(0));
					} while (mCursor.moveToNext());
				}
			} finally {
				if(mCursor != null) {
					mCursor.close();
					mCursor = null;
				}
			}
		} catch (SQLException e) {
			Log.e("3R_DB", "Failed to read DB");
			e.printStackTrace();
		}
		
		return currentNames;
	}

	/**
	 * Reads the shared instance, not this object, and returns true when there is no instance or no
	 * pending legacy list.
	 */
	public boolean isDevicesUnloaded() {
		DeviceDatabase db = getInstance();
		return (db == null || db.devices == null);
	}
	
	private boolean writeDevices(DeviceInfo... items) {
		if(ensureOpen()) return false;
		
		boolean success = true;
		try {
			// All rows commit together: if any insert throws, endTransaction runs without
			// setTransactionSuccessful, every row is rolled back and the method returns false.
			database.beginTransaction();
			try {
				// Binding index n fills the n-th column in createDeviceTable's order, so any new
				// column needs a placeholder, a bind here and a matching read in readDevices.
				SQLiteStatement command = database
						.compileStatement("insert or replace into DeviceTable values " +
								"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
				for (DeviceInfo item : items) {
					// Called before binding so each item carries whatever defaults it supplies.
					item.ensureDefaults();
					// One compiled statement is reused for every item, so the previous item's
					// values are cleared first.
					command.clearBindings();
					command.bindString(1, item.deviceUuid);
					command.bindString(2, Base64Cipher.encrypt(item.name));
					command.bindString(3, Base64Cipher.encrypt(item.model));
					// Booleans are stored as 1 or 0; readDevices treats only 1 as true.
					command.bindLong(4, item.useMagicIp ? 1 : 0); // use int for boolean
					// The preferred host and port are stored; on read they come back only through
					// setAddress.
					command.bindString(5, Base64Cipher.encrypt(item.getPreferredHost()));
					command.bindLong(6, item.getPreferredPort());
					command.bindString(7, Base64Cipher.encrypt(item.user));
					command.bindString(8, Base64Cipher.encrypt(item.password));
					command.bindLong(9, item.eventOnly ? 1 : 0); // use int for boolean
					command.bindLong(10, item.enhancedSearch ? 1 : 0);
					command.bindLong(11, item.highRes1Div ? 1 : 0);
					command.bindLong(12, item.autoLogin ? 1 : 0);
					command.bindLong(13, item.sortOrder);
					command.bindLong(14, item.encrypted ? 1 : 0); // channel encrypted
					command.bindBlob(15, item.channelSort);
					command.bindBlob(16, item.classicSort2x2);
					command.bindBlob(17, item.classicSort3x3);
					command.bindBlob(18, item.classicSort4x4);
					command.bindBlob(19, item.classicSort5x5);
					command.bindBlob(20, item.classicSort6x6);
					command.bindString(21, Base64Cipher.encrypt(item.timeStamp));
					command.bindBlob(22, item.ptzSpeed);
					command.bindLong(23, item.showPosition ? 1 : 0); // caution!! int to boolean
					command.bindLong(24, item.lastDivision);

					// "insert or replace" keys on uuid, so if items holds two devices with one
					// uuid, the later one's values remain.
					command.executeInsert();
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			success = false;
			Log.e("3R_DB", "Failed to write DB for update");
			e.printStackTrace();
		}
		
		return success;
	}

	/**
	 * Flushes the legacy rows that onUpgrade left in devices into the current table, closes the
	 * database (ensureOpen reopens it on the next call) and returns the first device whose
	 * pendingType matches. The list is then cleared and nulled, so only the first call after an
	 * upgrade whose write succeeds finds anything; a failed write returns null and keeps the list.
	 */
	public DeviceInfo takeDeviceById(int pendingType) {
		DeviceDatabase db = getInstance();
		if(db == null) return null;

		if(db.devices == null || db.devices.isEmpty()) return null;
		DeviceInfo updatedDevice = null;
		
		// The array is sized to the list so toArray fills it instead of allocating another.
		DeviceInfo[] devices = new DeviceInfo[this.devices.size()];
		if(!writeDevices(this.devices.toArray(devices))) return null;
		
		// Closing forces the next ensureOpen call to reopen a fresh writable handle.
		if(database != null) {
			database.close();
			database = null;
		}

		// The first match wins; the result is null if no legacy row had this pendingType.
		for(DeviceInfo device : this.devices) {
			if(device.pendingType == pendingType) {
				updatedDevice = device;
				break;
			}
		}
		db.devices.clear();
		db.devices = null;
		
		return updatedDevice;
	}

	/**
	 * Does nothing when not initialized; no result shows whether a row was deleted.
	 */
	public static void removeDevice(DeviceInfo device) {
		DeviceDatabase db = getInstance();
		if(db != null) {
			db.deleteDevices(device);
		}
	}

	public static void removeDevices(List<DeviceInfo> devices) {
		DeviceDatabase db = getInstance();
		if(db != null) {
			db.deleteDevices(devices.toArray(new DeviceInfo[devices.size()]));
		}
	}

	/**
	 * Deletes by uuid in one transaction; a uuid that is not present deletes nothing, and
	 * String.valueOf turns a null uuid into the text "null".
	 */
	private void deleteDevices(DeviceInfo... items) {
		if(ensureOpen()) return;

		try {
			database.beginTransaction();
			try {
				for (DeviceInfo item : items) {
					String sqlStatement = "delete from DeviceTable where uuid=?";
					database.execSQL(sqlStatement, new Object[] { String.valueOf(item.deviceUuid) });
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e("3R_DB", "Failed to write DB for clean");
			e.printStackTrace();
		}
	}

	
	////////////////////////////////////////////////////////////////////
	// @@@ <Thumbnail> /////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////

	public static void addThumbnail(String thumbnailName, Bitmap bitmap) {
		// The bitmap is compressed before the instance check, and any exception, such as from a
		// null bitmap, is caught and printed.
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, /* Ignored for PNGs */0,
					stream);
			
			DeviceDatabase db = getInstance();
			if(db != null) {
				db.insertThumbnail(thumbnailName, stream.toByteArray());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * "insert or replace" keys on filename, so saving under an existing name overwrites its image.
	 */
	private void insertThumbnail(String name, byte[] data) {
		if(ensureOpen()) return;
		
		try {
			SQLiteStatement command = database
					.compileStatement("insert or replace into ThumbTable values (?,?)");
			
			command.clearBindings();
			command.bindString(1, name);
			command.bindBlob(2, data);
			command.executeInsert();
			command.close();
		} catch (SQLException e) {
			Log.e("3R_DB", "Failed to write DB for add thumbnail");
			e.printStackTrace();
		}
	}
	
	/**
	 * Each column is read by its position in createDeviceTable, so the indices here must follow
	 * that order.
	 */
	private List<DeviceInfo> readDevices() {
		if(ensureOpen()) return null;
		
		List<DeviceInfo> deviceList = new ArrayList<>();
		
		Cursor mCursor = null;
		try {
			mCursor = database.rawQuery(
					"select * from DeviceTable order by deviceSort asc", null);
			if(mCursor == null) {
				new Exception("Failed to select DB. No cursor.").printStackTrace();
				return null;
			}

			try {
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();

					do {
						DeviceInfo info = new DeviceInfo();

						info.deviceUuid = mCursor.getString(0);

						// Stored text values go through Base64Cipher.decrypt, mirroring the
						// encrypt calls in writeDevices.
						info.name = Base64Cipher.decrypt(mCursor.getString(1));
						info.model = Base64Cipher.decrypt(mCursor.getString(2));

						// Only the value 1 counts as true; 0, NULL or any other number gives
						// false.
						info.useMagicIp = mCursor.getInt(3) == 1;

						info.user = Base64Cipher.decrypt(mCursor.getString(6));

						info.password = Base64Cipher.decrypt(mCursor.getString(7));

						info.eventOnly = mCursor.getInt(8) == 1;
						info.enhancedSearch = mCursor.getInt(9) == 1;
						info.highRes1Div = mCursor.getInt(10) == 1;
						info.autoLogin = mCursor.getInt(11) == 1;
						info.sortOrder = mCursor.getInt(12);

						info.encrypted = mCursor.getInt(13) == 1;
						info.channelSort = mCursor.getBlob(14);
						info.classicSort2x2 = mCursor.getBlob(15);
						info.classicSort3x3 = mCursor.getBlob(16);
						info.classicSort4x4 = mCursor.getBlob(17);
						info.classicSort5x5 = mCursor.getBlob(18);
						info.classicSort6x6 = mCursor.getBlob(19);
						info.timeStamp = Base64Cipher.decrypt(mCursor.getString(20));

						// Rows that existed before the version 8 upgrade hold the column default
						// of 1 here.
						info.showPosition = mCursor.getInt(22) == 1;
						info.lastDivision = mCursor.getInt(23);

						byte[] ptzSpeed = mCursor.getBlob(21);
						// Only a 32-byte blob is accepted. Null or other lengths leave
						// ptzSpeed to ensureDefaults below.
						if(ptzSpeed != null && ptzSpeed.length == 32) {
							info.ptzSpeed = ptzSpeed;
						}

						// info type updates
						info.serverDevice = info.deviceUuid.length() < 30; // UUID length

						// last setup
						info.setAddress(Base64Cipher.decrypt(mCursor.getString(4)), mCursor.getInt(5));
						
						info.ensureDefaults();
						deviceList.add(info);
					} while (mCursor.moveToNext());
				}
			} finally {
				if(mCursor != null) {
					mCursor.close();
					mCursor = null;
				}
			}
		} catch (SQLException e) {
			Log.e("3R_DB", "Failed to read DB");
			e.printStackTrace();
		}
		
		// A SQLException partway through returns the devices read so far.
		return deviceList;
	}

	private Bitmap readThumbnail(String thumbnailName) {
        if(ensureOpen()) return null;

        Bitmap thumbnail = null;
        Cursor mCursor = null;
        
        // filename is the primary key, so at most one row can match.
        String sqlStatement = "select thumbnail from ThumbTable where filename=?";
        try {
            mCursor = database.rawQuery(sqlStatement, new String[] { String.valueOf(thumbnailName) });
            if(mCursor == null) {
                if(AppConfig.DEBUG) Log.v("3R_DB", "Failed to get thumbnail: " + thumbnailName);
                return null;
            }

            try {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    byte[] data = mCursor.getBlob(0);

                    if (data != null) { // thumbnail
                        thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
            } finally {
                if(mCursor != null) {
                    mCursor.close();
                    mCursor = null;
                }
            }
        } catch (SQLException e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        }
        
        return thumbnail;
	}
	
	/**
	 * Each name is deleted in one shared transaction; names with no row are skipped without error.
	 */
	private void deleteThumbnails(String... filenames) {
		if(ensureOpen()) return;
		
		try {
			database.beginTransaction();
			try {
				for (String filename : filenames) {
					final String sqlStatement = "delete from ThumbTable where filename=?";
					database.execSQL(sqlStatement, new Object[] { String.valueOf(filename) });
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e("3R_DB", "Failed to write DB for remove thumbnail");
			e.printStackTrace();
		}
	}
	

	/**
	 * Reads a Server table whose layout differs from DeviceTable (name 0, host 1, port as text 2,
	 * user 3, password 4) and uses its values as plain text without decrypt.
	 */
	public static ArrayList<DeviceInfo> loadDevicesFromFile(String dbFullPath) {
		SQLiteDatabase.CursorFactory cf = null;
		int openFlags = SQLiteDatabase.OPEN_READONLY;
		
		SQLiteDatabase database = null;
		// Supplying this handler replaces Android's default one, which deletes a corrupt database
		// file.
		DatabaseErrorHandler mErrorHandler = new DatabaseErrorHandler() {
			@Override
			public void onCorruption(SQLiteDatabase dbObj) {
				// Corruption is ignored.
			}
		};
		
		ArrayList<DeviceInfo> deviceList = null;
		Cursor cursor = null;
		try {
			database = SQLiteDatabase.openDatabase(dbFullPath, cf, openFlags, mErrorHandler);
			if(database != null && database.isOpen()) {
				cursor = database.rawQuery("select * from Server", null);
				if(cursor == null) {
					new Exception("Failed to select DB. No cursor.").printStackTrace();
					return null;
				}

				deviceList = new ArrayList<>();
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						DeviceInfo info = new DeviceInfo();
						info.name = cursor.getString(0);
						info.user = cursor.getString(3);
						info.password = cursor.getString(4);
						info.autoLogin = cursor.getInt(6) == 1;
						info.enhancedSearch = cursor.getInt(7) == 1;
						info.highRes1Div = cursor.getInt(8) == 1;
						info.eventOnly = cursor.getInt(9) == 1;
						String host = cursor.getString(1);
						int port = DataConverter.toInt(cursor.getString(2));
						// A port that parses to 0 turns on useMagicIp and is still passed to
						// setAddress.
						info.useMagicIp = port == 0;
						info.setAddress(host, port);
						info.ensureDefaults();
						deviceList.add(info);
					} while (cursor.moveToNext());
				}
			} else {
				new Exception("Failed to open readable DB").printStackTrace();
				return null;
			}
		} catch (Exception e) {
			Log.e("3R_DB", "Failed to read DB");
			e.printStackTrace();
			// Returns the list built before the exception, or null if it failed before the list
			// was created.
			return deviceList;
		} finally {
			// Runs on every path, including the early null returns, so the cursor and read-only
			// handle are always closed.
			if(cursor != null) {
				cursor.close();
			}
			if(database != null) {
				try {
					database.close();
				} catch (Exception e) {
					Log.e("3R_DB", "Failed to read DB");
					e.printStackTrace();
				}
			}
		}
		
		return deviceList;
	}
	
	
	////////////////////////////////////////////////////////////////////
	// @@@ <DatabaseHelper> ////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}
		
		/**
		 * "if not exists" makes a second call a no-op, so onCreate can run again after DeviceTable
		 * alone has been dropped.
		 */
		private void createDeviceTable(SQLiteDatabase db) {
			db.execSQL("create table if not exists DeviceTable (uuid text not null primary key, "
					+ "devName text, deviceName text, magicIp integer, address text, port text, "
					+ "id text, password text, eventOnly integer, advSearch integer, "
					+ "highres1Div integer, autoLogin integer, deviceSort integer, "
					+ "encryptedinteger, channelSort blob, classicSort2x2 blob, classicSort3x3 blob, "
					+ "classicSort4x4 blob, classicSort5x5 blob, classicSort6x6 blob, lastUpdate text, "
					+ "ptzSpeed blob, showPos integer, latestDiv integer)");
		}

		/**
		 * Thumbnails are keyed by filename, which lets insertThumbnail overwrite and
		 * deleteThumbnails match on it.
		 */
		private void createThumbTable(SQLiteDatabase db) {
			db.execSQL("create table if not exists ThumbTable (filename text not null "
					+ "primary key, thumbnail blob);");
		}

		/**
		 * Reads the version 5 layout: column 0 goes into pendingType, host and port sit at 3 and
		 * 4, and text is read without decrypt.
		 */
		private List<DeviceInfo> readLegacyDevices(SQLiteDatabase db) {
			ArrayList<DeviceInfo> deviceList = new ArrayList<>();
			Cursor mCursor = null;
			try {
				mCursor = db.rawQuery("select * from DeviceTable order by deviceSort asc", null);
				if(mCursor == null) {
					new Exception("Failed to select DB. No cursor.").printStackTrace();
					// Returning null here makes onUpgrade set devices to null, so takeDeviceById
					// finds nothing to write.
					return null;
				}

				try {
					if (mCursor.getCount() > 0) {
						mCursor.moveToFirst();

						do {
							DeviceInfo info = new DeviceInfo();
							info.pendingType = mCursor.getInt(0);
							info.name = mCursor.getString(1);
							info.useMagicIp = mCursor.getInt(2) == 1;
							info.user = mCursor.getString(5);
							info.password = mCursor.getString(6);
							info.eventOnly = mCursor.getInt(7) == 1;
							info.enhancedSearch = mCursor.getInt(8) == 1;
							info.highRes1Div = mCursor.getInt(9) == 1;
							info.autoLogin = mCursor.getInt(10) == 1;
							info.sortOrder = mCursor.getInt(11);
							info.channelSort = mCursor.getBlob(12);
							info.encrypted = mCursor.getInt(13) == 1;
							info.classicSort2x2 = mCursor.getBlob(14);
							info.classicSort3x3 = mCursor.getBlob(15);
							info.classicSort4x4 = mCursor.getBlob(16);
							info.classicSort5x5 = mCursor.getBlob(17);
							info.classicSort6x6 = mCursor.getBlob(18);

							String host = mCursor.getString(3);
							int port = mCursor.getInt(4);
							info.setAddress(host, port);
							info.ensureDefaults();

							deviceList.add(info);
						} while (mCursor.moveToNext());
					}
				} finally {
					if(mCursor != null) {
						mCursor.close();
						mCursor = null;
					}
				}
			} catch (SQLException e) {
				Log.e("3R_DB", "Failed to read DB");
				e.printStackTrace();
			}

			return deviceList;
		}

		/**
		 * Failures are only logged, so the helper still records the new version even when a table
		 * was not created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				createDeviceTable(db);
				createThumbTable(db);
			} catch (SQLException e) {
				Log.e("3R_DB", "Failed to create DB:");
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("3R_DB", "Upgrade DB: version " + oldVersion + " to " + newVersion);
			
			// Below version 5 only DeviceTable is dropped and rebuilt, discarding its rows;
			// ThumbTable is kept because onCreate creates only missing tables.
			if(oldVersion < 5) {
				try {
					db.execSQL("drop table DeviceTable");
					onCreate(db);
					// Returning skips the later alters, which would fail on the rebuilt table
					// because it already has those columns.
					return;
				} catch (SQLException e) {
					Log.e("3R_DB", "Failed to create DB:");
					e.printStackTrace();
				}
			}

			// From version 5 the rows are kept in devices before the drop, then written into the
			// new table by takeDeviceById.
			if(oldVersion < 6) {
				try {
					devices = readLegacyDevices(db);
					db.execSQL("drop table DeviceTable");
					createDeviceTable(db);
					return;
				} catch (SQLException e) {
					Log.e("3R_DB", "Failed to create DB:");
					e.printStackTrace();
				}
			}

			if(oldVersion < 7) {
				try {
					db.execSQL("alter table DeviceTable add column ptzSpeed blob;");
				} catch (SQLException e) {
					Log.e("3R_DB", "Failed to create DB:");
					e.printStackTrace();
				}
			}

			if(oldVersion < 8) {
				try {
					db.execSQL("alter table DeviceTable add column showPos integer default 1;");
				} catch (SQLException e) {
					Log.e("3R_DB", "Failed to create DB:");
					e.printStackTrace();
				}
			}

			if(oldVersion < 9) {
				try {
					db.execSQL("alter table DeviceTable add column latestDiv integer default 0;");
				} catch (SQLException e) {
					Log.e("3R_DB", "Failed to create DB:");
					e.printStackTrace();
				}
			}
		}
	}
}
