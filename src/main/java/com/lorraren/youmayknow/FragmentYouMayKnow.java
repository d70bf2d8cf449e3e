/*
 * Shows a paged list of suggested people in a swipe-to-refresh RecyclerView, and lets the user
 * open a person's details, view their photo, ignore them, see mutual friends, or send a friend
 * request with a short message. Pages are fetched by loadSuggestions, which builds its request
 * from pageNumber. peopleCallback appends each page to the people list and advances pageNumber, or
 * sets endReached when a page comes back empty. A friend request runs as a chain of three network
 * calls: fetchCardDetails, then saveCardsToContacts, then shareCards. Each step starts only from
 * the previous step's success callback, and all three share one progress dialog and the
 * requestCancelled flag. The remaining-request count is cached in remainingRequests and
 * remainingFetched, and it gates the add-friend action. A suggestion counter is kept in
 * SharedPreferences and announced by local broadcast after each change.
 */
package com.lorraren.youmayknow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.carddetails.CardDao;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CardRequest;
import com.lorraren.pojo.CardsPageResponse;
import com.lorraren.pojo.MessageOnlyResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.PeopleResponse;
import com.lorraren.pojo.RemainingResponse;
import com.lorraren.pojo.StatusMessageResponse3;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.EndlessScrollListener;
import com.lorraren.utils.LetterAvatarFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields are filled in a fixed order: onCreateView sets activity, app, prefs and the first
 * progress dialog, and onViewCreated then reads prefs and builds the views. Most callbacks below
 * assume both have already run.
 */
public class FragmentYouMayKnow extends Fragment {

