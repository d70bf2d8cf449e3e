/*
 * Shows the mutual connections of one contact, looked up either by parent card id or by phone
 * number, depending on the isNumberSearch extra. When online, a Retrofit request fetches the lists
 * from the server. Its callback replaces the rows stored in MutualFriendDb, and a background
 * loader then re-reads the database and hands the cursor to onCursorLoaded, which swaps it into
 * the adapter. Offline, only the local loader runs, so cached rows still appear. Typing in the
 * search box filters the local rows. Row actions (open, call, message, email, add contact) all
 * read the adapter's current cursor at the tapped position.
 */
package com.lorraren.mutualfriend;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MainActivity;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.notifications.NotificationDao;
import com.lorraren.pojo.ContactResponse2;
import com.lorraren.pojo.FriendsResponse2;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.utils.SwipeFastScrollRecyclerview;
import com.lorraren.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityMutualFriendsList extends AppCompatActivity implements View.OnClickListener, MutualFriendCursorAdapter.ItemClickListener,
		MutualFriendCursorAdapter.MutualClickListener, MutualFriendCursorAdapter.AddContactListener,
		MutualFriendCursorAdapter.CallClickListener, MutualFriendCursorAdapter.WhatsAppClickListener, MutualFriendCursorAdapter.MessageClickListener,
		MutualFriendCursorAdapter.InviteClickListener {
	/**
	 * Defaults to empty; a non-empty value is the key that card mode sends to the server and uses
	 * to query and store rows locally.
	 */
	private String parentCardId = "";
	private RelativeLayout mainLayout, recyclerContainer;
	private ProgressBar progressBar;
	private EditText searchEditText;
	private TextView noRecordView;
	private ImageView clearSearchButton;
	/**
	 * Decides which of the two keys, parentCardId or number, drives every load, refresh, clear and
	 * empty-search path in this screen.
	 */
	private boolean isNumberSearch = false;
	private ProgressDialog progressDialog;
	/**
	 * number is the key for number mode and stays null if the extra is absent. phoneNumber holds
	 * the number waiting on the call-permission result, and name becomes the toolbar subtitle.
	 */
	private String number, phoneNumber = "", name = "";
	private MutualFriendCursorAdapter adapter;
	private SwipeFastScrollRecyclerview recyclerView;
	/**
	 * Updated by the global layout listener; the clear button reads it to decide whether it must
	 * open the keyboard.
	 */
	private boolean isKeyboardVisible = true;
	private SharedPreferences sharedPreferences;
	private SwipeRefreshLayout swipeRefreshLayout;
	private MyApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mutual_friend_list);
		// Removes the window's own background, so only the layout paints behind the content.
		getWindow().setBackgroundDrawable(null);
		application = (MyApplication) getApplicationContext();

		// Each extra is optional; a missing key leaves the field at its default (empty string,
		// false, or null for number).
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("userparentcardid")) {
				parentCardId = bundle.getString("userparentcardid");
			}
			if (bundle.containsKey("isNumber")) {
				isNumberSearch = bundle.getBoolean("isNumber", false);
			}
			if (bundle.containsKey("number")) {
				number = bundle.getString("number");
			}
			if(bundle.containsKey("name")){
				name = bundle.getString("name");
			}
		}

		// The name is only looked up locally when the caller passed a card id but no name. First
		// and last name are joined with a space, title-cased and trimmed. If the cursor has no
		// rows, name stays empty and the subtitle is blank.
		if(!TextUtils.isEmpty(parentCardId) && TextUtils.isEmpty(name)) {
			Cursor cursor = NotificationDao.getInstance().getDefaultCardCursor(parentCardId);
			if (cursor != null && cursor.moveToFirst()) {
				name = AppUtils.toTitleCase(cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("lastname"))).trim();
				cursor.close();
			}
		}

		// Order matters: views must exist before the toolbar and listeners use them, and
		// setupToolbar reads the name resolved above.
		initViews();
		setupToolbar();
		setupListeners();
		// In card mode the count request is sent first; it checks the network itself. Online, the
		// list comes from the server and the callback then starts the local loader. Offline, the
		// no-connection dialog is shown and the loader runs at once on cached rows.
		if (!isNumberSearch) {
			fetchCommonFriendsCount();
			if (application.isNetworkAvailable()) {
				loadCommonFriends(parentCardId);
			} else {
				application.showNoConnectionDialog(ActivityMutualFriendsList.this);
				(new CardCommonFriendsLoader(this, parentCardId)).execute();
			}
		} else {
			if (!TextUtils.isEmpty(number)) {
				if (application.isNetworkAvailable()) {
					loadCommonFriendsByNumber(number);
				} else {
					application.showNoConnectionDialog(ActivityMutualFriendsList.this);
					(new NumberCommonFriendsLoader(this, number)).execute();
				}
			} else {
				// Number mode with no number has nothing to query, so the empty-state message is
				// shown straight away.
				updateList(null);
			}
		}

		// Reports one usage of this screen each time the activity is created.
		FeatureUsageReporter.reportFeature(this, "mutualcontactview");
	}

	private void initViews() {
		mainLayout = (RelativeLayout) findViewById(R.id.relative_mutual_main);
		recyclerView = (SwipeFastScrollRecyclerview) findViewById(R.id.recyclerview_mutual_list);
		searchEditText = (EditText) findViewById(R.id.edittext_mutual_list_search);
		progressBar = (ProgressBar) findViewById(R.id.progress_mutual_list);
		noRecordView = (TextView) findViewById(R.id.textview_mutual_list_no_record);
		clearSearchButton = (ImageView) findViewById(R.id.imageview_mutual_list_clear_search);
		recyclerContainer = (RelativeLayout) findViewById(R.id.relative_recycler_view);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_mutual_friend);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		// The list's own size does not depend on its contents, so adapter changes need not trigger
		// a relayout of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		recyclerView.setBubbleColor(ContextCompat.getColor(this, R.color.colorPrimary));
		recyclerView.setBubbleTextColor(ContextCompat.getColor(this, android.R.color.white));
		recyclerView.setHandleColor(ContextCompat.getColor(this, R.color.colorPrimary));
		// These preferences supply the device id, app id and token sent with each API call, plus
		// the flag used by the call-permission flow.
		sharedPreferences = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		adapter = new MutualFriendCursorAdapter(this);
		recyclerView.setAdapter(adapter);
		// Must run after the adapter is created, because every row action is routed back to this
		// activity through these listeners.
		registerAdapterListeners();
		(findViewById(R.id.imageview_mutual_list_voice)).setOnClickListener(this);
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_block_list);
		toolbar.setTitle(getString(R.string.mutual_connections));
		toolbar.setSubtitle(name);
		toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			// Returns to MainActivity. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward
			// and drops the activities above it; this screen finishes itself first.
			case R.id.menu_mutual_home_icon:
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setupListeners() {
		clearSearchButton.setOnClickListener(clearClickListener);
		searchEditText.setOnEditorActionListener(editorActionListener);
		searchEditText.addTextChangedListener(searchTextWatcher);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Starting a drag on the list hides the keyboard; other scroll states are ignored.
				switch (newState) {
					case RecyclerView.SCROLL_STATE_DRAGGING:
						AppUtils.hideKeyboard(ActivityMutualFriendsList.this);
						break;
				}
			}
		});

		// A large gap between the root view and the visible frame means the soft keyboard is shown
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				mainLayout.getWindowVisibleDisplayFrame(r);
				// Root height minus visible frame height. For example, a root of 1920 and a
				// visible frame of 1100 give 820, which marks the keyboard as shown; a difference
				// of 0 marks it hidden.
				int heightDiff = mainLayout.getRootView().getHeight() - (r.bottom - r.top);
				if (heightDiff > 100) {
					isKeyboardVisible = true;
				} else {
					isKeyboardVisible = false;
				}
			}
		});
		// Pull-to-refresh repeats the same branches as onCreate. On the offline paths the spinner
		// is stopped before the cached load, since no network request will end it.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!isNumberSearch) {
					fetchCommonFriendsCount();
					if (application.isNetworkAvailable()) {
						loadCommonFriends(parentCardId);
					} else {
						application.showNoConnectionDialog(ActivityMutualFriendsList.this);
						if (swipeRefreshLayout.isRefreshing()) {
							swipeRefreshLayout.setRefreshing(false);
						}
						(new CardCommonFriendsLoader(ActivityMutualFriendsList.this, parentCardId)).execute();
					}
				} else {
					if (!TextUtils.isEmpty(number)) {
						if (application.isNetworkAvailable()) {
							loadCommonFriendsByNumber(number);
						} else {
							application.showNoConnectionDialog(ActivityMutualFriendsList.this);
							if (swipeRefreshLayout.isRefreshing()) {
								swipeRefreshLayout.setRefreshing(false);
							}
							(new NumberCommonFriendsLoader(ActivityMutualFriendsList.this, number)).execute();
						}
					} else {
						updateList(null);
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing while the activity is destroyed is dismissed here, so it is not
		// left attached to a window that no longer exists.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private final View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the query, puts focus back in the field, opens the keyboard only if it was
			// hidden, and reloads the full list for the active key.
			if (v == clearSearchButton) {
				searchEditText.setText("");
				searchEditText.requestFocus();
				if (!isKeyboardVisible) {
					AppUtils.toggleKeyboard(ActivityMutualFriendsList.this);
				}
				if (!isNumberSearch) {
					(new CardCommonFriendsLoader(ActivityMutualFriendsList.this, parentCardId)).execute();
				} else {
					(new NumberCommonFriendsLoader(ActivityMutualFriendsList.this, number)).execute();
				}
			}
		}
	};

	private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the keyboard's search action is handled and consumed. A non-empty trimmed query
			// searches the local rows; an empty one reloads the full list. Any other action
			// returns false, so the default handling applies.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (!TextUtils.isEmpty(v.getText().toString().trim())) {
					searchMutualFriends(v.getText().toString().trim());
				} else {
					if (!isNumberSearch) {
						(new CardCommonFriendsLoader(ActivityMutualFriendsList.this, parentCardId)).execute();
					} else {
						(new NumberCommonFriendsLoader(ActivityMutualFriendsList.this, number)).execute();
					}
				}
				return true;
			}
			return false;
		}
	};

	private void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(int p) {
		AppUtils.hideKeyboard(this);
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(p);
		String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
		String pCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
		int isBlocked = Integer.parseInt(cursor.getString(cursor.getColumnIndex("isBlocked")));
		if (!TextUtils.isEmpty(cardId) && isBlocked <= 0) {
			startActivity(new Intent(this, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyContacts").putExtra("ParentCardId", pCardId));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the voice icon is registered with this listener, so every other view id falls
		// through unhandled.
		switch (v.getId()) {
			case R.id.imageview_mutual_list_voice:
				startVoiceSearch();
				break;
		}
	}

	private void startVoiceSearch() {
		// Opens the platform speech recognizer with the web-search language model. Its result
		// returns under request code 3211. If no recognizer is installed, the exception is logged
		// and nothing else happens.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		try {
			startActivityForResult(intent, 3211);
		} catch (ActivityNotFoundException e) {
			Log.e("ActivityMutualFriend", "Not found excpetion onKeyDown: " + e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3211) {
			super.onActivityResult(requestCode, resultCode, data);
			// The first recognized phrase goes into the search field. Setting the text fires the
			// text watcher, which runs the search once the phrase has at least 3 characters.
			if ((resultCode == RESULT_OK) && (data != null)) {
				ArrayList<String> arr = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String text = arr.get(0);
				searchEditText.setText(text);
				searchEditText.requestFocus();
			}
		}
	}

	@Override
	public void onMutualClick(int p) {
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(p);
		String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
		if (!TextUtils.isEmpty(parentCardId)) {
			Intent intent = new Intent(this, ActivityMutualFriendsList.class);
			intent.putExtra("userparentcardid", parentCardId);
			startActivity(intent);
		}
	}

	@Override
	public void onAddContact(final int position) {
		// A position of -1 only shows the private-number message. Otherwise adding the contact is
		// delayed by 300 ms, and the row is read from whatever cursor the adapter holds when the
		// runnable runs.
		if (position == -1) {
			application.showNumberPrivateMessage(this);
		} else {
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					AppUtils.addContactFromCursor(ActivityMutualFriendsList.this, adapter.getCursor(), position);
				}
			}, 300);
		}
	}

	private void onCursorLoaded(String parentCardId, String number, Cursor cursor) {
		// The watcher is detached while the text is cleared. Otherwise clearing would enter its
		// empty-text branch, start another loader, and lead straight back here again.
		searchEditText.removeTextChangedListener(searchTextWatcher);
		searchEditText.setText("");
		clearSearchButton.setVisibility(View.GONE);
		searchEditText.addTextChangedListener(searchTextWatcher);
		updateList(cursor);
		// The row count is stored as the common count under the key that was loaded: the card id
		// if present, otherwise the number. For example, 12 rows are stored as the string "12".
		if (cursor != null && cursor.getCount() >= 0) {
			if (!TextUtils.isEmpty(parentCardId)) {
				MutualFriendDb.getInstance().updateCommonCountByParent(parentCardId, cursor.getCount() + "");
			} else {
				if (!TextUtils.isEmpty(number)) {
					MutualFriendDb.getInstance().updateCommonCountByNumber(number, cursor.getCount() + "");
				}
			}
		}

		// These broadcasts let other screens refresh their contacts and mutual counts after this
		// load.
		application.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.broadcastUpdateContacts)));
		application.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.mReceiverMutualCountUpdate)));
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * A cursor with rows is swapped into the adapter and the list is shown. The search hint
	 * becomes the contacts label plus the count, for example "(5)" for 5 rows. A null or empty
	 * cursor shows the no-mutual-connections message instead. The progress bar is hidden in both
	 * cases.
	 */
	private void updateList(Cursor cursor) {
		if (cursor != null && cursor.getCount() > 0) {
			adapter.swapCursor(cursor);
			noRecordView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			recyclerContainer.setVisibility(View.VISIBLE);
			String hint = (getResources().getString(R.string.menu_contact) + " ("+cursor.getCount()+")");
			searchEditText.setHint(hint);
		} else {
			recyclerView.setVisibility(View.GONE);
			recyclerContainer.setVisibility(View.GONE);
			noRecordView.setText(getString(R.string.no_mutual_connection));
			noRecordView.setVisibility(View.VISIBLE);
		}
		hideProgressBar();
	}

	private void registerAdapterListeners() {
		adapter.setOnAddContactClickListener(this);
		adapter.setOnCallClickListener(this);
		adapter.setOnWhatsAppClickListener(this);
		adapter.setOnInviteClickListener(this);
		adapter.setOnMutualClickListener(this);
		adapter.setOnMessageClickListener(this);
		adapter.setOnItemClickListener(this);
	}

	@Override
	public void onCall(final int position) {
		AppUtils.hideKeyboard(this);
		final Cursor cursor = adapter.getCursor();
		if (position == -1) {
			application.showNumberPrivateMessage(this);
		} else {
			cursor.moveToPosition(position);
			String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
			String pCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
			if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nativeName")))) {
				String number = cursor.getString(cursor.getColumnIndex("number"));
				if (!TextUtils.isEmpty(number)) {
					callNumber(number);
					AppUtils.saveCallCardIds(ActivityMutualFriendsList.this, cardId, pCardId);
				} else {
					application.showNumberPrivateMessage(this);
				}
			} else {
				final String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
				if (!TextUtils.isEmpty(callingNumber)) {
					callNumber(callingNumber);
					AppUtils.saveCallCardIds(ActivityMutualFriendsList.this, cardId, pCardId);
				} else {
					String number = cursor.getString(cursor.getColumnIndex("number"));
					if (!TextUtils.isEmpty(number)) {
						callNumber(number);
						AppUtils.saveCallCardIds(ActivityMutualFriendsList.this, cardId, pCardId);
					} else {
						application.showNumberPrivateMessage(this);
					}
				}
			}
		}
	}

	@Override
	public void onWhatsApp(final int position) {
		AppUtils.hideKeyboard(this);
		Cursor cursor = adapter.getCursor();
		if (position == -1) {
			application.showNumberPrivateMessage(this);
		} else if (position == -2) {
			application.showInstallWhatsAppMessage(this);
		} else {
			cursor.moveToPosition(position);
			String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
			if (!TextUtils.isEmpty(callingNumber)) {
				AppUtils.messageViaWhatsApp(this, callingNumber, "com.whatsapp");
			} else {
				String number = cursor.getString(cursor.getColumnIndex("number"));
				if (!TextUtils.isEmpty(number)) {
					AppUtils.messageViaWhatsApp(this, number, "com.whatsapp");
				} else {
					application.showNumberPrivateMessage(this);
				}
			}
		}
	}

	@Override
	public void onMessage(int p) {
		AppUtils.hideKeyboard(this);
		final Cursor cursor = adapter.getCursor();
		if (p == -1) {
			application.showNumberPrivateMessage(this);
		} else {
			cursor.moveToPosition(p);
			String callingNumber = cursor.getString(cursor.getColumnIndex("callingnumber"));
			if (!TextUtils.isEmpty(callingNumber)) {
				AppUtils.sendSms(this, callingNumber, "");
			} else {
				String number = cursor.getString(cursor.getColumnIndex("number"));
				if (!TextUtils.isEmpty(number)) {
					AppUtils.sendSms(this, number, "");
				} else {
					application.showNumberPrivateMessage(this);
				}
			}
		}
	}

	@Override
	public void onInvite(int p) {
		AppUtils.hideKeyboard(this);
		if (p == -1) {
			application.showPrivateEmailMessage(this);
		} else {
			Cursor cursor = adapter.getCursor();
			cursor.moveToPosition(p);
			String cardId = cursor.getString(cursor.getColumnIndex("cardid"));
			if (!TextUtils.isEmpty(cardId)) {
				String email = cursor.getString(cursor.getColumnIndex("email"));
				if (!TextUtils.isEmpty(email)) {
					AppUtils.sendEmail(this, new String[]{email}, "", "");
				} else {
					application.showPrivateEmailMessage(this);
				}
			}
		}
	}

	private void callNumber(final String phoneNumber) {
		// The number is kept in a field because the permission result arrives later in a separate
		// callback that needs it. Below Android 6.0, permissions are granted at install time, so
		// the call is placed directly.
		this.phoneNumber = phoneNumber;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestCallPermission();
		} else {
			AppUtils.callNumber(this, phoneNumber);
		}
	}

	private void requestCallPermission() {
		// The request is made when the call permission is missing; once it is granted the call
		// goes straight through.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			// Three permissions are requested under code 111, and the answer comes back in
			// onRequestPermissionsResult. When no rationale is due, the stored flag tells a first
			// request from a later one. The first time, only the flag is set. Later times also
			// show a dialog that leads to this app's settings page, since the system may no longer
			// show the prompt.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS,
					Manifest.permission.READ_PHONE_STATE}, 111);
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
				if (sharedPreferences.getBoolean(getString(R.string.pref_permission_call), false)) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle(R.string.message_permission_not_granted);
					alertDialog.setMessage(R.string.message_permission_not_granted_message);
					alertDialog.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// A package URI with the application-details action opens the system
							// settings screen for this app.
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
							dialog.cancel();
						}
					});
					alertDialog.show();
				}
				sharedPreferences.edit().putBoolean(getString(R.string.pref_permission_call), true).apply();
			}
		} else {
			AppUtils.callNumber(this, phoneNumber);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 111) {
			// Only the first result, CALL_PHONE, decides the outcome. If it is granted, the saved
			// number is called directly. Otherwise AppUtils.dialNumber is used with that number.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppUtils.callNumber(this, phoneNumber);
			} else {
				AppUtils.dialNumber(this, phoneNumber);
			}
		}
	}

	private void searchMutualFriends(String key) {
		// Queries the local rows that match the key for the current card or number. On a match the
		// old cursor is swapped out and closed. On no match the message quotes the key between the
		// two text parts, for example "ann" in quotes.
		Cursor cursor = (MutualFriendDb.getInstance().getCommonContacts(key, parentCardId, number));
		if (cursor != null && cursor.getCount() > 0) {
			Cursor old = adapter.swapCursor(cursor);
			if (old != null) {
				old.close();
			}
			noRecordView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			noRecordView.setText(getString(R.string.message_no_search_found_1) + " \"" + key + "\" " + getString(R.string.message_no_search_found_2));
			noRecordView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Kept so the progress dialog's Cancel button can cancel the request while it is still in
	 * flight.
	 */
	private Call<FriendsResponse2> commonFriendsCall = null;

	private void loadCommonFriends(final String parentCardId) {
		if (application.isNetworkAvailable()) {
			// The dialog cannot be dismissed by back or by touching outside; only its Cancel
			// button ends it early, which cancels the call and leaves the screen. Device ids and
			// the token come from preferences and default to empty strings.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (commonFriendsCall != null) {
						commonFriendsCall.cancel();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						onBackPressed();
					}
				}
			});
			progressDialog.show();
			commonFriendsCall = application.getApiService().getCommonFriends(sharedPreferences.getString(getString(R.string.pref_device_id), ""),
					sharedPreferences.getString(getString(R.string.pref_device_app_id), ""), "getcommonfriends", buildParentCardJson(parentCardId),
					"1.0.6", sharedPreferences.getString(getString(R.string.pref_device_token), ""));
			commonFriendsCall.enqueue(commonFriendsCallback);
		} else if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	private final Callback<FriendsResponse2> commonFriendsCallback = new Callback<FriendsResponse2>() {
		@Override
		public void onResponse(Call<FriendsResponse2> call, Response<FriendsResponse2> response) {
			FriendsResponse2 resultBean = response.body();
			// Only a successful HTTP response with a result flag of "1" and message data changes
			// stored rows. Any other flag shows the server's message as a toast, if it sent one.
			// The dialog is dismissed on every outcome.
			if (response.isSuccessful() && resultBean != null) {
				if (!TextUtils.isEmpty(resultBean.getResultFlag()) && resultBean.getResultFlag().equals("1")) {
					if (resultBean.getMessageData() != null) {
						// Stored rows for the card are deleted first, so the server's lists
						// replace earlier results instead of adding to them. Friends are inserted
						// with true and contacts with false, with an empty number. The loader
						// started afterwards re-reads the database and ends in onCursorLoaded.
						MutualFriendDb.getInstance().deleteMutualsByParent(parentCardId);
						for (FriendsResponse2.FriendsContactsData friendsContactsData : resultBean.getMessageData().getCommonFriends()) {
							if (friendsContactsData.getFriends() != null) {
								List<String> mutualFriends = friendsContactsData.getFriends();
								MutualFriendDb.getInstance().insertMutuals(mutualFriends, parentCardId, true, "");
							}

							if (friendsContactsData.getContacts() != null) {
								List<String> contacts = friendsContactsData.getContacts();
								MutualFriendDb.getInstance().insertMutuals(contacts, parentCardId, false, "");
							}
						}
						(new CardCommonFriendsLoader(ActivityMutualFriendsList.this, parentCardId)).execute();
					}
				} else {
					if (resultBean.getMessageData() != null && !TextUtils.isEmpty(resultBean.getMessageData().getMessage())) {
						AppUtils.showToast(ActivityMutualFriendsList.this, resultBean.getMessageData().getMessage());
					}
				}
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onFailure(Call<FriendsResponse2> call, Throwable t) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Builds the request body, for example card id "abc" becomes {"userparentcardid":"abc"}.
	 */
	private String buildParentCardJson(String parentCardId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userparentcardid", parentCardId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Always returns a one-element array holding the given number.
	 */
	private String[] toStringArray(String number) {
		List<String> noArray = new ArrayList<>();
		noArray.add(number);
		return noArray.toArray(new String[noArray.size()]);
	}

	private Call<ContactResponse2> commonFriendsByNumberCall = null;

	/**
	 * Wraps the single number in a JSON array, for example "5551234" becomes
	 * {"numbers":["5551234"]}.
	 */
	private String buildNumbersJson(String number) {
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray(Arrays.asList(toStringArray(number)));
			jsonObject.put("numbers", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	private void loadCommonFriendsByNumber(final String number) {
		// Follows the same dialog and cancel flow as loadCommonFriends, but sends the numbers body
		// to a different action and handles the reply in commonFriendsByNumberCallback.
		if (application.isNetworkAvailable() && toStringArray(number).length > 0) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.message_getting_reasons_for_delete));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (commonFriendsByNumberCall != null) {
						commonFriendsByNumberCall.cancel();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						onBackPressed();
					}
				}
			});
			progressDialog.show();
			commonFriendsByNumberCall = application.getApiService().getCommonFriendsByNumber(sharedPreferences.getString(getString(R.string.pref_device_id), ""),
					sharedPreferences.getString(getString(R.string.pref_device_app_id), ""), "getmutualfriendsbynumbers", buildNumbersJson(number),
					"1.0.6", sharedPreferences.getString(getString(R.string.pref_device_token), ""));
			commonFriendsByNumberCall.enqueue(commonFriendsByNumberCallback);
		} else if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	private final Callback<ContactResponse2> commonFriendsByNumberCallback = new Callback<ContactResponse2>() {
		@Override
		public void onResponse(Call<ContactResponse2> call, Response<ContactResponse2> response) {
			// The spinner is stopped first, so a pull-to-refresh ends whatever the server answers.
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			ContactResponse2 resultBean = response.body();
			if (response.isSuccessful() && resultBean != null) {
				if (!TextUtils.isEmpty(resultBean.getResultFlag()) && resultBean.getResultFlag().equals("1")) {
					if (resultBean.getMessageData() != null) {
						// Each returned entry replaces the stored rows for its own number: old
						// rows are deleted, then friends (true) and contacts (false) are inserted
						// under that number with an empty card id. One loader starts per entry,
						// and each ends in onCursorLoaded.
						for (ContactResponse2.ContactCardData contactData : resultBean.getMessageData().getCommonFriends()) {
							MutualFriendDb.getInstance().deleteMutualsByNumber(contactData.getNumber());
							if (contactData.getFriends() != null) {
								List<String> mutualFriends = contactData.getFriends();
								MutualFriendDb.getInstance().insertMutuals(mutualFriends, "", true, contactData.getNumber());
							}

							if (contactData.getContacts() != null) {
								List<String> contacts = contactData.getContacts();
								MutualFriendDb.getInstance().insertMutuals(contacts, "", false, contactData.getNumber());
							}
							(new NumberCommonFriendsLoader(ActivityMutualFriendsList.this, contactData.getNumber())).execute();
						}
						// Counts are saved for all entries after the loop, then the same two
						// update broadcasts as onCursorLoaded are sent.
						MutualFriendDb.getInstance().saveCommonCountsByNumber(resultBean.getMessageData().getCommonFriends());
						application.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.broadcastUpdateContacts)));
						application.getBroadcastManager().sendBroadcast(new Intent(getResources().getString(R.string.mReceiverMutualCountUpdate)));
					}
				} else {
					if (resultBean.getMessageData() != null && !TextUtils.isEmpty(resultBean.getMessageData().getMessage())) {
						AppUtils.showToast(ActivityMutualFriendsList.this, resultBean.getMessageData().getMessage());
					}
				}
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onFailure(Call<ContactResponse2> call, Throwable t) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Runs the number query on a background thread and delivers the cursor on the main thread. The
	 * weak reference keeps a pending task from holding on to a finished activity. If the activity
	 * is gone, the cursor is not delivered.
	 */
	private static class NumberCommonFriendsLoader extends AsyncTask<Void, Void, Cursor> {
		private String number;
		private WeakReference<ActivityMutualFriendsList> activityRef;

		NumberCommonFriendsLoader(ActivityMutualFriendsList context, String number) {
			super();
			this.number = number;
			activityRef = new WeakReference<>(context);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return loadCursor(params);
		}

		protected Cursor loadCursor(Void... params) {
			return MutualFriendDb.getInstance().getMutualContactsByNumber(number);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			deliverCursor(result);
		}

		/**
		 * Passes an empty card id, so onCursorLoaded stores the row count under the number.
		 */
		protected void deliverCursor(Cursor cursor) {
			super.onPostExecute(cursor);
			if (activityRef.get() != null) {
				activityRef.get().onCursorLoaded("", number, cursor);
			}
		}
	}

	/**
	 * Card-mode counterpart of NumberCommonFriendsLoader, querying by parent card id under the
	 * same weak-reference rule.
	 */
	private static class CardCommonFriendsLoader extends AsyncTask<Void, Void, Cursor> {
		private String parentCardId;
		private WeakReference<ActivityMutualFriendsList> activityRef;

		CardCommonFriendsLoader(ActivityMutualFriendsList context, String parentCardId) {
			super();
			this.parentCardId = parentCardId;
			activityRef = new WeakReference<>(context);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return loadCursor(params);
		}

		protected Cursor loadCursor(Void... params) {
			return MutualFriendDb.getInstance().getMutualContactsByParent(parentCardId);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			deliverCursor(result);
		}

		/**
		 * Passes an empty number, so onCursorLoaded stores the row count under the card id.
		 */
		protected void deliverCursor(Cursor cursor) {
			super.onPostExecute(cursor);
			if (activityRef.get() != null) {
				activityRef.get().onCursorLoaded(parentCardId, "", cursor);
			}
		}
	}

	private final TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs of whitespace collapse to one space and double and single quotes are removed.
			// For example, "  o'neil " becomes " oneil " and then "oneil" after trimming.
			String sampleText = searchEditText.getText().toString().replaceAll("\\s+", " ").replaceAll("\"", "").replaceAll("'", "").replaceAll("-:;", "");
			// Any remaining text shows the clear button, but the search runs only at 3 or more
			// trimmed characters, so typing "ab" leaves the list as it is. Empty text hides the
			// button and reloads the full list.
			if (sampleText.length() > 0) {
				final String filterText = sampleText.trim();
				clearSearchButton.setVisibility(View.VISIBLE);
				if (filterText.trim().length() >= 3) {
					searchMutualFriends(filterText);
				}
			} else {
				clearSearchButton.setVisibility(View.GONE);
				if (!isNumberSearch) {
					(new CardCommonFriendsLoader(ActivityMutualFriendsList.this, parentCardId)).execute();
				} else {
					(new NumberCommonFriendsLoader(ActivityMutualFriendsList.this, number)).execute();
				}
			}
		}
	};

	private void fetchCommonFriendsCount() {
		// Sent only when online and a card id exists. In number mode parentCardIds returns an
		// empty array, so no request is made; the reply goes to countCallback.
		if (application.isNetworkAvailable()) {
			String[] parentCardIdsArray = parentCardIds();
			if (parentCardIdsArray.length > 0) {
				application.getApiService().getCommonFriendsCount(sharedPreferences.getString(getString(R.string.pref_device_id), ""),
						sharedPreferences.getString(getString(R.string.pref_device_app_id), ""), "getmutualfriendscountbyids", buildParentCardIdsJson(),
						"1.0.6", sharedPreferences.getString(getString(R.string.pref_device_token), "")).enqueue(countCallback);
			}
		}
	}

	/**
	 * Returns zero elements when parentCardId is empty, otherwise one.
	 */
	private String[] parentCardIds() {
		List<String> cardIds = new ArrayList<>();
		if (!TextUtils.isEmpty(parentCardId)) {
			cardIds.add(parentCardId);
		}
		return cardIds.toArray(new String[cardIds.size()]);
	}

	/**
	 * On a result flag of "1" with a non-empty list, the counts are saved on a separate thread, so
	 * the database write stays off the main thread. A failure does nothing, leaving stored counts
	 * unchanged.
	 */
	private final Callback<ParentCardResponse> countCallback = new Callback<ParentCardResponse>() {
		@Override
		public void onResponse(Call<ParentCardResponse> call, Response<ParentCardResponse> response) {
			ParentCardResponse resultBean = response.body();
			if (response.isSuccessful() && resultBean != null) {
				if (!TextUtils.isEmpty(resultBean.getResultFlag()) && resultBean.getResultFlag().equals("1")) {
					if (resultBean.getMessageData() != null && resultBean.getMessageData().getCommonFriends().size() > 0) {
						final ArrayList mutualFriends = (ArrayList) resultBean.getMessageData().getCommonFriends();
						Thread task = new Thread(new Runnable() {
							@Override
							public void run() {
								MutualFriendDb.getInstance().saveCommonCountsByParent(mutualFriends);
							}
						});
						task.start();
					}
				}
			}
		}

		@Override
		public void onFailure(Call<ParentCardResponse> call, Throwable t) {
		}
	};

	/**
	 * For example, card id "abc" gives {"parentcardids":["abc"]}, and an empty id gives
	 * {"parentcardids":[]}.
	 */
	private String buildParentCardIdsJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray(Arrays.asList(parentCardIds()));
			jsonObject.put("parentcardids", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mutual_friend, menu);
		// The icon is wrapped with DrawableCompat so the white tint applies on older API levels
		// too. The tinted drawable is then set back on the menu item.
		Drawable drawable = menu.findItem(R.id.menu_mutual_home_icon).getIcon();
		drawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.colorWhite));
		menu.findItem(R.id.menu_mutual_home_icon).setIcon(drawable);
		return true;
	}
}
