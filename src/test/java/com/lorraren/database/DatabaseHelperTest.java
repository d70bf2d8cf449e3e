package com.lorraren.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.lorraren.MyApplication;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardNumber;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DatabaseHelperTest {

    private DatabaseHelper helper;

    @Before
    public void setUp() {
        helper = MyApplication.getDatabase();
    }

    @Test
    public void schemaIsCreatedAndClearAllTablesKeepsItEmpty() {
        for (String name : new String[]{"card", "MyContacts", "numbers", "ftsCard", "ftsCardDialer",
                "ftsEmployee", "viewCallHistory", "viewWhoHasMyCard", "blockAfterInsert"}) {
            assertEquals(name, 1, count("SELECT count(*) FROM sqlite_master WHERE name = ?", name));
        }
        helper.saveCard(card("p1", "c1", "Ann", "98765"));

        helper.clearAllTables();

        assertEquals(0, count("SELECT count(*) FROM card"));
        assertFalse(helper.cardExists("c1"));
    }

    @Test
    public void saveCardInsertsOnceThenOverwritesTheRowAndItsNumbers() {
        helper.saveCard(card("p1", "c1", "Ann", "98765"));
        helper.saveCard(card("p1", "c1", "Anna", "12345"));

        assertTrue(helper.cardExists("c1"));
        assertEquals(1, count("SELECT count(*) FROM card WHERE cardid = 'c1' AND name = 'Anna'"));
        assertEquals(1, count("SELECT count(*) FROM numbers WHERE cardid = 'c1'"));
        assertEquals(1, count("SELECT count(*) FROM ftsCard WHERE ftsCard MATCH 'Anna*'"));
        assertEquals("'c1'", helper.getCardIdsIn("p1"));
        assertEquals("p1", helper.getParentCardId("c1"));
    }

    @Test
    public void searchContactsFindsAContactByNameAndNumberButNotWhenBlocked() {
        saveContact("p1", "c1", "Ann", "98765");
        saveContact("p2", "c2", "Bob", "55501");

        assertEquals("c1", firstCardId(helper.searchContacts("Ann", false, "All Contacts")));
        assertEquals("c2", firstCardId(helper.searchContacts("5550", false, "All Contacts")));
        assertEquals(0, rows(helper.searchContacts("Zed", false, "All Contacts")));

        ContentValues blocked = new ContentValues();
        blocked.put("cardid", "p1");
        helper.db.insert("blocked", null, blocked);

        assertEquals(0, rows(helper.searchContacts("Ann", false, "All Contacts")));
    }

    @Test
    public void searchFavouriteContactsFindsOnlyFavourites() {
        saveContact("p1", "c1", "Ann", "98765");
        saveContact("p2", "c2", "Anton", "55501");
        helper.db.execSQL("UPDATE MyContacts SET isFavourite = 1 WHERE parentcardid = 'p1'");

        assertEquals("c1", firstCardId(helper.searchFavouriteContacts("An")));
        assertEquals(1, rows(helper.searchFavouriteContacts("An")));
    }

    @Test
    public void deleteCardByParentIdRemovesThePersonAndKeepsOthers() {
        saveContact("p1", "c1", "Ann", "98765");
        helper.saveCard(card("p1", "c1b", "Ann", "98766"));
        saveContact("p2", "c2", "Bob", "55501");

        helper.deleteCardByParentId("p1");

        assertEquals(0, count("SELECT count(*) FROM card WHERE parentcardid = 'p1'"));
        assertEquals(0, count("SELECT count(*) FROM numbers WHERE cardid IN ('c1', 'c1b')"));
        assertEquals(0, count("SELECT count(*) FROM MyContacts WHERE parentcardid = 'p1'"));
        assertEquals(0, rows(helper.searchContacts("Ann", false, "All Contacts")));
        assertTrue(helper.cardExists("c2"));
    }

    @Test
    public void deleteCardRemovesFromTheStoreItsTypeNames() {
        helper.saveCard(card("p1", "c1", "Ann", "98765"));
        ContentValues number = new ContentValues();
        number.put("parentcardid", "p1");
        helper.db.insert("whohasmynumber", null, number);

        helper.deleteCard("whohasmynumber", "p1");
        assertEquals(0, count("SELECT count(*) FROM whohasmynumber"));
        assertTrue(helper.cardExists("c1"));

        helper.deleteCard("c1");
        assertFalse(helper.cardExists("c1"));
        assertEquals(0, count("SELECT count(*) FROM numbers WHERE cardid = 'c1'"));
    }

    @Test
    public void getParentCardIdsListsMembersAndReferralsWithoutAStoredCard() throws Exception {
        helper.saveCard(card("p1", "c1", "Ann", "98765"));
        for (String parentCardId : new String[]{"p1", "p2"}) {
            ContentValues member = new ContentValues();
            member.put("groupid", "g1");
            member.put("parentcardid", parentCardId);
            helper.db.insert("groupmember", null, member);
        }
        ContentValues referral = new ContentValues();
        referral.put("parentcardid", "p3");
        helper.db.insert("referralUsers", null, referral);

        JSONArray parentCardIds = helper.getParentCardIds();

        assertEquals(2, parentCardIds.length());
        assertEquals("p2", parentCardIds.getString(0));
        assertEquals("p3", parentCardIds.getString(1));
    }

    private static Card card(String parentCardId, String cardId, String name, String number) {
        Card card = new Card();
        card.setParentCardId(parentCardId);
        card.setCardId(cardId);
        card.setName(name);
        card.setLastName("Lee");
        card.setCardType("personal");
        card.setVisibility(true);
        CardNumber cardNumber = new CardNumber();
        cardNumber.setNumber(number);
        cardNumber.setType("mobile");
        cardNumber.setVerified("true");
        cardNumber.setPrimary("true");
        card.setCardNumbers(Collections.singletonList(cardNumber));
        return card;
    }

    /**
     * A card plus the MyContacts row that the contact lists and searches read.
     */
    private void saveContact(String parentCardId, String cardId, String name, String number) {
        helper.saveCard(card(parentCardId, cardId, name, number));
        ContentValues contact = new ContentValues();
        contact.put("cardid", cardId);
        contact.put("parentcardid", parentCardId);
        contact.put("firstname", name);
        contact.put("name", name + " Lee");
        contact.put("number", number);
        contact.put("ismycontact", "true");
        contact.put("ismycard", "false");
        contact.put("isBlocked", 0);
        helper.db.insert("MyContacts", null, contact);
    }

    private int count(String query, String... args) {
        return (int) DatabaseUtils.longForQuery(helper.db, query, args);
    }

    private static int rows(Cursor cursor) {
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    private static String firstCardId(Cursor cursor) {
        String cardId = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("cardid")) : null;
        cursor.close();
        return cardId;
    }
}