    /**
     * Host activity captured in onCreateView. It is used as the Context for dialogs, resources,
     * preferences and intents.
     */
    private Context activity;
    private MyApplication app;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    /**
     * True while a page request is in flight. loadSuggestions sets it and both branches of
     * peopleCallback clear it. The refresh listener does nothing while it is set, so a pull cannot
     * restart paging in the middle of a request.
     */
    private boolean loading;
    /**
     * Set when a page comes back with no people. It stops onLoadMore and setUserVisibleHint from
     * asking for more, and a pull-to-refresh resets it.
     */
    private boolean endReached = false;
    /**
     * One-based number of the next page to request. It grows by one only when a non-empty page
     * arrives. A value of 1 means nothing has loaded yet, which decides whether the blocking
     * progress dialog and the empty-state texts appear.
     */
    private int pageNumber = 1;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh restarts paging from scratch: page 1, an empty list, endReached cleared,
            // and any earlier call cancelled. When the tab is hidden or the feature is turned off,
            // no request is made, so the hint is shown and the spinner is stopped here, because no
            // callback will stop it.
            if (app.isNetworkAvailable()) {
                if (!loading) {
                    pageNumber = 1;
                    people.clear();
                    adapter.notifyDataSetChanged();
                    endReached = false;
                    // Cancelling any earlier page call keeps a late response from being appended
                    // to the list that was just cleared.
                    if (peopleCall != null) peopleCall.cancel();
                    if (getUserVisibleHint() && mayKnowEnabled) {
                        loadSuggestions();
                    } else {
                        noRecordText.setText(getResources().getString(R.string.message_you_may_knonw_hint));
                        noRecordText.setVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                    }
                }
            } else {
                // Without a network, the spinner that the pull started must be stopped here,
                // because nothing else would stop it.
                swipeRefresh.setRefreshing(false);
                app.showNoConnectionDialog(activity);
            }
        }
    };
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView p1, int p2) {
            super.onScrollStateChanged(p1, p2);

            if (layoutManager.findFirstCompletelyVisibleItemPosition() <= 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        }

        @Override
        public void onScrolled(RecyclerView p1, int p2, int p3) {
            super.onScrolled(p1, p2, p3);
            // Records the on-screen position of the first row once, on the first scroll where row
            // 0 is bound. onAddFriendClick uses its y value as the upper bound for placing the
            // tooltip.
            if (itemLocation == null) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                if (holder != null && holder.itemView != null) {
                    itemLocation = new int[2];
                    holder.itemView.getLocationOnScreen(itemLocation);
                }
            }
        }
    };
    /**
     * Suggestions in display order, handed to the adapter in initViews. peopleCallback appends to
     * it, onRefresh clears it, and shareCards removes from it by position.
     */
    private final List<PeopleResponse.PersonSuggestion> people = new ArrayList<>();
    private YouMayKnowAdapter adapter;
    private Dialog tooltipDialog;
    private Parcelable savedLayoutState;
    /**
     * Screen coordinates of the first row, captured by the scroll listener. It stays null until a
     * scroll has happened.
     */
    private int[] itemLocation;
    /**
     * Adapter position of the row whose tooltip is open, or -1 when no tooltip is open. The
     * keyboard listener scrolls this row back into view.
     */
    private int tooltipPosition = -1;
    private int selectedPosition = -1;
    /**
     * tooltipScrolled and tooltipRestored make the keyboard listener act only once per keyboard
     * show and once per keyboard hide, because global layout callbacks fire many times.
     */
    private boolean tooltipScrolled = false;
    private boolean tooltipRestored = false;
    private final Callback<PeopleResponse> peopleCallback = new Callback<PeopleResponse>() {
        @Override
        public void onResponse(Call<PeopleResponse> call, Response<PeopleResponse> response) {
            // Views and resources may be gone once the fragment is detached, so a late response is
            // dropped without touching them.
            if (getActivity() == null || !isAdded()) return;
            swipeRefresh.setRefreshing(false);
            loading = false;
            if (response.isSuccessful() && response.body() != null) {
                PeopleResponse result = response.body();
                // Only a result flag of "1" counts as success. Any other value falls through to
                // the server message branch.
                if ("1".equalsIgnoreCase(result.getResultFlag())) {
                    List<PeopleResponse.PersonSuggestion> persons = result.getMessageData().getPeopleYouMayKnow();
                    if (persons != null && persons.size() > 0) {
                        pageNumber += 1;
                        noRecordText.setVisibility(View.GONE);
                        people.addAll(persons);
                        // The inserted range starts where the new page begins. For example, with
                        // 20 rows already shown and 20 new ones, people.size() is 40, so rows 20
                        // to 39 are announced.
                        adapter.notifyItemRangeInserted(people.size() - persons.size(), persons.size());
                    } else {
                        // An empty first page shows an empty-state text, chosen by whether
                        // contacts have been synced. An empty later page only marks the end, so
                        // the rows already shown stay.
                        if (pageNumber == 1) {
                            if (prefs.getBoolean((activity.getResources().getString(R.string.prefAreContactSynced)), false)) {
                                noRecordText.setText(getString(R.string.message_no_record_you_may_know_nosync));
                            } else {
                                noRecordText.setText(getString(R.string.message_no_record_you_may_know));
                            }
                            noRecordText.setVisibility(View.VISIBLE);
                        }
                        endReached = true;
                    }
                    // Stores the number of loaded suggestions (or 0 when the list is empty) as the
                    // counter and broadcasts so the menu item can refresh its badge. Both branches
                    // send the same broadcast.
                    if (!people.isEmpty()) {
                        prefs.edit().putInt(getString(R.string.pref_people_you_may_know_counter), people.size()).apply();
                        app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastUpdateMenuItem)));
                    } else {
                        prefs.edit().putInt(getString(R.string.pref_people_you_may_know_counter), 0).apply();
                        app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastUpdateMenuItem)));
                    }
                } else {
                    // A non-success flag only shows the server's message when it has one. The list
                    // and paging state stay as they were, and loading was already cleared above.
                    if (result.getMessageData() != null && !TextUtils.isEmpty(result.getMessageData().getMessage())) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), result.getMessageData().getMessage(), false);
                    }
                }
            }
            // Runs for every response, including unsuccessful HTTP codes, so the progress dialog
            // never stays open after a reply.
            hideLoading();
        }

        @Override
        public void onFailure(Call<PeopleResponse> call, Throwable t) {
            if (getActivity() == null || !isAdded()) return;
            swipeRefresh.setRefreshing(false);
            loading = false;
            // A failure shows the retry text only when nothing has loaded yet. A failure on a
            // later page leaves the existing rows, and pageNumber stays the same, so the next
            // scroll asks for the same page again.
            if (pageNumber == 1) {
                noRecordText.setText(getString(R.string.message_no_record_you_may_know_refresh));
                noRecordText.setVisibility(View.VISIBLE);
            }
            hideLoading();
        }
    };
    private TextView noRecordText;
    private View rootView;
    private final YouMayKnowAdapter.YouMayKnowListener itemListener = new YouMayKnowAdapter.YouMayKnowListener() {

        // Builds the ignore body as an object whose "ignoreparentcardid" key holds a one-element
        // array, e.g. {"ignoreparentcardid":["abc"]}. A JSONException is only printed, and
        // whatever was built so far is returned.
        public String buildIgnoreRequest(String parentCardId) {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            try {
                array.put(parentCardId);
                object.put("ignoreparentcardid", array);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }

        @Override
        public void onItemClick(int position) {
            // Opens the detail screen only for a non-empty parent card id. The common-friends
            // value is passed along as a string extra.
            final String targetparentcardId = adapter.getItem(position).getParentCardId();
            final String mutualNotSavedCard = String.valueOf(adapter.getItem(position).getCommonFriends());
            if (!TextUtils.isEmpty(targetparentcardId)) {
                startActivity(new Intent(activity, ActivityCardDetail.class)
                        .putExtra("FromFragmentToDetail", "Search").putExtra("mutualNotSavedCard",
                                mutualNotSavedCard).putExtra("ParentCardId", targetparentcardId));
            }
        }

        @Override
        public void onImageClick(int position, View view) {
            // A picture value that starts with "http" is used as the full image with no thumbnail.
            // Any other non-empty value is appended to the full-size and thumbnail base paths. An
            // empty value leaves both strings empty, which leads to the initials fallback below.
            String imageURL = "";
            String thumbUrl = "";
            if (!TextUtils.isEmpty(adapter.getItem(position).getPictureUrl()))
                if (adapter.getItem(position).getPictureUrl().startsWith("http")) {
                    imageURL = adapter.getItem(position).getPictureUrl();
                } else {
                    thumbUrl = "https://profiles.example/assets/dp/thumb/" + adapter.getItem(position).getPictureUrl();
                    imageURL = "https://profiles.example/assets/dp/" + adapter.getItem(position).getPictureUrl();

                }

            // The tapped view is registered as the shared element named "ImageDialog" for every
            // one of the three dialog variants below.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.addSharedElement(view, "ImageDialog");
            if (!TextUtils.isEmpty(imageURL)) {
                DialogFragment newFragment = ImageDialogFragment.newInstance(imageURL, thumbUrl);
                newFragment.show(ft, "ImageFragment");
            } else {
                // Initials come from the first letters of the first and last names, uppercased.
                // "anna" and "lee" give "AL", and only a last name "lee" gives "L". With neither
                // name, the dialog is opened with empty strings and shows its default drawable.
                String initials = "";
                if (!TextUtils.isEmpty(adapter.getItem(position).getName())
                        || !TextUtils.isEmpty(adapter.getItem(position).getLastName())) {
                    if (!TextUtils.isEmpty(adapter.getItem(position).getName()))
                        initials = adapter.getItem(position).getName().substring(0, 1).toUpperCase();
                    if (!TextUtils.isEmpty(adapter.getItem(position).getLastName())) {
                        if (!TextUtils.isEmpty(initials))
                            initials = initials + adapter.getItem(position).getLastName().substring(0, 1).toUpperCase();
                        else
                            initials = adapter.getItem(position).getLastName().substring(0, 1).toUpperCase();
                    }
                }

                if (!TextUtils.isEmpty(initials)) {
                    // The letter avatar is drawn on a translucent grey: alpha 100 out of 255 over
                    // RGB 156,156,156.
                    DialogFragment newFragment = ImageDialogFragment.newInstance(LetterAvatarFactory.builder().build(initials, Color.argb(100, 156, 156, 156)));
                    newFragment.show(ft, "ImageFragment");
                } else {
                    DialogFragment newFragment = ImageDialogFragment.newInstance("", "");
                    newFragment.show(ft, "ImageFragment");
                }
            }
        }

        @Override
        public void onAddFriendClick(int position, View mainView, View anchorView) {
            // The position is stored before the limit check, because the send button in the reused
            // tooltip reads selectedPosition when it is tapped.
            selectedPosition = position;
            // The limit applies only after a count has actually been fetched. While
            // remainingFetched is false (startup or a failed fetch), the request is allowed and
            // the server decides.
            if (remainingFetched && remainingRequests <= 0) {
                AppUtils.showSnackBar((AppCompatActivity) getActivity(), activity.getString(R.string.reach_your_maximum_limit), true);
                return;
            }
            if (app.isNetworkAvailable()) {
                int[] location = new int[2];
                mainView.getLocationOnScreen(location);
                // For a row only partly on screen, when the saved first-row top is lower than this
                // row's top, the tooltip's vertical anchor is clamped to the first-row top. For
                // example, with itemLocation[1] at 300 and the row at 120, 300 is used.
                if (layoutManager.isViewPartiallyVisible(mainView, false, false)) {
                    if (itemLocation != null && itemLocation.length >= 2 && itemLocation[1] > location[1]) {
                        location[1] = itemLocation[1];
                    }
                }
                tooltipPosition = position;
                // The current scroll state is saved so the keyboard listener can put the list back
                // once the keyboard closes.
                savedLayoutState = layoutManager.onSaveInstanceState();
                // The greeting uses the first name, falls back to the last name, and stays empty
                // when both are missing.
                String fname = "";
                if (!TextUtils.isEmpty(adapter.getItem(selectedPosition).getName())) {
                    fname = adapter.getItem(selectedPosition).getName();
                } else if (!TextUtils.isEmpty(adapter.getItem(selectedPosition).getLastName())) {
                    fname = adapter.getItem(selectedPosition).getLastName();
                }

                int[] pos = new int[2];
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                View view = vh.itemView;
                view.getLocationOnScreen(pos);


                // The tooltip dialog is built once and then reused for every row. Its send button
                // reads selectedPosition and the text field at tap time, so it always acts on the
                // latest row.
                if (tooltipDialog == null) {
                    tooltipDialog = new Dialog(activity, R.style.CustomDialogTheme);
                    tooltipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    tooltipDialog.setContentView(R.layout.tooltip_layout);
                    tooltipDialog.setCanceledOnTouchOutside(true);
                    tooltipDialog.setCancelable(true);
                    TextView counterText = (TextView) tooltipDialog.findViewById(R.id.word_clock);
                    EditText text = (EditText) tooltipDialog.findViewById(R.id.edt_tooltip_text);
                    text.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Shows the current length against 160, e.g. "42/160" for a
                            // 42-character message. The listener only updates the counter text.
                            String wordcount = s.toString().length() + "/" + 160;
                            counterText.setText(wordcount);
                        }
                    });

                    Button sendBtn = (Button) tooltipDialog.findViewById(R.id.tooltip_send);
                    sendBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (app.isNetworkAvailable()) {
                                dismissTooltip();
                                // The tooltip is dismissed first, which also resets the tooltip
                                // tracking, and then the request chain starts with the typed
                                // message.
                                sendFriendRequest(selectedPosition, text.getText().toString());
                            } else {
                                app.showNoConnectionDialog(getActivity());
                            }
                        }
                    });
                    ImageView cancelBtn = (ImageView) tooltipDialog.findViewById(R.id.imageview_cancel_popup);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissTooltip();
                        }
                    });

                    // Zero dim keeps the list visible behind the tooltip. Full width with wrapped
                    // height makes the dialog a strip across the screen.
                    if (tooltipDialog.getWindow() != null) {
                        tooltipDialog.getWindow().setDimAmount(0);
                        tooltipDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
                // The field is looked up again because the first lookup is local to the one-time
                // setup block. On later opens this is the only reference to it.
                EditText text = (EditText) tooltipDialog.findViewById(R.id.edt_tooltip_text);

                if (!TextUtils.isEmpty(fname)) {
                    // Capitalises only the first letter, so "john" becomes "John" and the rest is
                    // kept as typed.
                    fname = fname.length() != 0 ? fname.substring(0, 1).toUpperCase() + fname.substring(1) : fname;
                    text.setText("Hi " + fname + ", I would like to stay in touch with you on CardConnect.");
                } else {
                    text.setText("Hi, I would like to stay in touch with you on CardConnect.");
                }

                // Puts the cursor after the prefilled greeting so the user can keep typing.
                text.setSelection(text.getText().toString().length());

                // Anchors the window at the top right, with x at 0 and y at the row top minus
                // dpToPixels(30). For example, a row top of 500 px with a 30 dp value of 60 px
                // gives y = 440.
                WindowManager.LayoutParams wmlp = tooltipDialog.getWindow().getAttributes();
                wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
                wmlp.x = 0;
                wmlp.y = (location[1]) - AppUtils.dpToPixels(30, activity);
                // Resize mode lets the keyboard shrink the window, which fires the global layout
                // listener that scrolls the tooltip's row into view.
                tooltipDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                tooltipDialog.show();
            } else {
                app.showNoConnectionDialog(getActivity());
            }
        }

        @Override
        public void onIgnoreClick(int position, View v) {
            if (app.isNetworkAvailable()) {
                // On a successful ignore, the person is removed by parent card id (not by
                // position), the stored counter is decremented, and a broadcast is sent. Then
                // either the required-friends message or, when the list is empty, the retry text
                // is shown. Failures re-enable the tapped view so the user can try again.
                final String targetparentCardId = adapter.getItem(position).getParentCardId();
                app.getApiService().peopleYouMayKnowIgnore(prefs.getString(getString(R.string.pref_device_id), ""),
                        prefs.getString(getString(R.string.pref_device_app_id), ""), "peopleyoumayknowignore",
                        buildIgnoreRequest(targetparentCardId), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""))
                        .enqueue(new Callback<MessageOnlyResponse>() {
                            @Override
                            public void onResponse(Call<MessageOnlyResponse> call, Response<MessageOnlyResponse> response) {
                                if (getActivity() == null || !isAdded()) return;
                                if (!response.isSuccessful() || response.body() == null) {
                                    if (v != null) {
                                        v.setEnabled(true);
                                    }
                                    return;
                                }
                                adapter.removeItemByParentCardId(targetparentCardId);
                                // Decrements the stored counter. When the key is missing, the
                                // default of 1 makes the result 0.
                                prefs.edit().putInt(getString(R.string.pref_people_you_may_know_counter), (prefs.getInt(getString(R.string.pref_people_you_may_know_counter), 1) - 1)).apply();
                                app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastUpdateMenuItem)));
                                if (friendsCount < requiredFriendCount) {
                                    showRequiredCountMessage();
                                } else {
                                    if (people.size() <= 0) {
                                        noRecordText.setText(getString(R.string.message_no_record_you_may_know_refresh));
                                        noRecordText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<MessageOnlyResponse> call, Throwable t) {
                                if (v != null) {
                                    v.setEnabled(true);
                                }
                            }
                        });
            } else {
                app.showNoConnectionDialog(activity);
                if (v != null) {
                    v.setEnabled(true);
                }
            }
        }

        @Override
        public void onMutualFriendsClick(int position) {
            // The label joins first and last name with a space, and it is trimmed and title-cased
            // before it is passed to the mutual-friends screen.
            final String otherParentCardId = adapter.getItem(position).getParentCardId();
            final String departmentcompany = adapter.getItem(position).getName() + " " + adapter.getItem(position).getLastName();
            if (!TextUtils.isEmpty(otherParentCardId)) {
                Intent intent = new Intent(activity, ActivityMutualFriendsList.class);
                intent.putExtra("userparentcardid", otherParentCardId);
                if (!TextUtils.isEmpty(departmentcompany))
                    intent.putExtra("name", AppUtils.toTitleCase(departmentcompany.trim()));
                startActivity(intent);
            }
        }
    };
    /**
     * Minimum friend count read from preferences in onViewCreated. Loading is blocked while
     * friendsCount is below it.
     */
    private int requiredFriendCount;
    private Call<PeopleResponse> peopleCall;
    /**
     * Friend count from the "Friends" contact query. It is refreshed before each page load and
     * each friend request, so contacts added elsewhere are counted.
     */
    private int friendsCount;
    /**
     * Set by the Cancel button on the friend-request progress dialog, so the failure callbacks of
     * the chain show the cancellation text instead of a generic error.
     */
    private boolean requestCancelled;
    /**
     * Listens on the local "ACTION_YOU_MAY_KNOW_SAVE" action. When another screen saves a
     * suggested person, that person is removed here by parent card id, the counter is decremented
     * and the menu is told to refresh. It is registered in onViewCreated and unregistered in
     * onDestroyView.
     */
    private final BroadcastReceiver saveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns when there is no adapter yet, because the removal below needs it.
            if (adapter == null) return;
            if (intent != null) {
                String parentCardId = intent.getStringExtra("YouMayKnow_ParentCardId");
                if (!TextUtils.isEmpty(parentCardId)) {
                    adapter.removeItemByParentCardId(parentCardId);
                    prefs.edit().putInt(getString(R.string.pref_people_you_may_know_counter),
                            (prefs.getInt(getString(R.string.pref_people_you_may_know_counter), 1) - 1)).apply();
                    app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastUpdateMenuItem)));
                    if (people.size() <= 0) {
                        noRecordText.setText(getString(R.string.message_no_record_you_may_know_refresh));
                        noRecordText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    /**
     * The three calls of the friend-request chain are kept in fields so the progress dialog's
     * Cancel button can cancel whichever one is still running.
     */
    private Call<CardsPageResponse> cardsCall;
    private Call<MessageResponse2> saveCardCall;
    private Call<StatusMessageResponse3> shareCardCall;
    /**
     * Read from preferences in onViewCreated. When it is false, every load entry point shows the
     * hint instead of calling the server.
     */
    private boolean mayKnowEnabled = true;
    /**
     * Remaining friend requests, where -1 means not known. After a successful share,
     * remainingRequests and remainingFetched are reset together so the next fetch is not skipped.
     */
    private int remainingRequests = -1;
    private boolean remainingFetched = false;
    /**
     * Any reply other than success with flag "1" sets the remaining count to 0, which blocks
     * add-friend through the gate in onAddFriendClick. A network failure also sets 0 but leaves
     * remainingFetched false, so the gate stays open and the next fetch tries again.
     */
    private final Callback<RemainingResponse> remainingCallback = new Callback<RemainingResponse>() {
        @Override
        public void onResponse(Call<RemainingResponse> call, Response<RemainingResponse> response) {
            // When the fetch was started by a successful share, the loading UI is hidden here as
            // well and the flag is cleared.
            if (refreshPending) {
                refreshPending = false;
                hideLoading();
            }
            if (response.isSuccessful() && response.body() != null) {
                RemainingResponse remainingResponse = response.body();
                if (!TextUtils.isEmpty(remainingResponse.getResultFlag()) && remainingResponse.getResultFlag().equals("1")) {
                    // The count is also saved to preferences under the remaining-requests key,
                    // besides being kept in the field.
                    prefs.edit().putInt(activity.getString(R.string.pref_remaining_friend_request_count),
                            remainingResponse.getMessageData().getRemainingCount()).apply();
                    remainingRequests = remainingResponse.getMessageData().getRemainingCount();
                } else {
                    if (!TextUtils.isEmpty(remainingResponse.getMessageData().getMessage())) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(),
                                remainingResponse.getMessageData().getMessage(), true);
                    } else {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(),
                                activity.getString(R.string.message_something_wrong), true);
                    }
                    remainingRequests = 0;
                }
            } else {
                AppUtils.showSnackBar((AppCompatActivity) getActivity(),
                        activity.getString(R.string.message_something_wrong), true);
                remainingRequests = 0;
            }
            remainingFetched = true;
        }

        @Override
        public void onFailure(Call<RemainingResponse> call, Throwable t) {
            if (refreshPending) {
                refreshPending = false;
                hideLoading();
            }
            remainingFetched = false;
            remainingRequests = 0;
            AppUtils.showSnackBar((AppCompatActivity) getActivity(),
                    activity.getString(R.string.message_something_wrong), true);
        }
    };
    /**
     * Set by shareCards just before it re-fetches the remaining count, so remainingCallback knows
     * to hide the loading UI.
     */
    private boolean refreshPending = false;

    /**
     * Starts the friend-request chain only for a row with a non-empty parent card id. Otherwise
     * nothing happens.
     */
    private void sendFriendRequest(int position, String text) {
        String targetCardParentId = adapter.getItem(position).getParentCardId();
        if (!TextUtils.isEmpty(targetCardParentId)) {
            fetchCardDetails(targetCardParentId, position, text);
        }
    }

    /**
     * Clears tooltipPosition and tooltipScrolled together with the dismiss, so the keyboard
     * listener stops trying to scroll a closed tooltip's row.
     */
    private void dismissTooltip() {
        if (tooltipDialog != null && tooltipDialog.isShowing()) {
            tooltipDialog.dismiss();
            tooltipPosition = -1;
            tooltipScrolled = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && adapter != null && adapter.getItemCount() <= 0 && !endReached) {
            if (getUserVisibleHint() && mayKnowEnabled) {
                loadSuggestions();
            } else {
                noRecordText.setText(getResources().getString(R.string.message_you_may_knonw_hint));
                noRecordText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_you_may_know, container, false);

        // Context, application, preferences and a default progress dialog are set up here, before
        // onViewCreated, which reads prefs right away. loadSuggestions and fetchCardDetails later
        // replace this dialog with their own.
        activity = getActivity();
        app = (MyApplication) activity.getApplicationContext();
        prefs = activity.getSharedPreferences(
                getString(R.string.pref_name), Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.message_adding_friend_request));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A default of 0 applies when the preference was never written.
        requiredFriendCount = prefs.getInt(getString(R.string.pref_ymk_friend_required), 0);
        friendsCount = ContactListQuery.getInstance().queryContacts("Friends").getCount();

        // initViews has to run before setupListeners, because the listeners are attached to the
        // RecyclerView, SwipeRefreshLayout and adapter created there.
        initViews();

        setupListeners();
        // Registered for the lifetime of the view and paired with the unregister in onDestroyView.
        app.getBroadcastManager().registerReceiver(saveReceiver, new IntentFilter("ACTION_YOU_MAY_KNOW_SAVE"));
        mayKnowEnabled = prefs.getBoolean(getString(R.string.pref_mayknow), true);

        // First load on view creation, but only for a visible tab with the feature on. A hidden
        // tab loads later from setUserVisibleHint.
        if (getUserVisibleHint() && mayKnowEnabled) {
            loadSuggestions();
        } else {
            noRecordText.setText(getResources().getString(R.string.message_you_may_knonw_hint));
            noRecordText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops the receiver from touching the adapter and views after the view
        // is destroyed.
        app.getBroadcastManager().unregisterReceiver(saveReceiver);
        super.onDestroyView();
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(
                R.id.recyclerview_you_may_know);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        noRecordText = (TextView) rootView.findViewById(R.id.textview_no_record_you_may_know);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_you_may_know);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two,
                R.color.swipe_three, R.color.swipe_four);
        // The adapter is built over the people list. Later list changes are announced through the
        // notify calls.
        adapter = new YouMayKnowAdapter(activity, people);
        recyclerView.setAdapter(adapter);
        final RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootView);

        // The remaining count is fetched early, so the add-friend limit is usually known before
        // the first tap.
        fetchRemainingRequestCount();

        // Detects the soft keyboard from layout changes. Keypad height is the root view height
        // minus the visible frame height, minus the status bar height when that dimension exists.
        // For example, 1920 - 1000 - 75 = 845, which is more than 1920 / 3 = 640, so the keyboard
        // counts as shown.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                int resourceId = activity.getResources().getIdentifier("status_bar_height",
                        "dimen", "android");
                if (resourceId > 0) {
                    keypadHeight -= activity.getResources().getDimensionPixelSize(resourceId);
                }
                boolean shown = (keypadHeight > screenHeight / 3);
                if (shown) {
                    // On keyboard show, the tooltip's row is scrolled into view once. The scroll
                    // is posted to the main looper so it runs after the current layout callback.
                    if (!tooltipScrolled && tooltipPosition != -1 && tooltipDialog != null && tooltipDialog.isShowing()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (recyclerView != null) recyclerView.scrollToPosition(tooltipPosition);
                            }
                        });
                        tooltipScrolled = true;
                        tooltipRestored = false;
                    }
                } else {
                    // On keyboard hide, the scroll state saved when the tooltip opened is restored
                    // once.
                    if (!tooltipRestored && tooltipDialog != null && tooltipDialog.isShowing() && savedLayoutState != null) {
                        layoutManager.onRestoreInstanceState(savedLayoutState);
                        tooltipRestored = true;
                        tooltipScrolled = false;
                    }
                }
            }
        });
    }

    private void setupListeners() {
        swipeRefresh.setOnRefreshListener(refreshListener);
        recyclerView.addOnScrollListener(scrollListener);
        adapter.setListener(itemListener);
        // The page argument from EndlessScrollListener is not used. The request always takes the
        // field pageNumber. Nothing is loaded after endReached, and without a network this
        // callback does nothing.
        recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (app.isNetworkAvailable()) {
                    if (endReached) return;
                    if (getUserVisibleHint() && mayKnowEnabled) {
                        loadSuggestions();
                    } else {
                        noRecordText.setText(getResources().getString(R.string.message_you_may_knonw_hint));
                        noRecordText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Re-counts friends first. Below the required count, the required message is shown and no call
     * is made. A blocking, cancellable progress dialog appears only for page 1, and later pages
     * load silently under the list. Without a network, the retry text is shown and the counter is
     * reset to 0.
     */
    private void loadSuggestions() {
        friendsCount = ContactListQuery.getInstance().queryContacts("Friends").getCount();
        if (friendsCount < requiredFriendCount) {
            showRequiredCountMessage();
            hideLoading();
            return;
        }
        if (app.isNetworkAvailable()) {
            noRecordText.setVisibility(View.GONE);
            loading = true;
            if (pageNumber == 1) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getString(R.string.message_loading_you_may_know));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // Cancel only acts on a call that has been enqueued. Retrofit then reports the
                // cancellation through peopleCallback.onFailure, which clears loading. The counter
                // is zeroed and announced here as well.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (peopleCall != null && peopleCall.isExecuted()) {
                            peopleCall.cancel();
                            noRecordText.setText(getString(R.string.message_no_record_you_may_know_refresh));
                            noRecordText.setVisibility(View.VISIBLE);
                            prefs.edit().putInt(getString(R.string.pref_people_you_may_know_counter), 0).apply();
                            app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastUpdateMenuItem)));
                        }
                    }

                });
                progressDialog.show();
            }
            peopleCall = app.getApiService().getPeopleYouMayKnow(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""), "getpeopleyoumayknownew",
                    buildPageRequest(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
            peopleCall.enqueue(peopleCallback);
        } else {
            app.showNoConnectionDialog(activity);
            noRecordText.setText(getString(R.string.message_no_record_you_may_know_refresh));
            noRecordText.setVisibility(View.VISIBLE);
            prefs.edit().putInt(getString(R.string.pref_people_you_may_know_counter), 0).apply();
            app.getBroadcastManager().sendBroadcast(new Intent(activity.getResources().getString(R.string.broadcastUpdateMenuItem)));
        }
    }

    /**
     * Builds the page body from the field pageNumber. For example, page 3 gives
     * {"pagesize":20,"pagenumber":3}.
     */
    private String buildPageRequest() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("pagesize", 20);
            obj.put("pagenumber", pageNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Closes whichever progress dialog is current and stops the swipe spinner. The dialog is only
     * touched when it is showing, so repeated calls do nothing extra.
     */
    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Step one of the friend request: fetch the person's cards by parent card id. A new
     * non-cancelable progress dialog with a Cancel button stays open across the whole chain, and
     * requestCancelled is reset for this attempt. When the reply is a success with cards, the
     * cards are stored locally and step two starts.
     */
    private void fetchCardDetails(String cardparentId, final int position, final String text) {
        friendsCount = ContactListQuery.getInstance().queryContacts("Friends").getCount();
        if (app.isNetworkAvailable()) {
            requestCancelled = false;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.message_adding_friend_request));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestCancelled = true;
                    if (cardsCall != null && cardsCall.isExecuted()) {
                        cardsCall.cancel();
                    }
                    if (saveCardCall != null && saveCardCall.isExecuted()) {
                        saveCardCall.cancel();
                    }
                    if (shareCardCall != null && shareCardCall.isExecuted()) {
                        shareCardCall.cancel();
                    }
                }
            });
            progressDialog.show();
            cardsCall = app.getApiService().postGetCardsBySharkids(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""), "getcarddetailsbyparentcardid",
                    buildParentCardRequest(cardparentId), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
            cardsCall.enqueue(new Callback<CardsPageResponse>() {
                @Override
                public void onResponse(Call<CardsPageResponse> call, Response<CardsPageResponse> response) {
                    if (getActivity() == null || !isAdded()) return;
                    if (response.isSuccessful() && response.body() != null) {
                        CardsPageResponse cardsResponse = response.body();
                        if (!TextUtils.isEmpty(cardsResponse.getResultFlag()) && cardsResponse.getResultFlag().equals("1")) {
                            if (cardsResponse.getMessageData() != null) {
                                if (cardsResponse.getMessageData().getCards().size() > 0) {
                                    // The local inserts run inside one database transaction,
                                    // marked successful and then ended, so they commit together.
                                    MyApplication.getDatabase().db.beginTransaction();
                                    CardsPageResponse.CardsPageData cardData = cardsResponse.getMessageData();
                                    saveCardsLocally(cardData.getCards());
                                    MyApplication.getDatabase().db.setTransactionSuccessful();
                                    MyApplication.getDatabase().db.endTransaction();
                                    saveCardsToContacts(cardData, position, text);
                                }
                            } else {
                                hideLoading();
                                AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                            }
                        } else {
                            hideLoading();
                            AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                        }
                    } else {
                        hideLoading();
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                    }
                }

                @Override
                public void onFailure(Call<CardsPageResponse> call, Throwable t) {
                    if (getActivity() == null || !isAdded()) return;
                    hideLoading();
                    if (requestCancelled) {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.cancel_request));
                    } else {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                    }
                }
            });

        } else {
            app.showNoConnectionDialog(activity);
        }
    }

    /**
     * Step two: saves the fetched cards into the user's contacts on the server. On success, the
     * cards are marked locally and synced. Then share requests are built from the local card ids
     * of the first card's parent, and step three runs when there is at least one.
     */
    private void saveCardsToContacts(final CardsPageResponse.CardsPageData cardData, final int position, final String text) {
        saveCardCall = app.getApiService().saveCard(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""), "savecardinmycontact",
                buildCardIdsRequest(cardData.getCards()), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
        saveCardCall.enqueue(new Callback<MessageResponse2>() {
            @Override
            public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                if (getActivity() == null || !isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    MessageResponse2 saveResponse = response.body();
                    if (!TextUtils.isEmpty(saveResponse.getResultFlag()) && saveResponse.getResultFlag().equals("1")) {
                        notifyCallerIds(cardData.getCards());
                        List<CardRequest> cardIds = buildCardsFromIds(cardData.getCards().get(0).getParentCardId());
                        if (cardIds.size() > 0) {
                            shareCards(cardIds, position, text);
                        }
                    } else {
                        hideLoading();
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                    }
                } else {
                    hideLoading();
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                }
            }

            @Override

            public void onFailure(Call<MessageResponse2> call, Throwable t) {
                if (getActivity() == null || !isAdded()) return;
                hideLoading();
                if (requestCancelled) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.cancel_request));
                } else {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                }
            }
        });

    }

    /**
     * Step three: sends the share request with the user's message. On success, the row at the
     * stored position is removed, the requests are stored locally, the remaining count is fetched
     * again, the counter is decremented and contacts are announced. Success and error replies
     * alike close the loading UI through a task posted to the RecyclerView.
     */
    private void shareCards(final List<CardRequest> cardIds, final int position, final String text) {

        shareCardCall = app.getApiService().shareCard(prefs.getString(getString(R.string.pref_device_id), ""),
                prefs.getString(getString(R.string.pref_device_app_id), ""), "multisharecard",
                buildShareRequest(cardIds, text), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
        shareCardCall.enqueue(new Callback<StatusMessageResponse3>() {
            @Override
            public void onResponse(Call<StatusMessageResponse3> call, Response<StatusMessageResponse3> response) {
                if (getActivity() == null || !isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    StatusMessageResponse3 shareData = response.body();
                    if (!TextUtils.isEmpty(shareData.getResultFlag()) && shareData.getResultFlag().equals("1")) {
                        people.remove(position);
                        adapter.notifyItemRemoved(position);
                        // Rebinds the rows from the removed position on, so their bound positions
                        // match the shorter list. For example, removing row 2 from 10 leaves 9 and
                        // rebinds from 2 with a count of 9.
                        adapter.notifyItemRangeChanged(position, people.size());

                        // The local share-request inserts run on a separate thread inside one
                        // transaction, so the database work stays off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.getDatabase().db.beginTransaction();
                                for (int i = 0; i < cardIds.size(); i++) {
                                    CardDao.getInstance().insertShareRequest(cardIds.get(i));
                                }
                                MyApplication.getDatabase().db.setTransactionSuccessful();
                                MyApplication.getDatabase().db.endTransaction();
                            }
                        }).start();
                        // The reset gets past fetchRemainingRequestCount's early return.
                        // refreshPending tells the callback to hide the loading UI.
                        remainingFetched = false;
                        remainingRequests = -1;
                        refreshPending = true;
                        fetchRemainingRequestCount();
                        prefs.edit().putInt(getString(R.string.pref_people_you_may_know_counter),
                                (prefs.getInt(getString(R.string.pref_people_you_may_know_counter), 1) - 1)).apply();
                        app.getBroadcastManager().sendBroadcast(new Intent(app.getResources().getString(R.string.broadcastUpdateContacts)));
                        if (people.size() <= 0) {
                            noRecordText.setText(getString(R.string.message_no_record_you_may_know_refresh));
                            noRecordText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                    }
                } else {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                }
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }

            @Override
            public void onFailure(Call<StatusMessageResponse3> call, Throwable t) {
                if (getActivity() == null || !isAdded()) return;
                hideLoading();
                if (requestCancelled) {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.cancel_request));
                } else {
                    AppUtils.showSnackBar((AppCompatActivity) getActivity(), getString(R.string.message_something_wrong));
                }
            }
        });

    }

    /**
     * Splits the comma-separated id string returned for the parent and strips single quotes from
     * each part. For example, "'a','b'" gives requests for a and b. Each request pairs the user's
     * own parent card id from preferences with the requested card and its parent.
     */
    private List<CardRequest> buildCardsFromIds(String parentCardId) {
        String[] cardID = MyApplication.getDatabase().getCardIdsIn(parentCardId).split(",");
        List<CardRequest> trustedCardids = new ArrayList<>();
        if (cardID != null) {
            for (String aCardID : cardID) {
                CardRequest request = new CardRequest();
                String trustedCard = aCardID.replace("'", "");
                request.setParentCardId(prefs.getString(getString(R.string.prefParentCardId), ""));
                request.setRequestedCardId(trustedCard);
                request.setRequestedCardParentCardId(parentCardId);
                trustedCardids.add(request);
            }
        }
        return trustedCardids;
    }

    /**
     * Builds
     * {"requestedCardids":[{"requestedcardid":...,"requestedparentcardid":...},...],"message":text},
     * with one entry per request in list order.
     */
    private String buildShareRequest(List<CardRequest> requests, String text) {
        JSONArray reqArray = new JSONArray();
        for (int i = 0; i < requests.size(); i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("requestedcardid", requests.get(i).getRequestedCardId());
                object.put("requestedparentcardid", requests.get(i).getRequestedCardParentCardId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reqArray.put(object);
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("requestedCardids", reqArray);
            obj.put("message", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();

    }

    /**
     * Sets the local type of every card to "CallerID", then syncs contact cards for the first
     * card's parent id. It is reached only from the branch where the card list was non-empty.
     */
    private void notifyCallerIds(List<Card> cards) {

        for (int m = 0; m < cards.size(); m++) {
            MyApplication.getDatabase().updateCardType(cards.get(m).getCardId(), "CallerID");
        }

        HashSet<String> cardSet = new HashSet<>();
        cardSet.add(cards.get(0).getParentCardId());
        AppUtils.syncMyContactCards(activity, cardSet, "true");
    }

    /**
     * The parent card id is lowercased before it is sent.
     */
    private String buildParentCardRequest(String cardparentId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("parentcardid", cardparentId.toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Inserts only cards whose id is not yet in the local database, marked as neither a contact
     * nor the user's own card. Cards that already exist are left unchanged.
     */
    private void saveCardsLocally(List<Card> cards) {
        if (cards != null && cards.size() > 0) {
            for (int i = 0; i < cards.size(); i++) {
                if (!MyApplication.getDatabase().cardExists(cards.get(i).getCardId())) {
                    Card card = cards.get(i);
                    card.setIsMyContact("false");
                    card.setIsMyCard("false");
                    MyApplication.getDatabase().saveCard(card);
                }
            }
        }
    }

    /**
     * Builds {"cardids":[...]} from the cards' ids, in list order.
     */
    private String buildCardIdsRequest(List<Card> cardsFromSharkIds) {
        JSONObject obj = new JSONObject();
        try {
            JSONArray cardIdsJsonArray = new JSONArray();
            for (int f = 0; f < cardsFromSharkIds.size(); f++) {
                cardIdsJsonArray.put(cardsFromSharkIds.get(f).getCardId());
            }
            obj.put("cardids", cardIdsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Replaces the empty-state text with the message about the required friend count. The list
     * itself is left as it is.
     */
    public void showRequiredCountMessage() {
        String message = getString(R.string.message_when_count_lessthan_ymkfriendrequired);
        noRecordText.setText(message);
        noRecordText.setVisibility(View.VISIBLE);
    }

    /**
     * Skips the call once a count has been fetched. Without a network, the flag stays false so a
     * later call tries again.
     */
    private void fetchRemainingRequestCount() {
        if (remainingFetched) {
            return;
        }
        if (app.isNetworkAvailable()) {
            app.getApiService().getRemainingFriendRequestCount(prefs.getString(activity.getString(R.string.pref_device_id), ""),
                    prefs.getString(activity.getString(R.string.pref_device_app_id), ""), "getremainingfriendrequestcount",
                    buildEmptyRequest(), "1.0.6", prefs.getString(activity.getString(R.string.pref_device_token), ""))
                    .enqueue(remainingCallback);
        } else {
            remainingFetched = false;
        }

    }

    /**
     * Body sent with the remaining-count request: an object holding only a "data" key.
     */
    private String buildEmptyRequest() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Full-screen image dialog with three modes, chosen by which factory filled its fields: a
     * remote image with a thumbnail, a ready drawable such as a letter avatar, or neither.
     */
    public static class ImageDialogFragment extends DialogFragment {
        String imageUrl;
        String thumbUrl;
        Drawable placeholder;

        /**
         * Stores the full-image and thumbnail URLs directly in the fields. An empty url selects
         * the third mode in onCreateDialog.
         */
        public static ImageDialogFragment newInstance(String url, String thumb) {
            ImageDialogFragment instance = new ImageDialogFragment();
            instance.imageUrl = url;
            instance.thumbUrl = thumb;
            return instance;
        }

        /**
         * Stores a ready drawable directly in the field, for showing a letter avatar without a
         * network request.
         */
        public static ImageDialogFragment newInstance(Drawable placeholder) {
            ImageDialogFragment instance = new ImageDialogFragment();
            instance.placeholder = placeholder;
            return instance;
        }

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.image_dialog, null);
            PhotoView imageView = (PhotoView) dialogView.findViewById(R.id.imageViewDialog);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

            Drawable defaultDrawable = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_vector_default_profile_pic);
            // The mode is chosen in order: a non-empty URL loads through Glide with the thumbnail
            // request and zoom enabled, then a drawable is shown directly without zoom, and
            // otherwise a Glide request with no disk caching and the default drawable options runs
            // with zoom off.
            if (!TextUtils.isEmpty(imageUrl)) {
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .centerCrop();
                // The default drawable covers both the wait and any error.
                Glide.with(getActivity()).load(imageUrl).thumbnail(Glide.with(getActivity()).load(thumbUrl)).apply(options).into(imageView);
                imageView.setZoomable(true);
            } else if (placeholder != null) {
                imageView.setImageDrawable(placeholder);
                imageView.setZoomable(false);
            } else {
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .centerCrop();
                Glide.with(getActivity()).load("").apply(options).into(imageView);
                imageView.setZoomable(false);
            }
            // The dialog shows the inflated photo view and can be dismissed with back or by
            // tapping outside.
            builder.setView(dialogView);
            builder.setCancelable(true);
            return builder.create();
        }
    }

}
