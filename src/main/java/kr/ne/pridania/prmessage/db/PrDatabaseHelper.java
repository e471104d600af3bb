/*
 * Stores the app's settings and lists in one SQLite database through SQLiteOpenHelper. Writers
 * open the writable database and map fields to columns by name, while readers run raw queries and
 * map columns by position, so the column order in onCreate is what they rely on. Settings and
 * message rows are changed by update calls with no where clause, which touch every row and need an
 * insert method to have made the row first.
 */
package kr.ne.pridania.prmessage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import kr.ne.pridania.prmessage.UI.block.BlockItem;

public class PrDatabaseHelper extends SQLiteOpenHelper {
	private final static String TAG = PrDatabaseHelper.class.getSimpleName();
	private String nameCardMsgTableSql = "CREATE TABLE IF NOT EXISTS nameCardMsgTable(title TEXT,message TEXT,imgUri TEXT);";
	private String checkMsgTableSql = "CREATE TABLE IF NOT EXISTS checkMsgTable("
			+ "TO_NUMBER VCHAR(30) not null,"
			+ "CHECK_CNT VCHAR(30) not null,"
			+ "CHECK_TIME VCHAR(30)" + ");";

	/**
	 * Opens the file PR.DB at schema version 1; raising that number makes onUpgrade run on
	 * existing installs.
	 */
	public PrDatabaseHelper(Context context) {
		super(context, "PR.DB", null, 1);
	}

	/**
	 * Every CREATE uses IF NOT EXISTS, so rerunning only adds absent tables. If one statement
	 * throws, the error is logged and the statements after it are skipped.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e(TAG, "onCreate");
		try {
			// This column order fixes the indexes 0 to 8 read by getNameCardSettings.
			db.execSQL("CREATE TABLE IF NOT EXISTS NameCardTable"
					+ "(numberOption INTEGER,"
					+ "sendMode INTEGER,"
					+ "sendOption INTEGER,"
					+ "missedOption INTEGER,"
					+ "serviceDay INTEGER,"
					+ "serviceStartTime INTEGER,"
					+ "serviceEndTime INTEGER,"
					+ "checkDuplicate INTEGER,"
					+ "sendContactNum INTEGER DEFAULT 0);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS callDuplicateTable"
					+ "(phoneNumber TEXT,"
					+ "endTime LONG);");
			
			// regTime is TEXT, so getBlockList orders it by string comparison.
			db.execSQL("CREATE TABLE IF NOT EXISTS blockListTable"
					+ "(phoneNumber TEXT,"
					+ "regTime TEXT);");
			
			db.execSQL(nameCardMsgTableSql);
			db.execSQL(checkMsgTableSql);
		} catch(Exception e) {
			Log.e(TAG, "error onCreate " + e.getMessage());
		}
	}
	
	/**
	 * Only reruns onCreate: missing tables get created, but existing ones keep their old columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(TAG, "onUpgrade oldVersion : " + oldVersion + " , newVersion : " + newVersion);
		onCreate(db);
	}
	
	/**
	 * Adds a defaults row without checking for one, so each call adds another. Enums go in as
	 * ordinals, for example numberOption 2 and missedOption 1, with serviceStartTime 0 and
	 * serviceEndTime 24.
	 */
	public void insertDefaultSettings() {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("numberOption", NumberOption.VOIP_LTE.ordinal());
		values.put("sendMode", SendModeOption.RECEIVE_SEND.ordinal());
		values.put("sendOption", SendOption.AUTO.ordinal());
		values.put("missedOption", MissedCallOption.ON.ordinal());
		values.put("serviceDay", ServiceDay.NONE.ordinal());
		values.put("serviceStartTime", 0);
		values.put("serviceEndTime", 24);
		// Stores a day count from getDays rather than an ordinal; NONE gives 0.
		values.put("checkDuplicate", CheckDuplicateDays.NONE.getDays());
		values.put("sendContactNum", SendContactOption.OFF.ordinal());
		
		long ret = db.insert("NameCardTable", null, values);
		
		Log.d(TAG, "initNameCardTable = " + ret);
	}
	
