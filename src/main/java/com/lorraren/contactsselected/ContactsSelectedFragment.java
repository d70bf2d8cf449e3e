/*
 * Shows the user's selected contact cards in a reorderable list and sends each row action (open,
 * call, message, WhatsApp, invite, block, spam, delete, mutual friends) to the matching screen,
 * intent or network call. onViewCreated builds the views and adapter, asks for contact
 * permissions, then loadContacts queries the selected cards and showContacts copies them into the
 * shared contacts list the adapter displays, so the position-based callbacks index that same list.
 * Block results, deletes and a block/unblock broadcast reload the list through loadContacts, and a
 * successful invitation reloads it with the same query. An invitation sends the chosen number
 * through a Retrofit call whose callback marks it invited, with hideLoading clearing the progress
 * UI.
 */
package com.lorraren.contactsselected;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityPermissionNotGranted;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.contactsselected.touch.DragStartListener;
import com.lorraren.contactsselected.touch.ItemTouchCallback;
import com.lorraren.listeners.BlockResultCallback;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.listeners.DeleteCardListener;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.WhatsAppResponse;
import com.lorraren.search.ActivitySearch;
import com.lorraren.syncadapter.InvitedContactStore;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.Logger;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter calls back into the listener interfaces implemented here with a row position; -1 and
 * -2 are sentinel positions that some handlers check before indexing contacts.
 */
