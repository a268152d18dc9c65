/*
 * Serves an accounting database (booking entries, accounts, chart-of-accounts ranges, keywords and
 * two link tables) to other components through content URIs. A static UriMatcher turns each path
 * into an int code, and delete, getType, insert, query and update all switch on that code to pick
 * the table or join they work on, then notify observers of the URI. The provider's onCreate must
 * run before any other method, because all of them go through mOpenHelper, which creates the
 * schema the first time the database is opened. Inserting an account also fills the keyword,
 * account_keyword and account2coa tables in one transaction, so the joins that query builds for
 * accounts and keyword search can find linked rows.
 */
package de.pelbebex.android.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import de.pelbebex.android.util.StringUtils;

public class EarProvider extends ContentProvider
{

	private static final String TAG = "EarProvider";
	private static final String DATABASE_NAME = "earBuchhaltungDb";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops and
	 * recreates every table.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Match codes only need to differ from each other and from UriMatcher.NO_MATCH (-1); each
	 * switch below decides which operations accept which code.
	 */
	private static final int ENTRIES = 1;
	private static final int ENTRY_ID = 2;
	private static final int ACCOUNTS = 3;
	private static final int KEYWORDS = 4;
	private static final int ACCOUNT_KEYWORDS = 5;
	private static final int ACCOUNT_ID = 6;
	private static final int COA_ENTRIES = 7;
	private static final int COA_ENTRY_ID = 8;
	/**
	 * Accepted only by query; getType, delete and update throw for it, and insert returns null.
	 */
	private static final int KEYWORD_SEARCH = 9;
	private static final int ACCOUNT_COA_ENTRIES = 10;

	/**
	 * Read-only path that query answers with a distinct join of accounts, their keywords and their
	 * chart-of-accounts ranges.
	 */
	public static final Uri KEYWORD_SEARCH_CONTENT_URI = Uri.parse("content://de.pelbebex.provider.EarProvider/keywordSearch");

