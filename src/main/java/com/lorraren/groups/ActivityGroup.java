/*
 * Shows the groups screen with a floating action button that fans out a menu of eight entries: one
 * to create a new group and seven fixed tags such as family or buyer. Tapping the button toggles
 * the menu when the network is available; otherwise it shows the no-connection dialog. One shared
 * listener collapses the menu, then either starts ActivityAddMembers for a new group, or resolves
 * the tag's id, inserting the tag row first if it is missing, and starts ActivityTagAddMembers.
 * menuOpen carries the menu state across the expand and collapse animations.
 */
package com.lorraren.groups;

import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.lorraren.MyApplication;
import com.lorraren.R;

public class ActivityGroup extends AppCompatActivity {
    private MyApplication app;

    /**
     * Kept so anonymous listeners can pass the activity as a context, since inside them this would
     * mean the listener. It is set in onCreate before setupToolbar, which already uses it.
     */
    private ActivityGroup self;

    /**
     * True from expandFabMenu until collapseFabMenu; the collapse animation checks it so the
     * entries are not hidden if the menu was reopened in the meantime.
     */
    private boolean menuOpen;
    /**
     * Remembered so that a visibility chosen through setFabVisible is applied once onCreate has
     * found the button; defaults to visible.
     */
    private boolean fabVisible;

    private FloatingActionButton addGroupFab;
    private LinearLayout newGroupButton;
    private LinearLayout familyTag;
    private LinearLayout relativeTag;
    private LinearLayout friendTag;
    private LinearLayout colleaguesTag;
    private LinearLayout societyTag;
    private LinearLayout supplierTag;
    private LinearLayout buyerTag;
    private View backgroundLayout;

