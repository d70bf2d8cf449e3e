package com.lorraren.mycards;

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

/**
 * The class must supply the row-click method declared by SocialRowAdapter.OnItemClickListener, so
 * the activity itself can be passed to that adapter as its listener.
 */
public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener {

    // Notified with the position of a selected item.
    public interface AttachmentRemoveListener {
        void onPositionSelected(int position);
    }

    private int mode;
    private ArrayList<String> parentCardIds;
    private Uri imageUri;
    private ProgressDialog progressDialog;
    private JSONArray cardsJson;
    private JSONArray addressJson;
    private JSONArray emailsJson;
    private JSONArray socialLinksJson;
    private JSONArray hashtagsJson;
    private SocialRowAdapter socialRowAdapter;
    private LocalBroadcastManager broadcastManager;
    private String cardId;
    private CallbackManager facebookCallbackManager;
    private TwitterLoginButton twitterLoginButton;
    private LoginButton facebookLoginButton;
    private ScrollView scrollView;
    private Button submitButton;
    private ContactProfile cardModel;
    private ImageView imageView;
    /**
     * This field and selectedItem, app and cardInfoItems have package access, so other classes in
     * com.lorraren.mycards can read or replace them; narrowing their access or renaming them
     * affects those classes too.
     */
    ArrayList<AddressInfo> addresses;
    private RecyclerView recyclerView;
    private AddressAdapter addressAdapter;
    AddressInfo selectedItem;
    private String imageUrl;
    private String backgroundUrl;
    private EditText metAtEdit;
    private EditText aboutEdit;
    private ChipsInput chipsInput;
    private ImageView backButton;
    private TextView aboutCountView;
    private TextView titleTextView;
    private TextView visibilityText;
    private LinearLayout aboutBusinessLayout;
    private LinearLayout attachmentsLayout;
    private SelectionMarker selectionMarker;
    private ProgressBar uploadProgressBar;
    private TextView addImageText;
    private ProgressDialog loadingDialog;
    private Context context;
    MyApplication app;
    private SharedPreferences prefs;
    private String[] phoneTypes;
    private String[] emailTypes;
    private String[] addressTypes;
    private ImageView backgroundImage;
    private EditText companyNameEdit;
    private EditText lastNameField;
    private EditText facebookField;
    private LinearLayout phoneContainer;
    private LinearLayout emailContainer;
    private LinearLayout addressContainer;
    private LinearLayout socialContainer;
    /**
     * The list reference is final, but its contents are not. Clear and refill it in place, so
     * anything already holding the list sees the current phone keys.
     */
    private final List<String> enteredPhoneKeys = new ArrayList<>();
    /**
     * This and every other final field below without an initializer must be assigned exactly once
     * in each constructor, or the class will not compile. Once set, none of them can be swapped
     * out later.
     */
    private final int cameraRequestCode;
    private final int galleryRequestCode;
    private final int cropRequestCode;
    private final int permissionRequestCode;
    private final String[] cameraPermissions;
    private final String[] storagePermissions;
    private final List<AddressDetails> addressEntries;
    private boolean editing;
    private int pendingStep;
    private int addressCount;
    private String companyName;
    private String countryCode;
    private String duplicateValue;
    private int emailCount;
    private boolean isReady;
    private boolean isSaved;
    private boolean isLoading;
    private final int itemLimit;
    private String cardName;
    private String draftCompany;
    private String backImageExt;
    private boolean isDirty;
    private ArrayList<String> pendingHashtags;
    private final ArrayList<ShareTarget> shareTargets;
    private boolean fromBundle;
    private final ArrayList<ItemState> attachments;
    private final ArrayList<CardNumber> phoneNumberItems;
    private final ArrayList<CardEmail> emailList;
    private final ArrayList<String> hashtagList;
    private final ArrayList<ContactGroup> groupItems;
    private ArrayList<LinkInfo> links;
    private final int maxAttachments;
    List<CardInfoResponse.Item> cardInfoItems;
    private String groupName;
    private boolean hasDuplicateTags;
    private ArrayList<String> selectedGroups;
    private boolean awaitingOtp;
    /**
     * LocalBroadcastManager matches receivers by instance when unregistering. Keeping both
     * receivers final ensures the object that is unregistered is the same one that was registered.
     */
    private final BroadcastReceiver refreshReceiver;
    private final BroadcastReceiver updateReceiver;
    private final Callback<AuthResponse> authCallback;
    private final Callback<OtpIdResponse> otpCallback;
    private final Callback<MessageCardsResponse> cardsCallback;
    private final TextWatcher textWatcher;
    private final Callback<MessageOnlyResponse> messageCallback;
    private final View.OnClickListener clickListener;
    /**
     * Calling pop or peek on an empty Stack throws EmptyStackException, so check empty() before
     * taking the top entry.
     */
    private final Stack<String> backStack;
    private final AddressAdapter.OnAddressActionListener addressActionListener;
    private final Callback<StatusResponse> statusCallback;
    private int selectedIndex;
    private final Callback<AddressResponse> addressLookupCallback;
    private final CardActionListener cardActionListener;
    private final AttachmentRemoveListener attachmentRemoveListener;
    private final Callback<CardListMessageResponse> cardListCallback;
    private final Callback<Object> rawResponseCallback;
}
