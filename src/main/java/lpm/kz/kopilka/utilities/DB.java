/*
 * Keeps the app's cities, merchants, campaigns, banners, sales points, typed addresses and phone
 * contacts in one local SQLite database, reached through a single process-wide helper. getInstance
 * creates the helper once and opens a handle that every read, write and clear method then uses
 * through the sqLiteDatabase field, so openConnection must have succeeded before any data call. On
 * first open the framework calls onCreate, which builds the full current schema. On an older file
 * it calls onUpgrade instead, which replays only the schema steps past the stored version. Writers
 * copy model objects into ContentValues and insert with replace-on-conflict, so a second write
 * with the same key overwrites the row. Readers walk a cursor and rebuild model objects column by
 * column, using the public name constants, which must match the create statements.
 */
package lpm.kz.kopilka.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import lpm.kz.kopilka.objects.Banner;
import lpm.kz.kopilka.objects.Campaign;
import lpm.kz.kopilka.objects.City;
import lpm.kz.kopilka.objects.Merchant;
import lpm.kz.kopilka.objects.SalesPoint;

public class DB extends SQLiteOpenHelper
{
	

	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade
	 * with the old number on the next open, so any raise needs a matching oldVersion step there
	 * and the same change in tablesCreation for fresh installs.
	 */
	private static final int DB_VERSION = 7;
	/**
	 * File name of the database; a different name opens a separate file, so onCreate runs on an
	 * empty database instead of migrating the old one.
	 */
	public static final String DB_NAME = "DATA_BASE";
	
	/**
	 * Log tag used by printTableToLog for each row and for the empty-table message.
	 */
	public static final String TAG = "TAG";

	/**
	 * Lazily created instance shared by every caller of getInstance; no method in this class
	 * resets it.
	 */
	private static DB db = null;
	
	/**
	 * Handle opened by openConnection and used by every query and write below; it stays null until
	 * that open succeeds.
	 */
	private SQLiteDatabase sqLiteDatabase;	

	/**
	 * Private so that instances come only from getInstance; the null argument means default
	 * cursors are used.
	 */
	private DB(Context context)
	{

		super(context, DB_NAME, null, DB_VERSION);

	}
	
	/**
	 * Creates the helper and opens its handle on the first call only. Later calls return the same
	 * instance and ignore their context argument, so the context from the first call is the one
	 * kept.
	 */
	public static DB getInstance(Context context)
	{

		if(db == null)
		{

			db = new DB(context);
			db.openConnection();
			
		}

		return db;

	}
	
	/**
	 * Called by the framework when the database file has no schema yet. It builds every table at
	 * the current version, so no onUpgrade step runs on a fresh install.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{

		tablesCreation(sqLiteDatabase);
		
	}

	/**
	 * The steps are cumulative and ordered: each runs when the stored version is below the version
	 * that introduced it. For example, a file at version 4 skips the first three blocks, runs the
	 * version 5 column additions, then creates the addresses table and then the contacts table,
	 * ending at version 7. Each block assumes the earlier ones already ran.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{
		
		if(oldVersion < 2)
			alterTableMerchantForLastUpdate(sqLiteDatabase);
			
		if(oldVersion < 3)
			alterTableCampaignsForCustomCampaign(sqLiteDatabase);
			
		if(oldVersion < 4)
			alterTableMerchantForItems(sqLiteDatabase);
			
		if(oldVersion < 5)
		{
			
			alterTableCampaignsForMobileFields(sqLiteDatabase);
			alterTableBannersForMobileFields(sqLiteDatabase);
			
		}
		
		if(oldVersion < 6)
			addTableAddresses(sqLiteDatabase);
			
		if(oldVersion < 7)
			addTableContacts(sqLiteDatabase);
			
	}
	
	/// CREATING TABLES
	
	public void tablesCreation(SQLiteDatabase sqLiteDatabase)
	{

		// Creates the full version 7 schema in one pass. The column lists here must already
		// contain everything the alter and add steps below introduce, or fresh installs and
		// upgraded files end up with different tables. The integer primary keys take the ids that
		// the add methods copy from the model objects.
		sqLiteDatabase.execSQL("create table TABLE_BANNERS" +
									 "(BANNER_ID integer primary key," +
									  "BANNER_TITLE text," +
									  "BANNER_LINK text," +
									  "BANNER_MOBILE_TITLE text," +
									  "BANNER_MOBILE_DESCRIPTION text," +
									  "BANNER_MERCHANT_ID integer," + 
									  "BANNER_CAMPAIGN_ID integer," +
									  "BANNER_IMAGE_PATH text," +
									  "BANNER_ORDER integer);");								  

		// Flag columns such as MERCHANT_IS_FIXED_BP and MERCHANT_IS_HAS_ITEMS hold 1 or 0, written
		// by addMerchant and read back as true only when equal to 1.
		sqLiteDatabase.execSQL("create table TABLE_MERCHANTS" + 
									 "(MERCHANT_ID integer primary key," +
									  "MERCHANT_NAME text," + 
									  "MERCHANT_URL text," +
									  "MERCHANT_SHORT_INFO text," +
									  "MERCHANT_BONUS_PERCENTAGE real," +
									  "MERCHANT_IS_FIXED_BP integer," +
									  "MERCHANT_WORKING_HOURS text," +
									  "MERCHANT_CONTACTS text," +
									  "MERCHANT_MOBILE_INFO text," +
									  "MERCHANT_FULL_INFO text," +
									  "MERCHANT_COMMENT text," +
									  "MERCHANT_IS_HAS_ITEMS integer," +
									  "MERCHANT_LAST_UPDATE text," +
									  "MERCHANT_ORDER integer," +
									  "MERCHANT_IMAGE_PATH text," +
									  "MERCHANT_WIDE_LOGO_PATH text," +
									  "MERCHANT_VISUAL_PATH text," +
									  "MERCHANT_PIN_PATH text);");
				  
		// CAMPAIGN_IS_CUSTOM holds the string from getCustomCampaignClass rather than a 1 or 0
		// flag.
		sqLiteDatabase.execSQL("create table TABLE_CAMPAIGNS" +
									 "(CAMPAIGN_ID integer primary key," +
									  "CAMPAIGN_MERCHANT_ID integer," + 
									  "CAMPAIGN_DATE_START text," + 
									  "CAMPAIGN_DATE_STOP text," + 
									  "CAMPAIGN_TITLE text," + 
									  "CAMPAIGN_SHORT_DESCR text," + 
									  "CAMPAIGN_FULL_DESCR text," + 
									  "CAMPAIGN_CONDITIONS_DESCR text," +
									  "CAMPAIGN_BANNER_ID text," +										  
									  "CAMPAIGN_BANNER_TITLE text," +
									  "CAMPAIGN_BANNER_LINK text," +									  
									  "CAMPAIGN_BANNER_IMAGE_PATH text," +
									  "CAMPAIGN_IS_CUSTOM text," +
									  "CAMPAIGN_MOBILE_IMG_WIDE text," +
									  "CAMPAIGN_MOBILE_IMG_SQUARE text," +
									  "CAMPAIGN_MOBILE_DESCR text," +
									  "CAMPAIGN_REWARD text," +
									  "CAMPAIGN_MOBILE_CONDITIONS text," +
									  "CAMPAIGN_FB_URL text," +
									  "CAMPAIGN_INST_URL text," +
									  "CAMPAIGN_VK_URL text," +
									  "CAMPAIGN_COMMENT text);");
				  
		// CITY_ORDER sets the ascending order used by getAllCities.
		sqLiteDatabase.execSQL("create table TABLE_CITIES" +
									 "(CITY_ID integer primary key," +
									  "CITY_RUSSIAN_NAME text," +
									  "CITY_KAZAKH_NAME text," +
									  "CITY_ORDER integer);");
				  
		// The autoincrement id means addAddress never supplies a key, so each insert adds a new
		// row.
		sqLiteDatabase.execSQL("create table TABLE_ADDRESSES" +
									 "(ADDRESS_ID integer primary key autoincrement," +
									  "ADDRESS_LINE text);");
				  
		// Keyed by the number itself, so there is one row per number. CONTACT_ORDER counts how
		// often addContact has seen that number and drives the descending order in getAllContacts.
		sqLiteDatabase.execSQL("create table TABLE_CONTACTS" +
									 "(CONTACT_NUMBER text primary key," +
									  "CONTACT_NAME text," +
									  "CONTACT_ORDER integer DEFAULT 1);");
				  
		// POINT_MERCHANT_ID links each point to a merchant id and is the filter in
		// getSalesPointsByMerchantId. The coordinates are stored as real and read back with
		// getDouble.
		sqLiteDatabase.execSQL("create table TABLE_SALES_POINTS" +
									 "(POINT_ID integer primary key," +
									  "POINT_MERCHANT_ID integer," +
									  "POINT_TITLE text," +
									  "POINT_CONTACTS text," +
									  "POINT_ADDRESS text," +
									  "POINT_CITY text," +
									  "POINT_LATITUDE real," +
									  "POINT_LONGITUDE real);");

	}
	
	/// ALTERING EXISTING TABLES
	
	//===============MERCHANT
	
	public void alterTableMerchantForLastUpdate(SQLiteDatabase sqLiteDatabase)
	{
		
		// Version 2 step. Adding a column that already exists makes execSQL throw, so this must
		// run only for files created before version 2.
		sqLiteDatabase.execSQL("alter table TABLE_MERCHANTS ADD COLUMN MERCHANT_LAST_UPDATE text;");
		
	}

	/**
	 * Version 4 step that adds the merchant comment and item-flag columns to files older than
	 * that.
	 */
	public void alterTableMerchantForItems(SQLiteDatabase sqLiteDatabase)
	{
		
		sqLiteDatabase.execSQL("alter table TABLE_MERCHANTS ADD COLUMN MERCHANT_COMMENT text;");
		sqLiteDatabase.execSQL("alter table TABLE_MERCHANTS ADD COLUMN MERCHANT_IS_HAS_ITEMS text;");
		
	}

