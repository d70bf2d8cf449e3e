/*
 * Edits one contact card (names, company, job title, birth date, blood group, tags, photo, and
 * repeatable phone, email, address and custom-field rows) and writes it to a device contact.
 * onCreate reads the intent extras to choose a mode. In edit mode it fills the form from CardDao
 * cursors; in create mode it can prefill one phone number. After a configuration change it
 * rebuilds the form from a Gson snapshot saved in onSaveInstanceState. Text watchers on each row
 * list add a blank row once the existing rows pass their checks, and the validate and check
 * methods walk the row containers to set field errors. Saving runs validateForm, then
 * collectJsonData, which fills the JSON array fields; in edit mode startUpdate finds the raw
 * contact id and submitCard hands everything to NativeCardSync.syncRawContact.
 */
package com.lorraren.nativecard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityImageCropping;
import com.lorraren.adapter.CountryArrayAdapter;
import com.lorraren.carddetails.CardDao;
import com.lorraren.carddetails.TagAdapter;
import com.lorraren.mycards.AddressTypeDialog;
import com.lorraren.mycards.EmailTypeDialog;
import com.lorraren.mycards.EmailTypeDialogFragment;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.CardDetails;
import com.lorraren.pojo.EmailCardInfo;
import com.lorraren.pojo.NameValuePair;
import com.lorraren.pojo.PojoBloodGroup;
import com.lorraren.pojo.PojoPhone;
import com.lorraren.registration.BloodGroupDialog;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.Logger;
import com.lorraren.utils.PrefixEditText;
import com.lorraren.utils.RobotoBold;
import com.lorraren.utils.TagsBottomSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNativeCard extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Both permissions must be granted before launchCamera runs. hasMissingPermissions checks this
	 * array in the camera branch of showImageSourceDialog, and pickImageWithPermission asks for
	 * the same pair under request code 3.
	 */
	private static final String[] cameraAndStoragePermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
	};

	/**
	 * Only storage is needed for the gallery pick. It is requested under code 4, and
	 * onRequestPermissionsResult then opens the picker.
	 */
	private final String[] storagePermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Set to this in onCreate. Used as the Context for dialogs, the content resolver and Glide,
	 * and hasMissingPermissions returns false while it is still null.
	 */
	private ActivityNativeCard activityContext;
	private MyApplication app;

	/**
	 * Obtained and registered in initViews, so it stays null if initViews never ran; onDestroy
	 * checks for null before unregistering.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created only in showDatePicker, which is the only place the date dialog that triggers
	 * dateSetListener is opened, so the listener always finds it set.
	 */
	private Calendar dobCalendar;

	/**
	 * Birth date as yyyy-MM-dd text. updateDobText or the card loaders write it; collectCardData
	 * and submitCard read it. It stays empty until a date is picked or loaded.
	 */
	private String birthDate = "";
	/**
	 * True only when the key_is_edit extra is true. It decides between startUpdate and startCreate
	 * in validateAndSave, and whether addPhoneRow splits a stored number into prefix and digits.
	 */
	private boolean isEditMode = false;
	/**
	 * Read from preferences in initViews, defaulting to an empty string. Phone watchers and
	 * validatePhones flag a row whose text equals it.
	 */
	private String deviceMobile;

	/**
	 * Holds the first number that hasDuplicateNumber matched. It keeps its last value between
	 * saves.
	 */
	private String duplicateNumber = "";
	/**
	 * Either a file URI for a freshly cropped photo or the address built from a loaded card's
	 * picture value. collectCardData copies it into the saved snapshot.
	 */
	private String pictureUrl = "";

	/**
	 * Rebuilt from scratch by every collectJsonData call and read by submitCard, so
	 * collectJsonData must run before any submit.
	 */
	private JSONArray phonesJson, emailsJson, addressesJson, customFieldsJson;

	//Views
	private RecyclerView tagsRecycler;

	//User Information
	private RelativeLayout userInfoLayout;
	private ImageView profilePic, nameExpandIcon;
	private Spinner salutationSpinner;
	private TextView bloodGroupView, dobView;
	private EditText firstNameInput, middleNameInput, lastNameInput, suffixInput, companyNameInput, jobTitleInput;
	private AppCompatButton saveButton;
	private LinearLayout phoneContainer, emailContainer, addressContainer, customFieldContainer;

	private RobotoBold titleView;

	private SharedPreferences prefs;

	/**
	 * Refilled by collectPhoneNumbers with the prefix tag plus the text of every row whose text is
	 * longer than 9 characters; hasDuplicateNumber compares these entries.
	 */
	private final List<String> phoneNumbers = new ArrayList<>();
	/**
	 * Built in initViews from R.array.array_bloodgroup minus its first entry. Array index i
	 * therefore matches list index i - 1, which loadCardFromDb uses when it marks the stored group
	 * as selected.
	 */
	private final List<PojoBloodGroup> bloodGroups = new ArrayList<>();
	private ProgressDialog progressDialog;
	/**
	 * Set by launchCamera to the MediaStore row the camera writes into, then queried in
	 * onActivityResult. It is not kept in the saved instance state.
	 */
	private Uri cameraImageUri;
	/**
	 * Comes from the CardId extra in edit mode and stays empty otherwise. It is passed to
	 * TagsBottomSheet and to the NativeCardStore lookups when lastDeviceId is empty.
	 */
	private String cardId = "";
	/**
	 * -9 in all three means no date has been chosen yet; showDatePicker then opens on its default
	 * date. Months are zero-based, as in Calendar.
	 */
	private int pickedYear = -9, pickedMonth = -9, pickedDay = -9;
	/**
	 * 1 is the gallery and 2 the camera result. The crop result uses 7894, and the permission
	 * requests use 3 and 4 in onRequestPermissionsResult.
	 */
	private final int galleryRequestCode = 1, cameraRequestCode = 2;
	/**
	 * Non-null only when onCreate restored a snapshot. In that case applyCardDetails fills the
	 * form, and the database and the primary number extra are ignored.
	 */
	private CardDetails cardPojo;

	public static Intent createContactIntent(Context context, boolean isEditMode, String cardId, String first, String second) {

		// Create mode: an insert intent for a new raw contact, with first as the phone and second
		// as the display name. The finishActivityOnSaveCompleted extra asks the contacts editor to
		// close once it saves.
		if (!isEditMode) {
			Intent insertIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
			insertIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

			insertIntent.putExtra(ContactsContract.Intents.Insert.PHONE, first);
			insertIntent.putExtra(ContactsContract.Intents.Insert.NAME, second);
			insertIntent.putExtra("finishActivityOnSaveCompleted", true);
			return insertIntent;
		} else {
			Intent editIntent = new Intent(Intent.ACTION_EDIT);
			editIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

			String rawContactId = NativeCardStore.getInstance().getContactIdByNativeCardId(cardId);
			Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
			Uri editUri = appendPathToUri(contactUri, rawContactId);

			editIntent.putExtra("finishActivityOnSaveCompleted", true);
			editIntent.setDataAndType(editUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			return editIntent;
		}
	}

	/**
	 * appendEncodedPath adds the segment as given, without percent-encoding, so the segment must
	 * already be valid URI text. A numeric id such as 123 needs no encoding.
	 */
	public static Uri.Builder appendPathSegment(Uri.Builder builder,
	                                            String segment) {
		return builder.appendEncodedPath(segment);
	}

	public static Uri appendPathToUri(Uri baseUri, String path) {
		Uri.Builder builder = baseUri.buildUpon();
		builder = appendPathSegment(builder, path);
		return builder.build();
	}

	/**
	 * Same as createContactIntent with an empty name, so the insert form gets only a phone number.
	 */
	public static Intent createContactIntentSimple(Context context, boolean isEditMode, String cardId, String number) {

		return createContactIntent(context, isEditMode, cardId, number, "");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Serializes the current form under the key mPojoEditNative; onCreate reads the same key
		// back into cardPojo, so the two keys must stay identical.
		Gson gson = new Gson();
		outState.putString("mPojoEditNative", gson.toJson(collectCardData(), CardDetails.class));
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads every view into a new CardDetails for the saved state. Empty text fields stay unset,
	 * and only rows with non-empty text are added to the lists. Unlike collectJsonData, it never
	 * stops early and does no validation.
	 */
	private CardDetails collectCardData() {

		CardDetails collectedCardDetail = new CardDetails();

		if (!TextUtils.isEmpty(firstNameInput.getText())) {
			collectedCardDetail.setFirstName(firstNameInput.getText().toString());
		}

		if (!TextUtils.isEmpty(middleNameInput.getText())) {
			collectedCardDetail.setMiddleName(middleNameInput.getText().toString());
		}

		if (!TextUtils.isEmpty(lastNameInput.getText())) {
			collectedCardDetail.setLastName(lastNameInput.getText().toString());
		}

		if (!TextUtils.isEmpty(suffixInput.getText())) {
			collectedCardDetail.setSuffix(suffixInput.getText().toString());
		}

		if (!TextUtils.isEmpty(companyNameInput.getText())) {
			collectedCardDetail.setCompanyName(companyNameInput.getText().toString());
		}

		if (!TextUtils.isEmpty(jobTitleInput.getText())) {
			collectedCardDetail.setDesignation(jobTitleInput.getText().toString());
		}

		// Checks the text of dobView but stores birthDate, the yyyy-MM-dd form, not the displayed
		// text.
		if (!TextUtils.isEmpty(dobView.getText())) {
			collectedCardDetail.setBirthDate(birthDate);
		}

		if (!TextUtils.isEmpty(bloodGroupView.getText())) {
			collectedCardDetail.setBloodGroup(bloodGroupView.getText().toString());
		}

		// Indexes the same string array that initViews gives the spinner adapter, so spinner
		// positions and array indexes line up.
		String mobilePrefix = getResources().getStringArray(R.array.personal_salutation)[salutationSpinner.getSelectedItemPosition()];
		collectedCardDetail.setSalutation(mobilePrefix);

		String tags = getTags();
		if (!TextUtils.isEmpty(tags)) {
			collectedCardDetail.setTags(tags);
		}

		if (!TextUtils.isEmpty(pictureUrl)) {
			collectedCardDetail.setPictureUrl(pictureUrl);
		}

		// Each row's prefix lives in the input's view tag (set to an empty string in addPhoneRow),
		// and the text holds the digits. The verified marker is hidden as a side effect of reading
		// the row.
		for (int i = 0; i < phoneContainer.getChildCount(); i++) {
			View phoneRow = phoneContainer.getChildAt(i);

			PrefixEditText phoneInput = (PrefixEditText) phoneRow.findViewById(R.id.edittext_userinfo_number);
			View verifyIcon = phoneRow.findViewById(R.id.textview_mobiles_verified);
			verifyIcon.setVisibility(View.GONE);

			// Runs of whitespace become one space here, unlike collectJsonData, which removes
			// them.
			String number = phoneInput.getText().toString().trim().replaceAll("\\s+", " ");
			String tag = phoneInput.getTag().toString().trim().replaceAll("\\s+", " ");

			if (!TextUtils.isEmpty(number)) {
				TextView phoneTypeView = (TextView) phoneRow.findViewById(R.id.selected_phone_type);
				String phoneType = phoneTypeView.getText().toString().trim().replaceAll("\\s+", " ");

				// Example: tag "+44 " and text "5550 123456" give "+445550 123456", because the
				// tag is trimmed and the inner space survives.
				number = tag.trim() + number.trim();

				// Refreshes the shared phoneNumbers list from all rows; it repeats once for each
				// non-empty row.
				collectPhoneNumbers();

				PojoPhone phinfo = new PojoPhone();
				phinfo.setType(phoneType);
				phinfo.setNumber(number);
				// Every phone in the snapshot is marked primary and unverified. collectJsonData
				// instead marks only row 0 as primary.
				phinfo.setPrimary(true);
				phinfo.setVerified(false);
				collectedCardDetail.getPhones().add(phinfo);
			}
		}

		for (int i = 0; i < emailContainer.getChildCount(); i++) {
			View emailRow = emailContainer.getChildAt(i);

			EditText emailInput = (EditText) emailRow.findViewById(R.id.edittext_userinfo_email);
			String email = emailInput.getText().toString().trim().replaceAll("\\s+", " ");

			TextView emailTypeView = (TextView) emailRow.findViewById(R.id.selected_email_type);
			String emailType = emailTypeView.getText().toString().trim().replaceAll("\\s+", " ");

			// The check is case-sensitive on "Email". Example: "Work" becomes "Work Email", while
			// "Work Email" is left as it is.
			if (!emailType.contains("Email")) {
				emailType += " Email";
			}

			if (!TextUtils.isEmpty(email)) {
				EmailCardInfo emailInfo = new EmailCardInfo();
				emailInfo.setCardType(emailType);
				emailInfo.setEmails(email.toLowerCase());
				emailInfo.setPrimary(true);
				collectedCardDetail.getEmails().add(emailInfo);
			}
		}

		// The whole address text goes into the building field in lower case. Its parts are not
		// split back out, so a restored row shows one combined line.
		for (int i = 0; i < addressContainer.getChildCount(); i++) {
			View addressRow = addressContainer.getChildAt(i);
			TextView addressTypeView = (TextView) addressRow.findViewById(R.id.selected_address_type);
			TextView addressInput = (TextView) addressRow.findViewById(R.id.textview_userinfo_address);

			String address = addressInput.getText().toString().trim().replaceAll("\\s+", " ");
			if (!TextUtils.isEmpty(address)) {
				AddressInfo addressModel = new AddressInfo();
				addressModel.setType(addressTypeView.getText().toString().trim());
				addressModel.setBuildingNamenumber(address.toLowerCase());
				collectedCardDetail.getAddresses().add(addressModel);
			}
		}

		// A row is kept only when its value is non-empty; its label is taken as shown, including
		// the default label text.
		for (int i = 0; i < customFieldContainer.getChildCount(); i++) {
			View customRow = customFieldContainer.getChildAt(i);
			TextView customLabelView = (TextView) customRow.findViewById(R.id.selected_custom_type);
			EditText customDataInput = (EditText) customRow.findViewById(R.id.edittext_userinfo_custom);

			String label = customLabelView.getText().toString().trim().replaceAll("\\s+", " ");
			String value = customDataInput.getText().toString().trim().replaceAll("\\s+", " ");
			if (!TextUtils.isEmpty(value)) {
				NameValuePair customModel = new NameValuePair();
				customModel.setName(label);
				customModel.setValue(value);
				collectedCardDetail.getCustomFields().add(customModel);
			}
		}
		return collectedCardDetail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before bindViews and initViews look up their views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_personal_card);
		// A non-null bundle means the activity is being recreated, so the form is rebuilt from the
		// JSON snapshot instead of being reloaded.
		if (savedInstanceState != null) {
			Gson gson = new Gson();
			cardPojo = gson.fromJson(savedInstanceState.getString("mPojoEditNative"), CardDetails.class);
		}

		activityContext = this;
		app = (MyApplication) getApplicationContext();

		// Only the title is bound here. The other views are bound by initViews in each branch
		// below, and they must be bound before setListeners uses them.
		bindViews();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Edit mode needs key_is_edit to be present and true. Any other extras lead to the
			// create branch with an optional primary number.
			if (extras.containsKey("key_is_edit") && extras.getBoolean("key_is_edit")) {
				isEditMode = true;
				initViews();
				setListeners();

				titleView.setText(R.string.text_edit_native_card);
				// Read after initViews, which is fine because the tag click handler reads cardId
				// only when it is clicked.
				cardId = extras.getString("CardId");
				String primaryNumber = extras.getString("key_is_primary_number");

				// Keep only the last 10 digits of an international number.
				if (!TextUtils.isEmpty(primaryNumber) && primaryNumber.startsWith("+") && primaryNumber.length() > 10) {
					primaryNumber = primaryNumber.substring(primaryNumber.length() - 10, primaryNumber.length());
				}
				// The card is read between beginTransaction and endTransaction on the application
				// database. lastDeviceId is cleared so later store lookups in validatePhones,
				// startUpdate and submitCard fall back to cardId.
				if (cardPojo == null) {
					MyApplication.getDatabase().db.beginTransaction();
					MyApplication.lastCardId = cardId;
					MyApplication.lastDeviceId = "";
					loadCardFromDb(cardId, primaryNumber);
					MyApplication.getDatabase().db.endTransaction();
					// Clears any photo file left from an earlier screen, so submitCard sends a
					// bitmap only for a photo cropped in this activity.
					ConstantCodes.cacheFile = null;
				} else {
					// The restored snapshot replaces the database read, including any edits not
					// yet saved.
					applyCardDetails(cardPojo);
				}
			} else {
				initViews();
				setListeners();
				String primaryNumber = extras.getString("key_is_primary_number");
				if (cardPojo == null) {
					// With no number this adds a blank phone row; with a number it adds a filled,
					// verified Main row.
					prefillPhone(primaryNumber);
					ConstantCodes.cacheFile = null;
				} else {
					applyCardDetails(cardPojo);
				}
			}
		} else {
			initViews();
			setListeners();
			if (cardPojo == null) {
				prefillPhone(null);
				ConstantCodes.cacheFile = null;
			} else {
				applyCardDetails(cardPojo);
			}
		}
		// Toggles the name layout once by running the onClick logic for the expand icon. Whatever
		// visibility the layout starts with, loaded names are joined into one field or split
		// across four.
		nameExpandIcon.performClick();
	}

	private void bindViews() {
		titleView = (RobotoBold) findViewById(R.id.textview_title);
		titleView.setText(getString(R.string.header_native_contact));
	}

	/**
	 * Must run before setListeners and before any row is added, because it binds the views and
	 * containers they use. It also registers tagUpdateReceiver, which onDestroy unregisters.
	 */
	private void initViews() {
		broadcastManager = app.getBroadcastManager();
		broadcastManager.registerReceiver(tagUpdateReceiver, new IntentFilter(getString(R.string.broadcastTagUpdate)));

		tagsRecycler = (RecyclerView) findViewById(R.id.recycler_tag);
		LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		tagsRecycler.setLayoutManager(horizontalLayoutManager);

		userInfoLayout = (RelativeLayout) findViewById(R.id.relative_user_information);
		profilePic = (ImageView) findViewById(R.id.imageview_userinfo_pic);
		salutationSpinner = (Spinner) findViewById(R.id.spinner_userinfo_salutation);
		firstNameInput = (EditText) findViewById(R.id.edittext_userinfo_fname);
		middleNameInput = (EditText) findViewById(R.id.edittext_userinfo_mname);
		lastNameInput = (EditText) findViewById(R.id.edittext_userinfo_lname);
		suffixInput = (EditText) findViewById(R.id.edittext_userinfo_namesuffix);
		nameExpandIcon = (ImageView) findViewById(R.id.imageview_name_expand);
		findViewById(R.id.hashtagCompletionView).setVisibility(View.GONE);
		findViewById(R.id.tagCompletionView).setVisibility(View.GONE);
		findViewById(R.id.relative_tag_main).setVisibility(View.VISIBLE);
		findViewById(R.id.view_tag_bottom).setVisibility(View.VISIBLE);

		TextView errorHashTagView = (TextView) findViewById(R.id.error_hashtag);
		// The tag editor opens only with a network connection and receives the current cardId and
		// the tags string as they are at the time of the click.
		findViewById(R.id.relative_tag_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.isNetworkAvailable()) {

					Bundle bundle = new Bundle();
					bundle.putString("cardid", cardId);
					bundle.putString("tags", tags);

					BottomSheetDialogFragment bottomSheetFragment = new TagsBottomSheet();
					bottomSheetFragment.setArguments(bundle);
					bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
				} else {
					app.showNoConnectionDialog(ActivityNativeCard.this);
				}
			}
		});
		companyNameInput = (EditText) findViewById(R.id.edittext_bizcard_companyname);
		jobTitleInput = (EditText) findViewById(R.id.edittext_bizcard_job_title);
		// The emergency contact, phone numbers header and social card sections of the shared
		// layout are hidden on this screen.
		findViewById(R.id.edittext_userinfo_emergencyno).setVisibility(View.GONE);
		findViewById(R.id.edittext_userinfo_emergencyname).setVisibility(View.GONE);
		dobView = (TextView) findViewById(R.id.textview_userinfo_dob);
		bloodGroupView = (TextView) findViewById(R.id.textview_userinfo_bloodgroup);
		phoneContainer = (LinearLayout) findViewById(R.id.linear_add_number);
		findViewById(R.id.layout_phone_numbers).setVisibility(View.GONE);
		emailContainer = (LinearLayout) findViewById(R.id.linear_add_email);
		addressContainer = (LinearLayout) findViewById(R.id.linear_add_address);
		customFieldContainer = (LinearLayout) findViewById(R.id.linear_add_custom);
		saveButton = (AppCompatButton) findViewById(R.id.textview_userinfo_savenext);
		saveButton.setEnabled(true);
		saveButton.setEnabled(true);

		String[] phoneTypes = getResources().getStringArray(R.array.array_phones);

		// These limits apply at start. The expand toggle later replaces them with 125 for the
		// split name fields, or 255 for the single combined field.
		firstNameInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(100)});
		middleNameInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(100)});
		lastNameInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(100)});

		companyNameInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(255)});
		jobTitleInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(255)});

		CountryArrayAdapter prefixAdapter = new CountryArrayAdapter(this, getResources().getStringArray(R.array.personal_salutation));
		salutationSpinner.setAdapter(prefixAdapter);
		salutationSpinner.setSelection(0);

		String[] bloodGroupArray = getResources().getStringArray(R.array.array_bloodgroup);

		// The first array entry is dropped after building, which produces the index offset that
		// loadCardFromDb relies on.
		for (String bg : bloodGroupArray) {
			bloodGroups.add(new PojoBloodGroup(bg, false));
		}
		bloodGroups.remove(0);

		findViewById(R.id.card_social).setVisibility(View.GONE);

		// Preferences also hold the two flags pickImageWithPermission uses to tell a first
		// permission refusal from a repeated one.
		prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
		deviceMobile = prefs.getString(getString(R.string.pref_device_mobile), "");

		initDobCalendar();
	}

	private void setListeners() {

		// Name fields revalidate silently as they change; the other rows attach their own watchers
		// in their add methods.
		findViewById(R.id.imageview_back).setOnClickListener(this);
		profilePic.setOnClickListener(this);
		dobView.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		firstNameInput.addTextChangedListener(validationWatcher);
		lastNameInput.addTextChangedListener(validationWatcher);
		middleNameInput.addTextChangedListener(validationWatcher);
		salutationSpinner.setOnItemSelectedListener(salutationSelectedListener);
		nameExpandIcon.setOnClickListener(this);

		firstNameInput.requestFocus();
		salutationSpinner.setOnItemSelectedListener(salutationSelectedListener);
		bloodGroupView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		// Every handled click closes the soft keyboard first.
		AppUtils.hideKeyboard(this);

		switch (view.getId()) {

			case R.id.imageview_back:
				onBackPressed();
				break;

			case R.id.imageview_name_expand:

				// Collapsing joins the parts into the first-name field. Example: "Ana", "Maria",
				// "Lopez", "Jr" become "Ana Maria Lopez (Jr)". The hidden fields keep their old
				// text.
				if (lastNameInput.getVisibility() == View.VISIBLE) {
					firstNameInput.setHint(getString(R.string.text_name));
					lastNameInput.setVisibility(View.GONE);
					middleNameInput.setVisibility(View.GONE);
					suffixInput.setVisibility(View.GONE);
					nameExpandIcon.setRotation(0);
					firstNameInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(255)});

					firstNameInput.setError(null);
					lastNameInput.setError(null);

					String nameValue = "";
					if (!TextUtils.isEmpty(firstNameInput.getText().toString())) {
						nameValue = firstNameInput.getText().toString() + " ";
					}

					if (!TextUtils.isEmpty(middleNameInput.getText().toString())) {
						nameValue = nameValue + middleNameInput.getText().toString() + " ";
					}

					if (!TextUtils.isEmpty(lastNameInput.getText().toString())) {
						nameValue = nameValue + lastNameInput.getText().toString() + " ";
					}

					if (!TextUtils.isEmpty(suffixInput.getText().toString())) {
						nameValue = nameValue + "(" + suffixInput.getText().toString() + ")";
					}

					firstNameInput.setText(nameValue.trim());

				} else {
					// Expanding splits the single field with AppUtils.splitName and reads its
					// GivenName, MiddleName, FamilyName and Suffix keys into the four inputs.
					firstNameInput.setHint(getString(R.string.text_firstname));
					firstNameInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(125)});
					lastNameInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(125)});
					middleNameInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(125)});
					lastNameInput.setVisibility(View.VISIBLE);
					middleNameInput.setVisibility(View.VISIBLE);
					suffixInput.setVisibility(View.VISIBLE);
					nameExpandIcon.setRotation(180);
					firstNameInput.setError(null);
					lastNameInput.setError(null);
					HashMap<String, String> map = AppUtils.splitName(firstNameInput.getText().toString().trim());
					firstNameInput.setText(map.get("GivenName"));
					middleNameInput.setText(map.get("MiddleName"));
					lastNameInput.setText(map.get("FamilyName"));
					suffixInput.setText(map.get("Suffix"));
				}
				break;

			case R.id.imageview_userinfo_pic:

				showImageSourceDialog();
				break;

			case R.id.textview_userinfo_bloodgroup:
				BloodGroupDialog bloodGroupDialog = new BloodGroupDialog();
				Bundle bundle = new Bundle();
				// The list is an ArrayList, so it can be put into the bundle as a Serializable;
				// the dialog receives the selection flags set during loading.
				bundle.putSerializable("bloodgroup", (Serializable) bloodGroups);
				bloodGroupDialog.setArguments(bundle);
				bloodGroupDialog.show(getSupportFragmentManager(), bloodGroupDialog.getTag());
				break;

			case R.id.textview_userinfo_dob:

				showDatePicker();
				break;

			case R.id.textview_userinfo_savenext:
				validateAndSave();
				break;
		}
	}

	/**
	 * Runs in order: validateForm must pass first, and collectJsonData can still stop on duplicate
	 * numbers or a bad email before the update or create step starts.
	 */
	private void validateAndSave() {

		if (validateForm(true)) {
			if (collectJsonData()) {
				if (isEditMode) {
					startUpdate();
				} else {
					startCreate();
				}
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// Leaving always asks for confirmation. Confirming clears the cached photo file, so it
		// cannot leak into the next screen, and then finishes.
		DialogHelper.DialogCallback callback = new DialogHelper.DialogCallback() {
			@Override
			public void onClick(Dialog dialog) {
				ConstantCodes.cacheFile = null;
				dialog.dismiss();
				finish();
			}
		};

		AppUtils.showDialog(this, "Exit", getString(R.string.text_discard_changes), true, false, "Yes", "No", callback, null, null);
	}

	/**
	 * Resets all four arrays and refills them from non-empty rows. It returns false at the first
	 * duplicate number or invalid email, leaving the arrays only partly filled.
	 */
	private boolean collectJsonData() {

		phonesJson = new JSONArray();
		emailsJson = new JSONArray();
		addressesJson = new JSONArray();
		customFieldsJson = new JSONArray();

		for (int i = 0; i < phoneContainer.getChildCount(); i++) {
			View phoneRow = phoneContainer.getChildAt(i);

			PrefixEditText phoneInput = (PrefixEditText) phoneRow.findViewById(R.id.edittext_userinfo_number);
			View verifyIcon = phoneRow.findViewById(R.id.textview_mobiles_verified);
			verifyIcon.setVisibility(View.GONE);

			String tag = phoneInput.getTag().toString().trim().replaceAll("\\s+", " ");
			// Here all whitespace is removed, and the prefix kept in the view tag is prepended
			// before the number is normalized, as in collectCardData.
			String number = phoneInput.getText().toString().trim().replaceAll("\\s+", "");
			if (!TextUtils.isEmpty(number)) {
				TextView phoneTypeView = (TextView) phoneRow.findViewById(R.id.selected_phone_type);
				String phoneType = phoneTypeView.getText().toString().trim().replaceAll("\\s+", " ");
				number = tag + number.trim();

				collectPhoneNumbers();

				// Both branches show the same message and stop, whether or not duplicateNumber has
				// been set.
				if (hasDuplicateNumber()) {
					if (!TextUtils.isEmpty(duplicateNumber)) {
						AppUtils.showSnackBar(userInfoLayout, getString(R.string.error_same_number_used));
						return false;
					} else {
						AppUtils.showSnackBar(userInfoLayout, getString(R.string.error_same_number_used));
						return false;
					}
				}
				JSONObject phoneJson = new JSONObject();
				try {
					phoneJson.put("type", phoneType);
					phoneJson.put("number", AppUtils.normalizePhoneNumber(number));
					// Primary status follows the row position, not the order of filled rows.
					// Example: if row 0 is blank and row 1 holds a number, that number gets
					// isprimary false.
					if (i == 0) {
						phoneJson.put("isprimary", true);
					} else {
						phoneJson.put("isprimary", false);
					}
					phoneJson.put("isverified", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				phonesJson.put(phoneJson);
			}
		}

		for (int i = 0; i < emailContainer.getChildCount(); i++) {
			View emailRow = emailContainer.getChildAt(i);

			EditText emailInput = (EditText) emailRow.findViewById(R.id.edittext_userinfo_email);
			String email = emailInput.getText().toString().trim().replaceAll("\\s+", " ");

			TextView emailTypeView = (TextView) emailRow.findViewById(R.id.selected_email_type);
			String emailType = emailTypeView.getText().toString().trim().replaceAll("\\s+", " ");

			if (!emailType.contains("Email")) {
				emailType += " Email";
			}

			if (!TextUtils.isEmpty(email)) {
				if (AppUtils.isNotValidEmail(email)) {
					AppUtils.showSnackBar(userInfoLayout, getString(R.string.error_invalid_email));
					return false;
				}
				JSONObject emailJson = new JSONObject();
				try {
					emailJson.put("type", emailType);
					emailJson.put("email", email.toLowerCase());
					if (i == 0) {
						emailJson.put("isprimary", true);
					} else {
						emailJson.put("isprimary", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				emailsJson.put(emailJson);
			}
		}

		for (int i = 0; i < addressContainer.getChildCount(); i++) {
			View addressRow = addressContainer.getChildAt(i);
			TextView addressTypeView = (TextView) addressRow.findViewById(R.id.selected_address_type);
			TextView addressInput = (TextView) addressRow.findViewById(R.id.textview_userinfo_address);

			String address = addressInput.getText().toString().trim().replaceAll("\\s+", " ");
			if (!TextUtils.isEmpty(address)) {
				JSONObject addressJson = new JSONObject();
				try {
					// The address type is lower-cased in the JSON, while collectCardData keeps its
					// display case.
					addressJson.put("type", addressTypeView.getText().toString().trim().toLowerCase());
					addressJson.put("buildingnamenumber", address.toLowerCase());
					addressesJson.put(addressJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		for (int i = 0; i < customFieldContainer.getChildCount(); i++) {
			View customRow = customFieldContainer.getChildAt(i);
			TextView customLabelView = (TextView) customRow.findViewById(R.id.selected_custom_type);
			EditText customDataInput = (EditText) customRow.findViewById(R.id.edittext_userinfo_custom);

			String label = customLabelView.getText().toString().trim().replaceAll("\\s+", " ");
			String value = customDataInput.getText().toString().trim().replaceAll("\\s+", " ");
			if (!TextUtils.isEmpty(value)) {

				JSONObject customJson = new JSONObject();
				try {
					customJson.put("name", label);
					customJson.put("value", value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				customFieldsJson.put(customJson);
			}
		}
		return true;
	}

	/**
	 * Compares each pair i < j and counts a match when entry i contains entry j as text. Example:
	 * "+445550123456" contains "5550123456", so the two count as the same number with different
	 * prefixes.
	 */
	private boolean hasDuplicateNumber() {
		for (int i = 0; i < phoneNumbers.size(); i++) {
			int k = i + 1;
			for (int j = k; j < phoneNumbers.size(); j++) {
				if (phoneNumbers.get(i).contains(phoneNumbers.get(j))) {
					duplicateNumber = phoneNumbers.get(i);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Restores the normal background by clearing the grey tint that disableSaveButton applies.
	 */
	@SuppressLint("RestrictedApi")
	private void enableSaveButton() {
		saveButton.setEnabled(true);
		saveButton.setBackgroundResource(R.drawable.button_sky_square);
		saveButton.setSupportBackgroundTintList(null);
	}

	/**
	 * Marks the button grey but leaves it enabled, so a tap still reaches validateAndSave, which
	 * checks the form again.
	 */
	@SuppressLint("RestrictedApi")
	private void disableSaveButton() {
		saveButton.setEnabled(true);
		saveButton.setBackgroundResource(R.drawable.button_sky_square);
		saveButton.setSupportBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
	}

	/**
	 * The name must be longer than one character. After that the phone checks, phone duplicates,
	 * email checks and email duplicates run in that order, and the first failure greys the button.
	 * showalert controls the name error and is passed on to the other checks.
	 */
	private boolean validateForm(boolean showalert) {
		if (!TextUtils.isEmpty(firstNameInput.getText().toString()) && firstNameInput.getText().toString().length() > 1) {
			if (!TextUtils.isEmpty(validatePhones(showalert))) {
				disableSaveButton();
				return false;
			} else if (!TextUtils.isEmpty(checkDuplicatePhones(showalert))) {
				disableSaveButton();
				return false;
			} else if (!TextUtils.isEmpty(validateEmails(showalert))) {
				disableSaveButton();
				return false;
			} else if (!TextUtils.isEmpty(checkDuplicateEmails(showalert))) {
				disableSaveButton();
				return false;
			} else {
				enableSaveButton();
				return true;
			}
		} else {
			if (showalert) {
				firstNameInput.setError("Name cannot be empty");
			}
			disableSaveButton();
			return false;
		}
	}

	/**
	 * Item 0 is the camera and item 1 the gallery. Below Android M, hasMissingPermissions always
	 * returns false, so each choice goes straight to its action.
	 */
	private void showImageSourceDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(getString(R.string.text_select_image));

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activityContext, R.layout.dialog_singlechoice_selectimage);
		arrayAdapter.add(getString(R.string.text_camera));
		arrayAdapter.add(getString(R.string.text_gallery));

		builder.setNegativeButton(getString(R.string.message_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {

					if (hasMissingPermissions(cameraAndStoragePermissions)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							pickImageWithPermission(true);
						}
					} else {
						try {
							launchCamera();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (which == 1) {

					if (hasMissingPermissions(storagePermissions)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							pickImageWithPermission(false);
						}
					} else {
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

						// ACTION_PICK is used only when some app handles it; otherwise a
						// GET_CONTENT chooser opens with code 1, which equals galleryRequestCode,
						// so both arrive in the same result branch.
						boolean isIntentSafe = intent.resolveActivityInfo(getPackageManager(), 0) != null;

						if (isIntentSafe) {
							startActivityForResult(intent, galleryRequestCode);
						} else {
							Intent intentNew = new Intent();
							intentNew.setType("image/*");
							intentNew.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intentNew, "Choose an image"), 1);
						}
					}
				}
			}
		});

		builder.show();
	}

	/**
	 * Proceeds at once if the permissions are granted; otherwise it requests them under code 3
	 * (camera) or 4 (gallery), and onRequestPermissionsResult continues the action.
	 */
	private void pickImageWithPermission(boolean isCamera) {

		if (isCamera) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				launchCamera();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 3);
				// When no rationale is due, the stored flag tells a first request (flag false: no
				// dialog, flag set) from a later one (flag true: the not-granted dialog is shown)
				// after the user has blocked further prompts.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					if (prefs.getBoolean(getString(R.string.pref_permission_camera_storage), false)) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
						builder.setTitle(R.string.message_permission_not_granted);
						builder.setMessage(R.string.message_permission_not_granted_message);
						builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();
					}
					prefs.edit().putBoolean(getString(R.string.pref_permission_camera_storage), true).apply();
				}
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				boolean isIntentSafe = intent.resolveActivityInfo(getPackageManager(), 0) != null;

				if (isIntentSafe) {
					startActivityForResult(intent, galleryRequestCode);
				} else {
					Intent intentNew = new Intent();
					intentNew.setType("image/*");
					intentNew.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intentNew, "Choose an image"), 1);
				}
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (prefs.getBoolean(getString(R.string.pref_permission_storage), false)) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
						builder.setTitle(R.string.message_permission_not_granted);
						builder.setMessage(R.string.message_permission_not_granted_message);
						builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();
					}
					prefs.edit().putBoolean(getString(R.string.pref_permission_storage), true).apply();
				}
			}
		}
	}

	/**
	 * Creates an empty MediaStore image row titled with epoch seconds, for example
	 * photo_1700000000.jpg, and has the camera write into that row through EXTRA_OUTPUT.
	 */
	private void launchCamera() {

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "photo_" + System.currentTimeMillis() / 1000 + ".jpg");

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		cameraImageUri = activityContext.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		startActivityForResult(intent, cameraRequestCode);
	}

	/**
	 * Returns true at the first permission not granted. Below Android M, or with no context or no
	 * list, it reports nothing missing.
	 */
	private boolean hasMissingPermissions(String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activityContext != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(activityContext, permission) != PackageManager.PERMISSION_GRANTED) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 3:
				// Only the first result is read. For code 3 that is the storage permission, since
				// it comes first in the requested array.
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						try {
							launchCamera();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;

			case 4:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

						boolean isIntentSafe = intent.resolveActivityInfo(getPackageManager(), 0) != null;

						if (isIntentSafe) {
							startActivityForResult(intent, galleryRequestCode);
						} else {
							Intent intentNew = new Intent();
							intentNew.setType("image/*");
							intentNew.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intentNew, "Choose an image"), 1);
						}
					}
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The captured file's path is read from the DATA column and passed to
		// ActivityImageCropping through ConstantCodes.userEmail. The crop result comes back under
		// code 7894.
		if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {

			try {
				String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME};

				Cursor cursor = activityContext.getContentResolver().query(cameraImageUri, projection, null, null, null);

				if (cursor != null) {
					cursor.moveToFirst();
					ConstantCodes.userEmail = cursor.getString(cursor.getColumnIndex(projection[0]));

					cursor.close();

					Intent intent = new Intent(activityContext, ActivityImageCropping.class);
					startActivityForResult(intent, 7894);
				} else {
					AppUtils.showSnackBar(userInfoLayout, getString(R.string.error_unable_to_choose));
				}
			} catch (Exception e) {
				AppUtils.showSnackBar(userInfoLayout, getString(R.string.error_unable_to_choose));
				Logger.logError(getClass().getSimpleName() + " onActivityResult", e.toString());
			}
		} else if (requestCode == galleryRequestCode && resultCode == RESULT_OK) {
			// Uses the DATA column from the picked item when the query returns a cursor, and the
			// raw URI path when it does not; either path goes to the cropper the same way as a
			// camera capture.
			if (data != null) {
				try {
					Uri imageUri = data.getData();
					if (imageUri != null) {
						Cursor cursor = activityContext.getContentResolver().query(imageUri, null, null, null, null);

						String filePath;
						if (cursor == null) {
							filePath = imageUri.getPath();
						} else {
							cursor.moveToFirst();
							int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
							filePath = cursor.getString(idx);
							cursor.close();
						}

						ConstantCodes.userEmail = filePath;

						Intent intent = new Intent(activityContext, ActivityImageCropping.class);
						startActivityForResult(intent, 7894);
					} else {
						AppUtils.showSnackBar(userInfoLayout, getString(R.string.error_unable_to_choose));
					}
				} catch (Exception ex) {
					AppUtils.showSnackBar(userInfoLayout, getString(R.string.error_unable_to_choose));
					Logger.logError(getClass().getSimpleName() + " onActivityResult", ex.toString());
				}
			} else {
				AppUtils.showSnackBar(userInfoLayout, getString(R.string.error_unable_to_choose));
			}
		} else if (requestCode == 7894 && resultCode == RESULT_OK) {

			// Shows the cropped bitmap from ConstantCodes.userPhotoThumb as a circle, saves it,
			// and points cacheFile and pictureUrl at the saved profile.jpg.
			profilePic.setImageBitmap(null);
			profilePic.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
			String dirPath = saveProfileBitmap(ConstantCodes.userPhotoThumb);

			ConstantCodes.cacheFile = new File(dirPath, "profile.jpg");
			// toURI gives a file: URI, so the snapshot stores a local file address rather than a
			// remote one.
			pictureUrl = ConstantCodes.cacheFile.toURI().toString();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Scales the bitmap to 400 by 400 without keeping the aspect ratio, compresses it at quality
	 * 80 in ConstantCodes.jpegFormat, and overwrites the same profile.jpg each time. The directory
	 * path is returned even if the write failed.
	 */
	private String saveProfileBitmap(Bitmap contactPhotoBitmap) {
		ContextWrapper cw = new ContextWrapper(activityContext);
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File path = new File(directory, "profile.jpg");

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(contactPhotoBitmap, 400, 400, true);
			resizedBitmap.compress(ConstantCodes.jpegFormat, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return directory.getAbsolutePath();
	}

	private void initDobCalendar() {

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR) - 10;

		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);

		now.set(Calendar.YEAR, year);
		now.set(Calendar.MONTH, month);
		now.set(Calendar.DAY_OF_MONTH, day);
	}

	/**
	 * Each call starts a fresh calendar at 15 June 1990, because month 5 is June when months start
	 * at 0. The first opening also stores that date as picked, so a later opening starts there
	 * even if the first was cancelled.
	 */
	private void showDatePicker() {
		dobCalendar = Calendar.getInstance();
		dobCalendar.set(1990, 5, 15);

		DatePickerDialog datePicker;
		if (pickedDay == -9 && pickedMonth == -9 && pickedYear == -9) {
			datePicker = new DatePickerDialog(activityContext, R.style.MyDialogTheme, dateSetListener, dobCalendar
					.get(Calendar.YEAR), dobCalendar.get(Calendar.MONTH), dobCalendar.get(Calendar.DAY_OF_MONTH));
			pickedYear = dobCalendar.get(Calendar.YEAR);
			pickedMonth = dobCalendar.get(Calendar.MONTH);
			pickedDay = dobCalendar.get(Calendar.DAY_OF_MONTH);
		} else {
			datePicker = new DatePickerDialog(activityContext, R.style.MyDialogTheme, dateSetListener, pickedYear,
					pickedMonth, pickedDay);
		}
		datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.message_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// no operation
					}
				});
		// The latest selectable date is yesterday, as given by AppUtils.getYesterdayMillis, and
		// the dialog can only be closed with its buttons.
		datePicker.getDatePicker().setMaxDate(AppUtils.getYesterdayMillis());
		datePicker.setCancelable(false);
		datePicker.show();
	}

	/**
	 * Stores the chosen date both as picked values, for the next opening, and in dobCalendar, then
	 * rewrites birthDate and the displayed text.
	 */
	private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			try {
				pickedYear = year;
				pickedMonth = monthOfYear;
				pickedDay = dayOfMonth;

				dobCalendar.set(Calendar.YEAR, year);
				dobCalendar.set(Calendar.MONTH, monthOfYear);
				dobCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateDobText();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void updateDobText() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Example: 15 June 1990 is stored as "1990-06-15" and displayed in whatever form
		// AppUtils.formatDate returns.
		birthDate = formatter.format(dobCalendar.getTime());
		dobView.setText(AppUtils.formatDate(birthDate));
	}

	/**
	 * Fills the form from a restored snapshot. Every list gets its stored rows followed by one
	 * blank row, and the name fields are filled before the one-time toggle in onCreate joins or
	 * splits them.
	 */
	private void applyCardDetails(CardDetails pojoPersonalCard) {

		if (pojoPersonalCard != null) {

			if (!TextUtils.isEmpty(pojoPersonalCard.getFirstName())) {
				firstNameInput.setText(AppUtils.toTitleCase(pojoPersonalCard.getFirstName()));
			}

			if (!TextUtils.isEmpty(pojoPersonalCard.getMiddleName())) {
				middleNameInput.setText(AppUtils.toTitleCase(pojoPersonalCard.getMiddleName()));
			}

			if (!TextUtils.isEmpty(pojoPersonalCard.getLastName())) {
				lastNameInput.setText(pojoPersonalCard.getLastName());
			}

			if (!TextUtils.isEmpty(pojoPersonalCard.getSuffix())) {
				suffixInput.setText(pojoPersonalCard.getSuffix());
			}

			if (!TextUtils.isEmpty(pojoPersonalCard.getCompanyName())) {
				companyNameInput.setText(pojoPersonalCard.getCompanyName());
			}

			if (!TextUtils.isEmpty(pojoPersonalCard.getDesignation())) {
				jobTitleInput.setText(pojoPersonalCard.getDesignation());
			}

			// Expects AppUtils.formatDateDMY to produce dd-MM-yyyy text, which is parsed into a
			// Date and written back as yyyy-MM-dd; the Date also seeds the picked year, month and
			// day for the picker.
			if (!TextUtils.isEmpty(pojoPersonalCard.getBirthDate())) {
				String date = AppUtils.formatDateDMY(pojoPersonalCard.getBirthDate());
				SimpleDateFormat output2 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
				SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				Date c = null;
				try {
					c = output2.parse(date);
					date = output.format(c);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				birthDate = date;

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				birthDate = formatter.format(c);
				dobView.setText(AppUtils.formatDate(birthDate));

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(c);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				pickedYear = year;
				pickedMonth = month;
				pickedDay = day;
			}

			if (!TextUtils.isEmpty(pojoPersonalCard.getPictureUrl())) {
				if (pojoPersonalCard.getPictureUrl().startsWith("content")) {
					pictureUrl = pojoPersonalCard.getPictureUrl();
				}
				// A value that starts with http is used as it is; any other value is appended to a
				// fixed base address.
				if (pojoPersonalCard.getPictureUrl().startsWith("http")) {
					pictureUrl = pojoPersonalCard.getPictureUrl();
				} else {
					pictureUrl = "https://cards.example/assets/dp/" + pojoPersonalCard.getPictureUrl();
				}

				if (profilePic != null) {
					// Placeholder and error both use the default profile drawable, and the loaded
					// image is set only if the view still exists.
					RequestOptions options = new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.DATA)
							.placeholder(R.drawable.profile_photo)
							.error(R.drawable.profile_photo)
							.centerCrop();
					Glide.with(activityContext)
							.load(pictureUrl)
							.apply(options)
							.into(new SimpleTarget<Drawable>() {
								@Override
								public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
									if (profilePic != null) {
										profilePic.setImageDrawable(resource);
									}
								}
							});
				}
			}

			// Reads cardPojo rather than the parameter; both call sites pass cardPojo, so they are
			// the same object.
			if (!TextUtils.isEmpty(cardPojo.getTags())) {
				setTags(cardPojo.getTags());
			}

			// Matching ignores case, and a later matching entry would override an earlier one.
			String[] prefixArray = getResources().getStringArray(R.array.personal_salutation);
			for (int i = 0; i < prefixArray.length; i++) {
				if (pojoPersonalCard.getSalutation().equalsIgnoreCase(prefixArray[i])) {
					salutationSpinner.setSelection(i);
				}
			}

			if (!TextUtils.isEmpty(pojoPersonalCard.getBloodGroup())) {
				setBloodGroup(pojoPersonalCard.getBloodGroup());
			}

			if (pojoPersonalCard.getPhones().size() > 0) {
				for (PojoPhone pojoPhone : pojoPersonalCard.getPhones()) {
					addPhoneRow(phoneContainer, pojoPhone);
				}
			}
			addPhoneRow(phoneContainer, null);

			if (pojoPersonalCard.getEmails().size() > 0) {
				for (EmailCardInfo emailInfo : pojoPersonalCard.getEmails()) {
					addEmailRow(emailContainer, emailInfo);
				}
			}
			addEmailRow(emailContainer, null);

			if (pojoPersonalCard.getAddresses().size() > 0) {
				for (AddressInfo address : pojoPersonalCard.getAddresses()) {
					addAddressRow(addressContainer, address);
				}
			}

			addAddressRow(addressContainer, null);
			if (pojoPersonalCard.getCustomFields().size() > 0) {
				for (NameValuePair customField : pojoPersonalCard.getCustomFields()) {
					addCustomFieldRow(customFieldContainer, customField);
				}
			}

			addCustomFieldRow(customFieldContainer, null);
			firstNameInput.requestFocus();
		}
	}

	/**
	 * Fills the form from the card row and its child cursors. If the card cursor is empty, nothing
	 * is filled and no phone, email, address or custom rows are added at all.
	 */
	private void loadCardFromDb(String cardId, String primaryNumber) {

		Cursor pCursor = CardDao.getInstance().getCardCursor(cardId, "");
		// Each text column is title-cased before display, except the raw birth date, which goes
		// through the same parse as in applyCardDetails.
		if (pCursor.getCount() >= 1) {

			pCursor.moveToFirst();

			if (!TextUtils.isEmpty(pCursor.getString(pCursor.getColumnIndex("name")))) {
				firstNameInput.setText(AppUtils.toTitleCase(pCursor.getString(pCursor.getColumnIndex("name"))));
			}

			if (!TextUtils.isEmpty(pCursor.getString(pCursor.getColumnIndex("middlename")))) {
				middleNameInput.setText(AppUtils.toTitleCase(pCursor.getString(pCursor.getColumnIndex("middlename"))));
			}

			if (!TextUtils.isEmpty(pCursor.getString(pCursor.getColumnIndex("lastname")))) {
				lastNameInput.setText(AppUtils.toTitleCase(pCursor.getString(pCursor.getColumnIndex("lastname"))));
			}

			if (!TextUtils.isEmpty(pCursor.getString(pCursor.getColumnIndex("suffix")))) {
				suffixInput.setText(AppUtils.toTitleCase(pCursor.getString(pCursor.getColumnIndex("suffix"))));
			}

			if (!TextUtils.isEmpty(pCursor.getString(pCursor.getColumnIndex("companyname")))) {
				companyNameInput.setText(AppUtils.toTitleCase(pCursor.getString(pCursor.getColumnIndex("companyname"))));
			}

			if (!TextUtils.isEmpty(pCursor.getString(pCursor.getColumnIndex("designation")))) {
				jobTitleInput.setText(AppUtils.toTitleCase(pCursor.getString(pCursor.getColumnIndex("designation"))));
			}

			if (!TextUtils.isEmpty(pCursor.getString(pCursor.getColumnIndex("birthdate")))) {
				String date = AppUtils.formatDateDMY(pCursor.getString(pCursor.getColumnIndex("birthdate")));
				SimpleDateFormat output2 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
				SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				Date c = null;
				try {
					c = output2.parse(date);
					date = output.format(c);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				birthDate = date;

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				birthDate = formatter.format(c);
				dobView.setText(AppUtils.formatDate(birthDate));

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(c);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				pickedYear = year;
				pickedMonth = month;
				pickedDay = day;

			}

			if (!TextUtils.isEmpty(pCursor.getString(pCursor.getColumnIndex("pictureurl")))) {
				if (pCursor.getString(pCursor.getColumnIndex("pictureurl")).startsWith("content")) {
					pictureUrl = pCursor.getString(pCursor.getColumnIndex("pictureurl"));
				}
				if (pCursor.getString(pCursor.getColumnIndex("pictureurl")).startsWith("http")) {
					pictureUrl = pCursor.getString(pCursor.getColumnIndex("pictureurl"));
				} else {
					pictureUrl = "https://cards.example/assets/dp/" + pCursor.getString(pCursor.getColumnIndex("pictureurl"));
				}

				if (profilePic != null) {
					RequestOptions options = new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.DATA)
							.placeholder(R.drawable.profile_photo)
							.error(R.drawable.profile_photo)
							.centerCrop();
					Glide.with(activityContext)
							.load(pictureUrl)
							.apply(options)
							.into(new SimpleTarget<Drawable>() {
								@Override
								public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
									if (profilePic != null) {
										profilePic.setImageDrawable(resource);
									}
								}
							});
				}
			}

			if (!TextUtils.isEmpty(pCursor.getString(pCursor.getColumnIndex("tags")))) {
				setTags(pCursor.getString(pCursor.getColumnIndex("tags")));
			}

			String[] prefixArray = getResources().getStringArray(R.array.personal_salutation);
			for (int i = 0; i < prefixArray.length; i++) {
				if (pCursor.getString(pCursor.getColumnIndex("salutation")).equalsIgnoreCase(prefixArray[i])) {
					salutationSpinner.setSelection(i);
				}
			}

			// Starts at index 1 to skip the entry that initViews removed, so the matching
			// bloodGroups element is at i - 1.
			String[] bloodGroupArray = getResources().getStringArray(R.array.array_bloodgroup);
			for (int i = 1; i < bloodGroupArray.length; i++) {
				if (pCursor.getString(pCursor.getColumnIndex("bloodGroup")).equalsIgnoreCase(bloodGroupArray[i])) {
					setBloodGroup(bloodGroupArray[i]);
					bloodGroups.get(i - 1).setSelected(true);
				}
			}

			// Get phone list
			Cursor numberCursor = CardDao.getInstance().getNumbersCursor(cardId, "");
			// Stored numbers come first. The primary number from the intent, already cut to its
			// last ten digits in onCreate, is then added as a verified Main row, followed by a
			// blank row.
			if (numberCursor.getCount() > 0) {
				numberCursor.moveToFirst();
				addPhonesFromCursor(numberCursor);
				if (!TextUtils.isEmpty(primaryNumber)) {
					PojoPhone pojoPhone = new PojoPhone();
					pojoPhone.setNumber(primaryNumber);
					pojoPhone.setVerified(true);
					pojoPhone.setPrimary(true);
					pojoPhone.setType("Main");
					addPhoneRow(phoneContainer, pojoPhone);
				}
				addPhoneRow(phoneContainer, null);

			} else {
				if (!TextUtils.isEmpty(primaryNumber)) {
					PojoPhone pojoPhone = new PojoPhone();
					pojoPhone.setNumber(primaryNumber);
					pojoPhone.setVerified(true);
					pojoPhone.setPrimary(true);
					pojoPhone.setType("Main");
					addPhoneRow(phoneContainer, pojoPhone);
				}
				addPhoneRow(phoneContainer, null);
			}

			// Get email list
			Cursor emailCursor = CardDao.getInstance().getEmailCursor(cardId, "");
			// addEmailsFromCursor moves the cursor to the first row itself, so no moveToFirst is
			// needed here.
			if (emailCursor.getCount() > 0) {
				addEmailsFromCursor(emailCursor);
			}
			addEmailRow(emailContainer, null);

			// Get Address list
			Cursor addressCursor = CardDao.getInstance().getAddressCursor(cardId, "");
			// Address rows are built inline from the structured columns, and addAddressRow joins
			// them into one display line.
			if (addressCursor.getCount() > 0) {
				addressCursor.moveToFirst();
				for (int i = 0; i < addressCursor.getCount(); i++) {
					AddressInfo address = new AddressInfo();
					address.setBuildingNamenumber(addressCursor.getString(addressCursor.getColumnIndex("buildingNameNumber")));
					address.setArea(addressCursor.getString(addressCursor.getColumnIndex("area")));
					address.setCity(addressCursor.getString(addressCursor.getColumnIndex("city")));
					address.setCountry(addressCursor.getString(addressCursor.getColumnIndex("country")));
					address.setLandmark(addressCursor.getString(addressCursor.getColumnIndex("landMark")));
					address.setState(addressCursor.getString(addressCursor.getColumnIndex("state")));
					address.setPincode(addressCursor.getString(addressCursor.getColumnIndex("pincode")));
					address.setType(addressCursor.getString(addressCursor.getColumnIndex("addressType")));
					addAddressRow(addressContainer, address);
					addressCursor.moveToNext();
				}
			}
			addAddressRow(addressContainer, null);

			// Get Custom list
			Cursor customCursor = CardDao.getInstance().getCustomFieldsCursor(cardId);
			if (customCursor.getCount() > 0) {
				addCustomFieldsFromCursor(customCursor);
			}
			addCustomFieldRow(customFieldContainer, null);

			firstNameInput.requestFocus();
		}
	}

	/**
	 * Create-mode start. With a number, a single verified Main row is added and no blank phone row
	 * follows until the user types. Every other list gets one blank row.
	 */
	private void prefillPhone(String primaryNumber) {
		if (!TextUtils.isEmpty(primaryNumber)) {
			PojoPhone pojoPhone = new PojoPhone();
			pojoPhone.setNumber(primaryNumber);
			pojoPhone.setType("Main");
			pojoPhone.setVerified(true);
			pojoPhone.setPrimary(true);
			addPhoneRow(phoneContainer, pojoPhone);
		} else {
			addPhoneRow(phoneContainer, null);
		}
		addEmailRow(emailContainer, null);
		addAddressRow(addressContainer, null);
		addCustomFieldRow(customFieldContainer, null);
		firstNameInput.requestFocus();
	}

	/**
	 * A type column that is empty falls back to Main. The verified and primary flags are set only
	 * when their column text is "true", ignoring case.
	 */
	private void addPhonesFromCursor(Cursor phCursor) {
		phCursor.moveToFirst();
		for (int i = 0; i < phCursor.getCount(); i++) {
			PojoPhone pojoPhone = new PojoPhone();
			pojoPhone.setNumber(phCursor.getString(phCursor.getColumnIndex("number")));
			String numberType = phCursor.getString(phCursor.getColumnIndex("numbertyoe"));
			if (!TextUtils.isEmpty(numberType)) {
				pojoPhone.setType(numberType);
			} else {
				pojoPhone.setType("Main");
			}
			if (phCursor.getString(phCursor.getColumnIndex("isverified")).equalsIgnoreCase("true")) {
				pojoPhone.setVerified(true);
			}
			if (phCursor.getString(phCursor.getColumnIndex("isprimary")).equalsIgnoreCase("true")) {
				pojoPhone.setPrimary(true);
			}
			addPhoneRow(phoneContainer, pojoPhone);
			phCursor.moveToNext();
		}
	}

	/**
	 * Inflates a phone row without attaching it, wires its type picker, remove icon and watchers,
	 * and appends it to the container last, so checks run during setup do not see the new row.
	 */
	private void addPhoneRow(final LinearLayout phoneLayout, final PojoPhone phone) {

		LayoutInflater layoutInflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (layoutInflater == null) {
			return;
		}
		final View phoneRow = layoutInflater.inflate(R.layout.row_add_number, phoneLayout, false);

		final ImageView removeIcon = (ImageView) phoneRow.findViewById(R.id.imageview_remove_number);
		ImageView verifyIcon = (ImageView) phoneRow.findViewById(R.id.imageview_verified_number);
		verifyIcon.setVisibility(View.GONE);
		final PrefixEditText phoneInput = (PrefixEditText) phoneRow.findViewById(R.id.edittext_userinfo_number);

		// Any row after the first gets the hint for an additional number.
		if (phoneLayout.getChildCount() >= 1) {
			phoneInput.setHint(activityContext.getResources().getString(R.string.enter_additional_number));
		}

		// The tag holds the country prefix and starts empty; the save and collect methods prepend
		// it to the typed digits.
		phoneInput.setTag("");
		phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneInput.setFilters(new InputFilter[]{AppUtils.phoneCharsFilter, new InputFilter.LengthFilter(125)});
		phoneInput.setSingleLine(true);
		phoneInput.setMaxLines(1);

		final TextView typeView = (TextView) phoneRow.findViewById(R.id.selected_phone_type);
		typeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmailTypeDialogFragment emailTypeDialogFragment = new EmailTypeDialogFragment();
				emailTypeDialogFragment.setShowCustom(true);

				String selectedType = getResources().getStringArray(R.array.array_phones_new)[0].toLowerCase();
				if (phone != null && !TextUtils.isEmpty(phone.getType())) {

					// Maps stored type names to the labels the picker knows. Example: "Fax (Work)"
					// preselects "Work Fax"; unknown types pass through unchanged.
					if (phone.getType().trim().equalsIgnoreCase("Mobile (Home)")) {
						selectedType = "Mobile";
					} else if (phone.getType().trim().equalsIgnoreCase("Phone (Home)")) {
						selectedType = "Home";
					} else if (phone.getType().trim().equalsIgnoreCase("Fax (Home)")) {
						selectedType = "Home Fax";
					} else if (phone.getType().trim().equalsIgnoreCase("Mobile (Work)")) {
						selectedType = "Factory";
					} else if (phone.getType().trim().equalsIgnoreCase("Phone (Work)")) {
						selectedType = "work";
					} else if (phone.getType().trim().equalsIgnoreCase("Fax (Work)")) {
						selectedType = "Work Fax";
					} else if (phone.getType().trim().toLowerCase().equalsIgnoreCase("main")) {
						selectedType = "Main";
					} else {
						selectedType = phone.getType();
					}
				} else if (!TextUtils.isEmpty(typeView.getText().toString().trim())) {
					selectedType = typeView.getText().toString().trim().toLowerCase();
				}
				final Bundle args = new Bundle();
				args.putString("selectedType", selectedType);
				emailTypeDialogFragment.setArguments(args);
				emailTypeDialogFragment.setTargetView(typeView);
				emailTypeDialogFragment.setNextField(phoneInput);

				// A one-shot watcher is added on each click. It opens the custom-label dialog if
				// the picker writes "Custom", then removes itself after the first text change.
				typeView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable editable) {
						if (editable.toString().equalsIgnoreCase("Custom")) {
							showCustomLabelDialog(typeView, phoneInput);
						}
						typeView.removeTextChangedListener(this);
					}
				});
				emailTypeDialogFragment.show(getSupportFragmentManager(), emailTypeDialogFragment.getTag());
			}
		});


		removeIcon.setVisibility(View.GONE);
		if (phone != null) {
			// Example in edit mode: "+445550123456" as one token shows "5550123456" with tag "+44
			// ", while "+44 5550123456" splits at the space the same way. Outside edit mode, or
			// with 10 characters or fewer, only the first token is shown.
			String numbers[] = phone.getNumber().split("\\s+");
			if (isEditMode && phone.getNumber().length() > 10) {
				if (numbers.length == 1) {
					String tempNumber = numbers[0].trim();
					phoneInput.setText(tempNumber.substring(tempNumber.length() - 10, tempNumber.length()));
					tempNumber = tempNumber.substring(0, tempNumber.length() - 10);
					// Every zero is removed from the leftover prefix text before it becomes the
					// tag.
					tempNumber = tempNumber.replace("0", "");
					if (!TextUtils.isEmpty(tempNumber)) {
						phoneInput.setTag(tempNumber + " ");
					}
				} else {
					phoneInput.setTag(numbers[0].trim() + " ");
					phoneInput.setText(numbers[1].trim());
				}
			} else {
				phoneInput.setText(numbers[0].trim());
			}
			typeView.setText(phone.getType());
			removeIcon.setVisibility(View.VISIBLE);
		}

		AppUtils.setMaxLength(phoneInput, 125);

		// Losing focus reruns the phone checks across all rows with visible errors.
		phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validatePhones(true);
					checkDuplicatePhones(true);
				}
			}
		});

		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				phoneInput.setError(null);
				if (!TextUtils.isEmpty(s)) {
					removeIcon.setVisibility(View.VISIBLE);
				}

				// A new blank row is added only when no phone row is empty and there are no
				// duplicates, so typing the first character into the last blank row adds the next
				// one.
				if (TextUtils.isEmpty(checkEmptyPhones()) && TextUtils.isEmpty(checkDuplicatePhones(true))) {
					addPhoneRow(phoneLayout, null);
				}
				// After more than 9 characters, the number is checked against other cards.
				// lastDeviceId is used to exclude the current card when it is set, and cardId
				// otherwise.
				if (s.length() > 9) {
					String otherCardName;
					if (TextUtils.isEmpty(MyApplication.lastDeviceId)) {
						otherCardName = NativeCardStore.getInstance().getOtherCardName(AppUtils.normalizePhoneNumber(s.toString()), cardId);
					} else {
						otherCardName = NativeCardStore.getInstance().getOtherCardName(AppUtils.normalizePhoneNumber(s.toString()), MyApplication.lastDeviceId);
					}

					if (TextUtils.isEmpty(otherCardName)) {
						validateForm(false);
					} else {
						phoneInput.setError("This number is already associated with " + AppUtils.toTitleCase(otherCardName) + ".");
						disableSaveButton();
					}
					// Matching the device's own number greys the save button even when no other
					// card uses the number.
					if (s.toString().equalsIgnoreCase(deviceMobile)) {
						phoneInput.setError("This number is already associated with you.");
						disableSaveButton();
					}
				}
			}
		});

		removeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon's grandparent is the whole row in this layout. The last remaining row
				// is cleared instead of removed, so at least one phone row stays.
				if (phoneLayout.getChildCount() > 1) {
					phoneLayout.removeView((View) v.getParent().getParent());
				} else {
					phoneInput.setText("");
					v.setVisibility(View.GONE);
				}
				validateForm(false);
			}
		});
		phoneLayout.addView(phoneRow);
	}

	/**
	 * Only numbers longer than 9 characters, counted without the tag, are collected, so short or
	 * incomplete rows are never compared.
	 */
	private void collectPhoneNumbers() {
		phoneNumbers.clear();
		String number = "";
		for (int j = 0; j < phoneContainer.getChildCount(); j++) {
			View v1 = phoneContainer.getChildAt(j);
			PrefixEditText phoneInput = (PrefixEditText) v1.findViewById(R.id.edittext_userinfo_number);

			number = phoneInput.getText().toString().trim().replaceAll("\\s+", " ");
			String tag = phoneInput.getTag().toString().trim().replaceAll("\\s+", " ");
			if (!TextUtils.isEmpty(number)) {
				String fullNumber = tag + number.trim();
				if (number.trim().length() > 9) {
					phoneNumbers.add(fullNumber);
				}
			}
		}
	}

	/**
	 * Returns a non-empty message at the first blank row; only emptiness of the result matters to
	 * the caller.
	 */
	private String checkEmptyPhones() {
		String error = "";
		for (int j = 0; j < phoneContainer.getChildCount(); j++) {
			View v1 = phoneContainer.getChildAt(j);
			PrefixEditText phoneInput = (PrefixEditText) v1.findViewById(R.id.edittext_userinfo_number);

			String number = phoneInput.getText().toString().trim();
			if (TextUtils.isEmpty(number)) {
				error = getResources().getString(R.string.error_invalid_contact);
				return error;
			}
		}
		return error;
	}

	/**
	 * Compares the raw text without the prefix tag, so the same digits with different prefixes
	 * count as duplicates. Every repeat after the first is flagged when enableerror is true.
	 */
	private String checkDuplicatePhones(boolean enableerror) {
		String error = "";
		Stack<String> stack = new Stack<>();
		boolean isDuplicatefound = false;
		for (int j = 0; j < phoneContainer.getChildCount(); j++) {
			View v1 = phoneContainer.getChildAt(j);
			EditText phoneInput = (EditText) v1.findViewById(R.id.edittext_userinfo_number);
			String number = phoneInput.getText().toString().trim();
			if (!TextUtils.isEmpty(number)) {
				if (!stack.contains(number)) {
					stack.add(number);
				} else {
					if (enableerror) {
						phoneInput.setError(getResources().getString(R.string.error_same_number));
					}
					isDuplicatefound = true;
				}
			}
		}
		if (isDuplicatefound) {
			error = getResources().getString(R.string.error_same_number);
			return error;
		}
		return error;
	}

	/**
	 * Per row: text of 9 characters or fewer is invalid, the device's own number is rejected, and
	 * a number used on another card is rejected. An empty row fails only when it is the only row.
	 * Any failure returns the same generic message.
	 */
	private String validatePhones(boolean enableerror) {
		boolean error = false;
		String number;
		for (int j = 0; j < phoneContainer.getChildCount(); j++) {
			View v1 = phoneContainer.getChildAt(j);
			PrefixEditText phoneInput = (PrefixEditText) v1.findViewById(R.id.edittext_userinfo_number);
			number = phoneInput.getText().toString().trim();
			if (!TextUtils.isEmpty(number)) {
				if (number.length() <= 9) {
					if (enableerror) {
						phoneInput.setError(getResources().getString(R.string.error_invalid_contact));
					}
					error = true;
				} else if (number.equalsIgnoreCase(deviceMobile)) {
					// This error is set even when enableerror is false.
					phoneInput.setError("Isn't this your mobile number?");
					error = true;
				} else {
					String otherCardName;
					if (TextUtils.isEmpty(MyApplication.lastDeviceId)) {
						otherCardName = NativeCardStore.getInstance().getOtherCardName(AppUtils.normalizePhoneNumber(number), cardId);
					} else {
						otherCardName = NativeCardStore.getInstance().getOtherCardName(AppUtils.normalizePhoneNumber(number), MyApplication.lastDeviceId);
					}
					if (!TextUtils.isEmpty(otherCardName)) {
						if (enableerror) {
							phoneInput.setError("This number is already associate with " + otherCardName);
						}
						error = true;
					}
				}
			} else if (phoneContainer.getChildCount() == 1) {
				// A single empty row means no number has been given at all, which the form
				// rejects.
				if (enableerror) {
					phoneInput.setError(getResources().getString(R.string.error_provide_contact));
				}
				error = true;
			}
		}
		if (error) {
			String validError = getResources().getString(R.string.error_invalid_contact);
			return validError;
		}
		return "";
	}

	/**
	 * Loaded emails are never marked primary; verified is true only when the column text is
	 * exactly "true".
	 */
	private void addEmailsFromCursor(Cursor emailCursor) {
		emailCursor.moveToFirst();
		for (int i = 0; i < emailCursor.getCount(); i++) {
			EmailCardInfo emailInfo = new EmailCardInfo();
			emailInfo.setEmails(emailCursor.getString(emailCursor.getColumnIndex("email")));
			emailInfo.setCardType(emailCursor.getString(emailCursor.getColumnIndex("emailType")));
			emailInfo.setPrimary(false);
			emailInfo.setVerified(String.valueOf(true).equals(emailCursor.getString(emailCursor.getColumnIndex("isverified"))));
			addEmailRow(emailContainer, emailInfo);
			emailCursor.moveToNext();
		}
	}

	/**
	 * Builds an email row like addPhoneRow. Input is limited to 45 characters through
	 * AppUtils.usernameFilter, and the type defaults to Personal when a loaded email has none.
	 */
	private void addEmailRow(final LinearLayout emailLayout, final EmailCardInfo emailInfo) {

		LayoutInflater layoutInflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (layoutInflater == null) {
			return;
		}

		final View emailRow = layoutInflater.inflate(R.layout.row_add_email, emailLayout, false);

		final ImageView removeIcon = (ImageView) emailRow.findViewById(R.id.imageview_remove_email);
		ImageView verifyIcon = (ImageView) emailRow.findViewById(R.id.imageview_verified_email);
		verifyIcon.setVisibility(View.GONE);
		final EditText emailInput = (EditText) emailRow.findViewById(R.id.edittext_userinfo_email);
		final TextView typeView = (TextView) emailRow.findViewById(R.id.selected_email_type);
		if (emailLayout.getChildCount() >= 1) {
			emailInput.setHint(activityContext.getResources().getString(R.string.enter_additional_email));
		}

		typeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmailTypeDialog emailTypeDialog = new EmailTypeDialog();
				emailTypeDialog.setCustomAllowed(true);
				String selectedType = getResources().getStringArray(R.array.array_email)[0].toLowerCase();
				// A stored type containing "work" preselects work; any other stored type
				// preselects personal.
				if (emailInfo != null && !TextUtils.isEmpty(emailInfo.getCardType().trim().toLowerCase())) {
					if (emailInfo.getCardType().toLowerCase().contains("work")) {
						selectedType = "work";
					} else {
						selectedType = "personal";
					}
				} else if (!TextUtils.isEmpty(typeView.getText().toString().trim())) {
					selectedType = typeView.getText().toString().trim().toLowerCase();
				}
				final Bundle args = new Bundle();
				args.putString("selectedEmailType", selectedType);
				emailTypeDialog.setArguments(args);
				emailTypeDialog.setTargetText(typeView);
				emailTypeDialog.setTargetEdit(emailInput);
				typeView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable editable) {
						if (editable.toString().equalsIgnoreCase("Custom")) {
							showCustomLabelDialog(typeView, emailInput);
						}
						typeView.removeTextChangedListener(this);
					}
				});
				emailTypeDialog.show(getSupportFragmentManager(), emailTypeDialog.getTag());
			}
		});
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		emailInput.setSingleLine(true);
		emailInput.setMaxLines(1);
		emailInput.setFilters(new InputFilter[]{AppUtils.usernameFilter, new InputFilter.LengthFilter(45)});

		removeIcon.setVisibility(View.GONE);
		if (emailInfo != null) {
			emailInput.setText(emailInfo.getEmails());
			emailInput.setSelection(emailInput.getText().length());
			if (!TextUtils.isEmpty(emailInfo.getCardType())) {
				typeView.setText(emailInfo.getCardType());
			} else {
				typeView.setText("Personal");
			}
			removeIcon.setVisibility(View.VISIBLE);
		}

		// Leaving the field shows invalid and duplicate errors across all email rows.
		emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateEmails(true);
					checkDuplicateEmails(true);
				}
			}
		});

		emailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s)) {
					removeIcon.setVisibility(View.VISIBLE);
				}

				// A blank row is added only when this text is a valid address and every row is
				// filled, valid and unique; the form is then revalidated silently.
				if (!TextUtils.isEmpty(s) && !AppUtils.isNotValidEmail(s.toString().trim())) {
					if (TextUtils.isEmpty(checkDuplicateEmails(true)) && TextUtils.isEmpty(checkInvalidEmails())) {
						addEmailRow(emailLayout, null);
					}
				}

				validateForm(false);
			}
		});

		removeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emailLayout.getChildCount() > 1) {
					emailLayout.removeView((View) v.getParent().getParent());
				} else {
					emailInput.setText("");
					v.setVisibility(View.GONE);
				}
				// Unlike the other remove handlers, this one revalidates with alerts, so an empty
				// name shows its error.
				validateForm(true);
			}
		});
		emailLayout.addView(emailRow);
	}

	/**
	 * Compares trimmed text exactly and with case, even though saving lower-cases each address.
	 */
	private String checkDuplicateEmails(boolean enableerror) {
		String error = "";
		boolean isDuplicatefound = false;
		String email;
		Stack<String> stack = new Stack<>();
		for (int i = 0; i < emailContainer.getChildCount(); i++) {
			View v1 = emailContainer.getChildAt(i);
			EditText emailInput = (EditText) v1.findViewById(R.id.edittext_userinfo_email);
			email = emailInput.getText().toString().trim();
			if (!TextUtils.isEmpty(email)) {
				if (!stack.contains(email)) {
					stack.add(email);
				} else {
					if (enableerror) {
						emailInput.setError(getResources().getString(R.string.error_same_email));
					}
					isDuplicatefound = true;
				}
			}
		}
		if (isDuplicatefound) {
			error = getResources().getString(R.string.error_same_email);
			return error;
		}
		return "";
	}

	private String validateEmails(boolean enableerror) {
		String error = "";
		boolean isInvalid = false;
		String email;
		for (int i = 0; i < emailContainer.getChildCount(); i++) {
			View v1 = emailContainer.getChildAt(i);
			EditText emailInput = (EditText) v1.findViewById(R.id.edittext_userinfo_email);
			email = emailInput.getText().toString().trim();
			if (!TextUtils.isEmpty(email)) {
				if (AppUtils.isNotValidEmail(email)) {
					if (enableerror) {
						emailInput.setError(getResources().getString(R.string.error_invalid_email));
					}
					isInvalid = true;
				}
			}
		}
		if (isInvalid) {
			error = getResources().getString(R.string.error_invalid_email);
			return error;
		}
		return "";
	}


	/**
	 * Treats a blank row as invalid, which is why it can tell addEmailRow that no further blank
	 * row should be added yet.
	 */
	private String checkInvalidEmails() {
		String error = "";
		for (int i = 0; i < emailContainer.getChildCount(); i++) {
			View v = emailContainer.getChildAt(i);
			EditText emailInput = (EditText) v.findViewById(R.id.edittext_userinfo_email);
			String email = emailInput.getText().toString().trim();
			if (TextUtils.isEmpty(email)) {
				error = getResources().getString(R.string.error_invalid_email);
				return error;
			}
			if (AppUtils.isNotValidEmail(email)) {
				error = getResources().getString(R.string.error_invalid_email);
				return error;
			}
		}
		return error;
	}

	/**
	 * Joins the non-empty structured parts with ", " in building, landmark, area, city, state,
	 * country order, and adds the pincode after a space. Example: "12 Oak St", area "North", city
	 * "Leeds", pincode "LS1" give "12 Oak St, North, Leeds LS1", before any title-casing.
	 */
	private void addAddressRow(final LinearLayout addressLayout, final AddressInfo address) {

		LayoutInflater layoutInflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (layoutInflater == null) {
			return;
		}

		// Inflated against addressContainer, which is the same container every caller passes as
		// addressLayout.
		final View addressRow = layoutInflater.inflate(R.layout.row_add_address_native, addressContainer, false);
		final EditText addressInput = (EditText) addressRow.findViewById(R.id.textview_userinfo_address);
		final ImageView removeIcon = (ImageView) addressRow.findViewById(R.id.imageview_remove_address);
		removeIcon.setVisibility(View.GONE);
		final TextView typeView = (TextView) addressRow.findViewById(R.id.selected_address_type);
		typeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddressTypeDialog addressTypeDialog = new AddressTypeDialog();
				addressTypeDialog.setCustomAllowed(true);
				String selectedType = getResources().getStringArray(R.array.array_addresss)[0].toLowerCase();
				if (address != null && !TextUtils.isEmpty(address.getType())) {
					selectedType = address.getType().trim().toLowerCase();
				} else if (!TextUtils.isEmpty(typeView.getText().toString().trim())) {
					selectedType = typeView.getText().toString().trim().toLowerCase();
				}
				final Bundle args = new Bundle();
				args.putString("selectedType", selectedType);
				addressTypeDialog.setArguments(args);
				addressTypeDialog.setTargetText(typeView);
				addressTypeDialog.setTargetEdit(addressInput);
				typeView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable editable) {
						if (editable.toString().equalsIgnoreCase("Custom")) {
							showCustomLabelDialog(typeView, addressInput);
						}
						typeView.removeTextChangedListener(this);
					}
				});
				addressTypeDialog.show(getSupportFragmentManager(), addressTypeDialog.getTag());
			}
		});


		if (address != null) {
			StringBuilder addressBuilder = new StringBuilder();
			if (!TextUtils.isEmpty(address.getBuildingNameNumber())) {
				addressBuilder.append(AppUtils.toTitleCase(address.getBuildingNameNumber()));
			}
			if (!TextUtils.isEmpty(address.getLandmark())) {
				if (addressBuilder.length() > 0) {
					addressBuilder.append(", ");
				}
				addressBuilder.append(AppUtils.toTitleCase(address.getLandmark()));
			}
			if (!TextUtils.isEmpty(address.getArea())) {
				if (addressBuilder.length() > 0) {
					addressBuilder.append(", ");
				}
				addressBuilder.append(AppUtils.toTitleCase(address.getArea()));
			}
			if (!TextUtils.isEmpty(address.getCity())) {
				if (addressBuilder.length() > 0) {
					addressBuilder.append(", ");
				}
				addressBuilder.append(AppUtils.toTitleCase(address.getCity()));
			}
			if (!TextUtils.isEmpty(address.getState())) {
				if (addressBuilder.length() > 0) {
					addressBuilder.append(", ");
				}
				addressBuilder.append(AppUtils.toTitleCase(address.getState()));
			}
			if (!TextUtils.isEmpty(address.getCountry())) {
				if (addressBuilder.length() > 0) {
					addressBuilder.append(", ");
				}
				addressBuilder.append(AppUtils.toTitleCase(address.getCountry()));
			}
			if (!TextUtils.isEmpty(address.getPincode())) {
				if (addressBuilder.length() > 0) {
					addressBuilder.append(" ");
				}
				addressBuilder.append(AppUtils.toTitleCase(address.getPincode()));
			}
			addressInput.setText(addressBuilder.toString());
			typeView.setText(address.getType());
		}
		removeIcon.setVisibility(View.GONE);
		removeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here the icon's direct parent is removed. If no address row is left, a blank one
				// is added so the section never becomes empty.
				addressLayout.removeView((View) v.getParent());
				if (addressLayout.getChildCount() <= 0) {
					addAddressRow(addressLayout, null);
				}
				validateForm(false);
			}
		});

		addressInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(255)});
		addressInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s)) {
					if (addressLayout.getChildCount() > 0) {
						removeIcon.setVisibility(View.VISIBLE);
					}
				}
				// A new blank row is added only when no address row is empty.
				if (!TextUtils.isEmpty(s)) {
					if (TextUtils.isEmpty(checkEmptyAddresses())) {
						addAddressRow(addressLayout, null);
					}
				}
				validateForm(false);
			}
		});
		removeIcon.setVisibility(View.GONE);
		addressLayout.addView(addressRow);
	}

	/**
	 * The message is only a non-empty marker; callers check emptiness, not the text.
	 */
	private String checkEmptyAddresses() {
		String error = "";
		for (int j = 0; j < addressContainer.getChildCount(); j++) {
			View v1 = addressContainer.getChildAt(j);
			TextView addressInput = (TextView) v1.findViewById(R.id.textview_userinfo_address);
			String address = addressInput.getText().toString().trim();
			if (TextUtils.isEmpty(address)) {
				error = getResources().getString(R.string.error_invalid_email);
				return error;
			}
		}
		return "";
	}


	private void addCustomFieldsFromCursor(Cursor customCursor) {
		customCursor.moveToFirst();

		for (int i = 0; i < customCursor.getCount(); i++) {
			NameValuePair iValuePair = new NameValuePair();
			iValuePair.setName(customCursor.getString(customCursor.getColumnIndex("label")));
			iValuePair.setValue(customCursor.getString(customCursor.getColumnIndex("value")));
			addCustomFieldRow(customFieldContainer, iValuePair);
			customCursor.moveToNext();
		}
	}

	/**
	 * Builds a custom-field row; tapping the label opens the label dialog directly, and a loaded
	 * row with no name shows "Custom".
	 */
	private void addCustomFieldRow(final LinearLayout customFieldLayout, NameValuePair customField) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layoutInflater == null) {
			return;
		}
		final View customRow = layoutInflater.inflate(R.layout.row_add_custom, customFieldLayout, false);

		final ImageView removeIcon = (ImageView) customRow.findViewById(R.id.imageview_remove_custom);
		final EditText customDataInput = (EditText) customRow.findViewById(R.id.edittext_userinfo_custom);
		final TextView customLabelView = (TextView) customRow.findViewById(R.id.selected_custom_type);
		customDataInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		customDataInput.setSingleLine(true);
		customDataInput.setMaxLines(1);
		removeIcon.setVisibility(View.GONE);

		customLabelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomLabelDialog(customLabelView, customDataInput);
			}
		});

		if (customField != null) {
			customDataInput.setText(customField.getValue());
			customDataInput.setSelection(customDataInput.getText().length());

			if (!TextUtils.isEmpty(customField.getName())) {
				customLabelView.setText(customField.getName());
			} else {
				customLabelView.setText("Custom");
			}
			removeIcon.setVisibility(View.VISIBLE);
		}


		customDataInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validateCustomFields(false);
				}
			}
		});

		customDataInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(255)});
		customDataInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (!TextUtils.isEmpty(editable)) {
					removeIcon.setVisibility(View.VISIBLE);
				}

				// validateCustomFields returns a non-empty string while any row is blank, so a new
				// row appears only once every custom row has a value.
				if (TextUtils.isEmpty(validateCustomFields(false))) {
					addCustomFieldRow(customFieldLayout, null);
				}
				validateForm(false);
			}
		});

		removeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (customFieldLayout.getChildCount() > 1) {
					customFieldLayout.removeView((View) v.getParent());
				} else {
					customDataInput.setText("");
					v.setVisibility(View.GONE);
				}
				validateForm(false);
			}
		});
		customFieldLayout.addView(customRow);
	}

	/**
	 * Any blank value row makes this fail; the returned text is only a marker of failure.
	 */
	private String validateCustomFields(boolean enableerror) {
		boolean iserror = false;
		for (int i = 0; i < customFieldContainer.getChildCount(); i++) {
			View v = customFieldContainer.getChildAt(i);
			EditText customDataInput = (EditText) v.findViewById(R.id.edittext_userinfo_custom);
			if (TextUtils.isEmpty(customDataInput.getText().toString().trim())) {
				if (enableerror) {
					customDataInput.setError(getResources().getString(R.string.error_invalid_email));
				}
				iserror = true;
			}
		}
		if (iserror) {
			return getResources().getString(R.string.error_invalid_contact);
		}
		return "";
	}

	/**
	 * The photo token is ANDROID_ID, "_", epoch seconds and ".jpg", for example "<android
	 * id>_1700000000.jpg". The raw contact is looked up by lastDeviceId when set, otherwise by
	 * cardId, and submitCard runs only when an id is found; otherwise the dialog is closed.
	 */
	private void startUpdate() {
		// Unlike startCreate, there is no network check: the progress dialog appears and the raw
		// contact lookup runs immediately.
		progressDialog = new ProgressDialog(activityContext);
		progressDialog.setMessage(getString(R.string.message_submitting));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		ConstantCodes.userToken = Settings.Secure.getString(activityContext.getContentResolver(), Settings.Secure.ANDROID_ID)
				+ "_" + Long.valueOf(System.currentTimeMillis() / 1000).toString() + ".jpg";

		String rawContactId = "";

		if (TextUtils.isEmpty(MyApplication.lastDeviceId)) {
			rawContactId = NativeCardStore.getInstance().getContactRawIdByNativeCardId(cardId);
		} else {
			rawContactId = NativeCardStore.getInstance().getContactRawIdByNativeCardId(MyApplication.lastDeviceId);
		}

		if (!TextUtils.isEmpty(rawContactId)) {
			submitCard(rawContactId);
		} else {
			progressDialog.dismiss();
		}
	}

	private void startCreate() {
		// Needs a connection; otherwise the no-connection dialog is shown and no progress dialog
		// appears.
		if (app.isNetworkAvailable()) {

			progressDialog = new ProgressDialog(activityContext);
			progressDialog.setMessage(getString(R.string.message_submitting));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			ConstantCodes.userToken = Settings.Secure.getString(activityContext.getContentResolver(), Settings.Secure.ANDROID_ID)
					+ "_" + Long.valueOf(System.currentTimeMillis() / 1000).toString() + ".jpg";

		} else {
			app.showNoConnectionDialog(activityContext);
		}
	}

	/**
	 * Receives the broadcastTagUpdate action registered in initViews and replaces the tag list
	 * with its tags extra.
	 */
	private final BroadcastReceiver tagUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setTags(intent.getStringExtra("tags"));
		}
	};

	private String getTags() {
		return tags;
	}

	/**
	 * Comma-separated tag names; empty when the card has none.
	 */
	private String tags = "";

	/**
	 * Example: "work,gym" shows two chips and hides the add-new-tag prompt, while an empty value
	 * hides the list and shows the prompt.
	 */
	private void setTags(String tags) {
		this.tags = tags;
		ArrayList<String> tagList = new ArrayList<>();
		if (!TextUtils.isEmpty(tags)) {
			Collections.addAll(tagList, tags.split(","));
		}
		if (tagList.size() > 0) {
			TagAdapter adapter = new TagAdapter(this, tagList);
			tagsRecycler.setAdapter(adapter);
			tagsRecycler.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_add_new_tag).setVisibility(View.GONE);
		} else {
			tagsRecycler.setVisibility(View.GONE);
			findViewById(R.id.tv_add_new_tag).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gathers the final values and writes them to the raw contact. In single-field mode the name
	 * is split with AppUtils.splitName first. Apostrophes and periods are removed from every name
	 * part, for example "O'Neil" becomes "ONeil".
	 */
	private void submitCard(String rawContactId) {

		String givenName = "";
		String middleName = "";
		String familyName = "";
		String suffix = "";
		if (lastNameInput.getVisibility() == View.GONE) {
			HashMap<String, String> map = AppUtils.splitName(firstNameInput.getText().toString().trim());
			givenName = map.get("GivenName").trim().replace("'", "").replace(".", "");
			middleName = map.get("MiddleName").trim().replace("'", "").replace(".", "");
			familyName = map.get("FamilyName").trim().replace("'", "").replace(".", "");
			suffix = map.get("Suffix").trim().replace("'", "").replace(".", "");
		} else {
			givenName = firstNameInput.getText().toString().trim().replace("'", "").replace(".", "");
			middleName = middleNameInput.getText().toString().trim().replace("'", "").replace(".", "");
			familyName = lastNameInput.getText().toString().trim().replace("'", "").replace(".", "");
			suffix = suffixInput.getText().toString().trim().replace("'", "").replace(".", "");
		}

		String company = companyNameInput.getText().toString().trim().replaceAll("\\s+", " ");
		String title = jobTitleInput.getText().toString().trim().replaceAll("\\s+", " ");
		String tags = getTags();
		String bloodGroup = bloodGroupView.getText().toString().trim();
		Bitmap pPicBitmap = null;
		// cacheFile is set only after a crop in this activity, so without a new photo no bitmap is
		// sent.
		if (ConstantCodes.cacheFile != null) {
			pPicBitmap = ConstantCodes.userPhotoThumb;
		}

		// The card key sent is lastDeviceId when set and cardId otherwise, matching the key
		// startUpdate used to find rawContactId.
		String result = NativeCardSync.syncRawContact(this,
				TextUtils.isEmpty(MyApplication.lastDeviceId) ? cardId : MyApplication.lastDeviceId,
				rawContactId,
				givenName,
				middleName,
				familyName,
				salutation,
				suffix,
				company,
				title,
				phonesJson,
				emailsJson,
				addressesJson,
				customFieldsJson,
				tags,
				bloodGroup, pPicBitmap, birthDate, "", "");
		// An empty result means the contact was written: the form closes. Otherwise the reason
		// is shown and the form stays open.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (TextUtils.isEmpty(result)) {
			setResult(RESULT_OK);
			finish();
		} else {
			AppUtils.showSnackBar(userInfoLayout, result);
		}
	}

	/**
	 * Keeps salutation in step with the spinner; the field stays null until the spinner reports a
	 * selection.
	 */
	private final AdapterView.OnItemSelectedListener salutationSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			salutation = salutationSpinner.getSelectedItem().toString();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private String salutation;

	/**
	 * The null check covers calls made before initViews has bound the view.
	 */
	public void setBloodGroup(String bloodGroup) {
		if (bloodGroupView != null) {
			bloodGroupView.setText(bloodGroup);
		}
	}

	/**
	 * Opens a dialog for a custom label. Confirming with text sets that label, confirming with
	 * blank text restores "Custom", and either button moves focus to nextField.
	 */
	private void showCustomLabelDialog(final TextView customLabelView, final EditText nextField) {
		final Dialog labelDialog = new Dialog(ActivityNativeCard.this);
		labelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		labelDialog.setContentView(R.layout.dialog_custom_label);
		labelDialog.setCanceledOnTouchOutside(false);
		labelDialog.setCancelable(false);

		final Button btnYes = (Button) labelDialog.findViewById(R.id.button_exitapp_yes);
		Button btnNo = (Button) labelDialog.findViewById(R.id.button_exitapp_no);
		final EditText labelInput = (EditText) labelDialog.findViewById(R.id.edittext_custom_label);
		labelInput.setFilters(new InputFilter[]{AppUtils.noAngleBracketsFilter, new InputFilter.LengthFilter(75)});
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String customLabel = labelInput.getText().toString().trim().replaceAll("\\s+", " ");
				if (TextUtils.isEmpty(customLabel)) {
					customLabelView.setText("Custom");
				} else {
					customLabelView.setText(customLabel);
				}
				nextField.requestFocus();
				labelDialog.dismiss();
			}
		});

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nextField.requestFocus();
				labelDialog.cancel();
			}
		});

		labelInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The confirm button is enabled and coloured only while the input has non-blank
				// text.
				if (!TextUtils.isEmpty(s.toString().trim())) {
					btnYes.setEnabled(true);
					btnYes.setTextColor(ContextCompat.getColor(ActivityNativeCard.this, R.color.colorPrimary));
				} else {
					btnYes.setEnabled(false);
					btnYes.setTextColor(ContextCompat.getColor(ActivityNativeCard.this, R.color.colorBlackDisabledText));
				}
			}
		});

		labelInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, done or a pressed Enter key confirms the label
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					btnYes.performClick();
					return true;
				}
				return false;
			}
		});
		// The 200 ms delay lets the dialog window appear before focus is requested and the
		// keyboard is toggled.
		labelInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				labelInput.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm == null) return;
				imm.toggleSoftInputFromWindow(labelInput.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
			}
		}, 200);
		labelInput.setSelection(0, labelInput.getText().length());

		if (labelDialog.getWindow() != null)
			labelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		labelDialog.show();
	}

	@Override
	public void onDestroy() {
		// broadcastManager is null when initViews never ran, so there is no receiver to
		// unregister.
		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(tagUpdateReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Shared by the first, middle and last name fields; each change revalidates the whole form
	 * without showing errors.
	 */
	private final TextWatcher validationWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			validateForm(false);
		}
	};
}
