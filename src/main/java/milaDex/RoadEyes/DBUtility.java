/*
 * Keeps the app's local SQLite store: four tables (Settings, CCTVs, CAMs, CAR), three seeded
 * setting rows, CCTV and CAM records and a name/value settings list. The constructor opens the
 * database, so the framework runs onCreate or onUpgrade first; both point the shared db field at
 * the handle and call createTable. Every query and write goes through that field. The select
 * methods re-run onCreate before reading, so tables and seed rows exist even after a del_ method
 * dropped a table.
 */
package milaDex.RoadEyes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class DBUtility extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "RoadEyes.sqlite";// database name. 
    /**
     * Raising this number makes the next open run onUpgrade, which drops all four tables and loses
     * their rows.
     */
    private static final int DATABASE_VERSION = 5;// database version. must >=1 
    private final String TABLE_Setting = "Settings";// table name.
    private final String TABLE_CCTV = "CCTVs";// table name.
    private final String TABLE_CAM = "CAMs";// table name.
    private final String TABLE_Car = "CAR";// table name.
    /**
     * createTable and the Create_ helpers read this field instead of a parameter, so it must be
     * set before they run.
     */
    public SQLiteDatabase db;
    

	public DBUtility(Context ctx){
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        // Asking for the writable database is what makes the framework call onCreate for a new
        // file or onUpgrade for an older version.
        db = this.getWritableDatabase();
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Setting the field first lets createTable work on the handle the framework passes in,
		// before the constructor has assigned it.
		this.db = db;
		createTable();
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop every table and recreate them, whatever the versions
        String sql = "DROP TABLE IF EXISTS `" + TABLE_Setting + "`";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS `" + TABLE_CCTV + "`";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS `" + TABLE_CAM + "`";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS `" + TABLE_Car + "`";
        db.execSQL(sql);
        this.db = db;
        createTable();
	}
	
	//------------------------------------------------------------------------------------------//
	
	private void createTable() {
		String sql = "";
		sql = "CREATE TABLE IF NOT EXISTS `" + TABLE_Setting + "` ";
		// This table has no key and the inserts here never set id, so duplicate Setting names are
		// possible; the seeding below checks before inserting.
		sql += "(`id` INTEGER, ";
		sql += "`Setting` VARCHAR, ";
		sql += "`Value` VARCHAR);";
        db.execSQL(sql);
        
        Create_CCTV_Table();
        Create_CAM_Table();
        Create_CAR_Table();
        
        // Each seed row is added only when no row with that name exists, so repeated runs from the
        // select methods keep stored values instead of resetting them to "0".
        Cursor cursor = db.query(TABLE_Setting, null, "Setting = 'CCTVVersion'", null, null, null, null);
        if(cursor.getCount() < 1){
        	ContentValues cv = new ContentValues();
        	cv.put("Setting", "CCTVVersion");
        	cv.put("Value", "0");
        	db.insert(TABLE_Setting, null, cv);
        }
        cursor.close();

        cursor = db.query(TABLE_Setting, null, "Setting = 'CAMVersion'", null, null, null, null);
        if(cursor.getCount() < 1){
        	ContentValues cv = new ContentValues();
        	cv.put("Setting", "CAMVersion");
        	cv.put("Value", "0");
        	db.insert(TABLE_Setting, null, cv);
        }
        cursor.close();

        cursor = db.query(TABLE_Setting, null, "Setting = 'CarManager'", null, null, null, null);
        if(cursor.getCount() < 1){
        	ContentValues cv = new ContentValues();
        	cv.put("Setting", "CarManager");
        	cv.put("Value", "0");
        	db.insert(TABLE_Setting, null, cv);
        }
        cursor.close();

	}
	
	private void Create_CCTV_Table(){
		// Column order fixes the indexes getAllCCTV reads: Type 1, Area 2, Location 3, Lat 4, Lon
		// 5, Url 6, Bear 7, VideoType 8.
		String sql = "CREATE TABLE IF NOT EXISTS `" + TABLE_CCTV + "`";
		sql += "(`id` INTEGER primary key autoincrement, ";
		sql += "`Type` INTEGER, ";
		sql += "`Area` VARCHAR, ";
		sql += "`Location` VARCHAR, ";
		sql += "`Lat` DOUBLE, ";
		sql += "`Lon` DOUBLE, ";
		sql += "`Url` VARCHAR, ";
		sql += "`Bear` FLOAT, ";
		sql += "`VideoType` INTEGER);";
		db.execSQL(sql);
	}
	private void Create_CAM_Table(){
		String sql = "CREATE TABLE IF NOT EXISTS `" + TABLE_CAM + "`";
		// Unlike CCTVs, id here is a plain column filled by the caller of insert_CAM, so nothing
		// stops repeats.
		sql += "(`id` INTEGER, ";
		sql += "`Location` VARCHAR, ";
		sql += "`Lat` DOUBLE, ";
		sql += "`Lon` DOUBLE, ";
        sql += "`Speed` INTEGER, ";
        sql += "`Bear` FLOAT, ";
        sql += "`Viaduct` VARCHAR, ";
        sql += "`RoadType` INTEGER);";
        db.execSQL(sql);
	}
	private void Create_CAR_Table(){
		String sql = "CREATE TABLE IF NOT EXISTS `" + TABLE_Car + "`";
		sql += "(`id` INTEGER, ";
		sql += "`Member` VARCHAR, ";
		sql += "`Name` VARCHAR, ";
		// Group is quoted because GROUP is an SQL keyword.
		sql += "`Group` VARCHAR, ";
		sql += "`Lat` DOUBLE, ";
		sql += "`Lon` DOUBLE, ";
		sql += "`Speed` INTEGER, ";
		sql += "`Bear` FLOAT);";
        db.execSQL(sql);
	}
	
	//------------------------------------------------------------------------------------------//
    
    public Cursor select_Setting() {
    	// Callers must close the returned cursor.
    	onCreate(db);
        return db.query(TABLE_Setting,null,null,null,null,null,null);
    }
    public Cursor select_CCTV() {
    	onCreate(db);
        return db.query(TABLE_CCTV,null,null,null,null,null,null);
    }
    public Cursor select_CAM() {
    	onCreate(db);
        return db.query(TABLE_CAM,null,null,null,null,null,null);
    }
    public void del_CCTVS(){
    	// Emptying works by dropping and recreating the table, so every CCTV row goes with it.
    	String sql = "DROP TABLE IF EXISTS `" + TABLE_CCTV + "`";
        db.execSQL(sql);
        Create_CCTV_Table();
    }
    /**
     * The arguments take longitude before latitude; each still lands in its own column.
     */
    public long insert_CCTV(int _Type, String _Area, String _Location, double _Lon, double _Lat, String _Url, float _Bear, int _VideoType) {
    	// Starts at 0 so a decoding failure returns 0, while a failed insert returns -1.
    	long row = 0;
		try {
	    	ContentValues cv = new ContentValues();
	        cv.put("Type", _Type);
	        // Area and Location are URL-decoded, so "North+Gate%21" is stored as "North Gate!"; a
	        // malformed escape throws, is caught, and no row is inserted.
	        cv.put("Area", URLDecoder.decode(_Area, "UTF-8"));
	        cv.put("Location", URLDecoder.decode(_Location, "UTF-8"));
	        cv.put("Lat", _Lat);
	        cv.put("Lon", _Lon);
	        cv.put("Url", _Url);
	        cv.put("Bear", _Bear);
	        cv.put("VideoType", _VideoType);
	        row = db.insert(TABLE_CCTV, null, cv);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
        return row;
    }
    public void del_CAMS(){
    	String sql = "DROP TABLE IF EXISTS `" + TABLE_CAM + "`";
        db.execSQL(sql);
        Create_CAM_Table();
    }
    public long insert_CAM(int _id, String _Where, double _Lon, double _Lat, int _Speed,String _Viaduct,int _RoadType) {
    	ContentValues cv = new ContentValues();
        cv.put("id", _id);
        cv.put("Location", _Where);
        cv.put("Lat", _Lat);
        cv.put("Lon", _Lon);
        cv.put("Speed", _Speed);
        // Bearing is not a parameter; every CAM row gets 0.
        cv.put("Bear", 0);
        cv.put("Viaduct", _Viaduct);
        cv.put("RoadType", _RoadType);
        return db.insert(TABLE_CAM, null, cv);
    }
    /**
     * where is raw SQL with no bound arguments and _key names the column; a null where changes
     * every Settings row.
     */
    public void update(String _key,String _value,String where) {
        ContentValues cv = new ContentValues();
        cv.put(_key,_value);
        db.update(TABLE_Setting,cv,where,null);
    }
    
    /**
     * A null where returns all rows; the caller closes the cursor.
     */
    public Cursor find_Setting(String where) {
        return db.query(TABLE_Setting,null,where,null,null,null,null);
    }
    
    public ArrayList<CCTV> getAllCCTV(){
    	ArrayList<CCTV> CCTVs = new ArrayList<CCTV>();
		Cursor cursor = select_CCTV();
		CCTV tmpCCTV;
		if(cursor.moveToFirst())
    	{
    		do
    		{
    			tmpCCTV = new CCTV();
    			// Index 0 (id) is skipped and Type goes into RoadType; Area "A" and Location "B"
    			// become Where "A B".
    			tmpCCTV.RoadType = cursor.getInt(1);
    			tmpCCTV.Where = cursor.getString(2)+" "+ cursor.getString(3);
    			// Lon sits at index 5 and Lat at index 4 in the CCTVs column order.
    			tmpCCTV.Longitude=cursor.getDouble(5);
    			tmpCCTV.Latitude=cursor.getDouble(4);
    			tmpCCTV.URL=cursor.getString(6);
    			tmpCCTV.Bearing = cursor.getFloat(7);
    			tmpCCTV.VideoType = cursor.getInt(8);
    			CCTVs.add(tmpCCTV);
    		}
    		while(cursor.moveToNext());
    	}
		cursor.close();
    	return CCTVs;
    }
    public ArrayList<CAM> getAllCAM(){
    	ArrayList<CAM> CAMs = new ArrayList<CAM>();
		Cursor cursor = select_CAM();
		CAM tmpCAM;
		if(cursor.moveToFirst())
    	{
    		do
    		{
    			tmpCAM = new CAM();
    			tmpCAM.id = cursor.getInt(0);
    			tmpCAM.Where = cursor.getString(1);
    			tmpCAM.Latitude = cursor.getDouble(2);
    			tmpCAM.Longitude = cursor.getDouble(3);
    			// Bear at index 5 is not read; viaduct is true only for "H" or "h", and a stored
    			// Viaduct must be non-null for equalsIgnoreCase to run.
    			tmpCAM.speed = cursor.getInt(4);
    			tmpCAM.viaduct = (cursor.getString(6).equalsIgnoreCase("H"));
    			tmpCAM.RoadType = cursor.getInt(7);
    			CAMs.add(tmpCAM);
    		}
    		while(cursor.moveToNext());
    	}
		cursor.close();
		return CAMs;
    }
    public String getSetting(String setting){
    	// The name is bound as an argument; String.valueOf turns a null name into the text "null".
    	Cursor cursor = db.query(TABLE_Setting, null, "Setting = ?", new String[]{String.valueOf(setting)}, null, null, null);
    	String mReturn = "";
        // Returns "" when no row matches; with duplicate names the first row's Value (index 2)
        // wins.
        if(cursor.getCount() > 0){
        	cursor.moveToFirst();
        	mReturn = cursor.getString(2);
        }
        cursor.close();
        return mReturn;
    }
    public void updateSetting(String setting,String value){
    	ContentValues cv = new ContentValues();
    	cv.put("Setting", setting);
    	cv.put("Value", value);
    	// Update-or-insert: every row with this name is rewritten, and a row is added only when
    	// none matched, so the first call for a name inserts and later calls update.
    	if(db.update(TABLE_Setting, cv, "Setting = ?", new String[]{String.valueOf(setting)})<1)
    		db.insert(TABLE_Setting, null, cv);
    }
    /**
     * These overloads store the value's String.valueOf text, e.g. 3.5f becomes "3.5" and true
     * becomes "true", which getSetting returns as text.
     */
    public void updateSetting(String setting,int value){
    	ContentValues cv = new ContentValues();
    	cv.put("Setting", setting);
    	cv.put("Value", String.valueOf(value));
    	if(db.update(TABLE_Setting, cv, "Setting = ?", new String[]{String.valueOf(setting)})<1)
    		db.insert(TABLE_Setting, null, cv);
    }
    public void updateSetting(String setting,long value){
    	ContentValues cv = new ContentValues();
    	cv.put("Setting", setting);
    	cv.put("Value", String.valueOf(value));
    	if(db.update(TABLE_Setting, cv, "Setting = ?", new String[]{String.valueOf(setting)})<1)
    		db.insert(TABLE_Setting, null, cv);
    }
    public void updateSetting(String setting,float value){
    	ContentValues cv = new ContentValues();
    	cv.put("Setting", setting);
    	cv.put("Value", String.valueOf(value));
    	if(db.update(TABLE_Setting, cv, "Setting = ?", new String[]{String.valueOf(setting)})<1)
    		db.insert(TABLE_Setting, null, cv);
    }
    public void updateSetting(String setting,boolean value){
    	ContentValues cv = new ContentValues();
    	cv.put("Setting", setting);
    	cv.put("Value", String.valueOf(value));
    	if(db.update(TABLE_Setting, cv, "Setting = ?", new String[]{String.valueOf(setting)})<1)
    		db.insert(TABLE_Setting, null, cv);
    }
}
