/*
 * Shows notifications and friend requests as two tabs of a non-swipeable pager, at positions 0 and
 * 1, with a title and a "more" icon that follow the selected tab. The launching intent's
 * "notification" extra picks the starting tab: true opens notifications, absent or false opens
 * friend requests. A sound icon flips the notification-sound preference and sends the full set of
 * mobile settings to the server through Retrofit. Fragments report back through
 * updateMoreVisibility and refreshCounts, and the adapter keeps the page 0 fragment so the menu's
 * clear-all can reach it. Leaving by back, home or the close icon marks all notifications read.
 */
package com.lorraren.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.ResultFlagHolder;
import com.lorraren.utils.RobotoRegular;
import com.lorraren.utils.ViewPagerNonSwipeable;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityNotificationPager extends AppCompatActivity {

    private MyApplication app;
    private ActivityNotificationPager activity;
    private NotificationFragment notificationFragment;
    private RobotoRegular titleView;
    private ViewPagerNonSwipeable viewPager;
    private boolean fromNotification;
    private ImageView moreIcon, soundIcon;
    private TabLayout.Tab notificationsTab, friendRequestsTab;
    /**
     * -1 until updateMoreVisibility is first called; afterwards 1 means page 0 asked for the more
     * icon to be shown and 2 means hidden.
     */
    private int pendingTab = -1;
    private SharedPreferences prefs;
    /**
     * Both are read from preferences in setupViews and sent unchanged with every settings update.
     */
    boolean peopleYouMayKnow;
    boolean callerIdEnabled;

    /**
     * Sets the notification extra so the activity opens on the notifications tab.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ActivityNotificationPager.class);
        intent.putExtra("notification", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_pager);
        // Remove default window background
        getWindow().setBackgroundDrawable(null);
        // Runs before setupViews so fromNotification is known when the first page is chosen; a
        // later intent to a running instance only changes the flag, not the page.
        onNewIntent(getIntent());
        app = (MyApplication) getApplicationContext();
        activity = this;
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        setupViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without extras the flag keeps its previous value, which is false on first launch.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            fromNotification = bundle.getBoolean("notification", false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button goes through onBackPressed, so it also marks notifications read.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method to Component Initializations.
     */
    private void setupViews() {

        // Both preferences default to true when they have never been stored.
        peopleYouMayKnow = prefs.getBoolean(getString(R.string.pref_mayknow), true);
        callerIdEnabled = prefs.getBoolean(getString(R.string.pref_set_caller_id), true);

        titleView = (RobotoRegular) findViewById(R.id.txt_title);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPagerNonSwipeable) findViewById(R.id.viewpager);
        // With paging disabled, pages change only through tab selection.
        viewPager.setPagingEnabled(false);

        friendRequestsTab = tabLayout.newTab().setText(getString(R.string.text_friend_requests));
        notificationsTab = tabLayout.newTab().setText(getString(R.string.header_notifications));

        ImageView clearIcon = (ImageView) findViewById(R.id.iv_close);
        moreIcon = (ImageView) findViewById(R.id.iv_more);
        soundIcon = (ImageView) findViewById(R.id.iv_notification_sound);

        // Added in this order so tab positions match pager positions: 0 is notifications, 1 is
        // friend requests.
        tabLayout.addTab(notificationsTab);
        tabLayout.addTab(friendRequestsTab);

        // pageCount comes from the tab count, 2 here, and it must match the positions getItem
        // handles.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(tabPagerAdapter);

        // Keeps the tab strip's selection in step with the pager's current page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // This first page is set before the tab listener is attached, so the title is set here
        // directly rather than by onTabSelected.
        if (!fromNotification) {
            viewPager.setCurrentItem(1, false);
            titleView.setText(getString(R.string.text_friend_requests));
        } else {
            viewPager.setCurrentItem(0, false);
            titleView.setText(getString(R.string.header_notifications));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 1) {
                    setMoreVisible(false);
                    titleView.setText(getString(R.string.text_friend_requests));
                } else {
                    // Page 0 shows the more icon as the fragment last reported, or shows it when
                    // no report has come yet.
                    if (pendingTab != -1) {
                        setMoreVisible(pendingTab == 1);
                    } else {
                        setMoreVisible(true);
                    }
                    titleView.setText(getString(R.string.header_notifications));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View menuView) {
                PopupMenu popupMenu = new PopupMenu(menuView.getContext(), menuView);
                popupMenu.inflate(R.menu.menu_notification);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.menu_clear_all) {
                            // Skipped while page 0 has not yet been instantiated by the adapter.
                            if (notificationFragment != null) {
                                notificationFragment.deleteAllNotifications();
                            }
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        updateSoundIcon();

        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline the preference is left unchanged and a no-connection dialog is
                // shown instead.
                if(app.isNetworkAvailable()) {
                    boolean soundEnabled = prefs.getBoolean(getString(R.string.pref_notification_sound), true);
                    // Stores the flipped value first so updateSoundIcon below reads the new state;
                    // the server is sent the same flipped value.
                    prefs.edit().putBoolean(getString(R.string.pref_notification_sound), !soundEnabled).apply();
                    updateSoundIcon();

                    // The push preference defaults to false, unlike the sound preference, which
                    // defaults to true.
                    boolean pushEnabled = prefs.getBoolean(getString(R.string.pref_notification), false);
                    updateMobileSettings(pushEnabled, !soundEnabled);
                } else {
                    app.showNoConnectionDialog(ActivityNotificationPager.this);
                }
            }
        });
    }

    private void updateSoundIcon() {
        boolean soundEnabled = prefs.getBoolean(getString(R.string.pref_notification_sound), true);
        if(soundEnabled) {
            soundIcon.setImageResource(R.drawable.ic_vector_nav_sound_on);
        } else {
            soundIcon.setImageResource(R.drawable.ic_vector_nav_sound_off);
        }
    }

    private void updateMobileSettings(boolean pushNotificationEnabled, boolean soundEnabled) {
        // Device id, app id and token come from preferences and default to empty strings; the
        // action name and version are fixed literals.
        Call<ResultFlagHolder> call = app.getApiService().setMobileSetting(
                prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "setmobilesetting", buildSettingsJson(pushNotificationEnabled, soundEnabled), "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")
        );
        // enqueue runs the request off the main thread and later calls settingsCallback with the
        // result.
        call.enqueue(settingsCallback);
    }

    private final Callback<ResultFlagHolder> settingsCallback = new Callback<ResultFlagHolder>() {
        @Override
        public void onResponse(Call<ResultFlagHolder> call, Response<ResultFlagHolder> response) {
            if (activity == null) {
                return;
            }
            ResultFlagHolder data = response.body();
            // The body is examined only for a successful response that has one; onFailure does
            // nothing, so a failed call leaves no trace here.
            if (response.isSuccessful() && data != null) {
                if (!TextUtils.isEmpty(data.getResultFlag())) {
                    data.getResultFlag().equalsIgnoreCase("1");
                }
            }
        }

        @Override
        public void onFailure(Call<ResultFlagHolder> call, Throwable t) {

        }
    };

    /**
     * Produces four boolean keys, e.g.
     * {"pushnotificationallow":false,"notificationsoundallow":true,"calleridallow":true,"peopleyoumayknowallow":true}.
     */
    private String buildSettingsJson(boolean pushNotificationEnabled, boolean soundEnabled) {
        JSONObject settings = new JSONObject();
        try {
            settings.put("pushnotificationallow", pushNotificationEnabled);
            settings.put("notificationsoundallow", soundEnabled);
            settings.put("calleridallow", callerIdEnabled);
            settings.put("peopleyoumayknowallow", peopleYouMayKnow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings.toString();
    }

    /**
     * GONE also removes the icon from layout, so neighbouring views can take its space.
     */
    private void setMoreVisible(boolean visible) {
        if (visible) {
            moreIcon.setVisibility(View.VISIBLE);
        } else {
            moreIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Records the request in pendingTab so it is honoured when page 0 is selected later; the icon
     * changes now only while page 0 is showing, because page 1 always hides it.
     */
    public void updateMoreVisibility(boolean visible) {
        pendingTab = visible ? 1 : 2;
        if (viewPager.getCurrentItem() == 0) {
            setMoreVisible(visible);
        }
    }

    /**
     * Appends unread counts to the tab labels, e.g. 3 share requests give the friend requests
     * label followed by " (3)"; a zero count restores the plain label.
     */
    public void refreshCounts() {
        int shareReqCount = NotificationDao.getInstance().getUnreadShareRequestCount();
        int otherNotificationCount = NotificationDao.getInstance().getUnreadOtherCount();

        if(shareReqCount > 0) {
            friendRequestsTab.setText(getString(R.string.text_friend_requests) + " (" + shareReqCount + ")");
        } else {
            friendRequestsTab.setText(getString(R.string.text_friend_requests));
        }

        if(otherNotificationCount > 0) {
            notificationsTab.setText(getString(R.string.header_notifications) + " (" + otherNotificationCount + ")");
        } else {
            notificationsTab.setText(getString(R.string.header_notifications));
        }
    }

    /**
     * Marking all the notifications as read.
     */
    private void markSeen() {
        NotificationDao.getInstance().markAllNotificationsRead();
    }

    @Override
    public void onBackPressed() {
        // Marks everything read before super.onBackPressed finishes the activity.
        markSeen();
        super.onBackPressed();
    }

    /**
     * Pager adapter for the notification and friend request tabs.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        final int pageCount;

        private TabPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 have pages; null is returned for any other position, which a
            // count of 2 never requests.
            switch (position) {
                case 0:
                    // Keeps the new page 0 fragment so the clear-all menu item can call it.
                    notificationFragment = new NotificationFragment();
                    return notificationFragment;
                case 1:
                    return new NotificationFragment2();
            }
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also returns fragments restored by the fragment manager, which skip getItem.
            Object item = super.instantiateItem(container, position);
            // Page 0 is cast to NotificationFragment, matching what getItem creates for that
            // position.
            if (position == 0) {
                notificationFragment = (NotificationFragment) item;
            }
            return item;
        }

    }
}