	private static final UriMatcher mUriMatcher;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper
	{

		/**
		 * A null cursor factory gives the default cursors; the file name and version come from the
		 * constants above.
		 */
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * SQLiteOpenHelper calls this only when the database file does not exist yet, so schema
		 * changes also need a version bump to reach existing databases.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The date column is INTEGER, which the default ENTRIES sort orders numerically.
			db.execSQL("CREATE TABLE entry (" +
					"_id INTEGER PRIMARY KEY," +
					"account TEXT," +
					"contra_account TEXT," +
					"date INTEGER," +
					"expense NUMBER," +
					"extract_number TEXT," +
					"info TEXT," +
					"invoice_number TEXT," +
					"posting_text TEXT," +
					"revenue NUMBER," +
					"tax_rate TEXT," +
					"ust_id TEXT" +
					");"
					);

			// With insertAccount's CONFLICT_REPLACE, a second account with the same number and
			// validity range deletes the older row instead of failing. SQL treats NULLs in a
			// UNIQUE key as distinct, so accounts with a null valid_from or valid_until never
			// collide this way.
			db.execSQL("CREATE TABLE account (" +
					"_id INTEGER PRIMARY KEY," +
					"account_number TEXT," +
					"name TEXT," +
					"default_column TEXT," +
					"default_tax_rate TEXT," +
					"keywords TEXT," +
					"valid_from INTEGER," +
					"valid_until INTEGER," +
					"visiblity TEXT," +
					"UNIQUE (account_number,valid_from,valid_until)" +
					");"
					);
			// Each row covers a range of account numbers kept as TEXT; insertAccount casts both
			// ends to INTEGER to test whether an account falls inside.
			db.execSQL("CREATE TABLE coa_entry (" +
					"_id INTEGER PRIMARY KEY," +
					"end_account_number TEXT," +
					"start_account_number TEXT," +
					"valid_tax_rates TEXT," +
					"tax_base TEXT," +
					"valid_from INTEGER," +
					"valid_until INTEGER," +
					"zm TEXT" +
					");"
					);
			// AUTOINCREMENT keeps keyword ids from being reused after deletes, and UNIQUE lets
			// insertAccount look up a keyword by its text.
			db.execSQL("CREATE TABLE " + Keyword.TABLE_NAME + " (" +
					Keyword.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					Keyword.Columns.KEYWORD + " TEXT NOT NULL UNIQUE" +
					");"
					);
			db.execSQL("CREATE TABLE " + AccountKeyword.TABLE_NAME + " (" +
					AccountKeyword.Columns.ACCOUNT_ID + " INTEGER," +
					AccountKeyword.Columns.KEYWORD_ID + " INTEGER," +
					"PRIMARY KEY(" + AccountKeyword.Columns.ACCOUNT_ID + "," + AccountKeyword.Columns.KEYWORD_ID + ")," +
					"FOREIGN KEY(" + AccountKeyword.Columns.ACCOUNT_ID + ") REFERENCES account(_id)," +
					"FOREIGN KEY(" + AccountKeyword.Columns.KEYWORD_ID + ") REFERENCES " + Keyword.TABLE_NAME + "(" + Keyword.Columns._ID + ")" +
					");"
					);
			// Links an account to the chart-of-accounts range that contains its number, one row
			// per pair.
			db.execSQL("CREATE TABLE " + Account2COAEntry.TABLE_NAME + " (" +
					Account2COAEntry.Columns.ACCOUNT_ID + " INTEGER," +
					Account2COAEntry.Columns.COA_ID + " INTEGER," +
					"PRIMARY KEY(" + Account2COAEntry.Columns.ACCOUNT_ID + "," + Account2COAEntry.Columns.COA_ID + ")," +
					"FOREIGN KEY(" + Account2COAEntry.Columns.ACCOUNT_ID + ") REFERENCES account(_id)," +
					"FOREIGN KEY(" + Account2COAEntry.Columns.COA_ID + ") REFERENCES coa_entry(_id)" +
					");"
					);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Link tables go first, ahead of the tables they reference, then onCreate rebuilds the
			// full schema empty.
			db.execSQL("DROP TABLE IF EXISTS " + Account2COAEntry.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + AccountKeyword.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + Keyword.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS entry");
			db.execSQL("DROP TABLE IF EXISTS account");
			db.execSQL("DROP TABLE IF EXISTS coa_entry");
			onCreate(db);
		}
	}

