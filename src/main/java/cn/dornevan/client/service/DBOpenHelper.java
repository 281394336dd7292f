/*
 * SQLite helper for the app's local database, holding a download log table plus category, friend,
 * company, exhibition and product tables. SQLiteOpenHelper calls onCreate when the database file
 * is first made, and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package cn.dornevan.client.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "linshangD.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops every table and so
	 * deletes all local data.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 文件下载
		db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, downlength INTEGER)");
		// 类目
		db.execSQL("create table ls_category(ls_id integer primary key autoincrement, name varchar(255))");

		// 好友分类
		db.execSQL("create table ls_user_friend_category(ls_id integer primary key autoincrement, real_id integer, "
				+ " name varchar(255))");
		// 好友
		db.execSQL("create table ls_user_friend(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer, path varchar(100),"
				+ " remark varchar(255), site varchar(100))");

		// 公司
		db.execSQL("create table ls_company(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer)");
		// 公司详情
		db.execSQL("create table ls_company_detail(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer,"
				+ "mainproduct varchar(255), linkman varchar(255), phone varchar(100), "
				+ " mobile varchar(100), fax varchar(100), address varchar(100), info varchar(255), distance varchar(20), division varchar(50),"
				+ " website varchar(100), latitude varchar(50), longtitude varchar(50),approve1 varchar(50),approve2 varchar(50),approve3 varchar(50))");

		// 展会
		db.execSQL("create table ls_exhibition(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer)");
		// 产品
		db.execSQL("create table ls_product(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 文件下载
		db.execSQL("DROP TABLE IF EXISTS filedownlog");
		// 类目
		db.execSQL("DROP TABLE IF EXISTS ls_category");
		// 好友分类
		db.execSQL("DROP TABLE IF EXISTS ls_user_friend_category");
		// 好友
		db.execSQL("DROP TABLE IF EXISTS ls_user_friend");
		// 公司
		db.execSQL("DROP TABLE IF EXISTS ls_company");
		// 公司详情
		db.execSQL("DROP TABLE IF EXISTS ls_company_detail");
		// 展会
		db.execSQL("DROP TABLE IF EXISTS ls_exhibition");
		// 产品
		db.execSQL("DROP TABLE IF EXISTS ls_product");

		// Recreates the schema after the drops. A table added to onCreate needs a matching DROP
		// above, or this call fails on it.
		onCreate(db);
	}
}
