/*
 * Stores messages in one SQLite table and serves them through a content provider. The UriMatcher
 * gives code 1 for the whole table and code 2 for a single row. insert accepts only the table URI.
 * It Base64-encodes content, fills in missing timestamps and msgtag, broadcasts HeartTick, then
 * returns the new row's URI. query accepts only the table URI. update and delete accept both codes
 * and notify observers of the passed URI. All of them share mOpenHelper, which onCreate sets up.
 */
package net.velvatec.pipe;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class PipeProvider extends ContentProvider implements ContentProvider.PipeDataWriter<Cursor> {
	
	/**
	 * Filled in the static block below: "pipe" maps to 1 and "pipe/<digits>" maps to 2.
	 */
	private static final UriMatcher sUriMatcher;
	/**
	 * Maps each column name to itself. query installs it on the SQLiteQueryBuilder, which maps
	 * requested columns through it.
	 */
	private static HashMap<String, String> sPipeProjectionMap;
            
	
    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri,
                                String mimeType, Bundle opts, Cursor args) {
    }
    
	@Override
	public int delete(Uri uri, String where,
		String[] whereArgs) {
		// The database is opened before the URI is checked, so an unknown URI still opens it and
		// then throws.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		
		switch (sUriMatcher.match(uri)) {
			case 1: // 整个数据表
				count = db.delete(PipeDefine.TABLE_NAME, where, whereArgs);
			break;
		
			case 2: // 单条数据
				// UriMatcher's "#" only matches digits, so pipeId is numeric before it is joined
				// into the SQL.
				String pipeId = uri.getPathSegments().get(PipeDefine.PIPE_ID_PATH_POSITION);
				// For .../pipe/7 with where "status = 1", the clause becomes "_id = 7 AND (status
				// = 1)". whereArgs still bind only to placeholders in where.
				count = db.delete(PipeDefine.TABLE_NAME, "_id = " + pipeId // 条件语句：_id = pipeId
					+ (where != null ? " AND (" + where + ')' : ""),
					whereArgs);
				break;
		
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Observers of uri are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
		}

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is ever reported.
        return null;
    }
    
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		
		// A single-row URI such as pipe/5 gives code 2 and is rejected here.
		if (sUriMatcher.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		ContentValues values;
		if (initialValues != null) {
			// The puts below change this copy, not the caller's ContentValues.
			values = new ContentValues(initialValues);
			} 
		else {
			values = new ContentValues();
			}

		// 消息内容 Base64 编码
		if (values.containsKey("content")) {
			// The string is stored as Base64 of its bytes in the platform default charset. NO_WRAP
			// keeps line breaks out, so readers must decode the value.
			String raw_content = values.getAsString("content");
			values.put("content",Base64.encodeToString(raw_content.getBytes(), Base64.NO_WRAP));
		}
	
		// The default fields below share this one value. When all of them are defaulted,
		// time_create, time_execute and send_order are equal.
		Long now = System.currentTimeMillis();
		
		// 创建时间
		if (values.containsKey("time_create") == false) {
			values.put("time_create", now);
			}

		// 执行时间
		if (values.containsKey("time_execute") == false) {
			values.put("time_execute", now);
			}
		
		// 到期时间（创建时间+31x24x60x60x1000 = 创建时间+31天）
		if (values.containsKey("time_expire") == false) {
			// 31 * 24 * 60 * 60 * 1000 = 2,678,400,000 ms. The L suffix keeps the product a long,
			// because this value is larger than the int maximum of 2,147,483,647.
			values.put("time_expire", now + 31L * 24 * 60 * 60 * 1000); // 保存31天的消息
			}
		
		// 发送顺序号（同时是创建顺序号）
		if (values.containsKey("send_order") == false) {
			values.put("send_order", now);
			}

		// 本地消息标签
		if (values.containsKey("msgtag") == false) {
			// This runs after Base64 encoding and after time_create is defaulted. The hash
			// therefore covers the encoded content and the millisecond value as text, concatenated
			// with to_who.
			values.put("msgtag", getMD5(
				values.getAsString("to_who")+
				values.getAsString("content")+
				values.getAsString("time_create"))); // 以 to_who, content, time_create 为基准值
			}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure.
		long rowId = db.insert(PipeDefine.TABLE_NAME, null, values); // 返回插入的行ID（就是_ID）
		
		Intent tick = new Intent("net.velvatec.pipe.HeartTick");
		// The broadcast goes out before rowId is checked, so it is sent whether or not the row was
		// stored.
		getContext().sendBroadcast(tick);//发送心跳广播
				
		if (rowId > 0) { // 若行ID正常
			Uri pipeUri = ContentUris.withAppendedId(PipeDefine.CONTENT_ID_URI_BASE, rowId); // 补全URI（PipeDefine.CONTENT_ID_URI_BASE 带着 _id）
			getContext().getContentResolver().notifyChange(pipeUri, null);
			return pipeUri;
			}

		throw new SQLException("Failed to insert row into " + uri);  //抛出错误信息
		}

	@Override
	public boolean onCreate() {
		// Only the helper is built here. The database file is opened on the first
		// getWritableDatabase or getReadableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
		}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(PipeDefine.TABLE_NAME);

		switch (sUriMatcher.match(uri)) {
			case 1:	// 整个数据表
				// Only code 1 reaches this point. A single-row URI falls to default and throws.
				qb.setProjectionMap(sPipeProjectionMap);
				break;
		
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	
		// If no sort order is specified use the default
		String orderBy;
		// Both null and "" fall back to send_order DESC.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = PipeDefine.DEFAULT_SORT_ORDER;
			} 
		else {
			orderBy = sortOrder;
			}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// No GROUP BY or HAVING is used, and the caller's selection is passed through as given.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	
		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
		
		}

	@Override
	public int update(Uri uri, ContentValues initialValues, // 更新（而不是升级）数据库数据
		String selection, String[] selectionArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		String finalWhere;

		switch (sUriMatcher.match(uri)) {
			case 1:
				// The whole-table case leaves initialValues untouched, so any column can be
				// changed here.
				count = db.update(PipeDefine.TABLE_NAME, initialValues, selection,selectionArgs);
				break;

			case 2:
				// The path segment is numeric, because "#" in the matcher only accepts digits.
				String pipeId = uri.getPathSegments().get(PipeDefine.PIPE_ID_PATH_POSITION);
				
				// 组合 WHERE 语句
				finalWhere = "_id = " + pipeId; // 这里写UPDATE和UPDATE后的条件 _id = xxxx
				// For pipe/7 with selection "status = 0", the WHERE is "_id = 7 AND (status = 0)".
				if (selection != null) {
					finalWhere = finalWhere + " AND (" + selection + ")"; // 这里继续加上 UPDATE 前的输入条件，先 _id = xxxx 再 where 's ...
					}
		
				// 排除新的数据中不允许修改的列
				initialValues.remove("_id");
				initialValues.remove("dir");
				initialValues.remove("type");
				initialValues.remove("to_who");
				initialValues.remove("to_device");
				initialValues.remove("content");
				initialValues.remove("time_create");
				initialValues.remove("time_execute");
				initialValues.remove("time_expire");
				initialValues.remove("from_who");
				initialValues.remove("from_device");
				initialValues.remove("send_order");
				initialValues.remove("md5");
				initialValues.remove("msgtag");
				
				// The removals above change the caller's ContentValues in place. Of the table's
				// columns, only status can still be updated through a single-row URI.
				count = db.update(
					PipeDefine.TABLE_NAME,
					initialValues,
					finalWhere,
					selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

		// Observers of uri are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
		
	/**
	 * Owns the schema. onCreate runs when the file does not exist yet. onUpgrade runs when the
	 * stored version is below DATABASE_VERSION.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

			DatabaseHelper(Context context) {
				super(context, PipeDefine.DATABASE_NAME, null, PipeDefine.DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				// A datetime declared type gets SQLite NUMERIC affinity, so the millisecond longs
				// that insert writes are kept as integers.
				db.execSQL("CREATE TABLE " + PipeDefine.TABLE_NAME + " ("
					+ "_id" + " INTEGER PRIMARY KEY,"
					+ "dir" + " INTEGER DEFAULT 0,"
					+ "status" + " INTEGER DEFAULT 0,"
					+ "type" + " TEXT DEFAULT 'tick',"
					+ "to_who" +  " TEXT DEFAULT 'UNKNOW',"
					+ "to_device" +  " TEXT DEFAULT '',"
					+ "content" + " TEXT DEFAULT '',"
					+ "time_create" + " datetime,"
					+ "time_execute" + " datetime,"
					+ "time_expire" + " datetime,"
					+ "send_order" + " datetime,"
					+ "from_who" + " TEXT DEFAULT '',"
					+ "from_device" + " TEXT DEFAULT '',"
					+ "msgtag" + " TEXT DEFAULT '',"
					+ "md5" + " TEXT DEFAULT ''"					
					+ ");");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

				db.execSQL("DROP TABLE IF EXISTS " + PipeDefine.TABLE_NAME); // 删除表后无法再通过update恢复其中的数据，只能 onCreate() 恢复为空库
				// The same statement as a fresh install is reused, so the rebuilt table is empty
				// whatever oldVersion was.
				onCreate(db);
				}
			}

	/**
	 * Set in onCreate. Each query, insert, update and delete gets its database through it.
	 */
	private DatabaseHelper mOpenHelper;

	static {
		// With NO_MATCH, any other URI matches as -1 and reaches the default branches, which
		// throw.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(PipeDefine.AUTHORITY, "pipe", 1);
		sUriMatcher.addURI(PipeDefine.AUTHORITY, "pipe/#", 2);

		sPipeProjectionMap = new HashMap<String, String>();
		sPipeProjectionMap.put("_id", "_id");
		sPipeProjectionMap.put("dir", "dir");
		sPipeProjectionMap.put("status", "status");
		sPipeProjectionMap.put("type", "type");
		sPipeProjectionMap.put("to_who", "to_who");
		sPipeProjectionMap.put("to_device", "to_device");
		sPipeProjectionMap.put("content", "content");
		sPipeProjectionMap.put("time_create", "time_create");
		sPipeProjectionMap.put("time_execute", "time_execute");
		sPipeProjectionMap.put("time_expire", "time_expire");
		sPipeProjectionMap.put("send_order", "send_order");
		sPipeProjectionMap.put("from_who", "from_who");
		sPipeProjectionMap.put("from_device", "from_device");
		sPipeProjectionMap.put("md5", "md5");
		sPipeProjectionMap.put("msgtag", "msgtag");
	}

    /**
     * Returns the MD5 of the input's default-charset bytes as 32 lowercase hex characters. If MD5
     * is unavailable, getInstance throws before anything is appended, so the result is "".
     */
    public static String getMD5(String input){
		String result = "";
		    try {
		        MessageDigest md = MessageDigest.getInstance("MD5");
		        md.update(input.getBytes());
		        byte[] b = md.digest();
		        for(int i=0;i<b.length;i++){
		            // Masking with 0xFF turns a byte such as -1 into 255, giving "ff" instead of
		            // "ffffffff". A value such as 10 gives "a", which is padded to "0a" so every
		            // byte takes two characters.
		            String c = Integer.toHexString(b[i]&0xFF);
		            if(c.length()==1){
		            	result += "0"+c;
		            }else{
		            	result += c;
		            }
		            }
		        
		        } catch (NoSuchAlgorithmException e) {
		        }
		        
		    return result;    
		}
 
}