	/**
	 * Nothing stops a number being inserted twice; getBlockItem then returns only the first match.
	 */
	public void insertBlockItem(BlockItem item) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("phoneNumber", item.number);
		values.put("regTime", item.registeredTime);
		
		long ret = db.insert("blockListTable", null, values);
		
		Log.d(TAG, "initNameCardTable = " + ret);
	}
	
	/**
	 * Creates the row, with empty strings, that updateNameCardMessage needs to change.
	 */
	public void insertEmptyNameCardMessage() {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("title", "");
		values.put("message", "");
		values.put("imgUri", "");
		
		db.insert("nameCardMsgTable", null, values);
	}
	
	/**
	 * Counts rows, inserts when there are none, else overwrites every row. Null arguments are left
	 * out, so on update those columns keep their text; a first insert needs TO_NUMBER and
	 * CHECK_CNT, both declared not null.
	 */
	public void upsertCheckMessage(String toNumber, String checkCount, String checkTime) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;

		Integer rowCount = 0;
		cursor = db.rawQuery("select count(*) as count from checkMsgTable", null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				rowCount = cursor.getInt(0);
			}
		}
		if(cursor != null) {
			cursor.close();
		}
		
		ContentValues values = new ContentValues();
		if(toNumber != null)
			values.put("TO_NUMBER", toNumber);
		if(checkCount != null)
			values.put("CHECK_CNT", checkCount);
		if(checkTime != null)
			values.put("CHECK_TIME", checkTime);
			
		if(rowCount == 0) {
			db.insert("checkMsgTable", null, values);
		} else {
			db.update("checkMsgTable", values, null, null);
		}
	}
	
	/**
	 * Adds a row even if one exists for the number; getCallDuplicate reads only the first, and
	 * deleteCallDuplicate removes all of them.
	 */
	public void insertCallDuplicate(CallDuplicateEntry entry) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("phoneNumber", entry.phoneNumber);
		values.put("endTime", entry.endTime);
		
		db.insert("callDuplicateTable", null, values);
	}
	
	public void deleteCallDuplicate(String phoneNumber) {
		SQLiteDatabase db = getWritableDatabase();
		
		String whereClause = "phoneNumber=?";
		String[] whereArgs = {phoneNumber};
		db.delete("callDuplicateTable", whereClause, whereArgs);
	}

	/**
	 * Overwrites every settings row; on an empty table nothing is written.
	 */
	public void updateNameCardSettings(SendSettings settings) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("numberOption", settings.numberOption);
		values.put("sendMode", settings.sendMode);
		values.put("sendOption", settings.sendOption);
		values.put("missedOption", settings.missedOption);
		values.put("serviceDay", settings.serviceDays);
		values.put("serviceStartTime", settings.serviceStartTime);
		values.put("serviceEndTime", settings.serviceEndTime);
		values.put("checkDuplicate", settings.checkDuplicateDays);
		values.put("sendContactNum", settings.sendContactOption);
		
		db.update("NameCardTable", values, null, null);
	}

	
	/**
	 * Same for the message: every row changes, and none is created on an empty table.
	 */
	public void updateNameCardMessage(NameCardMessage msg) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("title", msg.title);
		values.put("message", msg.message);
		values.put("imgUri", msg.imgUri);
				
		db.update("nameCardMsgTable", values, null, null);
	}
	
	public void clearCallDuplicates() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("callDuplicateTable", null, null);
	}
	
	/**
	 * numbers needs at least one entry: with none the buffer size is -1 and creating it throws
	 * NegativeArraySizeException.
	 */
	public void deleteBlockNumbers(String[] numbers) {
		SQLiteDatabase db = getWritableDatabase();
		
		if(db != null) {
			String format = "phoneNumber IN (";
			String formatSuffix = ")";
			String formatDelimiter = "?,";
			
			// one "?" placeholder per number
			char[] charBuffer = new char[numbers.length - 1];
			
			
			// Each '\0' in the buffer becomes "?,", then a final "?" is added: three numbers give
			// two chars, "?,?,", and so phoneNumber IN (?,?,?).
			db.delete("blockListTable", format + new String(charBuffer).replace("\0", formatDelimiter) + "?" + formatSuffix, numbers);
		}

	}
	
	/**
	 * A result of 0 means insertDefaultSettings has not yet added the settings row.
	 */
	public int getNameCardCount() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		Integer rowCount = 0;
		cursor = db.rawQuery("select count(*) as count from NameCardTable", null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				rowCount = cursor.getInt(0);
			}
		}

		if(cursor != null) {
			cursor.close();
		}

		return rowCount;
	}
	
	/**
	 * Reads the first row only; with no row it returns the SendSettings as constructed.
	 */
	public SendSettings getNameCardSettings() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		SendSettings settings = new SendSettings();
		cursor = db.rawQuery("select * from NameCardTable", null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				settings.numberOption = cursor.getInt(0);
				settings.sendMode = cursor.getInt(1);
				settings.sendOption = cursor.getInt(2);
				settings.missedOption = cursor.getInt(3);
				settings.serviceDays = cursor.getInt(4);
				settings.serviceStartTime = cursor.getInt(5);
				settings.serviceEndTime = cursor.getInt(6);
				settings.checkDuplicateDays = cursor.getInt(7);
				settings.sendContactOption = cursor.getInt(8);
			}
		}
		
		if(cursor != null) {
			cursor.close();
		}
		
		
		return settings;
	}
	
	/**
	 * Returns all rows oldest regTime first, or an empty list when the table is empty.
	 */
	public ArrayList<BlockItem> getBlockList() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		ArrayList<BlockItem> list = new ArrayList<BlockItem>();
		BlockItem item = null;
		
		cursor = db.rawQuery("select * from blockListTable order by regTime asc", null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				do {
					item = new BlockItem();
					item.number = cursor.getString(0);
					item.registeredTime = cursor.getString(1);
					
					list.add(item);
				} while(cursor.moveToNext());
			}
			
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Returns null when nothing matches; String.valueOf turns a null number into the text "null",
	 * which is searched for literally.
	 */
	public BlockItem getBlockItem(String number) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		BlockItem item = null;
		
		cursor = db.rawQuery("select * from blockListTable where phoneNumber=?", new String[]{String.valueOf(number)});
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				item = new BlockItem();
				item.number = cursor.getString(0);
				item.registeredTime = cursor.getString(1);
			}
			
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return item;
	}
	
	/**
	 * Returns the first matching row or null; a null number is handled as in getBlockItem.
	 */
	public CallDuplicateEntry getCallDuplicate(String phoneNumber) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		CallDuplicateEntry entry = null;
		
		cursor = db.rawQuery("select * from callDuplicateTable where phoneNumber = ?", new String[]{String.valueOf(phoneNumber)});
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				entry = new CallDuplicateEntry();
				entry.phoneNumber = cursor.getString(0);
				entry.endTime = cursor.getLong(1);
			}
			
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return entry;
	}
	
	/**
	 * Returns the first row, or null when none has been inserted.
	 */
	public NameCardMessage getNameCardMessage() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		NameCardMessage msg = null;
		cursor = db.rawQuery("select * from nameCardMsgTable", null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				msg = new NameCardMessage();
				msg.title = cursor.getString(0);
				msg.message = cursor.getString(1);
				msg.imgUri = cursor.getString(2);
			} 
			if(cursor != null) {
				cursor.close();
			}
		} 
		
		return msg;
	}
	
	/**
	 * Maps columns 0 to 2 in the checkMsgTable definition order; returns null on an empty table.
	 */
	public CheckMessage getCheckMessage() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		CheckMessage msg = null;
		cursor = db.rawQuery("select * from checkMsgTable limit 1", null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				msg = new CheckMessage();
				msg.setToNumber(cursor.getString(0));
				msg.setCheckCount(cursor.getString(1));
				msg.setCheckTime(cursor.getString(2));
			} 					
			if(cursor != null) {
				cursor.close();
			}
		} 

		return msg;
	}

}
