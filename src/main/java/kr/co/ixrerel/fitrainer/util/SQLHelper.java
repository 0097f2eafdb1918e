/*
 * Keeps a local SQLite database of aerobics and food history. One shared instance is set by
 * createInstance and read through getInstance. onCreate builds both tables with created_at
 * indexes, and any version change drops and rebuilds them, discarding stored rows. Inserts stamp
 * rows with the current local time as text; getFoodHistory returns the 100 newest food rows as
 * FoodData objects.
 */
package kr.co.ixrerel.fitrainer.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.datatype.FoodData;

public class SQLHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 7;
	private static final String DB_NAME = "fitrainer_db";
	/**
	 * Stays null until createInstance runs, so getInstance returns null before that.
	 */
	private static SQLHelper instance;

	public static SQLHelper getInstance() {
		return instance;
	}

	/**
	 * Each call replaces any earlier instance.
	 */
	public static void createInstance(Context context) {
		instance = new SQLHelper(context);
	}

	public SQLHelper(Context context) {
		// A change to DB_VERSION makes the platform call onUpgrade on the next open.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// create tables
		StringBuffer CREATE_AEROBICS_TABLE = new StringBuffer();
		CREATE_AEROBICS_TABLE.append("CREATE TABLE history_aerobics( ");
		// id is the primary key, so a second row with the same id makes insert return -1.
		CREATE_AEROBICS_TABLE.append("id TEXT PRIMARY KEY ");
		CREATE_AEROBICS_TABLE.append(",idx TEXT");
		CREATE_AEROBICS_TABLE.append(",name TEXT");
		CREATE_AEROBICS_TABLE.append(",calorie INTEGER");
		CREATE_AEROBICS_TABLE.append(",mins INTEGER");
		CREATE_AEROBICS_TABLE.append(",created_at DATE ");
		CREATE_AEROBICS_TABLE.append(");");

		// create indexes
		StringBuffer CREATE_AEROBICS_INDEX = new StringBuffer();
		CREATE_AEROBICS_INDEX.append("CREATE INDEX idx_history_aerobics ON history_aerobics (created_at);");

		// create tables
		StringBuffer CREATE_FOOD_TABLE = new StringBuffer();
		CREATE_FOOD_TABLE.append("CREATE TABLE history_food( ");
		// The autoincrement key lets one food id repeat; the column order here fixes the indexes
		// that getFoodHistory reads.
		CREATE_FOOD_TABLE.append("seq_id INTEGER PRIMARY KEY AUTOINCREMENT");
		CREATE_FOOD_TABLE.append(",id TEXT");
		CREATE_FOOD_TABLE.append(",name TEXT");
		CREATE_FOOD_TABLE.append(",calorie INTEGER");
		CREATE_FOOD_TABLE.append(",serving REAL");
		CREATE_FOOD_TABLE.append(",serving_unit TEXT");
		CREATE_FOOD_TABLE.append(",capacity REAL");
		CREATE_FOOD_TABLE.append(",cap_unit TEXT");
		CREATE_FOOD_TABLE.append(",carbohydrate REAL");
		CREATE_FOOD_TABLE.append(",protein REAL");
		CREATE_FOOD_TABLE.append(",fat REAL");
		CREATE_FOOD_TABLE.append(",sodium REAL");
		CREATE_FOOD_TABLE.append(",created_at DATE ");
		CREATE_FOOD_TABLE.append(");");

		// create indexes
		StringBuffer CREATE_FOOD_INDEX = new StringBuffer();
		CREATE_FOOD_INDEX.append("CREATE INDEX idx_history_food ON history_food (created_at);");

		// All four statements share one transaction: if one throws, setTransactionSuccessful is
		// skipped and endTransaction rolls everything back, while the exception is only printed.
		db.beginTransaction();
		try {
			db.execSQL(CREATE_AEROBICS_TABLE.toString());
			db.execSQL(CREATE_AEROBICS_INDEX.toString());
			db.execSQL(CREATE_FOOD_TABLE.toString());
			db.execSQL(CREATE_FOOD_INDEX.toString());
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops both tables whatever the old and new versions are, so every upgrade loses all
		// history.
		db.execSQL("DROP TABLE IF EXISTS history_aerobics");
		db.execSQL("DROP TABLE IF EXISTS history_food");
		onCreate(db);
	}

	private String getStringFromDate(Date date) {
		// Zero-padded fields make these strings sort as text in time order, which ORDER BY
		// created_at depends on.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return dateFormat.format(date);
	}

	public boolean insertAerobicsHistory(AerobicsData data) {
		StringBuffer sqlStr;

		sqlStr = new StringBuffer();
		sqlStr.append("SELECT * FROM history_aerobics WHERE idx=?");

		SQLiteDatabase rdb = getReadableDatabase();
		// The duplicate check matches idx, not the id primary key.
		Cursor cursor = rdb.rawQuery(sqlStr.toString(), new String[] {String.valueOf(data.idx)});
		cursor.moveToFirst();

		// Returns false without writing when any row already has this idx.
		if (cursor.getCount() > 0) {
			Log.d("already exist in database");
			cursor.close();
			return false;
		}
		cursor.close();

		ContentValues values = new ContentValues();
		values.put("id", data.id);
		values.put("idx", data.idx);
		values.put("name", data.name);
		values.put("calorie", data.kcal);
		values.put("mins", data.time);
		values.put("created_at", getStringFromDate(new Date()));

		SQLiteDatabase wdb = getWritableDatabase();
		long res = wdb.insert("history_aerobics", null, values);
		// Returns true unless insert reported failure with -1.
		wdb.close();

		return (res != -1);
	}

	/**
	 * No duplicate check: each call adds a new row with a fresh seq_id.
	 */
	public boolean insertFoodHistory(FoodData data) {
		ContentValues values = new ContentValues();
		values.put("id", data.id);
		values.put("name", data.name);
		values.put("calorie", data.calorie);
		values.put("serving", data.serving);
		values.put("serving_unit", data.servingUnit);
		values.put("capacity", data.capacity);
		values.put("cap_unit", data.capUnit);
		values.put("carbohydrate", data.carbohydrate);
		values.put("protein", data.protein);
		values.put("fat", data.fat);
		values.put("sodium", data.sodium);
		values.put("created_at", getStringFromDate(new Date()));

		SQLiteDatabase wdb = getWritableDatabase();
		long res = wdb.insert("history_food", null, values);
		wdb.close();

		return (res != -1);
	}

	public ArrayList<FoodData> getFoodHistory() {
		ArrayList<FoodData> data = new ArrayList<FoodData>();

		StringBuffer sqlStr = new StringBuffer();
		// Newest first, at most 100 rows.
		sqlStr.append("SELECT * FROM history_food ORDER BY created_at DESC LIMIT 100");

		SQLiteDatabase rdb = getReadableDatabase();
		Cursor cursor = rdb.rawQuery(sqlStr.toString(), null);
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
		}

		// Indexes follow onCreate's column order: 0 (seq_id) is skipped, 1 to 11 run from id to
		// sodium, and 12 (created_at) is not read.
		for (int i = 0; i < cursor.getCount(); i++) {
			String id = cursor.getString(1);
			String name = cursor.getString(2);
			int kcal = cursor.getInt(3);
			double serving = cursor.getDouble(4);
			String servingUnit = cursor.getString(5);
			double capacity = cursor.getDouble(6);
			String capUnit = cursor.getString(7);
			double carbohydrate = cursor.getDouble(8);
			double protein = cursor.getDouble(9);
			double fat = cursor.getDouble(10);
			double sodium = cursor.getDouble(11);

			data.add(new FoodData(id, name, kcal, serving, servingUnit, capacity, capUnit, carbohydrate, protein, fat,
					sodium));
			cursor.moveToNext();
		}

		cursor.close();
		rdb.close();

		return data;
	}
}
