/*
 * Creates or edits a personal business card from a form of company, designation, phone, email,
 * address, hashtag, social-link and portfolio rows. onCreate picks a mode from the intent extras
 * (edit, opened from search, from registration, or a plain new card). It then fills the form from
 * the local card database, preferences, the registration JSON or a profile restored from saved
 * state. Submit validates, collects the rows into JSON arrays and preview lists, and opens a
 * temporary preview; the network save starts only when doneReceiver gets its broadcast. Picked
 * images pass through static ConstantCodes fields, and portfolio attachments upload one at a time
 * through uploadNextAttachment and uploadCallback.
 */
package com.lorraren.mycards;
import android.content.res.ColorStateList;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.pchmn.materialchips.ChipsInput;
import com.lorraren.MyApplication;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.AuthResponse;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardInfoResponse;
import com.lorraren.pojo.CardListMessageResponse;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.ContactGroup;
import com.lorraren.pojo.ContactProfile;
import com.lorraren.pojo.ItemState;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.MessageOnlyResponse;
import com.lorraren.pojo.OtpIdResponse;
import com.lorraren.pojo.ShareTarget;
import com.lorraren.pojo.StatusResponse;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import org.json.JSONArray;
import retrofit2.Callback;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import com.lorraren.R;
import com.lorraren.activities.ActivityVerifyOTPNumber;
import com.lorraren.mapandaddress.ActivityAddressWithMap;
import com.lorraren.notifications.GetSystemNotification;
import com.lorraren.pojo.CardListResponse5;
import com.lorraren.pojo.MessageOnlyResponse2;
import com.lorraren.pojo.StatusResponse2;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.AppUtils;
import retrofit2.Call;
import retrofit2.Response;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorraren.carddetails.CardDao;
import com.lorraren.pojo.EmailCardInfo;
import com.lorraren.pojo.PojoPhone;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import com.lorraren.utils.PrefixEditText;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore.Images.ImageColumns;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.lorraren.activities.ActivityImageCropping;
import com.lorraren.utils.Logger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.lorraren.pojo.Card;
import java.util.Calendar;
import android.provider.Settings;
import android.widget.Toast;
import com.facebook.AccessToken;
import com.lorraren.mapandaddress.ActivityAddressBasicInfo;
import java.util.Arrays;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import android.Manifest;
import android.support.v4.content.ContextCompat;
import com.lorraren.MainActivity;
import com.lorraren.carddetails.ActivityEmailVerificationCards;
import com.lorraren.utils.DialogHelper;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.TwitterCore;
import android.content.ContentUris;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Patterns;
import android.webkit.URLUtil;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.searchsharkid.SearchCardStore;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Phone, email and social rows are inflated into LinearLayouts and later read back by child index
 * and view id, so every row builder must keep the same ids that collectFormData, buildEditBizCard
 * and the watchers look up. The SocialRowAdapter listener it implements has an empty onItemClick
 * here.
 */
