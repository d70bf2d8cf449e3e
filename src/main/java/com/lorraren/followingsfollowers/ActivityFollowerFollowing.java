/*
 * Shows two non-swipeable pages, a following list and a followers list, under a tab strip, and
 * keeps the toolbar title matching the selected page. The first page shown comes from the
 * bundle_key_following_follower intent extra, and updateTabTitle lets callers put a count in a tab
 * label. dial runs a runtime CALL_PHONE permission flow whose grant calls dial again. sendMessage
 * passes a number to AppUtils.reportSpam only when the network is available.
 */
package com.lorraren.followingsfollowers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ViewPagerNonSwipeable;

public class ActivityFollowerFollowing extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPagerNonSwipeable viewPager;
    private Context context;
    private Toolbar toolbar;
    /**
     * Holds the flag recording that the call permission has been requested before.
     */
    private SharedPreferences prefs;

    /**
     * Keeps the number across the permission request so onRequestPermissionsResult can dial it
     * once access is granted.
     */
    private String pendingNumber = "";
    private MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_following_follower);
        // Removes the window's default background so it is not drawn beneath the layout.
        getWindow().setBackgroundDrawable(null);

        app = (MyApplication) getApplicationContext();
        context = this;
        prefs = getSharedPreferences(context.getString(R.string.pref_name), MODE_PRIVATE);

        setupToolbar();
        setupTabs();
    }

    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.appbar_following_follower);
        toolbar.setTitle(getString(R.string.menu_following));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /*
    Prepares tabs and their views.
    Two tab strip: I'm following, My followers.
     */
    private void setupTabs() {

        tabLayout = (TabLayout) findViewById(R.id.tab_layout_following_follower);
        viewPager = (ViewPagerNonSwipeable) findViewById(R.id.viewpager_following_follower);

        // Swiping is turned off, so pages change only through the tabs or setCurrentItem.
        viewPager.setPagingEnabled(false);

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strip_im_following)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strip_my_followers)));

        // The page count comes from the tab count, so the adapter serves exactly the two tabs
        // added above.
        FollowerPagerAdapter adapter = new FollowerPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        // Moves the tab strip's selection along when the page changes in code.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Open the followers page unless the intent asks for page 0
        if(getIntent() != null && (getIntent().getIntExtra("bundle_key_following_follower",0) == 0)){
            // A null intent falls through to page 1, and an absent extra reads as 0. The title is
            // set here because the tab listener is attached only after this point.
            viewPager.setCurrentItem(0, false);
            toolbar.setTitle(getString(R.string.menu_following));
        } else {
            viewPager.setCurrentItem(1, false);
            toolbar.setTitle(getString(R.string.menu_followers));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Tab 0 gets the following title, and any other tab gets the followers title.
                if(tab.getPosition() == 0)
                    toolbar.setTitle(getString(R.string.menu_following));
                else
                    toolbar.setTitle(getString(R.string.menu_followers));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //Do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //Do nothing
            }
        });
    }

    /**
     * Expects a valid tab position, 0 or 1. Example: "My followers (3)" with count 5 becomes "My
     * followers (5)", and with count 0 becomes "My followers".
     */
    public void updateTabTitle(int tabPosition, int count) {
        if (count > 0) {
            // The text is cut at the first "(" before the new count is added, so repeated calls
            // replace the count instead of stacking it.
            tabLayout.getTabAt(tabPosition).setText(((String)tabLayout.getTabAt(tabPosition).getText()).split("\\(")[0].trim() + " (" + count + ")");
        } else {
            tabLayout.getTabAt(tabPosition).setText(((String)tabLayout.getTabAt(tabPosition).getText()).split("\\(")[0].trim());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
   Pager adapter holding the following and followers pages.
    */
    class FollowerPagerAdapter extends FragmentPagerAdapter {

        /**
         * Set from the tab count and returned by getCount.
         */
        final int pageCount;

        private FollowerPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the following page and position 1 the followers page, matching the tab
            // order.
            switch (position) {
                case 0:
                    return new FollowingFragment();

                case 1:
                    return new FollowingsFollowersFragment();

                default:
                    // Not reached while the adapter is built with the two tabs' count.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    public void dial(String number) {
        pendingNumber = number;
        // Below API 23 the permission comes with the install, so the number is called straight
        // away.
        if (Build.VERSION.SDK_INT >= 23)
            requestCallPermission();
        else
            AppUtils.callNumber(context, pendingNumber);
    }

    private void requestCallPermission() {
        // The request is made whenever the call permission is denied. Once it is granted, the
        // number is dialled straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 111 routes the answer to onRequestPermissionsResult. CALL_PHONE is
            // first in the array, and that is the result checked there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 111);

            // The rationale check is false both before the first request and after the user chose
            // not to be asked again. The saved flag tells the two apart, so the settings dialog
            // appears only once an earlier request has set it.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {

                // Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                if (prefs.getBoolean(context.getString(R.string.pref_permission_call), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.message_permission_not_granted);
                    builder.setMessage(R.string.message_permission_not_granted_message);
                    builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //redirect to Settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The package URI opens this app's own details page in system
                            // settings.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                // first time permission is asked
                prefs.edit().putBoolean(context.getString(R.string.pref_permission_call), true).apply();
            }

        } else {
            AppUtils.callNumber(context, pendingNumber);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111:
                // Only the first result, CALL_PHONE, decides. When it is granted, dial now finds
                // the permission and places the call; a denial leaves the number pending.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    dial(pendingNumber);
                break;
        }
    }

    public void sendMessage(String number) {
        // Without a network, only the no-connection dialog appears and the number is not passed
        // on.
        if (app.isNetworkAvailable())
            AppUtils.reportSpam(context, number);
        else
            app.showNoConnectionDialog(context);
    }
}
