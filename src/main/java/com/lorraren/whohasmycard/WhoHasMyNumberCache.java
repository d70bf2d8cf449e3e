package com.lorraren.whohasmycard;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorraren.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A class which is responsible to maintain cache data of Who Has My Number
 */
public class WhoHasMyNumberCache {

	private static WhoHasMyNumberCache instance;


	/**
	 * Created on first call and shared afterwards.
	 */
	public static WhoHasMyNumberCache getInstance() {
		if(instance == null) {
			instance = new WhoHasMyNumberCache();
		}
		return instance;
	}



	/**
	 * Counts the rows queryAll returns, so blocked parents are left out and the result can be
	 * lower than the table size. Returns 0 when the database is closed and queryAll gives null.
	 */
	public int count(){
		int totalCount;
		Cursor c = queryAll();
		if(c != null){
			totalCount = c.getCount();
			c.close();
		} else {
			totalCount = 0;
		}
		return totalCount;
	}

	/**
	 * It will provide all the cursor related to Who Has My Number Cache
	 */
	Cursor queryAll() {
		Cursor c = null;
		String sql = "";
		if (MyApplication.getDatabase().db.isOpen()) {
			// rowid is aliased so it appears by name in the cursor. commonfrinedsCount is null
			// when mutualFriendCount has no row for the parent. Rows whose parentcardid is in
			// blocked are left out.
			sql = "SELECT rowid as rowid,*,(select commonfrinedsCount FROM mutualFriendCount where parentcardid = m.parentcardid) as commonfrinedsCount "
					+ "FROM whohasmynumber m where parentcardid not in (select cardid from blocked)";
			c = MyApplication.getDatabase().db.rawQuery(sql, null);
		}
		return c;
	}

	/**
	 * It will provide all the parent card ids from Who Has My Number Cache
	 */
	Cursor queryParentCardIds() {
		Cursor c = null;
		String sql = "";
		if (MyApplication.getDatabase().db.isOpen()) {
			sql = "SELECT parentcardid FROM whohasmynumber";
			c = MyApplication.getDatabase().db.rawQuery(sql, null);
		}
		return c;
	}

	/**
	 * It will provide the records of Who Has My Number Cache whose name, last name or number contain the query
	 */
	Cursor search(String query) {
		// The query is inlined into LIKE literals, so single quotes are doubled (a'b becomes a''b)
		// and double quotes too. % and _ are not escaped and keep their LIKE meaning.
		String replacedOnesQuote = query.replaceAll( "'", "''" );
		String replacedQuotes = replacedOnesQuote.replaceAll("\"", "\"\"" );

		String sql = "Select rowid as rowid,*," 
				 + "(select commonfrinedsCount FROM mutualFriendCount where parentcardid = m.parentcardid) as commonfrinedsCount " 
				 + "FROM whohasmynumber m where (name like '%"+replacedQuotes+"%' or lastname like '%"+replacedQuotes+"%' or number like '%"+replacedQuotes+"%') " 
				 + " and m.parentcardid not in(select parentcardid from MyContacts where parentcardid=m.parentcardid and ismycontact='true') and m.parentcardid not in (select cardid from blocked);";

		Cursor c = MyApplication.getDatabase().db.rawQuery(sql, null);
		return c;
	}

	/**
	 * It will provide all the arraylist of parent card ids from Who Has My Number Cache
	 */
	List<String> findParentCardIds(String parentCardId) {
		List<String> list = new ArrayList<String>();
		String sql = "SELECT parentcardid FROM whohasmynumber WHERE parentcardid = ?";
		Cursor c = MyApplication.getDatabase().db.rawQuery(sql, new String[]{String.valueOf(parentCardId)});
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					String id = c.getString(c.getColumnIndex("parentcardid"));
					list.add(id);
					c.moveToNext();
				}
			}
		}
		if (c != null) c.close();
		return list;
	}

	/**
	 * It will assign the records within Who Has My Number Cache from Server Response
	 */
	public void saveAll( CardListResponse cardListResponse ) {
		for(int i = 0; i< cardListResponse.getMessageData().getCards().size(); i++ ) {
			CardListResponse.ContactCard contact = cardListResponse.getMessageData().getCards().get(i);

			// Deleting whohasmynumber
			deleteByParentCardId( contact.getParentCardId() );

			// Inserting data
			SQLiteStatement insertStmt = MyApplication.getDatabase().db.compileStatement(
					"insert into whohasmynumber (parentcardid, salutation, name, middlename, lastname, pictureurl, "
							+ "cardLastUpdateDate, createddate, suffix, number, email, isdisplayjunk) "
							+ "values (?,?,?,?,?,?,?,?,?,?,?,?)" );
			insertStmt.bindString( 1, !TextUtils.isEmpty(contact.getParentCardId()) ? contact.getParentCardId() : "" );
			insertStmt.bindString( 2, !TextUtils.isEmpty(contact.getSalutation()) ? contact.getSalutation().trim() : "" );
			insertStmt.bindString( 3, !TextUtils.isEmpty(contact.getName()) ? contact.getName().trim() : "" );
			insertStmt.bindString( 4, !TextUtils.isEmpty(contact.getMiddleName()) ? contact.getMiddleName().trim() : "" );
			insertStmt.bindString( 5, !TextUtils.isEmpty(contact.getLastName()) ? contact.getLastName().trim() : "" );
			insertStmt.bindString( 6, !TextUtils.isEmpty(contact.getPictureUrl()) ? contact.getPictureUrl() : "" );
			// cardLastUpdateDate is filled from getLastActiveOn().
			insertStmt.bindString( 7, !TextUtils.isEmpty(contact.getLastActiveOn()) ? contact.getLastActiveOn() : "" );
			insertStmt.bindString( 8,!TextUtils.isEmpty(contact.getCreatedDate()) ? contact.getCreatedDate() : "" );
			insertStmt.bindString( 9,!TextUtils.isEmpty(contact.getSuffix()) ? contact.getSuffix() : "" );
			insertStmt.bindString( 10,!TextUtils.isEmpty(contact.getNumber()) ? contact.getNumber() : "" );
			insertStmt.bindString( 11,!TextUtils.isEmpty(contact.getEmail()) ? contact.getEmail() : "" );
			// Stored as "1"/"0", matching the isdisplayjunk convention in whohasmycard.
			insertStmt.bindString( 12, contact.isDisplayJunk() ? "1" : "0");
			insertStmt.executeInsert();


		}

	}

	/**
	 * It will provide the distinct parent card ids from the Who Has My Number Cache
	 */
	Cursor queryDistinctParentCardIds() {
		// Returns each parentcardid once.
		Cursor c = null;
		String sql = "";
		if (MyApplication.getDatabase().db.isOpen()) {
			sql = "SELECT distinct parentcardid FROM whohasmynumber";
			c = MyApplication.getDatabase().db.rawQuery(sql, null);
		}
		return c;
	}

	/**
	 * It will clear all the records from Who Has My Number Cache
	 */
	public void clear() {
		String sql = "delete from whohasmynumber";
		MyApplication.getDatabase().db.execSQL(sql);
	}

	/**
	 * It will delete all the records based upon parent card ids
	 */
	private void deleteByParentCardId(String parentCardId) {
		// String.valueOf turns a null id into the text "null", so the delete then only matches
		// rows holding that literal text.
		MyApplication.getDatabase().db.execSQL("delete from whohasmynumber WHERE parentcardid=?",
				new Object[]{String.valueOf(parentCardId)});
	}
}
