package com.lorraren;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lorraren.activities.ActivityFriendRequestYouMayKnow;
import com.lorraren.activities.ActivityReferAndDeals;
import com.lorraren.adapter.FragmentTabAdapter;
import com.lorraren.contactsselected.ActivityContactsSelected;
import com.lorraren.dialer.DialerContactsFragment;
import com.lorraren.favourite.ActivityFavourite;
import com.lorraren.favourite.FragmentFavourite;
import com.lorraren.followingsfollowers.ActivityFollowerFollowing;
import com.lorraren.gcm.RegistrationIntentService;
import com.lorraren.help.ActivityHelp;
import com.lorraren.homelisting.IntentServiceNativeContactSyncFirst;
import com.lorraren.mutualfriend.ActivityMyNetwork;
import com.lorraren.myreward.ActivityClaimLorraRen;
import com.lorraren.nativecard.ActivityNativeCardList;
import com.lorraren.nearby.ActivityNearByFirst;
import com.lorraren.notifications.ActivityNotificationPager;
import com.lorraren.offersdeals.ActivityOffersDeals;
import com.lorraren.promotions.ActivityDeals;
import com.lorraren.qrcode.ActivityGenerateQRCode;
import com.lorraren.searchsharkid.FragmentSearchLorraRen;
import com.lorraren.settings.ActivitySettings;
import com.lorraren.settings.ActivityWebsiteDisplay;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen that the start path leads to once the user is registered and logged in: the
 * recent calls (whose search finds the saved contacts: DialerContactsFragment), the favourites
 * and the search by LorraRen id as tabs. The favourites and the contact lists call the numbers
 * through startCall. A user still without a LorraRen is offered the claim screen when the native
 * sync says so (broadcastClaimLorrarenMessagePopup).
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_CALL_PERMISSION = 111;
    private static final int REQUEST_CALL_LOG_PERMISSION = 101;
    private String pendingNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_home);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);

        List<Fragment> pages = new ArrayList<>();
        pages.add(new DialerContactsFragment());
        pages.add(new FragmentFavourite());
        pages.add(new FragmentSearchLorraRen());
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_home);
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager(), pages) {
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                // The pages read their views when told they are visible, so a page is told once
                // its view exists; the pager asks again on its next layout.
                if (((Fragment) object).getView() != null) {
                    super.setPrimaryItem(container, position, object);
                }
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs_home);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(getString(R.string.tab_home_recent));
        tabLayout.getTabAt(1).setText(getString(R.string.tab_home_favourite));
        tabLayout.getTabAt(2).setText(getString(R.string.tab_home_search_lorraren));

        ((MyApplication) getApplicationContext()).getBroadcastManager().registerReceiver(claimReceiver,
                new IntentFilter(getString(R.string.broadcastClaimLorrarenMessagePopup)));

        // The first contact upload runs until it has; the push registration and the sync account
        // keep their own checks.
        if (!getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).getBoolean(getString(R.string.prefAreContactSynced), false))
            startService(new Intent(this, IntentServiceNativeContactSyncFirst.class));
        startService(new Intent(this, RegistrationIntentService.class));
        ((MyApplication) getApplicationContext()).createSyncAccount(this);
    }

    @Override
    protected void onDestroy() {
        ((MyApplication) getApplicationContext()).getBroadcastManager().unregisterReceiver(claimReceiver);
        super.onDestroy();
    }

    /**
     * Offers the claim screen while no LorraRen is stored.
     */
    private final BroadcastReceiver claimReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).getString(getString(R.string.pref_my_shark_id), "").isEmpty()
                    || isFinishing()) {
                return;
            }
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.message_claim_lorraren_popup))
                    .setPositiveButton(getString(R.string.message_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(MainActivity.this, ActivityClaimLorraRen.class));
                        }
                    })
                    .setNegativeButton(getString(R.string.text_cancel), null)
                    .show();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * The home menu opens the app's other screens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen = HOME_MENU.get(item.getItemId());
        if (screen == null)
            return super.onOptionsItemSelected(item);
        Intent intent = new Intent(this, screen);
        // The screens that need more than their class are started as their own code offers.
        if (item.getItemId() == R.id.menu_home_help)
            intent = ActivityHelp.newIntent(this, ActivityWebsiteDisplay.SITE_URL + "faq");
        else if (item.getItemId() == R.id.menu_home_notifications)
            intent = ActivityNotificationPager.createIntent(this);
        else if (item.getItemId() == R.id.menu_home_phone_contacts)
            intent.putExtra("key_is_primary_number", (String) null);
        startActivity(intent);
        return true;
    }

    private static final SparseArray<Class<?>> HOME_MENU = new SparseArray<>();

    static {
        HOME_MENU.put(R.id.menu_home_notifications, ActivityNotificationPager.class);
        HOME_MENU.put(R.id.menu_home_call_reminders, ActivityContactsSelected.class);
        HOME_MENU.put(R.id.menu_home_favourites, ActivityFavourite.class);
        HOME_MENU.put(R.id.menu_home_following, ActivityFollowerFollowing.class);
        HOME_MENU.put(R.id.menu_home_you_may_know, ActivityFriendRequestYouMayKnow.class);
        HOME_MENU.put(R.id.menu_home_network, ActivityMyNetwork.class);
        HOME_MENU.put(R.id.menu_home_phone_contacts, ActivityNativeCardList.class);
        HOME_MENU.put(R.id.menu_home_nearby, ActivityNearByFirst.class);
        HOME_MENU.put(R.id.menu_home_qr_code, ActivityGenerateQRCode.class);
        HOME_MENU.put(R.id.menu_home_refer, ActivityReferAndDeals.class);
        HOME_MENU.put(R.id.menu_home_offers, ActivityOffersDeals.class);
        HOME_MENU.put(R.id.menu_home_deals, ActivityDeals.class);
        HOME_MENU.put(R.id.menu_home_settings, ActivitySettings.class);
        HOME_MENU.put(R.id.menu_home_help, ActivityHelp.class);
    }

    /**
     * Calls the number, asking for the call permission first where it is not granted yet.
     */
    public void startCall(String number) {
        pendingNumber = number;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PERMISSION);
        } else {
            AppUtils.callNumber(this, number);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The recent calls page asks for the call log through its host (request 101) and hears
        // the answer, granted or not, as a broadcast.
        if (requestCode == REQUEST_CALL_LOG_PERMISSION) {
            ((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(
                    new Intent(getString(R.string.broadcastIsGrantedReadLog)).putExtra("isgranted",
                            grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
        }
        if (requestCode == REQUEST_CALL_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingNumber != null) {
            AppUtils.callNumber(this, pendingNumber);
        }
    }
}