public class ContactsSelectedFragment extends Fragment implements OnClickListener, ContactsAdapter.ContentClickListener, DragStartListener, ContactsAdapter.DeleteListener,
		ContactsAdapter.SpamListener, ContactsAdapter.BlockListener, ContactsAdapter.InviteListener, ContactsAdapter.MessageListener, ContactsAdapter.WhatsAppListener,
		ContactsAdapter.CallListener, ContactsAdapter.MutualListener {
	private View rootView;
	private RecyclerView recyclerView;
	private ContactsAdapter adapter;
	private ProgressBar progressBar;
	private LocalBroadcastManager broadcastManager;
	private Context context;
	private MyApplication app;
	private TextView noRecordView;
	private TextView reminderView;
	private ProgressDialog progressDialog;
	/**
	 * Set true in onSaveInstanceState and reset to false in onStart.
	 */
	private boolean stateSaved = false;
	/**
	 * The adapter is built on this same instance, so showContacts refills it in place rather than
	 * replacing it; any position from an adapter callback is an index into this list.
	 */
	private final List<ContactInfo> contacts = new ArrayList<>();
	private SharedPreferences prefs;
	private RelativeLayout relativeLayout;
	private TextView searchView;
	private ItemTouchHelper touchHelper;
	private SmoothProgressBar smoothProgressBar;
	private boolean permissionDenied = false;
	/**
	 * True from the start of an invitation request until hideLoading runs.
	 */
	private boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_home_contacts_selected, container, false);
		/**
		 * Set custom application instance.
		 */
		app = (MyApplication) getActivity().getApplicationContext();
		/**
		 * Context reference.
		 */
		context = getActivity();
		/*return the view*/
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The order matters: initViews creates the adapter that bindAdapterCallbacks needs, and
		// loadContacts needs the views and progress bar found in initViews.
		super.onViewCreated(view, savedInstanceState);
		/**
		 * Initialising views.
		 */
		initViews();
		/**
		 * Bind views with listeners.
		 */
		setupListeners();
		/**
		 * Request the contact read and write permissions.
		 */
		requestContactPermissions();
		/**Loading the list.*/
		loadContacts();
	}

	/**
	 * Initialise views.
	 */
	private void initViews() {
		/**
		 * Relative layout reference.
		 */
		relativeLayout = (RelativeLayout) rootView.findViewById(R.id.relative_home_contacts);
		/**
		 * recyclerview reference.
		 */
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_home_contacts);
		/**
		 * Swipe to refresh reference.
		 */
		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_home_contacts);
		/**
		 * Search edittext reference.
		 */
		searchView = (TextView) rootView.findViewById(R.id.edittext_home_contacts_search);
		/**
		 * Progress bar reference.
		 */
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_home_contacts);
		/**
		 * Textview reference when no record found.
		 */
		noRecordView = (TextView) rootView.findViewById(R.id.textview_home_contacts_no_record);
		/**
		 * Textview reference to show text above recyclerview.
		 */
		reminderView = (TextView) rootView.findViewById(R.id.textview_message_callreminder);
		/**
		 * Clear search imageview reference.
		 */
		ImageView clearButton = (ImageView) rootView.findViewById(R.id.imageview_home_contacts_clear_search);
		/**
		 * Filter imageview reference.
		 */
		ImageView filterButton = (ImageView) rootView.findViewById(R.id.imageview_home_contacts_filter);
		/**
		 * Hide filter since not used in selected cards.
		 */
		filterButton.setVisibility(View.GONE);
		/**
		 * Default search text.
		 */
		searchView.setHint(getString(R.string.text_call_reminder));
		/**
		 * Local broadcast instance.
		 */
		broadcastManager = app.getBroadcastManager();
		/**
		 * Register receiver to listen for block/unblock updates.
		 */
		broadcastManager.registerReceiver(refreshReceiver, new IntentFilter(getString(R.string.broadcastBlockUnBlock)));
		// Shown by showContacts while the cursor is read and hidden when it finishes.
		smoothProgressBar = (SmoothProgressBar) rootView.findViewById(R.id.smoothProgressBar);

		/*Set the color schemes*/
		refreshLayout.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
		/*Shared preferences*/
		prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		/*recycler view has fixed size*/
		recyclerView.setHasFixedSize(true);
		/*vertical linear layout*/
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		// The adapter below is created over the contacts field, which is still empty here; rows
		// appear after loadContacts fills it.
		recyclerView.setLayoutManager(layoutManager);
		/*contacts adapter*/
		adapter = new ContactsAdapter(context, this, contacts);
		/*set the adapter*/
		recyclerView.setAdapter(adapter);
		/*item touch callback instance*/
		ItemTouchCallback callback = new ItemTouchCallback(adapter);
		/*new item touch helper*/
		touchHelper = new ItemTouchHelper(callback);
		/*attach to the recycler view*/
		touchHelper.attachToRecyclerView(recyclerView);
		/**
		 * Enable edittext to show default search.
		 */
		searchView.setEnabled(true);

		/*progress dialog*/
		progressDialog = new ProgressDialog(context);
		// This dialog is dismissed by hideLoading and by contactsUpdateListener.
		progressDialog.setMessage(getString(R.string.message_preparing_contact));
		// Not cancelable by back press or outside touch, so only those dismiss calls close it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		/**
		 * Voice search.
		 */
		rootView.findViewById(R.id.imageview_home_contacts_voice).setOnClickListener(this);

		/**
		 * Pull to refresh not required in selected cards.
		 */
		refreshLayout.setEnabled(false);
		// Swipe-to-refresh is switched off here, so the list is reloaded only by actions and
		// broadcasts.
		refreshLayout.setRefreshing(false);
	}

	private void setupListeners() {
		/**
		 * Search edittext listener.
		 */
		searchView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the field opens the separate search screen, passing the tapped view
				// along.
				ActivitySearch.launch(getActivity(), v);
			}
		});

		// Must run after initViews, since the adapter it configures is created there.
		bindAdapterCallbacks();
	}

	private void requestContactPermissions() {
		// Both permissions are requested together when either one is missing.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Request code 124 is matched in onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 124);
			// The rationale check is false both before the first request and after the user chose
			// not to be asked again; the stored flag tells these apart by recording that this
			// branch was already reached once.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS) || !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
				// Example: on the first pass the flag is false, so nothing opens and the flag is
				// set; on a later pass with a permission still missing and no rationale, the flag
				// is true and ActivityPermissionNotGranted opens with request code 1123.
				if (prefs.getBoolean(getString(R.string.pref_permission_read_contacts), false)) {
					startActivityForResult(new Intent(getActivity(), ActivityPermissionNotGranted.class), 1123);
				}
				// Written after the check, so the first pass through this branch never opens the
				// explanation screen.
				prefs.edit().putBoolean(getString(R.string.pref_permission_read_contacts), true).apply();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only results for the contacts request started in requestContactPermissions are handled.
		if (requestCode == 124) {
			// grantResults[0] is the READ_CONTACTS result, since that permission is first in the
			// requested array.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionDenied = true;
				// Re-running the check does nothing when both permissions are granted and asks
				// again when WRITE_CONTACTS is still missing.
				requestContactPermissions();
			} else {
				permissionDenied = false;
				// On refusal the explanation screen opens; its result arrives in onActivityResult
				// under 1123.
				startActivityForResult(new Intent(getActivity(), ActivityPermissionNotGranted.class), 1123);
			}
		}
	}

	/**
	 * Consumes the cursor: it is read and closed here, so callers must not use it afterwards.
	 */
	private void showContacts(Cursor cursor) {
		smoothProgressBar.setVisibility(View.VISIBLE);
		// Reads every row into a new list before the cursor is closed below.
		List<ContactInfo> contactsTemp = ContactListQuery.getInstance().readContacts(cursor);
		// A null cursor is not closed.
		if (cursor != null) {
			cursor.close();
		}
		// Clearing and refilling keeps the list instance the adapter holds.
		contacts.clear();
		contacts.addAll(contactsTemp);
		// On an empty result the list is hidden and the no-record message shown; refreshAdapter
		// would return early on an empty list anyway.
		if (contacts.isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			noRecordView.setVisibility(View.VISIBLE);
			noRecordView.setText(getString(R.string.message_no_result_found_contact_selected));
			searchView.setHint(getString(R.string.text_call_reminder));
		} else {
			noRecordView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			refreshAdapter(contacts);
			// The hint carries the count, for example three contacts give the reminder text
			// followed by " - 3".
			searchView.setHint(getString(R.string.text_call_reminder) + " - " + contacts.size());
		}

		// The long-press-and-move hint only appears with at least two rows, since reordering needs
		// two items.
		if (contacts.size() >= 2) {
			reminderView.setVisibility(View.VISIBLE);
			reminderView.setText(getString(R.string.message_longpress_and_move));
		} else {
			reminderView.setVisibility(View.GONE);
		}
		smoothProgressBar.setVisibility(View.GONE);
	}

	private void bindAdapterCallbacks() {
		adapter.setContentListener(this);
		adapter.setDeleteListener(this);
		adapter.setBlockListener(this);
		adapter.setSpamListener(this);
		adapter.setInviteListener(this);
		adapter.setMessageListener(this);
		adapter.setWhatsAppListener(this);
		adapter.setCallListener(this);
		adapter.setMutualListener(this);
	}

	/**
	 * The parameter shadows the contacts field; showContacts passes that field, so both name the
	 * same list.
	 */
	private void refreshAdapter(final List<ContactInfo> contacts) {
		// An empty or null list leaves the adapter untouched.
		if (contacts == null || contacts.isEmpty()) {
			return;
		}

		/*refresh the existing adapter, or create one*/
		if (adapter != null) {
			// The existing adapter already wraps the refilled list, so notifying it is enough to
			// redraw.
			adapter.notifyDataSetChanged();
		} else {
			/*contacts adapter*/
			adapter = new ContactsAdapter(context, this, contacts);
			/*set the adapter*/
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		/**
		 * Unregister receiver from local broadcast manager.
		 */
		if (broadcastManager != null) {
			// The receiver was registered in initViews; the null check covers a fragment destroyed
			// before its view was built.
			broadcastManager.unregisterReceiver(refreshReceiver);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onContentClick(int position) {
		/** Hide keyboard if visible.*/
		AppUtils.hideKeyboard(getActivity());
		/*get the contacts object*/
		ContactInfo contact = contacts.get(position);
		/*Card id from card table.*/
		String contactCardId = contact.getExtraOne();
		/*Parent card id to check if self card.*/
		String cardId = contact.getCardId();
		/*Number only native cards need to open directly in the detailed card view. Pass in email field*/
		final String phoneNumber = contact.getEmail();
		// getExtraTwo must hold an integer string, otherwise Integer.parseInt throws
		// NumberFormatException; for example "0" lets the click through and "5" ends it below.
		int cardAddedOnInt = Integer.parseInt(contact.getExtraTwo());

		/**
		 * Open only cards with a card id and a non-positive added-on value.
		 */
		if (TextUtils.isEmpty(contactCardId) || cardAddedOnInt > 0) {
			// Rows without a contact card id, or with a positive added-on value, do nothing on
			// click.
			return;
		}

		// The user's own parent card id from preferences, or "" when none is stored.
		String savedCardId = prefs.getString(context.getResources().getString(R.string.prefParentCardId), "");
		// A row whose parent card id matches the stored one is the user's own card and opens in
		// MyCards mode.
		if (cardId.equalsIgnoreCase(savedCardId)) {
			startActivity(new Intent(getActivity(), ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyCards").putExtra("ParentCardId", cardId));
		} else if (!TextUtils.isEmpty(cardId)) {
			// Another user's card is opened with both its parent card id and its contact card id.
			startActivity(new Intent(getActivity(), ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyContacts").putExtra("ParentCardId", cardId).putExtra("CardId", contactCardId));
		} else if (TextUtils.isEmpty(cardId) && !TextUtils.isEmpty(contactCardId)) {
			// Without a parent card id the detail screen opens only when the email field holds a
			// number.
			if (!TextUtils.isEmpty(phoneNumber)) {
				startActivity(new Intent(getActivity(), ActivityCardDetail.class).putExtra("FromFragmentToDetail", "NativeOnly").putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", phoneNumber).putExtra("CardId", contactCardId));
			}
		}
	}

	@Override
	public void onBlock(int position) {
		AppUtils.hideKeyboard(getActivity());
		// The row is read by position from the shared contacts list.
		final ContactInfo contact = contacts.get(position);
		final String mParentCardId = contact.getCardId();
		// The extra-one value is used for the second block path when there is no parent card id.
		final String phoneNumber = contact.getExtraOne();
		// Three cases: a parent card id toggles block on the card, otherwise the extra-one value
		// goes to blockOrUnblockContact, otherwise a no-card snackbar shows.
		if (!TextUtils.isEmpty(mParentCardId)) {
			// The network is checked first; toggleBlock reports through blockCardListener, which
			// reloads the list on success.
			if (app.isNetworkAvailable()) {
				/*call to add or remove blacklist depending upon the status*/
				new AppUtils().toggleBlock(getActivity(), mParentCardId, blockCardListener, "blockcard", null, progressBar);
			} else {
				/*show no connection*/
				app.showNoConnectionDialog(context);
			}
		} else if (!TextUtils.isEmpty(phoneNumber)) {
			// blockOrUnblockContact reports through inviteListener, which also reloads the list on
			// success.
			if (app.isNetworkAvailable()) {
				/*block or unblock by the contact's id.*/
				new AppUtils().blockOrUnblockContact(getActivity(), "", phoneNumber, inviteListener, null, progressBar, "", true);
			} else {
				app.showNoConnectionDialog(context);
			}
		} else
			AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.notification_message_no_card_found));
	}

	@Override
	public void onCall(int position) {
		AppUtils.hideKeyboard(getActivity());

		// Position -1 is the adapter's sentinel for a private number, so no row is read.
		if (position == -1) {
			app.showNumberPrivateMessage(context);
		} else {
			ContactInfo contactInfo = contacts.get(position);
			final String contactCardId = contactInfo.getExtraOne();
			final String parentCardId = contactInfo.getCardId();
			String currentNumber;

			// With a display name the number is read from the email field only; without one, the
			// phone number is tried first and then the email field.
			if (!TextUtils.isEmpty(contactInfo.getDisplayName())) {
				currentNumber = contactInfo.getEmail();
				if (!TextUtils.isEmpty(currentNumber)) {
					((ActivityContactsSelected) getActivity()).placeCall(currentNumber);
					/*save the contact card and parent card ids for this call*/
					AppUtils.saveCallCardIds(context, contactCardId, parentCardId);
				} else {
					// Example: a named contact whose email field is empty ends here even if it has
					// a phone number.
					app.showNumberPrivateMessage(context);
				}
			} else {
				currentNumber = contactInfo.getPhoneNumber();
				if (!TextUtils.isEmpty(currentNumber)) {
					((ActivityContactsSelected) getActivity()).placeCall(currentNumber);
					/*save the contact card and parent card ids for this call*/
					AppUtils.saveCallCardIds(context, contactCardId, parentCardId);
				} else {
					currentNumber = contactInfo.getEmail();
					if (!TextUtils.isEmpty(currentNumber)) {
						((ActivityContactsSelected) getActivity()).placeCall(currentNumber);
						/*save the contact card and parent card ids for this call*/
						AppUtils.saveCallCardIds(context, contactCardId, parentCardId);
					} else {
						// Reached when neither the phone number nor the email field holds a value.
						app.showNumberPrivateMessage(context);
					}
				}
			}
		}
	}

	@Override
	public void onDelete(int position) {
		// Deletes through CardSelectedManager, reloads the list, then tells the header to refresh
		// its count.
		AppUtils.hideKeyboard(getActivity());
		/*Get the contacts object*/
		ContactInfo contact = contacts.get(position);
		/*Parent card id from the database.*/
		String cardId = contact.getCardId();
		/*Contact card id in the card table*/
		String contactCardId = contact.getExtraOne();
		/*Delete only when the contact card id is present.*/
		if (!TextUtils.isEmpty(contactCardId) && isAdded()) {
			/*Remove card and update header fragment*/
			CardSelectedManager.getInstance().removeCard(cardId, contactCardId);
			/**
			 * Refresh the selected cards.
			 */
			loadContacts();
			/*Update card count*/
			broadcastManager.sendBroadcast(new Intent(context.getString(R.string.broadcastRefreshHeaderListCount)));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the voice search button is routed to this listener.
		switch (v.getId()) {
			case R.id.imageview_home_contacts_voice:
				startVoiceSearch();
				break;
		}
	}

	private void startVoiceSearch() {
		Intent intent;
		// Speech recognition with the web search language model; the result comes back under
		// request code 3211.
		intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

		try {
			// When no recognizer is installed the ActivityNotFoundException is only logged and
			// nothing else happens.
			startActivityForResult(intent, 3211);
		} catch (ActivityNotFoundException e) {
			Log.e("ActContSel", "Not found excpetion onKeyDown: " + e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Result of the permission explanation screen: RESULT_OK finishes the host activity,
			// any other result sets permissionDenied.
			case 1123:
				if (resultCode == Activity.RESULT_OK) {
					getActivity().finish();
				} else {
					permissionDenied = true;
				}
				break;

			case 3211:
				super.onActivityResult(requestCode, resultCode, data);

				// The voice result is only used when it succeeded and carries data.
				if (resultCode == Activity.RESULT_OK && data != null) {
					ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// The first entry of the results list is used as the search text.
					String searchStr = text.get(0);
					searchView.setText(searchStr);
				}
				break;
		}
	}

	@Override
	public void onInvite(int position) {
		AppUtils.hideKeyboard(getActivity());
		// Position -1 is the sentinel for a private email address.
		if (position == -1) {
			app.showPrivateEmailMessage(context);
		} else {
			ContactInfo contactInfo = contacts.get(position);
			final String parentCardId = contactInfo.getCardId();
			String currentNumber;

			// For a card with a parent card id the email address comes from getFlagOne and an
			// email composer opens.
			if (!TextUtils.isEmpty(parentCardId)) {
				currentNumber = contactInfo.getFlagOne();
				if (!TextUtils.isEmpty(currentNumber)) {
					AppUtils.sendEmail(context, new String[]{
							currentNumber}, "", "");
				} else {
					app.showPrivateEmailMessage(context);
				}

			} else {
				// Without a parent card id the number is read from the email field.
				currentNumber = contactInfo.getEmail();

				// Nothing is sent when the invited flag is empty; a flag of "true" shows the
				// already-invited message instead.
				if (!TextUtils.isEmpty(contactInfo.getInvited())) {
					if (contactInfo.getInvited().equalsIgnoreCase("true")) {
						AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_already_invited_contact));
						return;
					}

					if (!TextUtils.isEmpty(currentNumber)) {
						// selectedNumber carries the number to sendInvitation,
						// buildInvitationNumbersJson and invitationCallback, so it must be set
						// before sendInvitation runs.
						selectedNumber = currentNumber;
						sendInvitation();
					}
				}
			}
		}
	}

	/**
	 * Holds the number being invited until the response is handled; it is overwritten by the next
	 * invitation.
	 */
	private String selectedNumber = "";

	private void sendInvitation() {
		// Online, the invitation goes to the API; offline, the SMS app opens with the stored
		// invitation message, or "" when none is stored.
		if (app.isNetworkAvailable()) {
			/**
			 * Show loading progress.
			 */
			loading = true;
			// Hidden again by hideLoading when the call returns or fails.
			progressBar.setVisibility(View.VISIBLE);
			/**
			 * Set the flag to decide loader show or hide in onResponse().
			 */
			inviteInProgress = false;
			// Sends the device id, app id and device token from preferences, each "" when missing,
			// along with the action name, a version string and the numbers JSON.
			app.getApiService().sendInvitation(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""), "sendinvitation", buildInvitationNumbersJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).enqueue(invitationCallback);
		} else {
			AppUtils.sendSms(getActivity(), selectedNumber, prefs.getString(getString(R.string.pref_invitation_message), ""));
		}
	}

	private String buildInvitationNumbersJson() {
		// Returned as "" when JSON building throws.
		String numbers = "";
		try {
			JSONObject numbersObj = new JSONObject();
			JSONArray numbersArr = new JSONArray();
			numbersArr.put(selectedNumber);
			numbersObj.put("numbers", numbersArr);
			// Example: a selected number 5550100 gives {"numbers":["5550100"]}.
			numbers = numbersObj.toString();
		} catch (JSONException e) {
			Logger.logError(getClass().getSimpleName() + " getInvitationNumbers", e.toString());
		}
		return numbers;
	}

	@Override
	public void onMessage(int position) {
		AppUtils.hideKeyboard(getActivity());
		// Same -1 sentinel as onCall; otherwise the phone number is tried first, then the email
		// field.
		if (position == -1) {
			app.showNumberPrivateMessage(context);
		} else {
			ContactInfo contactInfo = contacts.get(position);
			String currentNumber = contactInfo.getPhoneNumber();

			if (!TextUtils.isEmpty(currentNumber)) {
				AppUtils.sendSms(context, currentNumber, "");
			} else {
				currentNumber = contactInfo.getEmail();
				if (!TextUtils.isEmpty(currentNumber)) {
					AppUtils.sendSms(context, currentNumber, "");
				} else {
					app.showNumberPrivateMessage(context);
				}
			}
		}
	}

	@Override
	public void onSpam(int position) {
		/*hide keyboard*/
		AppUtils.hideKeyboard(getActivity());
		ContactInfo contact = contacts.get(position);
		// Spam reporting uses the contact card id; rows without one do nothing.
		String contactCardId = contact.getExtraOne();
		if (!TextUtils.isEmpty(contactCardId)) {
			// The network is checked here and again inside processSpam.
			if (app.isNetworkAvailable()) {
				processSpam(contactCardId);
			} else {
				/*show no connection*/
				app.showNoConnectionDialog(context);
			}
		}
	}

	@Override
	public void onWhatsApp(int position) {
		AppUtils.hideKeyboard(getActivity());
		// -1 means a private number and -2 means WhatsApp is not installed; only other values
		// index contacts.
		if (position == -1) {
			app.showNumberPrivateMessage(context);
		} else if (position == -2) {
			app.showInstallWhatsAppMessage(context);
		} else {
			ContactInfo contactInfo = contacts.get(position);
			String currentNumber = contactInfo.getPhoneNumber();

			if (!TextUtils.isEmpty(currentNumber)) {
				// The package name sends the message through WhatsApp; the email field is the
				// fallback when the phone number is empty.
				AppUtils.messageViaWhatsApp(context, currentNumber, "com.whatsapp");
			} else {
				currentNumber = contactInfo.getEmail();
				if (!TextUtils.isEmpty(currentNumber)) {
					AppUtils.messageViaWhatsApp(context, currentNumber, "com.whatsapp");
				} else {
					app.showNumberPrivateMessage(context);
				}
			}
		}
	}

	/*spam action for the given card id*/
	private void processSpam(String phoneNumber) {
		// Repeats the network check so the method works on its own from any caller.
		if (app.isNetworkAvailable()) {
			AppUtils.reportSpam(context, phoneNumber);
		} else {
			/*show no connection*/
			app.showNoConnectionDialog(context);
		}
	}

	/**
	 * Refresh adapter callback.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent intent) {
			// Triggered by the block/unblock broadcast registered in initViews; reloads the list,
			// then asks the header to refresh its count.
			loadContacts();
			/**
			 * Update the header view so that count is synced with block/unblock data.
			 */
			broadcastManager.sendBroadcast(new Intent(context.getString(R.string.broadcastRefreshHeaderListCount)));
		}
	};

	/**
	 * Reset edittext to default search term when this fragment becomes visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Clears any search text when the page becomes visible to the user.
		super.setUserVisibleHint(isVisibleToUser);
		/**
		 * If visible to the user, reset the edittext.
		 */
		if (isVisibleToUser) {
			// This can be called before onCreateView, when searchView is still null.
			if (searchView != null) {
				if (searchView.getText().toString().length() > 0) {
					searchView.setText("");
				}
			}
		}
	}

	/**
	 * Card click for the mutual friend card number click.
	 */
	@Override
	public void onMutualClick(int position) {
		/**
		 * Get the object from the full list.
		 */
		ContactInfo contact = contacts.get(position);
		/**
		 * Parent card id, used when present.
		 */
		String parentCardId = contact.getCardId();
		/**
		 * Number, used when there is no parent card id.
		 */
		String contactNumber = contact.getEmail();
		// The name is only sent along with the number case below.
		String contactName = contact.getFirstName();

		// The parent card id is preferred; otherwise the email-field number and first name are
		// sent with isNumber set; with neither, nothing opens.
		if (!TextUtils.isEmpty(parentCardId)) {
			Intent intent = new Intent(context, ActivityMutualFriendsList.class);
			intent.putExtra("userparentcardid", parentCardId);
			startActivity(intent);
		} else if (!TextUtils.isEmpty(contactNumber)) {
			Intent intent = new Intent(context, ActivityMutualFriendsList.class);
			intent.putExtra("number", contactNumber);
			intent.putExtra("isNumber", true);
			intent.putExtra("name", contactName);
			startActivity(intent);
		}
	}

	private void loadContacts() {
		// The query runs on the calling thread, and showContacts closes the returned cursor.
		showContacts(ContactListQuery.getInstance().querySelectedCards(getString(R.string.all_contacts)));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Cleared again in onStart.
		stateSaved = true;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		stateSaved = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		// The adapter calls this through DragStartListener; touchHelper was attached to the list
		// in initViews.
		touchHelper.startDrag(viewHolder);
	}

	private final CardActionListener blockCardListener = new CardActionListener() {
		@Override
		public void onSuccess(String message) {
			// Results can arrive after the fragment is detached; the guard skips view and string
			// access then.
			if (!isAdded() || getActivity() == null) {
				return;
			}
			progressBar.setVisibility(View.GONE);
			// Reloads so the row reflects the new block state.
			loadContacts();
			AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
		}

		@Override
		public void onFailure(String message) {
			if (isAdded() && getActivity() != null) {
				progressBar.setVisibility(View.GONE);
				// Failure messages are shown on the fragment's layout rather than the activity.
				AppUtils.showSnackBar(relativeLayout, message);
			}
		}
	};

	/**
	 * Receives the result of blockOrUnblockContact from onBlock.
	 */
	private final BlockResultCallback inviteListener = new BlockResultCallback() {
		@Override
		public void onSuccess(String message) {
			if (!isAdded() || getActivity() == null) {
				return;
			}
			progressBar.setVisibility(View.GONE);
			loadContacts();
			AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
		}

		@Override
		public void onFailure(String message) {
			if (isAdded() && getActivity() != null) {
				progressBar.setVisibility(View.GONE);
				AppUtils.showSnackBar(relativeLayout, message);
			}
		}
	};

	private boolean inviteInProgress = false;

	/**
	 * Callback object.
	 */
	private final Callback<WhatsAppResponse> invitationCallback = new Callback<WhatsAppResponse>() {
		@Override
		public void onResponse(Call<WhatsAppResponse> call, Response<WhatsAppResponse> response) {
			/**
			 * If fragment not added, return.
			 */
			if (getActivity() == null || !isAdded()) {
				return;
			}

			if (response.isSuccessful() && response.body() != null) {
				/**
				 * Get the response.
				 */
				WhatsAppResponse invitationResponse = response.body();
				// Any result flag other than "1", including an empty one, is treated as failure,
				// and the server message is shown when present.
				if (TextUtils.isEmpty(invitationResponse.getResultFlag()) || !invitationResponse.getResultFlag().equalsIgnoreCase("1")) {
					if (invitationResponse.getData() != null && !TextUtils.isEmpty(invitationResponse.getData().getMessage())) {
						/**
						 * Show invitation status.
						 */
						AppUtils.showSnackBar(relativeLayout, invitationResponse.getData().getMessage());
					} else {
						AppUtils.showSnackBar(relativeLayout, getString(R.string.message_something_wrong));
					}
				} else {
					if (invitationResponse.getData() != null) {
						/**
						 * Mark the number as invited.
						 */
						InvitedContactStore.getInstance().markInvited(selectedNumber, "true");
						/**
						 * Reload contacts with changed invited flag.
						 */
						showContacts(ContactListQuery.getInstance().querySelectedCards(getString(R.string.all_contacts)));

						/**
						 * Show invitation status.
						 */
						AppUtils.showSnackBar(((AppCompatActivity) getActivity()), invitationResponse.getData().getMessage());

						/**
						 * Invite via WhatsApp when it is installed and the response allows it.
						 */
						if (AppUtils.isAppInstalled(context, "com.whatsapp") && invitationResponse.getData().isWhatsAppInvite()) {
							AppUtils.inviteViaWhatsApp(context, selectedNumber, invitationResponse.getData().getWhatsAppMessage());
						}
					} else {
						AppUtils.showSnackBar(relativeLayout, getString(R.string.message_something_wrong));
					}
				}
			} else {
				AppUtils.showSnackBar(relativeLayout, getString(R.string.message_something_wrong));
			}

			/*hide progress bar*/
			hideLoading();
		}

		@Override
		public void onFailure(Call<WhatsAppResponse> call, Throwable t) {
			// Same detached-fragment guard as onResponse.
			if (!isAdded() || getActivity() == null) {
				return;
			}
			/*hide progress bar*/
			hideLoading();
			/*show error*/
			AppUtils.showSnackBar(relativeLayout, getString(R.string.message_something_wrong));
		}
	};

	private void hideLoading() {
		/**
		 * Hide loading progress.
		 */
		loading = false;
		// Only clears the dialog and progress bar when no invitation is flagged in progress;
		// sendInvitation clears that flag before each request.
		if (!inviteInProgress) {
			/*dismiss progress dialog*/
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			/**
			 * Hide progress bar.
			 */
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The card id that contactsUpdateListener deletes from the local database on success.
	 */
	private String pendingSyncId = "";

	private final DeleteCardListener contactsUpdateListener = new DeleteCardListener() {
		@Override
		public void onSuccess(String result) {
			// On success the pending card is deleted locally, contacts-updated and refresh
			// broadcasts are sent, then the result is shown.
			progressDialog.dismiss();
			/*remove the pending card locally, as the other delete listeners do*/
			MyApplication.getDatabase().deleteCard(pendingSyncId);
			/*notify that contacts were updated*/
			app.getBroadcastManager().sendBroadcast(new Intent(context.getResources().getString(R.string.broadcastUpdateContacts)));
			/**
			 * Send the refresh broadcasts.
			 */
			AppUtils.sendRefreshBroadcasts(context);
			/*show the result message*/
			AppUtils.showSnackBar((AppCompatActivity) getActivity(), result);
		}

		@Override
		public void onFailure(String error) {
			// Failures are shown only while the fragment is attached.
			if (isAdded() && getActivity() != null) {
				progressDialog.dismiss();
				AppUtils.showSnackBar(relativeLayout, error);
			}
		}
	};
}
