/*
 * Runs the dial screen: a dialpad fragment, a call button, a search field and two search
 * fragments, switched with fragment transactions and slide animations. onCreate checks stored
 * login flags and phone permissions, and sends the user to a permission or splash screen when they
 * fail. Text typed in the search field goes through the watcher into showSmartDial, which swaps
 * the search fragments. The slide-out animation ends in hideDialpadFragment and the slide-in one
 * in restoreSmartDial. Flags such as isDialpadShown, inDialpadSearchUi and instanceStateSaved are
 * shared by nearly every method and saved in the instance-state bundle; most transaction paths
 * return early once state is saved or the activity is finishing, because commit() after
 * onSaveInstanceState throws.
 */
package com.lorraren.dialer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;
import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityPermission;
import com.lorraren.activities.ActivitySplash;
import com.lorraren.dialer.Utils.AnimationUtils2;
import com.lorraren.dialer.Utils.TelecomUtil;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.nativecard.ActivityNativeCard;
import com.lorraren.nativecard.ActivityNativeCardList;
import com.lorraren.utils.AppUtils;

/**
 * The dialpad Activity Class
 */
public class DialerActivity extends AppCompatActivity
        implements View.OnClickListener, DialpadFragment.DialpadSearchListener,
        DialpadFragment.DialpadBackListener {

    /**
     * Curve through (0,0) and (0.2,1) starts fast and eases into the end; onCreate sets it on the
     * slide-in animation after the FastOutSlowIn interpolator, so this curve is the one in effect.
     */
    private static final Interpolator DECELERATE_INTERPOLATOR = PathInterpolatorCompat.create(0.0f, 0.0f, 0.2f, 1f);
    /**
     * Curve through (0.4,0) and (1,1) starts slowly and speeds up; it replaces the FastOutLinearIn
     * interpolator on the slide-out animation in the same way.
     */
    private static final Interpolator ACCELERATE_INTERPOLATOR = PathInterpolatorCompat.create(0.4f, 0.0f, 1f, 1f);


    /**
     * Private preferences holding the profile and login flags read in onCreate, the sync flags
     * read in onActivityResult, and the flag written after placeCall starts a call.
     */
    private SharedPreferences prefs;

    /* Dialpad container */
    private DialpadFragment dialpadFragment;

    /**
     * Hidden while the dialpad is up and shown again by hideDialpadFragment; a tap reopens the
     * dialpad.
     */
    private FloatingActionButton callFab;
    /* Fragment for search on dialpad screen */
    private DialerFragment smartDialFragment;
    /* Regular search fragment */
    private DialerContactsFragment regularSearchFragment;

    /* Slide animations for the dialpad */
    private Animation slideInAnimation;
    /**
     * Played on the dialpad's view by an animated hideDialpad; onPause checks whether it is still
     * running.
     */
    private Animation slideOutAnimation;
    /* Dialpad Search edittext for search on dialpad */
    private EditText searchView;

    /* String query in search view */
    private String searchQuery;

    /* True if the dialpad should be hidden on the next resume */
    private boolean pendingDialpadReveal;

    /* Whether the dialpad was shown when the instance state was saved */
    private boolean dialpadShownOnRestore;
    /* If we are on dialpad showing */
    private boolean isDialpadShown;
    /* True if the instance state of this Activity was saved. */
    private boolean instanceStateSaved;

    /**
     * Set in onRestart and reset in the next onResume.
     */
    private boolean restarted;
    /* True if the dialpad search fragment is on-screen */
    private boolean inDialpadSearchUi;
    /* True if regular search fragment is on-screen */
    private boolean inRegularSearchUi;
    /* True until the launch intent has been handled in onResume */
    private boolean firstLaunch;
    /* If set, the dialer state is reset when the activity is paused */
    private boolean dialpadPending;

    /* Listener for slide in animation */
    private final Animation.AnimationListener slideInListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Once the dialpad has slid in, the smart dial fragment is set up again unless a
            // search UI is already active.
            restoreSmartDial();
        }
    };
    /* Listener for slide out animation */
    private final Animation.AnimationListener slideOutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The dialpad fragment is hidden only when slide-out ends, so its view stays on screen
            // while it animates away.
            hideDialpadFragment();
        }
    };
    /* Listener for dialpad search query changing */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimmed, so " 12 " and "12" count as the same query and extra spaces trigger
            // nothing.
            String new_query = s.toString().trim();
            // If the query didn't change, ignore this call.
            if (new_query.equals(searchQuery)) {
                return;
            }
            // Update search query
            searchQuery = new_query;
            // Check if query is nonempty
            if (!TextUtils.isEmpty(searchQuery)) {
                // True when the dialpad is up and the smart dial search is already showing, in
                // which case no fragment switch is needed.
                boolean in_dialpad_search = (isDialpadShown && inDialpadSearchUi);
                // Leading zeros are stripped only for this test: "000" becomes empty and opens no
                // search, while "0123" becomes "123" and does.
                if (!in_dialpad_search && (!TextUtils.isEmpty(searchQuery.replaceAll("^0*", "")))) {
                    // Passing isDialpadShown makes typing on the open dialpad show the smart dial
                    // fragment; with the dialpad closed the regular flag is set and the fragment
                    // stays hidden, faded in either way.
                    showSmartDial(isDialpadShown, searchQuery, true);
                }
            } else {
                // An empty query resets the flags to the regular state, hides the search fragment
                // and hands it "" without a fade.
                showSmartDial(false, "", false);
            }
            // The query is pushed again only to a fragment on screen, which also covers the
            // branches above that skipped showSmartDial.
            if (smartDialFragment != null && smartDialFragment.isVisible()) {
                smartDialFragment.setQuery(searchQuery);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Login and permission checks below depend on these preferences, so they are loaded before
        // anything else.
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // Only a created profile that is also logged in gets the dialer; otherwise the else branch
        // restarts the app at the splash screen.
        if (prefs.getBoolean(getString(R.string.pref_profile_created), false) && prefs
                .getBoolean(getString(R.string.pref_isloggedIn), false)) {

            // The checks are joined with &&, so the redirect happens only when all three
            // permissions are denied; any one granted lets the dialer open.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.PROCESS_OUTGOING_CALLS) !=
                    PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Intent permissionIntent = new Intent(this, ActivityPermission.class);
                permissionIntent.putExtra("Dialer", true);
                startActivity(permissionIntent);
                // finish and return stop onCreate before setContentView, so this instance never
                // creates its views or animations.
                finish();
                return;
            }

            setContentView(R.layout.dialer_activity);

            // Clears the window background so only the layout draws behind the content.
            getWindow().setBackgroundDrawable(null);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Starting title; showDialpad changes it to "Dialer" and hideDialpad sets "Recent
            // Calls" or "Phone Book".
            toolbar.setTitle("Recent Calls");
            toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_vector_close_white);
            }

            // Makes the first onResume run handleIntent on the launch intent; onResume clears it
            // afterwards.
            firstLaunch = true;

            callFab = (FloatingActionButton) findViewById(R.id.fab_call_dial);
            callFab.setOnClickListener(this);

            searchView = (EditText) findViewById(R.id.search_view);
            // From here on every text change, including setText calls made by this class, runs the
            // search watcher.
            searchView.addTextChangedListener(searchTextWatcher);

            // A fresh start opens the animated dialpad at once; a recreated activity only restores
            // its flags and lets onResume reshow the dialpad through dialpadShownOnRestore.
            if (savedInstanceState == null) {
                pendingDialpadReveal = false;
                showDialpad(true);
            } else {
                searchQuery = savedInstanceState.getString(KEY_SEARCH_QUERY);
                inDialpadSearchUi = savedInstanceState.getBoolean(KEY_IN_DIALPAD_SEARCH_UI);
                inRegularSearchUi = savedInstanceState.getBoolean(KEY_IN_REGULAR_SEARCH_UI);
                // Taken from the bundle, so a recreated activity handles its intent again only if
                // it was saved before its first resume.
                firstLaunch = savedInstanceState.getBoolean(KEY_FIRST_LAUNCH);
                dialpadShownOnRestore = savedInstanceState.getBoolean(KEY_IS_DIALPAD_SHOWN);
            }

            // Loaded on both branches above because onPause reads slideOutAnimation and
            // showFabAnimated uses slideInAnimation.
            slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom);
            slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom);
            slideInAnimation.setInterpolator(new FastOutSlowInInterpolator());
            slideOutAnimation.setInterpolator(new FastOutLinearInInterpolator());

            slideInAnimation.setInterpolator(DECELERATE_INTERPOLATOR);
            slideOutAnimation.setInterpolator(ACCELERATE_INTERPOLATOR);

            // Ties the ends of the animations to restoreSmartDial and hideDialpadFragment.
            slideInAnimation.setAnimationListener(slideInListener);
            slideOutAnimation.setAnimationListener(slideOutListener);
        } else {
            // Disables the component named by the package name plus ".dialerLauncher";
            // DONT_KILL_APP keeps the app process running while the setting changes.
            getPackageManager().setComponentEnabledSetting(new ComponentName(getPackageName(),
                    getPackageName() + ".dialerLauncher"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            // NEW_TASK with CLEAR_TASK opens the splash screen in a fresh task, and finishAffinity
            // then closes this task's activities.
            Intent intent = new Intent(this, ActivitySplash.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies the kept query when the activity becomes visible again, as long as the smart
        // dial fragment is known.
        if (!TextUtils.isEmpty(searchQuery) && smartDialFragment != null) {
            smartDialFragment.setQuery(searchQuery);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value is read back in onCreate under the same key.
        outState.putString(KEY_SEARCH_QUERY, searchQuery);
        outState.putBoolean(KEY_IN_DIALPAD_SEARCH_UI, inDialpadSearchUi);
        outState.putBoolean(KEY_IN_REGULAR_SEARCH_UI, inRegularSearchUi);
        outState.putBoolean(KEY_FIRST_LAUNCH, firstLaunch);
        outState.putBoolean(KEY_IS_DIALPAD_SHOWN, isDialpadShown);
        // Blocks every transaction path until onResume or onNewIntent clears it again.
        instanceStateSaved = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restarted = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) // Handle the home button
        {
            // The up button shows a close icon and leaves the dialer through returnToMain.
            returnToMain();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clearing pendingDialpadReveal first stops a later onResume from hiding the dialpad
            // the user just opened.
            case R.id.fab_call_dial:
                pendingDialpadReveal = false;
                showDialpad(true);
                break;
        }
    }

    /**
     * Builds a tel: URI from the raw entry and returns silently, placing no call, when CALL_PHONE
     * is not granted.
     */
    void placeCall(String entry) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.fromParts("tel", entry, null));
        if (ActivityCompat
                .checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(intent);
        // Marks the call as started from this app; apply writes the flag asynchronously.
        prefs.edit().putBoolean(getString(R.string.pref_is_from_lorraren), true).apply();
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Runs whatever result the add-contact screen returned, and requests a contacts sync only
        // when both sync flags are already set.
        if (requestCode == REQUEST_ADD_CONTACT && prefs.getBoolean(
                getResources().getString(R.string.prefAreContactSynced), false)
                && prefs.getBoolean(getResources().getString(R.string.prefNativeCardSynced),
                false)) {
            ((MyApplication) getApplication()).requestContactsSync();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (instanceStateSaved) {
            // The onSaveInstanceState() was already called and thus the command to commit() any
            // pending fragment transactions will not have any effect. Just don't do anything.
            return;
        }
        // Back with the dialpad up leaves when nothing is typed and only hides the dialpad when a
        // search is in progress.
        if (isDialpadShown) {
            // Check if search was pending
            if (TextUtils.isEmpty(searchQuery)) {
                // Regular dialpad -> exit
                clearSearch();
                returnToMain();
            } else {
                // Dialpad search -> hide dialpad
                hideDialpad(true, false);
            }
        } else if (!TextUtils.isEmpty(searchQuery)) {
            // Smart dial search mode
            pendingDialpadReveal = false;
            // With a query but no dialpad, back clears the digits and opens the dialpad again
            // instead of leaving.
            dialpadFragment.clearDialpad();
            showDialpad(true);
        } else if (isInDialpadSearch()) {
            clearSearch();
            returnToMain();
        } else {
            returnToMain();
        }
    }

    @Override
    protected void onPause() {
        // Resets the dialer once per set flag; clearing it stops the reset from repeating on later
        // pauses.
        if (dialpadPending) {
            restoreDialpadState();
            dialpadPending = false;
        }
        // A slide-out still running is finished here by hiding the fragment directly; if the end
        // listener runs later, hideDialpadFragment finds the fragment hidden and skips the
        // transaction.
        if (slideOutAnimation.hasStarted() && !slideOutAnimation.hasEnded()) {
            hideDialpadFragment();
        }
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent, and the flag is cleared first
        // because handleIntent returns early while it is set.
        setIntent(intent);
        instanceStateSaved = false;
        handleIntent(intent);
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Transactions are allowed again from here, so the branches below may show or hide
        // fragments.
        instanceStateSaved = false;
        // Only the first matching case runs: the launch intent first, then a pending reveal, which
        // hides and clears the dialpad once isPhoneAppDefault turns false, then a dialpad that was
        // up before recreation.
        if (firstLaunch) {
            handleIntent(getIntent());
        } else if (!isPhoneAppDefault() && pendingDialpadReveal) {
            hideDialpad(false, true);
            pendingDialpadReveal = false;
        } else if (dialpadShownOnRestore) {
            showDialpad(false);
            dialpadShownOnRestore = false;
            if (!TextUtils.isEmpty(searchQuery) && smartDialFragment != null) {
                smartDialFragment.setQuery(searchQuery);
            }
        }
        firstLaunch = false;
        if (restarted) {
            restarted = false;
        }
        // Call preferences are cleared on every resume while the dialpad is showing.
        if (isDialpadShown) {
            AppUtils.clearCallPrefs(this);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Runs for fragments restored by the fragment manager as well as new ones, so the fields
        // are refilled after recreation; showDialpad sets isDialpadShown before committing, so a
        // dialpad it adds is never hidden here.
        if (fragment instanceof DialpadFragment) {
            dialpadFragment = (DialpadFragment) fragment;
            if (!isDialpadShown && !dialpadShownOnRestore) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(dialpadFragment);
                transaction.commit();
            }
        } else if (fragment instanceof DialerFragment) {
            smartDialFragment = (DialerFragment) fragment;
            // A restored smart dial fragment receives the query kept in the bundle.
            if (!TextUtils.isEmpty(searchQuery)) {
                smartDialFragment.setQuery(searchQuery);
            }
        } else if (fragment instanceof DialerContactsFragment) {
            regularSearchFragment = (DialerContactsFragment) fragment;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Java matches cases by value, so default coming first does not change which branch runs.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case MY_PERMISSIONS_REQUEST_ADD_CONTACT:
                // Only the first grant result is checked; on denial nothing happens and no contact
                // screen opens.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(
                            ActivityNativeCard.createContactIntentSimple(this,
                                    false, null, searchQuery), REQUEST_ADD_CONTACT);
                }
        }
    }

    @Override
    public void setSearchText(String query) {
        // setText fires the watcher, so a query set by the dialpad takes the same path as typing.
        searchView.setText(query);
    }

    @Override
    public boolean handleBack() {
        // False tells the dialpad the back press was not handled here.
        if (isFinishing() || instanceStateSaved) {
            return false;
        }
        // A smart dial list that cannot swipe hides the dialpad and consumes the back press by
        // returning true.
        if (inDialpadSearchUi && smartDialFragment != null && !smartDialFragment.canSwipe()) {
            hideDialpad(true, false);
            return true;
        }
        // The regular search hides the dialpad but still returns false, so the caller goes on with
        // its own handling.
        if (inRegularSearchUi && regularSearchFragment != null) {
            hideDialpad(true, false);
            return false;
        }
        return false;
    }

    public void onDialpadAction(int swipeType) {
        // 1: the dialpad was flung down
        if (swipeType == 1) {
            // A fling down hides the dialpad with animation and keeps its digits, then clears call
            // preferences.
            hideDialpad(true, false);
            AppUtils.clearCallPrefs(this);
        }
    }

    /**
     * Shows the dialpad UI
     * @param animate True if we want to animate it. Otherwise False.
     */
    private void showDialpad(boolean animate) {
        // Runs before the guard, so call preferences are cleared even when the dialpad is already
        // shown.
        AppUtils.clearCallPrefs(this);
        if (isDialpadShown || instanceStateSaved || isFinishing()) {
            return;
        }
        // SHow dialpad fragment
        isDialpadShown = true;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first call adds the fragment under its tag; later calls show the one already held,
        // including one refilled by onAttachFragment.
        if (dialpadFragment == null) {
            dialpadFragment = new DialpadFragment();
            transaction.add(R.id.dialtacts_container, dialpadFragment, DIALER_DIALPAD_TAG);
        } else {
            transaction.show(dialpadFragment);
        }
        // Set before commit so the fragment can tell whether to slide in; showFabAnimated reads it
        // back through getAnimate.
        dialpadFragment.setAnimate(animate);
        transaction.commit();
        // Without animation there is no slide-in listener to call restoreSmartDial, so the fab is
        // hidden and the smart dial set up directly.
        if (animate) {
            // Animate Fab to show smart dial UI
            animateFabShow();
        } else {
            callFab.setVisibility(View.GONE);
            restoreSmartDial();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Dialer");
        }
    }

    /**
     * Hides the call fab
     */
    private void animateFabShow() {
        // The fade length of 66 is shorter than the scale length of 100, so the button disappears
        // before it has fully shrunk.
        AnimationUtils2.scaleOut(callFab, 100);
        AnimationUtils2.fadeOutWithCallback(callFab, 66, null);
    }

    /**
     * Show the smart dialer UI
     */
    private void restoreSmartDial() {
        // Leaves a search UI that is already active alone rather than resetting it to the hidden
        // regular state.
        if (inRegularSearchUi || isInDialpadSearch()) {
            return;
        }
        // false marks the regular search UI and hides the search fragment, passing the current
        // query to it.
        showSmartDial(false, searchQuery, false);
    }

    /**
     * Returns if the dialpad is in search mode
     */
    private boolean isInDialpadSearch() {
        return inDialpadSearchUi;
    }

    /**
     * Show the smart dialer UI
     *
     * @param dialpad_search_ui True if this is dialpad search. Otherwise False.
     * @param fade_in           True if we want to fade it. Otherwise False.
     */
    private void showSmartDial(boolean dialpad_search_ui, String query, boolean fade_in) {
        // Same guard as the other transaction paths, since commit would throw after the state is
        // saved.
        if (instanceStateSaved || isFinishing()) {
            return;
        }
        // isDestroyed exists only from API 17, so older devices skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getFragmentManager()
                .isDestroyed()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hides whichever fragment the old flags point to before the flags change.
        if (inDialpadSearchUi && smartDialFragment != null) {
            transaction.hide(smartDialFragment);
        } else if (inRegularSearchUi && regularSearchFragment != null) {
            transaction.hide(regularSearchFragment);
        }
        // After this pair exactly one of the two search flags is true.
        inDialpadSearchUi = dialpad_search_ui;
        inRegularSearchUi = !dialpad_search_ui;
        // Animate Fab to the place for smart dial layout
        animateFabShow();
        // Looked up by tag rather than through smartDialFragment, so a fragment restored by the
        // system is reused instead of added twice.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALER_SEARCH_FRAGMENT_TAG);
        // Only the watcher asks for a fade; other callers switch with no transition.
        if (fade_in) {
            transaction.setCustomAnimations(android.R.anim.fade_in, 0);
        } else {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        }
        // A new fragment is always added, then hidden below unless this is the dialpad search, so
        // it exists but stays invisible.
        if (fragment == null) {
            fragment = new DialerFragment();
            transaction.add(R.id.dialtacts_frame, fragment, DIALER_SEARCH_FRAGMENT_TAG);
        } else {
            if (dialpad_search_ui) {
                transaction.show(fragment);
            }
        }
        fragment.setHasOptionsMenu(false);
        if (!dialpad_search_ui) {
            transaction.hide(fragment);
        }
        // Every call passes its query, including "" when the search is cleared.
        if (fragment instanceof DialerFragment) {
            ((DialerFragment) fragment).setQuery(query);
        }
        transaction.commit();
    }

    /**
     * MMethod to return to main activity
     */
    private void returnToMain() {
        // When this activity is the only one in its task, MainActivity is started first so
        // finishing does not leave the task empty.
        if (isTaskRoot()) {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    private void handleIntent(Intent intent) {
        // Intents arriving after state is saved are dropped, because showDialpad could not commit.
        if (isFinishing() || instanceStateSaved) {
            return;
        }
        // The dialpad opens when isPhoneAppDefault is true or the intent is a dial intent carrying
        // data.
        boolean is_default_dialer = isPhoneAppDefault();
        if (is_default_dialer || (intent.getData() != null && isDialIntent(intent))) {
            showDialpad(false);
            // handleIntent has already passed the saved-state and finishing checks, so showDialpad
            // cannot bail on them and dialpadFragment is set by now.
            dialpadFragment.setStartedFromIntent(true);
            // commit runs asynchronously, so a dialpad added just above is not yet visible and the
            // reveal stays pending for a later onResume.
            if (is_default_dialer && !dialpadFragment.isVisible()) {
                pendingDialpadReveal = true;
            }
        }
    }

    private boolean isPhoneAppDefault() {
        // Delegates entirely to TelecomUtil.isInCall.
        return TelecomUtil.isInCall(this);
    }

    private boolean isDialIntent(Intent intent) {
        String action = intent.getAction();
        // ACTION_DIAL or the touch-dialer action is a dial intent on its own; handleIntent also
        // needs data, so an ACTION_DIAL without a number opens nothing.
        if (Intent.ACTION_DIAL.equals(action) || "com.android.phone.action.TOUCH_DIALER".equals(action)) {
            return true;
        }
        // VIEW counts only with a tel scheme: "tel:123" is a dial intent, an http URI is not.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null && "tel".equals(data.getScheme())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method for clearing all the searches in the dialpad
     */
    private void clearSearch() {
        // Destruction is read only on API 17 and up; older devices keep false.
        boolean destroyed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destroyed = getFragmentManager().isDestroyed();
        }
        // Clears the text before the guard, so the field empties even when no transaction may run;
        // the watcher then resets the search UI.
        searchView.setText(null);
        if (destroyed || instanceStateSaved) {
            return;
        }
        if (dialpadFragment != null) {
            dialpadFragment.clearDialpad();
        }
        clearDialpadSearchFlag();
        // Brings the call button back after a delay of 300.
        animateFab(300);
        // Removes both search fragments; the fields keep their old references until
        // onAttachFragment replaces them when a new one is added.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (smartDialFragment != null) {
            transaction.remove(smartDialFragment);
        }
        if (regularSearchFragment != null) {
            transaction.remove(regularSearchFragment);
        }
        transaction.commit();
    }

    public void hideDialpad(boolean animate, boolean clearDialpad) {
        if (isFinishing() || instanceStateSaved) {
            return;
        }
        // The slide-out needs the fragment's view, so a fragment without one is left untouched.
        if (dialpadFragment == null || dialpadFragment.getView() == null) {
            return;
        }
        // Digits are cleared before the shown check, so they are cleared even when the dialpad is
        // already hidden.
        if (clearDialpad) {
            dialpadFragment.clearDialpad();
        }
        if (!isDialpadShown) {
            return;
        }
        // Cleared before the animation ends, so showDialpad may run again while the dialpad is
        // still sliding out.
        isDialpadShown = false;
        dialpadFragment.setAnimate(animate);
        if (animate) {
            dialpadFragment.getView().startAnimation(slideOutAnimation);
        } else {
            hideDialpadFragment();
        }
        if (getSupportActionBar() != null) {
            // An empty query leaves the recent calls title; any query switches it to "Phone Book".
            if (TextUtils.isEmpty(searchQuery)) {
                getSupportActionBar().setTitle("Recent Calls");
            } else {
                getSupportActionBar().setTitle("Phone Book");
            }
        }
    }

    /**
     * Register flag for search.
     */
    private void clearDialpadSearchFlag() {
        // Only the dialpad search flag changes; the regular search flag keeps its value.
        inDialpadSearchUi = false;
    }

    /**
     * Shows the call fab after the given delay
     */
    private void animateFab(int delay) {
        // Scaling starts after the delay and fading 100 later: animateFab(300) starts the scale at
        // 300 and the fade at 400.
        AnimationUtils2.scaleIn(callFab, 266, delay);
        AnimationUtils2.fadeInWithCallback(callFab, 266,
                delay + 100, null);
    }

    private void hideDialpadFragment() {
        // The guard covers only the transaction; the fab animates back and becomes visible either
        // way.
        if (!isFinishing() && !instanceStateSaved
                && dialpadFragment != null && !dialpadFragment.isHidden()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(dialpadFragment);
            transaction.commit();
        }
        // Scale up the fab
        animateFab(0);
        callFab.setVisibility(View.VISIBLE);
    }

    /**
     * Method for add contact from call log
     */
    public void startAddContact() {
        if (isFinishing()) {
            return;
        }
        // The name comes from the smart dial fragment, or "" when there is none.
        final Intent intent = ActivityNativeCard.createContactIntent(this,
                false, null, searchQuery, (smartDialFragment != null) ?
                        smartDialFragment.getNativeName() : "");
        // A null intent leads to a request for both contact permissions, whose result opens the
        // simpler add-contact intent.
        if (intent != null) {
            startActivityForResult(intent, REQUEST_ADD_CONTACT);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                    MY_PERMISSIONS_REQUEST_ADD_CONTACT);
        }
    }

    /**
     * Method to start the activity for searching unknown contact
     */
    public void openUnknownContactList() {
        // Opens the contact list with the current query and the same name fallback as
        // startAddContact, then reports the feature use.
        startActivity(ActivityNativeCardList.createNamedInsertIntent(this,
                searchQuery, (smartDialFragment != null) ? smartDialFragment.getNativeName() : ""));
        FeatureUsageReporter.reportFeature(this, "saveunknowncontactfromdialer");
    }


    /**
     * Requests that dialpad fragment shows from an animated slide up.
     */
    public void showFabAnimated() {
        // Throws AssertionError when no dialpad fragment exists yet.
        if (dialpadFragment == null) throw new AssertionError();
        // Without a wanted animation, a view or a loaded slide-in, the fragment is placed straight
        // at slide fraction 0.
        if (!dialpadFragment.getAnimate() || dialpadFragment.getView() == null || slideInAnimation == null) {
            dialpadFragment.setSlideFraction(0.0f);
        } else {
            dialpadFragment.getView().startAnimation(slideInAnimation);
        }
    }

    /**
     * Method for resetting the dialer state
     */
    private void restoreDialpadState() {
        // A shown dialpad is hidden without animation and its digits cleared; otherwise the search
        // state is cleared.
        if (isDialpadShown) {
            hideDialpad(false, true);
        } else {
            clearSearch();
        }
    }

    /**
     * Request codes for the add-contact screen and for the contacts permission request; the two
     * must differ so each callback can tell them apart.
     */
    private static final int REQUEST_ADD_CONTACT = 3211;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate.
     */
    private static final String KEY_IN_DIALPAD_SEARCH_UI = "in_dialpad_search_ui";
    private static final String KEY_IN_REGULAR_SEARCH_UI = "in_regular_search_ui";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_SEARCH_QUERY = "search_query";
    private static final String KEY_IS_DIALPAD_SHOWN = "is_dialpad_shown";

    /**
     * Fragment tags; the search tag is also how showSmartDial finds an existing search fragment.
     */
    private static final String DIALER_DIALPAD_TAG = "dialer_dialpad";
    private static final String DIALER_SEARCH_FRAGMENT_TAG = "smartdial";
    private static final int MY_PERMISSIONS_REQUEST_ADD_CONTACT = 2724;

}