	//===============CAMPAIGN

	public void alterTableCampaignsForCustomCampaign(SQLiteDatabase sqLiteDatabase)
	{
		
		// Version 3 step for files that lack CAMPAIGN_IS_CUSTOM.
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_IS_CUSTOM text;");
		
	}

	/**
	 * Version 5 step. The added columns start as NULL in existing rows, so campaigns stored before
	 * the upgrade read back null for these fields until addCampaign replaces them.
	 */
	public void alterTableCampaignsForMobileFields(SQLiteDatabase sqLiteDatabase)
	{
		
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_MOBILE_IMG_WIDE text;");
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_MOBILE_IMG_SQUARE text;");
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_MOBILE_DESCR text;");
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_REWARD text;");
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_MOBILE_CONDITIONS text;");
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_FB_URL text;");
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_INST_URL text;");
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_VK_URL text;");
		sqLiteDatabase.execSQL("alter table TABLE_CAMPAIGNS ADD COLUMN CAMPAIGN_COMMENT text;");
		
	}

	//===============BANNER

	public void alterTableBannersForMobileFields(SQLiteDatabase sqLiteDatabase)
	{
		
		// Runs alongside the campaign step for version 5; the two banner columns stay null in old
		// rows until addBanner replaces them.
		sqLiteDatabase.execSQL("alter table TABLE_BANNERS ADD COLUMN BANNER_MOBILE_TITLE text;");
		sqLiteDatabase.execSQL("alter table TABLE_BANNERS ADD COLUMN BANNER_MOBILE_DESCRIPTION text;");
		
	}
	
	//===============ADDRESSES
	
	public void addTableAddresses(SQLiteDatabase sqLiteDatabase)
	{

		// Version 6 step. The statement is the same as the one in tablesCreation, and the two must
		// change together.
		sqLiteDatabase.execSQL("create table TABLE_ADDRESSES" +
									 "(ADDRESS_ID integer primary key autoincrement," +
									  "ADDRESS_LINE text);");

	}
	
	//===============CONTACTS
	
	public void addTableContacts(SQLiteDatabase sqLiteDatabase)
	{

		// Version 7 step. Like the addresses step, it mirrors the statement in tablesCreation and
		// must stay in step with it.
		sqLiteDatabase.execSQL("create table TABLE_CONTACTS" +
									 "(CONTACT_NUMBER text primary key," +
									  "CONTACT_NAME text," +
									  "CONTACT_ORDER integer DEFAULT 1);");								  

	}
	
	/// UTILITY
	