public class ActivityAddBizCard extends AppCompatActivity
			implements SocialRowAdapter.OnItemClickListener {

    // Notified with the position of a selected item.
    public interface AttachmentRemoveListener {
        void onPositionSelected(int position);
    }
    private EditText metAtEdit;
    private ChipsInput chipsInput;
    private SelectionMarker selectionMarker;
    /**
     * Rebuilt by collectEnteredNumbers from every phone row holding more than 9 digits, as the
     * row's trimmed tag followed by the number, for example "+91" plus "9876543210" gives
     * "+919876543210". The phone watcher checks it for an already entered number, and
     * hasDuplicateValue scans it pairwise.
     */
    private final List<String> enteredPhoneKeys = new ArrayList<>();
    private String companyName;
    private boolean isReady;
    private ArrayList<LinkInfo> links;
    List<CardInfoResponse.Item> cardInfoItems;
    private String groupName;
    private ArrayList<String> selectedGroups;
    private int selectedIndex;

	/**
	 * Request code for ActivityAddressWithMap; onActivityResult uses the returned "positionData"
	 * to update that entry of addresses and refresh only its row.
	 */
	private final int REQUEST_CODE_MAP = 155;
	MyApplication app;

    /**
     * Backing list of the address RecyclerView adapter. initViews creates it with one empty Work
     * entry, setAddressItems replaces its contents, and updateAddressList may append a blank
     * entry, so the list is never shorter than one row after initViews.
     */
    ArrayList<AddressInfo> addresses;
    /**
     * Filled by PincodeLookupCallback when a pincode lookup returns more than one address; its
     * indexes line up with the rows of the pincode dialog list, so the list click reads the
     * suggestion at the clicked position. Set back to null at the start of every lookup response.
     */
    List<AddressResponse.AddressInfo> addressSuggestions = null;
	private int addressCount;

    private RecyclerView recyclerView;
    private AddressAdapter adapter;

	/**
	 * Rebuilt as a fresh list on every buildAttachmentsJson call and handed to the preview Card as
	 * its portfolio; the submit click also clears it first.
	 */
	private ArrayList<ShareTarget> attachmentInfos = new ArrayList<>();

	/**
	 * Set to this in onCreate; every network callback returns early while it is null.
	 */
	private Context context;
    /**
     * Shared by the OTP, save, update and photo-removal requests; each callback dismisses it if
     * still showing, and onDestroy does too, so a new request simply replaces the reference.
     */
    private ProgressDialog progressDialog;
	private ScrollView scrollView;
	/**
	 * Loaded from array_biz_phones in initViews. Index 0 is the default phone type given to loaded
	 * and device numbers; filterPhones also keeps index 1, and loadPhones keeps a stored type only
	 * when it equals index 1.
	 */
	private String[] phoneTypes;

	private final int REQUEST_CODE_OTP = 1251;
	/**
	 * Set true each time this activity starts another for a result (OTP, camera, gallery,
	 * cropping) and reset at the top of onActivityResult. onCreate populates from the restored
	 * profile only when it is false.
	 */
	private boolean awaitingOtp = false;
	private int mode = 0;
	/**
	 * True once a profile picture is shown on the form (picked, cropped or loaded), false when the
	 * picture is cleared in the picker dialog.
	 */
	private boolean editing = false;
	/**
	 * Holds the lowercased email passed in the "email" extra when "isverifiedemail" is true;
	 * loadSavedCard turns it into a primary, verified first email row and adds it to
	 * verifiedEmails.
	 */
	private String originalCardJson = "";
	private String pendingText = "";
	private String addressText = "";
	/**
	 * Hashtag labels as a JSON array, rebuilt by collectFormData and sent as "hastags" by
	 * buildCardJson.
	 */
	private JSONArray hashtagsJson;

	/**
	 * Guard for doneReceiver: set true when a save request starts and set false again by
	 * sendEditResponseBroadcast or when the save finds no network, so exactly one save runs per
	 * done broadcast until a result arrives.
	 */
	private boolean isDirty = false;

	private SharedPreferences prefs;
	/**
	 * Shown while an attachment upload runs; uploadNextAttachment hides it when it starts nothing,
	 * and the upload callbacks hide it on error.
	 */
	private ProgressBar uploadProgressBar;
	/**
	 * Retry text made visible when an attachment upload fails; tapping it hides it again and calls
	 * uploadNextAttachment, which resumes with the first attachment not yet marked uploaded.
	 */
	private TextView addImageText;

	/**
	 * Numbers treated as verified, written as country code followed by the number with no space.
	 * addPhoneRow adds loaded verified rows, the OTP result replaces the whole list, and it is
	 * passed to the OTP activity as the current verified list.
	 */
	private ArrayList<String> phoneNumbers;

    private Button submitButton;
    private LinearLayout emailContainer;
	private LinearLayout attachmentsLayout;
	private LinearLayout aboutBusinessLayout;
	private PreviewImageAdapter attachmentAdapter;
	/**
	 * Shows "Private" or "Public"; buildCardJson and buildCardObject treat any text other than
	 * "Private" (any case) as visible.
	 */
	private TextView visibilityText;

    /**
     * Set by hasDuplicateValue to the first key of the matching pair.
     */
    private String duplicateValue = "";

	/**
	 * Compared with pendingStep in fetchCallback; the focus listeners store the same values, 1 for
	 * the company name and 2 for the designation.
	 */
	private final int COMPANY_NAME_FIELD = 1;
	private final int DESIGNATION_FIELD = 2;

	private EditText companyNameEdit;
	private EditText editText;
	private EditText aboutEdit;

    /**
     * countryCode and company hold the code and the number part chosen in showVerifyContactDialog;
     * buildNumberJson joins them for the OTP request and otpCallback passes both to the
     * verification screen.
     */
    private String countryCode = "";
    private String company = "";

    /**
     * Request code of the PDF picker started from the permission result 456; its result is
     * size-checked before showAttachmentNameDialog.
     */
    private final int REQUEST_CODE_OTHER = 555;

	/**
	 * Lowered when an email row is removed; decrementPendingUploads keeps it from going below
	 * zero.
	 */
	private int pendingUploadCount = 0;
	private int emailCount = 0;
	private boolean isUpdating = false;
	/**
	 * True when the screen was opened from search; addCall then skips the "added" broadcast after
	 * saving.
	 */
	private boolean isSaved = false;

	private final int MAX_ATTACHMENTS = 5;

	/**
	 * Permission set used for the gallery pick: hasPermissions checks it before opening the
	 * picker.
	 */
	private final String[] emailTypes = {"android.permission.WRITE_EXTERNAL_STORAGE"};
	private final String[] cameraPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};


	/**
	 * MediaStore Uri created by startCameraCapture for the camera to write into; the camera result
	 * queries it for the file path. It is saved and restored with instance state because the
	 * activity may be recreated while the camera runs.
	 */
	private Uri imageUri;
	/**
	 * Card being edited, taken from the extras in edit mode. When non-empty, onStart refreshes the
	 * verified emails from the server and email rows get a tappable verify label.
	 */
	private String cardId;
	/**
	 * File name of a preset background. The save methods send it as the default background when no
	 * background file was picked, and loadBizCard fills it from the stored card.
	 */
	private String backgroundUrl = "";
	/**
	 * True when opened from registration: buildCardJson and buildCardObject then read the personal
	 * fields from the registration JSON extra, and back navigation restarts MainActivity.
	 */
	private boolean fromBundle = false;
	/**
	 * Verified numbers of the parent card from CardDao; the phone watcher counts a typed number
	 * found here as verified.
	 */
	private ArrayList<String> parentCardIds = new ArrayList<>();

	/**
	 * True while one attachment upload is in flight; uploadNextAttachment starts nothing while it
	 * is set, which keeps uploads strictly one after another.
	 */
	private boolean isLoading = false;

	/**
	 * Portfolio items reusing ItemState fields: title is the local path (the uploaded name once
	 * done), subtitle the extension, detail the display name, note the upload token, active true
	 * for PDFs, and selected true once the server confirmed the upload.
	 */
	private final ArrayList<ItemState> attachments = new ArrayList<>();
	/**
	 * CardNumber entries for the preview card, cleared on each submit click and appended by
	 * addBizInfoItem while collectFormData walks the phone rows.
	 */
	private final ArrayList<CardNumber> bizInfoItems = new ArrayList<>();

	/**
	 * emailList, addressEntries and hashtagList feed the preview Card; collectFormData appends to
	 * them and the submit click clears them first.
	 */
	private final ArrayList<CardEmail> emailList = new ArrayList<>();
	private final ArrayList<AddressDetails> addressEntries = new ArrayList<>();
	private final ArrayList<String> hashtagList = new ArrayList<>();

	/**
	 * Holds the social links as LinkInfo entries for the preview card, filled by collectFormData
	 * and cleared on each submit click.
	 */
	private final ArrayList<LinkInfo> emails = new ArrayList<>();
    /**
     * onChipAdded compares each new chip with these labels case-insensitively and rejects a match;
     * validateInput clears it.
     */
    private ArrayList<String> pendingHashtags = new ArrayList<>();

	/**
	 * One ContactGroup per social network, built from the social name and drawable arrays;
	 * socialLinksReceiver replaces the members of the first group.
	 */
	private final List<ContactGroup> socialLinks = new ArrayList<>();
	/**
	 * A SocialRowAdapter over socialLinks; socialLinksReceiver refreshes its first item.
	 */
	private SocialRowAdapter addressAdapter;
	/**
	 * Set when a duplicate chip is rejected. validateInput then fails once and resets it, so the
	 * next submit is not blocked by the same rejection.
	 */
	private boolean hasDuplicateTags = false;

	/**
	 * Which field last lost focus and was sent for name validation: 1 company, 2 designation.
	 * fetchCallback reads it when the response arrives, and it is saved as "whereReached".
	 */
	private int pendingStep = 0;

	/**
	 * Handles broadcastSocialLinks: each string in the extra list becomes an unselected member,
	 * and the list replaces the members of socialLinks' first group before that row is redrawn.
	 */
	private final BroadcastReceiver socialLinksReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final ArrayList<String> items = intent.getStringArrayListExtra(getString(R.string.bundleBizCardSocialDialogLinksReverse));
			final ArrayList<ContactGroup.GroupMember> members = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) {
				final ContactGroup.GroupMember member = new ContactGroup().new GroupMember();
				member.setLabel(items.get(i));
				member.setSelected(false);
				members.add(member);
			}
			// Relies on initSocialLinks having created at least one group, which initViews does
			// before registering this receiver.
			socialLinks.get(0).setMembers(members);
			addressAdapter.notifyItemChanged(0);
		}
	};

	/**
	 * Created in onCreate; onActivityResult forwards every result to it after its own handling, so
	 * the Facebook login button gets its result.
	 */
	private com.facebook.CallbackManager facebookCallbackManager;
	/**
	 * Registered in initViews for broadcastCallWSPersonalBiz and unregistered in onDestroy. The
	 * submit click only opens the preview; the network save is started from here.
	 */
	private final BroadcastReceiver doneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is set before the request starts, so a repeated done broadcast cannot start
			// a second save. isEdit then picks between updating an existing card and
			// submitting a new one.
			if (!isDirty) {
				isDirty = true;
				if (!isEdit) {
					submitNewBizCard();
				}
				else {
					updateBizCard();
				}
			}
		}
	};

	/**
	 * Loaded from array_biz_emails; filterEmails keeps the stored emails whose type equals index
	 * 0.
	 */
	private String[] emailTypeLabels;
	/**
	 * Result of the setotpforsecondarynumber request. With flag "1" and message data, the OTP id
	 * goes into preferences and ActivityVerifyOTPNumber opens with the country code, number and
	 * current verified list; its answer returns under REQUEST_CODE_OTP.
	 */
	private final Callback<OtpIdResponse> otpCallback = new Callback<OtpIdResponse>() {
		@Override
		public void onResponse(Call<OtpIdResponse> call, Response<OtpIdResponse> response) {
			if (context == null)
				return;
			OtpIdResponse otpResponse;
			if (response.isSuccessful() && response.body() != null) {
				otpResponse = response.body();
				// The flag must be exactly "1"; any other value falls to the message branches
				// below.
				if (!TextUtils.isEmpty(otpResponse != null ? otpResponse.getResultFlag() : null)
						&& otpResponse.getResultFlag().equals("1")) {
					if (otpResponse.getMessageData() != null) {
						// The OTP id is stored where the verification screen can read it, before
						// that screen starts.
						prefs.edit().putString(getResources().getString(R.string.prefOtpId), otpResponse.getMessageData().getOtpId()).apply();
						if (!TextUtils.isEmpty(otpResponse.getMessageData().getMessage()))
							AppUtils.showToast(context, otpResponse.getMessageData().getMessage());
						final Intent intent = new Intent(context, ActivityVerifyOTPNumber.class);
						intent.setFlags(intent.getFlags());
						intent.putExtra(getString(R.string.bundleMobileCode), countryCode);
						intent.putExtra(getString(R.string.bundleMobile), company);
						intent.putExtra(getString(R.string.bundlePhoneArray), phoneNumbers);
						startActivityForResult(intent, REQUEST_CODE_OTP);
						// Set after starting the screen so a recreation while verifying does not
						// refill the form from saved state.
						awaitingOtp = true;
					}
					else {
						AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_tryagain));
					}
				}
				else if (otpResponse != null && otpResponse.getMessageData() != null) {
					if (!TextUtils.isEmpty(otpResponse.getMessageData().getMessage()))
						AppUtils.showSnackBar(ActivityAddBizCard.this, otpResponse.getMessageData().getMessage());
					else
						AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
				}
				else {
					AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
				}
			}
			else {
				AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_tryagain));
			}
			// The dialog is dismissed on every response outcome, so a failed OTP request leaves
			// the form usable.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onFailure(Call<OtpIdResponse> call, Throwable t) {
			if (context == null)
				return;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_tryagain));
		}
	};


	/**
	 * Result of an update request. On flag "1" with message data it clears the junk-card markers,
	 * stores the first returned card as the user's own, notifies listeners and finishes; other
	 * replies report a message through sendEditResponseBroadcast.
	 */
	private final Callback<CardListMessageResponse> saveCallback = new Callback<CardListMessageResponse>() {
        @Override
        public void onResponse(Call<CardListMessageResponse> call, Response<CardListMessageResponse> response) {
			if (context == null)
				return;
			// Re-enabled before inspecting the reply so the user can try again after any failure.
			submitButton.setEnabled(true);
			CardListMessageResponse cardListMessageResponse = response.body();
			if (response.isSuccessful() && cardListMessageResponse != null) {
				if (!TextUtils.isEmpty(cardListMessageResponse.getResultFlag())
						&& cardListMessageResponse.getResultFlag().equals("1")) {
					if (cardListMessageResponse.getMessageData() != null) {
						// The junked-card entry and its three preference markers are cleared once
						// the server accepted the card.
						AppUtils.removeJunkCard(context, cardId);
						prefs.edit().putBoolean(getString(R.string.pref_is_any_junked_card), false).apply();
						prefs.edit().putBoolean(getString(R.string.pref_is_mandatory_fields), false).apply();
						prefs.edit().putString(getString(R.string.pref_junked_card_id), "").apply();
						if (!TextUtils.isEmpty(cardListMessageResponse.getMessageData().getMessage())) {
							AppUtils.showToast(ActivityAddBizCard.this, cardListMessageResponse.getMessageData().getMessage());
							// The local copy is saved only when the reply carries at least one
							// card, and it is flagged as the user's own first.
							if (cardListMessageResponse.getMessageData().getCards().size() > 0) {
								cardListMessageResponse.getMessageData().getCards().get(0).setIsMyCard("true");
								MyApplication.getDatabase().saveCard(cardListMessageResponse.getMessageData().getCards().get(0));
							}

							// broadcastEditPersonalBizDone tells other screens that the business
							// card changed.
							final Intent intent = new Intent(getString(R.string.broadcastEditPersonalBizDone));
							((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);

							Intent notificationIntent = new Intent(ActivityAddBizCard.this, GetSystemNotification.class);
							startService(notificationIntent);
							// Sent with an empty message so the listener reports success without a
							// server text.
							sendEditResponseBroadcast(false, false, "");
						}
						else {
							sendEditResponseBroadcast(false, false, getString(R.string.message_card_submitted_success));
							AppUtils.showSnackBar(scrollView, getString(R.string.message_card_submitted_success));
						}
						// finish runs before cacheFile is cleared; both happen only on flag "1"
						// with message data.
						finish();
						ConstantCodes.cacheFile = null;
					}
				}
				else if (cardListMessageResponse.getMessageData() != null) {
					if (!TextUtils.isEmpty(cardListMessageResponse.getMessageData().getMessage())) {
						sendEditResponseBroadcast(false, false, cardListMessageResponse.getMessageData().getMessage());
					} else {
						sendEditResponseBroadcast(false, false, getString(R.string.message_something_wrong));
					}
				} else {
					sendEditResponseBroadcast(false, false, getString(R.string.message_something_wrong));
				}
			}
			else {
				submitButton.setEnabled(true);
				sendEditResponseBroadcast(false, false, getString(R.string.message_tryagain));
			}
			// Dismissed after every reply branch.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
        }

        @Override
        public void onFailure(Call<CardListMessageResponse> call, Throwable t) {
			if (context == null)
				return;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			submitButton.setEnabled(true);
			sendEditResponseBroadcast(false, false, getString(R.string.message_tryagain));
        }
    };

	/**
	 * Result of the removeprofilepic request. On success with a message it also deletes the card
	 * with cardId from the local database and broadcasts broadcastEditPersonalBizDone carrying
	 * that "CardId".
	 */
	private final Callback<MessageOnlyResponse2> deleteCardCallback = new Callback<MessageOnlyResponse2>() {
		@Override
		public void onResponse(Call<MessageOnlyResponse2> call, Response<MessageOnlyResponse2> response) {
			if (context == null)
				return;
			if (response.isSuccessful() && response.body() != null) {
				MessageOnlyResponse2 otpResponse = response.body();
				if (!TextUtils.isEmpty(otpResponse != null ? otpResponse.getResultFlag() : null)
						&& otpResponse.getResultFlag().equals("1")) {
					if (otpResponse.getMessageData() != null) {
						if (!TextUtils.isEmpty(otpResponse.getMessageData().getMessage())) {
							AppUtils.showSnackBar(ActivityAddBizCard.this, otpResponse.getMessageData().getMessage());
							MyApplication.getDatabase().deleteCard("", cardId);
							final Intent intent = new Intent(getString(R.string.broadcastEditPersonalBizDone));
							intent.putExtra("CardId", cardId);
							((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
						}
						else {
							AppUtils.showSnackBar(scrollView, getString(R.string.message_card_submitted_success));
						}
						// cacheFile is cleared after a successful reply with message data, so the
						// removed picture is not uploaded by a later save.
						ConstantCodes.cacheFile = null;
					}
				}
				else if (otpResponse != null && otpResponse.getMessageData() != null) {
					if (!TextUtils.isEmpty(otpResponse.getMessageData().getMessage()))
						AppUtils.showSnackBar(ActivityAddBizCard.this, otpResponse.getMessageData().getMessage());
					else
						AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
				}
				else {
					AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
				}
			}
			else {
				AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_tryagain));
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onFailure(Call<MessageOnlyResponse2> call, Throwable t) {
			if (context == null)
				return;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_tryagain));
		}
	};

	// Enables submit once company and designation are filled, and for new cards also the first email
	private final TextWatcher fieldWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			// Both texts count by raw length, so a field of spaces counts as filled here;
			// validateInput later trims and rejects it.
			if (companyNameEdit.getText().toString().length() > 0 && editText.getText().toString().length() > 0) {
				if (!isEdit) {
					// For a new card only the first email row decides; with an empty first row the
					// button state is left unchanged rather than disabled.
					if (emailContainer.getChildCount() > 0) {
						final View view = emailContainer.getChildAt(0);
						final EditText emailEdit = (EditText) view.findViewById(R.id.edittext_userinfo_email);
						if (!TextUtils.isEmpty(emailEdit.getText().toString())) {
							enableSubmitButton();
						}
					}
				}
				else {
					enableSubmitButton();
				}
			}
			else {
				// Either required field empty disables submit in both modes.
				disableSubmitButton();
			}
		}
	};

	/**
	 * Result of an add request. On flag "1" with message data it clears the junk-card markers,
	 * stores the first returned card, and finishes with a broadcast that says whether email
	 * verification is still needed.
	 */
	private final Callback<CardListResponse5> addCall = new Callback<CardListResponse5>() {
        @Override
        public void onResponse(Call<CardListResponse5> call, Response<CardListResponse5> response) {
			if (context == null)
				return;
			CardListResponse5 cardListResponse;
			if (response.isSuccessful() && response.body() != null) {
				cardListResponse = response.body();
				// Any flag other than "1" goes to the failure branch, which re-enables submit.
				if (!TextUtils.isEmpty(cardListResponse != null ? cardListResponse.getResultFlag() : null)
						&& cardListResponse.getResultFlag().equals("1")) {
					if (cardListResponse.getMessageData() != null) {
						prefs.edit().putBoolean(getString(R.string.pref_is_any_junked_card), false).apply();
						prefs.edit().putBoolean(getString(R.string.pref_is_mandatory_fields), false).apply();
						prefs.edit().putString(getString(R.string.pref_junked_card_id), "").apply();
						if (!TextUtils.isEmpty(cardListResponse.getMessageData().getMessage())) {
							AppUtils.showToast(ActivityAddBizCard.this, cardListResponse.getMessageData().getMessage());
						} else
							AppUtils.showSnackBar(scrollView, getString(R.string.message_card_submitted_success));
						// The returned card is saved locally as the user's own before deciding how
						// to finish.
						if (cardListResponse.getMessageData().getCards().size() > 0) {
							cardListResponse.getMessageData().getCards().get(0).setIsMyCard("true");
							MyApplication.getDatabase().saveCard(cardListResponse.getMessageData().getCards().get(0));
							// Opened from search (isSaved) skips the "card added" broadcast; other
							// modes send it with the new card's id.
							if (!isSaved) {
								final Intent intent = new Intent(getString(R.string.broadcastEditPersonalBizDone));
								intent.putExtra("key_is_per_biz_added", true);
								intent.putExtra("CardId", cardListResponse.getMessageData().getCards().get(0).getCardId());
								((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
							}
						}

						// The loop leaves isVerifiedOrDeclined as the state of the first
						// unverified email, or true when all are verified. For emails [verified,
						// unverified] it ends false, so the verification flag is sent; for
						// [verified] it ends true.
						if (cardListResponse.getMessageData().getCards().size() > 0 && cardListResponse.getMessageData().getCards().get(0).getCardEmails().size() > 0) {
							boolean isVerifiedOrDeclined = false;
							for (CardEmail emails : cardListResponse.getMessageData().getCards().get(0).getCardEmails()) {
								isVerifiedOrDeclined = emails.isVerified();
								if (!isVerifiedOrDeclined) {
									break;
								}
							}

							// Unverified email: flag fromOtpResult. All verified: the registration
							// flag when opened from registration, otherwise a plain success
							// broadcast. Each branch finishes.
							if (!isVerifiedOrDeclined) {
								sendEditResponseBroadcast(true, false, "");
								finish();
							} else if (fromBundle) {
								sendEditResponseBroadcast(false, true, "");
								finish();
							} else {
								sendEditResponseBroadcast(false, false, "");
								finish();
							}
						} else {
							// With no returned card or no emails the notification service starts
							// before a plain success broadcast.
							Intent intent = new Intent(ActivityAddBizCard.this, GetSystemNotification.class);
							startService(intent);
							sendEditResponseBroadcast(false, false, "");
							finish();
						}
						ConstantCodes.cacheFile = null;
					}
				} else {
					// Flag not "1": submit is re-enabled, and the same message is shown here and
					// passed to the listener.
					submitButton.setEnabled(true);
					if (cardListResponse != null && cardListResponse.getMessageData() != null) {
						if (!TextUtils.isEmpty(cardListResponse.getMessageData().getMessage())) {
							AppUtils.showSnackBar(ActivityAddBizCard.this, cardListResponse.getMessageData().getMessage());
							sendEditResponseBroadcast(false, false, cardListResponse.getMessageData().getMessage());
						} else {
							AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
							sendEditResponseBroadcast(false, false, getString(R.string.message_something_wrong));
						}
					} else {
						AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
						sendEditResponseBroadcast(false, false, getString(R.string.message_something_wrong));
					}
				}
			}
			else {
				// Unsuccessful HTTP reply or empty body; submit stays disabled on this path.
				AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_tryagain));
				sendEditResponseBroadcast(false, false, getString(R.string.message_tryagain));
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
        }

        @Override
        public void onFailure(Call<CardListResponse5> call, Throwable t) {
			if (context == null)
				return;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Network failure: the dialog goes away, submit is re-enabled and the failure is
			// reported both here and by broadcast.
			submitButton.setEnabled(true);
			AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_tryagain));
			sendEditResponseBroadcast(false, false, getString(R.string.message_tryagain));
        }
    };

    /**
     * One listener for several views, dispatched by view identity; views without a matching branch
     * only hide the keyboard.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.hideKeyboard(ActivityAddBizCard.this);
            if (v == imageView) {
                showImagePickerDialog(false);
            } else if (v == backButton) {
                onBackPressed();
            } else if (v == submitButton) {
                // While any attachment is not yet marked uploaded, the submit tap does nothing.
                if (areAllAttachmentsUploaded()) {
                    submitButton.setEnabled(false);
                    // These lists are appended to by collectFormData and buildCardObject, so they
                    // are emptied first to keep a repeated submit from doubling entries.
                    bizInfoItems.clear();
                    attachmentInfos.clear();
                    emails.clear();
                    addressEntries.clear();
                    emailList.clear();
                    hashtagList.clear();
                    // Submit is disabled during validation and re-enabled on any failure; on
                    // success submitForm runs validateInput a second time before opening the
                    // preview.
                    if (validateInput()) {
                        if (collectFormData()) {
                            submitForm();
                        }
                        else {
                            submitButton.setEnabled(true);
                        }
                    }
                    else {
                        submitButton.setEnabled(true);
                    }
                }
            } else if (v == visibilityText) {
                final CardPrivacyDialogFragment cardPrivacyDialogFragment = new CardPrivacyDialogFragment();
                // Defaults to the first visibility label lowercased; once the label has text, it
                // is sent as "Private" or "Public".
                String selectedEmailType = getResources().getStringArray(R.array.card_visibility)[0].toLowerCase();
                if (!TextUtils.isEmpty(visibilityText.getText().toString())) {
                    selectedEmailType = visibilityText.getText().toString().equalsIgnoreCase("private") ? "Private" : "Public";
                }

                final Bundle bundle = new Bundle();
                bundle.putString("selectedEmailType", selectedEmailType);
                cardPrivacyDialogFragment.setArguments(bundle);
                cardPrivacyDialogFragment.setTargetView(visibilityText);
                cardPrivacyDialogFragment.show(getSupportFragmentManager(), cardPrivacyDialogFragment.getTag());
            } else if (v == attachmentsLayout) {
                if (app.isNetworkAvailable()) {
                    // The limit counts image attachments only (not active); with the default of 10
                    // and 10 images present, the picker is refused.
                    final int limit = prefs.getInt(getString(R.string.pref_portfolio_image_limit), 10);
                    if (countAttachments(false) < limit)
                        showImagePickerDialog(true);
                    else {
                        AppUtils.showSnackBar(ActivityAddBizCard.this, "max " + limit + " can be selected");
                    }
                }
                else {
                    app.showNoConnectionDialog(context);
                }
            } else if (v == aboutBusinessLayout) {
				// Shows the about input and moves focus to it.
				findViewById(R.id.layout_about_business_input_divider).setVisibility(View.VISIBLE);
				findViewById(R.id.linear_about_business_input).setVisibility(View.VISIBLE);
				aboutEdit.requestFocus();
			} else if (v == addImageText) {
                // Retry path after a failed upload; offline it only shows the no-connection dialog
                // and the retry text stays.
                if (app.isNetworkAvailable()) {
                    addImageText.setVisibility(View.GONE);
                    uploadNextAttachment();
                }
                else {
                    app.showNoConnectionDialog(context);
                }
			}
        }
    };

    private final SelectionMarker cardFieldListener = new SelectionMarker() {

    };

	/**
	 * Emails treated as verified. loadKnownEmails adds the parent card's emails lowercased,
	 * loadSavedCard adds the intent email, and cardDetailsCall replaces the whole contents with
	 * the server's verified emails as returned. isKnownEmail and markVerifiedEmails read it.
	 */
	private final Stack<String> verifiedEmails = new Stack<>();

    /**
     * Row actions coming from the address RecyclerView adapter, each given the row position.
     */
    private final AddressAdapter.OnAddressActionListener addressCallback = new AddressAdapter.OnAddressActionListener() {
		@Override
		public void onLocationSelected(final int position, String addressLocData) {
			if (app.isNetworkAvailable()) {
				Intent addressMapIntent = new Intent(ActivityAddBizCard.this, ActivityAddressWithMap.class);
				addressMapIntent.putExtra("positionData", position);
				addressMapIntent.putExtra("pinCodeData", addresses.get(position).getPincode());

				if (!TextUtils.isEmpty(addressLocData)) {
					if (addressLocData.toLowerCase().contains(getResources().getString(R.string.text_unclassified).toLowerCase())) {
						addressLocData = "India";
					}
					addressMapIntent.putExtra("infoData", addressLocData);
					addressMapIntent.putExtra("maplocation", "");
				} else {
					addressMapIntent.putExtra("infoData", "");
					addressMapIntent.putExtra("lat", addresses.get(position).getLatitude());
					addressMapIntent.putExtra("long", addresses.get(position).getLongitude());
					addressMapIntent.putExtra("maplocation", addresses.get(position).getMapLocation());
				}

				startActivityForResult(addressMapIntent, REQUEST_CODE_MAP);
			}
			else {
				app.showNoConnectionDialog(ActivityAddBizCard.this);
			}
		}

		@Override
		public void onCityClick(int position) {
			// A city tap opens the pincode lookup dialog for that row.
			showPincodeDialog(position);
		}

		@Override
		public void onEndLayoutClick(int position) {
			// The row is removed only when hasAddressData allows it; the adapter is told of the
			// single removal and the list relaid out.
			if (hasAddressData(position)) {
				addresses.remove(position);
				adapter.notifyItemRemoved(position);
				recyclerView.requestLayout();
			}
		}
	};

	/**
	 * Result of validatename. Any reply whose flag is not "1" puts a warning on the field named by
	 * pendingStep at the time the reply arrives; failures are ignored.
	 */
	private final Callback<StatusResponse2> fetchCallback = new Callback<StatusResponse2>() {

		@Override
		public void onResponse(Call<StatusResponse2> call, Response<StatusResponse2> response) {
			if (context == null)
				return;
			if (response.isSuccessful() && response.body() != null) {
				final StatusResponse2 statusResponse = response.body();
				if (statusResponse != null) {
					if (TextUtils.isEmpty(statusResponse.getResultFlag()) || !"1".equals(statusResponse.getResultFlag())) {
						if (pendingStep == COMPANY_NAME_FIELD) {
							companyNameEdit.setError("Your company name seems inappropriate. Would you like you edit it?");
						}
						else if (pendingStep == DESIGNATION_FIELD) {
							editText.setError("Your designation seems inappropriate. Would you like you edit it?");
						}
					}
				}
			}
		}

		@Override
		public void onFailure(Call<StatusResponse2> call, Throwable t) {}
	};

	private int mode2Placeholder;

	/**
	 * Result of getcarddetailsbycardid started in onStart. The emails marked verified on the first
	 * returned card replace verifiedEmails, then markVerifiedEmails updates the rows. Failures and
	 * other flags leave everything as it was.
	 */
	private final Callback<MessageCardsResponse> cardDetailsCall = new Callback<MessageCardsResponse>() {

		@Override
		public void onResponse(Call<MessageCardsResponse> call, Response<MessageCardsResponse> response) {
			if (context == null)
				return;
			final MessageCardsResponse messageCardsResponse = response.body();
			if (response.isSuccessful() && messageCardsResponse != null && !TextUtils.isEmpty(messageCardsResponse.getResultFlag())
					&& messageCardsResponse.getResultFlag().equalsIgnoreCase("1")) {
				if (messageCardsResponse.getMessageData() != null && messageCardsResponse.getMessageData().getCards().size() > 0) {
					final ArrayList<String> verifiedOnly = new ArrayList<>();
					// Emails are taken as the server returns them, without trimming or
					// lowercasing.
					for (int i = 0; i < messageCardsResponse.getMessageData().getCards().get(0).getCardEmails().size(); i++) {
						if (messageCardsResponse.getMessageData().getCards().get(0).getCardEmails().get(i).isVerified())
							verifiedOnly.add(messageCardsResponse.getMessageData().getCards().get(0).getCardEmails().get(i).getEmail());
					}
					verifiedEmails.clear();
					verifiedEmails.addAll(verifiedOnly);
					markVerifiedEmails();
				}
			}
		}

		@Override
		public void onFailure(Call<MessageCardsResponse> call, Throwable t) {}
	};

	/**
	 * Removes one portfolio attachment. Offline nothing is removed; online the server removal is
	 * sent and the item is dropped locally right away, whatever the server answers.
	 */
	private final AttachmentRemoveListener attachmentRemoveListener = new AttachmentRemoveListener() {
		@Override
		public void onPositionSelected(int position) {
			if (app.isNetworkAvailable()) {
				final ItemState itemState = attachments.get(position);
				// The removal request is built from the item before it leaves the list.
				removeAttachmentRemote(itemState);
				attachments.remove(position);
				attachmentAdapter.notifyItemRemoved(position);
				// The range notification rebinds the rows after the removed one so their positions
				// match the list again.
				attachmentAdapter.notifyItemRangeChanged(position, attachments.size());
				if (attachments.size() == 0) {
					findViewById(R.id.layout_divider_attachments_view).setVisibility(View.GONE);
					findViewById(R.id.linear_attachments_view).setVisibility(View.GONE);
				}
			}
			else {
				app.showNoConnectionDialog(context);
			}
		}
	};

	/**
	 * Result of one attachment upload. On flag "1" the item with the returned name as token is
	 * marked uploaded and the next pending item starts; errors clear isLoading, show the retry
	 * text and hide the bar.
	 */
	private final Callback<AuthResponse> uploadCallback = new Callback<AuthResponse>() {
		@Override
		public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
			if (context == null)
				return;
			final AuthResponse authResponse = response.body();
			if (response.isSuccessful() && authResponse != null) {
				if (authResponse.getResultFlag().equalsIgnoreCase("1")) {
					isLoading = false;
					// When no attachment carries the returned token, the queue is not advanced.
					if (markAttachmentUploaded(authResponse.getMessageData().getUploadedImage())) {
						uploadNextAttachment();
					}
				}
				else {
					// A non-"1" flag shows the server message only when one is present.
					isLoading = false;
					addImageText.setVisibility(View.VISIBLE);
					uploadProgressBar.setVisibility(View.GONE);
					if (authResponse.getMessageData() != null && !TextUtils.isEmpty(authResponse.getMessageData().getMessage()))
						AppUtils.showSnackBar(ActivityAddBizCard.this, authResponse.getMessageData().getMessage());
				}
			}
			else {
				isLoading = false;
				addImageText.setVisibility(View.VISIBLE);
				uploadProgressBar.setVisibility(View.GONE);
				AppUtils.showSnackBar(ActivityAddBizCard.this, "Error while uploading image.");
			}
		}

		@Override
		public void onFailure(Call<AuthResponse> call, Throwable t) {
			if (context == null)
				return;
			isLoading = false;
			addImageText.setVisibility(View.VISIBLE);
			uploadProgressBar.setVisibility(View.GONE);
			AppUtils.showSnackBar(ActivityAddBizCard.this, "Error while uploading image.");
		}
	};

	/**
	 * Result of a portfolio removal; only failures are reported to the user.
	 */
	private final Callback<Object> apiCall = new Callback<Object>() {
		@Override
		public void onResponse(Call<Object> call, Response<Object> response) {
			if (!response.isSuccessful() || response.body() == null) {
				AppUtils.showSnackBar(ActivityAddBizCard.this, "Error while removing image.");
			}
		}

		@Override
		public void onFailure(Call<Object> call, Throwable t) {
			AppUtils.showSnackBar(ActivityAddBizCard.this, "Error while removing image.");
		}
	};

	public ActivityAddBizCard() {
    }
    /**
     * Profile restored from saved state; when present, onCreate fills the form with populateCard
     * instead of loading from the database.
     */
    private ContactProfile cardModel;
    /**
     * Edit mode, set from the "key_is_edit" extra; it chooses update over add, cardid over
     * lorraren in the payload, and the back-navigation branch.
     */
    private boolean isEdit;
    private ImageView backgroundImage;
    private ImageView imageView;
    private String[] addressTypes;
    private TextView aboutCountView;
    private ChipsInput tagsInput;
    private LinearLayout phoneContainer;
    private LinearLayout addressContainer;
    private LinearLayout socialContainer;
    /**
     * The phone entries as a JSON array, rebuilt by collectFormData and sent as "phones".
     */
    private JSONArray cardsJson;
    private LocalBroadcastManager broadcastManager;
    private LoginButton facebookLoginButton;
    private TwitterLoginButton twitterLoginButton;

    /**
     * Restores saved state, initializes the Twitter kit, inflates the layout, then picks a mode
     * from the extras. Each mode runs initViews and setListeners before filling the form; the
     * Facebook and Twitter buttons are wired last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("Corvin", "onCreate: " + (savedInstanceState != null));
        // On recreation the card being edited comes back as Gson JSON under "mPojoEditBizCard",
        // and the step under "whereReached", which defaults to 0; the attachments, background,
        // picked images' extensions and camera Uri come back as they were saved.
        if (savedInstanceState != null) {
            cardModel = new Gson().fromJson(savedInstanceState.getString("mPojoEditBizCard"), ContactProfile.class);
            pendingStep = savedInstanceState.getInt("whereReached", 0);
            attachments.addAll(Arrays.asList(new Gson().fromJson(savedInstanceState.getString("attachments"), ItemState[].class)));
            backgroundUrl = savedInstanceState.getString("backgroundUrl");
            frontImageExt = savedInstanceState.getString("frontImageExt");
            backImageExt = savedInstanceState.getString("backImageExt");
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        // Runs before setContentView, which inflates the layout holding the Twitter login button.
        Twitter.initialize(new TwitterConfig.Builder(this)
            .logger(new DefaultLogger(Log.DEBUG))
            .twitterAuthConfig(new TwitterAuthConfig(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret)))
            .debug(true) //Enable Debug Logging
            .build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_card);
        context = this;
        app = (MyApplication) getApplicationContext();
        // The title is set before the mode branch, which overwrites it in edit mode.
        setupTitle();
        prefs = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        // The parent card's verified numbers are loaded before any phone row is built, so rows can
        // count them as verified.
        String parentCardID = prefs.getString(context.getString(R.string.prefParentCardId), "");
        if (!TextUtils.isEmpty(parentCardID))
            parentCardIds = CardDao.getInstance().getVerifiedNumbers(parentCardID);

        // Without extras no branch runs, and the form views are never initialized.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Listeners are attached before the form is filled, so the text watchers run while
            // data loads and set the submit state.
            if (bundle.containsKey("key_is_edit")) {
                if (bundle.getBoolean("key_is_edit")) {
                    isEdit = true;
                    titleTextView.setText(getString(R.string.text_edit_personal_biz));
                    initViews();
                    setListeners();
                    cardId = bundle.getString("CardId");
                    // A profile restored from saved state takes priority over the stored card.
                    if (cardModel != null && !awaitingOtp) {
                        populateCard(cardModel);
                    } else {
                        // Clearing cacheFile and logFile means no picture or background file is
                        // uploaded unless one is picked on this screen.
                        loadBizCard(cardId);
                        lockVerifiedNumbersIfSingle();
                        ConstantCodes.cacheFile = null;
                        ConstantCodes.logFile = null;
                    }
                }
            } else if (bundle.containsKey("bundle_is_from_search")) {
                // Opened from search: isSaved suppresses the "added" broadcast after saving.
                if (bundle.getBoolean("bundle_is_from_search")) {
                    isSaved = true;
                    initViews();
                    setListeners();
                    if (cardModel != null && !awaitingOtp) {
                        populateCard(cardModel);
                    } else {
                        loadSavedCard();
                        ConstantCodes.cacheFile = null;
                        ConstantCodes.logFile = null;
                    }
                }
            } else if (bundle.containsKey("bundle_is_from_registration")) {
                // From registration: the device number becomes the first, verified, primary row,
                // using "+91" when no country code is stored, and the registration JSON fills the
                // rest.
                if (bundle.getBoolean("bundle_is_from_registration")) {
                    fromBundle = true;
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(getIntent().getStringExtra(context.getString(R.string.bundleUserInformation)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    initViews();
                    setListeners();

                    String profileMobile = prefs.getString(context.getString(R.string.pref_device_mobile), "");
                    String profileCc = prefs.getString(context.getString(R.string.pref_device_country_code), "");
                    if (TextUtils.isEmpty(profileCc)) profileCc = "+91";
                    String number = profileCc.trim() + profileMobile;

                    if (!TextUtils.isEmpty(number)) {
                        PojoPhone info = new PojoPhone();
                        info.setNumber(number);
                        info.setType(phoneTypes[0]);
                        info.setVerified(true);
                        info.setPrimary(true);
                        info.setSelected(true);
                        addPhoneRow(phoneContainer, info);
                    }
                    // A null JSON object (unparsable extra) makes populateFromJson fall back to
                    // loadSavedCard.
                    populateFromJson(jsonObject);
                }
            } else {
                // Plain new card: the lowercased email from the extras, when flagged verified,
                // becomes the first email row in loadSavedCard.
                if (bundle.getBoolean("isverifiedemail", false)) {
                    originalCardJson = bundle.getString("email", "");
                    originalCardJson = originalCardJson.toLowerCase();
                }
                initViews();
                setListeners();
                if (cardModel != null && !awaitingOtp) {
                    populateCard(cardModel);
                } else {
                    // addPrimaryPhone runs first, so the user's verified primary number becomes
                    // the first row before the saved phones.
                    addPrimaryPhone();
                    loadSavedCard();
                    ConstantCodes.cacheFile = null;
                    ConstantCodes.logFile = null;
                }
            }
        }
        // Facebook login asks for email and public profile; success fills the selected Facebook
        // link field, and cancel or error do nothing.
        facebookCallbackManager = CallbackManager.Factory.create();
        facebookLoginButton = findViewById(R.id.button_facebook_login);
        // Callback registration
        facebookLoginButton.setReadPermissions("email", "public_profile");
        facebookLoginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });

        // Twitter login success fills the selected Twitter link field from the session; failures
        // do nothing.
        twitterLoginButton = findViewById(R.id.button_twitter_login);
        // Callback registration
        twitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = result.data;

                handleTwitterSession(session);
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
    }

    /**
     * Runs on each start, so returning from email verification refreshes which emails show as
     * verified.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // cardId is set only in edit mode, so new cards skip the server lookup.
        if (cardId != null && !cardId.equalsIgnoreCase("")) {
            fetchCardDetails(cardId);
        }
    }

    private TextView titleTextView;

    private void setupTitle() {
        titleTextView = findViewById(R.id.textview_title);
        titleTextView.setText(getString(R.string.header_biz_card_personal_details));
    }

    /**
     * The toolbar home button goes through the same discard confirmation as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the form views, applies input limits, registers both local receivers and builds the
     * address, social and attachment adapters. addresses must exist before the adapter that shows
     * it, and phoneNumbers is created at the end, before any phone row is added.
     */
    private void initViews() {
        addresses = new ArrayList<>();

        backgroundImage = findViewById(R.id.imageViewBg);
        findViewById(R.id.textview_personalcard_profile_image).setVisibility(View.GONE);
        findViewById(R.id.relative_bizcard_bg_image).setVisibility(View.VISIBLE);
        // Opens the background chooser with the current preset name; its answer returns under
        // request code 101.
        findViewById(R.id.relative_bizcard_bg_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(ActivityAddBizCard.this);
                Intent intent = new Intent(ActivityAddBizCard.this, ActivitySelectBackgroundBizCard.class);
                intent.putExtra("url", backgroundUrl);
                startActivityForResult(intent, 101);
            }
        });
        scrollView = findViewById(R.id.scrollview_main);
        imageView = findViewById(R.id.imageview_userinfo_pic);
        companyNameEdit = findViewById(R.id.edittext_bizcard_companyname);
        editText = findViewById(R.id.edittext_bizcard_job_title);
        aboutEdit = findViewById(R.id.edittext_about_your_business);
        aboutCountView = findViewById(R.id.tvAboutBizTextCount);
        phoneContainer = findViewById(R.id.linear_add_number);
        emailContainer = findViewById(R.id.linear_add_email);
        addressContainer = findViewById(R.id.linear_add_address);
        socialContainer = findViewById(R.id.linear_add_social_link);
        aboutBusinessLayout = findViewById(R.id.linear_about_business);
        findViewById(R.id.linear_about_business_input).setVisibility(View.VISIBLE);
        visibilityText = findViewById(R.id.textview_userinfo_privacy);

        RecyclerView attachmentsRecyclerView = findViewById(R.id.recyclerview_image_doc_preview);
        uploadProgressBar = findViewById(R.id.progressbar_docs_images_uploading);
        addImageText = findViewById(R.id.textview_upload_try_again);
        // A one-span grid in horizontal orientation shows attachments as a single scrolling row.
        GridLayoutManager gridLayoutManagerDoc = new GridLayoutManager(context, 1);
        gridLayoutManagerDoc.setOrientation(GridLayoutManager.HORIZONTAL);
        attachmentsRecyclerView.setLayoutManager(gridLayoutManagerDoc);
        attachmentsLayout = findViewById(R.id.linear_attachments);
        // The submit button is labelled as preview because the tap opens the card preview; the
        // save happens later.
        submitButton = findViewById(R.id.textview_userinfo_savenext);
        submitButton.setText(R.string.text_preview);

        hideUnusedViews();

        // Company, designation and about text are limited to 75, 75 and 160 characters, each with
        // its own symbol filter.
        companyNameEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilter, new InputFilter.LengthFilter(75)});
        editText.setFilters(new InputFilter[]{AppUtils.companyNameFilter, new InputFilter.LengthFilter(75)});
        aboutEdit.setFilters(new InputFilter[]{AppUtils.symbolTextFilter, new InputFilter.LengthFilter(160)});

        // Both receivers are registered here and removed in onDestroy.
        broadcastManager = app.getBroadcastManager();
        broadcastManager.registerReceiver(socialLinksReceiver, new IntentFilter(context.getString(R.string.broadcastSocialLinks)));
        broadcastManager.registerReceiver(doneReceiver, new IntentFilter(context.getString(R.string.broadcastCallWSPersonalBiz)));

        backButton = findViewById(R.id.imageview_back);
        // Addresses are shown in the RecyclerView; the LinearLayout address container is hidden.
        recyclerView = findViewById(R.id.recyclerview_pincode);
        recyclerView.setVisibility(View.VISIBLE);
        addressContainer.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Starts the list with one empty Work address so an input row is always present.
        AddressInfo item = new AddressInfo();
        item.setType(getString(R.string.text_work));
        addresses.add(item);

        adapter = new AddressAdapter(this, addresses, addressCallback);
        recyclerView.setAdapter(adapter);

        // socialLinks is filled before the adapter is built over it.
        initSocialLinks();
        addressAdapter = new SocialRowAdapter(context, socialLinks);

        attachmentAdapter = new PreviewImageAdapter(attachments, context, attachmentRemoveListener);
        attachmentsRecyclerView.setAdapter(attachmentAdapter);

        // The type arrays are read here, before the onCreate branches and loaders index
        // phoneTypes[0] and [1] and emailTypeLabels[0].
        addressTypes = getResources().getStringArray(R.array.array_biz_addresss);
        phoneTypes = getResources().getStringArray(R.array.array_biz_phones);
        emailTypeLabels = getResources().getStringArray(R.array.array_biz_emails);

        // Chips display with a "#" prefix; the typed text size is fixed at 14sp.
        tagsInput = findViewById(R.id.hashtagCompletionView);
        tagsInput.getChipsAdapter().setPrefix("#");
        tagsInput.getChipsAdapter().getEditText().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tagsInput.addChipsListener(new ChipsInput.ChipsListener() {
            @Override
            public void onTextChanged(CharSequence chipsValue) {

            }

            // A new chip matching any label in pendingHashtags (ignoring case) is removed again
            // and flags hasDuplicateTags.
            @Override
            public void onChipAdded(com.pchmn.materialchips.model.Chip addedChip, int position) {
                for (String alreadyAdded : pendingHashtags) {
                    if (alreadyAdded.equalsIgnoreCase(addedChip.getLabel())) {
                        AppUtils.showSnackBar((AppCompatActivity) context,
                                getString(R.string.message_duplicate_tags, addedChip.getLabel()), false);
                        hasDuplicateTags = true;
                        tagsInput.getChipsAdapter().removeChip(addedChip);
                        return;
                    }
                }
                // When the chip at position 30 is added, typing is disabled; validateInput
                // separately rejects more than 30 chips.
                if (position == 30) {
                    tagsInput.getChipsAdapter().getEditText().setEnabled(false);
                    AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.invalid_max_hashtag), false);
                }
            }

            // Removing a chip below position 30 re-enables typing.
            @Override
            public void onChipRemoved(com.pchmn.materialchips.model.Chip removedChip, int position) {
                if (position < 30)
                    tagsInput.getChipsAdapter().getEditText().setEnabled(true);
            }

            // Duplicates found by the chips library clear the typed text and flag hasDuplicateTags
            // so the next submit stops once.
            @Override
            public void onDuplicateChip(CharSequence chipsValue) {
                AppUtils.showSnackBar(ActivityAddBizCard.this,
                        getString(R.string.message_duplicate_tags, chipsValue), false);
                hasDuplicateTags = true;
                tagsInput.getChipsAdapter().getEditText().setText("");
            }
        });

        // On leaving the company field it is sent for server validation; fetchCallback may then
        // set an error on it.
        companyNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // pendingStep records which field last lost focus: 1 for the company name, 2
                    // for the designation.
                    pendingStep = 1;
                    validateName(companyNameEdit, "companyname");
                }
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    pendingStep = 2;
                    validateName(editText, "designation");
                }
            }
        });
        // Created after the views so addPhoneRow, which adds loaded verified numbers to it, has a
        // list to fill.
        phoneNumbers = new ArrayList<>();
    }

    /**
     * Shows the business-only sections (attachments, about, privacy, social divider) and hides the
     * personal fields such as name, birthdate, blood group and emergency contact that share this
     * layout.
     */
    private void hideUnusedViews() {
        attachmentsLayout.setVisibility(View.VISIBLE);
        aboutBusinessLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.layout_divider_attachments_view).setVisibility(View.GONE);
        findViewById(R.id.linear_attachments_view).setVisibility(View.GONE);
        findViewById(R.id.divider_birthdate).setVisibility(View.VISIBLE);
        findViewById(R.id.tagCompletionView).setVisibility(View.GONE);
        findViewById(R.id.layout_blood_dob_divider).setVisibility(View.GONE);
        findViewById(R.id.edittext_userinfo_emergencyname).setVisibility(View.GONE);
        findViewById(R.id.edittext_userinfo_emergencyno).setVisibility(View.GONE);
        findViewById(R.id.layout_emergency_divider).setVisibility(View.GONE);
        findViewById(R.id.linear_emergency_number).setVisibility(View.GONE);
        findViewById(R.id.relative_name_layout).setVisibility(View.GONE);
        findViewById(R.id.cardview_dob_bloodgroup).setVisibility(View.GONE);
        findViewById(R.id.cardview_card_privacy).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_social_link).setVisibility(View.VISIBLE);
    }

    /**
     * The about watcher shows the current length with a leading space, for example " 12".
     */
    private void setListeners() {
        imageView.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        visibilityText.setOnClickListener(clickListener);
        attachmentsLayout.setOnClickListener(clickListener);
        aboutBusinessLayout.setOnClickListener(clickListener);
        addImageText.setOnClickListener(clickListener);
        companyNameEdit.addTextChangedListener(fieldWatcher);
        editText.addTextChangedListener(fieldWatcher);
        aboutEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                aboutCountView.setText(" " + s.toString().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * New-card loader. Addresses come from the parent card in the database; phones and emails come
     * from preference JSON filtered to business types, and the verified intent email goes first.
     * Each group ends with one blank trailing row, and one empty social row is added.
     */
    private void loadSavedCard() {
        String parentCardID = prefs.getString(context.getString(R.string.prefParentCardId), "");

        // The cursor is walked with moveToFirst and moveToNext, one AddressInfo per row.
        Cursor addressCursor = CardDao.getInstance().getAddressCursor(parentCardID, "");
        if (addressCursor.getCount() > 0) {
            addressCursor.moveToFirst();
            ArrayList<AddressInfo> addressInfos = new ArrayList<>();
            for (int i = 0; i < addressCursor.getCount(); i++) {
                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setBuildingNamenumber(addressCursor.getString(addressCursor.getColumnIndex("buildingNameNumber")));
                addressInfo.setArea(addressCursor.getString(addressCursor.getColumnIndex("area")));
                addressInfo.setCity(addressCursor.getString(addressCursor.getColumnIndex("city")));
                addressInfo.setCountry(addressCursor.getString(addressCursor.getColumnIndex("country")));
                addressInfo.setLandmark(addressCursor.getString(addressCursor.getColumnIndex("landMark")));
                addressInfo.setState(addressCursor.getString(addressCursor.getColumnIndex("state")));
                addressInfo.setPincode(addressCursor.getString(addressCursor.getColumnIndex("pincode")));
                addressInfo.setGeotag(addressCursor.getString(addressCursor.getColumnIndex("geotag")));
                addressInfo.setMapLocation(addressCursor.getString(addressCursor.getColumnIndex("maplocation")));
                addressInfo.setType(addressCursor.getString(addressCursor.getColumnIndex("addressType")));
                addressInfos.add(addressInfo);
                addressCursor.moveToNext();
            }
            setAddressItems(addressInfos);
        }

        String phoneArrayPref = prefs.getString(getString(R.string.pref_phone_array), "");
        String emailArrayPref = prefs.getString(getString(R.string.pref_email_array), "");

        if (!TextUtils.isEmpty(phoneArrayPref)) {
            List<PojoPhone> allPhones = new Gson().fromJson(phoneArrayPref, new TypeToken<List<PojoPhone>>() {
            }.getType());

            // Stored phones are used only when at least one has a business type; otherwise a
            // single blank row is added.
            if (allPhones != null && !allPhones.isEmpty()
                    && filterPhones(allPhones) != null && !filterPhones(allPhones).isEmpty()) {
                PojoPhone mobile = new PojoPhone();
                mobile.setNumber(prefs.getString(getString(R.string.pref_device_mobile), ""));
                mobile.setType(phoneTypes[0]);

                List<PojoPhone> allBizPhones = filterPhones(allPhones);
                for (int i = 0; i < allBizPhones.size(); i++) {
                    PojoPhone item = allBizPhones.get(i);
                    addPhoneRow(phoneContainer, item);
                }
                // One blank row follows the stored numbers for typing a new one.
                addPhoneRow(phoneContainer, null);
            } else {
                addPhoneRow(phoneContainer, null);
            }
        } else {
            addPhoneRow(phoneContainer, null);
        }

        // The intent email is pushed into verifiedEmails before its row is built, because
        // addEmailRow decides the verified icon when the row is created.
        if (!TextUtils.isEmpty(originalCardJson)) {
            EmailCardInfo info = new EmailCardInfo();
            info.setPrimary(true);
            info.setVerified(true);
            info.setCardType("work");
            info.setEmails(originalCardJson);
            verifiedEmails.add(originalCardJson);
            addEmailRow(emailContainer, info);
        }

        // Known emails are loaded before the preference emails get rows, for the same reason.
        loadKnownEmails();

        // Stored emails are used only when at least one matches the business email type; each
        // branch ends with a blank row.
        if (!TextUtils.isEmpty(emailArrayPref)) {
            List<EmailCardInfo> allEmails = new Gson().fromJson(emailArrayPref, new TypeToken<List<EmailCardInfo>>() {
            }.getType());
            if (allEmails != null && !allEmails.isEmpty()
                    && filterEmails(allEmails) != null && !filterEmails(allEmails).isEmpty()) {
                List<EmailCardInfo> allBizEmails = filterEmails(allEmails);
                for (int i = 0; i < allBizEmails.size(); i++) {
                    EmailCardInfo item = allBizEmails.get(i);
                    addEmailRow(emailContainer, item);
                }
                addEmailRow(emailContainer, null);
            } else {
                addEmailRow(emailContainer, null);
            }
        } else {
            addEmailRow(emailContainer, null);
        }

        addSocialLinkRow();

        companyNameEdit.requestFocus();
    }

    /**
     * Keeps the phones whose type equals phoneTypes[0] or phoneTypes[1], ignoring case, in their
     * original order.
     */
    private List<PojoPhone> filterPhones(List<PojoPhone> allPhones) {
        List<PojoPhone> mobilePhones = new ArrayList<>();
        for (int i = 0; i < allPhones.size(); i++) {
            if (allPhones.get(i).getType().equalsIgnoreCase(phoneTypes[0])
                    || allPhones.get(i).getType().equalsIgnoreCase(phoneTypes[1]))
                mobilePhones.add(allPhones.get(i));
        }
        return mobilePhones;
    }

    /**
     * Keeps the emails whose type equals emailTypeLabels[0], ignoring case.
     */
    private List<EmailCardInfo> filterEmails(List<EmailCardInfo> allEmails) {
        List<EmailCardInfo> bizEmails = new ArrayList<>();
        for (int i = 0; i < allEmails.size(); i++) {
            if (allEmails.get(i).getCardType().equalsIgnoreCase(emailTypeLabels[0]))
                bizEmails.add(allEmails.get(i));
        }
        return bizEmails;
    }

    private ImageView backButton;
    private ProgressDialog loadingDialog;
    private boolean ready;

    /**
     * Returns the invalid-email message for the first empty or malformed row, including a blank
     * trailing row, and "" when all rows hold valid emails.
     */
    private String validateEmails() {
        int childCount = emailContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            String email = ((EditText) emailContainer.getChildAt(i).findViewById(R.id.edittext_userinfo_email)).getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                return getResources().getString(R.string.error_invalid_email);
            }
            if (AppUtils.isNotValidEmail(email)) {
                return getResources().getString(R.string.error_invalid_email);
            }
        }
        return "";
    }

    /**
     * Builds one phone row, optionally filled from pojoPhone. The field's tag holds the
     * country-code prefix and its text the rest, and that pair forms the number key used
     * elsewhere. A row is appended only if the given number is non-empty.
     */
    private void addPhoneRow(LinearLayout layout, PojoPhone pojoPhone) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {return;}

        // Inflated without a parent, so layout parameters come from the container when the row is
        // added.
        final View row = inflater.inflate(R.layout.row_add_number, null);

        final ImageView removeImageView = (ImageView) row.findViewById(R.id.imageview_remove_number);
        final ImageView verifiedImageView = (ImageView) row.findViewById(R.id.imageview_verified_number);
        final PrefixEditText userInfoEditText = (PrefixEditText) row.findViewById(R.id.edittext_userinfo_number);

        // Rows after the first get the "additional number" hint.
        if (layout.getChildCount() >= 1) {
            userInfoEditText.setHint(context.getResources().getString(R.string.enter_additional_number));
        }

        row.findViewById(R.id.imageview_verified_number).setVisibility(View.GONE);
        final TextView textViewVerifyLabel = (TextView) row.findViewById(R.id.textview_mobiles_verified);
        removeImageView.setVisibility(View.GONE);
        // Default prefix is the device country code plus a space; collectors trim it before
        // joining it with the number.
        userInfoEditText.setTag(prefs.getString(getString(R.string.pref_device_country_code), "") + " ");
        userInfoEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        userInfoEditText.setSingleLine(true);
        userInfoEditText.setMaxLines(1);
        // Focus moves to each new row, so the last built row ends up focused.
        userInfoEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service the method returns here, before the row is added.
        if (inputMethodManager == null) {return;}
        inputMethodManager.showSoftInput(userInfoEditText, InputMethodManager.SHOW_IMPLICIT);

        final TextView textViewPhoneTpe = (TextView) row.findViewById(R.id.selected_phone_type);
        textViewPhoneTpe.setText("Work");
        // Opens the business phone-type dialog targeting this row's label; the label text, when
        // non-empty, overrides the type taken from pojoPhone.
        textViewPhoneTpe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmailTypeDialogFragment fragment = new EmailTypeDialogFragment();
                String selectedPhoneType = getResources().getStringArray(R.array.array_phones_new)[0].toLowerCase();
                if (pojoPhone == null || TextUtils.isEmpty(pojoPhone.getType())) {
                    if (!TextUtils.isEmpty(textViewPhoneTpe.getText().toString())) {
                        selectedPhoneType = textViewPhoneTpe.getText().toString().trim().toLowerCase();
                    }
                } else {
                    selectedPhoneType = pojoPhone.getType().trim().equalsIgnoreCase("Work") ? "work" : (pojoPhone.getType().trim().equalsIgnoreCase("Work Fax") ? "work Fax" : "work");
                }
                if (!TextUtils.isEmpty(textViewPhoneTpe.getText().toString())) {
                    selectedPhoneType = textViewPhoneTpe.getText().toString().trim().toLowerCase();
                }
                Bundle args = new Bundle();
                args.putString("selectedType", selectedPhoneType);
                fragment.setBizMode(true);
                fragment.setArguments(args);
                fragment.setTargetView(textViewPhoneTpe);
                fragment.show(getSupportFragmentManager(), fragment.getTag());
            }
        });

        // Rows whose given number is empty are not added.
        boolean isLiteralEmpty = false;

        if (pojoPhone != null) {
            // Numbers split on whitespace: "+91 9876543210" gives a prefix and a number, while
            // "+919876543210" stays one piece.
            final String[] numbers = pojoPhone.getNumber().split("\\s+");
            removeImageView.setVisibility(View.VISIBLE);
            if (numbers.length == 1) {
                String number = numbers[0].trim();
                // One piece: the first three characters are dropped as the prefix, so
                // "+919876543210" shows "9876543210" and keeps the default tag.
                userInfoEditText.setText(number.substring(3, number.length()));
            } else {
                // Two pieces: the first becomes the tag (the prefix) and the second the visible
                // number.
                userInfoEditText.setTag(numbers[0].trim());
                userInfoEditText.setText(numbers[1].trim());
            }

            isLiteralEmpty = pojoPhone.getNumber().length() > 0 ? false : true;

            // Only "work fax" (any case) keeps its label; any other type shows "Work".
            if (pojoPhone.getType().equalsIgnoreCase("work fax")) {
                textViewPhoneTpe.setText("Work Fax");
            } else {
                textViewPhoneTpe.setText("Work");
            }

            boolean phoneVerified = pojoPhone.isVerified();

            // Counts the stored string including the prefix; shorter numbers get neither label nor
            // icon.
            if (pojoPhone.getNumber().length() > 9) {
                if (phoneVerified) {
                    if (numbers.length == 1) {
                        phoneNumbers.add(numbers[0].trim());
                    } else {
                        String phoneNumber = numbers[0].trim() + numbers[1].trim();
                        phoneNumbers.add(phoneNumber);
                    }
                    textViewVerifyLabel.setVisibility(View.GONE);
                    verifiedImageView.setVisibility(View.VISIBLE);
                } else {
                    textViewVerifyLabel.setVisibility(View.VISIBLE);
                    verifiedImageView.setVisibility(View.GONE);
                }
            } else {
                textViewVerifyLabel.setVisibility(View.GONE);
            }
        }

        // Watches the typed number. The checks run once it has 10 digits (the field allows at most
        // 10); shorter input rebuilds the entered-number list and hides the verify label.
        userInfoEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                if (userInfoEditText.getText().toString().length() > 9) {
                    removeImageView.setVisibility(View.VISIBLE);
                    addPhoneRowIfFilled();
                    boolean verified_old = false;
                    // The key joins the trimmed tag with the digits, for example "+91" and
                    // "9876543210".
                    String number = userInfoEditText.getTag().toString().trim() + userInfoEditText.getText().toString();
                    String enteredPhoneNumber = userInfoEditText.getText().toString().trim();
                    String localNumberInfo = prefs.getString(getString(R.string.pref_device_mobile), "");
                    // enteredPhoneKeys was last rebuilt while this row had 9 digits or fewer, so
                    // it lacks this row; a match means another row already has the number.
                    if (!enteredPhoneKeys.contains(number)) {
                        if (phoneNumbers.contains(number)) {
                            if (!localNumberInfo.equalsIgnoreCase(enteredPhoneNumber)) {
                                textViewVerifyLabel.setVisibility(View.GONE);
                                verifiedImageView.setVisibility(View.VISIBLE);
                                verified_old = false;
                            } else {
                                if (parentCardIds.contains(number)) {
                                    textViewVerifyLabel.setVisibility(View.GONE);
                                    verifiedImageView.setVisibility(View.VISIBLE);
                                    verified_old = true;
                                } else {
                                    textViewVerifyLabel.setVisibility(View.VISIBLE);
                                    verified_old = false;
                                }
                            }
                        } else {
                            if (parentCardIds.contains(number)) {
                                textViewVerifyLabel.setVisibility(View.GONE);
                                verifiedImageView.setVisibility(View.VISIBLE);
                                verified_old = true;
                            } else {
                                if (!localNumberInfo.equalsIgnoreCase(enteredPhoneNumber)) {
                                    textViewVerifyLabel.setVisibility(View.VISIBLE);
                                } else {
                                    textViewVerifyLabel.setVisibility(View.GONE);
                                }
                                verified_old = false;
                            }
                        }
                        // The final check decides what is shown: the row ends verified when the
                        // key equals the device country code plus mobile, or when verified_old was
                        // set from parentCardIds; visibilities set in the branches above are
                        // overwritten either way.
                        String mobileRaw = prefs.getString(getString(R.string.pref_device_country_code), "") + prefs.getString(getString(R.string.pref_device_mobile), "");
                        boolean verified = !mobileRaw.equalsIgnoreCase(number) ? verified_old : true;
                        if (verified) {
                            textViewVerifyLabel.setVisibility(View.GONE);
                            verifiedImageView.setVisibility(View.VISIBLE);
                        } else {
                            textViewVerifyLabel.setVisibility(View.VISIBLE);
                            verifiedImageView.setVisibility(View.GONE);
                        }
                    } else {
                        // Duplicate number: focus stays here and the row gets no verification
                        // state.
                        userInfoEditText.requestFocus();
                        AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_same_number), false);
                    }
                } else {
                    // Below 10 digits this row drops out of the rebuilt key list; at exactly 9, as
                    // after deleting a digit, the verified rows are checked for locking.
                    collectEnteredNumbers();
                    textViewVerifyLabel.setVisibility(View.GONE);
                    if (userInfoEditText.getText().toString().length() == 9) {
                        lockVerifiedNumbersIfSingle();
                    }
                }
            }
        });

        // The verify label starts OTP verification unless the number is already in phoneNumbers.
        textViewVerifyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = userInfoEditText.getTag().toString().trim() + userInfoEditText.getText().toString();
                if (!phoneNumbers.contains(number)) {
                    showVerifyContactDialog(userInfoEditText.getTag().toString().trim(), userInfoEditText.getText().toString());
                } else {
                    AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_number_already_verified), false);
                }
            }
        });

        // Caps the field at 10 characters, which is why "more than 9" means a full number
        // throughout.
        AppUtils.setMaxLength(userInfoEditText, 10);

        // The last remaining row cannot be removed.
        removeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layout.getChildCount() > 1) {
                    layout.removeView(row);
                }
            }
        });

        // A primary number cannot be edited or retyped.
        if (pojoPhone != null && pojoPhone.isPrimary()) {
            userInfoEditText.setEnabled(false);
            textViewPhoneTpe.setEnabled(false);
        }

        if (!isLiteralEmpty) {
            layout.addView(row);
        }
    }

    // When exactly one complete number is verified, a second pass locks the verified rows.
    private void lockVerifiedNumbersIfSingle() {
        // Counts verified 10-digit rows; at the last row, if exactly one was found, i = -1
        // restarts the loop with removed set. The second pass disables those rows, and no third
        // pass starts because removed stays true. Rows [verified, blank] end with the first row
        // locked.
        int secNum = 0;
        boolean removed = false;
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View childView = phoneContainer.getChildAt(i);
            EditText userInfoEditText = (EditText) childView.findViewById(R.id.edittext_userinfo_number);
            int phoneNumberLength = userInfoEditText.getText().length();
            if (phoneNumberLength == 10 && childView.findViewById(R.id.imageview_verified_number).getVisibility() == View.VISIBLE) {
                secNum++;
                if (removed) {
                    childView.findViewById(R.id.edittext_userinfo_number).setEnabled(false);
                    childView.findViewById(R.id.selected_phone_type).setEnabled(false);
                }
            }
            // The restart test runs at the last index of the first pass only.
            if (i >= (phoneContainer.getChildCount() - 1) && !removed) {
                if (secNum == 1) {
                    removed = true;
                    i = -1;
                }
            }
        }
    }

    /**
     * Rebuilds enteredPhoneKeys from the current rows, keeping only numbers longer than 9
     * characters; inner runs of spaces collapse to one before the length test.
     */
    private void collectEnteredNumbers() {
        enteredPhoneKeys.clear();
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View childView = phoneContainer.getChildAt(i);
            PrefixEditText userInfoEditText = (PrefixEditText) childView.findViewById(R.id.edittext_userinfo_number);
            String phoneNumber = userInfoEditText.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(phoneNumber)) {
                String number = userInfoEditText.getTag().toString().trim() + phoneNumber.trim();
                if (phoneNumber.trim().length() > 9) {
                    enteredPhoneKeys.add(number);
                }
            }
        }
    }

    /**
     * Asks the user to confirm a number before sending an OTP. Numbers of 9 digits or fewer are
     * refused, and so is the device's own number with its own code.
     */
    private void showVerifyContactDialog(final String countrycode, final String phoneNumber) {

        String localNumber = prefs.getString(getString(R.string.pref_device_country_code), "").trim();
        String localPhone = prefs.getString(getString(R.string.pref_device_mobile), "").trim();

        if (phoneNumber.length() > 9) {
            if (localNumber.equalsIgnoreCase(countrycode.trim()) && localPhone.equalsIgnoreCase(phoneNumber)) {
                AppUtils.showSnackBar(this, getString(R.string.error_reg_entered_num_cant_same), false);
            } else {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_verify_contact);
                dialog.setCancelable(true);

                TextView textViewPhoneNum = (TextView) dialog.findViewById(R.id.textview_verify_contact_phone);
                TextView textViewEdit = (TextView) dialog.findViewById(R.id.textview_verify_contact_edit);
                TextView textViewOk = (TextView) dialog.findViewById(R.id.textview_verify_contact_ok);

                textViewPhoneNum.setText(countrycode + phoneNumber);

                textViewEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });

                // Confirming stores the code and number in countryCode and company, which
                // buildNumberJson reads when the OTP request is built.
                textViewOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        countryCode = countrycode;
                        company = phoneNumber;
                        sendOtpRequest();
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        } else {
            AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_invalid_contact), false);
        }
    }

    /**
     * Sends the OTP request for countryCode plus company behind a non-cancellable progress dialog;
     * the reply is handled by otpCallback. Offline only the no-connection dialog appears.
     */
    private void sendOtpRequest() {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(ActivityAddBizCard.this);
            progressDialog.setMessage(getString(R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            app.getApiService().setOtpSecondaryNumber(prefs.getString(getString(R.string.pref_device_id), ""),
                    "setotpforsecondarynumber", buildNumberJson(), prefs.getString(getString(R.string.pref_device_app_id), ""), prefs.getString(getString(R.string.pref_device_token), ""), "1.0.6")
                    .enqueue(otpCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Produces {"number": code + number}; a JSON error leaves the object empty.
     */
    private String buildNumberJson() {

        JSONObject number = new JSONObject();
        try {
            number.put("number", countryCode + company);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return number.toString();
    }

    /**
     * Builds one email row, optionally filled from emailCardInfo, and appends it to the given
     * layout. Verified state comes from verifiedEmails at build time, and the verify label is
     * wired only for an existing card.
     */
    private void addEmailRow(final LinearLayout layout, final EmailCardInfo emailCardInfo) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {return;}

        // Inflated against the layout without attaching, so the row gets the container's layout
        // parameters.
        final View row = inflater.inflate(R.layout.row_add_email, layout, false);
        final ImageView imageViewRemove = (ImageView) row.findViewById(R.id.imageview_remove_email);
        final TextView textViewVerified = (TextView) row.findViewById(R.id.textview_email_verified);
        final ImageView imageViewVerified = (ImageView) row.findViewById(R.id.imageview_verified_email);
        final EditText userInfoEditText = (EditText) row.findViewById(R.id.edittext_userinfo_email);
        final TextView textViewEmailType = (TextView) row.findViewById(R.id.selected_email_type);
        textViewEmailType.setText("Work");

        // Rows after the first get the "additional email" hint.
        if (layout.getChildCount() >= 1) {
            userInfoEditText.setHint(context.getResources().getString(R.string.enter_additional_email));
        }

        final TextView textViewRecoveryLabel = (TextView) row.findViewById(R.id.textview_email_recovery_label);
        textViewRecoveryLabel.setText(getString(R.string.text_don_t_forget_to_verify_email));
        if (layout.getChildCount() > 0) {
            if (layout.getChildAt(0) == row) {
                textViewRecoveryLabel.setVisibility(View.GONE);
            }
        }
        userInfoEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        userInfoEditText.setSingleLine(true);
        userInfoEditText.setMaxLines(1);

        // Input passes the username filter and is capped at 45 characters.
        userInfoEditText.setFilters(new InputFilter[]{AppUtils.usernameFilter, new InputFilter.LengthFilter(45)});
        imageViewRemove.setVisibility(View.GONE);
        // Without an input method service the method returns here and the row is not added.
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {return;}
        inputMethodManager.showSoftInput(userInfoEditText, InputMethodManager.SHOW_IMPLICIT);

        // Only "work" and "work fax" types change the label; others stay "Work".
        if (emailCardInfo != null) {
            userInfoEditText.setText(emailCardInfo.getEmails());
            if (emailCardInfo.getCardType().equalsIgnoreCase("work")) {
                textViewEmailType.setText("Work");
            } else if (emailCardInfo.getCardType().equalsIgnoreCase("work fax")) {
                textViewEmailType.setText("Work Fax");
            }
        }

        // Per-row watcher. A duplicate across rows disables submit and stops. Otherwise the row
        // gets its remove icon, a blank trailing row is ensured, and the verified icon and submit
        // state follow the text.
        userInfoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(validateUniqueEmails())) {
                    AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_same_email), false);
                    disableSubmitButton();
                    textViewVerified.setVisibility(View.GONE);
                    return;
                }
                // Any non-duplicate change shows the remove icon and may append a blank row.
                imageViewRemove.setVisibility(View.VISIBLE);
                addEmailRowIfFilled();
                if (editable.length() > 0 && !AppUtils.isNotValidEmail(editable.toString().trim())) {
                    // A known email shows the verified icon; an unknown one shows the verify label
                    // only when cardId is set.
                    if (isKnownEmail(editable.toString().trim())) {
                        textViewVerified.setVisibility(View.GONE);
                        imageViewVerified.setVisibility(View.VISIBLE);
                    } else {
                        textViewVerified.setVisibility(View.VISIBLE);
                        imageViewVerified.setVisibility(View.GONE);
                        if (TextUtils.isEmpty(cardId)) {
                            textViewVerified.setVisibility(View.GONE);
                        } else {
                            textViewVerified.setVisibility(View.VISIBLE);
                        }
                    }
                    // A valid email enables submit only when company and designation are both
                    // non-empty.
                    if (companyNameEdit.getText().toString().length() > 0 && editText.getText().toString().length() > 0) {
                        enableSubmitButton();
                    } else {
                        disableSubmitButton();
                    }
                } else {
                    textViewVerified.setVisibility(View.GONE);
                    disableSubmitButton();
                }
            }
        });

        // Opens the business email-type dialog; a stored type containing "work" preselects "work",
        // otherwise the label text does.
        textViewEmailType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EmailTypeDialog fragment = new EmailTypeDialog();
                String selectedEmailType = getResources().getStringArray(R.array.array_email)[0].toLowerCase();
                if (emailCardInfo != null && !TextUtils.isEmpty(emailCardInfo.getCardType())) {
                    if (emailCardInfo.getCardType().toLowerCase().contains("work")) {
                        selectedEmailType = "work";
                    }
                } else {
                    if (!TextUtils.isEmpty(textViewEmailType.getText().toString())) {
                        selectedEmailType = textViewEmailType.getText().toString().trim().toLowerCase();
                    }
                }
                Bundle args = new Bundle();
                args.putString("selectedEmailType", selectedEmailType);
                fragment.setArguments(args);
                fragment.setBizMode(true);
                fragment.setTargetText(textViewEmailType);
                fragment.show(getSupportFragmentManager(), fragment.getTag());
            }
        });

        // Prefilled rows get their verified state now; a primary email that is known is locked
        // against editing.
        if (emailCardInfo != null) {
            if (isKnownEmail(userInfoEditText.getText().toString())) {
                textViewVerified.setVisibility(View.GONE);
                imageViewVerified.setVisibility(View.VISIBLE);
            } else {
                textViewVerified.setVisibility(View.VISIBLE);
                imageViewVerified.setVisibility(View.GONE);
            }
            if (emailCardInfo.isPrimary() && isKnownEmail(emailCardInfo.getEmails())) {
                userInfoEditText.setEnabled(false);
            }
            imageViewRemove.setVisibility(View.VISIBLE);
        }
        layout.addView(row);

        // The last remaining row cannot be removed; after removal the submit state is recomputed
        // from all remaining rows.
        imageViewRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layout.getChildCount() > 1) {
                    decrementPendingUploads();
                    layout.removeView(row);
                    // validateEmails treats a blank trailing row as invalid, so removing a row
                    // while a blank row remains disables submit.
                    String emailValidation = validateEmails();
                    if (TextUtils.isEmpty(emailValidation)) {
                        enableSubmitButton();
                    } else {
                        disableSubmitButton();
                    }
                }
            }
        });

        // New cards cannot request email verification, so the label is hidden.
        if (TextUtils.isEmpty(cardId)) {
            textViewVerified.setVisibility(View.GONE);
        }

        // Sends a verification email for this row's address and cardId. Invalid addresses, an
        // already "verified" label and offline taps are ignored or refused; the label hides during
        // the request and returns on any failure.
        if (!TextUtils.isEmpty(cardId)) {
            textViewVerified.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String userInfo = userInfoEditText.getText().toString().trim();
                    if (AppUtils.isNotValidEmail(userInfo)) {return;}
                    if (getString(R.string.text_verified).equalsIgnoreCase(textViewVerified.getText().toString())) {return;}
                    if (!app.isNetworkAvailable()) {
                        app.showNoConnectionDialog(context);
                        return;
                    }
                    textViewVerified.setVisibility(View.GONE);
                    app.getApiService().checkVerifyEmail(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""),
                            "verifyemail", buildEmailJson(userInfo), "1.0.6", prefs.getString(getString(R.string.pref_device_token), "")).enqueue(new Callback<MessageOnlyResponse>() {
                        @Override
                        public void onResponse(Call<MessageOnlyResponse> call, Response<MessageOnlyResponse> response) {
                            if (context == null) {return;}
                            if (response.isSuccessful() && response.body() != null) {
                                MessageOnlyResponse emailResponse = response.body();
                                if (!TextUtils.isEmpty(emailResponse != null ? emailResponse.getResultFlag() : null) && emailResponse.getResultFlag().equals("1")) {
                                    if (emailResponse.getMessageData() != null) {
                                        // Success shows the server message in the email-sent
                                        // dialog; the label stays hidden.
                                        AppUtils.showEmailSentDialog(context, emailResponse.getMessageData().getMessage());
                                    } else {
                                        textViewVerified.setVisibility(View.VISIBLE);
                                        AppUtils.showToast(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
                                    }
                                } else {
                                    textViewVerified.setVisibility(View.VISIBLE);
                                    if (emailResponse != null && emailResponse.getMessageData() != null) {
                                        AppUtils.showToast(ActivityAddBizCard.this, emailResponse.getMessageData().getMessage());
                                    } else {
                                        AppUtils.showToast(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
                                    }
                                }
                            } else {
                                textViewVerified.setVisibility(View.VISIBLE);
                                AppUtils.showToast(ActivityAddBizCard.this, getString(R.string.message_something_wrong));
                            }
                        }

                        @Override
                        public void onFailure(Call<MessageOnlyResponse> call, Throwable t) {
                            if (context == null) {return;}
                            textViewVerified.setVisibility(View.VISIBLE);
                            AppUtils.showToast(ActivityAddBizCard.this, getString(R.string.try_again));
                        }
                    });
                }
            });
        }
    }
    private boolean hasProfilePhoto;
    private JSONArray emailsJson;

    /**
     * Adds the parent card's stored emails, trimmed and lowercased, skipping blank ones. The stack
     * is not cleared first, so repeated calls add duplicates, which contains() tolerates.
     */
    private void loadKnownEmails(){
        String currentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
        List<EmailCardInfo> userCardInfos = MyApplication.getDatabase().getEmailsByCardId(currentCardId);
        if (userCardInfos.size() > 0) {
            for (EmailCardInfo emailCardInfo : userCardInfos) {
                if (TextUtils.isEmpty(emailCardInfo.getEmails()) || TextUtils.isEmpty(emailCardInfo.getEmails().trim())) continue;
                verifiedEmails.add(emailCardInfo.getEmails().trim().toLowerCase());
            }
        }
    }

    /**
     * Compares the trimmed, lowercased address with verifiedEmails; blank input is never known.
     */
    private boolean isKnownEmail (String email) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(email.trim())) return false;
        return verifiedEmails.contains(email.trim().toLowerCase());
    }

    /**
     * Returns the same-email message when two rows before the first empty row hold identical
     * trimmed text. Scanning stops at the first empty row with no error, so rows after it are not
     * compared.
     */
    private String validateUniqueEmails(){
        String errorString = "";
        Stack<String> mails = new Stack<>();
        String email;
        int childCount = emailContainer.getChildCount();
        for(int i=0; i<childCount; i++){
            email = ((EditText)emailContainer.getChildAt(i).findViewById(R.id.edittext_userinfo_email)).getText().toString().trim();
            if(TextUtils.isEmpty(email)) {
                errorString = "";
                break;
            } else if(mails.contains(email)){
                errorString = getString(R.string.error_same_email);
                break;
            } else {mails.add(email);}
        }

        return errorString;
    }

    /**
     * Body of verifyemail: {"cardid": cardId, "email": email}.
     */
    private String buildEmailJson(String email){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cardid", cardId);
            jsonObject.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Stops at zero rather than going negative.
     */
    private void decrementPendingUploads(){
        if(pendingUploadCount !=0){ pendingUploadCount--; } else {pendingUploadCount =0;}
    }

    /**
     * Shows a camera/gallery chooser. The preference flag records whether the pick is for the
     * portfolio (true) or the profile picture (false), and onActivityResult reads it to route the
     * chosen image.
     */
    private void showImagePickerDialog(boolean isExtraMedia) {
        if(isExtraMedia){
            prefs.edit().putBoolean(getString(R.string.pref_is_uploading_extra_media),true).apply();
        }else {
            prefs.edit().putBoolean(getString(R.string.pref_is_uploading_extra_media),false).apply();
        }

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.text_select_image));
        final ArrayAdapter<String> selectDialogAdapter = new ArrayAdapter<>(context, R.layout.dialog_singlechoice_selectimage);

        selectDialogAdapter.add(getString(R.string.text_camera));
        selectDialogAdapter.add(getString(R.string.text_gallery));
        builder.setNegativeButton(getString(R.string.message_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Item 0 is the camera and item 1 the gallery; item 2 clears the picture and, when
        // hasProfilePhoto is set, removes it on the server.
        builder.setAdapter(selectDialogAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // hasPermissions reports missing permissions, and only on M and above; then
                    // pickImage requests them. Otherwise, with everything granted or below M, the
                    // camera starts at once.
                    if (hasPermissions(context, cameraPermissions)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pickImage(true);
                    } else {
                        try {
                            startCameraCapture();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (which == 1) {
                    // Same pattern for the gallery: missing storage permission goes through
                    // pickImage, otherwise ACTION_PICK opens, or a GET_CONTENT chooser when no
                    // picker app resolves.
                    if (hasPermissions(context, emailTypes)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pickImage(false);
                    } else {
                        Intent openGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        boolean isActivityFound = openGalleryIntent.resolveActivityInfo(getPackageManager(), 0) != null;
                        if (isActivityFound) {
                            startActivityForResult(openGalleryIntent, 1);
                            awaitingOtp = true;
                        } else {
                            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Choose an image"), 1);
                            awaitingOtp = true;
                        }
                    }

                } else if (which == 2) {
                    editing = false;
                    imageView.setImageBitmap(null);
                    ConstantCodes.cacheFile = null;
                    findViewById(R.id.linear_image_layout).setBackgroundResource(R.drawable.profile_icon_bg);
                    if (hasProfilePhoto) removePhoto();
                }

            }
        });
        // The chooser can only be closed through an item or the cancel button.
        builder.setCancelable(false);
        builder.show();
    }

    // Returns true when any of the given permissions is not granted yet.
    private boolean hasPermissions(Context context, String... permissions) {
        // Below M every permission counts as granted, so this returns false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return true;
            }
        }
        return false;
    }

    /**
     * Creates a MediaStore entry titled "lorraren_" plus the current seconds and ".jpg", and asks
     * the camera to write into it. The result returns under request code 2 and is read back
     * through imageUri.
     */
    private void startCameraCapture() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "lorraren_" + System.currentTimeMillis() / 1000 + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 2);
        awaitingOtp = true;
    }

    /**
     * Continues the pick after a permission dialog: 3 starts the camera, 4 opens the gallery, and
     * 456 opens the PDF picker. Only the first grant result is checked in each case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 3:
                boolean cameraPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraPermissionGranted) {
                    try {
                        startCameraCapture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 4:
                boolean readStoragePermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (readStoragePermissionGranted) {
                    Intent openGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    boolean isActivityFound = openGalleryIntent.resolveActivityInfo(getPackageManager(), 0) != null;
                    if (isActivityFound) {
                        startActivityForResult(openGalleryIntent, 1);
                        awaitingOtp = true;
                    } else {
                        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Choose an image"), 1);
                        awaitingOtp = true;
                    }
                }
                break;
            // PDF picking counts active (PDF) attachments against the stored limit, default 5; the
            // refusal text names 5 whatever the limit is.
            case 456:
                boolean pdfPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(pdfPermissionGranted){
                    int pdfMaxLimit = prefs.getInt(getString(R.string.pref_portfolio_pdf_limit), 5);
                    if(countAttachments(true) < pdfMaxLimit){
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("application/pdf");
                        startActivityForResult(Intent.createChooser(intent, "Select PDF"), REQUEST_CODE_OTHER);
                    } else AppUtils.showToast(ActivityAddBizCard.this, "max 5 can be selected");
                }
                break;
            default:
                break;
        }
    }
    private boolean pendingUpload;
    /**
     * Extension, with its dot, of the picked background; sent with background uploads and used in
     * the update file name and media type.
     */
    private String backImageExt;
    /**
     * Holds the extension of the last picked image for the GIF test.
     */
    private String draftCompany;
    /**
     * URI string or address of the current profile picture; buildEditBizCard saves it so
     * populateCard can reload the picture after recreation.
     */
    private String imageUrl;
    private String cardName;

    /**
     * Routes results by request code: map address, camera, gallery, crop, OTP, background, address
     * editor and PDF picker. Every path that does not return early ends by passing the result to
     * super, the Facebook callback manager and the Twitter button.
     */
    @Override
    public void onActivityResult(int av_requestCode, int av_resultCode, Intent intentImage)
    {
        // Any returning result clears the flag, whichever screen sent it.
        awaitingOtp = false;
        // Map result: with a non-empty "mapLocationData", the place details and coordinates are
        // copied into the address with a success status; otherwise its map location and
        // coordinates are cleared.
        if (av_requestCode == REQUEST_CODE_MAP && av_resultCode == RESULT_OK)
        {
            if (recyclerView != null)
            {

                if (intentImage != null && intentImage.getExtras() != null)
                {
                    int position = intentImage.getIntExtra("positionData", -1);
                    if (position != -1)
                    {

                        AddressInfo addressInfo = addresses.get(position);

                        if (!TextUtils.isEmpty(intentImage.getStringExtra("mapLocationData")))
                        {
                            setLocationFromBundle(addressInfo, intentImage.getExtras());
                            addressInfo.setLatitude(intentImage.getDoubleExtra("latData", 0.0));
                            addressInfo.setLongitude(intentImage.getDoubleExtra("longData", 0.0));
                            addressInfo.setMapLocation(intentImage.getStringExtra("mapLocationData"));
                            addressInfo.setGeoLocationStatus(getString(R.string.geoLocationSuccessfully));
                        }
                        else
                        {
                            addressInfo.setGeoLocationStatus("");
                            addressInfo.setMapLocation("");
                            addressInfo.setLatitude(0.0);
                            addressInfo.setLongitude(0.0);
                        }

                        addresses.set(position, addressInfo);
                        adapter.notifyItemChanged(position);
                    }
                }


            }
        }
        else if (av_requestCode == 2 && av_resultCode == RESULT_OK)
        {
            // Camera result: the file path is read from the DATA column of imageUri and kept in
            // ConstantCodes.userEmail, which the crop result and addImageAttachment later read. A
            // path without a dot makes the extension substring throw, which the catch reports as
            // an unusable image.
            try
            {
                String[] orientationColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                Cursor cursor = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);

                if (cursor != null)
                {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(orientationColumn[0]);
                    String imagePath = cursor.getString(columnIndex);
                    ConstantCodes.userEmail = imagePath;
                    cursor.close();
                    // For "/sdcard/DCIM/a.jpg" the extension is ".jpg".
                    frontImageExt = ConstantCodes.userEmail.substring(ConstantCodes.userEmail.lastIndexOf("."));
                    draftCompany = frontImageExt;

                    // A GIF is shown as is and becomes the upload file without cropping; any other
                    // image goes to the crop screen under 7894.
                    if (!TextUtils.isEmpty(draftCompany) && draftCompany.toLowerCase().equalsIgnoreCase(".gif"))
                    {
                        editing = true;
                        findViewById(R.id.linear_image_layout).setBackgroundResource(R.drawable.drawable_circle_white);
                        RequestOptions requestOptions = new RequestOptions();
                        requestOptions = requestOptions.circleCrop();
                        Glide
                                .with(context)
                                .load(ConstantCodes.userEmail)
                                .apply(requestOptions)
                                .into(new DrawableImageViewTarget(imageView));

                        // cacheFile is the file the next save uploads as the picture.
                        ConstantCodes.cacheFile = new File(ConstantCodes.userEmail);
                        imageUrl = ConstantCodes.cacheFile.toURI().toString();

                    }
                    else
                    {
                        startActivityForResult(new Intent(context, ActivityImageCropping.class), 7894);
                    }
                    awaitingOtp = true;

                }
                else
                {
                    AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_unable_to_choose), false);
                }
            }
            catch (Exception e)
            {
                AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_unable_to_choose), false);
                Logger.logError(getClass().getSimpleName() + " onActivityResult", e.toString());
            }
        }
        else if (av_requestCode == 1 && av_resultCode == RESULT_OK)
        {
            // Gallery result, split by the preference flag: false sets the profile picture, true
            // adds a portfolio attachment.
            if (intentImage != null)
            {
                if (!prefs.getBoolean(getString(R.string.pref_is_uploading_extra_media), false))
                {
                    try
                    {
                        final Uri imageUri = intentImage.getData();
                        // URIs ending in "media" are refused with a toast, and the method returns
                        // before the SDK callbacks get the result.
                        if (imageUri != null && imageUri.toString().endsWith("media"))
                        {
                            AppUtils.showToast(this, "Couldn't load this photo. Please try again");
                            return;
                        }
                        if (imageUri != null)
                        {
                            Cursor cursor = context.getContentResolver().query(imageUri, null, null, null, null);
                            String imagePath;
                            // Without a cursor the URI's own path is used as the file path.
                            if (cursor == null)
                            {
                                imagePath = imageUri.getPath();
                            }
                            else
                            {
                                cursor.moveToFirst();
                                int idx = cursor.getColumnIndex(ImageColumns.DATA);
                                imagePath = cursor.getString(idx);
                                cursor.close();
                            }

                            ConstantCodes.userEmail = imagePath;

                            frontImageExt = ConstantCodes.userEmail.substring(ConstantCodes.userEmail.lastIndexOf("."));
                            draftCompany = frontImageExt;
                            if (!TextUtils.isEmpty(draftCompany) && draftCompany.toLowerCase().equalsIgnoreCase(".gif"))
                            {

                                editing = true;
                                findViewById(R.id.linear_image_layout).setBackgroundResource(R.drawable.drawable_circle_white);
                                RequestOptions requestOptions = new RequestOptions();
                                requestOptions = requestOptions.circleCrop();
                                Glide
                                        .with(context)
                                        .load(ConstantCodes.userEmail)
                                        .apply(requestOptions)
                                        .into(new DrawableImageViewTarget(imageView));


                                ConstantCodes.cacheFile = new File(ConstantCodes.userEmail);
                                // The picked file path is also stored in preferences as the
                                // temporary business image.
                                prefs.edit()
                                        .putString(getString(R.string.pref_biz_temp_image), ConstantCodes.cacheFile.getAbsolutePath()).apply();

                                imageUrl = ConstantCodes.cacheFile.toURI().toString();
                                cardName = ConstantCodes.cacheFile.getAbsolutePath();
                            }
                            else
                            {
                                startActivityForResult(new Intent(context, ActivityImageCropping.class), 7894);
                            }
                            awaitingOtp = true;
                        }
                        else
                        {
                            AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_unable_to_choose), false);
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_unable_to_choose), false);
                        Logger.logError(getClass().getSimpleName() + " onActivityResult", e.toString());
                    }
                }
                else
                {
                    // Portfolio route: the local backImageExt here shadows the field, so the
                    // card's background extension is untouched.
                    try
                    {
                        final Uri imageUri = intentImage.getData();
                        if (imageUri != null && imageUri.toString().endsWith("media"))
                        {
                            AppUtils.showToast(this, "Couldn't load this photo. Please try again");
                            return;
                        }
                        if (imageUri != null)
                        {
                            Cursor cursor = context.getContentResolver().query(imageUri, null, null, null, null);
                            String imagePath;
                            if (cursor == null)
                            {
                                imagePath = imageUri.getPath();
                            }
                            else
                            {
                                cursor.moveToFirst();
                                int idx = cursor.getColumnIndex(ImageColumns.DATA);
                                imagePath = cursor.getString(idx);
                                cursor.close();
                            }

                            ConstantCodes.userEmail = imagePath;

                            String backImageExt = ConstantCodes.userEmail.substring(ConstantCodes.userEmail.lastIndexOf("."));
                            draftCompany = backImageExt;
                            if (!TextUtils.isEmpty(draftCompany) && draftCompany.toLowerCase().equalsIgnoreCase(".gif"))
                            {
                                // While extra media is uploading, a picked GIF is added uncropped as a
                                // not-yet-uploaded attachment, with its token made as for the cropped
                                // images, and its upload started. The card picture is left unchanged.
                                ItemState itemState = new ItemState();
                                itemState.setActive(false);
                                itemState.setSubtitle(".gif");
                                itemState.setTitle(ConstantCodes.userEmail);
                                itemState.setDetail("abcd");
                                // Token as "<card id>_yyyyMMdd_HHmmss"; in edit mode the card id
                                // is cardId, otherwise the parent card id.
                                itemState.setNote((isEdit ? cardId : prefs.getString(getString(R.string.prefParentCardId), "")) + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));
                                itemState.setSelected(false);
                                findViewById(R.id.layout_divider_attachments_view).setVisibility(View.VISIBLE);
                                findViewById(R.id.linear_attachments_view).setVisibility(View.VISIBLE);
                                attachments.add(itemState);
                                attachmentAdapter.notifyItemInserted(attachments.size() - 1);
                                uploadNextAttachment();
                            }
                            else
                            {
                                // Non-GIF portfolio images go through the crop screen; the crop
                                // result then asks for a name.
                                startActivityForResult(new Intent(context, ActivityImageCropping.class), 7894);
                            }
                            awaitingOtp = true;
                        }
                        else
                        {
                            AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_unable_to_choose), false);
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_unable_to_choose), false);
                        Logger.logError(getClass().getSimpleName() + " onActivityResult", e.toString());
                    }
                }
            }
            else
            {
                AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_unable_to_choose), false);
            }
        }

        else if (av_requestCode == 7894)
        {
            // Crop result, ignored unless RESULT_OK; the preference flag again decides between
            // profile picture and portfolio.
            if (av_resultCode == RESULT_OK)
            {
                if (!prefs.getBoolean(getString(R.string.pref_is_uploading_extra_media), false))
                {
                    editing = true;
                    imageView.setImageBitmap(null);
                    // The cropped bitmap in ConstantCodes.userPhotoThumb is shown circular when
                    // present.
                    if (ConstantCodes.userPhotoThumb != null)
                    {
                        Bitmap bitmap = AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb);
                        imageView.setImageBitmap(bitmap);
                    }
                    // The extension comes from the original picked path, so a cropped PNG keeps
                    // ".png" and is saved as PNG.
                    String extension = ConstantCodes.userEmail.substring(ConstantCodes.userEmail.lastIndexOf("."));
                    String imageFilePath = saveProfileBitmap(ConstantCodes.userPhotoThumb, extension);
                    // saveProfileBitmap returns the directory, so the file name "profile" plus
                    // extension is added here to point at the written file.
                    ConstantCodes.cacheFile = new File(imageFilePath, "profile" + extension);
                    prefs.edit()
                            .putString(getString(R.string.pref_biz_temp_image), ConstantCodes.cacheFile.getAbsolutePath()).apply();
                    imageUrl = ConstantCodes.cacheFile.toURI().toString();
                    cardName = ConstantCodes.cacheFile.getAbsolutePath();

                }
                else
                {
                    // Portfolio crops ask for a display name before the attachment is added and
                    // uploaded.
                    showAttachmentNameDialog(false, "");
                }
            }
        }
        else if (av_requestCode == REQUEST_CODE_OTP && av_resultCode == RESULT_OK)
        {
            // OTP result: the returned verified list replaces phoneNumbers, and each row of 10
            // digits gets its icon or verify label from that list.
            phoneNumbers = intentImage.getStringArrayListExtra(getString(R.string.bundlePhoneArray));

            for (int i = 0; i < phoneContainer.getChildCount(); i++)
            {
                View childView = phoneContainer.getChildAt(i);
                PrefixEditText makeNUmber = childView.findViewById(R.id.edittext_userinfo_number);
                TextView textViewVerified = childView.findViewById(R.id.textview_mobiles_verified);
                ImageView verifiedImage = childView.findViewById(R.id.imageview_verified_number);
                String phone = makeNUmber.getText().toString().trim();
                if (phone.trim().length() > 9)
                {
                    if (!TextUtils.isEmpty(phone))
                    {
                        String phoneTag = makeNUmber.getTag().toString().trim() + phone.trim();
                        if (phone.length() > 9)
                        {
                            // A number that AppUtils.hasLongSubstring matches against the device
                            // mobile is shown as verified without consulting the list.
                            if (!AppUtils.hasLongSubstring(phone, prefs.getString(getString(R.string.pref_device_mobile), "")))
                            {
                                if (phoneNumbers.contains(phoneTag))
                                {
                                    verifiedImage.setVisibility(View.VISIBLE);
                                    textViewVerified.setVisibility(View.GONE);
                                }
                                else
                                {
                                    textViewVerified.setVisibility(View.VISIBLE);
                                    verifiedImage.setVisibility(View.GONE);
                                }
                            }
                            else
                            {
                                verifiedImage.setVisibility(View.VISIBLE);
                                textViewVerified.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            textViewVerified.setVisibility(View.VISIBLE);
                            verifiedImage.setVisibility(View.GONE);
                        }

                    }
                    else
                    {
                        textViewVerified.setVisibility(View.VISIBLE);
                        verifiedImage.setVisibility(View.GONE);
                    }
                }
            }
            // Afterwards, with two or more verified rows, every verified row is made editable
            // again.
            enableUnverifiedPhones();
        }
        else if (av_requestCode == 101 && av_resultCode == RESULT_OK)
        {
            // Background result: the placeholder text hides and the background area turns white.
            findViewById(R.id.textview_profile_pic).setVisibility(View.GONE);
            findViewById(R.id.imageViewBg).setBackgroundColor(Color.WHITE);

            // A "url" extra is a preset name kept in backgroundUrl and loaded from the background
            // asset base.
            if (intentImage.getStringExtra("url") != null && !TextUtils.isEmpty(intentImage.getStringExtra("url")))
            {
                String eventTitle = intentImage.getStringExtra("url");
                backgroundUrl = eventTitle;
                RequestOptions requestOptions = new RequestOptions();
                requestOptions = requestOptions
                        .placeholder(R.drawable.card_background)
                        .error(R.drawable.card_background);

                Glide
                        .with(context)
                        .load("http://cardhost.example/assets/bg/" + eventTitle)
                        .apply(requestOptions)
                        .into(new DrawableImageViewTarget(backgroundImage));
            }
            else if (!TextUtils.isEmpty(ConstantCodes.userName))
            {
                // Otherwise ConstantCodes.userName holds a local background path; backgroundUrl is
                // cleared so no preset is sent, and backImageExt comes from that path.
                backgroundUrl = "";
                RequestOptions requestOptions = new RequestOptions();
                requestOptions = requestOptions
                        .placeholder(R.drawable.card_background)
                        .error(R.drawable.card_background);

                Glide
                        .with(context)
                        .load(ConstantCodes.userName)
                        .apply(requestOptions)
                        .into(new DrawableImageViewTarget(backgroundImage));
                backImageExt = ConstantCodes.userName.substring(ConstantCodes.userName.lastIndexOf("."));
            }
        }
        else if (av_requestCode == 5 && av_resultCode == RESULT_OK)
        {
            // Address editor result: the values go into the child of addressContainer at
            // "childindex", and its address text reopens the editor with the same values.
            int childIndex = intentImage.getIntExtra("childindex", -1);
            if (childIndex != -1)
            {
                View childaddressView = addressContainer.getChildAt(childIndex);
                final String streeName = intentImage.getStringExtra("streetaddress");
                final String landmark = intentImage.getStringExtra("featurename");
                final String buildNumber = intentImage.getStringExtra("buildingno");
                final String area = intentImage.getStringExtra("sublocality");
                final String city = intentImage.getStringExtra("city");
                final String pincode = intentImage.getStringExtra("postalcode");
                final String state = intentImage.getStringExtra("state");
                final String country = intentImage.getStringExtra("country");
                final String gps = intentImage.getStringExtra("maplocation");
                final double latitude = intentImage.getDoubleExtra("lat", 0.0);
                final double longiude = intentImage.getDoubleExtra("long", 0.0);
                TextView textViewAddress = childaddressView.findViewById(R.id.textview_userinfo_address);

                ImageView imageViewClose = childaddressView.findViewById(R.id.imageview_remove_address);
                imageViewClose.setVisibility(View.VISIBLE);
                // The click listener captures this result's values, so a later tap reopens the
                // editor with them.
                textViewAddress.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AddressInfo addressInfo = new AddressInfo();
                        addressInfo.setArea(area);
                        addressInfo.setBuildingNamenumber(buildNumber);
                        addressInfo.setCity(city);
                        addressInfo.setState(state);
                        addressInfo.setCountry(country);
                        addressInfo.setLandmark(landmark);
                        addressInfo.setPincode(pincode);
                        addressInfo.setGeotag(latitude + "," + longiude);
                        addressInfo.setMapLocation(gps);
                        openAddressEditor(addressInfo, childIndex);
                    }
                });
                // Summary text joins the non-empty building, city, state and country title-cased;
                // building "B1", city "X", no state and country "Y" gives "B1, X, Y".
                String address = (!TextUtils.isEmpty(buildNumber) ? AppUtils.toTitleCase(buildNumber) + ", " : "");
                address += (!TextUtils.isEmpty(city) ? AppUtils.toTitleCase(city) + ", " : "");
                address += (!TextUtils.isEmpty(state) ? AppUtils.toTitleCase(state) + ", " : "");
                address += (!TextUtils.isEmpty(country) ? AppUtils.toTitleCase(country) : "");
                textViewAddress.setText(address);

                EditText edittextAddressBuild = childaddressView.findViewById(R.id.edittext_address_buildingname);
                EditText edittextAddressLandmark = childaddressView.findViewById(R.id.edittext_address_landmark);
                EditText edittextAddressStreet = childaddressView.findViewById(R.id.edittext_address_street);
                EditText edittextAddressArea = childaddressView.findViewById(R.id.edittext_address_area);
                EditText edittextAddressCity = childaddressView.findViewById(R.id.edittext_address_city);
                EditText edittextAddressState = childaddressView.findViewById(R.id.edittext_address_state);
                EditText edittextAddressPincode = childaddressView.findViewById(R.id.edittext_address_pincode);
                EditText edittextAddressCountry = childaddressView.findViewById(R.id.edittext_address_country);
                EditText edittextAddressGps = childaddressView.findViewById(R.id.edittext_address_geotag);
                EditText edittextAddressMapLocation = childaddressView.findViewById(R.id.edittext_address_maplocation);

                edittextAddressBuild.setText(buildNumber);
                edittextAddressStreet.setText(streeName);
                edittextAddressArea.setText(area);
                edittextAddressCity.setText(city);
                edittextAddressState.setText(state);
                edittextAddressCountry.setText(country);
                edittextAddressLandmark.setText(landmark);
                edittextAddressPincode.setText(pincode);
                edittextAddressGps.setText(latitude + "," + longiude);
                edittextAddressMapLocation.setText(gps);
            }
        }

        else if (av_requestCode == REQUEST_CODE_OTHER && intentImage != null && intentImage.getData() != null)
        {
            // PDF result, handled whenever data is returned, regardless of the result code.
            Uri uri = intentImage.getData();
            // getRealPathFromUri returns null for URIs it cannot map, which is reported as a
            // missing file.
            String path = getRealPathFromUri(context, uri);
            String size = getFileSize(context, uri);
            int maxPdfSizeLimit = prefs.getInt(getString(R.string.pref_portfolio_pdfsize_limit), 3);
            if (path != null)
            {
                File file = new File(path);
                if (file.exists())
                {
                    // The size column is in bytes, so dividing by 1024 gives kilobytes, compared
                    // with the megabyte limit times 1024. With the default 3, up to 3072 KB
                    // passes; a size of "0" is refused.
                    long sizeInMb = Long.parseLong(size) / 1024;
                    if (sizeInMb <= maxPdfSizeLimit * 1024 && sizeInMb > 0)
                    {
                        showAttachmentNameDialog(true, path);

                    }
                    else
                    {
                        AppUtils.showSnackBar(this, "Max size can be " + maxPdfSizeLimit + " mb");
                    }

                }
                else
                {
                    AppUtils.showSnackBar(this, "file not exists");
                }
            }
            else
            {
                AppUtils.showSnackBar(this, "file not exists");
            }
        }
        // The SDK handlers see every result, including the ones handled above.
        super.onActivityResult(av_requestCode, av_resultCode, intentImage);
        facebookCallbackManager.onActivityResult(av_requestCode, av_resultCode, intentImage);
        twitterLoginButton.onActivityResult(av_requestCode, av_resultCode, intentImage);
    }

    /**
     * Copies map-screen place details by "messageWhat": 1 copies city, state, country and street
     * when non-empty, sets or clears landmark and area, and stores the full address. 2 stores only
     * the full address, any other value clears it, and a missing key changes nothing.
     */
    private void setLocationFromBundle(AddressInfo addressInfo, Bundle bundle)
    {
        if (bundle.containsKey("messageWhat"))
        {
            int flagStatus = bundle.getInt("messageWhat");
            switch (flagStatus)
            {
                case 1:

                    if (!TextUtils.isEmpty(bundle.getString("city")))
                    {
                        addressInfo.setCity(bundle.getString("city"));
                    }

                    if (!TextUtils.isEmpty(bundle.getString("state")))
                    {
                        addressInfo.setState(bundle.getString("state"));
                    }
                    if (!TextUtils.isEmpty(bundle.getString("country")))
                    {
                        addressInfo.setCountry(bundle.getString("country"));
                    }
                    if (!TextUtils.isEmpty(bundle.getString("featurename")))
                    {
                        addressInfo.setLandmark(bundle.getString("featurename"));
                    }
                    else
                    {
                        addressInfo.setLandmark("");
                    }
                    if (!TextUtils.isEmpty(bundle.getString("sublocality")))
                    {
                        addressInfo.setArea(bundle.getString("sublocality"));
                    }
                    else
                    {
                        addressInfo.setArea("");
                    }
                    if (!TextUtils.isEmpty(bundle.getString("thoroughfare")))
                    {
                        addressInfo.setStreet(bundle.getString("thoroughfare"));
                    }

                    addressInfo.setFullAddress(bundle.getString("address"));
                    break;
                case 2:

                    addressInfo.setFullAddress(bundle.getString("address"));
                    break;

                default:

                    addressInfo.setFullAddress("");

                    break;

            }
        }
    }

    /**
     * With more than one phone row, finds the second verified row and restarts the scan. count is
     * not reset, so on the rescan every verified row, the first included, is enabled again.
     */
    private void enableUnverifiedPhones()
    {
        if (phoneContainer.getChildCount() > 1)
        {
            int count = 0;
            boolean isEnabled = false;
            for (int i = 0; i < phoneContainer.getChildCount(); i++)
            {
                View view = phoneContainer.getChildAt(i);
                ImageView verifiedImage = view.findViewById(R.id.imageview_verified_number);
                if (verifiedImage.getVisibility() == View.VISIBLE)
                {
                    count++;
                    if (count >= 2)
                    {
                        if (isEnabled)
                        {
                            view.findViewById(R.id.edittext_userinfo_number).setEnabled(true);
                            view.findViewById(R.id.selected_phone_type).setEnabled(true);
                        }
                        else
                        {
                            // second verified number found: rescan from the first row
                            isEnabled = true;
                            i = -1;
                        }
                    }
                }

            }
        }
    }

    /**
     * Scales the bitmap to 400 by 400 whatever its aspect, writes it at quality 80 as "profile"
     * plus extension into the private imageDir, and returns the directory path, not the file path.
     * PNG is chosen by a ".png" extension, JPEG otherwise; write errors are only printed.
     */
    private String saveProfileBitmap(Bitmap userPhotoThumb, String extension)
    {
        File directory = null;
        ContextWrapper cw = new ContextWrapper(context);
        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "profile" + extension);

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(userPhotoThumb, 400, 400, true);
            if (!TextUtils.isEmpty(extension) && extension.equalsIgnoreCase(".png"))
                scaledBitmap.compress(ConstantCodes.pngFormat, 80, fos);
            else
                scaledBitmap.compress(ConstantCodes.jpegFormat, 80, fos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (fos != null)
                    fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // The directory is returned even when writing failed.
        return directory.getAbsolutePath();
    }
    private String verifyValue;

    /**
     * Runs validateInput again, then opens the preview when online and scrolls to the company
     * field 200 ms later.
     */
    private void submitForm() {
        if (validateInput()) {
            if (app.isNetworkAvailable()) {
                showCardPreview();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0,companyNameEdit.getTop());
                    }
                },200);
            } else {
                app.showNoConnectionDialog(context);
            }
        } else {
            submitButton.setEnabled(true);
        }
    }

    /**
     * Checks company and designation with whitespace collapsed, rejects more than 30 hashtags, and
     * commits any text still typed in the chip input as a chip. A pending duplicate-tag flag fails
     * the call once.
     */
    private boolean validateInput() {
        String company = companyNameEdit.getText().toString().trim().replaceAll("\\s+", " "),
                jobTitle = editText.getText().toString().trim().replaceAll("\\s+", " ");
        if (TextUtils.isEmpty(company)) {
            companyNameEdit.requestFocus();
            AppUtils.showSnackBar(this, getString(R.string.error_blank_company_name), false);
            return false;
        }
        if (TextUtils.isEmpty(jobTitle)) {
            editText.requestFocus();
            AppUtils.showSnackBar(this, getString(R.string.error_blank_jobtitle), false);
            return false;
        }
        // The chip count is checked before the leftover text is turned into a chip.
        if (tagsInput.getSelectedChipList().size() > 30) {
            tagsInput.requestFocus();
            AppUtils.showSnackBar(this, getString(R.string.invalid_max_hashtag), false);
            return false;
        }
        // add the text still typed in the chip input as a chip
        if (!TextUtils.isEmpty(tagsInput.getChipsAdapter().getEditText().getText().toString().trim())) {
            tagsInput.addChip("#" + tagsInput.getChipsAdapter().getEditText().getText().toString());
        }
        // pendingHashtags is emptied before the duplicate flag is checked.
        pendingHashtags.clear();
        if (hasDuplicateTags) {
            hasDuplicateTags = false;
            return false;
        }
        return true;
    }

    //to get the values of all card fields and validation will be done here. if validation failed return false.
    private boolean collectFormData () {
        // These arrays are rebuilt on every call. The list fields filled below (emailList,
        // addressEntries, hashtagList, emails) are not cleared here, so repeated calls
        // append to them.
        cardsJson = new JSONArray();
        emailsJson = new JSONArray();
        addressJson = new JSONArray();
        socialLinksJson = new JSONArray();
        hashtagsJson = new JSONArray();
        // A form with one empty phone row is refused at once.
        if (phoneContainer.getChildCount() ==  1) {
            PrefixEditText firstNumber = (PrefixEditText)phoneContainer.getChildAt(0).findViewById(R.id.edittext_userinfo_number);
            if (TextUtils.isEmpty(firstNumber.getText().toString())) {
                firstNumber.requestFocus();
                AppUtils.showSnackBar(this, context.getString(R.string.error_provide_contact));
                return false;
            }
        }
        // Becomes true when any row shows the verified icon; otherwise the device number is added
        // as an extra primary entry.
        boolean verifiedNumberAdded = false;
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View view = phoneContainer.getChildAt(i);
            PrefixEditText numberEditText = (PrefixEditText) view.findViewById(R.id.edittext_userinfo_number);
            ImageView verifiedImage = (ImageView)view.findViewById(R.id.imageview_verified_number);
            TextView selectedTypeView = (TextView)view.findViewById(R.id.selected_phone_type);
            String phoneNumber = numberEditText.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(phoneNumber)) {
                String type = selectedTypeView.getText().toString().trim();
                // The saved number joins the trimmed tag and digits, for example "+91" and
                // "9876543210" into "+919876543210".
                String number = numberEditText.getTag().toString().trim() + phoneNumber.trim();
                // Counts the collapsed text, so any filled row must have 10 digits.
                if (phoneNumber.length() <= 9) {
                    numberEditText.requestFocus();
                    AppUtils.showSnackBar(this, getString(R.string.error_invalid_contact), false);
                    return false;
                }
                // The key list is rebuilt for every row, so the duplicate test sees all complete
                // rows each time.
                collectEnteredNumbers();
                // A duplicate refuses the form; the primary-number message is chosen only when
                // verifyValue equals the device number.
                if (hasDuplicateValue()) {
                    if (!TextUtils.isEmpty(verifyValue)) {
                        String deviceCcPh = prefs.getString(getString(R.string.pref_device_country_code), "") +
                                prefs.getString(getString(R.string.pref_device_mobile), "");
                        if (deviceCcPh.equalsIgnoreCase(verifyValue)) {
                            numberEditText.requestFocus();
                            AppUtils.showSnackBar(this, getString(R.string.error_same_number_as_primary), false);
                            return false;
                        }
                        numberEditText.requestFocus();
                        AppUtils.showSnackBar(this, getString(R.string.error_same_number_used), false);
                        return false;
                    } else {
                        numberEditText.requestFocus();
                        AppUtils.showSnackBar(this, getString(R.string.error_same_number_used), false);
                        return false;
                    }
                }
                JSONObject contactObj = new JSONObject();
                boolean is_primary = false, is_verified = false;
                try {
                    contactObj.put("type", type);
                    contactObj.put("number", number);
                    // The first row is primary and all others are not.
                    if (i == 0) {
                        is_primary = true;
                        contactObj.put("isprimary", true);
                    } else {
                        contactObj.put("isprimary", false);
                        is_primary = false;
                    }
                    // A visible verified icon counts as verified; otherwise a number equal to the
                    // device country code plus mobile still does.
                    if (verifiedImage.getVisibility() == View.VISIBLE) {
                        is_verified = true;
                        verifiedNumberAdded = true;
                        contactObj.put("isverified", true);
                    } else {
                        String deviceCcPh = prefs.getString(getString(R.string.pref_device_country_code), "") +
                                prefs.getString(getString(R.string.pref_device_mobile), "");
                        if (number.equalsIgnoreCase(deviceCcPh)) {
                            is_verified = true;
                            contactObj.put("isverified", true);
                        }else {
                            contactObj.put("isverified", false);
                            is_verified = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cardsJson.put(contactObj);
                addBizInfoItem(type, number, is_primary, is_verified);
            }
        }/* if no verified number is added, then add device mobile number as primary number */
        // When no row showed a verified icon, the device number is appended as a verified, primary
        // "Mobile Number".
        if (!verifiedNumberAdded) {
            String mobile = prefs.getString(getString(R.string.pref_device_mobile), "");
            String countryCode = prefs.getString(getString(R.string.pref_device_country_code), "");
            JSONObject contactObj = new JSONObject();
            try {
                contactObj.put("type", "Mobile Number");
                contactObj.put("number", countryCode + mobile);
                contactObj.put("isprimary", true);
                contactObj.put("isverified", true);
                cardsJson.put(contactObj);
                addBizInfoItem("Mobile Number", countryCode + mobile, true, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A verified complete row is still required; the device-number entry above does not
        // satisfy this test, which looks only at the rows.
        if (!hasVerifiedPhone()) {
            if (phoneContainer.getChildCount() > 0) {
                AppUtils.showSnackBar(this, context.getString(R.string.error_verify_primary_number));
                return false;
            }
        }
        // Emails are lowercased, must be valid, and must differ ignoring case. Each is verified
        // when verifiedEmails holds its lowercase form, and is saved as "work" in both the JSON
        // and the preview list.
        ArrayList<String> emailAddresses = new ArrayList<>();
        int emailCount = 0;// to check empty email address.
        for (int i = 0; i < emailContainer.getChildCount(); i++) {
            View view = emailContainer.getChildAt(i);
            EditText emailEdittext = (EditText) view.findViewById(R.id.edittext_userinfo_email);
            String emailId = emailEdittext.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(emailId)) {
                if (AppUtils.isNotValidEmail(emailId)) {
                    emailEdittext.requestFocus();
                    AppUtils.showSnackBar(this, getString(R.string.error_invalid_email), false);
                    return false;
                }
                if (emailAddresses.contains(emailId.toLowerCase())) {
                    emailEdittext.requestFocus();
                    AppUtils.showSnackBar(this, getString(R.string.error_same_email), false);
                    return false;
                } else {
                    JSONObject emailObj = new JSONObject();
                    boolean is_verfied = false;
                    try {
                        String type = "work";
                        emailAddresses.add(emailId.toLowerCase());
                        emailObj.put("type", type);
                        emailObj.put("emails", emailId.toLowerCase());
                        if (verifiedEmails.contains(emailId.toLowerCase())) {
                            emailObj.put("isverified", true);
                            is_verfied = true;
                        } else {
                            emailObj.put("isverified", false);
                            is_verfied = false;
                        }
                    } catch (JSONException e) {
                        is_verfied = false;
                        e.printStackTrace();
                    }
                    emailsJson.put(emailObj);
                    CardEmail cardEmail = new CardEmail();
                    cardEmail.setType("work");
                    cardEmail.setEmail(emailId.toLowerCase());
                    cardEmail.setVerified(is_verfied);
                    emailList.add(cardEmail);
                }
            } else {
                emailCount ++;
                //this condition is for single edit text, its empty and no more email will be added.
                if (emailContainer.getChildCount() == 1) {
                    emailEdittext.requestFocus();
                    AppUtils.showSnackBar(this, getString(R.string.error_email), false);
                    return false;
                }
            }
        }
        if (emailCount == emailContainer.getChildCount()) {
            View view = emailContainer.getChildAt(0);
            EditText emailEdittext = (EditText) view.findViewById(R.id.edittext_userinfo_email);
            emailEdittext.requestFocus();
            AppUtils.showSnackBar(this, getString(R.string.error_email), false);
            return false;
        }
        // Every address row must pass validateAddresses before any is serialized.
        if (!validateAddresses()) {
            return false;
        } else {
            // Rows with a building, city, state or country have their fields whitespace-collapsed
            // in place and are added to both the JSON and the preview list.
            for (int i = 0; i < addresses.size(); i++) {
                AddressInfo addressInfo = addresses.get(i);
                if (!TextUtils.isEmpty(addressInfo.getBuildingName()) || !TextUtils.isEmpty(addressInfo.getCity()) || !TextUtils.isEmpty(addressInfo.getState())
                        || !TextUtils.isEmpty(addressInfo.getCountry())) {
                    if (!TextUtils.isEmpty(addressInfo.getBuildingName()))
                        addressInfo.setBuildingNamenumber(addressInfo.getBuildingName().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getLandmark()))
                        addressInfo.setLandmark(addressInfo.getLandmark().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getCity()))
                        addressInfo.setCity(addressInfo.getCity().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getState()))
                        addressInfo.setState(addressInfo.getState().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getCountry()))
                        addressInfo.setCountry(addressInfo.getCountry().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getPincode()))
                        addressInfo.setPincode(addressInfo.getPincode().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getArea()))
                        addressInfo.setArea(addressInfo.getArea().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getGeoTag()))
                        addressInfo.setGeotag(addressInfo.getGeoTag().trim().replaceAll("\\s+", " "));
                    if (!TextUtils.isEmpty(addressInfo.getMapLocation()))
                        addressInfo.setMapLocation(addressInfo.getMapLocation().trim().replaceAll("\\s+", " "));

                    if (!TextUtils.isEmpty(addressInfo.getBuildingName())
                            || !TextUtils.isEmpty(addressInfo.getLandmark())
                            || !TextUtils.isEmpty(addressInfo.getStreet())
                            || !TextUtils.isEmpty(addressInfo.getCity())
                            || !TextUtils.isEmpty(addressInfo.getState())
                            || !TextUtils.isEmpty(addressInfo.getCountry())
                            || !TextUtils.isEmpty(addressInfo.getPincode())
                            || !TextUtils.isEmpty(addressInfo.getArea())) {
                        JSONObject addressObj = new JSONObject();
                        try {
                            addressObj.put("type", addressInfo.getType());
                            addressObj.put("buildingnamenumber", addressInfo.getBuildingName());
                            addressObj.put("landmark", addressInfo.getLandmark());
                            addressObj.put("street", addressInfo.getStreet());
                            addressObj.put("city", addressInfo.getCity());
                            addressObj.put("state", addressInfo.getState());
                            addressObj.put("country", addressInfo.getCountry());
                            addressObj.put("pincode", addressInfo.getPincode());
                            addressObj.put("area", addressInfo.getArea());
                            addressObj.put("geotag", addressInfo.getGeoTag());
                            addressObj.put("maplocation", addressInfo.getMapLocation());
                            addressJson.put(addressObj);
                            AddressDetails addressDetails = new AddressDetails();
                            addressDetails.setType(addressInfo.getType());
                            addressDetails.setBuildingNameNumber(addressInfo.getBuildingName());
                            addressDetails.setLandmark(addressInfo.getLandmark());
                            addressDetails.setCity(addressInfo.getCity());
                            addressDetails.setState(addressInfo.getState());
                            addressDetails.setCountry(addressInfo.getCountry());
                            addressDetails.setPincode(addressInfo.getPincode());
                            addressDetails.setArea(addressInfo.getArea());
                            addressDetails.setGeoTag(addressInfo.getGeoTag());
                            addressDetails.setMapLocation(addressInfo.getMapLocation());
                            addressEntries.add(addressDetails);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Hashtag labels are taken from the chips in display order.
        hashtagsJson = new JSONArray();
        for (com.pchmn.materialchips.model.Chip chip: tagsInput.getSelectedChipList()) {
            hashtagsJson.put(chip.getLabel());
            hashtagList.add(chip.getLabel());
        }
        // Each non-empty link must be unique by exact text and must be a URL, except for the
        // "Skype ID" type. A failure focuses the field and refuses the form.
        ArrayList<String> activityLinks = new ArrayList<>();
        for (int i = 0; i < socialContainer.getChildCount(); i++) {
            View view = socialContainer.getChildAt(i);
            EditText linkEditText = (EditText) view.findViewById(R.id.edittext_userinfo_social_link);
            TextView selectedType = (TextView)view.findViewById(R.id.selected_social_link_type);
            if (!TextUtils.isEmpty(linkEditText.getText().toString())) {
                if (selectedType.getText().toString().equalsIgnoreCase("Skype ID") || isValidUrl(linkEditText.getText().toString())) {
                    if (activityLinks.contains(linkEditText.getText().toString())) {
                        linkEditText.requestFocus();
                        AppUtils.hideKeyboard(this);
                        AppUtils.showSnackBar(this, getString(R.string.error_same_social_link), false);
                        return false;
                    }
                    JSONObject socialObj = new JSONObject();
                    try {
                        activityLinks.add(linkEditText.getText().toString());
                        socialObj.put("type", selectedType.getText().toString().trim());
                        socialObj.put("links", linkEditText.getText().toString().trim());
                        socialLinksJson.put(socialObj);
                        LinkInfo linkInfo = new LinkInfo();
                        linkInfo.setType(selectedType.getText().toString().trim());
                        linkInfo.setLinks(linkEditText.getText().toString().trim());
                        emails.add(linkInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    linkEditText.requestFocus();
                    AppUtils.hideKeyboard(this);
                    AppUtils.showSnackBar(this, getString(R.string.error_invalid_url), false);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when any row of 10 digits shows the verified icon.
     */
    private boolean hasVerifiedPhone() {
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            View view = phoneContainer.getChildAt(i);
            PrefixEditText numberEditText = (PrefixEditText) view.findViewById(R.id.edittext_userinfo_number);
            ImageView verifiedImage = (ImageView)view.findViewById(R.id.imageview_verified_number);
            String number = numberEditText.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(number)) {
                if (number.trim().length() > 9) {
                    if (verifiedImage.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //save the scaled image in internal storage and return the path of its directory.
    private String saveScaledImage(Bitmap bitmap, String imgFormat, String imageName) {
        // Same scaling and compression as saveProfileBitmap, but the file is named imageName plus
        // imgFormat; the directory path is returned.
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File path = new File(directory, imageName + imgFormat);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
            // Use the compress method on the BitMap object to write image to the OutputStream
            if (!TextUtils.isEmpty(imgFormat) && imgFormat.equalsIgnoreCase(".png")) { // pngFormat
                scaledBitmap.compress(ConstantCodes.pngFormat, 80, fos);
            } else { // jpegFormat
                scaledBitmap.compress(ConstantCodes.jpegFormat, 80, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return directory.getAbsolutePath();
    }

    //prepares the address items for display and refreshes the address list.
    private void setAddressItems(List<AddressInfo> addressList) {
        // Prepares loaded addresses for display: parses the geotag, marks non-empty ones verified,
        // and keeps the map location only with non-zero coordinates. It then builds a formatted
        // line, forces the Work type, replaces the list and refreshes it.
        for (int i = 0; i < addressList.size(); i++) {
            AddressInfo addressInfo = addressList.get(i);
            // A geotag like "18.5,73.8" sets both coordinates; a missing part or a "null" part
            // leaves them as they were.
            if (!TextUtils.isEmpty(addressInfo.getGeoTag())) {
                String[] latLongSeparated = addressInfo.getGeoTag().split(",");
                if (latLongSeparated.length == 2) {
                    if (!TextUtils.isEmpty(latLongSeparated[0]) && !TextUtils.isEmpty(latLongSeparated[1])) {
                        if (!latLongSeparated[0].equalsIgnoreCase("null") && !latLongSeparated[1].equalsIgnoreCase("null")) {
                            addressInfo.setLatitude(Double.parseDouble(latLongSeparated[0]));
                            addressInfo.setLongitude(Double.parseDouble(latLongSeparated[1]));
                        }
                    }
                }
            }
            // verified is decided before the block below may clear map location and coordinates,
            // so it can stay true because of values that are then wiped.
            if (!TextUtils.isEmpty(addressInfo.getBuildingName()) || !TextUtils.isEmpty(addressInfo.getLandmark()) || !TextUtils.isEmpty(addressInfo.getArea())
                    || !TextUtils.isEmpty(addressInfo.getStreet()) || !TextUtils.isEmpty(addressInfo.getCity()) || !TextUtils.isEmpty(addressInfo.getState())
                    || !TextUtils.isEmpty(addressInfo.getCountry()) || !TextUtils.isEmpty(addressInfo.getMapLocation()) || addressInfo.getLatitude() != 0 || addressInfo.getLongitude() != 0) {
                // Any non-empty field or non-zero coordinate counts the address as verified.
                addressInfo.setVerified(true);
            }

            String address1 = "";
            String address2 = "";
            // The success status requires a map location and both coordinates non-zero; otherwise
            // all three are cleared.
            if (!TextUtils.isEmpty(addressInfo.getMapLocation()) && addressInfo.getLatitude() != 0 && addressInfo.getLongitude() != 0) {
                addressInfo.setGeoLocationStatus(getString(R.string.geoLocationSuccessfully));
            } else {
                addressInfo.setGeoLocationStatus("");
                addressInfo.setMapLocation("");
                addressInfo.setLatitude(0);
                addressInfo.setLongitude(0);
            }
            // City, Pincode
            if (!TextUtils.isEmpty(addressInfo.getCity())) {
                // The formatted line reads "City, Pincode. State, Country". City "C" and pincode
                // "123456" alone give "C, 123456. ", trimmed to "C, 123456." and then "C, 123456".
                address1 = AppUtils.toTitleCase(addressInfo.getCity()) + ", ";
            }
            if (!TextUtils.isEmpty(addressInfo.getPincode())) {
                if (!TextUtils.isEmpty(address1)) {
                    address1 += addressInfo.getPincode() + ". ";
                } else {
                    address1 += addressInfo.getPincode() + ". ";
                }
            }
            // State, Country
            if (!TextUtils.isEmpty(addressInfo.getState())) {
                address2 = AppUtils.toTitleCase(addressInfo.getState());
            }
            if (!TextUtils.isEmpty(addressInfo.getCountry())) {
                if (!TextUtils.isEmpty(address2)) {
                    address2 += ", " + AppUtils.toTitleCase(addressInfo.getCountry());
                } else {
                    address2 = (AppUtils.toTitleCase(addressInfo.getCountry()));
                }
            }
            if (!TextUtils.isEmpty(address1)) {
                address2 = address1 + address2;
            }
            address2 = address2.trim();
            // One trailing comma and then one trailing period are stripped, so city "C" alone
            // becomes "C".
            if (address2.length() > 0 && address2.charAt(address2.length() - 1) == ',') {
                address2 = address2.substring(0,address2.length() - 1);
            }
            if (address2.length() > 0 && address2.charAt(address2.length() - 1) == '.') {
                address2 = address2.substring(0,address2.length() - 1);
            }
            if (!TextUtils.isEmpty(address2)) {
                addressInfo.setFormattedAddress(address2);
            }
            if (!TextUtils.isEmpty(addressInfo.getBuildingName())) {
                addressInfo.setLocationName(addressInfo.getBuildingName());
            }
            // Every loaded address is shown as Work, whatever type was stored.
            addressInfo.setType(getString(R.string.text_work));
        }
        // The caller's list objects become the adapter's entries, so later edits change them in
        // place.
        addresses.clear();
        addresses.addAll(addressList);
        updateAddressList();
    }

    /**
     * A row can be removed when it has a formatted address or pincode, or when some other row is
     * empty.
     */
    private boolean hasAddressData(int position) {
        AddressInfo addressInfo = addresses.get(position);
        return (!TextUtils.isEmpty(addressInfo.getFormattedAddress()) || !TextUtils.isEmpty(addressInfo.getPincode())
                || hasOtherAddressData(position));
    }

    // true when any address other than the given position has neither formatted address nor pincode
    private boolean hasOtherAddressData(int position) {
        // Returns false when every other row has a formatted address or a pincode.
        boolean flag = false;
        for (int i = 0; i < addresses.size(); i++) {
            if (i != position) {
                AddressInfo addressInfo = addresses.get(i);
                if (TextUtils.isEmpty(addressInfo.getFormattedAddress()) && TextUtils.isEmpty(addressInfo.getPincode())) {
                    return true;
                }
            }
        }
        return flag;
    }
    private boolean error;

    /**
     * Scratch address filled by a pincode lookup or a suggestion click and then stored into
     * addresses at the dialog's row. Each lookup response replaces it with a new item, so a stored
     * item is not changed by later lookups.
     */
    AddressInfo selectedItem;

    /**
     * Dialog for finding an address by pincode for one row. A 6-digit entry starts a lookup
     * through PincodeWatcher. One result fills the row and closes the dialog; several are listed
     * for the user to pick.
     */
    private void showPincodeDialog(int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input_pincode);
        final RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.layout_area);
        final ListView list = (ListView) dialog.findViewById(R.id.list_junk);
        ImageView closeButton = (ImageView) dialog.findViewById(R.id.bottom_sheet_close);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_address);

        // The list shows formatAddress labels in the same order as addressSuggestions.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.utils_spam_reason_row);

        list.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {

                if (app.isNetworkAvailable()) {

                    // Picking a suggestion needs a network and a non-empty list; offline it only
                    // shows the no-connection dialog.
                    if (list.getCount() > 0 && addressSuggestions != null) {

                        String area = addressSuggestions.get(itemPosition).getArea();
                        String city = addressSuggestions.get(itemPosition).getCity();
                        String state = addressSuggestions.get(itemPosition).getState();
                        String pincode = addressSuggestions.get(itemPosition).getPincode();
                        String mapArea = "";
                        String areaName = "", cityName = "", stateName = "";

                        // Parts made only of digits are dropped; a numeric city also blanks the
                        // city value stored below.
                        if (area.matches("^[0-9]+$"))
                            areaName = "";
                        else
                            areaName = AppUtils.toTitleCase(area);

                        if (city.matches("^[0-9]+$"))
                            city = "";
                        else
                            cityName = AppUtils.toTitleCase(city) + ", ";

                        // The map area reads "City, Pincode. State, India", for example "C,
                        // 123456. S, India".
                        if (!TextUtils.isEmpty(pincode)) {
                            if (!TextUtils.isEmpty(cityName)) {
                                cityName += pincode + ". ";
                            } else {
                                cityName = pincode + ". ";
                            }
                        }

                        if (state.matches("^[0-9]+$"))
                            state = "";
                        else
                            stateName = AppUtils.toTitleCase(state);

                        // Country is fixed to "India" for every suggestion.
                        String country = "India";
                        if (country.matches("^[0-9]+$"))
                            country = "";
                        else {
                            if (!TextUtils.isEmpty(stateName))
                                stateName += ", " + AppUtils.toTitleCase(country);
                            else
                                stateName = AppUtils.toTitleCase(country);
                        }

                        if (!TextUtils.isEmpty(cityName))
                            mapArea = cityName + stateName;
                        else
                            mapArea = stateName;
                        if(selectedItem == null) {
                            selectedItem = new AddressInfo();
                        }
                        selectedItem.setType(getString(R.string.text_work));
                        selectedItem.setPincode(pincode);
                        selectedItem.setVerified(true);
                        selectedItem.setMapArea(mapArea);
                        // The row's short address is carried over so the building text entered
                        // earlier survives.
                        selectedItem.setShortAddress(addresses.get(position).getShortAddress());
                        selectedItem.setFormattedAddress("");
                        if (!TextUtils.isEmpty(areaName))
                            selectedItem.setArea(areaName);
                        if (!TextUtils.isEmpty(city))
                            selectedItem.setCity(city);
                        if (!TextUtils.isEmpty(state))
                            selectedItem.setState(state);
                        if (!TextUtils.isEmpty(country))
                            selectedItem.setCountry(country);

                        selectedItem.setDefaultAddress(true);

                        // The address replaces the row, and updateAddressList may add a fresh
                        // blank row.
                        addresses.set(position, selectedItem);
                        updateAddressList();
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                }else{
                    app.showNoConnectionDialog(ActivityAddBizCard.this);
                }

            }
        });

        list.setAdapter(adapter);
        final EditText input = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
        // Focusing the input clears the suggestion list and hides it.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    layout.setVisibility(View.GONE);
                }
            }
        });


        // Hides the previous suggestions while the pincode is being edited
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                layout.setVisibility(View.GONE);
                adapter.clear();
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Added after the clearing watcher, so on each change old suggestions go first and then a
        // 6-digit entry may start a lookup.
        input.addTextChangedListener(new PincodeWatcher(this, input, progressBar, layout, position, dialog, adapter));

        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Builds a suggestion label "Area, City, State, India", skipping parts made only of digits.
     * Area "A", city "B" and state "S" give "A, B, S, India"; a numeric area gives ", B, S,
     * India".
     */
    static String formatAddress(AddressResponse.AddressInfo addressInfo) {
        String address = "";
        String city = addressInfo.getCity();
        String state = addressInfo.getState();
        String area = addressInfo.getArea();
        if (area.matches("^[0-9]+$"))
            address = "";
        else
            address = AppUtils.toTitleCase(area);
        if (city.matches("^[0-9]+$"))
            address += "";
        else
            address += ", " + AppUtils.toTitleCase(city);

        if (state.matches("^[0-9]+$"))
            address += "";
        else {
            if (!TextUtils.isEmpty(address)) {
                address += ", " + AppUtils.toTitleCase(state);
            } else {
                address += AppUtils.toTitleCase(state);
            }
        }

        String country = "India";
        if (country.matches("^[0-9]+$"))
            address += "";
        else {
            if (!TextUtils.isEmpty(address)) {
                address += ", " + AppUtils.toTitleCase(country);
            } else {
                address += AppUtils.toTitleCase(country);
            }
        }

        return address;
    }

    /**
     * Appends a blank Work row when every row has a pincode and at most one of them is unverified
     * or not 6 characters long; then redraws the list. One verified 6-digit row therefore gains a
     * blank row below it.
     */
    final void updateAddressList() {
        if (adapter != null) {
            boolean isEmpty = true;
            int count = 0;
            // The loop is bounded by the adapter's count, which shows the same addresses list.
            for (int j = 0; j < adapter.getItemCount(); j++) {
                if (TextUtils.isEmpty(addresses.get(j).getPincode()))
                    isEmpty = false;
                else {
                    if (!addresses.get(j).isVerified()) {
                        count += 1;
                    } else {
                        if (addresses.get(j).getPincode().length() != 6)
                            count += 1;
                    }
                }
            }

            if (isEmpty && count <= 1) {
                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setType(getString(R.string.text_work));
                addresses.add(addressInfo);
            }

            adapter.notifyDataSetChanged();

        }
    }


    /**
     * Focuses the search field of the row and shows the message only when that row's view holder
     * exists; otherwise nothing is shown.
     */
    private void showAddressError(int position, String msg) {

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(position);

        if (viewHolder instanceof AddressAdapter.AddressViewHolder) {
            ((AddressAdapter.AddressViewHolder) viewHolder).searchAddressEdit.requestFocus();
            AppUtils.showSnackBar(ActivityAddBizCard.this, msg, false);
        }
    }

    /**
     * Refuses a verified row without a pincode, a pincode not 6 long or unverified, or a complete
     * row without building, city, state or country. Complete rows get their building, geotag and
     * type set on the way.
     */
    private boolean validateAddresses() {
        boolean isError = false;
        boolean valid = true;
        for (int i = 0; i < addresses.size(); i++) {

            AddressInfo addressInfo = addresses.get(i);
            if (TextUtils.isEmpty(addressInfo.getPincode()) && addressInfo.isVerified()) {
                showAddressError(i, getString(R.string.erorAddressPincode));
                valid = false;
                break;
            } else if (!TextUtils.isEmpty(addressInfo.getPincode()) && (addressInfo.getPincode().length() != 6 || !addressInfo.isVerified())) {
                // The error always names the pincode, whichever of these cases failed.
                showAddressError(i, getString(R.string.erorAddressPincode));
                valid = false;
                break;
            } else if (!TextUtils.isEmpty(addressInfo.getPincode()) && addressInfo.getPincode().trim().length() == 6 && addressInfo.isVerified()) {

                isError = true;
                // Leading and trailing commas of the short address are removed before it becomes
                // the building name: ",Tower A," becomes "Tower A".
                if (!TextUtils.isEmpty(addressInfo.getShortAddress())) {
                    String comp = addressInfo.getShortAddress();
                    String firstLet = comp.substring(0, 1);
                    String lastLet = comp.substring(comp.length() - 1);
                    StringBuilder sb = new StringBuilder(comp);
                    if (firstLet.equalsIgnoreCase(",") && lastLet.equalsIgnoreCase(",")) {
                        sb.setCharAt(0, ' ');
                        sb.setCharAt(comp.length() - 1, ' ');
                        addressInfo.setBuildingNamenumber(sb.toString().trim());
                    } else if (firstLet.equalsIgnoreCase(",")) {
                        sb.setCharAt(0, ' ');
                        addressInfo.setBuildingNamenumber(sb.toString().trim());
                    } else if (lastLet.equalsIgnoreCase(",")) {
                        sb.setCharAt(comp.length() - 1, ' ');
                        addressInfo.setBuildingNamenumber(sb.toString().trim());
                    } else {
                        addressInfo.setBuildingNamenumber(comp);
                    }
                } else {
                    addressInfo.setBuildingNamenumber("");
                }


                // The geotag is rebuilt from the coordinates, so an address without a location is
                // sent as "0.0,0.0".
                addressInfo.setGeotag(addressInfo.getLatitude() + "," + addressInfo.getLongitude());
                addressInfo.setType(getString(R.string.text_work));
                if (!TextUtils.isEmpty(addressInfo.getBuildingNamenumber()) || !TextUtils.isEmpty(addressInfo.getCity()) || !TextUtils.isEmpty(addressInfo.getState()) || !TextUtils.isEmpty(addressInfo.getCountry())) {
                    continue;
                } else {
                    showAddressError(i, getString(R.string.erorAddressPincode));
                    valid = false;
                    break;
                }

            }
        }

        // At least one complete address is required
        if (valid && !isError) {
            showAddressError(0, getString(R.string.erorAddressPincode));
            valid = false;
        }

        return valid;
    }

    /**
     * False while finishing, and on API 17 and above also once destroyed; the pincode callback
     * checks it before touching the views.
     */
    final boolean isActivityAlive() {
        if (isFinishing())
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
            return false;
        return true;
    }


    /**
     * Builds the save payload. Personal fields come from the registration JSON (fromBundle) or
     * from the user's own card in the database, and the card fields from the arrays
     * collectFormData built, so collectFormData must run first. A JSON error keeps the fields read
     * so far and "" for the rest.
     */
    private String buildCardJson() {

        JSONObject cardJson = new JSONObject();
        String lorraRen = "", name = "", middleName = "", lastName = "", bloodGroup = "", birthday = "", salutation = "", emergenNumber = "", emergencyName = "";
        String companyName, designation;
        String myNumber = "";
        companyName = companyNameEdit.getText().toString().trim().replaceAll("\\s+", " ");
        designation = editText.getText().toString().trim().replaceAll("\\s+", " ");
        // Any text but "Private" (any case) is sent as visible.
        boolean visibility = !visibilityText.getText().toString().equalsIgnoreCase("Private");
        if (fromBundle) {
            try {
                Intent intent = getIntent();
                String userInfoJson = intent.getStringExtra(getString(R.string.bundleUserInformation));
                JSONObject userInfo = new JSONObject(userInfoJson);
                lorraRen = userInfo.getString("lorraren");
                myNumber = userInfo.getString("number");
                name = userInfo.getString("name");
                middleName = userInfo.getString("middlename");
                lastName = userInfo.getString("lastname");
                bloodGroup = userInfo.getString("bloodgroup");
                birthday = userInfo.getString("dateofbirth");
                salutation = userInfo.getString("salutation");
                emergenNumber = userInfo.getString("emergencyno");
                emergencyName = userInfo.getString("emergencyname");
            } catch (JSONException err) {
                err.printStackTrace();
            }
        } else {
            //Get user details from db
            String myCardId = prefs.getString(getString(R.string.pref_my_card_id), "");
            // From the database the number defaults to "0" and becomes the last phone typed
            // "main"; both cursors must be non-null and the card cursor must have a row.
            Cursor cardCursor = CardDao.getInstance().getCardCursor(myCardId, "");
            Cursor phoneCards = CardDao.getInstance().getNumbersCursor(myCardId, "");
            if (cardCursor != null && phoneCards != null) {
                phoneCards.moveToFirst();
                cardCursor.moveToFirst();
                if (cardCursor.getCount() >= 1) {

                    lorraRen = cardCursor.getString(cardCursor.getColumnIndex("lorraren"));
                    myNumber = "0";
                    for (int i = 0; i < phoneCards.getCount(); i++) {
                        phoneCards.moveToPosition(i);
                        if (phoneCards.getString(phoneCards.getColumnIndex("numbertyoe")).equalsIgnoreCase("main")) {
                            myNumber = phoneCards.getString(phoneCards.getColumnIndex("number"));
                        }
                    }
                    name = cardCursor.getString(cardCursor.getColumnIndex("name"));
                    middleName = cardCursor.getString(cardCursor.getColumnIndex("middlename"));
                    lastName = cardCursor.getString(cardCursor.getColumnIndex("lastname"));
                    bloodGroup = cardCursor.getString(cardCursor.getColumnIndex("bloodGroup"));
                    birthday = cardCursor.getString(cardCursor.getColumnIndex("birthdate"));
                    salutation = cardCursor.getString(cardCursor.getColumnIndex("salutation"));
                    emergenNumber = cardCursor.getString(cardCursor.getColumnIndex("emergencyNumber"));
                    emergencyName = cardCursor.getString(cardCursor.getColumnIndex("emergencyName"));
                }
            }
        }
        // Also rebuilds attachmentInfos as a side effect.
        JSONArray attachmentJson = buildAttachmentsJson();

        try {
            // The payload carries either lorraren or cardid, never both.
            if (!isEdit) {
                cardJson.put("lorraren", lorraRen.toLowerCase());
            } else {
                cardJson.put("cardid", cardId);
            }
            // In the registration branch the number comes from the JSON "number" field.
            cardJson.put("number", myNumber);
            cardJson.put("name", name.toLowerCase());
            cardJson.put("middlename", middleName.toLowerCase());
            cardJson.put("lastname", lastName.toLowerCase());
            cardJson.put("bloodgroup", bloodGroup.toLowerCase());
            cardJson.put("dateofbirth", birthday);
            cardJson.put("salutation", salutation.toLowerCase());
            cardJson.put("visibility", visibility);
            cardJson.put("emergencyno", emergenNumber);
            cardJson.put("emergencyname", emergencyName.toLowerCase());
            cardJson.put("phones", cardsJson);
            cardJson.put("emails", emailsJson);
            cardJson.put("address", addressJson);
            cardJson.put("companyname", companyName);
            cardJson.put("designation", designation);
            // The hashtag key is spelled "hastags" in the payload.
            cardJson.put("hastags", hashtagsJson);
            cardJson.put("department", "");
            cardJson.put("skills", "");
            cardJson.put("sociallinks", socialLinksJson);
            cardJson.put("portfolio", attachmentJson);
            // Only runs of two or more whitespace characters collapse in the about text; an empty
            // result is sent as "".
            cardJson.put("aboutyourbusiness", !TextUtils.isEmpty(aboutEdit.getText().toString().trim().replaceAll("\\s{2,}", " ")) ? aboutEdit.getText().toString().trim().replaceAll("\\s{2,}", " ") : "");

        } catch (JSONException err) {
            err.printStackTrace();
        }
        return cardJson.toString();
    }

    /**
     * Builds the preview Card from the same sources as buildCardJson plus the preview lists. Both
     * modes use the id "temp_card", so the preview store always holds it under that id.
     */
    private Card buildCardObject() {

        Card card = new Card();
        String lorraRen = "", name = "", middleName = "", lastName = "", bloodGroup = "", birthday = "", salutation = "", emergenNumber = "", emergencyName = "";
        String companyName, designation;
        companyName = companyNameEdit.getText().toString().trim().replaceAll("\\s+", " ");
        designation = editText.getText().toString().trim().replaceAll("\\s+", " ");
        boolean visibility = !visibilityText.getText().toString().equalsIgnoreCase("Private");
        if (fromBundle) {
            try {
                Intent intent = getIntent();
                String userInfoJson = intent.getStringExtra(getString(R.string.bundleUserInformation));
                JSONObject userInfo = new JSONObject(userInfoJson);
                lorraRen = userInfo.getString("lorraren");
                name = userInfo.getString("name");
                middleName = userInfo.getString("middlename");
                lastName = userInfo.getString("lastname");
                bloodGroup = userInfo.getString("bloodgroup");
                birthday = userInfo.getString("dateofbirth");
                salutation = userInfo.getString("salutation");
                emergenNumber = userInfo.getString("emergencyno");
                emergencyName = userInfo.getString("emergencyname");
            } catch (JSONException err) {
                err.printStackTrace();
            }
        } else {
            //Get user details from db
            String myCardId = prefs.getString(getString(R.string.pref_my_card_id), "");
            Cursor cardCursor = CardDao.getInstance().getCardCursor(myCardId, "");
            Cursor phoneCards = CardDao.getInstance().getNumbersCursor(myCardId, "");
            if (cardCursor != null && phoneCards != null) {
                phoneCards.moveToFirst();
                cardCursor.moveToFirst();
                if (cardCursor.getCount() >= 1) {
                    lorraRen = cardCursor.getString(cardCursor.getColumnIndex("lorraren"));
                    name = cardCursor.getString(cardCursor.getColumnIndex("name"));
                    middleName = cardCursor.getString(cardCursor.getColumnIndex("middlename"));
                    lastName = cardCursor.getString(cardCursor.getColumnIndex("lastname"));
                    bloodGroup = cardCursor.getString(cardCursor.getColumnIndex("bloodGroup"));
                    birthday = cardCursor.getString(cardCursor.getColumnIndex("birthdate"));
                    salutation = cardCursor.getString(cardCursor.getColumnIndex("salutation"));
                    emergenNumber = cardCursor.getString(cardCursor.getColumnIndex("emergencyNumber"));
                    emergencyName = cardCursor.getString(cardCursor.getColumnIndex("emergencyName"));

                }
            }
        }
        // Called for its side effect of rebuilding attachmentInfos, which the card takes as its
        // portfolio below.
        buildAttachmentsJson();
        if (!isEdit) {
            card.setLorraRen(lorraRen.toLowerCase());
            card.setCardId("temp_card");
            card.setParentCardId("temp_card");
        } else {
            card.setCardId("temp_card");
            card.setParentCardId("temp_card");
            card.setLorraRen(lorraRen.toLowerCase());
        }
        card.setName(name.toLowerCase());
        card.setMiddleName(middleName.toLowerCase());
        card.setLastName(lastName.toLowerCase());
        card.setBloodGroup(bloodGroup.toLowerCase());
        card.setBirthDate(birthday);
        card.setSalutation(salutation.toLowerCase());
        card.setEmergencyNo(emergenNumber);
        card.setEmergencyName(emergencyName.toLowerCase());
        // These lists are shared, not copied, so clearing them on the next submit also empties
        // this card's lists.
        card.setCardNumbers(bizInfoItems);
        card.setCardEmails(emailList);
        card.setAddresses(addressEntries);
        card.setCompanyName(companyName);
        card.setDesignation(designation);
        card.setHasTags(hashtagList);
        card.setDepartment("");
        card.setSkills("");
        card.setSocialLinks(emails);
        card.setPortfolio(attachmentInfos);
        card.setAboutYourBusiness(!TextUtils.isEmpty(aboutEdit.getText().toString().trim().replaceAll("\\s{2,}", " ")) ? aboutEdit.getText().toString().trim().replaceAll("\\s{2,}", " ") : "");
        card.setCardType("personalbiz");
        card.setCardSubType("");
        card.setCreatedDate("");
        card.setExtension("");
        card.setFaxNumber("");
        card.setActive(true);
        card.setDisplayJunk(false);
        card.setIsMyCard("true");
        card.setIsMyContact("true");
        card.setLanguage("english");
        // The updated date is the current time in ISO UTC form.
        card.setUpdatedDate(AppUtils.toIsoUtc(Calendar.getInstance().getTime()));
        card.setVisibility(visibility);

        return card;
    }
    private EditText twitterField;
    private EditText facebookField;
    private String pictureName;
    private String frontImageExt;

    /**
     * Returns the attachments as name/type/token JSON and rebuilds attachmentInfos with the same
     * data plus the path or uploaded name as URL. A JSON error silently ends the loop, keeping the
     * entries built so far.
     */
    private JSONArray buildAttachmentsJson() {

        JSONArray array = new JSONArray();
        JSONObject attachment;
        attachmentInfos = new ArrayList<>();
        try {
            for (int i = 0; i < attachments.size(); i++) {
                ItemState portfolio = attachments.get(i);
                attachment = new JSONObject();
                attachment.put("name", portfolio.getDetail());
                attachment.put("type", portfolio.getSubtitle());
                attachment.put("token", portfolio.getNote());
                array.put(attachment);

                ShareTarget shareTarget = new ShareTarget();
                shareTarget.setType(portfolio.getSubtitle());
                shareTarget.setName(portfolio.getDetail());
                shareTarget.setToken(portfolio.getNote());
                shareTarget.setUrl(portfolio.getTitle());
                attachmentInfos.add(shareTarget);

            }


        } catch (JSONException e) {

        }

        return array;

    }

    /**
     * Checks whether an entry contains one of the entries after it.
     *
     * @return true if such a pair exists; the first entry of the pair is kept in duplicateValue
     */
    private boolean hasDuplicateValue() {

        // Checks each pair once (j > i) and reports the first key that contains a later one. Keys
        // "+919876543210" and "+919876543210" match.
        for (int i = 0; i < enteredPhoneKeys.size(); i++) {
            for (int j = i + 1; j < enteredPhoneKeys.size(); j++) {
                if (enteredPhoneKeys.get(i).contains(enteredPhoneKeys.get(j))) {
                    duplicateValue = enteredPhoneKeys.get(i);
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Enabling removes the grey tint that disableSubmitButton sets on Lollipop and above.
     */
    private void enableSubmitButton() {

        submitButton.setEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            submitButton.setBackgroundTintList(null);
        }

    }

    private void disableSubmitButton() {

        submitButton.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            submitButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
        }

    }

    /**
     * Sends the add request with one of five endpoints, chosen by which images exist: cacheFile as
     * the picture, ConstantCodes.logFile as the background, or backgroundUrl as a preset
     * background. Offline it resets isDirty and re-enables submit, so a later done broadcast can
     * start again.
     */
    private void submitNewBizCard() {


        if (app.isNetworkAvailable()) {

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(com.lorraren.R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            MultipartBody.Part image = null, back_img = null;
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            long currentTime = (System.currentTimeMillis() / 1000);
            String randomStrings = ((Long) (currentTime)).toString();

            // Both parts are named "<ANDROID_ID>_<seconds>.jpg" (background with "_back_") and
            // sent as image/jpeg, whatever the real extension.
            ConstantCodes.pictureFileName = android_id + "_" + randomStrings + ".jpg";
            ConstantCodes.backgroundFileName = android_id + "_back_" + randomStrings + ".jpg";

            if (ConstantCodes.cacheFile != null)
                image = MultipartBody.Part.createFormData("picture", ConstantCodes.pictureFileName, RequestBody.create(MediaType.parse("image/jpeg"), ConstantCodes.cacheFile));

            if (ConstantCodes.logFile != null)
                back_img = MultipartBody.Part.createFormData("background", ConstantCodes.backgroundFileName, RequestBody.create(MediaType.parse("image/jpeg"), ConstantCodes.logFile));

            String deviceId = prefs.getString(getString(com.lorraren.R.string.pref_device_id), "");
            String deviceToken = prefs.getString(getString(com.lorraren.R.string.pref_device_token), "");
            String deviceAppId = prefs.getString(getString(com.lorraren.R.string.pref_device_app_id), "");

            // Picture plus background file; a preset background name is ignored in this case.
            if (image != null && back_img != null) {

                app.getApiService().postPersonalBizPicWithBack(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "addpersonalbizcard"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"),
                        RequestBody.create(MediaType.parse("text/plain"), deviceToken), RequestBody.create(MediaType.parse("text/plain"), frontImageExt), RequestBody.create(MediaType.parse("text/plain"), backImageExt), image, back_img).enqueue(addCall);

            } else if (image != null) {

                // Picture with a preset background.
                if (!TextUtils.isEmpty(backgroundUrl)) {
                    app.getApiService().postPersonalBizPicWithDefaultBack(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                            RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "addpersonalbizcard"),
                            RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                            RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                            RequestBody.create(MediaType.parse("text/plain"), frontImageExt), RequestBody.create(MediaType.parse("text/plain"), backImageExt), image,
                            RequestBody.create(MediaType.parse("text/plain"), backgroundUrl)).enqueue(addCall);

                } else {

                    app.getApiService().postPersonalBizPic(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                            RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "addpersonalbizcard"),
                            RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                            RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                            RequestBody.create(MediaType.parse("text/plain"), frontImageExt), image).enqueue(addCall);

                }
            } else if (back_img != null) {

                // Background file only.
                app.getApiService().postPersonalBizOnlyBack(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "addpersonalbizcard"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                        RequestBody.create(MediaType.parse("text/plain"), backImageExt), back_img).enqueue(addCall);

            } else if (!TextUtils.isEmpty(backgroundUrl)) {

                // Preset background only; the remaining case sends just the card JSON.
                app.getApiService().postPersonalBizOnlyDefaultBack(deviceId, deviceAppId, "addpersonalbizcard", buildCardJson(),
                        "1.0.6", deviceToken, backImageExt, backgroundUrl).enqueue(addCall);

            } else {
                app.getApiService().postPersonal(deviceId, deviceAppId, "addpersonalbizcard",
                        buildCardJson(),
                        "1.0.6", deviceToken).enqueue(addCall);

            }
        } else {
            isDirty = false;
            submitButton.setEnabled(true);
            app.showNoConnectionDialog(context);
        }


    }

    /**
     * Same endpoint choice as submitNewBizCard but for updates, answered by saveCallback. File
     * names and media types use the real extensions: ".png" gives "image/png".
     */
    private void updateBizCard() {

        if (app.isNetworkAvailable()) {

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(com.lorraren.R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            MultipartBody.Part image = null, back_img = null;
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            long currentTime = (System.currentTimeMillis() / 1000);
            String randomStrings = ((Long) (currentTime)).toString();

            ConstantCodes.pictureFileName = android_id + "_" + randomStrings + frontImageExt;
            ConstantCodes.backgroundFileName = android_id + "_back_" + randomStrings + backImageExt;

            // Building a part can throw, for example with no extension; the part then stays null
            // and a request without that image is chosen.
            if (ConstantCodes.cacheFile != null)
                try {
                    image = MultipartBody.Part.createFormData("picture",
                            ConstantCodes.pictureFileName, RequestBody.create(MediaType.parse("image/" + frontImageExt.substring(1, frontImageExt.length())), ConstantCodes.cacheFile));
                } catch (Exception e) {
                }

            if (ConstantCodes.logFile != null)
                try {
                    back_img = MultipartBody.Part.createFormData("background",
                            ConstantCodes.backgroundFileName, RequestBody.create(MediaType.parse("image/" + backImageExt.substring(1, backImageExt.length())), ConstantCodes.logFile));
                } catch (Exception e) {
                }

            String deviceId = prefs.getString(getString(com.lorraren.R.string.pref_device_id), "");
            String deviceToken = prefs.getString(getString(com.lorraren.R.string.pref_device_token), "");
            String deviceAppId = prefs.getString(getString(com.lorraren.R.string.pref_device_app_id), "");

            if (image != null && back_img != null) {

                app.getApiService().updatePersonalBizPicWithBackground(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "updatepersonalbizcard"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                        RequestBody.create(MediaType.parse("text/plain"), frontImageExt), RequestBody.create(MediaType.parse("text/plain"), backImageExt), image, back_img).enqueue(saveCallback);

            } else if (image != null) {

                if (!TextUtils.isEmpty(backgroundUrl)) {

                    app.getApiService().updatePersonalBizPicWithDefaultBackground(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                            RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "updatepersonalbizcard"),
                            RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                            RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                            RequestBody.create(MediaType.parse("text/plain"), frontImageExt), RequestBody.create(MediaType.parse("text/plain"), backImageExt),
                            image, RequestBody.create(MediaType.parse("text/plain"), backgroundUrl)).enqueue(saveCallback);

                } else {

                    app.getApiService().updatePersonalBizPic(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                            RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "updatepersonalbizcard"),
                            RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                            RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                            RequestBody.create(MediaType.parse("text/plain"), frontImageExt), image).enqueue(saveCallback);

                }

            } else if (back_img != null) {

                app.getApiService().updatePersonalBizOnlyBack(RequestBody.create(MediaType.parse("text/plain"), deviceId),
                        RequestBody.create(MediaType.parse("text/plain"), deviceAppId), RequestBody.create(MediaType.parse("text/plain"), "updatepersonalbizcard"),
                        RequestBody.create(MediaType.parse("text/plain"), buildCardJson()),
                        RequestBody.create(MediaType.parse("text/plain"), "1.0.6"), RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                        RequestBody.create(MediaType.parse("text/plain"), backImageExt), back_img).enqueue(saveCallback);

            } else if (!TextUtils.isEmpty(backgroundUrl)) {

                app.getApiService().updatePersonalBizOnlyDefaultBackground(deviceId, deviceAppId,
                        "updatepersonalbizcard", buildCardJson(),
                        "1.0.6", deviceToken, backImageExt, backgroundUrl).enqueue(saveCallback);

            } else {

                app.getApiService().updatePersonalBiz(deviceId, deviceAppId, "updatepersonalbizcard",
                        buildCardJson(),
                        "1.0.6", deviceToken).enqueue(saveCallback);

            }
        } else {

            // Offline: isDirty is reset so the next done broadcast can retry.
            isDirty = false;
            submitButton.setEnabled(true);
            app.showNoConnectionDialog(context);

        }
    }

    /**
     * Receivers are removed before super, and a progress dialog still showing is dismissed.
     */
    @Override
    protected void onDestroy() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(socialLinksReceiver);
            broadcastManager.unregisterReceiver(doneReceiver);
        }
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Writes the Twitter profile address for the signed-in user into lastNameField, which the
     * Twitter row's click set. An empty auth token shows a failure toast instead.
     */
    private void handleTwitterSession(TwitterSession session) {
        showLoading();

        if (!TextUtils.isEmpty(session.getAuthToken().token)) {

            String twitter_url = "www.twitter.com/" + session.getUserName();
            lastNameField.setText(twitter_url);

        } else {
            Toast.makeText(this, "Authentication failed.", Toast.LENGTH_SHORT).show();
        }

        hideLoading();
    }

    private void handleFacebookToken(AccessToken token) {
        showLoading();

        // The Facebook field is filled only when token.getUserId() is non-empty; it is appended to the
        // app-scoped profile path.
        if (!TextUtils.isEmpty(token.getUserId())) {

            // The address is the Facebook app-scoped profile prefix plus the user id.
            String fb = "www.facebook.com/app_scoped_user_id/" + token.getUserId();
            facebookField.setText(fb);

        } else {
            Toast.makeText(this, "Authentication failed.", Toast.LENGTH_SHORT).show();
        }

        hideLoading();

    }

    /**
     * One loading dialog is created lazily and reused for every social sign-in.
     */
    private void showLoading() {

        if (loadingDialog == null) {

            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Loading");
            loadingDialog.setIndeterminate(true);

        }

        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds one ContactGroup per social network, pairing names and drawables by index; the
     * drawable array must be at least as long as the name array.
     */
    private void initSocialLinks() {
        final List<String> drawables = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(com.lorraren.R.array.array_bizcard_social_drawables)));
        final List<String> names = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(com.lorraren.R.array.array_bizcard_social)));

        for (int i = 0; i < names.size(); i++) {
            ContactGroup contactGroup = new ContactGroup();
            contactGroup.setTitle(names.get(i));
            contactGroup.setSubtitle(drawables.get(i));
            contactGroup.setMembers(new ArrayList<>());
            socialLinks.add(contactGroup);
        }
    }

    /**
     * Edit-mode loader from the database: picture, hashtags, background, about text, portfolio,
     * visibility, addresses, phones, emails and social links. The company name is set last, so
     * fieldWatcher runs with the designation already present.
     */
    private void loadBizCard(String cardId) {

        // Nothing is filled when the card is not in the database.
        Cursor biz_data = CardDao.getInstance().getCardCursor(cardId, "");
        int size = biz_data.getCount();

        if (size >= 1) {
            biz_data.moveToFirst();
            editText.setText(biz_data.getString(biz_data.getColumnIndex("designation")));

            if (!TextUtils.isEmpty(biz_data.getString(biz_data.getColumnIndex("pictureurl")))) {

                // A full address is used as is; a bare name is placed under the picture asset base
                // and also kept in pictureName.
                if (biz_data.getString(biz_data.getColumnIndex("pictureurl")).startsWith("http"))
                    imageUrl = biz_data.getString(biz_data.getColumnIndex("pictureurl"));
                else {
                    imageUrl = "https://cards.example/assets/dp/" + biz_data.getString(biz_data.getColumnIndex("pictureurl"));
                    pictureName = biz_data.getString(biz_data.getColumnIndex("pictureurl"));

                }

                if (imageView != null) {
                    // The picture is cached as original data and cropped to a circle.
                    RequestOptions options = new RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).circleCrop();
                    Glide.with(context).load(imageUrl).apply(options).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(imageView));
                    findViewById(com.lorraren.R.id.linear_image_layout).setBackgroundResource(com.lorraren.R.drawable.drawable_circle_white);
                }

                editing = true;
            }

            if (!TextUtils.isEmpty(biz_data.getString(biz_data.getColumnIndex("hashtags")))) {

                String hashtags = biz_data.getString(biz_data.getColumnIndex("hashtags"));
                if (!TextUtils.isEmpty(hashtags)) {
                    // Stored hashtags are comma-separated; each piece becomes one chip.
                    if (hashtags.contains(",")) {
                        String[] hashtagsString = hashtags.split(",");
                        for (String s : hashtagsString) {
                            tagsInput.addChip(s);
                        }
                    } else {
                        tagsInput.addChip(hashtags);
                    }

                }
                tagsInput.getChipsAdapter().getEditText().clearFocus();

            }

            if (!TextUtils.isEmpty(biz_data.getString(biz_data.getColumnIndex("backgroundpicture")))) {

                // The stored background is a file name under the background asset base, and only
                // that name is kept in backgroundUrl, as a background picked here is.
                backgroundUrl = biz_data.getString(biz_data.getColumnIndex("backgroundpicture"));

                findViewById(com.lorraren.R.id.textview_profile_pic).setVisibility(View.GONE);
                findViewById(com.lorraren.R.id.imageViewBg).setBackgroundColor(Color.WHITE);

                // The background load times out after 10 seconds and falls back to the default
                // card background.
                RequestOptions requestOptions = new RequestOptions()
                        .timeout(10000)
                        .placeholder(com.lorraren.R.drawable.card_background).error(com.lorraren.R.drawable.card_background);

                Glide.with(context).load("http://cards.example/assets/bg/" + backgroundUrl).apply(requestOptions)
                        .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(backgroundImage));
            }

            // A stored about text opens the about section and fills it.
            if (!TextUtils.isEmpty(biz_data.getString(biz_data.getColumnIndex("aboutyourbusiness")))) {

                findViewById(com.lorraren.R.id.layout_about_business_input_divider).setVisibility(View.VISIBLE);
                findViewById(com.lorraren.R.id.linear_about_business_input).setVisibility(View.VISIBLE);
                aboutEdit.setText(biz_data.getString(biz_data.getColumnIndex("aboutyourbusiness")));
            }

            // Stored portfolio items are appended to attachments and the section becomes visible.
            ArrayList<ItemState> portfolios = CardDao.getInstance().getPortfolio(cardId, false);

            if (portfolios.size() > 0) {
                findViewById(com.lorraren.R.id.layout_divider_attachments_view).setVisibility(View.VISIBLE);
                findViewById(com.lorraren.R.id.linear_attachments_view).setVisibility(View.VISIBLE);
                attachments.addAll(portfolios);
                attachmentAdapter.notifyItemInserted(attachments.size() - 1);
            }
            tagsInput.clearFocus();

            // The stored string "false" means private; anything else shows Public.
            if (biz_data.getString(biz_data.getColumnIndex("visibility")).equalsIgnoreCase("false")) {

                visibilityText.setText("Private");

            } else {
                visibilityText.setText("Public");
            }

            // Addresses stored for this card
            Cursor addressCursor = CardDao.getInstance().getAddressCursor(cardId, "");
            // Addresses stored for the card go through setAddressItems like the new-card ones.
            if (addressCursor.getCount() > 0) {
                addressCursor.moveToFirst();
                List<AddressInfo> addressInfoList = new ArrayList<>();
                for (int i = 0; i < addressCursor.getCount(); i++) {
                    AddressInfo addressInfo = new AddressInfo();
                    addressInfo.setBuildingNamenumber(addressCursor.getString(addressCursor.getColumnIndex("buildingNameNumber")));
                    addressInfo.setArea(addressCursor.getString(addressCursor.getColumnIndex("area")));
                    addressInfo.setCity(addressCursor.getString(addressCursor.getColumnIndex("city")));
                    addressInfo.setCountry(addressCursor.getString(addressCursor.getColumnIndex("country")));
                    addressInfo.setLandmark(addressCursor.getString(addressCursor.getColumnIndex("landMark")));
                    addressInfo.setState(addressCursor.getString(addressCursor.getColumnIndex("state")));
                    addressInfo.setPincode(addressCursor.getString(addressCursor.getColumnIndex("pincode")));
                    addressInfo.setGeotag(addressCursor.getString(addressCursor.getColumnIndex("geotag")));
                    addressInfo.setMapLocation(addressCursor.getString(addressCursor.getColumnIndex("maplocation")));
                    addressInfo.setType(addressCursor.getString(addressCursor.getColumnIndex("addressType")));
                    addressInfoList.add(addressInfo);
                    addressCursor.moveToNext();
                }
                setAddressItems(addressInfoList);
            }

            // With no stored numbers no phone row is created here.
            Cursor phoneCursor = CardDao.getInstance().getNumbersCursor(cardId, "");
            if (phoneCursor.getCount() > 0) {
                phoneCursor.moveToFirst();
                loadPhones(phoneCursor);
            }

            Cursor emailCursor = CardDao.getInstance().getEmailCursor(cardId, "");
            // Known emails load before the rows are built so verified icons appear at once.
            loadKnownEmails();

            // With no stored emails the container stays empty, because addEmailRowIfFilled adds a
            // blank row only after a filled last row.
            if (emailCursor.getCount() > 0) {
                loadEmails(emailCursor);
                addEmailRowIfFilled();
            } else {
                addEmailRowIfFilled();
            }

            // Stored links become rows followed by one blank row; without links a single empty row
            // is added.
            Cursor socialCursor = CardDao.getInstance().getSocialCursor(cardId, "");
            if (socialCursor.getCount() > 0) {
                socialCursor.moveToFirst();
                populateSocialLinksFromCursor(socialCursor);
                addSocialRowIfFilled();
            } else {
                addSocialLinkRow();
            }

            companyNameEdit.setText(biz_data.getString(biz_data.getColumnIndex("companyname")));

            companyNameEdit.requestFocus();

        }
    }

    /**
     * Opens the address editor filled with the given address; the result returns with request code 5.
     */
    private void openAddressEditor(AddressInfo addressInfo, int childIndex) {
        // The area is sent as "streetaddress" and the pincode under both "pincodeaddress" and
        // "postalcode".
        Intent intent = new Intent(this, ActivityAddressBasicInfo.class);
        intent.putExtra("childindex", childIndex);
        if (!TextUtils.isEmpty(addressInfo.getBuildingNameNumber())) {
            intent.putExtra("buildingno", addressInfo.getBuildingNameNumber());
        }
        if (!TextUtils.isEmpty(addressInfo.getLandmark())) {
            intent.putExtra("featurename", addressInfo.getLandmark());
        }
        if (!TextUtils.isEmpty(addressInfo.getPincode())) {
            intent.putExtra("pincodeaddress", addressInfo.getPincode());
        }
        if (!TextUtils.isEmpty(addressInfo.getArea())) {
            intent.putExtra("streetaddress", addressInfo.getArea());
        }
        if (!TextUtils.isEmpty(addressInfo.getCity())) {
            intent.putExtra("city", addressInfo.getCity());
        }
        if (!TextUtils.isEmpty(addressInfo.getPincode())) {
            intent.putExtra("postalcode", addressInfo.getPincode());
        }
        if (!TextUtils.isEmpty(addressInfo.getState())) {
            intent.putExtra("state", addressInfo.getState());
        }
        if (!TextUtils.isEmpty(addressInfo.getCountry())) {
            intent.putExtra("country", addressInfo.getCountry());
        }
        // When the address has a location name, the map location is sent as "name, map location".
        if (!TextUtils.isEmpty(addressInfo.getMapLocation())) {
            if (!TextUtils.isEmpty(addressInfo.getLocationName())) {
                intent.putExtra("maplocation", addressInfo.getLocationName() + ", " + addressInfo.getMapLocation());
            } else {
                intent.putExtra("maplocation", addressInfo.getMapLocation());
            }
        }
        // A geotag "lat,long" with two non-null parts is sent as separate double extras.
        if (!TextUtils.isEmpty(addressInfo.getGeotag())) {
            String geoTag = addressInfo.getGeotag();
            String[] parts = geoTag.split(",");
            if (parts.length == 2) {
                if (!TextUtils.isEmpty(parts[0]) && !TextUtils.isEmpty(parts[1])
                        && !parts[0].equalsIgnoreCase("null") && !parts[1].equalsIgnoreCase("null")) {
                    intent.putExtra("lat", Double.parseDouble(parts[0]));
                    intent.putExtra("long", Double.parseDouble(parts[1]));
                }
            }
        }
        startActivityForResult(intent, 5);
    }
    private JSONArray addressJson;
    private JSONArray socialLinksJson;

    /**
     * Turns stored numbers into rows: "main" and "home" become phoneTypes[0], a type equal to
     * phoneTypes[1] stays, and all others become phoneTypes[0]. Verified and primary flags come
     * from "true" strings; a blank row follows.
     */
    private void loadPhones(Cursor phoneC) {
        // ownNumber is only written to the log.
        String ownNumber = prefs.getString(getString(R.string.pref_device_country_code), "") +
                prefs.getString(getString(R.string.pref_device_mobile), "");
        phoneC.moveToFirst();
        for (int i = 0; i < phoneC.getCount(); i++) {
            Logger.logError(getClass().getSimpleName(),"numbers  : " + ownNumber + " - "+ phoneC.getString(phoneC.getColumnIndex("number")));
            PojoPhone phone = new PojoPhone();
            phone.setNumber(phoneC.getString(phoneC.getColumnIndex("number")));

            if (phoneC.getString(phoneC.getColumnIndex("numbertyoe")).equalsIgnoreCase("main")
                    || phoneC.getString(phoneC.getColumnIndex("numbertyoe")).equalsIgnoreCase("home")) {
                phone.setType(phoneTypes[0]);
            }else if (phoneC.getString(phoneC.getColumnIndex("numbertyoe")).equalsIgnoreCase(phoneTypes[1])) {
                phone.setType(phoneTypes[1]);
            } else {
                phone.setType(phoneTypes[0]);
            }

            if (phoneC.getString(phoneC.getColumnIndex("isverified")).equalsIgnoreCase("true"))
                phone.setVerified(true);

            if (phoneC.getString(phoneC.getColumnIndex("isprimary")).equalsIgnoreCase("true"))
                phone.setPrimary(true);

            addPhoneRow(phoneContainer, phone);
            phoneC.moveToNext();
        }
        // addPrimaryPhone acts only on an empty container, so it adds nothing when rows were
        // created above.
        addPrimaryPhone();
        addPhoneRow(phoneContainer, null);
    }

    /**
     * When no phone row exists, adds the user's own number that is typed "main", verified and
     * primary as a locked first row. If several match, the last one wins.
     */
    private void addPrimaryPhone() {
        if (phoneContainer.getChildCount() <= 0) {
            String userId = prefs.getString(getString(R.string.pref_my_card_id), "");
            Cursor numberCursor = CardDao.getInstance().getNumbersCursor(userId, "");
            if (numberCursor != null && numberCursor.getCount() > 0) {
                numberCursor.moveToFirst();
                String primaryNumber = "";
                for (int k = 0; k < numberCursor.getCount(); k++) {
                    if (numberCursor.getString(numberCursor.getColumnIndex("numbertyoe")).equalsIgnoreCase("main")
                            && numberCursor.getString(numberCursor.getColumnIndex("isverified")).equalsIgnoreCase("true")
                            && numberCursor.getString(numberCursor.getColumnIndex("isprimary")).equalsIgnoreCase("true")) {
                        primaryNumber = numberCursor.getString(numberCursor.getColumnIndex("number"));
                    }
                    numberCursor.moveToNext();
                }
                if (!TextUtils.isEmpty(primaryNumber)) {
                    PojoPhone phone = new PojoPhone();
                    phone.setNumber(primaryNumber);
                    phone.setType(phoneTypes[0]);
                    phone.setVerified(true);
                    phone.setPrimary(true);
                    phone.setSelected(true);
                    addPhoneRow(phoneContainer, phone);
                }
            }
        }
    }

    /**
     * Turns stored emails into rows; none is primary, and an email is verified only when its
     * column holds "true".
     */
    private void loadEmails(Cursor emailC) {
        emailC.moveToFirst();
        for (int k = 0; k < emailC.getCount(); k++) {
            EmailCardInfo e = new EmailCardInfo();
            e.setEmails(emailC.getString(emailC.getColumnIndex("email")));
            e.setCardType(emailC.getString(emailC.getColumnIndex("emailType")));
            e.setPrimary(false);
            e.setVerified(String.valueOf(true).equals(emailC.getString(emailC.getColumnIndex("isverified"))));

            addEmailRow(emailContainer, e);
            emailC.moveToNext();
        }
    }

    /**
     * While editing a card with the junked-card flag set, leaving is blocked with a snackbar.
     * Otherwise every branch asks to confirm the discard. Confirming either just finishes (an
     * edit), restarts MainActivity as logged in (from registration), or moves on to email
     * verification (a new card).
     */
    @Override
    public void onBackPressed() {
        // Edit mode with the junked-card flag set keeps the user here with a snackbar.
        if (isEdit) {
            if (app.getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).getBoolean(getString(R.string.pref_is_any_junked_card), false)) {
                AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_please_complete_profile), false);
            } else AppUtils.showDialog(ActivityAddBizCard.this, "", getString(R.string.text_discard_changes),
                    true, false, "Stay", "Discard", null, new DialogHelper.ButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            // Discarding clears the shared picture file so it is not uploaded
                            // later.
                            ConstantCodes.cacheFile = null;
                            finish();
                        }
                    }, null, false);
        } else if (fromBundle) {
            AppUtils.showDialog(ActivityAddBizCard.this, "", getString(R.string.text_discard_changes),
                    true, false, "Stay", "Discard", null,
                    new DialogHelper.ButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            // Registration discard marks the user as logged in and restarts
                            // MainActivity in a fresh task.
                            prefs.edit().putBoolean(getString(R.string.pref_isloggedIn), true).apply();
                            Intent i = new Intent(ActivityAddBizCard.this, MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            ConstantCodes.cacheFile = null;
                            finish();
                        }
                    }, null, false);
        } else {
            AppUtils.showDialog(ActivityAddBizCard.this, "", getString(R.string.text_discard_changes),
                    true, false, "Stay", "Discard", null,
                    new DialogHelper.ButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            // A new card discard moves on to the email verification screen.
                            ConstantCodes.cacheFile = null;
                            startActivity(new Intent(ActivityAddBizCard.this, ActivityEmailVerificationCards.class));
                            finish();
                        }
                    }, null, false);
        }
    }

    /**
     * Sends removeprofilepic for the parent card and cardId behind a progress dialog;
     * deleteCardCallback handles the reply.
     */
    private void removePhoto() {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.message_submitting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            app.getApiService().removePhotoApi(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "removeprofilepic", buildRemovePhotoJson(), prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(deleteCardCallback);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    /**
     * Body {"parentcardid", "cardid"}, with the parent id from preferences.
     */
    private String buildRemovePhotoJson() {
        String parentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
        JSONObject main = new JSONObject();
        try {
            main.put("parentcardid", parentCardId);
            main.put("cardid", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return main.toString();
    }

    /**
     * Requests the camera (code 3) or storage (code 4) permissions when missing, otherwise opens
     * the camera or gallery directly. When no rationale is due and an earlier request set the
     * preference flag, a dialog offers the app settings.
     */
    private void pickImage(boolean isCamera) {
        if (isCamera) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The request is sent before the rationale check, so the dialog shows alongside
                // it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 3);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                } else {
                    if (prefs.getBoolean(getString(R.string.pref_permission_camera_storage), false)) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(ActivityAddBizCard.this);
                        builder2.setTitle(R.string.message_permission_not_granted);
                        builder2.setMessage(R.string.message_permission_not_granted_message);
                        builder2.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                dialogInterface.cancel();
                            }
                        });
                        builder2.show();
                    }
                    // The flag is set after the first request, so the settings dialog can appear
                    // from the next denied attempt on.
                    prefs.edit().putBoolean(getString(R.string.pref_permission_camera_storage), true).apply();
                }
            } else {
                startCameraCapture();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivityForResult(intent, 1);
                    awaitingOtp = true;
                } else {
                    Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    startActivityForResult(Intent.createChooser(intent1, "Choose an image"), 1);
                    awaitingOtp = true;
                }
            } else {
                // Storage permission follows the same pattern under request code 4 and its own
                // preference flag.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                } else {
                    if (prefs.getBoolean(getString(R.string.pref_permission_storage), false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddBizCard.this);
                        builder.setTitle(R.string.message_permission_not_granted);
                        builder.setMessage(R.string.message_permission_not_granted_message);
                        builder.setNeutralButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                dialogInterface.cancel();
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
     * Server check of the text for the given type; offline it is skipped with no message.
     */
    private void validateName(EditText views, String type) {
        if (app.isNetworkAvailable()) {
            String uid = prefs.getString(getString(R.string.pref_device_id), "");
            app.getApiService().validateNames(
                    uid, "validatename", buildValidateNameJson(views.getText().toString(), type), "1.0.6").enqueue(fetchCallback);
        }
    }

    /**
     * The name is sent lowercased.
     */
    private String buildValidateNameJson(String name, String type) {
        JSONObject main = new JSONObject();
        try {
            main.put("name", name.toLowerCase());
            main.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return main.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // buildEditBizCard changes state as it runs. It commits leftover tag text, overwrites
        // cardName and trims the shared addresses in place, so saving state alters the form. The
        // keys must match the ones read back in onCreate.
        savedInstanceState.putString("mPojoEditBizCard", new Gson().toJson(buildEditBizCard(), ContactProfile.class));
        savedInstanceState.putInt("whereReached", pendingStep);
        savedInstanceState.putString("attachments", new Gson().toJson(attachments));
        savedInstanceState.putString("backgroundUrl", backgroundUrl);
        savedInstanceState.putString("frontImageExt", frontImageExt);
        savedInstanceState.putString("backImageExt", backImageExt);
        savedInstanceState.putParcelable("imageUri", imageUri);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Gathers the current form contents into a profile object.
    private ContactProfile buildEditBizCard() {
        // Fields are reused: name holds the company, email the designation, verified means public,
        // designation the picture address, cards the emails, offices the addresses and groups the
        // social links. populateCard reads them back the same way.
        ContactProfile bizCard = new ContactProfile();

        if (!TextUtils.isEmpty(companyNameEdit.getText()))
            bizCard.setName(companyNameEdit.getText().toString());
        if (!TextUtils.isEmpty(editText.getText()))
            bizCard.setEmail(editText.getText().toString());

        if (visibilityText.getText().toString().equalsIgnoreCase("public"))
            bizCard.setVerified(true);
        else bizCard.setVerified(false);

        // Text still typed in the chip input is committed as a chip here, just as in
        // validateInput.
        if (!TextUtils.isEmpty(tagsInput.getChipsAdapter().getEditText().getText().toString().trim()))
            tagsInput.addChip("#" + tagsInput.getChipsAdapter().getEditText().getText().toString());

        List<String> tags = new ArrayList<>();
        for (com.pchmn.materialchips.model.Chip item : tagsInput.getSelectedChipList()) {
            tags.add(item.getLabel());
        }
        bizCard.setTags(tags);
        if (!TextUtils.isEmpty(imageUrl)) {
            bizCard.setDesignation(imageUrl);
            cardName = imageUrl;
        }
        // The device number is added first; populateCard skips it on restore.
        String myNumber = prefs.getString(getString(R.string.pref_device_country_code), "") +
                prefs.getString(getString(R.string.pref_device_mobile), "");
        PojoPhone phone = new PojoPhone();
        phone.setType(getString(R.string.phone_type_main));
        phone.setNumber(myNumber);
        phone.setPrimary(true);
        phone.setVerified(true);
        bizCard.getPhones().add(phone);

        //collect numbers
        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            // Every filled row is stored as primary; the verified flag follows the icon or a match
            // with the device number.
            View pView = phoneContainer.getChildAt(i);
            PrefixEditText number = pView.findViewById(R.id.edittext_userinfo_number);
            if (!TextUtils.isEmpty(number.getText().toString())) {
                ImageView verifiedIcon = pView.findViewById(R.id.imageview_verified_number);
                TextView numberType = pView.findViewById(R.id.selected_phone_type);
                String num = number.getText().toString().trim().replaceAll("\\s+", " ");
                if (!TextUtils.isEmpty(num)) {
                    num = number.getTag().toString().trim() + num.trim();

                    collectEnteredNumbers();

                    PojoPhone phone1 = new PojoPhone();
                    phone1.setType(numberType.getText().toString());
                    phone1.setNumber(num);
                    phone1.setPrimary(true);
                    if (verifiedIcon.getVisibility() == View.VISIBLE) {
                        phone1.setVerified(true);
                    } else {
                        phone1.setVerified(false);
                        String myOtherNumber = prefs.getString(getString(R.string.pref_device_country_code), "") +
                                prefs.getString(getString(R.string.pref_device_mobile), "");
                        if (num.equalsIgnoreCase(myOtherNumber)) {
                            phone1.setVerified(true);
                        } else phone1.setVerified(false);
                    }
                    bizCard.getPhones().add(phone1);
                }
            }
        }

        //collect email address
        for (int i = 0; i < emailContainer.getChildCount(); i++) {
            // The first row is primary; verified follows the row's icon.
            View eView = emailContainer.getChildAt(i);
            EditText email = eView.findViewById(R.id.edittext_userinfo_email);
            TextView eType = eView.findViewById(R.id.selected_email_type);
            ImageView verifiedIcon = eView.findViewById(R.id.imageview_verified_email);
            String eID = email.getText().toString().trim().replaceAll("\\s+", " ");
            if (!TextUtils.isEmpty(eID)) {
                EmailCardInfo emailCard = new EmailCardInfo();
                emailCard.setCardType(eType.getText().toString());
                emailCard.setEmails(eID.toLowerCase());
                if (i == 0) {
                    emailCard.setPrimary(true);
                } else {
                    emailCard.setPrimary(false);
                }
                if (verifiedIcon.getVisibility() == View.VISIBLE) {
                    emailCard.setVerified(true);
                } else emailCard.setVerified(false);
                bizCard.getCards().add(emailCard);
            }
        }

        for (int i = 0; i < addresses.size(); i++) {
            AddressInfo address = addresses.get(i);
            if (!TextUtils.isEmpty(address.getBuildingNamenumber())) {
                address.setBuildingNamenumber(address.getBuildingNamenumber().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getLandmark())) {
                address.setLandmark(address.getLandmark().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getCity())) {
                address.setCity(address.getCity().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getState())) {
                address.setState(address.getState().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getCountry())) {
                address.setCountry(address.getCountry().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getPincode())) {
                address.setPincode(address.getPincode().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getArea())) {
                address.setArea(address.getArea().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getGeotag())) {
                address.setGeotag(address.getGeotag().trim().replaceAll("\\s+", " "));
            }
            if (!TextUtils.isEmpty(address.getMapLocation())) {
                address.setMapLocation(address.getMapLocation().trim().replaceAll("\\s+", " "));
            }

            // Only addresses with at least one filled field are kept.
            if (!TextUtils.isEmpty(address.getBuildingNamenumber()) || !TextUtils.isEmpty(address.getLandmark())
                    || !TextUtils.isEmpty(address.getStreet()) || !TextUtils.isEmpty(address.getCity())
                    || !TextUtils.isEmpty(address.getState()) || !TextUtils.isEmpty(address.getCountry())
                    || !TextUtils.isEmpty(address.getPincode()) || !TextUtils.isEmpty(address.getArea())) {
                if (!TextUtils.isEmpty(address.getPincode()) && address.getPincode().trim().length() == 6) {
                    address.setPincode(address.getPincode());
                }
                bizCard.getOffices().add(address);
            }
        }

        // Non-empty links are stored with their type label as the title.
        for (int i = 0; i < socialContainer.getChildCount(); i++) {
            View sView = socialContainer.getChildAt(i);
            EditText links = sView.findViewById(R.id.edittext_userinfo_social_link);
            TextView socialType = sView.findViewById(R.id.selected_social_link_type);

            if (links.getText().toString().length() > 0) {
                ContactGroup contactSocialLink = new ContactGroup();
                contactSocialLink.setDescription(links.getText().toString());
                contactSocialLink.setTitle(socialType.getText().toString());
                bizCard.getGroups().add(contactSocialLink);
            }
        }
        return bizCard;
    }
    private EditText lastNameField;
    private TextView addSocialLinkText;
    private boolean verifyPending;

    /**
     * Refills the form from a restored profile, mirroring buildEditBizCard's field reuse. Phone,
     * email and social rows each end with a blank row, except that no phone row is added when the
     * profile has no phones.
     */
    private void populateCard(ContactProfile contactProfile) {
        if (!TextUtils.isEmpty(contactProfile.getName())) companyNameEdit.setText(contactProfile.getName());
        if(!TextUtils.isEmpty(contactProfile.getEmail())) editText.setText(contactProfile.getEmail());
        if(contactProfile.isVerified()) visibilityText.setText("Public");
        else visibilityText.setText("Private");

        for (String tag : contactProfile.getTags()) {
            tagsInput.addChip(tag);
        }
        if (!TextUtils.isEmpty(contactProfile.getDesignation())) {
            if (contactProfile.getDesignation().startsWith("http")) {
                imageUrl = contactProfile.getDesignation();
                // An "http" address keeps its last path segment as cardName, a "file" URI keeps
                // the whole URI, and a bare name is placed under the picture asset base.
                cardName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length());
            } else if(contactProfile.getDesignation().startsWith("file")){
                imageUrl = contactProfile.getDesignation();
                cardName = imageUrl;
            } else {
                imageUrl = "https://cardapp.example/assets/dp/" + contactProfile.getDesignation();
                cardName = contactProfile.getDesignation();
            }
            if (imageView != null) {
                // Loaded without memory or disk cache, then centre- and circle-cropped.
                RequestOptions requestOptions = new RequestOptions()
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.profile_photo)
                        .error(R.drawable.profile_photo).centerCrop().circleCrop();
                // the image view may be gone by the time the image arrives
                Glide.with(context).load(imageUrl).apply(requestOptions).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        if (imageView != null) {
                            imageView.setImageDrawable(drawable);
                        }
                    }
                });
                // editing is set while the picture is still loading.
                editing = true;
            }
        }

        if (contactProfile.getPhones().size() > 0) {
            String mobile = prefs.getString(getString(R.string.pref_device_mobile), "");
            String countryCode = prefs.getString(getString(R.string.pref_device_country_code), "");
            String primaryMobile = countryCode + mobile;

            // The device number is skipped because buildEditBizCard always stores it first.
            for (PojoPhone phone : contactProfile.getPhones()) {
                if (!phone.getNumber().equalsIgnoreCase(primaryMobile)) {
                    addPhoneRow(phoneContainer, phone);
                }
            }
            addPhoneRow(phoneContainer, (PojoPhone) null);
        }

        // Known emails load before the rows so verified icons appear immediately.
        loadKnownEmails();
        if (contactProfile.getCards().size() > 0) {
            for (EmailCardInfo emailCardInfo : contactProfile.getCards()) {
                addEmailRow(emailContainer, emailCardInfo);
            }
            addEmailRow(emailContainer, (EmailCardInfo) null);
        } else {
            addEmailRow(emailContainer, (EmailCardInfo) null);
        }
        if (contactProfile.getOffices().size() > 0) {
            setAddressItems(contactProfile.getOffices());
        }

        if (contactProfile.getGroups().size() > 0) {
            populateSocialLinks(contactProfile.getGroups());
            addSocialRowIfFilled();
        } else {
            addSocialLinkRow();
        }
        tagsInput.clearFocus();
        companyNameEdit.requestFocus();
    }

    /**
     * Asks the server for the card's details; cardDetailsCall uses only the verified emails.
     */
    private void fetchCardDetails(String cardId) {
        app.getApiService().postAppData(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""),
                "getcarddetailsbycardid",
                buildCardIdsJson(new String[]{cardId}),
                "1.0.6",
                prefs.getString(getString(R.string.pref_device_token), "")).enqueue(cardDetailsCall);
    }

    /**
     * Body {"cardids": [ids...]}.
     */
    private String buildCardIdsJson(String[] strings) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray cardsArray = new JSONArray();

            for (String str : strings) {
                cardsArray.put(str);
            }
            jsonObject.put("cardids", cardsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * marks the verified email as verified by reading from verified emails stack
     */
    private void markVerifiedEmails() {
        int emailRowCount = emailContainer.getChildCount();
        for (int i = 0; i < emailRowCount; i++) {
            View rowView = emailContainer.getChildAt(i);
            EditText emailView = (EditText) rowView.findViewById(R.id.edittext_userinfo_email);
            TextView verifiedLayout = (TextView) rowView.findViewById(R.id.textview_email_verified);
            String email = emailView.getText().toString().trim();
            // Matching is exact on the trimmed text with no lowercasing, and rows are only ever
            // marked verified here, never back.
            if (verifiedEmails.contains(email)) {
                verifiedLayout.setVisibility(View.GONE);
                rowView.findViewById(R.id.imageview_verified_email).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one social row and appends it. Its type label opens the business social dialog, and
     * an empty Facebook or Twitter field opens the sign-in choice after being recorded as the
     * target field. Typing more than 5 characters shows the remove icon and may add a blank row.
     */
    private void addSocialLinkRow() {

        LayoutInflater mInflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater == null) return;
        final View socialRowLayout = mInflater.inflate(R.layout.row_add_social_link, null);

        final EditText socialLinkEdittext = (EditText) socialRowLayout.findViewById(R.id.edittext_userinfo_social_link);
        final TextView socialTypeTextview = (TextView) socialRowLayout.findViewById(R.id.selected_social_link_type);
        final ImageView removeImgview = (ImageView) socialRowLayout.findViewById(R.id.imageview_remove_social_link);

        // A new row starts without a remove icon until it holds more than 5 characters.
        removeImgview.setVisibility(View.GONE);

        socialTypeTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BizSocialDialogFragment addSocialDialogFragment = new BizSocialDialogFragment();
                String defaultSocialType = getResources().getStringArray(R.array.array_bizcard_social)[0].toLowerCase();
                String selectedType = !TextUtils.isEmpty(socialTypeTextview.getText().toString().trim()) ? socialTypeTextview.getText().toString().trim().toLowerCase() : (defaultSocialType);
                Bundle bundle = new Bundle();
                bundle.putString("selectedType", selectedType);
                addSocialDialogFragment.setArguments(bundle);
                addSocialDialogFragment.setTargetView(socialTypeTextview);
                addSocialDialogFragment.setNextField(socialLinkEdittext);
                addSocialDialogFragment.show(getSupportFragmentManager(), addSocialDialogFragment.getTag());
            }
        });
        // Focusing the field acts as a click, so tabbing into an empty Facebook or Twitter field
        // also opens the choice dialog.
        socialLinkEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) socialLinkEdittext.performClick();
            }
        });

        socialLinkEdittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (socialLinkEdittext.getText().toString().length() <= 0) {
                    if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook")) {
                        // The row's field becomes facebookField, which handleFacebookToken and
                        // requestFacebookLink write to.
                        facebookField = socialLinkEdittext;
                        SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", (""));
                        bundle.putString("linkType", "facebook");
                        socialTypeDialogFragment.setArguments(bundle);
                        socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                    } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter")) {
                        // The row's field becomes lastNameField, which handleTwitterSession and
                        // requestTwitterLink write to.
                        lastNameField = socialLinkEdittext;
                        SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", (""));
                        bundle.putString("linkType", "twitter");
                        socialTypeDialogFragment.setArguments(bundle);
                        socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                    }
                }
            }
        });

        socialLinkEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // At 5 characters or fewer the row cannot be removed.
                if (socialLinkEdittext.getText().toString().length() <= 5) {
                    removeImgview.setVisibility(View.GONE);
                } else {
                    int socialContainerCount = socialContainer.getChildCount();
                    if (socialContainerCount > 1) {
                        // With several rows, a blank row is added only when the last row is
                        // filled, which keeps a single blank row at the end.
                        String value = ((EditText) socialContainer.getChildAt(socialContainer.getChildCount() - 1).findViewById(R.id.edittext_userinfo_social_link)).getText().toString();
                        if (!TextUtils.isEmpty(value)) {
                            addSocialRowIfFilled();
                            removeImgview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        addSocialRowIfFilled();
                        removeImgview.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Removing a Facebook or Twitter link longer than 5 characters signs out of that SDK and
        // asks for confirmation. Other rows go at once, with a blank row added first if this is
        // the only row, so the container never empties.
        removeImgview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook") && socialLinkEdittext.getText().toString().length() > 5) {
                    try {
                        LoginManager.getInstance().logOut();
                    } catch (Exception e) {
                        Log.e("ActivityEPCard", "facebook log out problem");
                    }
                    showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter") && socialLinkEdittext.getText().toString().length() > 5) {
                    try {
                        TwitterCore.getInstance().getSessionManager().clearActiveSession();
                    } catch (Exception e) {
                        Log.e("ActivityEPCard", "twitter log out problem");
                    }
                    showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                } else {
                    if (socialContainer.getChildCount() == 1) {
                        addSocialLinkRow();
                    }
                    socialContainer.removeView(socialRowLayout);
                    // With one row left, focus goes to the last phone row.
                    if (socialContainer.getChildCount() == 1) {
                        focusLastPhoneRow();
                    }
                }
            }
        });
        socialContainer.addView(socialRowLayout);
    }

    /**
     * "auto" signs in with facebook (or reuses the current token), anything else focuses the link field for typing
     */
    public void requestFacebookLink(String value) {
        if (value.toLowerCase().equalsIgnoreCase("auto")) {
            // An existing Facebook token is reused without opening the login button.
            if (AccessToken.getCurrentAccessToken() != null) {
                handleFacebookToken(AccessToken.getCurrentAccessToken());
            } else {
                facebookLoginButton.performClick();
            }
        } else {
            // Focus and the forced keyboard come 200 ms later; facebookField must already point at
            // a row.
            facebookField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    facebookField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null) return;
                    imm.toggleSoftInputFromWindow(
                            facebookField.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }, 200);
        }
    }

    /**
     * "auto" signs in with twitter, anything else focuses the link field for typing
     */
    public void requestTwitterLink(String value) {
        if (value.equalsIgnoreCase("auto"))
            twitterLoginButton.performClick();

        else {
            // Twitter manual entry follows the same delayed-focus pattern on lastNameField.
            lastNameField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastNameField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null) return;
                    imm.toggleSoftInputFromWindow(
                            lastNameField.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }, 200);
        }
    }

    /*
    populate social link rows from the rows of a cursor
     */
    private void populateSocialLinksFromCursor(Cursor cursor) {

        // One row per cursor row, filled from the "socialLink" and "socialType" columns and wired
        // like addSocialLinkRow. The remove icon is left as the layout sets it.
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {

                LayoutInflater mInflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (mInflater == null) return;
                // A missing inflater ends the method, leaving the rows built so far.
                final View socialRowLayout = mInflater.inflate(R.layout.row_add_social_link, null);
                final EditText socialLinkEdittext = (EditText) socialRowLayout.findViewById(R.id.edittext_userinfo_social_link);
                final TextView socialTypeTextview = (TextView) socialRowLayout.findViewById(R.id.selected_social_link_type);
                final ImageView removeImgview = (ImageView) socialRowLayout.findViewById(R.id.imageview_remove_social_link);

                socialLinkEdittext.setText(cursor.getString(cursor.getColumnIndex("socialLink")));
                socialTypeTextview.setText(cursor.getString(cursor.getColumnIndex("socialType")));
                socialTypeTextview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BizSocialDialogFragment addSocialDialogFragment = new BizSocialDialogFragment();
                        String selectedSocialType = getResources().getStringArray(R.array.array_bizcard_social)[0].toLowerCase();
                        String selectedType = !TextUtils.isEmpty(socialTypeTextview.getText().toString().trim()) ? socialTypeTextview.getText().toString().trim().toLowerCase() : (selectedSocialType);
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", selectedType);
                        addSocialDialogFragment.setArguments(bundle);
                        addSocialDialogFragment.setTargetView(socialTypeTextview);
                        addSocialDialogFragment.setNextField(socialLinkEdittext);
                        addSocialDialogFragment.show(getSupportFragmentManager(), addSocialDialogFragment.getTag());
                    }
                });

                removeImgview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook") && socialLinkEdittext.getText().toString().length() > 5) {
                            try {
                                LoginManager.getInstance().logOut();
                            } catch (Exception e) {
                                Log.e("ActivityEPCard", "facebook log out problem");
                            }
                            showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                        } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter") && socialLinkEdittext.getText().toString().length() > 5) {
                            try {
                                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                            } catch (Exception e) {
                                Log.e("ActivityEPCard", "twitter log out problem");
                            }
                            showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                        } else {
                            if (socialContainer.getChildCount() == 1) {
                                addSocialLinkRow();
                            }
                            socialContainer.removeView(socialRowLayout);
                            if (socialContainer.getChildCount() == 1) {
                                focusLastPhoneRow();
                            }
                        }
                    }
                });

                socialLinkEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus)
                            socialLinkEdittext.performClick();
                    }
                });

                socialLinkEdittext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (socialLinkEdittext.getText().toString().length() <= 0) {
                            if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook")) {
                                facebookField = socialLinkEdittext;
                                SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("selectedType", (""));
                                bundle.putString("linkType", "facebook");
                                socialTypeDialogFragment.setArguments(bundle);
                                socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                            } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter")) {
                                lastNameField = socialLinkEdittext;
                                SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("selectedType", (""));
                                bundle.putString("linkType", "twitter");
                                socialTypeDialogFragment.setArguments(bundle);
                                socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                            }
                        }
                    }
                });

                socialLinkEdittext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Typing more than 5 characters may add a blank row, but does not change
                        // the remove icon here.
                        if (socialLinkEdittext.getText().toString().length() > 5) {
                            int socialContainerCount = socialContainer.getChildCount();
                            if (socialContainerCount > 1) {
                                String value = ((EditText) socialContainer.getChildAt(socialContainer.getChildCount() - 1).findViewById(R.id.edittext_userinfo_social_link)).getText().toString();
                                if (!TextUtils.isEmpty(value))
                                    addSocialRowIfFilled();
                            } else
                                addSocialRowIfFilled();
                        }
                    }
                });
                socialContainer.addView(socialRowLayout);
                cursor.moveToNext(); // move to the next row on each iteration
            }
        }
    }

    /**
     * for social links in add business card
     *
     * @param groups list of social groups
     */
    private void populateSocialLinks(List<ContactGroup> groups) {

        // Same row wiring as populateSocialLinksFromCursor, filled from each group's description
        // and title.
        if (groups != null && groups.size() > 0) {

            for (int i = 0; i < groups.size(); i++) {

                LayoutInflater mInflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (mInflater == null) return;

                final View socialRowLayout = mInflater.inflate(R.layout.row_add_social_link, null);

                final EditText socialLinkEdittext = (EditText) socialRowLayout.findViewById(R.id.edittext_userinfo_social_link);
                final TextView socialTypeTextview = (TextView) socialRowLayout.findViewById(R.id.selected_social_link_type);
                final ImageView removeImgview = (ImageView) socialRowLayout.findViewById(R.id.imageview_remove_social_link);

                socialLinkEdittext.setText(groups.get(i).getDescription());
                socialTypeTextview.setText(groups.get(i).getTitle());

                socialTypeTextview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BizSocialDialogFragment addSocialDialogFragment = new BizSocialDialogFragment();
                        String selectedSocialType = getResources().getStringArray(R.array.array_bizcard_social)[0].toLowerCase();
                        String selectedType = !TextUtils.isEmpty(socialTypeTextview.getText().toString().trim()) ? socialTypeTextview.getText().toString().trim().toLowerCase() : (selectedSocialType);
                        Bundle bundle = new Bundle();
                        bundle.putString("selectedType", selectedType);
                        addSocialDialogFragment.setArguments(bundle);
                        addSocialDialogFragment.setTargetView(socialTypeTextview);
                        addSocialDialogFragment.setNextField(socialLinkEdittext);
                        addSocialDialogFragment.show(getSupportFragmentManager(), addSocialDialogFragment.getTag());
                    }
                });

                removeImgview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook") && socialLinkEdittext.getText().toString().length() > 5) {
                            try {
                                LoginManager.getInstance().logOut();
                            } catch (Exception e) {
                                Log.e("ActivityEPCard", "facebook log out problem");
                            }
                            showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                        } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter") && socialLinkEdittext.getText().toString().length() > 5) {
                            try {
                                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                            } catch (Exception e) {
                                Log.e("ActivityEPCard", "twitter log out problem");
                            }
                            showRemoveLinkDialog(ActivityAddBizCard.this, socialRowLayout);
                        } else {
                            if (socialContainer.getChildCount() == 1) {
                                addSocialLinkRow();
                            }
                            socialContainer.removeView(socialRowLayout);
                            if (socialContainer.getChildCount() == 1) {
                                focusLastPhoneRow();
                            }
                        }
                    }
                });

                socialLinkEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus)
                            socialLinkEdittext.performClick();
                    }
                });

                socialLinkEdittext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (socialLinkEdittext.getText().toString().length() <= 0) {
                            if (socialTypeTextview.getText().toString().equalsIgnoreCase("facebook")) {
                                facebookField = socialLinkEdittext;
                                SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("selectedType", (""));
                                bundle.putString("linkType", "facebook");
                                socialTypeDialogFragment.setArguments(bundle);
                                socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                            } else if (socialTypeTextview.getText().toString().equalsIgnoreCase("twitter")) {
                                lastNameField = socialLinkEdittext;
                                SocialTypeDialogFragment socialTypeDialogFragment = new SocialTypeDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("selectedType", (""));
                                bundle.putString("linkType", "twitter");
                                socialTypeDialogFragment.setArguments(bundle);
                                socialTypeDialogFragment.show(getSupportFragmentManager(), socialTypeDialogFragment.getTag());
                            }
                        }
                    }
                });

                socialLinkEdittext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        if (socialLinkEdittext.getText().toString().length() > 5) {
                            int socialContainerCount = socialContainer.getChildCount();
                            if (socialContainerCount > 1) {
                                String value = ((EditText) socialContainer.getChildAt(socialContainer.getChildCount() - 1).findViewById(R.id.edittext_userinfo_social_link)).getText().toString();
                                if (!TextUtils.isEmpty(value))
                                    addSocialRowIfFilled();
                            } else
                                addSocialRowIfFilled();
                        }
                    }
                });
                socialContainer.addView(socialRowLayout);
            }
        }
    }

    private ArrayList<String> itemNames;
    private SocialRowAdapter socialRowAdapter;
    private Button previewButton;
    private String imagePath;

    /**
     * Confirms removing a signed-in social link; "Yes" removes the row under the same never-empty
     * rule, and "No" only closes the dialog.
     */
    private void showRemoveLinkDialog(final Context context, final View view) {
        AppUtils.showDialog(ActivityAddBizCard.this, this.context.getString(R.string.message_remove_link_title), getString(R.string.message_confirm_remove_link), true, false, "No", "Yes", new DialogHelper.DialogCallback() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        }, new DialogHelper.ButtonClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                if (socialContainer.getChildCount() == 1) {
                    addSocialLinkRow();
                }
                socialContainer.removeView(view);
                if (socialContainer.getChildCount() == 1) {
                    focusLastPhoneRow();
                }
                dialog.dismiss();
            }
        }, null);
    }

    private boolean isValidUrl(final String url) {
        if (TextUtils.isEmpty(url)) return false;

        boolean isPattern = Patterns.WEB_URL.matcher(url).matches();
        if (!isPattern) {
            String tempUrl = "" + url;

            if (URLUtil.isNetworkUrl(tempUrl)) {
                try {
                    new URL(tempUrl);
                    isPattern = true;
                } catch (Exception e) {
                    Logger.logError(this.getClass().getSimpleName() + " checkURL", e.toString());
                }
            }
        }
        return isPattern;
    }

    private boolean isEditingCard, isFavourite;

    /**
     * Registration loader: addresses from the JSON "address" array, a blank phone row after the
     * device number, business emails from preferences and one empty social row. A null object runs
     * loadSavedCard instead.
     */
    private void populateFromJson(JSONObject jArray) {
        if (jArray != null) {

            try {
                // A missing "address" key throws and skips the address part only.
                JSONArray addressArray = jArray.getJSONArray("address");
                if (addressArray != null && addressArray.length() > 0) {
                    addressCount = addressArray.length();
                    List<AddressInfo> addresses = null;
                    try {
                        addresses = parseAddresses(addressArray);
                        setAddressItems(addresses);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String saveArray = prefs.getString(getString(R.string.pref_email_array), "");
            // A blank row follows the device number row added in onCreate.
            addPhoneRow(phoneContainer, null);
            if (!TextUtils.isEmpty(saveArray)) {
                Gson gson = new Gson();
                List<EmailCardInfo> emailIds = gson.fromJson(saveArray, new TypeToken<List<EmailCardInfo>>() {
                }.getType());
                if (emailIds != null && !emailIds.isEmpty()) {
                    if (filterEmails(emailIds) != null && !filterEmails(emailIds).isEmpty()) {
                        List<EmailCardInfo> filterEmails = filterEmails(emailIds);
                        for (int i = 0; i < filterEmails.size(); i++) {
                            EmailCardInfo emailCardInfo = filterEmails.get(i);
                            addEmailRow(emailContainer, emailCardInfo);
                        }
                    } else {
                        addEmailRow(emailContainer, null);
                    }
                } else {
                    addEmailRow(emailContainer, null);
                }
            } else {
                addEmailRow(emailContainer, null);
            }
            addSocialLinkRow();
            companyNameEdit.requestFocus();
        } else {
            loadSavedCard();
        }
    }

    /**
     * Builds one Work address per JSON object; each missing key becomes "". A non-object entry
     * throws to the caller.
     */
    private List<AddressInfo> parseAddresses(JSONArray addresses) throws JSONException {
        List<AddressInfo> addressList = new ArrayList<>();
        for (int i = 0; i < addresses.length(); i++) {
            AddressInfo addressInfo;
            addressInfo = new AddressInfo();
            JSONObject jsonObject = addresses.getJSONObject(i);
            if (jsonObject.has("landmark")) {
                addressInfo.setLandmark(jsonObject.getString("landmark"));
            } else {
                addressInfo.setLandmark("");
            }
            if (jsonObject.has("buildingnamenumber")) {
                addressInfo.setBuildingNamenumber(jsonObject.getString("buildingnamenumber"));
            } else {
                addressInfo.setBuildingNamenumber("");
            }

            if (jsonObject.has("area")) {
                addressInfo.setArea(jsonObject.getString("area"));
            } else {
                addressInfo.setArea("");
            }
            if (jsonObject.has("geotag")) {
                addressInfo.setGeotag(jsonObject.getString("geotag"));
            } else {
                addressInfo.setGeotag("");
            }

            if (jsonObject.has("maplocation")) {
                addressInfo.setMapLocation(jsonObject.getString("maplocation"));
            } else {
                addressInfo.setMapLocation("");
            }
            if (jsonObject.has("city")) {
                addressInfo.setCity(jsonObject.getString("city"));
            } else {
                addressInfo.setCity("");
            }

            if (jsonObject.has("country")) {
                addressInfo.setCountry(jsonObject.getString("country"));
            } else {
                addressInfo.setCountry("");
            }

            if (jsonObject.has("pincode")) {
                addressInfo.setPincode(jsonObject.getString("pincode"));
            } else {
                addressInfo.setPincode("");
            }

            if (jsonObject.has("state")) {
                addressInfo.setState(jsonObject.getString("state"));
            } else {
                addressInfo.setState("");
            }

            addressInfo.setType(getString(R.string.text_work));
            addressList.add(addressInfo);
        }

        return addressList;
    }

    /**
     * Appends a blank email row only when the last row has text, keeping one blank row at the end.
     */
    private void addEmailRowIfFilled() {
        if (emailContainer.getChildCount() >= 1) {
            View layout = emailContainer.getChildAt(emailContainer.getChildCount() - 1);
            EditText email = layout.findViewById(R.id.edittext_userinfo_email);
            String emailText = email.getText().toString();
            if (emailText.length() > 0)
                addEmailRow(emailContainer, null);
        }
    }

    /**
     * Same trailing-blank rule for phone rows; the phone watcher calls it on each complete number.
     */
    private void addPhoneRowIfFilled() {
        if (phoneContainer.getChildCount() >= 1) {
            View layout = phoneContainer.getChildAt(phoneContainer.getChildCount() - 1);
            EditText number = layout.findViewById(R.id.edittext_userinfo_number);
            String phoneText = number.getText().toString();
            if (phoneText.length() > 0)
                addPhoneRow(phoneContainer, null);
        }
    }

    /**
     * Same trailing-blank rule for social rows.
     */
    private void addSocialRowIfFilled() {
        if (socialContainer.getChildCount() >= 1) {
            View layout = socialContainer.getChildAt(socialContainer.getChildCount() - 1);
            EditText n = layout.findViewById(R.id.edittext_userinfo_social_link);
            String phoneText = n.getText().toString();
            if (phoneText.length() > 0)
                addSocialLinkRow();
        }
    }


    /**
     * Focuses the last phone row, usually the blank one.
     */
    private void focusLastPhoneRow() {
        if (phoneContainer.getChildCount() >= 1) {
            View sn = phoneContainer.getChildAt(phoneContainer.getChildCount() - 1);
            EditText nEdt = sn.findViewById(R.id.edittext_userinfo_number);
            nEdt.requestFocus();
        }
    }

    /**
     * Asks a display name for a new portfolio item. OK and Cancel both add the item, Cancel with
     * an empty name; offline neither adds anything.
     */
    private void showAttachmentNameDialog(final boolean isPdf, final String pdfName) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_input_imagename, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(dialogView);
        final EditText userInput = dialogView.findViewById(R.id.editTextDialogUserInput);
        // The name passes symbolTextFilterAlt.
        userInput.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        if (isPdf) {
            ((TextView) dialogView.findViewById(R.id.textView_enter_portfolio_name)).setText("Enter pdf name : ");
        }
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (app.isNetworkAvailable()) {
                            String result = userInput.getText().toString();
                            if (isPdf)
                                addPdfAttachment(TextUtils.isEmpty(result) ? "" : result, pdfName);
                            else
                                addImageAttachment(TextUtils.isEmpty(result) ? "" : result);
                        } else {
                            app.showNoConnectionDialog(context);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling still adds the attachment, only without a name
                        if (app.isNetworkAvailable()) {
                            if (isPdf)
                                addPdfAttachment("", pdfName);
                            else
                                addImageAttachment("");
                        } else {
                            app.showNoConnectionDialog(context);
                        }
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Saves the cropped bitmap, scaled to 400 by 400, as "<id>_<timestamp><ext>" in imageDir, then
     * queues it as an image attachment if it is under the size limit. The id is cardId in edit
     * mode and the parent card id otherwise.
     */
    private void addImageAttachment(String attachmentName) {
        String cardId;
        String parentCardId;
        long fileSizeInBytes = 0;
        if (!isEdit)
            parentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
        else
            parentCardId = this.cardId;
        cardId = parentCardId;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The extension comes from the original picked path held in ConstantCodes.userEmail.
        String fileExtension = ConstantCodes.userEmail.substring(ConstantCodes.userEmail.lastIndexOf("."));
        String params = saveScaledImage(ConstantCodes.userPhotoThumb, fileExtension, cardId + "_" + timeStamp);
        String path = params;
        String fileName = cardId + "_" + timeStamp + fileExtension;
        File file = new File(path, fileName);
        if (attachments.size() == 0) {
            findViewById(R.id.layout_divider_attachments_view).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_attachments_view).setVisibility(View.VISIBLE);
        }

        // The size is measured on the saved, scaled file.
        fileSizeInBytes = file.length();
        int fileSizeInLimit = prefs.getInt(getString(R.string.pref_portfolio_imagesize_limit), 3);


        // The limit is stored in megabytes
        if ((fileSizeInBytes / 1024) < (fileSizeInLimit * 1024)) {
            // Bytes divided by 1024 are compared with the megabyte limit times 1024; with the
            // default 3, files under 3072 KB are queued. The token equals the saved file's base
            // name.
            ItemState itemState = new ItemState();
            itemState.setActive(false);
            itemState.setSubtitle(fileExtension);
            itemState.setTitle(file.getPath());
            itemState.setDetail(TextUtils.isEmpty(attachmentName) ? "" : attachmentName);
            itemState.setNote(cardId + "_" + timeStamp);
            itemState.setSelected(false);

            attachments.add(itemState);

            attachmentAdapter.notifyItemInserted(attachments.size() - 1);

            uploadNextAttachment();
        } else {
            AppUtils.showToast(this, "max file size " + fileSizeInLimit + " mb.");
        }
    }

    /**
     * Queues a PDF attachment: active marks it as a PDF, the title holds the picked path, and the
     * token is "<id>_<timestamp>". The size was checked before the name dialog.
     */
    private void addPdfAttachment(String attachmentName, String pdfName) {
        String parentCardId;
        if (!isEdit)
            parentCardId = prefs.getString(getString(R.string.prefParentCardId), "");
        else
            parentCardId = this.cardId;

        if (attachments.size() == 0) {
            findViewById(R.id.layout_divider_attachments_view).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_attachments_view).setVisibility(View.VISIBLE);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        ItemState itemState = new ItemState();
        itemState.setActive(true);
        itemState.setSubtitle(".pdf");
        itemState.setTitle(pdfName);
        itemState.setDetail(attachmentName);
        itemState.setNote(parentCardId + "_" + timeStamp);
        itemState.setSelected(false);

        attachments.add(itemState);

        attachmentAdapter.notifyItemInserted(attachments.size() - 1);

        uploadNextAttachment();
    }

    /**
     * true counts PDF (active) attachments, false counts images.
     */
    private int countAttachments(boolean active) {
        int c = 0;
        for (int i = 0; i < attachments.size(); i++) {
            if (active && attachments.get(i).isActive())
                c++;
            else if (!active && !attachments.get(i).isActive())
                c++;
        }
        return c;
    }

    /**
     * Returns the "_size" column as a string of bytes, or "0" when there is no row; the cursor is
     * always closed.
     */
    private String getFileSize(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {"_size"};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return "0";
            }
            return cursor.getString(cursor.getColumnIndexOrThrow("_size"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first attachment not yet marked uploaded, or null.
     */
    private ItemState findPendingAttachment() {
        for (int i = 0; i < attachments.size(); i++) {
            ItemState item = attachments.get(i);
            if (!item.isSelected()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Uploads the first pending attachment when none is in flight. Images go as a "picture" JPEG
     * part and PDFs as a "pdf" part named "<ANDROID_ID>_<seconds>", with the token, type and name
     * as JSON. uploadCallback continues the queue.
     */
    private void uploadNextAttachment() {
        ItemState item = findPendingAttachment();
        // isLoading keeps a second call from starting a parallel upload.
        if (item != null && !isLoading) {
            isLoading = true;
            String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
            String deviceToken = prefs.getString(getString(R.string.pref_device_token), "");
            String appId = prefs.getString(getString(R.string.pref_device_app_id), "");
            String path = item.getTitle();
            File file = new File(path);
            String actionRead = "uploadportfoliodata";

            MultipartBody.Part body = null;
            String appVersion = "1.0.6";
            String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Long tsLong = System.currentTimeMillis() / 1000;
            String timestamp = tsLong.toString();
            if (!item.isActive()) {
                body = MultipartBody.Part.createFormData(
                        "picture",
                        imei + "_" + timestamp + ".jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), file));
            } else {
                body = MultipartBody.Part.createFormData(
                        "pdf",
                        imei + "_" + timestamp + ".pdf",
                        RequestBody.create(MediaType.parse("multipart/form-data"), file));
            }
            uploadProgressBar.setVisibility(View.VISIBLE);
            app.getApiService().postBizPortFolio(
                    RequestBody.create(MediaType.parse("text/plain"), deviceId),
                    RequestBody.create(MediaType.parse("text/plain"), appId),
                    RequestBody.create(MediaType.parse("text/plain"), actionRead),
                    RequestBody.create(MediaType.parse("text/plain"), buildAttachmentJson(item.getNote(), item.getSubtitle(), item.getDetail())),
                    RequestBody.create(MediaType.parse("text/plain"), appVersion),
                    RequestBody.create(MediaType.parse("text/plain"), deviceToken),
                    body
            ).enqueue(uploadCallback);
        } else {
            // This branch also runs while an upload is in flight, hiding the bar then as well.
            uploadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Metadata {"token", "type", "name"} for one upload.
     */
    private String buildAttachmentJson(String note, String subtitle, String detail) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", note);
            jsonObject.put("type", subtitle);
            jsonObject.put("name", detail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Marks the attachment whose token matches the server's returned name (ignoring case) as
     * uploaded and renames its title to token plus extension, for example "<token>.jpg". Returns
     * false when none matches.
     */
    private boolean markAttachmentUploaded(String token) {
        for (int i = 0; i < attachments.size(); i++) {
            ItemState item = attachments.get(i);
            if (item.getNote().equalsIgnoreCase(token)) {
                attachments.get(i).setSelected(true);
                attachments.get(i).setTitle(token + item.getSubtitle());
                return true;
            }
        }
        return false;
    }

    /**
     * Sends removeportfoliodata with the item's token; apiCall only reports failures.
     */
    private void removeAttachmentRemote(ItemState att) {
        String deviceId = prefs.getString(getString(R.string.pref_device_id), "");
        String appId = prefs.getString(getString(R.string.pref_device_app_id), "");
        String deviceToken = prefs.getString(getString(R.string.pref_device_token), "");
        String appVersion = "1.0.6";
        String actionDelete = "removeportfoliodata";
        String params = buildTokenJson(att.getNote());
        app.getApiService().removeBizPortFolio(deviceId, appId, actionDelete, params, appVersion, deviceToken).enqueue(apiCall);
    }

    private String buildTokenJson(String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Maps a picked URI to a file path on API 19 and above; below that it returns null.
     * External-storage ids "primary:Download/a.pdf" map under the external storage directory and
     * other volumes under "/storage/<volume>/". Downloads and media documents and plain content
     * URIs are resolved through the "_data" column, and file URIs give their path.
     */
    private static String getRealPathFromUri(final Context context, final Uri uri) {
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= 19;
        Uri contentUri = null;
        // Document URIs exist only from KitKat (Android 4.4) on
        if (Build.VERSION.SDK_INT >= 19) {
            if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        return "/storage/" + split[0] + "/" + split[1];
                    }

                }
                // Download document ids are parsed as numbers to build the public downloads URI.
                if (isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    return getDataColumn(context,
                            ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)),
                            null, null);
                }
                if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    // Media ids "image:42" query the matching media table for row 42.
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            } else {
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    return getDataColumn(context, uri, null, null);
                }
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    return uri.getPath();
                }
            }
        }

        return null;
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the "_data" column of the first matching row, or null; the cursor is always closed.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * True for an empty list, so a card without attachments can be submitted.
     */
    private boolean areAllAttachmentsUploaded() {
        for (ItemState item : attachments) {
            if (!item.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The verified flag is stored as the card number's public string, "true" or "false".
     */
    private void addBizInfoItem(String type, String number, boolean isPrimary, boolean isPublic) {
        CardNumber item = new CardNumber();
        item.setType(type);
        item.setNumber(number);
        item.setIsPublic(isPublic ? "true" : "false");
        item.setPrimary(isPrimary ? "true" : "false");
        bizInfoItems.add(item);
    }

    /**
     * Stores the collected form as a temporary card and opens the card detail screen in preview
     * mode under request 898. The picture is cacheFile when one was picked, otherwise imagePath.
     */
    private void showCardPreview() {
        Card card = buildCardObject();
        card.setBackgroundPicture(backgroundUrl);
        if (ConstantCodes.cacheFile != null) {
            card.setPictureUrl(ConstantCodes.cacheFile.getAbsolutePath());
        } else {
            card.setPictureUrl(imagePath);
        }
        // Temporary data is cleared first so only this preview card is in the store.
        MyApplication.getDatabase().clearTempData();
        SearchCardStore.getInstance().insertCard(card);
        submitButton.setEnabled(true);
        // The preview is shown as a temporary card
        if (!isEdit) {
            startActivityForResult(new Intent(this, ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "CardPreview").putExtra("CardId", "temp_card")
                    .putExtra("ParentCardId", "temp_card"), 898);
        } else {
            startActivityForResult(new Intent(this, ActivityCardDetail.class)
                    .putExtra("FromFragmentToDetail", "CardPreview").putExtra("CardId", cardId)
                    .putExtra("ParentCardId", "temp_card"), 898);
        }
    }

    /**
     * Reports a save result on broadcastCallWSPersonalResponseBiz. Edit mode adds the editing
     * flag. New cards add the email-verification flag when fromOtpResult is set, and the
     * registration flag only together with it. isDirty is reset in every branch.
     */
    private void sendEditResponseBroadcast(boolean fromOtpResult, boolean fromRegistration, String otpMessage) {
        Intent broadcast;
        if (!isEdit) {
            if (fromOtpResult) {

                broadcast = new Intent(getResources().getString(R.string.broadcastCallWSPersonalResponseBiz));
                broadcast.putExtra("bundle_key_is_email_verification", true);
                if (fromRegistration) {
                    broadcast.putExtra("bundle_key_is_from_registration", true);
                }
                if (!TextUtils.isEmpty(otpMessage)) {
                    broadcast.putExtra("bundle_key_message", otpMessage);
                }
                app.getBroadcastManager().sendBroadcast(broadcast);
            } else {
                broadcast = new Intent(getResources().getString(R.string.broadcastCallWSPersonalResponseBiz));
                if (!TextUtils.isEmpty(otpMessage)) {
                    broadcast.putExtra("bundle_key_message", otpMessage);
                }
                app.getBroadcastManager().sendBroadcast(broadcast);
            }
            isDirty = false;
        } else {
            broadcast = new Intent(getResources().getString(R.string.broadcastCallWSPersonalResponseBiz));
            broadcast.putExtra("bundle_key_is_editing_card", true);
            if (!TextUtils.isEmpty(otpMessage)) {
                broadcast.putExtra("bundle_key_message", otpMessage);
            }
            app.getBroadcastManager().sendBroadcast(broadcast);
            isDirty = false;
        }
    }

    private void updateUi() {
    }

    /**
     * Row clicks from the social adapter are not handled.
     */
    @Override
    public void onItemClick(int position) {

    }

    /**
     * Handles the pincode lookup started by PincodeWatcher and writes the result into the
     * address row at outer.index.
     */
    static class PincodeLookupCallback implements Callback<AddressResponse> {
        final PincodeWatcher outer;
        final String enteredPincode;
        private String area;
        private String city;
        private String country;
        private String locality;

        PincodeLookupCallback(final PincodeWatcher outer, final String enteredPincode) {
            this.outer = outer;
            this.enteredPincode = enteredPincode;
        }

        @Override
        public void onResponse(final Call<AddressResponse> call, final Response<AddressResponse> response) {
            AddressResponse pincodeResponse;
            // Responses after the activity is gone, or for index -1, are ignored. Otherwise
            // selectedItem restarts as an unverified Work address with the entered pincode, and
            // old suggestions are dropped.
            if (this.outer.activity.isActivityAlive() && this.outer.index != -1) {
                this.outer.activity.selectedItem = null;
                this.outer.activity.selectedItem = new AddressInfo();
                this.outer.activity.selectedItem.setType(this.outer.activity.getString(R.string.text_work));
                this.outer.activity.selectedItem.setPincode(this.enteredPincode);
                this.outer.activity.selectedItem.setVerified(false);
                this.outer.activity.addressSuggestions = null;
                this.outer.pincodeField.setError(null);
                this.outer.pincodeField.setEnabled(true);
                if (response.body() != null && response.isSuccessful()) {
                    pincodeResponse = response.body();
                    if (pincodeResponse != null && pincodeResponse.getMessageData().getAddresses() != null) {
                        if (pincodeResponse.getMessageData().getAddresses().size() > 0) {
                            // Exactly one result fills the row directly. this.area takes the
                            // result's city, this.city its state and locality its area, with
                            // numeric-only parts dropped.
                            if (pincodeResponse.getMessageData().getAddresses().size() == 1) {
                                this.area = pincodeResponse.getMessageData().getAddresses().get(0).getCity();
                                this.city = pincodeResponse.getMessageData().getAddresses().get(0).getState();
                                this.locality = pincodeResponse.getMessageData().getAddresses().get(0).getArea();
                                final String pincode = pincodeResponse.getMessageData().getAddresses().get(0).getPincode();
                                String region = "";
                                String area = "";
                                if (this.locality.matches("^[0-9]+$")) {
                                    this.locality = "";
                                } else {
                                    this.locality = AppUtils.toTitleCase(this.locality);
                                }
                                if (this.area.matches("^[0-9]+$")) {
                                    this.area = "";
                                } else {
                                    area = AppUtils.toTitleCase(this.area) + ", ";
                                }
                                // The map area reads "City, Pincode. State, India", for example
                                // "C, 123456. S, India".
                                if (!TextUtils.isEmpty(pincode)) {
                                    if (!TextUtils.isEmpty(area)) {
                                        area = area + pincode + ". ";
                                    } else {
                                        area = pincode + ". ";
                                    }
                                }
                                if (this.city.matches("^[0-9]+$")) {
                                    this.city = "";
                                } else {
                                    region = AppUtils.toTitleCase(this.city);
                                }
                                // The country is fixed to "India".
                                this.country = "India";
                                if (this.country.matches("^[0-9]+$")) {
                                    this.country = "";
                                } else if (!TextUtils.isEmpty(region)) {
                                    region = region + ", " + AppUtils.toTitleCase(this.country);
                                } else {
                                    region = AppUtils.toTitleCase(this.country);
                                }
                                String mapArea;
                                if (!TextUtils.isEmpty(area)) {
                                    mapArea = area + region;
                                } else {
                                    mapArea = region;
                                }
                                this.outer.activity.selectedItem.setPincode(pincode);
                                this.outer.activity.selectedItem.setVerified(true);
                                this.outer.activity.selectedItem.setMapArea(mapArea);
                                // The row's short address is kept so building text typed earlier
                                // survives.
                                this.outer.activity.selectedItem.setShortAddress(this.outer.activity.addresses.get(this.outer.index).getShortAddress());
                                this.outer.activity.selectedItem.setFormattedAddress("");
                                if (!TextUtils.isEmpty(this.locality)) {
                                    this.outer.activity.selectedItem.setArea(this.locality);
                                }
                                if (!TextUtils.isEmpty(this.area)) {
                                    this.outer.activity.selectedItem.setCity(this.area);
                                }
                                if (!TextUtils.isEmpty(this.city)) {
                                    this.outer.activity.selectedItem.setState(this.city);
                                }
                                if (!TextUtils.isEmpty(this.country)) {
                                    this.outer.activity.selectedItem.setCountry(this.country);
                                }
                                this.outer.activity.selectedItem.setDefaultAddress(true);
                                // The verified address replaces the row, and updateAddressList may
                                // add a blank row.
                                this.outer.activity.addresses.set(this.outer.index, this.outer.activity.selectedItem);
                                this.outer.activity.updateAddressList();
                                // Only this single-result path closes the dialog.
                                this.outer.progressBar.setVisibility(View.GONE);
                                this.outer.dialog.dismiss();
                            } else {
                                // Several results fill the dialog list, index for index with
                                // addressSuggestions, for the user to pick.
                                this.outer.activity.addressSuggestions = pincodeResponse.getMessageData().getAddresses();
                                this.outer.adapter.clear();
                                for (int i = 0; i < this.outer.activity.addressSuggestions.size(); ++i) {
                                    this.outer.adapter.add(this.outer.activity.formatAddress(this.outer.activity.addressSuggestions.get(i)));
                                }
                                this.outer.adapter.notifyDataSetChanged();
                                this.outer.layout.setVisibility(View.VISIBLE);
                                this.outer.progressBar.setVisibility(View.GONE);
                            }
                        } else {
                            // An empty result list only hides the progress bar, with no error.
                            this.outer.progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        // A missing address list marks the pincode invalid.
                        this.outer.pincodeField.setError(this.outer.activity.getString(R.string.invalid_pincode));
                        this.outer.progressBar.setVisibility(View.GONE);
                    }
                } else {
                    this.outer.pincodeField.setError(this.outer.activity.getString(R.string.invalid_pincode));
                    this.outer.progressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A failed request re-enables the field without an error, so the user can retype the
         * pincode.
         */
        @Override
        public void onFailure(final Call<AddressResponse> call, final Throwable t) {
            this.outer.pincodeField.setError(null);
            this.outer.pincodeField.setEnabled(true);
            this.outer.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a pincode lookup for one address row when the dialog input reaches 6 characters,
     * holding the dialog views the callback updates.
     */
    static class PincodeWatcher implements TextWatcher {
        final ActivityAddBizCard activity;
        final EditText pincodeField;
        final ProgressBar progressBar;
        final RelativeLayout layout;
        final int index;
        final Dialog dialog;
        final ArrayAdapter adapter;
        /**
         * False until the first text change has passed.
         */
        boolean primed;

        PincodeWatcher(final ActivityAddBizCard activity, final EditText pincodeField, final ProgressBar progressBar, final RelativeLayout layout, final int index, final Dialog dialog, final ArrayAdapter adapter) {
            this.activity = activity;
            this.pincodeField = pincodeField;
            this.progressBar = progressBar;
            this.layout = layout;
            this.index = index;
            this.dialog = dialog;
            this.adapter = adapter;
            this.primed = false;
        }

        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
        }

        @Override
        public void afterTextChanged(final Editable text) {
            // The first change only primes the watcher; later 6-digit entries trigger the lookup
            if (text.length() == 6 && this.primed) {
                // Typing "411001" digit by digit triggers on the sixth digit; pasting six digits
                // into the field as its very first change triggers nothing.
                if (this.activity.app.isNetworkAvailable()) {
                    // The field is disabled during the lookup; PincodeLookupCallback enables it
                    // again on every response and failure.
                    this.pincodeField.setEnabled(false);
                    this.progressBar.setVisibility(View.VISIBLE);
                    final String pincode = text.toString();
                    // Hides the previous suggestion list before the new request.
                    this.layout.setVisibility(View.GONE);
                    AppUtils.fetchAddressByPincode(this.activity, pincode, new PincodeLookupCallback(this, pincode));
                } else {
                    this.activity.app.showNoConnectionDialog(this.activity);
                }
            }
            this.primed = true;
        }
    }
}
