package com.lorraren;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.PopupMenu;

import com.lorraren.gcm.RegistrationIntentService;
import com.lorraren.homelisting.IntentServiceNativeContactSyncFirst;
import com.lorraren.search.ActivitySearch;
import com.lorraren.search.ContactsCursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsRecentCallsAndFavouritesAsTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.tabs_home);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_home_recent), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.tab_home_favourite), tabs.getTabAt(1).getText().toString());
        assertEquals(activity.getString(R.string.tab_home_search_lorraren), tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void everyHomeMenuItemOpensAScreenThatStarts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.tabs_home)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals(14, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            activity.onOptionsItemSelected(item);
            Intent started = shadowOf(activity).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(screen, started).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void helpPhoneContactsAndNotificationsOpenOnTheirContent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.tabs_home)).getMenu();
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_home_help));
        Activity help = Robolectric.buildActivity(com.lorraren.help.ActivityHelp.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("https://app.example/faq", shadowOf((WebView) help.findViewById(R.id.webview_help)).getLastLoadedUrl());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_home_phone_contacts));
        Intent contacts = shadowOf(activity).getNextStartedActivity();
        assertFalse(Robolectric.buildActivity(com.lorraren.nativecard.ActivityNativeCardList.class, contacts).setup().get().isFinishing());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_home_notifications));
        Activity pager = Robolectric.buildActivity(com.lorraren.notifications.ActivityNotificationPager.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(activity.getString(R.string.header_notifications), ((TextView) pager.findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void startCallAsksForThePermissionBeforeCalling() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.startCall("+919876543210");
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+919876543210"), call.getData());
    }

    @Test
    public void theHomeScreenStartsTheFirstUploadThePushRegistrationAndTheSyncAccount() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String started = startedServices(activity);
        assertTrue(started.contains(IntentServiceNativeContactSyncFirst.class.getName()));
        assertTrue(started.contains(RegistrationIntentService.class.getName()));
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.lorraren");
        assertEquals(1, accounts.length);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));

        activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putBoolean(activity.getString(R.string.prefAreContactSynced), true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(startedServices(activity).contains(IntentServiceNativeContactSyncFirst.class.getName()));
    }

    @Test
    public void theFavouritesPageLoadsOnceTheFirstUploadHasRun() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(first.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.PROCESS_OUTGOING_CALLS);
        // the first upload the home screen started runs (a device without contacts: nothing to send)
        Robolectric.buildIntentService(IntentServiceNativeContactSyncFirst.class).create().handleIntent();

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView search = home.findViewById(R.id.edittext_favourite_search);
        assertTrue(search.isEnabled());
        assertEquals(home.getString(R.string.hint_search_all_favourites), search.getHint().toString());
    }

    @Test
    public void aContactsListGivenItsCursorAtTheStartReadsEachColumnByName() {
        ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview_search);
        MatrixCursor cursor = new MatrixCursor(new String[]{"rowid", "firstname", "lastname", "salutation", "nativeName",
                "pictureurl", "searchSnippet", "parentcardid", "personalcard", "bizcard", "verifiedbizcard", "callingnumber",
                "companyname", "number", "isInvited", "ismycontact", "commonfrinedsCount", "isdisplayjunk"});
        cursor.addRow(new Object[]{7, "Anna", "Lee", "", "", "", "", "", "", "", "", "", "", "+919876543210", "", "", "", ""});
        ContactsCursorAdapter adapter = new ContactsCursorAdapter(activity, cursor, false, false, "");
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("Anna Lee", ((TextView) row.itemView.findViewById(R.id.textview_home_contacts_name)).getText().toString());
    }

    private static String startedServices(Activity activity) {
        StringBuilder started = new StringBuilder();
        for (Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
            started.append(service.getComponent()).append(' ');
        return started.toString();
    }
}