	public void openConnection()
	{
		
		// getReadableDatabase opens the file and, on first use, triggers onCreate or onUpgrade.
		// SQLiteOpenHelper hands back a writable handle when it can, which the add and clear
		// methods rely on. A failure is only printed, leaving the field as it was, which is null
		// on the first open.
		try
		{
			
			sqLiteDatabase = getReadableDatabase();
			
		}
		catch(Exception e)
		{
			
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Closes the shared handle but keeps the instance, so getInstance will later return a helper
	 * whose handle is closed. openConnection must run again before any further query. Errors,
	 * including a null handle, are printed and swallowed.
	 */
	public void closeConnection()
	{
	
		try
		{
			
			sqLiteDatabase.close();
			
		}
		catch(Exception e)
		{
			
			e.printStackTrace();
		
		}
		
	}
	
	/**
	 * Debug dump that logs one line per row under TAG: the table name followed by every column
	 * value read as a string and separated by spaces, with NULL printed as null. The table name is
	 * pasted straight into the SQL text, so it must be a real table name such as one of the TABLE_
	 * constants.
	 */
	public void printTableToLog(String tableName)
	{

		Cursor c = sqLiteDatabase.rawQuery("select * from " + tableName, new String[] {});

		if (c.moveToFirst())
		{

			do
			{
	
				String dataline = tableName + ": ";

				for (String columnName : c.getColumnNames())
					dataline += c.getString(c.getColumnIndex(columnName)) + " ";

				Log.d(TAG, dataline);

			} 
			while (c.moveToNext());

		}
		else
			Log.d(TAG, "Table " + tableName + " is empty.");

		c.close();

	}
	
	/**
	 * Deletes every row of the named table but keeps the table itself; the name is pasted into the
	 * SQL as in printTableToLog.
	 */
	public void clearTable(String tableName)
	{
		
		sqLiteDatabase.execSQL("DELETE FROM " + tableName);
		
	}
	
	/**
	 * Deletes only the rows matching whereCause, which is appended as raw SQL after WHERE. For
	 * example, clearTable(TABLE_SALES_POINTS, POINT_MERCHANT_ID + " = 5") removes that merchant's
	 * points; quoting any text values is up to the caller.
	 */
	public void clearTable(String tableName, String whereCause)
	{
		
		sqLiteDatabase.execSQL("DELETE FROM " + tableName + " WHERE " + whereCause);
		
	}
	
	/// TABLE ACTIVITIES
				  
	public static final String TABLE_CITIES  = "TABLE_CITIES";
	
	/**
	 * These names repeat the literals in tablesCreation. Renaming one here without changing the
	 * SQL makes getColumnIndex return -1 in the readers.
	 */
	public static final String CITY_ORDER 		 = "CITY_ORDER";
	public static final String CITY_RUSSIAN_NAME = "CITY_RUSSIAN_NAME";
	public static final String CITY_KAZAKH_NAME  = "CITY_KAZAKH_NAME";
	public static final String CITY_ID  		 = "CITY_ID";
	
	public static final String TABLE_ADDRESSES = "TABLE_ADDRESSES";
	
	/**
	 * ADDRESS_ID is filled in by SQLite; no method here writes it.
	 */
	public static final String ADDRESS_ID = "ADDRESS_ID";
	public static final String ADDRESS_LINE = "ADDRESS_LINE";
	
	public static final String TABLE_CONTACTS = "TABLE_CONTACTS";
	
	/**
	 * CONTACT_NUMBER is both the table key and the value returned under "number" by
	 * getAllContacts.
	 */
	public static final String CONTACT_NUMBER 	= "CONTACT_NUMBER";
	public static final String CONTACT_NAME   	= "CONTACT_NAME";
	public static final String CONTACT_ORDER  	= "CONTACT_ORDER";
	
	/// CAMPAIGN ACTIVITIES
	
	public static final String TABLE_CAMPAIGNS = "TABLE_CAMPAIGNS";
	
	/**
	 * Campaign columns in the same order as the create statement; the last ten were added by the
	 * onUpgrade steps for versions 3 and 5.
	 */
	public static final String CAMPAIGN_ID = "CAMPAIGN_ID";
	public static final String CAMPAIGN_MERCHANT_ID = "CAMPAIGN_MERCHANT_ID";
	public static final String CAMPAIGN_DATE_START = "CAMPAIGN_DATE_START";
	public static final String CAMPAIGN_DATE_STOP = "CAMPAIGN_DATE_STOP";
	public static final String CAMPAIGN_TITLE = "CAMPAIGN_TITLE";
	public static final String CAMPAIGN_SHORT_DESCR = "CAMPAIGN_SHORT_DESCR";
	public static final String CAMPAIGN_FULL_DESCR = "CAMPAIGN_FULL_DESCR";
	public static final String CAMPAIGN_CONDITIONS_DESCR = "CAMPAIGN_CONDITIONS_DESCR";
	public static final String CAMPAIGN_BANNER_ID = "CAMPAIGN_BANNER_ID";
	public static final String CAMPAIGN_BANNER_TITLE = "CAMPAIGN_BANNER_TITLE";
	public static final String CAMPAIGN_BANNER_LINK = "CAMPAIGN_BANNER_LINK";
	public static final String CAMPAIGN_BANNER_IMAGE_PATH = "CAMPAIGN_BANNER_IMAGE_PATH";
	public static final String CAMPAIGN_IS_CUSTOM = "CAMPAIGN_IS_CUSTOM";
	public static final String CAMPAIGN_MOBILE_IMG_WIDE = "CAMPAIGN_MOBILE_IMG_WIDE";
	public static final String CAMPAIGN_MOBILE_IMG_SQUARE = "CAMPAIGN_MOBILE_IMG_SQUARE";
	public static final String CAMPAIGN_MOBILE_DESCR = "CAMPAIGN_MOBILE_DESCR";
	public static final String CAMPAIGN_REWARD = "CAMPAIGN_REWARD";
	public static final String CAMPAIGN_MOBILE_CONDITIONS = "CAMPAIGN_MOBILE_CONDITIONS";
	public static final String CAMPAIGN_FB_URL = "CAMPAIGN_FB_URL";
	public static final String CAMPAIGN_INST_URL = "CAMPAIGN_INST_URL";
	public static final String CAMPAIGN_VK_URL = "CAMPAIGN_VK_URL";
	public static final String CAMPAIGN_COMMENT = "CAMPAIGN_COMMENT";
	
	/// MERCHANT ACTIVITIES
	
	public static final String TABLE_MERCHANTS 			  = "TABLE_MERCHANTS";
	
	/**
	 * MERCHANT_LAST_UPDATE is what addMerchant compares when deciding whether to call
	 * Utilities.clearCache.
	 */
	public static final String MERCHANT_ID            	  = "MERCHANT_ID";
	public static final String MERCHANT_NAME          	  = "MERCHANT_NAME";
	public static final String MERCHANT_URL				  = "MERCHANT_URL";
	public static final String MERCHANT_SHORT_INFO    	  = "MERCHANT_SHORT_INFO";
	public static final String MERCHANT_BONUS_PERCENTAGE  = "MERCHANT_BONUS_PERCENTAGE";
	public static final String MERCHANT_IS_FIXED_BP       = "MERCHANT_IS_FIXED_BP";
	public static final String MERCHANT_WORKING_HOURS     = "MERCHANT_WORKING_HOURS";
	public static final String MERCHANT_CONTACTS          = "MERCHANT_CONTACTS";
	public static final String MERCHANT_MOBILE_INFO       = "MERCHANT_MOBILE_INFO";
	public static final String MERCHANT_FULL_INFO         = "MERCHANT_FULL_INFO";
	public static final String MERCHANT_COMMENT 		  = "MERCHANT_COMMENT";
	public static final String MERCHANT_IS_HAS_ITEMS	  = "MERCHANT_IS_HAS_ITEMS";
	public static final String MERCHANT_ORDER             = "MERCHANT_ORDER";
	public static final String MERCHANT_IMAGE_PATH		  = "MERCHANT_IMAGE_PATH";
	public static final String MERCHANT_WIDE_LOGO_PATH	  = "MERCHANT_WIDE_LOGO_PATH";
	public static final String MERCHANT_VISUAL_PATH		  = "MERCHANT_VISUAL_PATH";
	public static final String MERCHANT_PIN_PATH		  = "MERCHANT_PIN_PATH";
	public static final String MERCHANT_LAST_UPDATE		  = "MERCHANT_LAST_UPDATE";
	
	/// BANNER ACTIVITIES
	
	public static final String TABLE_BANNERS = "TABLE_BANNERS";
	
	/**
	 * BANNER_ORDER gives the ascending sort in getAllBanners. BANNER_MERCHANT_ID and
	 * BANNER_CAMPAIGN_ID are plain integers with no foreign-key constraint declared.
	 */
	public static final String BANNER_ID = "BANNER_ID";
	public static final String BANNER_TITLE = "BANNER_TITLE";
	public static final String BANNER_LINK = "BANNER_LINK";
	public static final String BANNER_MOBILE_TITLE = "BANNER_MOBILE_TITLE";
	public static final String BANNER_MOBILE_DESCRIPTION = "BANNER_MOBILE_DESCRIPTION";
	public static final String BANNER_MERCHANT_ID = "BANNER_MERCHANT_ID";
	public static final String BANNER_CAMPAIGN_ID = "BANNER_CAMPAIGN_ID";
	public static final String BANNER_IMAGE_PATH = "BANNER_IMAGE_PATH";
	public static final String BANNER_ORDER = "BANNER_ORDER";
	
	/// SALES POINT ACTIVITIES
	
	public static final String TABLE_SALES_POINTS = "TABLE_SALES_POINTS";
	
	/**
	 * POINT_CITY is declared as text, while CITY_ID in the cities table is an integer.
	 */
	public static final String POINT_ID          = "POINT_ID";
	public static final String POINT_MERCHANT_ID = "POINT_MERCHANT_ID";
	public static final String POINT_TITLE       = "POINT_TITLE";
	public static final String POINT_CONTACTS    = "POINT_CONTACTS";
	public static final String POINT_ADDRESS     = "POINT_ADDRESS";
	public static final String POINT_CITY        = "POINT_CITY";
	public static final String POINT_LATITUDE    = "POINT_LATITUDE";
	public static final String POINT_LONGITUDE   = "POINT_LONGITUDE";
  	
	/// CITY
	
	public void addCity(City city)
	{
		
		// Writes one city keyed by its id. CONFLICT_REPLACE removes any row with the same CITY_ID
		// and inserts this one, so writing a city again overwrites all four columns.
		ContentValues cv = new ContentValues();
		
		cv.put(CITY_ID, 		 city.getId());
		cv.put(CITY_RUSSIAN_NAME, city.getRussianName());
		cv.put(CITY_KAZAKH_NAME,  city.getKazakhName());
		cv.put(CITY_ORDER,		 city.getOrder());
		
		sqLiteDatabase.insertWithOnConflict(TABLE_CITIES, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		
		cv.clear();
		
	}
		
	/**
	 * Returns every city sorted by CITY_ORDER ascending, as new City objects; an empty table gives
	 * an empty list rather than null.
	 */
	public ArrayList<City> getAllCities()
	{

		ArrayList<City> cities = new ArrayList<City>();

		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_CITIES + " ORDER BY " + CITY_ORDER, null);

		if (c.moveToFirst())
		{
	
			do
			{
				
				City city = new City();
				
				city.setId(			c.getInt(c.getColumnIndex(CITY_ID)));				
				city.setRussianName(c.getString(c.getColumnIndex(CITY_RUSSIAN_NAME)));			
				city.setKazakhName(	c.getString(c.getColumnIndex(CITY_KAZAKH_NAME)));			
				city.setOrder(		c.getInt(c.getColumnIndex(CITY_ORDER)));
				
				cities.add(city);
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
	
		return cities;
		
	}
		
	/**
	 * Looks up one city, with the id bound as a query argument instead of being pasted into the
	 * SQL. A City is returned even when no row matches, holding only what its no-argument
	 * constructor sets, so a miss is never signalled by null.
	 */
	public City getCityById(String cityId)
	{
		
		City city = new City();
		
		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_CITIES + " WHERE " + CITY_ID + " = ?;", new String[] { String.valueOf(cityId) });
		
		// CITY_ID is the primary key, so this loop runs at most once.
		if (c.moveToFirst())
		{
	
			do
			{
								
				city.setId(		 c.getInt(c.getColumnIndex(CITY_ID)));				
				city.setRussianName(c.getString(c.getColumnIndex(CITY_RUSSIAN_NAME)));			
				city.setKazakhName( c.getString(c.getColumnIndex(CITY_KAZAKH_NAME)));			
				city.setOrder(		 c.getInt(c.getColumnIndex(CITY_ORDER)));
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
		
		return city;
		
	}
	
	/// ADDRESSES
	
	public void addAddress(String address)
	{
		
		// Stores one address line as a new row. No id is supplied, so the autoincrement key is
		// fresh each time and the replace policy never finds a match; the same line added twice is
		// kept twice.
		ContentValues cv = new ContentValues();

		cv.put(ADDRESS_LINE, address);
		
		sqLiteDatabase.insertWithOnConflict(TABLE_ADDRESSES, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		cv.clear();
		
	}
	
	public ArrayList<String> getAllAddresses()
	{

		ArrayList<String> addresses = new ArrayList<String>();

		// There is no ORDER BY, so the list comes back in whatever order SQLite scans the table.
		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_ADDRESSES, null);

		if (c.moveToFirst())
		{
	
			do
			{
				
				addresses.add(c.getString(c.getColumnIndex(ADDRESS_LINE)));
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
	
		return addresses;
		
	}
	
	/// CONTACTS

	public void addContact(String number, String name)
	{
		
		// Reads the existing row for this number, bound as a query argument, to work out its new
		// usage count before writing.
		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_CONTACTS + " WHERE " + CONTACT_NUMBER + " = ?;", new String[] { String.valueOf(number) });

		// A number not yet stored starts at 1; a stored one gets its old CONTACT_ORDER plus 1, so
		// a contact at 3 becomes 4. Because CONTACT_NUMBER is the key, the loop adds at most one
		// value.
		int order = 1;
		
		if (c.moveToFirst())
		{
	
			do
			{
				
				order += c.getInt(c.getColumnIndex(CONTACT_ORDER));
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
		
		ContentValues cv = new ContentValues();

		cv.put(CONTACT_NUMBER, number);
		cv.put(CONTACT_NAME,   name);
		cv.put(CONTACT_ORDER,  order);
		
		// Replacing on CONTACT_NUMBER overwrites the earlier row, so the stored name also becomes
		// the latest one passed in.
		sqLiteDatabase.insertWithOnConflict(TABLE_CONTACTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		cv.clear();
		
	}
	
	/**
	 * Returns at most 20 contacts, highest CONTACT_ORDER first, each as a map with the keys "name"
	 * then "number". LinkedHashMap keeps that insertion order when the map is iterated.
	 */
	public ArrayList<LinkedHashMap<String, String>> getAllContacts()
	{

		ArrayList<LinkedHashMap<String, String>> contacts = new ArrayList<LinkedHashMap<String, String>>();

		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_CONTACTS + " ORDER BY " + CONTACT_ORDER + " DESC LIMIT 20", null);

		if (c.moveToFirst())
		{
	
			do
			{
				
				LinkedHashMap<String, String> contact = new LinkedHashMap<String, String>();
				
				contact.put("name",   c.getString(c.getColumnIndex(CONTACT_NAME)));
				contact.put("number", c.getString(c.getColumnIndex(CONTACT_NUMBER)));
				
				contacts.add(contact);
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
	
		return contacts;
		
	}
	
	/// MERCHANT
	
	public void addMerchant(Merchant merchant)
	{

		// Loads the stored merchant first and calls Utilities.clearCache when its saved update
		// time differs from the incoming one; this happens before the row is replaced. For a
		// merchant not yet stored, getMerchantById returns an object with only the id set, so the
		// comparison uses that object's default update time.
		if(!getMerchantById(merchant.getId()).getUpdateTime().equals(merchant.getUpdateTime()))
			Utilities.clearCache(merchant);
		
		ContentValues cv = new ContentValues();
		
		cv.put(MERCHANT_ID, 		      merchant.getId());
		cv.put(MERCHANT_NAME, 			  merchant.getName());
		cv.put(MERCHANT_URL, 		      merchant.getUrl());
		cv.put(MERCHANT_SHORT_INFO,  	  merchant.getShortInfo());
		cv.put(MERCHANT_BONUS_PERCENTAGE, merchant.getBonusPercentage());
		// Booleans are written as 1 or 0 so that the readers can test them with == 1.
		cv.put(MERCHANT_IS_FIXED_BP, 	  merchant.isFixedBP() ? 1 : 0);
		cv.put(MERCHANT_WORKING_HOURS,    merchant.getWorkingHours());
		cv.put(MERCHANT_CONTACTS,         merchant.getContacts());
		cv.put(MERCHANT_MOBILE_INFO,      merchant.getMobileInfo());
		cv.put(MERCHANT_FULL_INFO,        merchant.getFullInfo());
		cv.put(MERCHANT_COMMENT,		  merchant.getComment());
		cv.put(MERCHANT_IS_HAS_ITEMS,	  merchant.isHasItems() ? 1 : 0);
		cv.put(MERCHANT_ORDER, 			  merchant.getOrder());
		cv.put(MERCHANT_IMAGE_PATH, 	  merchant.getImagePath());
		cv.put(MERCHANT_WIDE_LOGO_PATH,   merchant.getWideLogoPath());
		cv.put(MERCHANT_VISUAL_PATH,  	  merchant.getVisualPath());
		cv.put(MERCHANT_PIN_PATH,		  merchant.getPinPath());
		cv.put(MERCHANT_LAST_UPDATE,  	  merchant.getUpdateTime());
		
		// Replacing on MERCHANT_ID overwrites every column of an existing merchant with the new
		// values.
		sqLiteDatabase.insertWithOnConflict(TABLE_MERCHANTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		
		cv.clear();
		
	}
		
	/**
	 * Returns every merchant sorted by MERCHANT_ORDER ascending, each rebuilt from all eighteen
	 * columns; an empty table gives an empty list.
	 */
	public ArrayList<Merchant> getAllMerchants()
	{

		ArrayList<Merchant> merchantArrayList = new ArrayList<Merchant>();

		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_MERCHANTS + " ORDER BY " + MERCHANT_ORDER, null);

		if (c.moveToFirst())
		{
	
			do
			{
				
				Merchant merchant = new Merchant();
				
				merchant.setId(				   c.getInt(   c.getColumnIndex(MERCHANT_ID)));				
				merchant.setName(			   c.getString(c.getColumnIndex(MERCHANT_NAME)));			
				merchant.setUrl(			   c.getString(c.getColumnIndex(MERCHANT_URL)));			
				merchant.setShortInfo(		   c.getString(c.getColumnIndex(MERCHANT_SHORT_INFO)));			
				// The real column is read as text, so a value written as 5 comes back as the
				// string 5.0.
				merchant.setBonusPercentage((c.getString(c.getColumnIndex(MERCHANT_BONUS_PERCENTAGE))));			
				merchant.setIsFixedBP( 		   c.getInt(   c.getColumnIndex(MERCHANT_IS_FIXED_BP)) == 1);			
				merchant.setWorkingHours(	   c.getString(c.getColumnIndex(MERCHANT_WORKING_HOURS)));					
				merchant.setContacts(  		   c.getString(c.getColumnIndex(MERCHANT_CONTACTS)));					
				merchant.setMobileInfo( 	   c.getString(c.getColumnIndex(MERCHANT_MOBILE_INFO)));					
				merchant.setFullInfo(  		   c.getString(c.getColumnIndex(MERCHANT_FULL_INFO)));		
				merchant.setComment(			   c.getString(c.getColumnIndex(MERCHANT_COMMENT)));		
				merchant.setIsHasItems(		   c.getInt(   c.getColumnIndex(MERCHANT_IS_HAS_ITEMS)) == 1);		
				merchant.setOrder(     		   c.getInt(   c.getColumnIndex(MERCHANT_ORDER)));							
				merchant.setImagePath(		   c.getString(c.getColumnIndex(MERCHANT_IMAGE_PATH)));						
				merchant.setWideLogoPath(	   c.getString(c.getColumnIndex(MERCHANT_WIDE_LOGO_PATH)));							
				merchant.setVisualPath(		   c.getString(c.getColumnIndex(MERCHANT_VISUAL_PATH)));						
				merchant.setPinPath(		   c.getString(c.getColumnIndex(MERCHANT_PIN_PATH)));
				merchant.setUpdateTime( 	   c.getString(c.getColumnIndex(MERCHANT_LAST_UPDATE)));
				
				merchantArrayList.add(merchant);
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
	
		return merchantArrayList;
		
	}
		
	/**
	 * The id is set before the query, so the returned merchant carries the requested id even when
	 * no row exists, and every other field keeps its default. addMerchant depends on getting an
	 * object back here rather than null.
	 */
	public Merchant getMerchantById(int merchantId)
	{
		
		Merchant merchant = new Merchant();
		
		merchant.setId(merchantId);
		
		// merchantId is an int, so concatenating it into the SQL yields only a number literal.
		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_MERCHANTS + " WHERE " + MERCHANT_ID + " = " + merchantId, null);
		
		if (c.moveToFirst())
		{
	
			do
			{
				
				merchant.setName(			   c.getString(c.getColumnIndex(MERCHANT_NAME)));			
				merchant.setUrl(			   c.getString(c.getColumnIndex(MERCHANT_URL)));			
				merchant.setShortInfo(		   c.getString(c.getColumnIndex(MERCHANT_SHORT_INFO)));			
				merchant.setBonusPercentage((c.getString(c.getColumnIndex(MERCHANT_BONUS_PERCENTAGE))));			
				merchant.setIsFixedBP(		   c.getInt(c.getColumnIndex(MERCHANT_IS_FIXED_BP)) == 1);			
				merchant.setWorkingHours(	   c.getString(c.getColumnIndex(MERCHANT_WORKING_HOURS)));					
				merchant.setContacts(  		   c.getString(c.getColumnIndex(MERCHANT_CONTACTS)));					
				merchant.setMobileInfo( 	   c.getString(c.getColumnIndex(MERCHANT_MOBILE_INFO)));					
				merchant.setFullInfo(  		   c.getString(c.getColumnIndex(MERCHANT_FULL_INFO)));		
				merchant.setComment(	  	   c.getString(c.getColumnIndex(MERCHANT_COMMENT)));		
				merchant.setIsHasItems(		   c.getInt(c.getColumnIndex(MERCHANT_IS_HAS_ITEMS)) == 1);		
				merchant.setOrder(     		   c.getInt(c.getColumnIndex(MERCHANT_ORDER)));							
				merchant.setImagePath(		   c.getString(c.getColumnIndex(MERCHANT_IMAGE_PATH)));						
				merchant.setWideLogoPath(	   c.getString(c.getColumnIndex(MERCHANT_WIDE_LOGO_PATH)));							
				merchant.setVisualPath(		   c.getString(c.getColumnIndex(MERCHANT_VISUAL_PATH)));						
				merchant.setPinPath(		   c.getString(c.getColumnIndex(MERCHANT_PIN_PATH)));						
				merchant.setUpdateTime(		   c.getString(c.getColumnIndex(MERCHANT_LAST_UPDATE)));						
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
	
		return merchant;
		
	}

	/// SALES POINT
	
	public void addSalesPoint(SalesPoint salesPoint)
	{
		
		// Writes one sales point keyed by POINT_ID, replacing any stored point with that id.
		ContentValues cv = new ContentValues();
		
		cv.put(POINT_ID          , salesPoint.getId());
		cv.put(POINT_MERCHANT_ID , salesPoint.getMerchantId());
		cv.put(POINT_TITLE       , salesPoint.getTitle());
		cv.put(POINT_CONTACTS    , salesPoint.getContacts());
		cv.put(POINT_ADDRESS     , salesPoint.getAddress());
		cv.put(POINT_CITY        , salesPoint.getCity());
		cv.put(POINT_LATITUDE    , salesPoint.getLatitude());
		cv.put(POINT_LONGITUDE   , salesPoint.getLongitude());
		
		sqLiteDatabase.insertWithOnConflict(TABLE_SALES_POINTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		
		cv.clear();
		
	}
		
	public ArrayList<SalesPoint> getSalesPointsByMerchantId(int merchantId)
	{

		ArrayList<SalesPoint> salesPoints = new ArrayList<SalesPoint>();

		// Returns only the points whose POINT_MERCHANT_ID equals merchantId, in table order; a
		// merchant with no points gives an empty list.
		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_SALES_POINTS + " WHERE " + POINT_MERCHANT_ID + " = " + merchantId, null);

		if (c.moveToFirst())
		{
	
			do
			{
				
				SalesPoint salesPoint = new SalesPoint();
				
				salesPoint.setId(		 c.getInt(c.getColumnIndex(POINT_ID)));				
				salesPoint.setMerchantId(c.getInt(c.getColumnIndex(POINT_MERCHANT_ID)));			
				salesPoint.setTitle(	 c.getString(c.getColumnIndex(POINT_TITLE)));			
				salesPoint.setContacts(	 c.getString(c.getColumnIndex(POINT_CONTACTS)));			
				salesPoint.setAddress(	 c.getString(c.getColumnIndex(POINT_ADDRESS)));			
				salesPoint.setCity(		 c.getString(c.getColumnIndex(POINT_CITY)));					
				salesPoint.setLatitude(	 c.getDouble(c.getColumnIndex(POINT_LATITUDE)));					
				salesPoint.setLongitude( c.getDouble(c.getColumnIndex(POINT_LONGITUDE)));					
				
				salesPoints.add(salesPoint);
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
	
		return salesPoints;
		
	}
  	
	/**
	 * Uses the same row mapping as getSalesPointsByMerchantId, but over the whole table with no
	 * filter or sort.
	 */
	public ArrayList<SalesPoint> getAllSalesPoints()
	{

		ArrayList<SalesPoint> salesPoints = new ArrayList<SalesPoint>();

		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_SALES_POINTS, null);

		if (c.moveToFirst())
		{
	
			do
			{
				
				SalesPoint salesPoint = new SalesPoint();
				
				salesPoint.setId(		 c.getInt(c.getColumnIndex(POINT_ID)));				
				salesPoint.setMerchantId(c.getInt(c.getColumnIndex(POINT_MERCHANT_ID)));			
				salesPoint.setTitle(	 c.getString(c.getColumnIndex(POINT_TITLE)));			
				salesPoint.setContacts(	 c.getString(c.getColumnIndex(POINT_CONTACTS)));			
				salesPoint.setAddress(	 c.getString(c.getColumnIndex(POINT_ADDRESS)));			
				salesPoint.setCity(		 c.getString(c.getColumnIndex(POINT_CITY)));					
				salesPoint.setLatitude(	 c.getDouble(c.getColumnIndex(POINT_LATITUDE)));					
				salesPoint.setLongitude( c.getDouble(c.getColumnIndex(POINT_LONGITUDE)));					
				
				salesPoints.add(salesPoint);
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
	
		return salesPoints;
		
	}
  	
	/// CAMPAIGN
	
	public void addCampaign(Campaign campaign)
	{
		
		// Writes one campaign keyed by CAMPAIGN_ID, copying all twenty-two columns; a stored
		// campaign with the same id is replaced.
		ContentValues cv = new ContentValues();
		
		cv.put(CAMPAIGN_ID, 		 	 	   campaign.getId());				
		cv.put(CAMPAIGN_MERCHANT_ID, 		   campaign.getMerchantId());			
		cv.put(CAMPAIGN_DATE_START, 	 	   campaign.getDateStart());			
		cv.put(CAMPAIGN_DATE_STOP, 	 		   campaign.getDateStop());			
		cv.put(CAMPAIGN_TITLE, 		 		   campaign.getTitle());			
		cv.put(CAMPAIGN_SHORT_DESCR, 	 	   campaign.getShortDescr());			
		cv.put(CAMPAIGN_FULL_DESCR, 	 	   campaign.getFullDescr());			
		cv.put(CAMPAIGN_CONDITIONS_DESCR,	   campaign.getConditionsDescr());			
		cv.put(CAMPAIGN_BANNER_ID,  		   campaign.getBannerId());	
		cv.put(CAMPAIGN_BANNER_TITLE,  		   campaign.getBannerTitle());					
		cv.put(CAMPAIGN_BANNER_LINK,  		   campaign.getBannerLink());					
		cv.put(CAMPAIGN_BANNER_IMAGE_PATH,     campaign.getBannerImagePath());
		cv.put(CAMPAIGN_IS_CUSTOM,			   campaign.getCustomCampaignClass());
		cv.put(CAMPAIGN_MOBILE_IMG_WIDE,	   campaign.getMobileImgWide());
		cv.put(CAMPAIGN_MOBILE_IMG_SQUARE,	   campaign.getMobileImgSquare());
		cv.put(CAMPAIGN_MOBILE_DESCR,		   campaign.getMobileDescr());
		cv.put(CAMPAIGN_REWARD,				   campaign.getReward());
		cv.put(CAMPAIGN_MOBILE_CONDITIONS,	   campaign.getMobileConditions());
		cv.put(CAMPAIGN_FB_URL,				   campaign.getFbUrl());
		cv.put(CAMPAIGN_INST_URL,			   campaign.getInstUrl());
		cv.put(CAMPAIGN_VK_URL,				   campaign.getVkUrl());
		cv.put( CAMPAIGN_COMMENT, 			   campaign.getComment());
		
		sqLiteDatabase.insertWithOnConflict(TABLE_CAMPAIGNS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		
		cv.clear();
		
	}
		
	/**
	 * Returns every campaign, unsorted, rebuilt from all twenty-two columns; an empty table gives
	 * an empty list.
	 */
	public ArrayList<Campaign> getAllCampaigns()
	{

		ArrayList<Campaign> campaignsArrayList = new ArrayList<Campaign>();

		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_CAMPAIGNS, null);

		if (c.moveToFirst())
		{
	
			do
			{
				
				Campaign campaign = new Campaign();
				
				campaign.setId(				  c.getInt(c.getColumnIndex(CAMPAIGN_ID)));				
				campaign.setMerchantId(		  c.getInt(c.getColumnIndex(CAMPAIGN_MERCHANT_ID)));			
				campaign.setDateStart(		  c.getString(c.getColumnIndex(CAMPAIGN_DATE_START)));			
				campaign.setDateStop(		  c.getString(c.getColumnIndex(CAMPAIGN_DATE_STOP)));			
				campaign.setTitle(			  c.getString(c.getColumnIndex(CAMPAIGN_TITLE)));			
				campaign.setShortDescr(		  c.getString(c.getColumnIndex(CAMPAIGN_SHORT_DESCR)));			
				campaign.setFullDescr(		  c.getString(c.getColumnIndex(CAMPAIGN_FULL_DESCR)));			
				campaign.setConditionsDescr( c.getString(c.getColumnIndex(CAMPAIGN_CONDITIONS_DESCR)));			
				campaign.setBannerId(		  c.getInt(   c.getColumnIndex(CAMPAIGN_BANNER_ID)));	
				campaign.setBannerTitle(	  c.getString(c.getColumnIndex(CAMPAIGN_BANNER_TITLE)));					
				campaign.setBannerLink(		  c.getString(c.getColumnIndex(CAMPAIGN_BANNER_LINK)));					
				campaign.setBannerImagePath(  c.getString(c.getColumnIndex(CAMPAIGN_BANNER_IMAGE_PATH)));	
				campaign.setCustomCampaignClass(c.getString(c.getColumnIndex(CAMPAIGN_IS_CUSTOM)));
				campaign.setMobileImgWide(c.getString(c.getColumnIndex(CAMPAIGN_MOBILE_IMG_WIDE)));
				campaign.setMobileImgSquare(c.getString(c.getColumnIndex(CAMPAIGN_MOBILE_IMG_SQUARE)));
				campaign.setMobileDescr(c.getString(c.getColumnIndex(CAMPAIGN_MOBILE_DESCR)));
				campaign.setReward(c.getString(c.getColumnIndex(CAMPAIGN_REWARD)));
				campaign.setMobileConditions(c.getString(c.getColumnIndex(CAMPAIGN_MOBILE_CONDITIONS)));
				campaign.setFbUrl(c.getString(c.getColumnIndex(CAMPAIGN_FB_URL)));
				campaign.setInstUrl(c.getString(c.getColumnIndex(CAMPAIGN_INST_URL)));
				campaign.setVkUrl(c.getString(c.getColumnIndex(CAMPAIGN_VK_URL)));
				campaign.setComment(c.getString(c.getColumnIndex(CAMPAIGN_COMMENT)));
				
				campaignsArrayList.add(campaign);
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
	
		return campaignsArrayList;
		
	}
		
	/**
	 * Works like getMerchantById: the id is preset, so a missing campaign comes back as an object
	 * with only that id set, never as null.
	 */
	public Campaign getCampaignById(int campaignId)
	{
		
		Campaign campaign = new Campaign();
		
		campaign.setId(campaignId);
		
		// campaignId is an int, so it enters the SQL only as a number literal.
		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_CAMPAIGNS + " WHERE " + CAMPAIGN_ID + " = " + campaignId, null);				
		
		if (c.moveToFirst())
		{
	
			do
			{
				
				campaign.setMerchantId(		 c.getInt(c.getColumnIndex(CAMPAIGN_MERCHANT_ID)));			
				campaign.setDateStart(		 c.getString(c.getColumnIndex(CAMPAIGN_DATE_START)));			
				campaign.setDateStop(		 c.getString(c.getColumnIndex(CAMPAIGN_DATE_STOP)));			
				campaign.setTitle(			 c.getString(c.getColumnIndex(CAMPAIGN_TITLE)));			
				campaign.setShortDescr(		 c.getString(c.getColumnIndex(CAMPAIGN_SHORT_DESCR)));			
				campaign.setFullDescr(		 c.getString(c.getColumnIndex(CAMPAIGN_FULL_DESCR)));			
				campaign.setConditionsDescr(c.getString(c.getColumnIndex(CAMPAIGN_CONDITIONS_DESCR)));			
				campaign.setBannerId(		 c.getInt(c.getColumnIndex(CAMPAIGN_BANNER_ID)));				
				campaign.setBannerTitle(	 c.getString(c.getColumnIndex(CAMPAIGN_BANNER_TITLE)));					
				campaign.setBannerLink(		 c.getString(c.getColumnIndex(CAMPAIGN_BANNER_LINK)));					
				campaign.setBannerImagePath( c.getString(c.getColumnIndex(CAMPAIGN_BANNER_IMAGE_PATH)));	
				campaign.setCustomCampaignClass(c.getString(c.getColumnIndex(CAMPAIGN_IS_CUSTOM)));
				campaign.setMobileImgWide(c.getString(c.getColumnIndex(CAMPAIGN_MOBILE_IMG_WIDE)));
				campaign.setMobileImgSquare(c.getString(c.getColumnIndex(CAMPAIGN_MOBILE_IMG_SQUARE)));
				campaign.setMobileDescr(c.getString(c.getColumnIndex(CAMPAIGN_MOBILE_DESCR)));
				campaign.setReward(c.getString(c.getColumnIndex(CAMPAIGN_REWARD)));
				campaign.setMobileConditions(c.getString(c.getColumnIndex(CAMPAIGN_MOBILE_CONDITIONS)));
				campaign.setFbUrl(c.getString(c.getColumnIndex(CAMPAIGN_FB_URL)));
				campaign.setInstUrl(c.getString(c.getColumnIndex(CAMPAIGN_INST_URL)));
				campaign.setVkUrl(c.getString(c.getColumnIndex(CAMPAIGN_VK_URL)));
				campaign.setComment(c.getString(c.getColumnIndex(CAMPAIGN_COMMENT)));
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
		
		return campaign;
		
	}
	
	/// BANNER
	
	public ArrayList<Banner> getAllBanners()
	{

		// Returns every banner sorted by BANNER_ORDER ascending; an empty table gives an empty
		// list.
		ArrayList<Banner> bannersArrayList = new ArrayList<Banner>();

		Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_BANNERS + " ORDER BY " + BANNER_ORDER, null);
		
		if (c.moveToFirst())
		{
	
			do
			{
				
				Banner banner = new Banner();
				
				banner.setId(			   c.getInt(   c.getColumnIndex(BANNER_ID)));				
				banner.setTitle(		   c.getString(c.getColumnIndex(BANNER_TITLE)));			
				banner.setLink(			   c.getString(c.getColumnIndex(BANNER_LINK)));			
				banner.setMobileTitle(		c.getString(c.getColumnIndex(BANNER_MOBILE_TITLE)));
				banner.setMobileDescription(c.getString(c.getColumnIndex(BANNER_MOBILE_DESCRIPTION)));
				banner.setMerchantId( 	   c.getInt(   c.getColumnIndex(BANNER_MERCHANT_ID)));					
				banner.setCampaignId(	   c.getInt(   c.getColumnIndex(BANNER_CAMPAIGN_ID)));					
				banner.setImagePath(	   c.getString(c.getColumnIndex(BANNER_IMAGE_PATH)));					
				banner.setOrder(	   c.getInt(   c.getColumnIndex(BANNER_ORDER)));					
				
				bannersArrayList.add(banner);
				
			} 
			while (c.moveToNext());
	
		}
	
		c.close();
	
		return bannersArrayList;
		
	}
	
	/**
	 * Writes one banner keyed by BANNER_ID, replacing the stored banner with that id. The mobile
	 * title and description columns exist only after the version 5 step or a fresh create.
	 */
	public void addBanner(Banner banner)
	{
		
		ContentValues cv = new ContentValues();
		
		cv.put(BANNER_ID, 				 	banner.getId());				
		cv.put(BANNER_TITLE, 				banner.getTitle());					
		cv.put(BANNER_LINK, 				banner.getLink());	
		cv.put(BANNER_MOBILE_TITLE, 		banner.getMobileTitle());
		cv.put(BANNER_MOBILE_DESCRIPTION, 	banner.getMobileDescription());
		cv.put(BANNER_TITLE, 			 	banner.getTitle());			
		cv.put(BANNER_MERCHANT_ID, 		 	banner.getMerchantId());					
		cv.put(BANNER_CAMPAIGN_ID, 		 	banner.getCampaignId());					
		cv.put(BANNER_IMAGE_PATH, 			banner.getImagePath());
		cv.put(BANNER_ORDER, 				banner.getOrder());					
		
		sqLiteDatabase.insertWithOnConflict(TABLE_BANNERS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		cv.clear();
		
	}

}
