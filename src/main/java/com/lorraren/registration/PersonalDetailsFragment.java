/*
 * Drives the personal-details step of card registration: it collects a profile photo, a
 * salutation, name parts and up to 30 hashtags, then hands them to PreviewCardFragment. Initial
 * values come from the fragment arguments or, when READ_CONTACTS is granted, from the device
 * profile loaded through ProfileLoader. A photo can come from the social picture endpoint, the
 * profile loader, or the camera or gallery followed by ActivityImageCropping. Every photo path
 * converges on the same steps: show it, run face detection, save a 400x400 JPEG, record paths and
 * a personal token in SharedPreferences, and start IntentServiceUserImageUpload. Name fields are
 * checked locally in validateInput and remotely through validateName, which share the error views.
 */
package com.lorraren.registration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.adapter.CountryArrayAdapter;
import com.lorraren.activities.ActivityImageCropping;
import com.lorraren.pojo.StatusResponse2;
import com.lorraren.utils.AccountUtils;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.ProfileLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fragment for the personal-details registration screen, acting as its own profile-loader callback
 * and click handler; the photo, name, salutation and hashtag state lives in the fields below and
 * in the static slots of ConstantCodes (userPhotoThumb, cacheFile, userEmail), which later steps
 * read.
 */
public class PersonalDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<AccountUtils.UserProfile>, View.OnClickListener {

	// views related to Card Info
	private RelativeLayout photoCardView;
	private TextView hashtagError, firstNameError, middleNameError, lastNameError, imageError;
	private ImageView userImage, nameExpandButton;
	private Spinner salutationSpinner;
	private EditText suffixInput, firstNameInput, lastNameInput, middleNameInput;
	private ChipsInput hashtagInput;
	private View rootView;
	private MyApplication app;
	private SharedPreferences prefs;
	private ScrollView mainScroll;
	private ProgressBar photoProgress;
	/**
	 * Content URI of the camera output row inserted by launchCamera; fillFromProfile also
	 * overwrites it with the profile photo URI. onActivityResult queries it after a capture, so it
	 * must still be set when the camera returns.
	 */
	private Uri imageUri;

	/**
	 * Request codes for startActivityForResult; the cropping screen uses the literal 7894, and the
	 * permission requests use the literals 3 and 4, so none of these codes overlap.
	 */
	private final int galleryRequestCode = 1, cameraRequestCode = 2;
	private final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private final String[] cameraPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
	/**
	 * Stays null if building the detector throws in setupViews; loadFacebookPhoto checks for that
	 * before using it.
	 */
	private com.google.android.gms.vision.face.FaceDetector faceDetector;

	/**
	 * Compared case-insensitively against each newly added chip to reject repeats, and cleared by
	 * validateInput once the form passes the name checks.
	 */
	private ArrayList<String> hashtags = new ArrayList<>();
	/**
	 * Set by the chip listeners when a repeat tag is rejected; validateInput reads it, fails the
	 * submit once, and resets it to false.
	 */
	private boolean duplicateTagFound = false;

	/**
	 * Counts Graph picture requests for this fragment instance and is never reset, which caps
	 * loadFacebookPhoto at three tries in total.
	 */
	private int facebookPhotoAttempts;

	/**
	 * Holds the spinner's current item text, written only by salutationListener and forwarded to
	 * the preview screen; it stays null until the spinner reports a selection.
	 */
	private String salutation;

	// values to fill up card
	private String firstName = "", lastName = "", userId = "", profileLink = "", gender = "", email = "";
	/**
	 * Passed through unchanged from the "verified" argument to the preview bundle.
	 */
	private boolean isVerified = false;

	/**
	 * Records which name field last lost focus: 1 first, 2 middle, 3 last. The validateName
	 * callback reads it when the response arrives, not when the request was sent, to choose which
	 * error views to update.
	 */
	private int focusedField = 0;
	/**
	 * Gate checked first by validateInput; set only once a photo has been shown and saved by one
	 * of the three photo paths.
	 */
	private boolean photoSelected = false;

    /**
     * The loader delivers the device profile here; all handling is delegated to fillFromProfile.
     */
    @Override
    public void onLoadFinished(Loader loader, AccountUtils.UserProfile data) {
        fillFromProfile(loader, data);
    }

	/**
	 * Inflates the layout and reads the incoming arguments before setupViews, because setupViews
	 * decides between prefilling from arguments and loading the device profile by checking whether
	 * arguments exist. A missing key reads as null, not the "" the fields start with.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_create_your_card, container, false);
		if(getActivity() != null){
			app = (MyApplication) getActivity().getApplicationContext();
			prefs = getActivity().getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
		}

		// Keys expected from the caller: first_name, last_name, gender, id (the social user id
		// used for the picture URL), email, link and verified.
		if(getArguments() != null){
			firstName = getArguments().getString("first_name");
			lastName = getArguments().getString("last_name");
			gender = getArguments().getString("gender");
			userId = getArguments().getString("id");
			email = getArguments().getString("email");
			profileLink = getArguments().getString("link");
			isVerified = getArguments().getBoolean("verified");
		}

		setupViews();
		return rootView;
	}

	/**
	 * Binds views, configures input filters and the face detector, wires listeners, then fills the
	 * form. The host activity is cast to ActivityAddPersonalCard, so this fragment only works
	 * inside that activity.
	 */
	private void setupViews(){
		if(getActivity()!=null){
			((ActivityAddPersonalCard)getActivity()).showTitle(getString(R.string.add_details));
		}

		// show views needed in this fragment
		getActivity().findViewById(R.id.imageview_back).setVisibility(View.VISIBLE);

		// hide views not needed in this fragment
		getActivity().findViewById(R.id.view_bottom_bg).setVisibility(View.GONE);
		// These host-activity views belong to other steps and are hidden for this screen; the back
		// arrow is shown.
		getActivity().findViewById(R.id.relative_bottom).setVisibility(View.GONE);
		getActivity().findViewById(R.id.imageview_edit).setVisibility(View.GONE);

		mainScroll = rootView.findViewById(R.id.scrollview_main);
		userImage = rootView.findViewById(R.id.imageview_userinfo_pic);
		nameExpandButton = rootView.findViewById(R.id.imageview_name_expand);
		salutationSpinner = rootView.findViewById(R.id.spinner_userinfo_salutation);
		firstNameInput = rootView.findViewById(R.id.edittext_userinfo_fname);
		lastNameInput = rootView.findViewById(R.id.edittext_userinfo_lname);
		middleNameInput = rootView.findViewById(R.id.edittext_userinfo_mname);
		suffixInput = rootView.findViewById(R.id.edittext_userinfo_namesuffix);
		photoProgress = rootView.findViewById(R.id.progress_photo);
		// Each name part accepts only characters allowed by AppUtils.nameFilter, at most 25 of
		// them; onClick swaps the first-name filter when the fields are collapsed into one
		// full-name field and restores this one on expand.
		firstNameInput.setFilters(new InputFilter[]{AppUtils.nameFilter, new InputFilter.LengthFilter(25)});
		lastNameInput.setFilters(new InputFilter[]{AppUtils.nameFilter, new InputFilter.LengthFilter(25)});
		middleNameInput.setFilters(new InputFilter[]{AppUtils.nameFilter, new InputFilter.LengthFilter(25)});
		suffixInput.setFilters(new InputFilter[]{AppUtils.nameFilter, new InputFilter.LengthFilter(25)});
		firstNameError = rootView.findViewById(R.id.error_fname);
		middleNameError = rootView.findViewById(R.id.error_mname);
		lastNameError = rootView.findViewById(R.id.error_lname);
		imageError = rootView.findViewById(R.id.error_image);
		hashtagError = rootView.findViewById(R.id.error_hashtag);

		// The salutation spinner reuses CountryArrayAdapter with the personal_salutation array;
		// code elsewhere selects positions 0, 1 and 2 by index, so the array order matters.
		CountryArrayAdapter salutationAdapter = new CountryArrayAdapter(getActivity(), getResources().getStringArray(R.array.personal_salutation));
		salutationSpinner.setAdapter(salutationAdapter);
		salutationSpinner.setSelection(0);
		hashtagInput = rootView.findViewById(R.id.hashtagCompletionView);
		hashtagInput.getChipsAdapter().setPrefix("#");

		photoCardView = rootView.findViewById(R.id.personal_photo_cardview);

		// Tracking is disabled because the detector only ever sees single still bitmaps. Any
		// failure while building it is swallowed, leaving faceDetector null.
		try {
			faceDetector = new com.google.android.gms.vision.face.FaceDetector.Builder(getActivity())
					.setTrackingEnabled(false)
					.setLandmarkType(1)
					.setClassificationType(1)
					.build();
		} catch (Exception ex){
			ex.printStackTrace();
		}

		bindListeners();

		// With arguments the form is prefilled from them; without, a cached thumbnail from an
		// earlier pass is shown and the device profile is tried.
		if(getArguments()!=null){
			prefillFields();
		} else {
			// ConstantCodes.userPhotoThumb is static, so a photo chosen earlier in the process
			// survives recreation of this fragment.
			if(ConstantCodes.userPhotoThumb!=null){
				userImage.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
			}
			loadProfileIfPermitted();
		}
	}

