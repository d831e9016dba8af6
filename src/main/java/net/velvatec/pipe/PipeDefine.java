/*
 * Holds shared constants: the provider authority, the URIs built from it, database and table
 * settings, the default sort order and timing values in seconds.
 */
package net.velvatec.pipe;

import android.net.Uri;

public class PipeDefine {
	
	/* 常量定义，作用同 android.provider.BaseColumns 和
	 * android.provider.Contacts等类
	 */
	public static final String AUTHORITY = "net.velvatec.pipe"; // provider 名字，不能与其它provider重复
	public static final String SCHEME = "content://"; // URI 基址
	public static final String PATH_PIPE = "/pipe"; // URI 第二级域名
	public static final String PATH_PIPE_ID = "/pipe/"; // URI 第三级域名
    public static final Uri CONTENT_URI =  // SQL关键词 URI（即URI基址）
    		Uri.parse(SCHEME + AUTHORITY + PATH_PIPE);
    public static final Uri CONTENT_ID_URI_BASE  // SQL关键词+数据ID 基本URI（到第三级域名+"/"为止，再加上ID（数据表主键）就组成一个URI）
    		= Uri.parse(SCHEME + AUTHORITY + PATH_PIPE_ID);  
    public static final int PIPE_ID_PATH_POSITION = 1; // ID所在的URI位置，由上面的第三级域名位置决定，此位置也是 getPathSegments() 的数组编号
        
    public static final String DATABASE_NAME = "pipe.db";
    public static final String TABLE_NAME = "pipe";
    /**
     * Any rise in this value makes DatabaseHelper.onUpgrade drop the table and create it again.
     */
    public static final int DATABASE_VERSION = 14;  // 升级数据库版本号+1
    
    /**
     * insert defaults send_order to the current millisecond time, so this order lists the newest
     * messages first.
     */
    public static final String DEFAULT_SORT_ORDER = "send_order DESC";
    
    public static final int SOCKET_TIMEOUT_SECOND = 60 * 7; //Socket超时等待秒数
	public static final int THREAD_DELAY_SECOND = 5;
	public static final int HEART_TICK_SECOND = 60 * 3;	
}