	/**
	 * Set in onCreate; the database itself opens on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private DatabaseHelper mOpenHelper;

	static
	{
		// Each code identifies one path under the de.pelbebex.provider.EarProvider authority. "#"
		// matches only numeric segments.
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "entries", ENTRIES);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "entries/#", ENTRY_ID);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "accounts", ACCOUNTS);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "accounts/#", ACCOUNT_ID);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "coa_entry", COA_ENTRIES);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "coa_entry/#", COA_ENTRY_ID);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "keywords", KEYWORDS);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "accountKeywords", ACCOUNT_KEYWORDS);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "keywordSearch", KEYWORD_SEARCH);
		mUriMatcher.addURI("de.pelbebex.provider.EarProvider", "account2CoaEntries", ACCOUNT_COA_ENTRIES);
	}

	/**
	 * Single-row codes take the id from the numeric path segment and AND it with the caller's
	 * clause, leaving whereArgs untouched so its placeholders still bind. For example, entries/42
	 * with where "info=?" deletes with "_id = 42 AND info=?". KEYWORD_SEARCH and unmatched URIs
	 * throw.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (mUriMatcher.match(uri))
		{
			case ENTRIES:
				count = db.delete("entry", where, whereArgs);
				break;
			case ENTRY_ID:
				String entryId = uri.getPathSegments().get(Entry.ID_PATH_POSITION);
				String finalWhere = "_id = " + entryId;
				// A null clause leaves the id condition alone, deleting just that row.
				if (where != null)
				{
					finalWhere = finalWhere + " AND " + where;
				}

				count = db.delete("entry", finalWhere, whereArgs);
				break;
			case ACCOUNTS:
				count = db.delete("account", where, whereArgs);
				break;
			case ACCOUNT_ID:
				String accountId = uri.getPathSegments().get(Account.ID_PATH_POSITION);
				String finalWhere2 = "_id = " + accountId;
				if (where != null)
				{
					finalWhere2 = finalWhere2 + " AND " + where;
				}

				count = db.delete("account", finalWhere2, whereArgs);
				break;
			case COA_ENTRIES:
				count = db.delete("coa_entry", where, whereArgs);
				break;
			case COA_ENTRY_ID:
				String coaEntryId = uri.getPathSegments().get(ChartOfAccountsEntry.ID_PATH_POSITION);
				String finalWhere3 = "_id = " + coaEntryId;
				if (where != null)
				{
					finalWhere3 = finalWhere3 + " AND " + where;
				}

				count = db.delete("coa_entry", finalWhere3, whereArgs);
				break;
			case KEYWORDS:
				count = db.delete(Keyword.TABLE_NAME, where, whereArgs);
				break;
			case ACCOUNT_KEYWORDS:
				count = db.delete(AccountKeyword.TABLE_NAME, where, whereArgs);
				break;
			case ACCOUNT_COA_ENTRIES:
				count = db.delete(Account2COAEntry.TABLE_NAME, where, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the given URI are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Collection codes map to vnd.android.cursor.dir types and single-row codes to
	 * vnd.android.cursor.item types; KEYWORD_SEARCH has no type and throws like an unknown URI.
	 */
	@Override
	public String getType(Uri uri)
	{
		String type;
		switch (mUriMatcher.match(uri))
		{
			case ENTRIES:
				type = "vnd.android.cursor.dir/de.pelbebex.entry";
				break;
			case ENTRY_ID:
				type = "vnd.android.cursor.item/de.pelbebex.entry";
				break;
			case ACCOUNT_KEYWORDS:
				type = AccountKeyword.CONTENT_TYPE;
				break;
			case ACCOUNTS:
				type = "vnd.android.cursor.dir/de.pelbebex.account";
				break;
			case ACCOUNT_ID:
				type = "vnd.android.cursor.item/de.pelbebex.account";
				break;
			case COA_ENTRIES:
				type = "vnd.android.cursor.dir/de.pelbebex.coa_entry";
				break;
			case COA_ENTRY_ID:
				type = "vnd.android.cursor.item/de.pelbebex.coa_entry";
				break;
			case KEYWORDS:
				type = Keyword.CONTENT_TYPE;
				break;
			case ACCOUNT_COA_ENTRIES:
				type = Account2COAEntry.CONTENT_TYPE;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	/**
	 * Only account, chart-of-accounts and entry collections are handled; any other code, unmatched
	 * URIs included, skips the switch and returns null without touching the database.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri insertUri = null;

		switch (mUriMatcher.match(uri))
		{
			case ACCOUNTS:
				insertUri = insertAccount(uri, values);
				break;
			case COA_ENTRIES:
				insertUri = insertChartOfAccountsEntry(uri, values);
				break;
			case ENTRIES:
				insertUri = insertEntry(uri, values);
				break;
		}

		return insertUri;
	}

	/**
	 * Runs in one transaction: the account row, its keyword links and its range link are committed
	 * together only when setTransactionSuccessful is reached. If the insert returns -1 or anything
	 * throws, endTransaction rolls everything back; a -1 then falls through to the SQLException.
	 */
	private Uri insertAccount(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			long accountId = db.insertWithOnConflict("account", null, values, SQLiteDatabase.CONFLICT_REPLACE);

			if (accountId != -1)
			{
				Log.d(TAG, "accountId=" + accountId);
				Uri accountUri = ContentUris.withAppendedId(Account.CONTENT_ID_URI_BASE, accountId);

				// The raw keywords column is split on ';', so "fuel;car" yields the keywords
				// "fuel" and "car", each looked up or created below.
				String[] keywords = StringUtils.getStringArray(values.getAsString("keywords"), ';');

				for (String keyword : keywords)
				{
					// First, check if the keyword is already in the database
					Cursor keywordCursor = null;
					try
					{
						// Matches the exact keyword text, the same value the UNIQUE column
						// compares.
						keywordCursor = db.query(Keyword.TABLE_NAME, new String[] { Keyword.Columns._ID }, Keyword.Columns.KEYWORD + "=?", new String[] { keyword }, null, null,
								null);

						long keywordId;
						if (keywordCursor.moveToFirst())
						{
							keywordId = keywordCursor.getLong(0);
						}
						else
						{
							// If not in database, insert what we have...
							ContentValues initialValues = new ContentValues(2);
							// A null _id lets AUTOINCREMENT assign the next id.
							initialValues.put(Keyword.Columns._ID, (Long) null);
							initialValues.put(Keyword.Columns.KEYWORD, keyword);
							keywordId = db.insertWithOnConflict(Keyword.TABLE_NAME, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
						}

						Log.d(TAG, "keywordId=" + keywordId);

						// insertWithOnConflict returns -1 on failure, so no link is written for a
						// keyword that could not be stored.
						if (keywordId > 0)
						{
							ContentValues accountKeywordValues = new ContentValues(2);
							accountKeywordValues.put(AccountKeyword.Columns.KEYWORD_ID, keywordId);
							accountKeywordValues.put(AccountKeyword.Columns.ACCOUNT_ID, accountId);

							db.insertWithOnConflict(AccountKeyword.TABLE_NAME, null, accountKeywordValues, SQLiteDatabase.CONFLICT_IGNORE);
						}

					}
					finally
					{
						if (keywordCursor != null)
						{
							keywordCursor.close();
						}
					}
				}

				String accountNumberString = values.getAsString("account_number");
				// CAST gives both sides INTEGER affinity, so the bound text is compared as a
				// number: account "4400" matches a range "4000" to "4999", where a text comparison
				// would also let "500" fall between them.
				String where = "CAST(start_account_number AS INTEGER) <= ? AND CAST(end_account_number AS INTEGER) >= ?";
				String[] whereArgs = new String[] { accountNumberString, accountNumberString };

				Cursor cursor = null;
				try
				{
					cursor = db.query("coa_entry", new String[] { "_id" }, where, whereArgs, null, null, null);

					// Only the first matching range is linked; with no ORDER BY, which row is
					// first among overlapping ranges is up to SQLite.
					if (cursor.moveToFirst())
					{
						long coaEntryId = cursor.getLong(0);

						ContentValues mainValues = new ContentValues();
						mainValues.put(Account2COAEntry.Columns.ACCOUNT_ID, accountId);
						mainValues.put(Account2COAEntry.Columns.COA_ID, coaEntryId);

						long newRowId = db.insert(Account2COAEntry.TABLE_NAME, null, mainValues);

						System.out.println(newRowId);
					}
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}

				getContext().getContentResolver().notifyChange(accountUri, null);

				db.setTransactionSuccessful();
				return accountUri;
			}
		}
		finally
		{
			db.endTransaction();
		}

		// Reached only when the account insert itself returned -1.
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Forcing _id to null overrides any caller id, changes the caller's ContentValues and lets
	 * SQLite assign the key. Existing accounts are not linked to the new range here; account2coa
	 * rows are written only by insertAccount.
	 */
	private Uri insertChartOfAccountsEntry(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		values.put("_id", (Long) null);
		long coaEntryId = db.insert("coa_entry", null, values);

		// insert returns -1 on failure, which the positive check turns into the SQLException
		// below.
		if (coaEntryId > 0)
		{
			Uri coaEntryUri = ContentUris.withAppendedId(ChartOfAccountsEntry.CONTENT_ID_URI_BASE, coaEntryId);
			getContext().getContentResolver().notifyChange(coaEntryUri, null);
			return coaEntryUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Same pattern as the chart-of-accounts insert: the caller's _id is cleared, the assigned row
	 * id is appended to the entry base URI, and observers of that URI are notified.
	 */
	private Uri insertEntry(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		values.put("_id", (Long) null);
		long entryId = db.insert("entry", null, values);

		if (entryId > 0)
		{
			Uri entryUri = ContentUris.withAppendedId(Entry.CONTENT_ID_URI_BASE, entryId);
			getContext().getContentResolver().notifyChange(entryUri, null);
			return entryUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Only builds the helper; no disk work happens until the first query or change.
	 */
	@Override
	public boolean onCreate()
	{
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Picks a table or join per code, applies a default sort when none is given, and returns a
	 * cursor watching the request URI. Single-row codes add an id condition that
	 * SQLiteQueryBuilder ANDs with the caller's selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (mUriMatcher.match(uri))
		{
			case ENTRIES:
				qb.setTables("entry");
				break;

			case ENTRY_ID:
				qb.setTables("entry");
				qb.appendWhere("_id=" + uri.getPathSegments().get(Entry.ID_PATH_POSITION));
				break;

			case ACCOUNTS:
				// LEFT JOINs keep accounts that have no range link, with null coa_entry columns.
				// account and coa_entry both have _id, valid_from and valid_until, so projections
				// and selections must qualify those names, such as account._id.
				qb.setTables(//
						"account" +
								" LEFT JOIN " + Account2COAEntry.TABLE_NAME + //
								" ON (account._id=" + Account2COAEntry.TABLE_NAME + "."+ Account2COAEntry.Columns.ACCOUNT_ID + ")" +
								" LEFT JOIN coa_entry" + //
								" ON (coa_entry._id=" + Account2COAEntry.TABLE_NAME + "."+ Account2COAEntry.Columns.COA_ID + ")"
						);
				break;

			case ACCOUNT_ID:
				qb.setTables("account");
				qb.appendWhere("_id=" + uri.getPathSegments().get(Account.ID_PATH_POSITION));
				break;

			case COA_ENTRIES:
				qb.setTables("coa_entry");
				break;

			case COA_ENTRY_ID:
				qb.setTables("coa_entry");
				qb.appendWhere("_id=" + uri.getPathSegments().get(ChartOfAccountsEntry.ID_PATH_POSITION));
				break;

			case KEYWORD_SEARCH:
				// Yields one row per account, keyword and range combination; callers typically
				// filter on keyword.keyword in the selection.
				qb.setTables(//
						"account" +
								" LEFT JOIN " + AccountKeyword.TABLE_NAME + //
								" ON (account._id=" + AccountKeyword.TABLE_NAME + "."+ AccountKeyword.Columns.ACCOUNT_ID + ")" +
								" LEFT JOIN " + Keyword.TABLE_NAME +
								" ON (" + AccountKeyword.TABLE_NAME + "." + AccountKeyword.Columns.KEYWORD_ID + "=" + Keyword.TABLE_NAME + "." +Keyword.Columns._ID + ")" +
								" LEFT JOIN " + Account2COAEntry.TABLE_NAME + //
								" ON (account._id=" + Account2COAEntry.TABLE_NAME + "."+ Account2COAEntry.Columns.ACCOUNT_ID + ")" +
								" LEFT JOIN coa_entry" + //
								" ON (coa_entry._id=" + Account2COAEntry.TABLE_NAME + "."+ Account2COAEntry.Columns.COA_ID + ")"
						);
				// DISTINCT collapses rows that are identical in the chosen projection, so an
				// account with several keywords appears once if no keyword column is selected.
				qb.setDistinct(true);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy = null;
		// Single-row codes need no order and KEYWORDS or link codes get none, leaving orderBy
		// null.
		if (TextUtils.isEmpty(sortOrder))
		{
			switch (mUriMatcher.match(uri))
			{
				case ENTRY_ID:
					break;
				case ACCOUNT_ID:
					break;
				case ENTRIES:
					orderBy = "date ASC";
					break;
				case ACCOUNTS:
				case KEYWORD_SEARCH:
					// Left-pads the number with zeros and keeps the last 10 characters so text
					// sorts numerically: "800" becomes "0000000800" and sorts before "4400"
					// ("0000004400"). Numbers longer than 10 characters are cut to their last 10.
					orderBy = "substr('0000000000' || account.account_number, -10, 10) ASC";
					break;
				case COA_ENTRIES:
					// start_account_number is TEXT, so this sort is by characters: "10000" comes
					// before "4000".
					orderBy = "start_account_number ASC";
					break;
			}
		}
		else
		{
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, //The database to query
				projection, // The columns to return from the query
				selection, // The columns for the where clause
				selectionArgs, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				orderBy // The sort order
				);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Scopes single-row codes by id exactly as delete does; keyword, link-table and search URIs
	 * are not updatable and throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (mUriMatcher.match(uri))
		{
			case ENTRIES:
				count = db.update("entry", values, where, whereArgs);
				break;
			case ENTRY_ID:
				String entryId = uri.getPathSegments().get(Entry.ID_PATH_POSITION);
				String finalWhere = "_id = " + entryId;
				if (where != null)
				{
					finalWhere = finalWhere + " AND " + where;
				}

				count = db.update("entry", values, finalWhere, whereArgs);
				break;
			case ACCOUNTS:
				count = db.update("account", values, where, whereArgs);
				break;
			case ACCOUNT_ID:
				String accountId = uri.getPathSegments().get(Account.ID_PATH_POSITION);
				String finalWhere2 = "_id = " + accountId;
				if (where != null)
				{
					finalWhere2 = finalWhere2 + " AND " + where;
				}

				count = db.update("account", values, finalWhere2, whereArgs);
				break;
			case COA_ENTRIES:
				count = db.update("coa_entry", values, where, whereArgs);
				break;
			case COA_ENTRY_ID:
				String coaEntryId = uri.getPathSegments().get(ChartOfAccountsEntry.ID_PATH_POSITION);
				String finalWhere3 = "_id = " + coaEntryId;
				if (where != null)
				{
					finalWhere3 = finalWhere3 + " AND " + where;
				}

				count = db.update("coa_entry", values, finalWhere3, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies observers of the request URI, whether or not any row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	// Used only for testing purposes
	DatabaseHelper getOpenHelperForTest()
	{
		return mOpenHelper;
	}

	/**
	 * Constants for the account-to-range link table; its CONTENT_TYPE is what getType returns for
	 * the account2CoaEntries path.
	 */
	public interface Account2COAEntry extends BaseEntity
	{
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://de.pelbebex.provider.EarProvider/account2CoaEntries");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of account to chart of accounts links.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/de.pelbebex.account2CoaEntry";

		/**
		 * The table name differs from the URI path segment, so queries must use this constant
		 * rather than the path.
		 */
		public static final String TABLE_NAME = "account2coa";

		/**
		 * Columns definition for this table
		 */
		public interface Columns
		{
			public static final String ACCOUNT_ID = "account_id";

			public static final String COA_ID = "coa_id";
		}
	}

	/**
	 * Constants for the account-to-keyword link table written by insertAccount.
	 */
	public interface AccountKeyword extends BaseEntity
	{
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://de.pelbebex.provider.EarProvider/accountKeywords");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of account keywords.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/de.pelbebex.accountKeyword";

		public static final String TABLE_NAME = "account_keyword";

		/**
		 * Columns definition for this table
		 */
		public interface Columns
		{
			public static final String ACCOUNT_ID = "account_id";

			public static final String KEYWORD_ID = "keyword_id";
		}
	}

	/**
	 * Constants for the keyword table; Columns extends BaseColumns, so _ID is the "_id" key
	 * column.
	 */
	public interface Keyword extends BaseEntity
	{
		/**
		 * The content URI for this table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://de.pelbebex.provider.EarProvider/keywords");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of keywords.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/de.pelbebex.keyword";

		public static final String TABLE_NAME = "keyword";

		/**
		 * Columns definition for this table
		 */
		public interface Columns extends BaseColumns
		{
			/**
			 * Keyword (unique)
			 */
			public static final String KEYWORD = "keyword";
		}
	}
}
