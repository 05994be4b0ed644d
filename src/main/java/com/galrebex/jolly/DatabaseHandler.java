/*
 * Keeps the app's local data in an SQLite database with seven tables (students, schools, notices,
 * attendances, messages, locations and ids), and keeps stop lists and route IDs in a private
 * SharedPreferences file. Notice, attendance, message and location rows are keyed by a composite
 * id "<item id>|<student id>", and the readers split on "|" to get the item ID back. InsertStudent
 * has to run before the UpdateLatest methods for a session, because it creates the ids row that
 * those methods update and the GetLatest methods read. Schema changes go through the Patch array,
 * which onUpgrade applies forward and onDowngrade reverts backward. A target version of 5 or lower
 * drops and recreates every table instead.
 */
package com.galrebex.jolly;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.galrebex.jolly.Models.Attendance;
import com.galrebex.jolly.Models.Location;
import com.galrebex.jolly.Models.Message;
import com.galrebex.jolly.Models.Notice;
import com.galrebex.jolly.Models.School;
import com.galrebex.jolly.Models.Student;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

//This class handles the local storage of students, schools, notices, attendances, messages and locations

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade, and
	 * each step from version i to i+1 runs PATCHES[i], so a new version needs a matching entry at
	 * index DATABASE_VERSION - 1.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "galrebex.db";
	/**
	 * Kept only for the SharedPreferences calls. The database itself is reached through the
	 * helper's getReadableDatabase and getWritableDatabase.
	 */
	private Context context;

	/**
	 * Passes DATABASE_NAME and DATABASE_VERSION to the helper whatever name and version are given,
	 * so this behaves like the one-argument constructor except for the cursor factory.
	 */
	public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
		this.context = context;
	}

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * One schema step. apply moves the database from version i to i+1 and revert moves it back
	 * from i+1 to i, where i is the patch's index in PATCHES.
	 */
	private interface Patch {
		void apply(final SQLiteDatabase db);
		void revert(final SQLiteDatabase db);
	}

	/**
	 * Filler for the versions before 5, so indexes 0 to 4 line up with version numbers and looping
	 * over them changes nothing.
	 */
	private static final Patch EMPTY_PATCH = new Patch() {
		public void apply(final SQLiteDatabase db) {}
		public void revert(final SQLiteDatabase db) {}
	};

	// Database changes from database version 5 onwards are written here.
	private static final Patch[] PATCHES = new Patch[] {
			EMPTY_PATCH, //0
			EMPTY_PATCH, //1
			EMPTY_PATCH, //2
			EMPTY_PATCH, //3
			EMPTY_PATCH, //4
			new Patch() { //5
				// Scratch SQL text shared by apply and revert. It is reassigned before each use.
				String query;
				// Existing rows get is_synced from the default "1", so after the upgrade
				// GetNotices and GetAllMessages read them as synced (getInt gives 1). Notices and
				// messages stored later carry their own value from the insert methods.
				public void apply(final SQLiteDatabase db) {
					query = "ALTER TABLE notices ADD COLUMN is_synced DEFAULT \"1\";";
					db.execSQL(query);

					query = "ALTER TABLE messages ADD COLUMN is_synced DEFAULT \"1\";";
					db.execSQL(query);
				}
				// Takes the notices and messages tables back to their version-5 columns. It copies
				// every column except is_synced into a temp table, drops the old table and renames
				// the copy, so the synced flags are lost on downgrade.
				public void revert(final SQLiteDatabase db) {
					// onDowngrade already runs inside a transaction, and execSQL runs one statement a
					// call, so the statements below are run one by one.
					query =
							"CREATE TABLE temp_notices (" +
									"id VARCHAR PRIMARY KEY," +
									" student_id VARCHAR," +
									" title VARCHAR," +
									" content VARCHAR," +
									" date VARCHAR," +
									" url VARCHAR); " +

									"INSERT INTO temp_notices " +
									"SELECT id, student_id, title, content, date, url " +
									"FROM notices; " +

									"DROP TABLE notices; " +

									"ALTER TABLE temp_notices " +
									"RENAME TO notices; " +

							"CREATE TABLE temp_messages (" +
									"id VARCHAR PRIMARY KEY," +
									"student_id VARCHAR," +
									"type VARCHAR," +
									"contact VARCHAR," +
									"content VARCHAR," +
									"date VARCHAR); " +

									"INSERT INTO temp_messages " +
									"SELECT id, student_id, type, contact, content, date " +
									"FROM messages; " +

									"DROP TABLE messages; " +

									"ALTER TABLE temp_messages " +
									"RENAME TO messages; ";
					// The text ends with "; ", but String.split drops trailing empty pieces, so
					// execSQL gets exactly the eight statements and no empty one.
					for (String statement : query.split("; "))
						db.execSQL(statement);
				}
			}
	};

	//Creates database
	@Override
	public void onCreate(SQLiteDatabase db) {
		//calls execSQL, a way to send SQL commands to the database
		String query = "CREATE TABLE students (" +
				"id VARCHAR PRIMARY KEY," +
				" name VARCHAR," +
				" address VARCHAR," +
				" extras VARCHAR," +
				" school_id VARCHAR," +
				" url VARCHAR);";
		// A student's own id is the primary key. The same value is used as session_id in ids and
		// as student_id in every child table.
		db.execSQL(query);

		query = "CREATE TABLE schools (" +
				"id VARCHAR PRIMARY KEY," +
				" student_id VARCHAR," +
				" name VARCHAR," +
				" address VARCHAR," +
				" extras VARCHAR," +
				" url VARCHAR);";
		db.execSQL(query);

		// is_synced holds 1 or 0 from Notice.getRead() and is read back with getInt(...) == 1. The
		// date column is matched as text in the "yyyy MM dd" form used by the date queries below.
		query = "CREATE TABLE notices (" +
				"id VARCHAR PRIMARY KEY," +
				" student_id VARCHAR," +
				" title VARCHAR," +
				" content VARCHAR," +
				" date VARCHAR," +
				" is_synced INTEGER," +
				" url VARCHAR);";
		db.execSQL(query);

		query = "CREATE TABLE attendances (" +
				"id VARCHAR PRIMARY KEY," +
				" student_id VARCHAR," +
				" date VARCHAR," +
				" is_synced INTEGER," + //Android SQLite does not support boolean
				" is_present VARCHAR);"; //Android SQLite does not support boolean
		// is_present is stored as the text "true" or "false", not 0/1, so readers compare strings.
		db.execSQL(query);

		query = "CREATE TABLE messages (" +
				"id VARCHAR PRIMARY KEY," +
				"student_id VARCHAR," +
				"type VARCHAR," +
				"contact VARCHAR," +
				"content VARCHAR," +
				"is_synced INTEGER, " +
				"date VARCHAR);";

		db.execSQL(query);

		query = "CREATE TABLE locations (" +
				"id VARCHAR PRIMARY KEY," +
				"student_id VARCHAR," +
				"location VARCHAR," +
				"latitude VARCHAR," +
				"longitude VARCHAR," +
				"time VARCHAR," +
				"date VARCHAR);";
		db.execSQL(query);

		// One row per session, holding the last notice, attendance and message IDs seen.
		// session_id is the primary key, so a session has at most one row here.
		query = "CREATE TABLE ids (" +
				"notice_id VARCHAR," +
				"attendance_id VARCHAR," +
				"message_id VARCHAR," +
				"session_id VARCHAR PRIMARY KEY);";
		db.execSQL(query);
	}

	//Upgrades database with the commands of executed patches from PATCHES[]
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only used by the drop-and-recreate branch.
		String query;
		//If the new version is greater than 5, execute patches
		if (newVersion > 5) {
			// Applies patches from index oldVersion up to newVersion - 1. Going from 5 to 6 only
			// PATCHES[5] runs, adding is_synced to notices and messages.
			for (int i = oldVersion; i < newVersion; i++) {
				// Starting at oldVersion means a database already at version 5 skips the empty
				// patches. One coming from an older version runs EMPTY_PATCH entries up to index 4
				// before PATCHES[5].
				PATCHES[i].apply(db);
			}
		//If not, recreate the database
		} else {
			// This branch deletes every stored row in all seven tables, not only the changed ones.
			// It is reached from onDowngrade when the target is below 5, as well as on an upgrade
			// to 5 or lower.
			query = "DROP TABLE IF EXISTS students";
			db.execSQL(query);

			query = "DROP TABLE IF EXISTS schools";
			db.execSQL(query);

			query = "DROP TABLE IF EXISTS notices";
			db.execSQL(query);

			query = "DROP TABLE IF EXISTS attendances";
			db.execSQL(query);

			query = "DROP TABLE IF EXISTS messages";
			db.execSQL(query);

			query = "DROP TABLE IF EXISTS locations";
			db.execSQL(query);

			query = "DROP TABLE IF EXISTS ids";
			db.execSQL(query);

			onCreate(db);
		}
	}

	//Downgrades database with the commands of reverted patches from PATCHES[]
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//If the new version is at least 5, revert patches
		if (newVersion >= 5) {
			// Walks down one version at a time, undoing the patch that produced each version. For
			// example, 6 to 5 gives a single pass with i = 6, which reverts PATCHES[5].
			for (int i = oldVersion; i > newVersion; i--) {
				PATCHES[i - 1].revert(db);
			}
		//If not, recreate the database
		} else {
			// Reuses onUpgrade's else branch, because newVersion is below 5 and so not above 5.
			// Every table is dropped and recreated empty at the current schema.
			onUpgrade(db, oldVersion, newVersion);
		}
	}

	//Write latest notice ID to database
	public void UpdateLatestNotice(String session_id, String notice_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query =	"UPDATE ids SET " +
				"notice_id=? " +
				"WHERE session_id=?;";
		// UPDATE only changes an existing row. If InsertStudent has not created the ids row for
		// this session_id, nothing is written and nothing is reported.
		db.execSQL(query, new Object[] { notice_id, session_id });
	}

	//Write latest attendance ID to database
	public void UpdateLatestAttendance(String session_id, String attendance_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query =	"UPDATE ids SET " +
				"attendance_id=? " +
				"WHERE session_id=?;";
		// Like UpdateLatestNotice, this silently does nothing when no ids row exists for the
		// session.
		db.execSQL(query, new Object[] { attendance_id, session_id });
	}

	//Write latest message ID to database
	public void UpdateLatestMessage(String session_id, String message_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query =	"UPDATE ids SET " +
				"message_id=? " +
				"WHERE session_id=?;";
		// Like UpdateLatestNotice, this silently does nothing when no ids row exists for the
		// session.
		db.execSQL(query, new Object[] { message_id, session_id });
	}

	//Insert Student into students table and add the student to the latest ID table in ids table
	public void InsertStudent(Student student) {
		// extras is flattened to one string by Utils.GetStringFromMap. GetStudent and
		// GetAllStudents turn it back with Utils.GetMapFromString.
		ContentValues values = new ContentValues();
		values.put("id", student.getID());
		values.put("name", student.getName());
		values.put("address", student.getAddress());
		values.put("school_id", student.getSchoolID());
		values.put("url", student.getUrl());
		values.put("extras", Utils.GetStringFromMap(student.getStudentExtras()));

		// Seeds the ids row with empty notice and attendance IDs. message_id is not put, so it
		// stays NULL until UpdateLatestMessage writes it, and GetLatestMessage returns null until
		// then.
		ContentValues idValues = new ContentValues();
		idValues.put("notice_id", "");
		idValues.put("attendance_id", "");
		idValues.put("session_id", student.getID());

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// The student row is replaced on a repeated ID, and this runs first so it is updated
			// even when the ids insert below fails.
			db.insertWithOnConflict("students", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			// On a repeated session_id the primary key rejects the row and the exception is caught
			// below. Re-inserting a known student therefore keeps its stored latest IDs instead of
			// resetting them to empty.
			db.insertOrThrow("ids", null, idValues);
		} catch (SQLiteConstraintException e) {
			Utils.showLog(getClass(), e.toString());
		}
		db.close();
	}

	//Insert School into schools table linked to the Student ID of the child
	public void InsertSchool(School school) {
		ContentValues values = new ContentValues();
		// Keyed as "<student id>|<school id>", the reverse order from the other tables. This lets
		// the same school be stored once per student, and it is why GetSchool takes split index 1.
		values.put("id", school.getStudentID() + "|" + school.getID());
		values.put("student_id", school.getStudentID());
		values.put("name", school.getName());
		values.put("address", school.getAddress());
		values.put("url", school.getUrl());
		values.put("extras", Utils.GetStringFromMap(school.getSchoolExtras()));

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.insertWithOnConflict("schools", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteConstraintException e) {
			Utils.showLog(getClass(), e.toString());
		}
		db.close();
	}

	//Insert a List of Notices into the notices table
	public void InsertNotices(List<Notice> notices) {
		// Opens the database once for the whole list. A row whose composite id already exists is
		// logged and skipped while the rest are still inserted.
		SQLiteDatabase db = this.getWritableDatabase();
		for (Notice notice : notices) {
			ContentValues values = new ContentValues();
			values.put("id", notice.getID() + "|" + notice.getStudentID());
			values.put("student_id", notice.getStudentID());
			values.put("title", notice.getTitle());
			values.put("content", notice.getContent());
			values.put("date", notice.getDate());
			values.put("is_synced", notice.getRead() ? 1 : 0);
			values.put("url", notice.getUrl());

			try {
				// insertOrThrow keeps the existing row on a duplicate, so a batch never overwrites
				// a stored notice. InsertNotice, by contrast, replaces it.
				db.insertOrThrow("notices", null, values);
			} catch (SQLiteConstraintException e) {
				Utils.showLog(getClass(), e.toString());
			}
		}
		db.close();
	}

	//Insert a single Notices into the notices table
	public void InsertNotice(Notice notice) {
		SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("id", notice.getID() + "|" + notice.getStudentID());
			values.put("student_id", notice.getStudentID());
			values.put("title", notice.getTitle());
			values.put("content", notice.getContent());
			values.put("date", notice.getDate());
			values.put("is_synced", notice.getRead() ? 1 : 0);
			values.put("url", notice.getUrl());

			try {
				// CONFLICT_REPLACE overwrites a stored notice with the same "<id>|<student id>",
				// so it is the way to change is_synced or content for one notice.
				db.insertWithOnConflict("notices", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (SQLiteConstraintException e) {
				Utils.showLog(getClass(), e.toString());
			}
		db.close();
	}

	//Insert a List of Attendances into the attendances table
	public void InsertAttendances(List<Attendance> attendances) {
		SQLiteDatabase db = this.getWritableDatabase();
		for (Attendance attendance : attendances) {
			ContentValues values = new ContentValues();
			// attendances has an is_synced column but it is not set here, so the column stays NULL
			// for these rows.
			values.put("id", attendance.getID() + "|" + attendance.getStudentID());
			values.put("student_id", attendance.getStudentID());
			values.put("date", attendance.getDate());
			values.put("is_present", attendance.getIsPresent() ? "true" : "false");

			try {
				// Duplicates are logged and skipped, so a repeated attendance keeps its first
				// stored is_present value.
				db.insertOrThrow("attendances", null, values);
			} catch (SQLiteConstraintException e) {
				Utils.showLog(getClass(), e.toString());
			}
		}
		db.close();
	}

	//Insert a List of Messages into the messages table
	public void InsertMessages(List<Message> messages) {
		SQLiteDatabase db = this.getWritableDatabase();
		for (Message message : messages) {
			ContentValues values = new ContentValues();
			values.put("id", message.getID() + "|" + message.getStudentID());
			values.put("student_id", message.getStudentID());
			values.put("type", message.getType());
			values.put("contact", message.getContact());
			values.put("content", message.getContent());
			values.put("is_synced", message.getRead() ? 1 : 0);
			values.put("date", message.getDate());

			try {
				// As with InsertNotices, a stored message with the same composite id is kept and
				// the new one is skipped.
				db.insertOrThrow("messages", null, values);
			} catch (SQLiteConstraintException e) {
				Utils.showLog(getClass(), e.toString());
			}
		}
		db.close();
	}

	//Insert a single Message into the messages table
	public void InsertMessage(Message message) {
		SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("id", message.getID() + "|" + message.getStudentID());
			values.put("student_id", message.getStudentID());
			values.put("type", message.getType());
			values.put("contact", message.getContact());
			values.put("content", message.getContent());
			values.put("is_synced", message.getRead() ? 1 : 0);
			values.put("date", message.getDate());

			try {
				// Replaces any stored message with the same composite id, unlike InsertMessages.
				db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (SQLiteConstraintException e) {
				Utils.showLog(getClass(), e.toString());
			}
		db.close();
	}

	//Insert a Location into the locations table
	public void InsertLocation(Location location) {
		SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			// The date written here is compared by GetLocations with today's date in "yyyy MM dd"
			// form, so only locations stored with that exact text format show up there.
			values.put("id", location.getId() + "|" + location.getStudentID());
			values.put("student_id", location.getStudentID());
			values.put("location", location.getLocation());
			values.put("latitude", location.getLatitude());
			values.put("longitude", location.getLongitude());
			values.put("date", location.getDate());
			values.put("time", location.getTime());

			try {
				db.insertWithOnConflict("locations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (SQLiteConstraintException e) {
				Utils.showLog(getClass(), e.toString());
			}
		db.close();
	}

	//Save a List of Locations into the SharedPreferences
	public void SaveStopList(String studentID, ArrayList<Location> locations) {
		// Stop lists live in SharedPreferences, not SQLite, under the key "locations_<student id>"
		// in the file named by the app_name string.
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		JSONArray jsonArray = new JSONArray();
		for (Location location : locations) {
			// Each entry is the Location's toString text. GetStopList rebuilds it with the
			// Location(String) constructor, so the two formats have to stay in step.
			jsonArray.put(location.toString()); //Stores each Location in its String form
		}
		// apply() writes to disk in the background and does not report failure, so a read right
		// after it in the same process still sees the new value.
		editor.putString("locations_" + studentID, jsonArray.toString()).apply();
	}

	//Removes Locations from the SharedPreferences for a Student given a Student ID
	public void RemoveStopList(String studentID) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Clears the stop list together with the pickup and dropoff stop keys, so this covers what
		// RemoveStopID does as well.
		editor.remove("locations_" + studentID).remove("pickup_stop_" + studentID).remove("dropoff_stop_" + studentID).apply();
	}

	//Save Route ID for a Student in SharedPreferences
	public void SaveRouteID(String sessionID, String route_id) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Stored under "route_id_<session id>", the same key GetRouteID and RemoveRouteID build.
		editor.putString("route_id_" + sessionID, route_id).apply();
	}

	//Retrieves Route ID for a Student given a Student ID
	public String GetRouteID(String sessionID) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Returns "" when no route has been saved for this session, never null.
		return sharedPrefs.getString("route_id_" + sessionID, "");
	}

	//Removes pickup and dropoff stop IDs for a Student given a Student ID
	public void RemoveStopID(String student_id) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Leaves the "locations_" list in place. Use RemoveStopList to clear it too.
		editor.remove("pickup_stop_" + student_id).remove("dropoff_stop_" + student_id).apply();
	}

	//Removes Route ID for a Student given a Student ID
	public void RemoveRouteID(String student_id) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Removes only the route key. Stops and stop lists are kept.
		editor.remove("route_id_" + student_id).apply();
	}

	//Removes Location History for a Student given a Student ID
	public void RemoveLocationHistory(String sessionID) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "DELETE FROM locations WHERE student_id=?;";
		// Deletes every stored location for the student, across all dates, not just today's.
		db.execSQL(query, new Object[] { sessionID });
		db.close();
	}

	//Gets List of Locations from the SharedPreferences using a Student ID
	public ArrayList<Location> GetStopList(String student_id) {
		ArrayList<Location> locations = new ArrayList<>();
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// A missing key gives "", which skips parsing and returns an empty list.
		String locationList = sharedPrefs.getString("locations_" + student_id, "");
		if (!locationList.isEmpty()) {
			try {
				JSONArray jsonArray = new JSONArray(locationList);
				for (int i = 0; i < jsonArray.length(); i++) {
					// If the stored JSON is malformed, the catch below returns the locations
					// parsed up to that point rather than throwing.
					locations.add(new Location((String) jsonArray.get(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return locations;
	}

	//Delete all data for a Student given a Student and also their Schools, Notices, Messages,
	//Attendances, Locations and ID Table entries
	public void DeleteStudent(Student student) {
		// Same cleanup as the String overload, keyed by the student's ID.
		DeleteStudent(student.getID());
	}

	public void DeleteStudent(String student_id) {
		// The same ID serves as student_id in the child tables, id in students and session_id in
		// ids. Children are deleted before the student row, and SharedPreferences entries such as
		// stop lists and route IDs are left untouched.
		SQLiteDatabase db = this.getWritableDatabase();
		Object[] args = new Object[] { student_id };
		String query = "DELETE FROM schools WHERE student_id=?;";
		db.execSQL(query, args);
		query = "DELETE FROM notices WHERE student_id=?;";
		db.execSQL(query, args);
		query = "DELETE FROM attendances WHERE student_id=?;";
		db.execSQL(query, args);
		query = "DELETE FROM messages WHERE student_id=?;";
		db.execSQL(query, args);
		query = "DELETE FROM locations WHERE student_id=?;";
		db.execSQL(query, args);
		query = "DELETE FROM students WHERE id=?;";
		db.execSQL(query, args);
		query = "DELETE FROM ids WHERE session_id=?;";
		db.execSQL(query, args);
	}

	//Number of records/rows in notices table
	public int GetTotalNotices(String session_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// queryNumEntries returns a long, which is narrowed to int. Only rows whose student_id
		// matches the session are counted, not the whole table.
		return (int) DatabaseUtils.queryNumEntries(db, "notices", "student_id=?", new String[] { session_id });
	}
	//Number of records/rows in messages table
	public int GetTotalMessages(String session_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		return (int) DatabaseUtils.queryNumEntries(db, "messages", "student_id=?", new String[] { session_id });
	}

	//Gets last stored notice ID for a session
	@Nullable
	public String GetLatestNotice(String session_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// session_id is the primary key of ids, so at most one row matches and the ORDER BY and
		// LIMIT do not change the result.
		String query = "SELECT notice_id FROM ids WHERE session_id=? ORDER BY ROWID DESC LIMIT 1;";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(session_id) });

		try {
			// If no row matches, moveToFirst returns false and getString throws. The catch closes
			// the cursor and returns null, so null means either no ids row or a NULL column.
			c.moveToFirst();
			String noticeID = c.getString(c.getColumnIndex("notice_id"));
			c.close();
			return noticeID;
		} catch (Exception e) {
			e.printStackTrace();
			c.close();
			return null;
		}
	}

	//Gets last stored attendance ID for a session
	@Nullable
	public String GetLatestAttendance(String session_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Behaves like GetLatestNotice. A fresh session returns the "" written by InsertStudent,
		// not null.
		String query = "SELECT attendance_id FROM ids WHERE session_id=? ORDER BY ROWID DESC LIMIT 1;";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(session_id) });

		try {
			c.moveToFirst();
			String attendanceID = c.getString(c.getColumnIndex("attendance_id"));
			c.close();
			return attendanceID;
		} catch (Exception e) {
			e.printStackTrace();
			c.close();
			return null;
		}
	}

	//Gets last stored message ID for a session
	@Nullable
	public String GetLatestMessage(String session_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Behaves like GetLatestNotice. It returns null until UpdateLatestMessage has run, because
		// InsertStudent leaves message_id unset.
		String query = "SELECT message_id FROM ids WHERE session_id=? ORDER BY ROWID DESC LIMIT 1;";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(session_id) });
		try {
			c.moveToFirst();
			String messageID = c.getString(c.getColumnIndex("message_id"));
			c.close();
			return messageID;
		} catch (Exception e) {
			e.printStackTrace();
			c.close();
			return null;
		}
	}

	//Returns a Student given a Student ID
	@Nullable
	public Student GetStudent(String student_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT * FROM students WHERE id=?;";
		// The ID is the primary key, so at most one row comes back.
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(student_id) });

		try {
			// An unknown ID makes getString throw on the empty cursor, and the catch turns that
			// into a null result.
			c.moveToFirst();
			String id = c.getString(c.getColumnIndex("id"));
			String name = c.getString(c.getColumnIndex("name"));
			String address = c.getString(c.getColumnIndex("address"));
			String extras = c.getString(c.getColumnIndex("extras"));
			String school_id = c.getString(c.getColumnIndex("school_id"));
			String url = c.getString(c.getColumnIndex("url"));
			c.close();
			return new Student(id, name, address, school_id, Utils.GetMapFromString(extras), url);
		} catch (Exception e) {
			e.printStackTrace();
			c.close();
			return null;
		}
	}

	//Returns a School given a Student ID
	@Nullable
	public School GetSchool(String student_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// A student can have more than one schools row, one per school ID. LIMIT 1 returns just
		// one of them without a defined order.
		String query = "SELECT * FROM schools WHERE student_id=? LIMIT 1;";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(student_id) });

		try {
			c.moveToFirst();
			// The stored id is "<student id>|<school id>|<student id>" (see InsertSchool and
			// SyncData), so the school ID is its middle part.
			String id = c.getString(c.getColumnIndex("id")).split("\\|")[1];
			String student_id_ = c.getString(c.getColumnIndex("student_id"));
			String name = c.getString(c.getColumnIndex("name"));
			String address = c.getString(c.getColumnIndex("address"));
			String extras = c.getString(c.getColumnIndex("extras"));
			String url = c.getString(c.getColumnIndex("url"));
			c.close();
			return new School(id, student_id_, name, address, Utils.GetMapFromString(extras), url);
		} catch (Exception e) {
			e.printStackTrace();
			c.close();
			return null;
		}
	}

	//Returns a List of all Students
	public ArrayList<Student> GetAllStudents() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Rows come back sorted by name. The double quotes are read by SQLite as the column
		// identifier.
		String query = "SELECT * FROM students ORDER BY \"name\";";
		Cursor c = db.rawQuery(query, null);

		ArrayList<Student> students = new ArrayList<>();

		try {
			c.moveToFirst();
			// On an empty table isAfterLast is true straight after moveToFirst, so the list comes
			// back empty. Any exception inside the loop ends it, and the students read so far are
			// still returned.
			while (!c.isAfterLast()) {
				String id = c.getString(c.getColumnIndex("id"));
				String name = c.getString(c.getColumnIndex("name"));
				String address = c.getString(c.getColumnIndex("address"));
				String extras = c.getString(c.getColumnIndex("extras"));
				String school_id = c.getString(c.getColumnIndex("school_id"));
				String url = c.getString(c.getColumnIndex("url"));
				students.add(new Student(id, name, address, school_id, Utils.GetMapFromString(extras), url));
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		c.close();
		return students;
	}

	//Returns a List of Attendances given a Student ID
	public ArrayList<Attendance> GetAllAttendances(String student_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT * FROM attendances WHERE student_id=?;";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(student_id) });

		ArrayList<Attendance> attendances = new ArrayList<>();

		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Index 0 of the split composite id is the attendance's own ID.
				String id = c.getString(c.getColumnIndex("id")).split("\\|")[0];
				String student_id_ = c.getString(c.getColumnIndex("student_id"));
				String date = c.getString(c.getColumnIndex("date"));
				String is_present = c.getString(c.getColumnIndex("is_present"));
				// Anything other than the exact text "true" becomes false. A NULL value throws,
				// which ends the loop and returns the rows read so far.
				attendances.add(new Attendance(id, student_id_, date, is_present.equals("true")));
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		c.close();
		return attendances;
	}

	//Returns a List of Messages given a Student ID
	public ArrayList<Message> GetAllMessages(String student_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Newest first by the date text, with ties broken by ROWID so later-inserted rows come
		// first.
		String query = "SELECT * FROM messages WHERE student_id=? ORDER BY \"date\" DESC, ROWID DESC;";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(student_id) });

		ArrayList<Message> messages = new ArrayList<>();

		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String id = c.getString(c.getColumnIndex("id")).split("\\|")[0];
				String student_id_ = c.getString(c.getColumnIndex("student_id"));
				String type = c.getString(c.getColumnIndex("type"));
				String contact = c.getString(c.getColumnIndex("contact"));
				String content = c.getString(c.getColumnIndex("content"));
				String date = c.getString(c.getColumnIndex("date"));
				// 1 means synced. Any other stored value, including 0, reads as false.
				Boolean is_synced = c.getInt(c.getColumnIndex("is_synced")) == 1;
				messages.add(new Message(id, student_id_,
						contact, content, Integer.parseInt(type), date, is_synced));
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		c.close();
		return messages;
	}

	//Returns a single Attendance given a Student ID and Date (on the calendar)
	@Nullable
	public Attendance GetAttendance(String student_id, Integer Year, Integer Month, Integer Day) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Month is zero-based and is shifted by one, and both month and day are zero-padded, so
		// Month 0 and Day 5 give the month and day parts "01 05". The result matches the "yyyy MM
		// dd" text the date column is compared against.
		String queryDate = Year + " " + String.format("%02d", Month + 1) + " " + String.format("%02d", Day);
		String query = "SELECT * FROM attendances WHERE student_id=? AND date=? LIMIT 1;";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(student_id), queryDate });

		try {
			// With no match, moveToFirst fails and the getString below throws
			// CursorIndexOutOfBoundsException, which is caught to return null.
			c.moveToFirst();
			String id = c.getString(c.getColumnIndex("id")).split("\\|")[0];
			String student_id_ = c.getString(c.getColumnIndex("student_id"));
			String date = c.getString(c.getColumnIndex("date"));
			String is_present = c.getString(c.getColumnIndex("is_present"));
			// Stays null when is_present is neither "true" nor "false", so the returned Attendance
			// can carry an unknown presence.
			Boolean is_present_ = null;
			if (is_present.equals("true")) { is_present_ = true; }
			else if (is_present.equals("false")) { is_present_ = false; }
			c.close();
			return new Attendance(id, student_id_, date, is_present_);
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
			c.close();
			return null;
		}
	}

	//Returns a List of Notices given a Student ID
	public ArrayList<Notice> GetNotices(String student_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Same ordering as GetAllMessages: by date text descending, then later-inserted rows
		// first.
		String query = "SELECT * FROM notices WHERE student_id=? ORDER BY \"date\" DESC, ROWID DESC;";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(student_id) });

		ArrayList<Notice> notices = new ArrayList<>();

		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Index 0 of the split composite id is the notice's own ID.
				String id = c.getString(c.getColumnIndex("id")).split("\\|")[0];
				String student_id_ = c.getString(c.getColumnIndex("student_id"));
				String title = c.getString(c.getColumnIndex("title"));
				String content = c.getString(c.getColumnIndex("content"));
				String date = c.getString(c.getColumnIndex("date"));
				String url = c.getString(c.getColumnIndex("url"));
				Boolean is_synced = c.getInt(c.getColumnIndex("is_synced")) == 1;
				notices.add(new Notice(id, student_id_, title, content, date, url, is_synced));
				c.moveToNext();
			}
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		c.close();
		return notices;
	}

	//Returns a List of Notices given a Student ID and Date (on the calendar)
	public ArrayList<Notice> GetNotices(String student_id, Integer Year, Integer Month, Integer Day) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Builds the same "yyyy MM dd" text as GetAttendance, with Month zero-based. Sorting by
		// date is therefore only a no-op tie and ROWID decides the order.
		String queryDate = Year + " " + String.format("%02d", Month + 1) + " " + String.format("%02d", Day);
		String query = "SELECT * FROM notices WHERE student_id=? AND date=? ORDER BY \"date\" DESC, ROWID DESC;";

		ArrayList<Notice> notices = new ArrayList<>();
		Cursor c =  db.rawQuery(query, new String[] { String.valueOf(student_id), queryDate });
		try {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				String id = c.getString(c.getColumnIndex("id")).split("\\|")[0];
				String student_id_ = c.getString(c.getColumnIndex("student_id"));
				String title = c.getString(c.getColumnIndex("title"));
				String content = c.getString(c.getColumnIndex("content"));
				String date = c.getString(c.getColumnIndex("date"));
				String url = c.getString(c.getColumnIndex("url"));
				Boolean is_synced = c.getInt(c.getColumnIndex("is_synced")) == 1;
				notices.add(new Notice(id, student_id_, title, content, date, url, is_synced));
				c.moveToNext();
			}
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		c.close();
		return notices;
	}

	//Returns a List of today's Locations given a Student ID
	public ArrayList<Location> GetLocations(String student_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Today's date in the device's default time zone and locale, formatted to match the stored
		// location dates, so earlier days are left out.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");
		String queryDate = sdf.format(cal.getTime());
		// time is sorted as text, so the latest entry comes first only while every time value uses
		// the same fixed-width format.
		String query = "SELECT * FROM locations WHERE student_id=? AND date = ? ORDER BY \"time\" DESC;";
		ArrayList<Location> locations = new ArrayList<>();
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(student_id), queryDate });

		try {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				// Location rows use getId() before the "|", so index 0 gives that ID back.
				String id = c.getString(c.getColumnIndex("id")).split("\\|")[0];
				String student_id_ = c.getString(c.getColumnIndex("student_id"));
				String location = c.getString(c.getColumnIndex("location"));
				String latitude = c.getString(c.getColumnIndex("latitude"));
				String longitude = c.getString(c.getColumnIndex("longitude"));
				String date = c.getString(c.getColumnIndex("date"));
				String time = c.getString(c.getColumnIndex("time"));
				locations.add(new Location(id, student_id_, location, latitude, longitude, date, time));
				c.moveToNext();
			}
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		c.close();
		return locations;
	}
}
