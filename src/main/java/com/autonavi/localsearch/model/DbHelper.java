/*
 * Singleton SQLiteOpenHelper that keeps the app's local tables: three single-column history lists
 * (record, busrecord, stationrecord), saved points in poifavorite, saved lines in buslines, and an
 * httpresult cache of response text keyed by URL and tagged with a server string. Most methods
 * first call openDatabase, which lazily fills the shared mDataBase handle, then read or write
 * through it. Each create method checks sqlite_master through tabIsExist before creating its
 * table. Tables are created in onCreate and checkTables, and the httpresult methods also create
 * their table on demand. History saves delete equal content before inserting, so each string
 * appears once and queries ordered by id desc list the newest first.
 */
package com.autonavi.localsearch.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.search.net.POIEntity;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper{
	/**
	 * File name passed to SQLiteOpenHelper; changing it opens a different database file.
	 */
	public static String mDB_Name = "com.autonavi.search.lbsa";
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on
	 * existing installs.
	 */
	public static int mVersion = 4;
	/**
	 * Created on the first getInstance call with the application object from LBSApp and reused
	 * afterwards.
	 */
	private static DbHelper mInstance=null;			
	/**
	 * Shared handle used by nearly every method; it stays null until openDatabase or initDataBase
	 * runs, and getCacheHttpResult and dropHttpResultTable use it without opening it first.
	 */
	public SQLiteDatabase mDataBase;
	private DbHelper(Context context){
		super(context, mDB_Name, null, mVersion);
	}
	public static DbHelper getInstance(){
		if(mInstance == null){
			mInstance = new DbHelper(LBSApp.getApp());
		}
		return mInstance;
	}

	/**
	 * 检查所有表是否已经创建过
	 */
	public void checkTables(){
		// Any exception ends the sequence, so the tables after the failing create are skipped, and
		// the exception is discarded.
		try{  
			openDatabase();
			createBusLineTable(mDataBase);
			createBusTable(mDataBase);
			createFavTable(mDataBase);
			createPoiTable(mDataBase);	
			createStationTable(mDataBase);
			createHttpResultTable(mDataBase);
			}catch(Exception e){
			}
	}
	
	public void initDataBase(){
		// Unlike openDatabase, this replaces the handle even when one is already held.
		mDataBase = this.getWritableDatabase();
	}
			
	public void openDatabase(){
		if(mDataBase == null){
			mDataBase = this.getWritableDatabase();
		}
	}
		
	/**
	 * Returns false for a null name, for a name with no table entry, or when the query throws; the
	 * name is trimmed before matching.
	 */
	public boolean tabIsExist(String tabName){
	     boolean result = false;
	     if(tabName == null){
	      return false;
	     }
	  try {
	   SQLiteDatabase db = this.getReadableDatabase();
	       String sql = "select * from Sqlite_master where type ='table' and name =? ";
	   Cursor cursor = db.rawQuery(sql, new String[]{tabName.trim()});
	   if(cursor!=null){
	    int c = cursor.getCount();
	    if(c>0) result = true; else result = false;
	    cursor.close();
	   }
	  } catch (Exception e) {
	   Log.e("sdf", e.getMessage());
	  }
	  return result;
	 }	
	
	/**
	 * Called by SQLiteOpenHelper when the database file is first created; it builds the six
	 * tables, and an exception is swallowed, leaving the remaining tables for checkTables or the
	 * on-demand creates.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		try{
		createBusLineTable(database);
		createBusTable(database);
		createFavTable(database);
		createPoiTable(database);	
		createStationTable(database);
		createHttpResultTable(database);
		}catch(Exception e){
			
		}
	}

	/**
	 * Table for cached HTTP responses: one text row per URL, tagged with the server it came from
	 * so it can be cleared by server.
	 */
	public void createHttpResultTable(SQLiteDatabase database){
		if(!this.tabIsExist("httpresult")){
			StringBuffer common = new StringBuffer();
			common.append("create table if not exists httpresult ");
			common.append("(id integer primary key autoincrement,");
			common.append("httpurl text,result text,server text)");	
			database.execSQL(common.toString());
		}
	}
	
	/**
	 * Keeps at most one cached row per URL: an existing table first loses every row for this URL,
	 * while a missing table is created and needs no delete. Caching URL U twice therefore leaves
	 * only the second result.
	 */
	public void saveHttpResult(String httpurl,String result,String server){
		ContentValues values = new ContentValues();
		values.put("httpurl",httpurl);
		values.put("result",result);
		values.put("server", server);
		openDatabase();
		if(mDataBase!=null){
			if(!this.tabIsExist("httpresult")){
				this.createHttpResultTable(mDataBase);
			}else{
				mDataBase.delete("httpresult", "httpurl = ?", new String[]{httpurl});
			}
		}
		mDataBase.insert("httpresult", null, values);
	}
	
	/**
	 * Deletes every cached row carrying this server tag; if the table is missing it is only
	 * created.
	 */
	public void clearCacheHttpByServer(String server){
		openDatabase();
		if(mDataBase!=null){
			if(!this.tabIsExist("httpresult")){
				this.createHttpResultTable(mDataBase);
			}else{
				mDataBase.delete("httpresult", "server = ?", new String[]{server});
			}
		}
	}
	
	/**
	 * Returns null when mDataBase has not been opened yet, when the table is missing (it is then
	 * created), or when no row matches. With rows read in descending id order the loop overwrites
	 * ret, so the lowest id wins; for ids 7 and 3 it returns the result of row 3.
	 */
	public String getCacheHttpResult(String httpurl){
		String ret=null;
		if(mDataBase!=null){
			if(this.tabIsExist("httpresult")){
				Cursor cursor = mDataBase.query("httpresult", new String[]{"result"}, "httpurl=?",
						new String[]{httpurl},
						null, null, "id desc");
					if (cursor != null) {
						while (cursor.moveToNext()) {
							ret =  cursor.getString(cursor.getColumnIndex("result"));
						}
						cursor.close();
					}		
			}else{
				this.createHttpResultTable(mDataBase);
			}
		}
	
		return ret;
	}
	
	/**
	 * Requires mDataBase to be open; the save and read methods recreate the table on their next
	 * call.
	 */
	public void dropHttpResultTable(){
		String sql = "drop table  if exists httpresult";
		mDataBase.execSQL(sql);
	}
	
	/**
	 * Single content column holding the strings listed by findRecords and findQuanRecords.
	 */
	private void createPoiTable(SQLiteDatabase database){
		if(!tabIsExist("record")){
			StringBuffer common = new StringBuffer();
			common.append("create table if not exists record ");
			common.append("(id integer primary key autoincrement,");
			common.append("content text)");	
			database.execSQL(common.toString());
		}
	}	

	/**
	 * Saved points table; lat and lng are declared as text though savePOI supplies Double values.
	 */
	private void createFavTable(SQLiteDatabase database){
		if(!tabIsExist("poifavorite")){
			StringBuffer favoritesql = new StringBuffer();
			favoritesql.append("create table if not exists poifavorite ");
			favoritesql.append("(id integer primary key autoincrement,");
			favoritesql.append("name text,");
			favoritesql.append("lat text,");
			favoritesql.append("lng text,");
			favoritesql.append("poiid text,");
			favoritesql.append("address text,");
			favoritesql.append("cate text,");		
			favoritesql.append("lines text,");
		    favoritesql.append("srctype text,");
		    favoritesql.append("ids text,");
		    favoritesql.append("tel text)");
			database.execSQL(favoritesql.toString());			
		}
	}
	
	/**
	 * Single content column for the list read by findBusRecords and findQuanBusRecords.
	 */
	private void createBusTable(SQLiteDatabase database){
		if(!tabIsExist("busrecord")){
			StringBuffer sqlBus = new StringBuffer();
			sqlBus.append("create table if not exists busrecord ");
			sqlBus.append("(id integer primary key autoincrement,");
			sqlBus.append("content text)");	
			database.execSQL(sqlBus.toString());
		}
	}
	
	/**
	 * Saved lines table; getBusLine and getAllBusLine map stations to BusLine.mLines and start and
	 * end to the time fields.
	 */
	private void createBusLineTable(SQLiteDatabase database){
		if(!tabIsExist("buslines")){
			StringBuffer buslinesql = new StringBuffer();
			buslinesql.append("create table if not exists buslines ");
			buslinesql.append("(id integer primary key autoincrement,");
			buslinesql.append("name text,");
			buslinesql.append("stations text,");
			buslinesql.append("start text,");
			buslinesql.append("end text,");
			buslinesql.append("range text,");
			buslinesql.append("len text)");			
			database.execSQL(buslinesql.toString());	
		}
	}

	/**
	 * Single content column for the list read by findStationRecords.
	 */
	private void createStationTable(SQLiteDatabase database){
		if(!tabIsExist("stationrecord")){
			StringBuffer sqlStation = new StringBuffer();
			sqlStation.append("create table if not exists stationrecord ");
			sqlStation.append("(id integer primary key autoincrement,");
			sqlStation.append("content text)");	
			database.execSQL(sqlStation.toString());
		}
	}
	
	/**
	 * Drops only the record table and reruns onCreate; the other tables already exist, so their
	 * create methods skip them and their rows and columns stay as they were. The two version
	 * arguments are not used.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		String sql = "drop table  if exists record";
		db.execSQL(sql);
		this.onCreate(db);
	}

	
	/**
	 * Deleting rows with the same content before inserting moves a repeated string to the newest
	 * id. Returns the new row id, or -1 when the database could not be opened or the insert
	 * failed.
	 */
	public long saveStation(Record record){
		long ret = -1;
		ContentValues values = record.getContentValue();	
		openDatabase();
		if(mDataBase!=null){
			mDataBase.delete("stationrecord","content = ?", new String[]{record.mContent});			
			ret = mDataBase.insert("stationrecord", null, values);
		}
		return ret;
	}
	
	public List<String> findStationRecords(String condition){
		// Wrapping in % turns the query into a substring match; % or _ inside condition also act
		// as wildcards, and a null condition becomes the text %null%.
		condition = "%"+condition+"%";
		openDatabase();
		List<String> list = new ArrayList<String>();		
		if(mDataBase!=null){
			Cursor cursor = mDataBase.query("stationrecord", new String[]{"content"},
					"content like ?",
					new String[]{condition},
					null, null, "id desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						list.add(cursor.getString(cursor.getColumnIndex("content")));
					}
					cursor.close();
				}		
		}
		return list;
	}
	
	/**
	 * Same delete-then-insert pattern as saveStation, applied to the record table.
	 */
	public long save(Record record) {
		long ret = -1;
		ContentValues values = record.getContentValue();	
		openDatabase();
		if(mDataBase!=null){
			mDataBase.delete("record","content = ?", new String[]{record.mContent});			
			ret = mDataBase.insert("record", null, values);
		}
		return ret;
	}

	/**
	 * lat is filled from getY and lng from getX, so the stored pair swaps the POIEntity's x and y
	 * names.
	 */
	public long savePOI(POIEntity poi){
		ContentValues values = new ContentValues();
		values.put("name", poi.getName());
		values.put("address",poi.getAddress());
		values.put("poiid", poi.getPOIId());
		values.put("tel", poi.getTel());
		values.put("lat", Double.valueOf(poi.getY()));
		values.put("lng", Double.valueOf(poi.getX()));
		values.put("cate", poi.getCate());		
		values.put("srctype", poi.srctype);	
		values.put("lines", poi.lines);	
		values.put("ids",poi.ids);
		openDatabase();
		
		Log.i("ddddddddddd", values.toString());
		
		// Inserts only when no favorite row matches this name, address and id, with null matching
		// null. Returns the new row id, -1 if the insert fails, or 0 when the point is already
		// saved.
		POIEntity tmppoi = findPOIFavorite(poi.getName(), poi.getAddress(),poi.getPOIId());
		
		if(tmppoi==null){
			return mDataBase.insert("poifavorite", null, values);			
		}
		return 0;		
	}
	
	public List<String> findRecords(String condition){
		// Substring match over the record table, newest first; see findStationRecords for how the
		// pattern is built.
		condition = "%"+condition+"%";
		openDatabase();
		List<String> list = new ArrayList<String>();		
		if(mDataBase!=null){
			Cursor cursor = mDataBase.query("record", new String[]{"content"},
					"content like ?",
					new String[]{condition},
					null, null, "id desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						list.add(cursor.getString(cursor.getColumnIndex("content")));
					}
					cursor.close();
				}		
		}
		return list;
	}
	
	/**
	 * Exact content match, unlike findRecords, so the list holds at most the rows whose content
	 * equals condition.
	 */
	public List<String> findQuanRecords(String condition){
		openDatabase();
		List<String> list = new ArrayList<String>();		
		if(mDataBase!=null){
			Cursor cursor = mDataBase.query("record", new String[]{"content"},
					"content = ?",
					new String[]{condition},
					null, null, "id desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						list.add(cursor.getString(cursor.getColumnIndex("content")));
					}
					cursor.close();
				}		
		}
		return list;
	}
	
	/**
	 * All record rows, newest first.
	 */
	public List<String> findQuanRecords(){
		openDatabase();
		List<String> list = new ArrayList<String>();		
		if(mDataBase!=null){
			Cursor cursor = mDataBase.query("record", new String[]{"content"},
					null,
					null,
					null, null, "id desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						list.add(cursor.getString(cursor.getColumnIndex("content")));
					}
					cursor.close();
				}		
		}
		return list;
	}
	
	/**
	 * Same delete-then-insert pattern as saveStation, applied to the busrecord table; returns -1
	 * without touching the table when no handle is available.
	 */
	public long saveBus(Record record) {
		long ret = -1;
		ContentValues values = record.getContentValue();			
		openDatabase();	
		if(mDataBase==null) return ret;
		if(mDataBase!=null){
			mDataBase.delete("busrecord","content = ?", new String[]{record.mContent});			
			ret = mDataBase.insert("busrecord", null, values);
		}
		return ret;
	}
	
	public List<String> findBusRecords(String condition){
		// Substring match over busrecord, built the same way as in findStationRecords.
		condition = "%"+condition+"%";
		openDatabase();
		List<String> list = new ArrayList<String>();		
		if(mDataBase!=null){
			Cursor cursor = mDataBase.query("busrecord", new String[]{"content"},
					"content like ?",
					new String[]{condition},
					null, null, "id desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						list.add(cursor.getString(cursor.getColumnIndex("content")));
					}
					cursor.close();
				}		
		}
		return list;
	}
	
	/**
	 * Exact content match on busrecord.
	 */
	public List<String> findQuanBusRecords(String condition){
		openDatabase();
		List<String> list = new ArrayList<String>();		
		if(mDataBase!=null){
			Cursor cursor = mDataBase.query("busrecord", new String[]{"content"},
					"content = ?",
					new String[]{condition},
					null, null, "id desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						list.add(cursor.getString(cursor.getColumnIndex("content")));
					}
					cursor.close();
				}		
		}
		return list;	
	}
	/**
	 * All busrecord rows, newest first.
	 */
	public List<String> findQuanBusRecords(){
		openDatabase();
		List<String> list = new ArrayList<String>();		
		if(mDataBase!=null){
			Cursor cursor = mDataBase.query("busrecord", new String[]{"content"},
					null,
					null,
					null, null, "id desc");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						list.add(cursor.getString(cursor.getColumnIndex("content")));
					}
					cursor.close();
				}		
		}
		return list;
	}
	public boolean hasPoiBookmarked(String name,String add,String id) {
		boolean has = false;
		openDatabase();
		
		// A null name is replaced by the address, so the row must have name equal to address. A
		// null id is matched as an empty string, which does not match a NULL poiid column.
		if(name == null)
			name = add;
		if(id == null)
			id = "";
		
		if(mDataBase!=null){
			 Cursor cursor = mDataBase.query("poifavorite", null, "address= ? and name=? and poiid=?", 
					 new String[]{add,name,id}, null, null," id desc");
			 if(cursor != null){
				 int rows = cursor.getCount();
				 if(rows>0)
					 has = true;
				 cursor.close();
			 }
		}

		return has;
	}	
	
	/**
	 * Appends one AND term. A null value becomes "col is null" because "col=?" never matches NULL
	 * in SQL. For address "A", a null name and id "7" the result is "address=? and name is null
	 * and poiid=?" with args ["A","7"].
	 */
	private static void addCond(StringBuilder sel, List<String> args, String col, String val) {
		if(sel.length() > 0) sel.append(" and ");
		if(val == null){
			sel.append(col).append(" is null");
		}else{
			sel.append(col).append("=?");
			args.add(val);
		}
	}
	
	/**
	 * Unlike hasPoiBookmarked, a null argument matches a null column; with descending id order the
	 * last row read, the oldest match, is returned.
	 */
	public POIEntity findPOIFavorite(String name,String add,String id) {
		POIEntity poi = null;
		
		openDatabase();
		if(mDataBase!=null){
			 StringBuilder sel = new StringBuilder();
			 List<String> args = new ArrayList<String>();
			 addCond(sel, args, "address", add);
			 addCond(sel, args, "name", name);
			 addCond(sel, args, "poiid", id);
			 Cursor cursor = mDataBase.query("poifavorite", null, sel.toString(), 
					 args.toArray(new String[args.size()]), null, null," id desc");
			 while(cursor.moveToNext()){
				 // Only name, address, tel, coordinates and category are copied; poiid, lines, ids
				 // and srctype are left unset on the returned entity.
				 poi = new POIEntity();
				 poi.setName(cursor.getString(cursor.getColumnIndex("name")));
				 poi.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				 poi.setTel(cursor.getString(cursor.getColumnIndex("tel")));
				 poi.setY(cursor.getString(cursor.getColumnIndex("lat")));
				 poi.setX(cursor.getString(cursor.getColumnIndex("lng")));
				 poi.setCate(cursor.getString(cursor.getColumnIndex("cate")));
			 }
			 cursor.close();
		}
		return poi;
	}
	
	/**
	 * Removes every row with this name and returns true whatever was deleted.
	 */
	public boolean deleteBusLine(String busname){
		openDatabase();
		mDataBase.delete("buslines", "name=? ", new String[]{busname});
		return true;	
	}
	/**
	 * Inserts without checking for an existing line of the same name; hasBusLineBookmarked is the
	 * check that callers can make first. Returns true even if the insert fails.
	 */
	public boolean saveBusLine(BusLine bl){
		openDatabase();	
		ContentValues values = new ContentValues();
		values.put("name",bl.mName);
		values.put("start",bl.mStartTime);
		values.put("end", bl.mEndTime);
		values.put("len",bl.mLen);
		values.put("stations",bl.mLines);
		values.put("range", bl.mRange);	
		openDatabase();
			mDataBase.insert("buslines", null, values);	
		return true;		
	}
	
	/**
	 * True when at least one buslines row has exactly this name.
	 */
	public boolean hasBusLineBookmarked(String name){
		boolean ret = false;
		openDatabase();
		openDatabase();
		if(mDataBase!=null){
			 Cursor cursor = mDataBase.query("buslines", null, "name=?", 
					 new String[]{name}, null, null," id desc");
			 if(cursor != null){
				 int rows = cursor.getCount();
				 if(rows>0)
					 ret = true;
				 cursor.close();
			 }
		}
	
		return ret;
	}
	
	/**
	 * Returns null when no handle or cursor is available; otherwise a list, possibly empty, with
	 * the newest line first.
	 */
	public ArrayList<BusLine> getAllBusLine(){
		openDatabase();
		ArrayList<BusLine> lines = null;
		if(mDataBase!=null){
			Cursor cursor = mDataBase.query("buslines", null, null, 
					 null, null, null," id desc");
			 if(cursor != null){
				 lines = new ArrayList<BusLine>();
					while(cursor.moveToNext()){
					  BusLine bl = new BusLine();
					  bl.mName=cursor.getString(cursor.getColumnIndex("name"));
					  bl.mStartTime = cursor.getString(cursor.getColumnIndex("start"));
					  bl.mEndTime = cursor.getString(cursor.getColumnIndex("end"));
					  bl.mLines = cursor.getString(cursor.getColumnIndex("stations"));
					  bl.mLen = cursor.getString(cursor.getColumnIndex("len"));
					  bl.mRange = cursor.getString(cursor.getColumnIndex("range"));
					  lines.add(bl);
					}	
			 }

		}
		return lines;
	}
	
	/**
	 * Always returns a BusLine, whose fields stay at their defaults when nothing matches. With
	 * several rows of one name, the first row read, the highest id, is used.
	 */
	public BusLine getBusLine(String name){
		BusLine bl = new BusLine();
		openDatabase();
		if(mDataBase!=null){
				Cursor cursor = mDataBase.query("buslines", null, "name=?", 
					 new String[]{name}, null, null," id desc");
			 	if(cursor.moveToNext()){
					 bl.mName=cursor.getString(cursor.getColumnIndex("name"));
					 bl.mStartTime = cursor.getString(cursor.getColumnIndex("start"));
					 bl.mEndTime = cursor.getString(cursor.getColumnIndex("end"));
					 bl.mLines = cursor.getString(cursor.getColumnIndex("stations"));
					 bl.mLen = cursor.getString(cursor.getColumnIndex("len"));
					 bl.mRange = cursor.getString(cursor.getColumnIndex("range"));					 
				  }			  
				 cursor.close();
			
		}
		return bl;
	}
	
	/**
	 * Deletes rows matching all three values exactly and always returns true.
	 */
	public boolean deleteFavoritePOI(String name,String add,String id){
		openDatabase();
		mDataBase.delete("poifavorite", "name=? and address=? and poiid=?", new String[]{name,add,id});
		return true;
	}
	
	/**
	 * Newest first; unlike findPOIFavorite, every stored column is copied, including poiid, lines,
	 * ids and srctype.
	 */
	public List<POIEntity> QueryAllPOIFavorite(){
		openDatabase();
		List<POIEntity> poilist = new ArrayList<POIEntity>();
		if(mDataBase!=null){
			Cursor cursor = mDataBase.query("poifavorite", null, null, 
					 null, null, null," id desc");
			 	while(cursor.moveToNext()){
				  POIEntity poi = new POIEntity();
				  poi.setName(cursor.getString(cursor.getColumnIndex("name")));
				  poi.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				  poi.setTel(cursor.getString(cursor.getColumnIndex("tel")));
				  poi.setY(cursor.getString(cursor.getColumnIndex("lat")));
				  poi.setX(cursor.getString(cursor.getColumnIndex("lng")));
				  poi.setPOIId(cursor.getString(cursor.getColumnIndex("poiid")));
				  poi.setCate(cursor.getString(cursor.getColumnIndex("cate")));
				  poi.setLine(cursor.getString(cursor.getColumnIndex("lines")));
				  poi.ids = cursor.getString(cursor.getColumnIndex("ids"));
				  poi.srctype = cursor.getString(cursor.getColumnIndex("srctype"));
				  poilist.add(poi);
				}			  
				 cursor.close();
		}
		return poilist;
	}
}
