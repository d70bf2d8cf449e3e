package com.lorraren.mycards;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityVerifyOTPNumber;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.mapandaddress.ActivityAddressWithMap;
import com.lorraren.notifications.GetSystemNotification;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.CardListMessageResponse;
import com.lorraren.pojo.AddressDetails;
import com.lorraren.pojo.CardEmail;
import com.lorraren.pojo.CardListResponse5;
import com.lorraren.pojo.CardNumber;
import com.lorraren.pojo.ContactGroup;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.ShareTarget;
import com.lorraren.pojo.LinkInfo;
import com.lorraren.pojo.ItemState;
import com.lorraren.pojo.MessageOnlyResponse2;
import com.lorraren.pojo.OtpIdResponse;
import com.lorraren.pojo.AuthResponse;
import com.lorraren.pojo.StatusResponse2;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.AppUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates or updates a business card. Every save, OTP, upload and lookup result is handled by the
 * callbacks below.
 */
public class ActivityAddBizCard extends AppCompatActivity
			implements SocialRowAdapter.OnItemClickListener {

	/**
	 * Reports the position of an attachment the user chose to remove.
	 */
	public interface AttachmentRemoveListener {
		void onPositionSelected(int position);
	}

	private final int REQUEST_CODE_MAP = 155;
	MyApplication app;

    ArrayList<AddressInfo> addresses;
    List<AddressResponse.AddressInfo> addressSuggestions = null;
	private int addressCount;

    private RecyclerView recyclerView;
    private AddressAdapter adapter;

	private ArrayList<ShareTarget> attachmentInfos = new ArrayList<>();

	private Context context;
    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
	private ScrollView scrollView;
	private String[] phoneTypes;

	/**
	 * Request codes 155, 1251 and 555 must stay distinct so returned results can be told apart.
	 */
	private final int REQUEST_CODE_OTP = 1251;
	private boolean awaitingOtp = false;
	private int mode = 0;
	private boolean editing = false;
	private String originalCardJson = "";
	private String pendingText = "";
	private String addressText = "";
	private JSONArray hashtagsJson;

	private boolean isDirty = false;

	private SharedPreferences prefs;
	private ProgressBar uploadProgressBar;
	private TextView addImageText;

	private ArrayList<String> phoneNumbers;

    private Button submitButton;
    private ImageView backButton, imageView;
    private LinearLayout emailContainer;
	private LinearLayout attachmentsLayout;
	private LinearLayout aboutBusinessLayout;
	private PreviewImageAdapter attachmentAdapter;
	private TextView visibilityText;

    private String duplicateValue = "";

	/**
	 * These values are compared against pendingStep to pick which field gets the error.
	 */
	private final int COMPANY_NAME_FIELD = 1;
	private final int DESIGNATION_FIELD = 2;

	private EditText companyNameEdit;
	private EditText editText;
	private EditText aboutEdit;

    private String countryCode = "";
    private String company = "";

    private final int REQUEST_CODE_OTHER = 555;

	private int cardId2 = 0;
	private int emailCount = 0;
	private boolean isUpdating = false;
	private boolean isSaved = false;

	private final int MAX_ATTACHMENTS = 5;

	private final String[] emailTypes = {"android.permission.WRITE_EXTERNAL_STORAGE"};
	private final String[] cameraPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};


	private Uri imageUri;
	private String cardId;
	private String backgroundUrl = "";
	private boolean fromBundle = false;
	private ArrayList<String> parentCardIds = new ArrayList<>();

	private boolean isLoading = false;

	private final ArrayList<ItemState> attachments = new ArrayList<>();
	private final ArrayList<CardNumber> bizInfoItems = new ArrayList<>();

	private final ArrayList<CardEmail> emailList = new ArrayList<>();
	private final ArrayList<AddressDetails> addressEntries = new ArrayList<>();
	private final ArrayList<String> hashtagList = new ArrayList<>();

	private final ArrayList<LinkInfo> emails = new ArrayList<>();
    private ArrayList<String> pendingHashtags = new ArrayList<>();

	private final List<ContactGroup> socialLinks = new ArrayList<>();
	private SocialRowAdapter addressAdapter;
	private boolean hasDuplicateTags = false;

	private int pendingStep = 0;

	private final BroadcastReceiver socialLinksReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first social group's members are replaced by the received labels, each one
			// unselected.
			final ArrayList<String> items = intent.getStringArrayListExtra(getString(R.string.bundleBizCardSocialDialogLinksReverse));
			final ArrayList<ContactGroup.GroupMember> members = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) {
				final ContactGroup.GroupMember member = new ContactGroup().new GroupMember();
				member.setLabel(items.get(i));
				member.setSelected(false);
				members.add(member);
			}
			socialLinks.get(0).setMembers(members);
			addressAdapter.notifyItemChanged(0);
		}
	};

	private com.facebook.CallbackManager facebookCallbackManager;
	private final BroadcastReceiver doneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is set before the request starts, so a repeated done broadcast cannot start
			// a second save. isUpdating then picks between updating an existing card and
			// submitting a new one.
			if (!isDirty) {
				isDirty = true;
				if (!isUpdating) {
					submitNewBizCard();
				}
				else {
					updateBizCard();
				}
			}
		}
	};

	private String[] emailTypeLabels;
	private final Callback<OtpIdResponse> otpCallback = new Callback<OtpIdResponse>() {
		@Override
		public void onResponse(Call<OtpIdResponse> call, Response<OtpIdResponse> response) {
			// Each callback returns early when context is null, so a late reply touches no views
			// or prefs.
			if (context == null)
				return;
			OtpIdResponse otpResponse;
			if (response.isSuccessful() && response.body() != null) {
				otpResponse = response.body();
				// Only a result flag of exactly "1" counts as success. A null or empty flag falls
				// through to the error branches.
				if (!TextUtils.isEmpty(otpResponse != null ? otpResponse.getResultFlag() : null)
						&& otpResponse.getResultFlag().equals("1")) {
					if (otpResponse.getMessageData() != null) {
						// The OTP id is stored under prefOtpId before the verification screen
						// starts. awaitingOtp is set only once that screen has been launched.
						prefs.edit().putString(getResources().getString(R.string.prefOtpId), otpResponse.getMessageData().getOtpId()).apply();
						if (!TextUtils.isEmpty(otpResponse.getMessageData().getMessage()))
							AppUtils.showToast(context, otpResponse.getMessageData().getMessage());
						final Intent intent = new Intent(context, ActivityVerifyOTPNumber.class);
						intent.setFlags(intent.getFlags());
						intent.putExtra(getString(R.string.bundleMobileCode), countryCode);
						intent.putExtra(getString(R.string.bundleMobile), company);
						intent.putExtra(getString(R.string.bundlePhoneArray), phoneNumbers);
						startActivityForResult(intent, REQUEST_CODE_OTP);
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
			// The dialog is dismissed on every path except the early return for a null context.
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


	private final Callback<CardListMessageResponse> saveCallback = new Callback<CardListMessageResponse>() {
        @Override
        public void onResponse(Call<CardListMessageResponse> call, Response<CardListMessageResponse> response) {
			if (context == null)
				return;
			// The button is enabled before any branch runs, so every server reply leaves it usable
			// again.
			submitButton.setEnabled(true);
			CardListMessageResponse cardListMessageResponse = response.body();
			if (response.isSuccessful() && cardListMessageResponse != null) {
				if (!TextUtils.isEmpty(cardListMessageResponse.getResultFlag())
						&& cardListMessageResponse.getResultFlag().equals("1")) {
					// On success the junk card entry and the three junk and mandatory-field prefs
					// are cleared before anything is shown.
					if (cardListMessageResponse.getMessageData() != null) {
						AppUtils.removeJunkCard(context, cardId);
						prefs.edit().putBoolean(getString(R.string.pref_is_any_junked_card), false).apply();
						prefs.edit().putBoolean(getString(R.string.pref_is_mandatory_fields), false).apply();
						prefs.edit().putString(getString(R.string.pref_junked_card_id), "").apply();
						if (!TextUtils.isEmpty(cardListMessageResponse.getMessageData().getMessage())) {
							AppUtils.showToast(ActivityAddBizCard.this, cardListMessageResponse.getMessageData().getMessage());
							// Only the first card in the response is stored, and it is marked as
							// the user's own card first.
							if (cardListMessageResponse.getMessageData().getCards().size() > 0) {
								cardListMessageResponse.getMessageData().getCards().get(0).setIsMyCard("true");
								MyApplication.getDatabase().saveCard(cardListMessageResponse.getMessageData().getCards().get(0));
							}

							final Intent intent = new Intent(getString(R.string.broadcastEditPersonalBizDone));
							((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);

							Intent notificationIntent = new Intent(ActivityAddBizCard.this, GetSystemNotification.class);
							startService(notificationIntent);
							sendEditResponseBroadcast(false, false, "");
						}
						else {
							sendEditResponseBroadcast(false, false, getString(R.string.message_card_submitted_success));
							AppUtils.showSnackBar(scrollView, getString(R.string.message_card_submitted_success));
						}
						// The activity finishes only on success with non-null message data. A
						// success flag with null message data leaves the screen open and sends no
						// broadcast.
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
						// The card is removed from the local database and the broadcast is sent
						// only when the server returns a non-empty message. A success without a
						// message only shows the snackbar.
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
			// Both company and designation must be non-empty. For a new card only the first email
			// row is checked, and an empty email leaves the button state unchanged rather than
			// disabling it.
			if (companyNameEdit.getText().toString().length() > 0 && editText.getText().toString().length() > 0) {
				if (!isUpdating) {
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
				disableSubmitButton();
			}
		}
	};

	private final Callback<CardListResponse5> addCall = new Callback<CardListResponse5>() {
        @Override
        public void onResponse(Call<CardListResponse5> call, Response<CardListResponse5> response) {
			if (context == null)
				return;
			CardListResponse5 cardListResponse;
			if (response.isSuccessful() && response.body() != null) {
				cardListResponse = response.body();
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
						if (cardListResponse.getMessageData().getCards().size() > 0) {
							cardListResponse.getMessageData().getCards().get(0).setIsMyCard("true");
							MyApplication.getDatabase().saveCard(cardListResponse.getMessageData().getCards().get(0));
							// The added-card broadcast carries the new card id and is skipped when
							// isSaved is true.
							if (!isSaved) {
								final Intent intent = new Intent(getString(R.string.broadcastEditPersonalBizDone));
								intent.putExtra("key_is_per_biz_added", true);
								intent.putExtra("CardId", cardListResponse.getMessageData().getCards().get(0).getCardId());
								((MyApplication) getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
							}
						}

						// Only the first returned card is inspected. The loop stops at the first
						// unverified email, so isVerifiedOrDeclined ends true only when every
						// email is verified. An empty email list skips this block and goes to the
						// notification branch.
						if (cardListResponse.getMessageData().getCards().size() > 0 && cardListResponse.getMessageData().getCards().get(0).getCardEmails().size() > 0) {
							boolean isVerifiedOrDeclined = false;
							for (CardEmail emails : cardListResponse.getMessageData().getCards().get(0).getCardEmails()) {
								isVerifiedOrDeclined = emails.isVerified();
								if (!isVerifiedOrDeclined) {
									break;
								}
							}

							// An unverified email sends the first flag as true. Otherwise a card
							// opened from a bundle sends the second flag as true. Every path here
							// finishes the activity.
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
							// The notification service is started only when the reply has no card
							// or the first card has no emails.
							Intent intent = new Intent(ActivityAddBizCard.this, GetSystemNotification.class);
							startService(intent);
							sendEditResponseBroadcast(false, false, "");
							finish();
						}
						ConstantCodes.cacheFile = null;
					}
				} else {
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

			submitButton.setEnabled(true);
			AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.message_tryagain));
			sendEditResponseBroadcast(false, false, getString(R.string.message_tryagain));
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.hideKeyboard(ActivityAddBizCard.this);
            if (v == imageView) {
                showImagePickerDialog(false);
            } else if (v == backButton) {
                onBackPressed();
            } else if (v == submitButton) {
                // Nothing happens until every attachment is uploaded. The button is disabled to
                // block a second tap, and the lists are cleared so collectFormData rebuilds them
                // from the current form. Each failing step enables the button again.
                if (areAllAttachmentsUploaded()) {
                    submitButton.setEnabled(false);
                    bizInfoItems.clear();
                    attachmentInfos.clear();
                    emails.clear();
                    addressEntries.clear();
                    emailList.clear();
                    hashtagList.clear();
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
                // With no text shown, the default is the first card_visibility entry in lower
                // case. Any text other than "private" (case-insensitive) maps to "Public".
                String selectedEmailType = getResources().getStringArray(R.array.card_visibility)[0].toLowerCase();
                if (!TextUtils.isEmpty(visibilityText.getText().toString())) {
                    selectedEmailType = visibilityText.getText().toString().equalsIgnoreCase("private") ? "Private" : "Public";
                }

                final Bundle bundle = new Bundle();
                bundle.putString("selectedEmailType", selectedEmailType);
                cardPrivacyDialogFragment.setArguments(bundle);
                cardPrivacyDialogFragment.setVisibilityView(visibilityText);
                cardPrivacyDialogFragment.show(getSupportFragmentManager(), cardPrivacyDialogFragment.getTag());
            } else if (v == attachmentsLayout) {
                if (app.isNetworkAvailable()) {
                    // The limit comes from prefs and defaults to 10. The picker opens only while
                    // the counted attachments stay below it.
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
				findViewById(R.id.layout_about_business_input_divider).setVisibility(View.VISIBLE);
				findViewById(R.id.linear_about_business_input).setVisibility(View.VISIBLE);
				aboutEdit.requestFocus();
			} else if (v == addImageText) {
                if (app.isNetworkAvailable()) {
                    // The add-image control is hidden while the queue resumes, and the upload
                    // callbacks show it again on failure.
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

	private final Stack<String> verifiedEmails = new Stack<>();

    private final AddressAdapter.OnAddressActionListener addressCallback = new AddressAdapter.OnAddressActionListener() {
		@Override
		public void onLocationSelected(final int position, String addressLocData) {
			if (app.isNetworkAvailable()) {
				Intent addressMapIntent = new Intent(ActivityAddBizCard.this, ActivityAddressWithMap.class);
				addressMapIntent.putExtra("positionData", position);
				addressMapIntent.putExtra("pinCodeData", addresses.get(position).getPincode());

				// A non-empty location opens the map by name with an empty maplocation. Otherwise
				// the stored latitude, longitude and map location are passed.
				if (!TextUtils.isEmpty(addressLocData)) {
					// Any location containing the unclassified label (case-insensitive) is
					// replaced with "India" before it is passed.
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
			showPincodeDialog(position);
		}

		@Override
		public void onEndLayoutClick(int position) {
			// The row is removed only when hasAddressData accepts the position.
			if (hasAddressData(position)) {
				addresses.remove(position);
				adapter.notifyItemRemoved(position);
				recyclerView.requestLayout();
			}
		}
	};

	private final Callback<StatusResponse2> fetchCallback = new Callback<StatusResponse2>() {

		@Override
		public void onResponse(Call<StatusResponse2> call, Response<StatusResponse2> response) {
			if (context == null)
				return;
			if (response.isSuccessful() && response.body() != null) {
				final StatusResponse2 statusResponse = response.body();
				if (statusResponse != null) {
					// A flag other than "1" marks the field chosen by pendingStep. A pendingStep
					// other than 1 or 2 shows nothing, and network failures are ignored.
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
					// Only verified emails are kept. The stack is replaced as a whole before the
					// form rows are marked.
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

	private final AttachmentRemoveListener attachmentRemoveListener = new AttachmentRemoveListener() {
		@Override
		public void onPositionSelected(int position) {
			// Removal is requested from the server first. The local list and adapter are updated
			// without waiting for the result, and apiCall reports only errors. The section is
			// hidden once the list becomes empty.
			if (app.isNetworkAvailable()) {
				final ItemState itemState = attachments.get(position);
				removeAttachmentRemote(itemState);
				attachments.remove(position);
				attachmentAdapter.notifyItemRemoved(position);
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

	private final Callback<AuthResponse> uploadCallback = new Callback<AuthResponse>() {
		@Override
		public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
			if (context == null)
				return;
			final AuthResponse authResponse = response.body();
			if (response.isSuccessful() && authResponse != null) {
				// Uploads are chained. The next one starts only when markAttachmentUploaded
				// accepts the returned image, and isLoading is cleared before that so the next
				// upload can begin.
				if (authResponse.getResultFlag().equalsIgnoreCase("1")) {
					isLoading = false;
					if (markAttachmentUploaded(authResponse.getMessageData().getUploadedImage())) {
						uploadNextAttachment();
					}
				}
				else {
					// Any failed upload shows the add-image control again so the user can resume
					// the queue.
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

	private final Callback<Object> apiCall = new Callback<Object>() {
		@Override
		public void onResponse(Call<Object> call, Response<Object> response) {
			// Only failures are reported. This callback has no null-context check.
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

}