    public ActivityGroup() {
        menuOpen = false;
        fabVisible = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplicationContext();
        self = this;
        setContentView(R.layout.activity_group);
        getWindow().setBackgroundDrawable(null);
        setupToolbar();
        addGroupFab = (FloatingActionButton) findViewById(R.id.fab_fragment_add_group);
        newGroupButton = (LinearLayout) findViewById(R.id.fabNewGroup);
        familyTag = (LinearLayout) findViewById(R.id.fabTagFamily);
        relativeTag = (LinearLayout) findViewById(R.id.fabTagRelative);
        friendTag = (LinearLayout) findViewById(R.id.fabTagFriend);
        colleaguesTag = (LinearLayout) findViewById(R.id.fabTagColleagues);
        societyTag = (LinearLayout) findViewById(R.id.fabTagSociety);
        supplierTag = (LinearLayout) findViewById(R.id.fabTagSupplier);
        buyerTag = (LinearLayout) findViewById(R.id.fabTagBuyer);
        backgroundLayout = findViewById(R.id.fabBGLayout);

        addGroupFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.isNetworkAvailable()) {
                    // The button is disabled while toggling to block double taps. Both
                    // expandFabMenu and collapseFabMenu enable it again before returning, and
                    // again when their animation ends.
                    addGroupFab.setEnabled(false);
                    if (!menuOpen) {
                        expandFabMenu();
                    } else {
                        collapseFabMenu();
                    }
                } else {
                    app.showNoConnectionDialog(self);
                }
            }
        });

        // All eight entries share one listener that branches on the clicked view's id.
        newGroupButton.setOnClickListener(tagClickListener);
        familyTag.setOnClickListener(tagClickListener);
        relativeTag.setOnClickListener(tagClickListener);
        friendTag.setOnClickListener(tagClickListener);
        colleaguesTag.setOnClickListener(tagClickListener);
        societyTag.setOnClickListener(tagClickListener);
        supplierTag.setOnClickListener(tagClickListener);
        buyerTag.setOnClickListener(tagClickListener);

        // Tapping the background layout shown behind the open menu closes the menu.
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseFabMenu();
            }
        });

        // Applies the stored flag now that addGroupFab exists; setFabVisible skips the view while
        // it is null.
        setFabVisible(fabVisible);
    }

    private final View.OnClickListener tagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Collapsing first means the menu is already closed when the user comes back to this
            // screen.
            collapseFabMenu();
            if (v.getId() == R.id.fabNewGroup) {
                if (app.isNetworkAvailable()) {
                    // TotalMembers goes as the String "0" here but as the int 0 for tag groups, so
                    // each target activity must read it with the matching type.
                    startActivity(new Intent(self, ActivityAddMembers.class)
                            .putExtra("key_from_create_group_flag", 2)
                            .putExtra("key_from_activity_to_add_members", "key_from_create_group")
                            .putExtra("TotalMembers", "0"));
                } else {
                    app.showNoConnectionDialog(self);
                }
            } else if (v.getId() == R.id.fabTagFamily) {
                // Each tag name comes from a string resource, and openTagAddMembers lowercases it,
                // so the lookup, the insert and the passed name all use the lowercase form.
                String tagName = getResources().getString(R.string.fab_label_family);
                openTagAddMembers(tagName);
            } else if (v.getId() == R.id.fabTagRelative) {
                String tagName = getResources().getString(R.string.fab_label_relatives);
                openTagAddMembers(tagName);
            } else if (v.getId() == R.id.fabTagFriend) {
                String tagName = getResources().getString(R.string.fab_label_friend);
                openTagAddMembers(tagName);
            } else if (v.getId() == R.id.fabTagColleagues) {
                String tagName = getResources().getString(R.string.fab_label_colleagues);
                openTagAddMembers(tagName);
            } else if (v.getId() == R.id.fabTagSociety) {
                String tagName = getResources().getString(R.string.fab_label_society);
                openTagAddMembers(tagName);
            } else if (v.getId() == R.id.fabTagSupplier) {
                String tagName = getResources().getString(R.string.fab_label_supplier);
                openTagAddMembers(tagName);
            } else if (v.getId() == R.id.fabTagBuyer) {
                String tagName = getResources().getString(R.string.fab_label_buyer);
                openTagAddMembers(tagName);
            }

        }
    };

    // Looks up the tag group, creating it as a system tag if missing, then opens member selection.
    private void openTagAddMembers(String tagName) {
        // Stays 0 when the tag still cannot be found after the insert, and 0 is then passed on as
        // the id.
        int mTagId = 0;
        // A two-element result means the tag exists and index 1 holds its id; any other length is
        // treated as not found. For example, a result of {x, 7} for "family" opens member
        // selection with id 7.
        int[] resultInt = TagManager.getInstance().getTagGroupInfo(tagName.toLowerCase());
        if (resultInt.length == 2) {
            mTagId = resultInt[1];
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("tagname", tagName.toLowerCase());
            contentValues.put("membercount", 0);
            // New rows are marked as system tags with the string "true" and start with zero
            // members.
            contentValues.put("systemtag", "true");
            MyApplication.getDatabase().db.insert("tagGroup", null, contentValues);
            // The new id is learned by querying again after the insert.
            int[] resultInt1 = TagManager.getInstance().getTagGroupInfo(tagName.toLowerCase());
            if (resultInt1.length == 2) {
                mTagId = resultInt1[1];
            }
        }
        startActivity(new Intent(ActivityGroup.this, ActivityTagAddMembers.class)
                .putExtra("key_tag_group_tagid", mTagId)
                .putExtra("key_tag_group_tagname", tagName.toLowerCase())
                .putExtra("TotalMembers", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the flag even before onCreate so that the later call there applies it; when hidden,
     * the button is also made unclickable.
     */
    public void setFabVisible(boolean visible) {
        fabVisible = visible;
        if (addGroupFab != null) {
            if (fabVisible) {
                addGroupFab.setVisibility(View.VISIBLE);
                addGroupFab.setClickable(true);
            } else {
                addGroupFab.setVisibility(View.GONE);
                addGroupFab.setClickable(false);
            }
        }
    }

    private void expandFabMenu() {
        menuOpen = true;
        backgroundLayout.setVisibility(View.VISIBLE);

        // The entries are made visible before they slide, so the translation can be seen.
        newGroupButton.setVisibility(View.VISIBLE);
        familyTag.setVisibility(View.VISIBLE);
        relativeTag.setVisibility(View.VISIBLE);
        friendTag.setVisibility(View.VISIBLE);
        colleaguesTag.setVisibility(View.VISIBLE);
        societyTag.setVisibility(View.VISIBLE);
        supplierTag.setVisibility(View.VISIBLE);
        buyerTag.setVisibility(View.VISIBLE);

        // A full turn; collapseFabMenu turns it back by the same amount.
        addGroupFab.animate().rotationBy(360);
        // Each entry rises by a larger dimension, from standard_55 for the first to standard_370
        // for the last, so each one sits above the previous one.
        newGroupButton.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        familyTag.animate().translationY(-getResources().getDimension(R.dimen.standard_100));
        relativeTag.animate().translationY(-getResources().getDimension(R.dimen.standard_145));
        friendTag.animate().translationY(-getResources().getDimension(R.dimen.standard_190));
        colleaguesTag.animate().translationY(-getResources().getDimension(R.dimen.standard_235));
        societyTag.animate().translationY(-getResources().getDimension(R.dimen.standard_280));
        supplierTag.animate().translationY(-getResources().getDimension(R.dimen.standard_325));
        // When buyerTag's animation ends, the button and every entry are enabled.
        buyerTag.animate().translationY(-getResources().getDimension(R.dimen.standard_370)).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                addGroupFab.setEnabled(true);
                newGroupButton.setEnabled(true);
                familyTag.setEnabled(true);
                relativeTag.setEnabled(true);
                friendTag.setEnabled(true);
                colleaguesTag.setEnabled(true);
                societyTag.setEnabled(true);
                supplierTag.setEnabled(true);
                buyerTag.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The button is enabled again right away, without waiting for the animation to finish.
        addGroupFab.setEnabled(true);

    }

    private void collapseFabMenu() {
        menuOpen = false;

        // The background layout hides at once, while the entries hide only when their slide back
        // ends.
        backgroundLayout.setVisibility(View.GONE);

        // Every entry returns to its resting position at translation 0.
        addGroupFab.animate().rotationBy(-360);
        newGroupButton.animate().translationY(0);
        familyTag.animate().translationY(0);
        relativeTag.animate().translationY(0);
        colleaguesTag.animate().translationY(0);
        societyTag.animate().translationY(0);
        supplierTag.animate().translationY(0);
        buyerTag.animate().translationY(0);
        // For the collapse, the end-of-animation listener is attached to friendTag.
        friendTag.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // If the menu was reopened before this slide ended, menuOpen is true again and the
                // entries stay visible and usable.
                if (!menuOpen) {
                    newGroupButton.setVisibility(View.GONE);
                    familyTag.setVisibility(View.GONE);
                    relativeTag.setVisibility(View.GONE);
                    friendTag.setVisibility(View.GONE);
                    colleaguesTag.setVisibility(View.GONE);
                    societyTag.setVisibility(View.GONE);
                    supplierTag.setVisibility(View.GONE);
                    buyerTag.setVisibility(View.GONE);

                    addGroupFab.setEnabled(true);
                    // Entries are disabled once hidden, so they take no clicks until expandFabMenu
                    // enables them again.
                    newGroupButton.setEnabled(false);
                    familyTag.setEnabled(false);
                    relativeTag.setEnabled(false);
                    friendTag.setEnabled(false);
                    colleaguesTag.setEnabled(false);
                    societyTag.setEnabled(false);
                    supplierTag.setEnabled(false);
                    buyerTag.setEnabled(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        addGroupFab.setEnabled(true);

    }

    /**
     * Sets the toolbar as the action bar with a white title and an up arrow, which
     * onOptionsItemSelected maps to back.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_group);
        toolbar.setTitle(getString(R.string.menu_group));
        toolbar.setTitleTextColor(ContextCompat.getColor(self, android.R.color.white));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }
}