	/**
	 * Copies name arguments into the inputs after stripping accents and disallowed characters,
	 * maps gender onto the spinner, and picks the photo source. Any exception is logged and ends
	 * the prefill early.
	 */
	private void prefillFields(){
		try {
			if(!TextUtils.isEmpty(firstName)) {
				// NFD splits accented letters into a base letter plus a combining mark, and the
				// regex then drops the mark along with everything except ASCII letters,
				// apostrophe, dot and space: "José" becomes "Jose", and "Zoë-Ann" becomes
				// "ZoeAnn". If nothing survives, the field stays empty.
				String first = Normalizer.normalize(firstName, Normalizer.Form.NFD).replaceAll("[^a-zA-Z'. ]", "");
				if(!TextUtils.isEmpty(first)&&first.length()>0){
					firstNameInput.setText(first);
					firstNameInput.setSelection(first.length());
				}
			}

			if(!TextUtils.isEmpty(lastName)) {
				String last = Normalizer.normalize(lastName, Normalizer.Form.NFD).replaceAll("[^a-zA-Z'. ]", "");
				if(!TextUtils.isEmpty(last)&&last.length()>0){
					lastNameInput.setText(last);
					lastNameInput.setSelection(last.length());
				}
			}

			// With no name in the arguments, the device profile is the only remaining source for
			// names.
			if(TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)){
				loadProfileIfPermitted();
			}

			// "female" selects position 2 and any other non-empty gender selects position 0. These
			// match the "ms" and "mr" positions used in fillFromProfile.
			if(!TextUtils.isEmpty(gender)) {
				if (gender.equalsIgnoreCase("female"))
					salutationSpinner.setSelection(2);
				else salutationSpinner.setSelection(0);
			}

			// The social picture is fetched only when no thumbnail is cached yet and a user id
			// exists. Otherwise the cached thumbnail is shown; if it is null, the call is still
			// made with null.
			if (ConstantCodes.userPhotoThumb == null && !TextUtils.isEmpty(userId)) {
				loadFacebookPhoto();
			} else {
				userImage.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
				loadProfileIfPermitted();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Last bitmap delivered by the social picture request; it is also copied into
	 * ConstantCodes.userPhotoThumb.
	 */
	Bitmap photo;

	/**
	 * Loads the user's large social picture with Glide as a bitmap, retrying on failure while
	 * fewer than three attempts have been made. On success it runs face detection and then follows
	 * the shared photo-save sequence with the "from social image" flag set true.
	 */
	private void loadFacebookPhoto(){
		String imagePath = "https://graph.facebook.com/" + userId + "/picture?type=large";
		// This URL, without the size parameter, is what gets stored under pref_user_fb_image_path;
		// only the requested image uses type=large.
		final String originalImagePath = "https://graph.facebook.com/" + userId + "/picture?";
		// Incremented before the request starts, so the retry test in onLoadFailed sees the count
		// including the current try: attempts 1 and 2 retry on failure, and attempt 3 stops.
		facebookPhotoAttempts++;
		RequestOptions requestOptions = new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.placeholder(R.drawable.profile_photo)
				.error(R.drawable.profile_photo)
				.centerCrop();

		// If the fragment is detached when called, including from a retry, nothing is requested
		// and the counter still advances.
		if (getActivity() != null && isAdded()) {
			Glide.with(getActivity())
					.asBitmap()
					.load(imagePath)
					.apply(requestOptions)
					.into(new SimpleTarget<Bitmap>() {
						@Override
						public void onLoadStarted(Drawable placeholder) {
							super.onLoadStarted(placeholder);
							photoProgress.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadFailed(Drawable errorDrawable) {
							super.onLoadFailed(errorDrawable);
							photoProgress.setVisibility(View.GONE);
							// The retry is a fresh call to this method, which builds a new Glide
							// request and target.
							if(facebookPhotoAttempts < 3)
								loadFacebookPhoto();
						}

						@Override
						public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
							// Glide can deliver after the user has left the screen; the result is
							// dropped then, because the steps below need the activity and its
							// preferences.
							if (getActivity() == null || !isAdded()) {
								return;
							}

							photo = resource;
							// A copy of the photo is drawn into a new bitmap of the same size and
							// config and handed to the detector. Zero faces or more than one face
							// produce a warning snackbar, but the photo is accepted either way.
							if(faceDetector != null && faceDetector.isOperational()){
								Bitmap editedBitmap = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), photo.getConfig());
								Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
								paint.setColor(Color.rgb(255, 61, 61));
								paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
								paint.setStyle(Paint.Style.STROKE);
								Canvas canvas = new Canvas(editedBitmap);
								canvas.drawBitmap(photo, 0f, 0f, paint);
								com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(editedBitmap).build();
								SparseArray<com.google.android.gms.vision.face.Face> faces = faceDetector.detect(frame);
								// A count of exactly one shows nothing; only the zero and many
								// cases are reported.
								if(faces != null) {
									if (faces.size() == 0) {
										AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString((R.string.message_no_face_detected)), false);
									} else if(faces.size() > 1){
										AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString((R.string.message_more_than_one_face_detected)), false);
									}
								}
							}

							// The circular version is only for display; the square original is
							// what gets cached and saved.
							userImage.setImageBitmap(AppUtils.toCircleBitmap(photo));
							ConstantCodes.userPhotoThumb = photo;
							// saveProfileImage returns the directory, not the file, so
							// "profile.jpg" is appended here to name the file it just wrote.
							String imagePath = saveProfileImage(photo);
							File imageFile = new File(imagePath, "profile.jpg");
							ConstantCodes.cacheFile = imageFile;
							imageError.setVisibility(View.INVISIBLE);
							photoSelected = true;
							photoProgress.setVisibility(View.GONE);

							// Each preference is applied in its own edit; the personal token is
							// removed and then rewritten, so a new token replaces it on every new
							// photo.
							String imageFilePath = ConstantCodes.cacheFile.getPath();
							prefs.edit().putString(getActivity().getString(R.string.pref_user_image_path), imageFilePath).apply();
							// This flag is true only on the social path; the profile and cropping
							// paths write false and clear the social URL.
							prefs.edit().putBoolean(getActivity().getString(R.string.pref_is_from_fb_image), true).apply();
							prefs.edit().putString(getActivity().getString(R.string.pref_user_fb_image_path), originalImagePath).apply();
							prefs.edit().putString(getActivity().getString(R.string.pref_reg_temp_image), ConstantCodes.cacheFile.getAbsolutePath()).apply();
							prefs.edit().remove(getActivity().getString(R.string.pref_user_image_personal_token)).apply();
							// Token format is the stored device id, an underscore, then the local
							// time as yyyyMMdd_HHmmss. With no stored id it starts with the bare
							// underscore.
							String personalToken = prefs.getString(getString(R.string.pref_device_id), "") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
							prefs.edit().putString(getActivity().getString(R.string.pref_user_image_personal_token), personalToken).apply();

							// The upload service is started only when its static uploadPending
							// flag is false, so a photo chosen during a running upload is not
							// queued here.
							if(!IntentServiceUserImageUpload.uploadPending) {
								Intent intentUploadImage = new Intent(getContext(), IntentServiceUserImageUpload.class);
								getActivity().startService(intentUploadImage);
							}
						}
					});
		}
	}

	/**
	 * Wires clicks, text watchers, focus-loss validation and chip listeners. Focus is requested on
	 * the first-name input first, so later focus moves trigger its validation.
	 */
	private void bindListeners(){
		rootView.findViewById(R.id.btn_next).setOnClickListener(this);
		userImage.setOnClickListener(this);
		nameExpandButton.setOnClickListener(this);

		//validate first name
		firstNameInput.requestFocus();
		// These watchers only clear locally set errors; see firstNameWatcher and lastNameWatcher.
		firstNameInput.addTextChangedListener(firstNameWatcher);
		lastNameInput.addTextChangedListener(lastNameWatcher);
		salutationSpinner.setOnItemSelectedListener(salutationListener);

		// validate name fields
		firstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Validation runs on focus loss, and focusedField is set before the request so the
			// response updates the first-name views.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					focusedField = 1;
					validateName(firstNameInput);
				}
			}
		});

		// Same as the first-name listener, with focusedField 3 for the last-name views.
		lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					focusedField = 3;
					validateName(lastNameInput);
				}
			}
		});

		// Middle names are optional. One character just clears any error, two or more are sent for
		// server validation, and an empty field leaves the error views untouched.
		middleNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					focusedField = 2;
					if(middleNameInput.getText().toString().length()>1){
						validateName(middleNameInput);
					} else if(middleNameInput.getText().toString().length()==1){
						middleNameError.setVisibility(View.INVISIBLE);
						middleNameError.setText("");
						rootView.findViewById(R.id.imageview_error_mname).setVisibility(View.GONE);
					}
				}
			}
		});

		// Enforces unique tags and the 30-chip cap as chips are added and removed.
		hashtagInput.addChipsListener(new ChipsInput.ChipsListener() {
			@Override
			public void onChipAdded(com.pchmn.materialchips.model.Chip chip, int newSize) {

				hashtagError.setVisibility(View.GONE);
				// Match ignores case, so "#Travel" is rejected when "#travel" is in the list. The
				// chip is removed and the method returns before the cap check.
				for (String tag : hashtags) {

					if (tag.equalsIgnoreCase(chip.getLabel())) {
						AppUtils.showSnackBar((AppCompatActivity) getActivity(),getString(R.string.message_duplicate_tags, chip.getLabel()), false);
						duplicateTagFound = true;
						hashtagInput.getChipsAdapter().removeChip(chip);
						return;
					}

				}

				// On reaching exactly 30 chips the typing field is disabled, so a 31st cannot be
				// typed; removal below 30 re-enables it.
				if (newSize == 30) {
					hashtagInput.getChipsAdapter().getEditText().setEnabled(false);
					hashtagError.setVisibility(View.VISIBLE);
					hashtagError.setText(getString(R.string.invalid_max_hashtag));
				}

			}

			@Override
			public void onChipRemoved(com.pchmn.materialchips.model.Chip chip, int newSize) {

				// Re-enables typing once below the cap and resets the error text to the generic
				// hashtag message while hiding it.
				if (newSize < 30) {
					hashtagInput.getChipsAdapter().getEditText().setEnabled(true);
					hashtagError.setVisibility(View.GONE);
					hashtagError.setText(getString(R.string.invalid_hashtag_error));
				}
			}

			@Override
			public void onTextChanged(CharSequence text) {

			}

			// Called by the chips library for a repeated chip; the typed text is cleared and the
			// flag makes the next submit fail once.
			@Override
			public void onDuplicateChip(CharSequence text) {
				AppUtils.showSnackBar(mainScroll, getString(R.string.message_duplicate_tags, text));
				duplicateTagFound = true;
				hashtagInput.getChipsAdapter().getEditText().setText("");
			}

		});

	}

	/**
	 * Handles the photo tap, the expand/collapse toggle for the name fields, and the Next button.
	 */
	@Override
	public void onClick(View v ) {

		switch (v.getId()) {

			case R.id.imageview_userinfo_pic:
				showImagePicker();
				break;

			case R.id.imageview_name_expand:
				// Visible last name means expanded; this branch collapses the form into one
				// full-name field by joining the parts. First "Anna", middle "May", last "Lee",
				// suffix "Jr" becomes "Anna May Lee (Jr)"; the trim removes the trailing space
				// left when no suffix follows.
				if (lastNameInput.getVisibility() == View.VISIBLE) {
					firstNameInput.setHint(getString(R.string.text_full_name));
					middleNameError.setVisibility(View.INVISIBLE);
					lastNameError.setVisibility(View.INVISIBLE);
					rootView.findViewById(R.id.imageview_error_mname).setVisibility(View.GONE);
					rootView.findViewById(R.id.imageview_error_lname).setVisibility(View.GONE);
					lastNameInput.setVisibility(View.GONE);
					middleNameInput.setVisibility(View.GONE);
					suffixInput.setVisibility(View.GONE);
					nameExpandButton.setRotation(0f);
					// The collapsed field uses AppUtils.addressFilter with a 104-character limit
					// instead of the 25-character name filter. The filter is swapped before
					// setText, so the joined text is checked against the new filter.
					firstNameInput.setFilters(new InputFilter[]{AppUtils.addressFilter, new InputFilter.LengthFilter(104)});
					String fName = "";
					if(!TextUtils.isEmpty(firstNameInput.getText().toString())){
						fName = firstNameInput.getText().toString() + " ";
					}
					if(!TextUtils.isEmpty(middleNameInput.getText().toString())){
						fName = fName + middleNameInput.getText().toString() + " ";
					}
					if(!TextUtils.isEmpty(lastNameInput.getText().toString())){
						fName = fName + lastNameInput.getText().toString() + " ";
					}
					if(!TextUtils.isEmpty(suffixInput.getText().toString())){
						fName = fName + "(" + suffixInput.getText().toString() + ")";
					}
					firstNameInput.setText(fName.trim());
					firstNameInput.setSelection(firstNameInput.getText().toString().length());
				} else {
					// Expanding re-shows any error whose text is still set, since collapsing only
					// hid them.
					if(!TextUtils.isEmpty(firstNameError.getText().toString().trim())){
						firstNameError.setVisibility(View.VISIBLE);
					}
					if(!TextUtils.isEmpty(lastNameError.getText().toString().trim())){
						lastNameError.setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.imageview_error_lname).setVisibility(View.VISIBLE);
					}
					if(!TextUtils.isEmpty(middleNameError.getText().toString().trim())){
						middleNameError.setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.imageview_error_mname).setVisibility(View.VISIBLE);
					}
					firstNameInput.setHint(getString(R.string.text_firstname));
					firstNameInput.setFilters(new InputFilter[]{AppUtils.nameFilter, new InputFilter.LengthFilter(25)});
					lastNameInput.setVisibility(View.VISIBLE);
					middleNameInput.setVisibility(View.VISIBLE);
					suffixInput.setVisibility(View.VISIBLE);
					nameExpandButton.setRotation(180f);

					// AppUtils.splitName parses the full-name text into GivenName, MiddleName,
					// FamilyName and Suffix. Any failure leaves the fields as they were, apart
					// from the restored first-name filter.
					try {
						HashMap<String, String> nameMap = AppUtils.splitName(firstNameInput.getText().toString().trim());
						firstNameInput.setText(nameMap.get("GivenName"));
						firstNameInput.setSelection(firstNameInput.getText().toString().length());
						middleNameInput.setText(nameMap.get("MiddleName"));
						middleNameInput.setSelection(middleNameInput.getText().toString().length());
						lastNameInput.setText(nameMap.get("FamilyName"));
						lastNameInput.setSelection(lastNameInput.getText().toString().length());
						suffixInput.setText(nameMap.get("Suffix"));
						suffixInput.setSelection(suffixInput.getText().toString().length());
					} catch (Exception ex){
						ex.printStackTrace();
					}


				}
				break;

			// Next hides the keyboard, validates, and on success opens the preview 50 ms later.
			// The post is dropped if the fragment has lost its activity by then.
			case R.id.btn_next:
				AppUtils.hideKeyboard(getActivity());

				if (validateInput()) {
					// The Handler is created on the click thread, so the Runnable runs on the main
					// thread with the views.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null)
								return;
							FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
							final Bundle bundle = new Bundle();
							String firstName, middleName, lastName, suffix;
							// In collapsed mode the name parts come from splitting the single
							// field again, matching how validateInput reads them.
							if(PersonalDetailsFragment.this.lastNameInput.getVisibility() == View.GONE){
								HashMap<String, String> nameMap = AppUtils.splitName(PersonalDetailsFragment.this.firstNameInput.getText().toString().trim());
								firstName = nameMap.get("GivenName");
								middleName = nameMap.get("MiddleName");
								lastName = nameMap.get("FamilyName");
								suffix = nameMap.get("Suffix");

							} else {
								firstName = PersonalDetailsFragment.this.firstNameInput.getText().toString();
								middleName = PersonalDetailsFragment.this.middleNameInput.getText().toString();
								lastName = PersonalDetailsFragment.this.lastNameInput.getText().toString();
								suffix = PersonalDetailsFragment.this.suffixInput.getText().toString();
							}
							bundle.putString("first_name", firstName);
							bundle.putString("last_name", lastName);
							bundle.putString("middle_name", middleName);
							bundle.putString("suffix", suffix);
							bundle.putString("salutation", salutation);
							bundle.putString("email", email);
							bundle.putString("link", profileLink);
							bundle.putBoolean("verified", isVerified);
							// Tags go out in two forms: a space-prefixed joined string and a JSON
							// array. Chips "#a" and "#b" give " #a #b" and ["#a","#b"].
							StringBuilder hashtags = new StringBuilder();
							JSONArray hashtagArray = new JSONArray();
							for (com.pchmn.materialchips.model.Chip chip : hashtagInput.getSelectedChipList()) {
								hashtags.append(" " + chip.getLabel());
								hashtagArray.put(chip.getLabel());
							}
							String hashtagString = hashtagArray.toString();

							bundle.putString("hashtag", hashtags.toString());
							bundle.putString("hashtag_json", hashtagString);

							PreviewCardFragment detailsFragment = new PreviewCardFragment();
							detailsFragment.setArguments(bundle);
							// The preview is added on top rather than replacing this fragment, and
							// back-stacked, so Back returns here with the inputs intact.
							transaction.add(R.id.container_framelayout, detailsFragment);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					}, 50);
				}
				break;

		}
	}

	/**
	 * Checks in order: photo, first name, last name, names differ, hashtag count. The first
	 * failure shows its error, clears the typed hashtag text and returns false. On success,
	 * pending hashtag text becomes a chip and a recorded duplicate makes this submit fail once.
	 */
	private boolean validateInput() {
		// Read before any check so the typed text can be added as a chip at the end; the "#"
		// matches the prefix set on the chips adapter.
		String hashtagText = "#" + hashtagInput.getChipsAdapter().getEditText().getText().toString();

		String firstName, lastName;

		// Apostrophes and dots are removed before the length checks, so "O'B" counts as "OB" (2
		// letters, passes) while "J." counts as "J" (fails).
		if(PersonalDetailsFragment.this.lastNameInput.getVisibility() == View.GONE){
			HashMap<String, String> nameMap = AppUtils.splitName(PersonalDetailsFragment.this.firstNameInput.getText().toString().trim());
			firstName = nameMap.get("GivenName").trim().replace("'", "").replace(".", "");
			lastName = nameMap.get("FamilyName").trim().replace("'", "").replace(".", "");

		} else {
			firstName = PersonalDetailsFragment.this.firstNameInput.getText().toString().trim().replace("'", "").replace(".", "");
			lastName = PersonalDetailsFragment.this.lastNameInput.getText().toString().trim().replace("'", "").replace(".", "");
		}

		// Scrolls the photo card into view by asking its parent to focus it, then shows the photo
		// error.
		if(!photoSelected) {
			photoCardView.getParent().requestChildFocus(photoCardView, photoCardView);
			imageError.setVisibility(View.VISIBLE);
			imageError.setText(getString(R.string.error_select_profile_pic));
			hashtagInput.getChipsAdapter().getEditText().setText("");
			return false;
		}

		if (TextUtils.isEmpty(firstName) || firstName.length() < 2) {
			firstNameInput.getParent().requestChildFocus(firstNameInput, firstNameInput);
			firstNameError.setVisibility(View.VISIBLE);
			firstNameError.setText(getString(R.string.invalid_firstname));
			hashtagInput.getChipsAdapter().getEditText().setText("");
			rootView.findViewById(R.id.imageview_error_fname).setVisibility(View.VISIBLE);
			return false;
		}

		// When collapsed, the form is expanded with a programmatic click so the last-name error is
		// visible. Any first-name error is cleared, since only one error is shown at a time.
		if (TextUtils.isEmpty(lastName) || lastName.length() < 2) {
			if(PersonalDetailsFragment.this.lastNameInput.getVisibility() == View.GONE){
				nameExpandButton.performClick();
			}
			lastNameInput.getParent().requestChildFocus(lastNameInput, lastNameInput);
			firstNameError.setVisibility(View.INVISIBLE);
			firstNameError.setText("");
			rootView.findViewById(R.id.imageview_error_fname).setVisibility(View.GONE);
			lastNameError.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.imageview_error_lname).setVisibility(View.GONE);
			lastNameError.setText(getString(R.string.invalid_lastname));
			hashtagInput.getChipsAdapter().getEditText().setText("");
			return false;
		}

		// Comparison ignores case and runs after the stripping above, so "Ann" and "ann." count as
		// the same name.
		if(firstName.equalsIgnoreCase(lastName)){
			if(PersonalDetailsFragment.this.lastNameInput.getVisibility() == View.GONE){
				nameExpandButton.performClick();
			}
			lastNameInput.getParent().requestChildFocus(lastNameInput, lastNameInput);
			firstNameError.setVisibility(View.INVISIBLE);
			firstNameError.setText("");
			rootView.findViewById(R.id.imageview_error_fname).setVisibility(View.GONE);
			lastNameError.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.imageview_error_lname).setVisibility(View.GONE);
			lastNameError.setText(getString(R.string.firstname_lastname_same_error));
			hashtagInput.getChipsAdapter().getEditText().setText("");
			return false;
		}
		// The add listener disables typing at 30 chips, so this catches counts above 30 that
		// arrive without typing.
		if (hashtagInput.getSelectedChipList().size() > 30) {
			hashtagError.setText(getString(R.string.invalid_max_hashtag));
			hashtagError.setVisibility(View.VISIBLE);
			firstNameError.setVisibility(View.INVISIBLE);
			firstNameError.setText("");
			lastNameError.setVisibility(View.INVISIBLE);
			lastNameError.setText("");
			imageError.setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.imageview_error_fname).setVisibility(View.GONE);
			rootView.findViewById(R.id.imageview_error_lname).setVisibility(View.GONE);
			hashtagInput.getChipsAdapter().getEditText().setText("");
			return false;

		} else {
			rootView.findViewById(R.id.imageview_error_fname).setVisibility(View.GONE);
			rootView.findViewById(R.id.imageview_error_lname).setVisibility(View.GONE);
			rootView.findViewById(R.id.imageview_error_mname).setVisibility(View.GONE);
			firstNameError.setVisibility(View.INVISIBLE);
			firstNameError.setText("");
			lastNameError.setVisibility(View.INVISIBLE);
			lastNameError.setText("");
			imageError.setVisibility(View.INVISIBLE);
			hashtagError.setVisibility(View.GONE);
			// Leftover text in the chip editor is turned into a chip so it is not lost;
			// whitespace-only text is ignored.
			if (!TextUtils.isEmpty(hashtagInput.getChipsAdapter().getEditText().getText().toString().trim())) {
				hashtagInput.addChip(hashtagText);
			}

			// Clears the duplicate-check list that onChipAdded compares against.
			hashtags.clear();

			// A duplicate seen since the last submit fails this one and resets the flag, so the
			// next tap on Next can pass.
			if (duplicateTagFound) {
				hashtagInput.getChipsAdapter().getEditText().setText("");
				duplicateTagFound = false;
				return false;
			}
			return true;
		}
	}


	/**
	 * Asks the server whether the given field's text is an acceptable name. It is skipped without
	 * network, and failures are ignored, leaving the current error state as it is.
	 */
	private void validateName(EditText editText){
		if(app.isNetworkAvailable()) {
			String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
			// Sends the stored device id, the action "validatename", the lowercased name JSON from
			// buildNameJson and a fixed version string.
			Call<StatusResponse2> getResponse = app.getApiService().validateNames(deviceId, "validatename", buildNameJson(editText.getText().toString()), "1.0.6");
			getResponse.enqueue(new retrofit2.Callback<StatusResponse2>() {
				@Override
				public void onResponse(Call<StatusResponse2> call, Response<StatusResponse2> response) {
					StatusResponse2 statusResponse = response.body();
					// Non-2xx responses and empty bodies leave the error views unchanged.
					if(statusResponse != null && response.isSuccessful() && response.body()!=null){
						if(!TextUtils.isEmpty(statusResponse.getResultFlag()) && statusResponse.getResultFlag().equals("1")){
							// A result flag of "1" accepts the name, and the error is cleared only
							// if the field now holds two or more characters. Any other flag shows
							// the "inappropriate" message for whichever field focusedField names
							// at response time.
							if(focusedField==1 && firstNameInput.getText().toString().length()>1) {
								rootView.findViewById(R.id.imageview_error_fname).setVisibility(View.GONE);
								firstNameError.setVisibility(View.INVISIBLE);
								firstNameError.setText("");
							}
							else if(focusedField==3 && lastNameInput.getText().toString().length()>1) {
								lastNameError.setVisibility(View.INVISIBLE);
								lastNameError.setText("");
								rootView.findViewById(R.id.imageview_error_lname).setVisibility(View.GONE);
							}
							else if(focusedField==2 && middleNameInput.getText().toString().length()>1) {
								middleNameError.setVisibility(View.INVISIBLE);
								middleNameError.setText("");
								rootView.findViewById(R.id.imageview_error_mname).setVisibility(View.GONE);
							}
						} else {
							if(focusedField==1) {
								rootView.findViewById(R.id.imageview_error_fname).setVisibility(View.VISIBLE);
								firstNameError.setVisibility(View.VISIBLE);
								firstNameError.setText("Your first name seems inappropriate. Would you like you edit it?");
							}
							else if(focusedField==3) {
								rootView.findViewById(R.id.imageview_error_lname).setVisibility(View.VISIBLE);
								lastNameError.setVisibility(View.VISIBLE);
								lastNameError.setText("Your last name seems inappropriate. Would you like you edit it?");
							}
							else if(focusedField==2) {
								rootView.findViewById(R.id.imageview_error_mname).setVisibility(View.VISIBLE);
								middleNameError.setVisibility(View.VISIBLE);
								middleNameError.setText("Your middle name seems inappropriate. Would you like you edit it?");
							}
						}
					}
				}

				// Network failures are ignored, so the field keeps whatever error state it had.
				@Override
				public void onFailure(Call<StatusResponse2> call, Throwable t) {
				}
			});
		}
	}

	/**
	 * Builds {"name": <lowercased name>, "type": "name"}; a JSONException is logged and whatever
	 * was built so far is sent.
	 */
	private String buildNameJson(String name){
		JSONObject json = new JSONObject();
		try {
			json.put("name", name.toLowerCase());
			json.put("type", "name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * Without READ_CONTACTS the profile is never loaded and no permission is requested here.
	 */
	private void loadProfileIfPermitted() {
		if(getActivity() == null)
			return;

		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			startProfileLoader();
		}
	}
	/**
	 * Uses loader id 0 with empty args; initLoader reuses an existing loader with that id instead
	 * of starting a second one.
	 */
	private void startProfileLoader() {
		if(getActivity()!=null){
			getActivity().getSupportLoaderManager().initLoader(0, Bundle.EMPTY, this);
		}
	}

	/**
	 * Loader 0 is destroyed on pause, so no profile result is delivered while the fragment is
	 * paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(getActivity()!=null){
			getActivity().getSupportLoaderManager().destroyLoader(0);
		}
	}

	/**
	 * Only one loader id is used, so every request gets a ProfileLoader.
	 */
	@Override
	public Loader<AccountUtils.UserProfile> onCreateLoader(int id, Bundle args) {
		return new ProfileLoader(getActivity());
	}

	// onLoadFinished
	public void fillFromProfile(Loader<AccountUtils.UserProfile> loader, AccountUtils.UserProfile data) {
		// Fills blank name fields from the first contact name in the device profile, then handles
		// the profile photo. The photo is used only when no thumbnail is cached and no social user
		// id exists; it goes through the same save, preference and upload steps as the other photo
		// paths.
		if(getActivity() == null || !isAdded()){
			return;
		}

		try {
			List<AccountUtils.ContactName> name = data.getContactNames();
			// Names are filled only when both name arguments were empty, so argument values are
			// never overwritten.
			if(TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && name != null && name.size() > 0){
				AccountUtils.ContactName contactName = name.get(0);

				// set first name
				if(!TextUtils.isEmpty(contactName.givenName)) {
					firstNameInput.setText(Normalizer.normalize(contactName.givenName, Normalizer.Form.NFD).replaceAll("[^a-zA-Z'. ]", ""));
					firstNameInput.setSelection(firstNameInput.getText().toString().length());
				}

				// set middle name
				if(!TextUtils.isEmpty(contactName.middleName)) {
					middleNameInput.setText(Normalizer.normalize(contactName.middleName, Normalizer.Form.NFD).replaceAll("[^a-zA-Z'. ]", ""));
					middleNameInput.setSelection(middleNameInput.getText().toString().length());
				}

				// set last name
				if(!TextUtils.isEmpty(contactName.familyName)) {
					lastNameInput.setText(Normalizer.normalize(contactName.familyName, Normalizer.Form.NFD).replaceAll("[^a-zA-Z'. ]", ""));
					lastNameInput.setSelection(lastNameInput.getText().toString().length());
				}

				// set suffix
				if(!TextUtils.isEmpty(contactName.suffix)){
					suffixInput.setText(Normalizer.normalize(contactName.suffix, Normalizer.Form.NFD).replaceAll("[^a-zA-Z0-9 ]", ""));
					suffixInput.setSelection(suffixInput.getText().toString().length());
				}

				// set prefix (Salutation)
				if(!TextUtils.isEmpty(contactName.displayName)) {
					// The display name is reduced to lowercase letters only, and the salutation is
					// set only if the result is exactly "mr", "mrs" or "ms" (positions 0, 1, 2). A
					// name like "Dr. Lee" becomes "drlee" and leaves the spinner unchanged.
					String prefixText = Normalizer.normalize(contactName.displayName, Normalizer.Form.NFD).replaceAll("[^a-zA-Z]", "").trim().toLowerCase();
					if (prefixText.equalsIgnoreCase("mr")) {
						salutationSpinner.setSelection(0);
					} else if (prefixText.equalsIgnoreCase("mrs")) {
						salutationSpinner.setSelection(1);
					} else if (prefixText.equalsIgnoreCase("ms")) {
						salutationSpinner.setSelection(2);
					}
				}

			}
		} catch (Exception ex){
			ex.printStackTrace();
		}

		// Profile photos are used only without a social user id, leaving the social picture path
		// in charge when an id exists.
		if (ConstantCodes.userPhotoThumb == null && TextUtils.isEmpty(userId) && data.getPhotoUri() != null) {
			imageUri = data.getPhotoUri();
			try {
				ConstantCodes.userPhotoThumb = AccountUtils.loadPhoto(getActivity(), imageUri);
				imageError.setVisibility(View.INVISIBLE);
				photoSelected = true;
				userImage.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
				// Detection runs on the circle-cropped bitmap, the same image shown in userImage.
				detectFaces(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
				String imagePath = saveProfileImage(ConstantCodes.userPhotoThumb);
				File imageFile = new File(imagePath, "profile.jpg");
				ConstantCodes.cacheFile = imageFile;
				String imageFilePath = ConstantCodes.cacheFile.getPath();

				prefs.edit().putString(getActivity().getString(R.string.pref_user_image_path), imageFilePath).apply();
				prefs.edit().putBoolean(getActivity().getString(R.string.pref_is_from_fb_image), false).apply();
				prefs.edit().putString(getActivity().getString(R.string.pref_user_fb_image_path), "").apply();
				prefs.edit().putString(getActivity().getString(R.string.pref_reg_temp_image), ConstantCodes.cacheFile.getAbsolutePath()).apply();
				prefs.edit().remove(getActivity().getString(R.string.pref_user_image_personal_token)).apply();
				String personalToken = prefs.getString(getActivity().getString(R.string.pref_device_id), "") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				prefs.edit().putString(getActivity().getString(R.string.pref_user_image_personal_token), personalToken).apply();
				if(!IntentServiceUserImageUpload.uploadPending) {
					Intent intentUploadImage = new Intent(getActivity(), IntentServiceUserImageUpload.class);
					getActivity().startService(intentUploadImage);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else if (ConstantCodes.userPhotoThumb != null) {
			userImage.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
			detectFaces(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {

	}

	/**
	 * Offers Camera (index 0) or Gallery (index 1). Each choice checks its permissions, asks for
	 * missing ones on Android M and up, or launches directly.
	 */
	private void showImagePicker() {
		if (getActivity() == null || !isAdded()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.text_select_image));
		final ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(getActivity(), R.layout.dialog_singlechoice_selectimage);
		modeAdapter.add(getString(R.string.text_camera));
		modeAdapter.add(getString(R.string.text_gallery));
		builder.setNegativeButton(getString(R.string.message_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The adapter indices follow insertion order above, so "which" 0 is camera and 1 is
		// gallery.
		builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// Camera needs both storage and camera permissions; the request results come
					// back in onRequestPermissionsResult under code 3.
					if (hasMissingPermission(cameraPermissions)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestImagePermissions(true);
						}
					} else {
						try {
							launchCamera();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else if (which == 1) {
					if (hasMissingPermission(storagePermissions)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestImagePermissions(false);
						}
					} else {
						Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						boolean resolved = intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null;

						if (resolved) {
							startActivityForResult(intent, galleryRequestCode);
						} else {
							intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(Intent.createChooser(intent, "Choose an image"), galleryRequestCode);
						}
					}
				}
			}
		});

		builder.show();
	}

	/**
	 * Returns true as soon as any listed permission is not granted.
	 */
	private boolean hasMissingPermission(String... permissions) {
		boolean missing = false;
		// Below Android M, with no activity, or with a null list, nothing counts as missing, since
		// permissions there are granted at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
					missing = true;
					break;
				}
			}
		}
		return missing;
	}

	/**
	 * Inserts an empty media-store row to get a URI for the camera to write into, then starts the
	 * capture only if some app can handle it.
	 */
	private void launchCamera(){

		if(getActivity()!=null && isAdded()) {
			ContentValues contentValues = new ContentValues();
			// The title uses whole seconds since the epoch, so two captures within the same second
			// share a title.
			contentValues.put(MediaStore.Images.Media.TITLE, "lorraren_" + System.currentTimeMillis() / 1000 + ".jpg");

			imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			boolean resolved = intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null;
			if (resolved) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, cameraRequestCode);
			}
		}
	}

	/**
	 * Codes 3 and 4 match requestImagePermissions. On a grant, code 3 launches the camera and code
	 * 4 opens the gallery picker, with the same fallback chooser as showImagePicker.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			// storage and camera
			case 3: {
				// Only grantResults[0] is checked; for code 3 that is the storage entry, the first
				// permission requested.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						launchCamera();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			break;

			// storage only
			case 4: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if(getActivity()==null || !isAdded()){
						return;
					}
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					boolean resolved = intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null;
					if (resolved) {
						startActivityForResult(intent, galleryRequestCode);
					} else {
						intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						startActivityForResult(Intent.createChooser(intent, "Choose an image"), galleryRequestCode);
					}

				}
			}
			break;
		}
	}


	/**
	 * Turns camera and gallery results into a file path, sends it through ActivityImageCropping,
	 * and on the crop result runs the shared photo-save steps. Nothing happens once the fragment
	 * is detached.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(getActivity()==null || !isAdded()){
			return;
		}
		if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) {
			try {
				String path = null;
				String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
				// After a capture the image lives at imageUri; its DATA column gives the file
				// path.
				Cursor cursor = getActivity().getContentResolver().query(imageUri, projection, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(projection[0]);
					path = cursor.getString(columnIndex);
					cursor.close();
					// The path is left in ConstantCodes.userEmail before the cropping screen is
					// started under request code 7894.
					ConstantCodes.userEmail = path;
					Intent intent = new Intent(getActivity(), ActivityImageCropping.class);
					startActivityForResult(intent, 7894);
				} else {
					AppUtils.showSnackBar(mainScroll, getString(R.string.error_unable_to_choose));
				}

			} catch (Exception ex) {
				AppUtils.showSnackBar(mainScroll, getString(R.string.error_unable_to_choose));
			}
		} else if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				try {
					String path = null;
					Uri uri = data.getData();
					// URIs ending in "media" are rejected with a toast and no cropping.
					if(uri != null && uri.toString().endsWith("media")){
						AppUtils.showToast(getActivity(), "Couldn't load this photo. Please try again");
						return;
					}
					if (uri != null) {

						String[] projection = null;
						Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
						// With no cursor, as for some file URIs, the URI's own path is used;
						// otherwise the DATA column from a full-projection query is used.
						if (cursor == null) {
							path = uri.getPath();
						} else {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
							path = cursor.getString(columnIndex);
							cursor.close();
						}
						ConstantCodes.userEmail = path;
						Intent intent = new Intent(getActivity(), ActivityImageCropping.class);
						startActivityForResult(intent, 7894);
					} else {
						AppUtils.showToast(getActivity(), "Couldn't load this photo. Please try again");
					}

				} catch (Exception ex) {
					AppUtils.showSnackBar(mainScroll, getString(R.string.error_unable_to_choose));
				}
			} else {
				AppUtils.showSnackBar(mainScroll, getString(R.string.error_unable_to_choose));
			}
		} else if(requestCode == 7894 && resultCode == Activity.RESULT_OK){
			// result of the cropping screen
			try{
				// The crop result is read from ConstantCodes.userPhotoThumb, and faces are checked
				// on a same-size copy. As on the other paths, zero or several faces only warn.
				if(faceDetector.isOperational() && ConstantCodes.userPhotoThumb != null) {
					Bitmap editedBitmap = Bitmap.createBitmap(ConstantCodes.userPhotoThumb.getWidth(), ConstantCodes.userPhotoThumb.getHeight(), ConstantCodes.userPhotoThumb.getConfig());
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(Color.rgb(255, 61, 61));
					paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
					paint.setStyle(Paint.Style.STROKE);
					Canvas canvas = new Canvas(editedBitmap);
					canvas.drawBitmap(ConstantCodes.userPhotoThumb, 0f, 0f, paint);
				 	com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(editedBitmap).build();
					SparseArray<com.google.android.gms.vision.face.Face> faces = faceDetector.detect(frame);
					if (faces.size() == 0) {
						AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString((R.string.message_no_face_detected)), false);
					} else if(faces.size() > 1){
						AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString((R.string.message_more_than_one_face_detected)), false);
					}
				}

				// Marks the photo as chosen and repeats the save, preference and upload sequence,
				// with the social flag false and the social URL cleared.
				imageError.setVisibility(View.INVISIBLE);
				photoSelected = true;
				userImage.setImageBitmap(AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb));
				String imagePath = saveProfileImage(ConstantCodes.userPhotoThumb);
				File imageFile = new File(imagePath, "profile.jpg");
				ConstantCodes.cacheFile = imageFile;
				String imageFilePath = ConstantCodes.cacheFile.getPath();
				prefs.edit().putString(getActivity().getString(R.string.pref_user_image_path), imageFilePath).apply();
				prefs.edit().putBoolean(getActivity().getString(R.string.pref_is_from_fb_image), false).apply();
				prefs.edit().putString(getActivity().getString(R.string.pref_user_fb_image_path), "").apply();
				prefs.edit().putString(getActivity().getString(R.string.pref_reg_temp_image), ConstantCodes.cacheFile.getAbsolutePath()).apply();
				prefs.edit().remove(getActivity().getString(R.string.pref_user_image_personal_token)).apply();
				String personalToken = prefs.getString(getActivity().getString(R.string.pref_device_id), "") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				prefs.edit().putString(getActivity().getString(R.string.pref_user_image_personal_token), personalToken).apply();
				if(!IntentServiceUserImageUpload.uploadPending) {
					Intent intentUploadImage = new Intent(getContext(), IntentServiceUserImageUpload.class);
					getActivity().startService(intentUploadImage);
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the bitmap to the app-private "imageDir" directory as profile.jpg, overwriting any
	 * earlier file. It returns the directory path, which callers join with "profile.jpg".
	 */
	private String saveProfileImage(android.graphics.Bitmap imageBitmap) {
		ContextWrapper cw = new ContextWrapper(getActivity());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File mypath = new File(directory, "profile.jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mypath, false);
			// Scaling to a fixed 400x400 does not keep the aspect ratio, so a 800x600 photo is
			// stretched to a square. The JPEG is written at quality 80.
			android.graphics.Bitmap image = android.graphics.Bitmap.createScaledBitmap(imageBitmap, 400, 400, true);
			image.compress(ConstantCodes.jpegFormat, 80, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The directory path is returned even if writing failed, so callers cannot tell from it
		// whether the file exists.
		return directory.getAbsolutePath();
	}

	/**
	 * Requests camera and storage (code 3) or storage only (code 4) and shows a dialog pointing to
	 * the app's settings screen when the request is likely to be silently refused. If everything
	 * is already granted, the camera or gallery is launched directly.
	 */
	private void requestImagePermissions(boolean captureFlag) {
		if (getActivity() == null || !isAdded()) {
			return;
		}
		if (captureFlag) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				launchCamera();
			} else {
				// The dialog check below runs right after this request is issued, not after the
				// user answers.
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 3);
				// With no rationale to show, Android has either never asked or been told not to
				// ask again. The stored flag tells these apart: the first time it is only set, and
				// on later times the settings dialog is shown as well.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

					if (prefs.getBoolean(getActivity().getString(R.string.pref_permission_camera_storage), false)) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.message_permission_not_granted);
						builder.setMessage(R.string.message_permission_not_granted_message);
						builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
								startActivity(intent);
								dialog.cancel();
							}
						});

						builder.show();
					}

					// Set after the first such request, so the settings dialog can appear on the
					// next one.
					prefs.edit().putBoolean(getString(R.string.pref_permission_camera_storage), true).apply();
				}
			}
		} else {

			// Storage-only branch for the gallery, with the same first-time flag logic under
			// pref_permission_storage.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);

				if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					if (prefs.getBoolean(getString(R.string.pref_permission_storage), false)) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.message_permission_not_granted);
						builder.setMessage(R.string.message_permission_not_granted_message);
						builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
								startActivity(intent);
								dialog.cancel();
							}
						});

						builder.show();
					}

					prefs.edit().putBoolean(getString(R.string.pref_permission_storage), true).apply();

				}

			} else {
				// Permission is already present, so the gallery picker opens directly, falling
				// back to a chooser.
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				boolean resolved = false;
				if(getActivity()!=null) {
					resolved = intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null;
				}
				if (resolved) {
					startActivityForResult(intent, galleryRequestCode);
				} else {
					if(getActivity()!=null) {
						intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						startActivityForResult(Intent.createChooser(intent, "Choose an image"), galleryRequestCode);
					}
				}
			}
		}
	}

	/**
	 * Clears the first-name error while typing, but only when it is the local "invalid first name"
	 * text, so server errors stay until the next validation.
	 */
	private TextWatcher firstNameWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// More than one character is needed, matching the two-letter minimum in validateInput.
			if(firstNameInput.getText().toString().length()>1 && firstNameError.getText().toString().equalsIgnoreCase(getString(R.string.invalid_firstname))) {
				firstNameError.setVisibility(View.INVISIBLE);
				firstNameError.setText("");
				rootView.findViewById(R.id.imageview_error_fname).setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	private TextWatcher lastNameWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Clears either local last-name error, too short or same as first name, once the field
			// has two or more characters.
			if(lastNameInput.getText().toString().length()>1 && (lastNameError.getText().toString().equalsIgnoreCase(getString(R.string.invalid_lastname)) || lastNameError.getText().toString().equalsIgnoreCase(getString(R.string.firstname_lastname_same_error)))) {
				lastNameError.setVisibility(View.INVISIBLE);
				lastNameError.setText("");
				rootView.findViewById(R.id.imageview_error_lname).setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Keeps salutation in step with the spinner, including the setSelection calls made during
	 * prefill.
	 */
	private AdapterView.OnItemSelectedListener salutationListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

			salutation = salutationSpinner.getSelectedItem().toString();

		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};

	/**
	 * Runs the detector on one bitmap and warns on zero or several faces. It does nothing if the
	 * detector is not operational or the bitmap is null.
	 */
	private void detectFaces(Bitmap originalImage){
		try {
			if (faceDetector.isOperational() && originalImage != null) {
				com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(originalImage).build();
				SparseArray<com.google.android.gms.vision.face.Face> faces = faceDetector.detect(frame);

				// A null result is treated as no result; only an actual count of zero or more than
				// one shows a message.
				if (faces != null && faces.size() == 0) {
					AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString((R.string.message_no_face_detected)), false);
				} else if (faces != null && faces.size() > 1) {
					AppUtils.showSnackBar((AppCompatActivity) getActivity(), app.getString((R.string.message_more_than_one_face_detected)), false);
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
	}
}
