/*
 * Shows two pages in a pager, a who-has-my-card page and a you-may-know page, with a tab for each;
 * the boolean launch extra picks the page shown first. onCreate reads that extra through
 * onNewIntent before setupTabs runs, because setupTabs uses it to choose the starting page and
 * toolbar title. Picking a tab moves the pager, changes the title and reports the tab position to
 * any listener set through setPageListener. A broadcast receiver, registered at the end of
 * setupTabs and unregistered in onDestroy, refreshes the tab labels with counts from preferences
 * and a cache, capped at "99+".
 */
package com.lorraren.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ViewPagerNonSwipeable;
import com.lorraren.whohasmycard.ResultCallback;
import com.lorraren.whohasmycard.WhoHasMyCardFragment;
import com.lorraren.whohasmycard.WhoHasMyNumberCache;
import com.lorraren.youmayknow.FragmentYouMayKnow;

public class ActivityFriendRequestYouMayKnow extends AppCompatActivity {

    private Toolbar toolbar;
    private ViewPagerNonSwipeable viewPager;
    private TabLayout.Tab myCardTab, youMayKnowTab;
    /**
     * These are compile-time constants, so the adapter's switch can use them as case labels. They
     * must match the order in which setupTabs adds the tabs: my-card first, then you-may-know.
     */
    private final int myCardTabIndex = 0, youMayKnowTabIndex = 1;

    private boolean peopleYouMayKnow;
    private Fragment currentFragment;
    private MyApplication app;
    private SharedPreferences prefs;
    private ActivityFriendRequestYouMayKnow activity;
    /**
     * Stays null until setPageListener is called. It receives the position of each tab the user
     * picks.
     */
    private ResultCallback pageListener;

    /**
     * Passing true opens the screen on the you-may-know page; false opens it on the my-card page.
     */
    public static Intent createIntent(Context context, boolean fromYouMayKnow) {
        Intent intent = new Intent(context, ActivityFriendRequestYouMayKnow.class);
        intent.putExtra("peopleYouMayKnow", fromYouMayKnow);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request_you_may_know);
        // Removes the window background, so only the layout's own backgrounds are drawn.
        getWindow().setBackgroundDrawable(null);
        // The flag has to be read here, before setupTabs, because setupTabs picks the starting
        // page from it. A later intent only updates the flag; the page on screen does not change.
        onNewIntent(getIntent());

        // app and prefs must be set before setupTabs registers the receiver through app. activity
        // must be set before setupToolbar uses it as the context for the title colour.
        app = (MyApplication) getApplicationContext();
        activity = this;
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        setupToolbar();
        setupTabs();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle arguments = intent.getExtras();
        if(arguments != null){
            // When the intent has no extras, the flag keeps its current value, which is false on
            // first launch.
            peopleYouMayKnow = arguments.getBoolean("peopleYouMayKnow", false);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration made at the end of setupTabs.
        app.getBroadcastManager().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the keyboard before going back.
                AppUtils.hideKeyboard(this);
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.menu_who_has_my_card));
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void setupTabs() {

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPagerNonSwipeable) findViewById(R.id.viewpager);
        // Turns paging off on the pager; pages are changed by onTabSelected calling
        // setCurrentItem.
        viewPager.setPagingEnabled(false);

        myCardTab = tabLayout.newTab().setText(getString(R.string.menu_who_has_my_card));
        youMayKnowTab = tabLayout.newTab().setText(getString(R.string.header_you_may_know));

        tabLayout.addTab(myCardTab);
        tabLayout.addTab(youMayKnowTab);

        // The page count comes from the tab count, which is 2 here. It matches the two positions
        // getItem handles.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);
        // Keeps the tab strip's selection in step with the pager's page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // The title is set here because the tab-selected listener is only attached below, so this
        // first page change neither updates the title nor notifies pageListener.
        if (!peopleYouMayKnow) {
            viewPager.setCurrentItem(myCardTabIndex, false);
            toolbar.setTitle(getString(R.string.menu_who_has_my_card));
        } else {
            viewPager.setCurrentItem(youMayKnowTabIndex, false);
            toolbar.setTitle(getString(R.string.header_you_may_know));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                AppUtils.hideKeyboard(activity);
                viewPager.setCurrentItem(tab.getPosition());
                // Nothing is reported while no listener has been set.
                if (pageListener != null)
                    pageListener.onResult(tab.getPosition());
                if (tab.getPosition() == myCardTabIndex) {
                    toolbar.setTitle(getString(R.string.menu_who_has_my_card));
                } else {
                    toolbar.setTitle(getString(R.string.header_you_may_know));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Any broadcast of the update-menu-item action refreshes both tab labels while this
        // activity is alive.
        app.getBroadcastManager().registerReceiver(updateReceiver, new IntentFilter(getString(R.string.broadcastUpdateMenuItem)));
    }

    private void updateYouMayKnowTabTitle() {
        // A missing counter reads as 0, which gives the plain title with no count.
        int youMayKnowCount = prefs.getInt(getString(R.string.pref_people_you_may_know_counter), 0);
        if (youMayKnowTab != null && youMayKnowCount > 0) {
            // For example, a count of 5 gives "(5)" after the title, and a count of 150 gives
            // "(99+)".
            youMayKnowTab.setText(getString(R.string.header_you_may_know) + " (" + (youMayKnowCount > 99 ? "99+" : "" + youMayKnowCount) + ")");
        } else {
            youMayKnowTab.setText(getString(R.string.header_you_may_know));
        }
    }

    private void updateMyCardTabTitle() {
        // The count comes from the shared WhoHasMyNumberCache singleton and uses the same 99+ cap
        // as the other tab.
        int whoHasMyCardCount = WhoHasMyNumberCache.getInstance().count();
        if (myCardTab != null && whoHasMyCardCount > 0) {
            myCardTab.setText(getString(R.string.menu_who_has_my_card) + " (" + (whoHasMyCardCount > 99 ? "99+" : "" + whoHasMyCardCount) + ")");
        } else {
            myCardTab.setText(getString(R.string.menu_who_has_my_card));
        }
    }

    public void setPageListener(ResultCallback resultCallback) {
        pageListener = resultCallback;
    }

    /**
     * While the device is offline, the my-card label goes back to plain text with no count, but
     * the you-may-know label still shows its stored count.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateYouMayKnowTabTitle();
            if (app.isNetworkAvailable()) {
                updateMyCardTabTitle();
            } else {
                myCardTab.setText(getString(R.string.menu_who_has_my_card));
            }
        }
    };

    /**
     * Makes a new fragment for each position the pager asks for. currentFragment holds the
     * fragment created most recently, which may be a neighbouring page the pager built ahead of
     * time.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        final int pageCount;

        private TabPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                // A case label can use the index field only because it is a final constant.
                case myCardTabIndex:
                    currentFragment = new WhoHasMyCardFragment();
                    return currentFragment;

                case youMayKnowTabIndex:
                    currentFragment = new FragmentYouMayKnow();
                    return currentFragment;

                default:
                    // getCount limits positions to 0 and 1, so this branch is not reached with two
                    // tabs.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
