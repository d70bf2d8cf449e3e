package com.lorraren.recentcalls;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.blocklist.ActivityBlockList;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.dialer.Utils.DualSimHelper;
import com.lorraren.homelisting.ContactListQuery;
import com.lorraren.listeners.BlockResultCallback;
import com.lorraren.listeners.DeleteCardListener;
import com.lorraren.mutualfriend.ActivityMutualFriendsList;
import com.lorraren.myreward.FeatureUsageReporter;
import com.lorraren.nativecard.ActivityNativeCardList;
import com.lorraren.pojo.Card;
import com.lorraren.pojo.CallHistoryResponse;
import com.lorraren.pojo.CardsPageResponse;
import com.lorraren.pojo.MessageResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.WhatsAppResponse;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.BottomDeleteDialog;
import com.lorraren.utils.DialogHelper;
import com.lorraren.utils.Logger;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecentCallsFragment extends Fragment {

    protected RecentCallsAdapter callAdapter;
    private TextView inviteView;
    private EditText searchField;
    private boolean keyboardShown = true;
    protected TextView emptyText;
    private TextView permissionText;
    private ImageView clearSearchButton, filterButton;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    protected ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout container;
    private int cachedCount = 0;
    private boolean firstSearch = true, skipClearClick = true;
    private int pageOffset = 0;
    private int pageLimit = 50;
    private String currentFilter;
    private SharedPreferences prefs;
    public MyApplication app;
    private List<String> selectedIds;
    private String pendingParentCardId, pendingCardId, invitedNumber, pendingDeleteId;
    private LocalBroadcastManager broadcastManager;
    private View rootView;
    private int lastScrollPosition;
    private Context context, attachedContext;
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setupListHeader acts only on its first call; later broadcasts skip straight to
            // reloading.
            setupListHeader();
            if (getActivity() != null) {
                reloadRecentCalls();
                try {
                    app.syncCallHistory();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private final BroadcastReceiver permissionReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The grant result arrives as the "isgranted" extra, false when the extra is missing.
            boolean isGranted=intent.getBooleanExtra("isgranted",false);
            if(isGranted){
                permissionText.setVisibility(View.GONE);
                // The SIM choice is shown only when CALL_PHONE is granted and the device is dual
                // SIM.
                if(canDialCalls()) {
                    callAdapter.setShowSimCard(true);
                    reloadRecentCalls();
                }
                // The device log is read 2 s after the grant, and only while the fragment is still
                // attached.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (RecentCallsFragment.this.context != null && getActivity() != null) {
                            if(getActivity()!=null)
                                RecentCallsFragment.this.loadHistory();
                        }
                    }
                }, 2000);
            }
            else{
                // When the permission is refused, the list is loaded from stored history only.
                progressBar.setVisibility(View.GONE);
                reloadRecentCalls();
            }
        }
    };
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The newest stored row is put at the top, then the device log is read again and
            // history is pushed to the server.
            loadFirstPage();
            if (getActivity() != null) {
                loadHistory();
                try {
                    app.syncCallHistory();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private final BroadcastReceiver historyFetchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs only until the history has been fetched once.
            if (!prefs.getBoolean(RecentCallsFragment.this.context.getString(R.string.pref_recent_history_fetched), false)) {
                fetchCallHistory(1);
            }
        }
    };
    private final DeleteCardListener cardActionCallback = new DeleteCardListener() {
        @Override
        public void onSuccess(String resultMessage) {

            if (getActivity() == null || !isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();


            searchField.setText("");
            // Removes the local cards of the parent recorded in updateItem before the lists are
            // refreshed.
            MyApplication.getDatabase().deleteCardByParentId(pendingDeleteId);


            app.getBroadcastManager().sendBroadcast(new Intent(context.getString(R.string.broadcastUpdateContacts)));
            AppUtils.sendRefreshBroadcasts(context);

            reloadRecentCalls();


        }

        @Override
        public void onFailure(String error) {
            if (getActivity() == null || !isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            AppUtils.showSnackBar(container, error);
        }

    };
    private final com.lorraren.listeners.CardActionListener blockCallback = new com.lorraren.listeners.CardActionListener() {
        @Override
        public void onSuccess(String resultMessage) {
            if (getActivity() == null || !isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            searchField.setText("");
            reloadRecentCalls();
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), resultMessage);
            // Rebuilds the options menu so it reflects the new block state.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onFailure(String error) {
            if (getActivity() == null || !isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            reloadRecentCalls();
            AppUtils.showSnackBar(container, error);
        }
    };
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String searchText = searchField.getText().toString().replaceAll("\\s+", " ").replaceAll("\"", "").replaceAll("'", "").replaceAll("-:;", "");
            if (searchText.length() > 0) {
                String editable = searchText.trim();
                clearSearchButton.setVisibility(View.VISIBLE);
                // Searching starts at 2 characters after trimming. A single character changes
                // nothing in the list.
                if (editable.length() >= 2) {
                    // The first search stores the number of rows shown. If no rows were shown,
                    // later searches fall back to a plain reload.
                    if (firstSearch && cachedCount == 0) {
                        cachedCount = callAdapter.getCount();
                        firstSearch = false;
                    }
                    if (cachedCount > 0) {
                        searchCalls(editable);
                    } else {
                        reloadRecentCalls();
                    }
                }
            } else {
                clearSearchButton.setVisibility(View.GONE);
                reloadRecentCalls();
            }
        }
    };
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == clearSearchButton) {
                // The watcher is removed while clearing, so this setText does not start a second
                // reload.
                searchField.removeTextChangedListener(searchWatcher);
                searchField.setText("");
                searchField.requestFocus();
                searchField.addTextChangedListener(searchWatcher);
                // A programmatic click (performClick after setting skipClearClick to false) leaves
                // the keyboard alone and resets the flag. A user click opens the keyboard if it is
                // hidden.
                if (skipClearClick) {
                    if (!keyboardShown) {
                        AppUtils.toggleKeyboard(getActivity());
                    }
                } else {
                    skipClearClick = true;
                }
                clearSearchButton.setVisibility(View.GONE);
                reloadRecentCalls();
            } else if (view == filterButton) {
                if (getActivity() == null)
                    return;
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                popup.inflate(R.menu.menu_recents_filter);
                // The active filter is shown by colouring its menu title. currentFilter holds the
                // localized title that was stored when it was picked.
                if (currentFilter.equals(context.getString(R.string.all_recent_calls))) {
                    MenuItem item = popup.getMenu().findItem(R.id.menu_all_calls);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)), 0, s.length(), 0);
                    item.setTitle(s);
                } else if (currentFilter.equals(context.getString(R.string.received_calls))) {
                    MenuItem item = popup.getMenu().findItem(R.id.menu_received_calls);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)), 0, s.length(), 0);
                    item.setTitle(s);
                } else if (currentFilter.equals(context.getString(R.string.outgoing_calls))) {
                    MenuItem item = popup.getMenu().findItem(R.id.menu_outgoing_calls);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)), 0, s.length(), 0);
                    item.setTitle(s);
                } else if (currentFilter.equals(context.getString(R.string.missed_calls))) {
                    MenuItem item = popup.getMenu().findItem(R.id.menu_missed_calls);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)), 0, s.length(), 0);
                    item.setTitle(s);
                } else if (currentFilter.equals(context.getString(R.string.text_delete_all_recent))) {
                    MenuItem item = popup.getMenu().findItem(R.id.menu_delete_recent);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)), 0, s.length(), 0);
                    item.setTitle(s);
                }


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int menuId = item.getItemId();
                        // Choosing any menu item clears the search silently, without the watcher
                        // firing.
                        searchField.removeTextChangedListener(searchWatcher);
                        searchField.setText("");
                        clearSearchButton.setVisibility(View.GONE);
                        searchField.addTextChangedListener(searchWatcher);
                        if (menuId == R.id.menu_all_calls) {
                            currentFilter = context.getString(R.string.all_recent_calls);
                            pageLimit = 50;
                            reloadRecentCalls();
                            // The chosen filter is saved, and onViewCreated restores it next time.
                            prefs.edit().putString(context.getString(R.string.pref_recent_filter), context.getString(R.string.all_recent_calls)).apply();
                        } else if (menuId == R.id.menu_received_calls) {
                            currentFilter = context.getString(R.string.received_calls);
                            pageLimit = 50;
                            reloadRecentCalls();
                            prefs.edit().putString(context.getString(R.string.pref_recent_filter), context.getString(R.string.received_calls)).apply();
                        } else if (menuId == R.id.menu_outgoing_calls) {
                            currentFilter = context.getString(R.string.outgoing_calls);
                            pageLimit = 50;
                            reloadRecentCalls();
                            prefs.edit().putString(context.getString(R.string.pref_recent_filter), context.getString(R.string.outgoing_calls)).apply();
                        } else if (menuId == R.id.menu_missed_calls) {
                            currentFilter = context.getString(R.string.missed_calls);
                            pageLimit = 50;
                            reloadRecentCalls();
                            prefs.edit().putString(context.getString(R.string.pref_recent_filter), context.getString(R.string.missed_calls)).apply();

                        } else if (menuId == R.id.menu_refresh_recent) {
                            pageLimit = 50;
                            // Contacts are re-synced only after both contact and native-card sync
                            // have completed once.
                            if (prefs.getBoolean(context.getString(R.string.prefAreContactSynced), false)
                                    && prefs.getBoolean(context.getString(R.string.prefNativeCardSynced), false))
                                app.requestContactsSync();
                            boolean isFirstTime = prefs.getBoolean(context.getString(R.string.pref_recent_firsttime), true);
                            swipeRefresh.setRefreshing(true);
                            // On the first run, loadHistory is started by the history-fetch
                            // completion path instead.
                            if (!isFirstTime) {
                                loadHistory();
                            }
                            reloadRecentCalls();
                            // The refresh spinner is turned off after a fixed 1 s delay, not when
                            // loading finishes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null)
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                swipeRefresh.setRefreshing(false);
                                            }
                                        });
                                }
                            }, 1000);
                            try {
                                app.syncCallHistory();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (menuId == R.id.menu_delete_recent) {
                            if (getActivity() == null)
                                return false;
                            if (CallHistoryStore.getInstance().getCallHistoryCount() > 0) {
                                // The Yes-named listener only dismisses. The No-named listener
                                // marks every stored call deleted.
                                AppUtils.showDialog((AppCompatActivity) getActivity(), context.getString(R.string.text_delete_account_are_you_sure), context.getString(R.string.text_clear_recent_calls), true, false, "No", "Yes", false, new BottomDeleteDialog.YesButtonListener() {
                                    @Override
                                    public void onYesClick(Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                }, new BottomDeleteDialog.NoButtonListener() {
                                    @Override
                                    public void onNoClick(Dialog dialog, CheckBox checkBox) {
                                        CallHistoryStore.getInstance().markAllDeleted();
                                        listView.setVisibility(View.GONE);
                                        // A fresh adapter with no cursor empties the list at once,
                                        // before the reload finishes.
                                        callAdapter = new RecentCallsAdapter(context, null, actionListener, canDialCalls());
                                        callAdapter.setCallLogMode(false);
                                        listView.setAdapter(callAdapter);
                                        reloadRecentCalls();
                                        dialog.dismiss();

                                    }
                                }, null, true, false);
                            } else {
                                AppUtils.showSnackBar((AppCompatActivity) context, context.getString(R.string.message_no_recent_found));
                            }
                        }
                        // Runs after every menu choice, including the delete prompt.
                        if (app.isNetworkAvailable()) {
                            AppUtils.syncFavourites(getActivity());
                            AppUtils.syncFollowing(getActivity());
                            AppUtils.setNativeFavourite(getActivity(), true);
                            AppUtils.setNativeFavourite(getActivity(), false);
                        }
                        return true;
                    }
                });
                popup.show();

            }
        }
    };
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!TextUtils.isEmpty(textView.getText().toString().trim())) {
                    if (cachedCount > 0) {
                        searchCalls(textView.getText().toString().trim());
                    } else {
                        reloadRecentCalls();
                    }
                } else {
                    reloadRecentCalls();
                }
                return true;
            }
            return false;
        }
    };
    private final RecentCallsView actionListener = new RecentCallsView() {
        @Override
        public void setLabelText(String textViewText, TextView textView) {
            if (textView.getText().toString().equalsIgnoreCase(context.getString(R.string.text_invite))) {
                invitedNumber = textViewText;
                inviteView = textView;
                sendInvitation(textViewText);
            } else if (textView.getText().toString().equalsIgnoreCase(context.getString(R.string.text_email))) {
                if (!TextUtils.isEmpty(textViewText)) {
                    AppUtils.sendEmail(RecentCallsFragment.this.getActivity(), new String[]{textViewText}, "", "");
                } else {
                    app.showPrivateEmailMessage(context);
                }
            } else if (textView.getText().toString().equalsIgnoreCase(context.getString(R.string.text_invited))) {
                AppUtils.showSnackBar((AppCompatActivity) getActivity(), context.getString(R.string.message_already_invited_contact));
            }
        }

        @Override
        public void showMessage(String number) {
            if (app.isNetworkAvailable()) {
                shareContact(number);
            } else {
                app.showNoConnectionDialog(context);
            }
        }

        @Override
        public void removeByNumber(String number) {
            if (AppUtils.isAppInstalled(context, "com.whatsapp")) {
                AppUtils.messageViaWhatsApp(context, number, "com.whatsapp");
            } else {
                app.showInstallWhatsAppMessage(context);
            }
        }

        @Override
        public void removeItem(final int position) {
            // -1 marks a row with no usable number.
            if (position == -1) {
                app.showNumberPrivateMessage(context);
                return;
            }
            // The 300 ms delay reads the adapter's cursor at run time, which may differ from the
            // cursor at the time of the tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        AppUtils.addContactFromCursor(context, callAdapter.getCursor(), position);

                }
            }, 300);
        }

        @Override
        public void showNumber(String number) {
            AppUtils.sendSms(context, number, "");
        }

        @Override
        public void refresh() {
            startActivity(new Intent(context, ActivityBlockList.class));
        }

        @Override
        public void bindCursor(Cursor cursor, int position) {
            // Not in call-log mode, the row's stored original number is dialed. On dual-SIM
            // devices, rows with recentType 1 and a phoneaccountid of "1" or "2" are placed on
            // that SIM. Any other case goes through the normal dial path.
            cursor.moveToPosition(position);
            if (!callAdapter.isCallLogMode()) {
                String number = cursor.getString(cursor.getColumnIndex("originalrecentnumber"));
                String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                String myParentCardId = com.lorraren.carddetails.CardDao.getInstance().getDefaultCardId(parentCardId);
                if (DualSimHelper.getInstance(context).isDualSim()) {
                    if (cursor.getInt(cursor.getColumnIndex("recentType")) == 1) {
                        String phoneAccountId = cursor.getString(cursor.getColumnIndex("phoneaccountid"));
                        if (phoneAccountId.equalsIgnoreCase("1")) {
                            placeCall(1, number);
                        } else if (phoneAccountId.equalsIgnoreCase("2")) {
                            placeCall(2, number);
                        } else {
                            dialNumber(number);
                        }
                    } else {
                        dialNumber(number);
                    }
                } else {
                    dialNumber(number);
                }
                AppUtils.saveCallCardIds(context, myParentCardId, parentCardId);
            } else {
                // In call-log mode, the native name decides which number column is used. An empty
                // number shows the private-number message.
                String parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
                String myParentCardId = com.lorraren.carddetails.CardDao.getInstance().getDefaultCardId(parentCardId);
                String name = cursor.getString(cursor.getColumnIndex("nativeName"));
                if (!TextUtils.isEmpty(name)) {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(number)) {
                        dialNumber(number);
                        AppUtils.saveCallCardIds(context, myParentCardId, parentCardId);
                    } else {
                        app.showNumberPrivateMessage(context);
                    }
                } else {
                    String number = cursor.getString(cursor.getColumnIndex("callingnumber"));
                    if (!TextUtils.isEmpty(number)) {
                        dialNumber(number);
                        AppUtils.saveCallCardIds(context, myParentCardId, parentCardId);
                    } else {
                        app.showNumberPrivateMessage(context);
                    }
                }
            }
        }

        private void placeCall(int sim, String number) {
            // Without CALL_PHONE granted, nothing happens here and no permission is requested.
            if (getActivity() != null && context != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // placeCall takes a 1-based SIM number and the slot is 0-based, e.g. SIM 2 becomes
                // slot 1.
                DualSimHelper.getInstance(getContext()).putSlotExtras(callIntent, (sim - 1));
                // '#' must be percent-encoded. Otherwise the tel: URI would treat it as the start
                // of a fragment and cut the number short.
                callIntent.setData(Uri.parse("tel:" + number.replace("#", Uri.encode("#"))));
                startActivity(callIntent);
                // Marks the call as started from this screen. The next device-log sync flags its
                // last row with this and then clears it.
                context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                        .putBoolean(context.getString(R.string.pref_is_from_lorraren), true).apply();

            }
        }


        @Override
        public void showNumberDetails(String parentCardId, String cardId, String number) {
            // Routing: the user's own parent card opens MyCards, a saved contact opens Recent, and
            // any other parent card opens Search. With no parent card but both a number and a card
            // id, the number opens as NativeOnly. If either id is null, nothing happens.
            String MyParentCardId = prefs.getString(context.getString(R.string.prefParentCardId), "");
            if (parentCardId != null && cardId != null) {
                if (parentCardId.equalsIgnoreCase(MyParentCardId)) {
                    startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "MyCards").putExtra("ParentCardId", parentCardId));
                } else if (!TextUtils.isEmpty(parentCardId)) {
                    if (com.lorraren.carddetails.CardDao.getInstance().hasMyContact(parentCardId)) {
                        startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "Recent").putExtra("ParentCardId", parentCardId));
                    } else {
                        startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "Search").putExtra("ParentCardId", parentCardId));
                    }

                } else if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(cardId)) {
                    // Clears the search through the clear button without opening the keyboard.
                    skipClearClick = false;
                    clearSearchButton.performClick();
                    startActivity(new Intent(context, ActivityCardDetail.class).putExtra("FromFragmentToDetail", "NativeOnly").putExtra("BUNDLE_KEY_NATIVE_ONLY_NUMBER", number)
                            .putExtra("CardId", cardId));
                }
            }
        }


        @Override
        public void updateItem(String parentCardId, final String callHistoryId, final String nativeCardId) {
            if (getActivity() == null)
                return;
            // In call-log mode, a parent card is deleted through deleteContact. Without one, a
            // native card is deleted after confirmation.
            if (callAdapter.isCallLogMode()) {
                if (!TextUtils.isEmpty(parentCardId)) {
                    // Remembered so cardActionCallback can remove the local cards of this parent
                    // after the delete succeeds.
                    pendingDeleteId = parentCardId;
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.message_deleting_card));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    AppUtils appUtils = new AppUtils();
                    if (ContactListQuery.getInstance().hasNativeContact(parentCardId)) {
                        appUtils.deleteContact(RecentCallsFragment.this.getActivity(), parentCardId, cardActionCallback, progressDialog, true);
                    } else {
                        appUtils.deleteContact(RecentCallsFragment.this.getActivity(), parentCardId, cardActionCallback, progressDialog, false);
                    }
                } else {
                    AppUtils.showDialog((AppCompatActivity) getActivity(), context.getString(R.string.text_delete_account_are_you_sure), context.getString(R.string.text_delete_contact), true, false, "No", "Yes", new DialogHelper.DialogCallback() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    }, new DialogHelper.ButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            if (!TextUtils.isEmpty(nativeCardId)) {
                                if (isAdded())
                                    com.lorraren.nativecard.NativeCardStore.getInstance().deleteByNativeCardId(RecentCallsFragment.this.getActivity(), nativeCardId);
                                searchField.setText("");
                                reloadRecentCalls();
                            }

                            dialog.dismiss();
                        }
                    }, null);
                }
            } else {
                if (app.isNetworkAvailable()) {
                    // A row with a server history id is cleared on the server first. selectedIds
                    // must keep its value until clearHistoryCallback runs, because that callback
                    // reads it.
                    if (!TextUtils.isEmpty(callHistoryId)) {
                        selectedIds = new ArrayList<>();
                        selectedIds.add(callHistoryId);
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getString(R.string.message_clearing_call_history));
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        app.getApiService().clearCallHistory(
                                prefs.getString(context.getString(R.string.pref_device_id), ""),
                                prefs.getString(context.getString(R.string.pref_device_app_id), ""),
                                "clearhistory",
                                buildClearHistoryJson(selectedIds),
                                "1.0.6",
                                prefs.getString(context.getString(R.string.pref_device_token), "")).enqueue(clearHistoryCallback);
                    } else {
                        // A row with no server id is marked deleted locally, using the value
                        // passed as nativeCardId, without a network call.
                        CallHistoryStore.getInstance().markDeletedByCallId(nativeCardId);
                        reloadRecentCalls();
                    }
                } else {
                    app.showNoConnectionDialog(context);
                }
            }
        }

        @Override
        public void showCountFor(String parentCardId, int type) {
            Cursor cursor = callAdapter.getCursor();
            // The type argument is used as the cursor position of the tapped row.
            cursor.moveToPosition(type);
            String nativeCardIsBlocked = cursor.getString(cursor.getColumnIndex("isBlocked"));
            // The isunknownblocked column is read only outside call-log mode. Otherwise it stays
            // "0", so unknown numbers take the block path.
            String isUnknownNumberBlocked = "0";
            if (!callAdapter.isCallLogMode()) {
                isUnknownNumberBlocked = cursor.getString(cursor.getColumnIndex("isunknownblocked"));
            }
            // isBlocked "1" means the row is blocked, so this branch unblocks. The else branch
            // blocks. The last argument of blockOrUnblockContact is true only when blocking.
            if (!TextUtils.isEmpty(nativeCardIsBlocked) && "1".equalsIgnoreCase(nativeCardIsBlocked)) {
                if (!TextUtils.isEmpty(parentCardId)) {
                    if (app.isNetworkAvailable()) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getString(R.string.message_blocking_card));
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        new AppUtils().toggleBlock(getActivity(), parentCardId, blockCallback, "unblockcard", progressDialog, null);
                    } else {


                        app.showNoConnectionDialog(context);
                    }
                } else {
                    String userCardId = cursor.getString(cursor.getColumnIndex("cardid"));
                    if (!TextUtils.isEmpty(userCardId)) {
                        new AppUtils().blockOrUnblockContact(RecentCallsFragment.this.getActivity(), "", userCardId, cardOperationCallback, progressDialog, null, "", false);
                    } else {
                        String number = cursor.getString(cursor.getColumnIndex("nNumber"));
                        if (!TextUtils.isEmpty(isUnknownNumberBlocked) && isUnknownNumberBlocked.equalsIgnoreCase("1")) {
                            new AppUtils().blockOrUnblockContact(RecentCallsFragment.this.getActivity(), number, "", cardOperationCallback, progressDialog, null, "", false);
                        } else {
                            new AppUtils().blockOrUnblockContact(RecentCallsFragment.this.getActivity(), number, "", cardOperationCallback, progressDialog, null, "", true);
                        }
                    }
                    // The list reloads right away without waiting for the result.
                    // cardOperationCallback reloads again when the result arrives.
                    reloadRecentCalls();
                }

            } else {
                if (!TextUtils.isEmpty(parentCardId)) {
                    if (app.isNetworkAvailable()) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getString(R.string.message_blocking_card));
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        new AppUtils().toggleBlock(getActivity(), parentCardId, blockCallback, "blockcard", progressDialog, null);
                    } else {
                        app.showNoConnectionDialog(context);
                    }
                } else {
                    String userCardId = cursor.getString(cursor.getColumnIndex("cardid"));
                    if (!TextUtils.isEmpty(userCardId)) {
                        new AppUtils().blockOrUnblockContact(RecentCallsFragment.this.getActivity(), "", userCardId, cardOperationCallback, progressDialog, null, "", true);
                    } else {
                        String number = cursor.getString(cursor.getColumnIndex("nNumber"));
                        if (!TextUtils.isEmpty(isUnknownNumberBlocked) && isUnknownNumberBlocked.equalsIgnoreCase("1")) {
                            new AppUtils().blockOrUnblockContact(RecentCallsFragment.this.getActivity(), number, "", cardOperationCallback, progressDialog, null, "", false);
                        } else {
                            new AppUtils().blockOrUnblockContact(RecentCallsFragment.this.getActivity(), number, "", cardOperationCallback, progressDialog, null, "", true);
                        }
                    }
                    reloadRecentCalls();
                }


            }

        }

        @Override
        public void scrollToPosition(int position) {
            Cursor cursor = callAdapter.getCursor();
            cursor.moveToPosition(position);
            String parentCardId = "", number, name;
            parentCardId = cursor.getString(cursor.getColumnIndex("parentcardid"));
            // The number column differs by mode. A parent card id takes priority over the number,
            // and the number stands in for a missing name.
            if (callAdapter.isCallLogMode()) {
                number = cursor.getString(cursor.getColumnIndex("number"));
            } else
                number = cursor.getString(cursor.getColumnIndex("nNumber"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            if (!TextUtils.isEmpty(parentCardId)) {
                Intent i = new Intent(context, ActivityMutualFriendsList.class);
                i.putExtra("userparentcardid", parentCardId);
                startActivity(i);
            } else {
                if (!TextUtils.isEmpty(number)) {
                    Intent i = new Intent(context, ActivityMutualFriendsList.class);
                    i.putExtra("number", number);
                    i.putExtra("isNumber", true);
                    if (!TextUtils.isEmpty(name)) {
                        i.putExtra("name", name);
                    } else
                        i.putExtra("name", number);
                    startActivity(i);
                }
            }
        }

        @Override
        public void showCallDetails(final String cardId, final String callingNumber, boolean isCallLog, String id) {
            if (isCallLog) {
                // These are kept until card details are fetched. pendingCardId holds the calling
                // number, which is later title-cased as the display text.
                pendingParentCardId = cardId;
                pendingCardId = callingNumber;
                fetchCardDetails(id);
            } else if (!TextUtils.isEmpty(callingNumber)) {
                if (!TextUtils.isEmpty(cardId)) {
                    startActivity(ActivityNativeCardList.createNamedInsertIntent(RecentCallsFragment.this.getActivity(), cardId, AppUtils.toTitleCase(callingNumber)));
                    FeatureUsageReporter.reportFeature(context, "saveunknowncontactfromrecent");
                }
            } else {
                if (!TextUtils.isEmpty(cardId)) {
                    startActivity(ActivityNativeCardList.createPhoneInsertIntent(RecentCallsFragment.this.getActivity(), cardId));
                    FeatureUsageReporter.reportFeature(context, "saveunknowncontactfromrecent");
                }
            }

        }
    };
    private final int pageStart = 1;
    private final Callback<CallHistoryResponse> callHistoryCallback = new Callback<CallHistoryResponse>() {
        @Override
        public void onResponse(Call<CallHistoryResponse> call, final Response<CallHistoryResponse> response) {
            // Retrofit delivers this on the main thread. Inserting into the store happens on a
            // plain worker thread, and view updates go back through runOnUiThread.
            if (context == null || getActivity() == null)
                return;
            final CallHistoryResponse historyResponse = response.body();
            if (response.isSuccessful() && historyResponse != null) {
                permissionText.setVisibility(View.GONE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (context == null || getActivity() == null)
                            return;
                        // Any result flag other than "1" skips inserting but still finishes the
                        // first-run setup below.
                        if (!TextUtils.isEmpty(historyResponse.getResultFlag()) && historyResponse.getResultFlag().equals("1")) {
                            List<CallHistoryResponse.CallHistoryItem> callItems = historyResponse.getMessageData().getHistory();
                            if (callItems.size() > 0) {
                                String countryCode = prefs.getString(context.getString(R.string.pref_device_country_code), "");
                                int callType;
                                // Items are walked from the end of the list to the start. A call
                                // already stored with the same number, start time and duration is
                                // skipped.
                                for (int i = callItems.size() - 1; i >= 0; i--) {
                                    CallHistoryResponse.CallHistoryItem item = callItems.get(i);
                                    if (!CallHistoryStore.getInstance().isCallRecorded(item.getNumber(), item.getStartDateTime(), "" + item.getDuration())) {
                                        if (!item.getType().equalsIgnoreCase("outgoing")) {
                                            if (item.getType().equalsIgnoreCase("incoming")) {
                                                callType = CallLog.Calls.INCOMING_TYPE;
                                            } else if (item.getType().equalsIgnoreCase("missedcall")) {
                                                callType = CallLog.Calls.MISSED_TYPE;
                                            } else if (item.getType().equalsIgnoreCase("notconnected")) {
                                                callType = 4;
                                            } else if (item.getType().equalsIgnoreCase("rejected")) {
                                                callType = CallLog.Calls.REJECTED_TYPE;
                                            } else {
                                                callType = CallLog.Calls.OUTGOING_TYPE;
                                            }
                                        } else {
                                            callType = CallLog.Calls.OUTGOING_TYPE;
                                        }

                                        String number = item.getNumber();
                                        // These steps are the same as in syncCallHistory, so
                                        // server rows and device call-log rows are stored with the
                                        // same number shape. A change to one copy needs the same
                                        // change in the other.
                                        if (number.length() == 10 && !number.startsWith("+")) {
                                            number = "+91" + number;
                                        }
                                        if (number.startsWith("00") && number.length() >= 11) {
                                            String newNumber = number.substring(1, number.length());
                                            newNumber = newNumber.replaceAll("\\D+", "");
                                            newNumber = newNumber.trim();
                                            number = newNumber;
                                        }

                                        if (number.startsWith("0") && number.length() >= 11) {
                                            String newNumber = number.substring(1, number.length());
                                            if (newNumber.startsWith("+")) {
                                                newNumber = newNumber.replaceAll("\\D+", "");
                                                newNumber = newNumber.trim();
                                                newNumber = "+" + newNumber;
                                            } else {
                                                newNumber = newNumber.replaceAll("\\D+", "");
                                                newNumber = newNumber.trim();
                                                newNumber = countryCode + newNumber;
                                            }
                                            number = newNumber;
                                        }

                                        // The number always starts with '+' here, so the else
                                        // branch never runs. Separators are removed and one
                                        // leading '+' is kept.
                                        if (number.startsWith("+") && number.length() >= 13) {
                                            String newNumber = number;
                                            if (newNumber.startsWith("+")) {
                                                newNumber = newNumber.replaceAll("\\D+", "");
                                                newNumber = newNumber.trim();
                                                newNumber = "+" + newNumber;
                                            } else {
                                                newNumber = newNumber.replaceAll("\\D+", "");
                                                newNumber = newNumber.trim();
                                                newNumber = countryCode + newNumber;
                                            }
                                            number = newNumber;
                                        }


                                        // Server rows are stored with the normalized number and
                                        // also the raw number from the server.
                                        CallHistoryStore.getInstance().insertCall(0,
                                                item.getRecordId(),
                                                "",
                                                number,
                                                item.getStartDateTime(),
                                                callType,
                                                "" + item.getDuration(),
                                                item.getCallCardId(),
                                                item.getCallParentCardId(),
                                                item.getOfficeId(),
                                                item.getCompanyId(),
                                                item.getIsFromLorraRen(),
                                                1,
                                                item.getNumber(),
                                                "" + item.getSimNo(),
                                                "", "");

                                    }
                                }
                                // The history counts as fetched even if every item was a
                                // duplicate.
                                prefs.edit().putBoolean(context.getString(R.string.pref_recent_history_fetched), true).apply();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (context != null && getActivity() != null) {
                                            reloadRecentCalls();
                                            boolean isFirstTime = prefs.getBoolean(context.getString(R.string.pref_recent_firsttime), true);
                                            // Every way this request can end runs this same
                                            // first-run setup: loadHistory, attachListeners, then
                                            // clearing pref_recent_firsttime. This keeps the
                                            // first-run setup from being left unfinished whatever
                                            // the outcome.
                                            if (isFirstTime) {
                                                loadHistory();
                                                attachListeners();
                                                prefs.edit().putBoolean(context.getString(R.string.pref_recent_firsttime), false).apply();
                                            }
                                        }
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (context != null && getActivity() != null) {
                                            prefs.edit().putBoolean(context.getString(R.string.pref_recent_history_fetched), true).apply();
                                            reloadRecentCalls();
                                            boolean isFirstTime = prefs.getBoolean(context.getString(R.string.pref_recent_firsttime), true);
                                            if (isFirstTime) {
                                                loadHistory();
                                                attachListeners();
                                                prefs.edit().putBoolean(context.getString(R.string.pref_recent_firsttime), false).apply();
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (context != null && getActivity() != null) {
                                        reloadRecentCalls();
                                        boolean isFirstTime = prefs.getBoolean(context.getString(R.string.pref_recent_firsttime), true);
                                        if (isFirstTime) {
                                            loadHistory();
                                            attachListeners();
                                            prefs.edit().putBoolean(context.getString(R.string.pref_recent_firsttime), false).apply();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }).start();

            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null && getActivity() != null) {
                            reloadRecentCalls();
                            boolean isFirstTime = prefs.getBoolean(context.getString(R.string.pref_recent_firsttime), true);
                            if (isFirstTime) {
                                loadHistory();
                                attachListeners();
                                prefs.edit().putBoolean(context.getString(R.string.pref_recent_firsttime), false).apply();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(Call<CallHistoryResponse> call, Throwable t) {
            if (context == null || getActivity() == null || !isAdded())
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (context != null && getActivity() != null) {
                        reloadRecentCalls();
                        boolean isFirstTime = prefs.getBoolean(context.getString(R.string.pref_recent_firsttime), true);
                        if (isFirstTime) {
                            loadHistory();
                            attachListeners();
                            prefs.edit().putBoolean(context.getString(R.string.pref_recent_firsttime), false).apply();
                        }
                    }
                }
            });
        }
    };
    private final Callback<MessageResponse> clearHistoryCallback = new Callback<MessageResponse>() {
        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            if (context == null || getActivity() == null)
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            MessageResponse messageWrapper = response.body();
            if (response.isSuccessful() && messageWrapper != null) {
                // Rows are marked deleted only when the server sends back a non-empty message.
                if (messageWrapper.getMessageData().getMessage() != null && !TextUtils.isEmpty(messageWrapper.getMessageData().getMessage())) {
                    // Builds a quoted, comma-separated id list for markDeletedByWebId, e.g. ids a
                    // and b give "'a','b'".
                    StringBuilder idBuilder = new StringBuilder();
                    for (int i = 0; i < selectedIds.size(); i++) {
                        if (i == 0) {
                            idBuilder = new StringBuilder("'" + selectedIds.get(i) + "'");
                        } else {
                            idBuilder.append(",'");
                            idBuilder.append(selectedIds.get(i));
                            idBuilder.append("'");
                        }
                    }
                    CallHistoryStore.getInstance().markDeletedByWebId(idBuilder.toString());
                    skipClearClick = false;
                    clearSearchButton.performClick();
                    reloadRecentCalls();
                }
            } else {
                if (messageWrapper != null) {
                    AppUtils.showToast(context, messageWrapper.getMessageData().getMessage());
                }
            }
        }

        @Override

        public void onFailure(Call<MessageResponse> call, Throwable t) {
            if (context == null || getActivity() == null || !isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

    private final Callback<WhatsAppResponse> inviteCallback = new Callback<WhatsAppResponse>() {
        @Override
        public void onResponse(Call<WhatsAppResponse> call, Response<WhatsAppResponse> response) {
            if (getActivity() == null || !isAdded() || context == null)
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            WhatsAppResponse appResponse = response.body();
            if (response.isSuccessful() && appResponse != null) {
                if (!TextUtils.isEmpty(appResponse.getResultFlag()) && appResponse.getResultFlag().equalsIgnoreCase("1")) {
                    if (appResponse.getMessageData() != null) {
                        // inviteView is the label that was tapped for this invitation. It changes
                        // to the invited text only on result flag "1" with message data present.
                        inviteView.setText(context.getString(R.string.text_invited));
                        AppUtils.showSnackBar((AppCompatActivity) getActivity(), appResponse.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar(container, context.getString(R.string.message_something_wrong));
                    }

                } else {
                    if (appResponse.getMessageData() != null && !TextUtils.isEmpty(appResponse.getMessageData().getMessage())) {
                        AppUtils.showSnackBar(container, appResponse.getMessageData().getMessage());
                    } else {
                        AppUtils.showSnackBar(container, context.getString(R.string.message_something_wrong));
                    }
                }
            } else {
                AppUtils.showSnackBar(container, context.getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<WhatsAppResponse> call, Throwable t) {
            if (context == null || getActivity() == null || !isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();
            AppUtils.showSnackBar(container, context.getString(R.string.message_something_wrong));
        }
    };
    private final BlockResultCallback cardOperationCallback = new BlockResultCallback() {
        @Override
        public void onSuccess(String message) {
            if (getActivity() == null || !isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Clearing the search lets the reload below show call history rather than old search
            // results.
            searchField.setText("");
            reloadRecentCalls();
            AppUtils.showSnackBar((AppCompatActivity) getActivity(), message);
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onFailure(String error) {
            if (getActivity() == null || !isAdded())
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            reloadRecentCalls();
            AppUtils.showSnackBar(container, error);
        }

    };
    private String pendingDialNumber = "";

    public RecentCallsFragment() {/*do nothing*/}

    public void clearSearchText() {
        if (searchField != null && searchField.getText().toString().trim().length() > 0) {
            searchField.setText("");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() != null) {
            rootView = inflater.inflate(R.layout.fragment_home_recent, container, false);
            // Without an activity, rootView stays null and no view is created.
            app = (MyApplication) getActivity().getApplicationContext();
            context = getActivity();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        rootView.findViewById(R.id.appbar_home_recent).setVisibility(View.GONE);
        broadcastManager = app.getBroadcastManager();
        // Marks history syncing as started in the application.
        MyApplication.isHistorySyncing=true;
        IntentFilter recentFilter=new IntentFilter();
        recentFilter.addAction(context.getString(R.string.broadcastSyncCallHistory));
        recentFilter.addAction(context.getString(R.string.broadcastBlockUnBlock));
        recentFilter.addAction(context.getString(R.string.broadcastUpdateContacts));
        recentFilter.addAction(context.getString(R.string.broadcastContactsSynced));
        recentFilter.addAction(context.getString(R.string.broadcastRefreshUnknownContacts));
        // Every receiver registered here is unregistered in onDestroyView. A receiver added here
        // needs a matching unregister there.
        broadcastManager.registerReceiver(syncReceiver,recentFilter);
        broadcastManager.registerReceiver(permissionReceiver,new IntentFilter(context.getString(R.string.broadcastIsGrantedReadLog)));
        broadcastManager.registerReceiver(historyFetchReceiver, new IntentFilter(context.getString(R.string.broadcastStartCallHistory)));
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter(context.getString(R.string.broadcastRecentRefresh)));
        searchField = (EditText) rootView.findViewById(R.id.edittext_recent_search);
        searchField.setFilters(new InputFilter[]{AppUtils.symbolTextFilterAlt});
        clearSearchButton = (ImageView) rootView.findViewById(R.id.imageview_recent_clear_search);
        container = (RelativeLayout) rootView.findViewById(R.id.relative_home_recent);
        listView = (ListView) rootView.findViewById(R.id.listview_recent);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_recent);
        filterButton = (ImageView) rootView.findViewById(R.id.imageview_favourite_filter);
        emptyText = (TextView) rootView.findViewById(R.id.textview_no_record_recent);
        rootView.findViewById(R.id.imageview_home_contacts_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceSearch();
            }
        });
        permissionText = (TextView) rootView.findViewById(R.id.textview_permission_not_granted_recent);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_recent);
        swipeRefresh.setColorSchemeResources(R.color.swipe_one, R.color.swipe_two, R.color.swipe_three, R.color.swipe_four);
        // Swipe-to-refresh is off; the layout is used only as a spinner that the code starts and
        // stops.
        swipeRefresh.setEnabled(false);
        currentFilter = prefs.getString(context.getString(R.string.pref_recent_filter), context.getString(R.string.all_recent_calls));
        // A saved empty filter falls back to all calls.
        if (currentFilter.length() == 0) {
            currentFilter = context.getString(R.string.all_recent_calls);
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    AppUtils.hideKeyboard(getActivity());
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                int swipedPosition = i + i1;
                int count;
                if (callAdapter != null) {
                    count = callAdapter.getCount();
                } else {
                    count = 0;
                }

                // i + i1 is the first visible position plus the visible count. When it equals the
                // total, the list has reached the bottom. lastScrollPosition stops a second load
                // for the same end position, and RefreshCallsTask resets it. Lists of 10 rows or
                // fewer and active searches never page.
                if (swipedPosition == i2 && lastScrollPosition != swipedPosition && TextUtils.isEmpty(searchField.getText().toString()) && count > 10) {
                    // reached the end of the list: load the next page
                    Log.d("Last", "Last");
                    // The next page starts after the rows already shown. Example: 50 rows shown
                    // means the next query reads 50 rows from offset 50.
                    pageOffset = callAdapter.getCount();
                    loadMoreCalls();
                    lastScrollPosition = swipedPosition;
                }
            }
        });
        boolean isFirstTime = prefs.getBoolean(context.getString(R.string.pref_recent_firsttime), true);
        // Creates the adapter and starts the first reload before any server fetch.
        setupListHeader();
        if (isFirstTime) {
            //fetch history from server,
            fetchCallHistory(1);
        }else{
            if(!prefs.getBoolean(context.getString(R.string.pref_recent_history_fetched), false)){
                //fetch history from server,
                fetchCallHistory(1);
            }
        }
        permissionText.setVisibility(View.GONE);

        attachListeners();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.attachedContext = context;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void startVoiceSearch() {
        Intent intent
                = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            // The request code 3211 must match the case in onActivityResult.
            startActivityForResult(intent, 3211);
        } catch (ActivityNotFoundException a) {
            Log.e("MainActivity", "Not found exception onKeyDown: " + a);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 3211: {
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList result = data.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);
                    // The first result is the recognizer's best match. Setting it as text fires
                    // the search watcher.
                    String searchValue = (String) result.get(0);
                    searchField.setText(searchValue);
                    searchField.requestFocus();
                }
            }
        }

    }

    protected void reloadRecentCalls() {
        new RefreshCallsTask(this).execute();
    }

    protected void loadMoreCalls() {
        new LoadMoreCallsTask(this).execute();
    }

    private void prependCursor(Cursor cursor) {
        // Search results from global search are not paged or merged; a full reload replaces them.
        if (callAdapter.isCallLogMode()) {
            reloadRecentCalls();
        } else {
            // The single newest row from FirstPageTask is put ahead of the rows already shown.
            Cursor[] cursors = new Cursor[]{cursor, callAdapter.getCursor()};
            showCursor(new MergeCursor(cursors));
        }
    }

    private void appendCursor(Cursor cursor) {
        if (callAdapter.isCallLogMode()) {
            reloadRecentCalls();
        } else {
            // An empty page leaves the current cursor in place, so the list is not rebuilt.
            if (cursor.getCount() > 0) {
                Cursor[] cursors = new Cursor[]{callAdapter.getCursor(), cursor};
                showCursor(new MergeCursor(cursors));
            }
        }
    }

    private void showCursor(Cursor cursor) {
        if (getActivity() == null || !isAdded())
            return;
        if (cursor != null && cursor.getCount() > 0) {
            // While the search field has text, new call-history cursors are not shown, so a reload
            // does not overwrite search results. The progress bar is still hidden.
            if (TextUtils.isEmpty(searchField.getText().toString().trim())) {
                callAdapter.setCallLogMode(false);
                callAdapter.swapCursor(cursor);
                listView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                if (currentFilter.equalsIgnoreCase(context.getString(R.string.all_recent_calls))) {
                    searchField.setHint(context.getString(R.string.all_recent_calls) + " - " + cursor.getCount());
                } else if (currentFilter.equalsIgnoreCase("Outgoing Calls")) {
                    searchField.setHint("Outgoing Calls - " + cursor.getCount());
                } else if (currentFilter.equalsIgnoreCase("Received Calls")) {
                    searchField.setHint("Received Calls  - " + cursor.getCount());
                } else if (currentFilter.equalsIgnoreCase("Missed Calls")) {
                    searchField.setHint("Missed Calls - " + cursor.getCount());
                }
                permissionText.setVisibility(View.GONE);
            }
        } else {
            listView.setVisibility(View.GONE);
            if (cursor != null && cursor.getCount() == 0) {
                // An empty list without READ_CALL_LOG shows the permission message instead of the
                // empty-list text.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    permissionText.setText(context.getString(R.string.message_permission_not_granted));
                    permissionText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    permissionText.setVisibility(View.GONE);
                    emptyText.setText(context.getString(R.string.message_no_recent_found));
                    searchField.setHint(context.getString(R.string.all_recent_calls) + " - 0");

                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                permissionText.setVisibility(View.GONE);
                searchField.setHint(context.getString(R.string.all_recent_calls) + " - 0");

                emptyText.setText(context.getString(R.string.message_no_recent_found));
                emptyText.setVisibility(View.VISIBLE);
            }
            // This overrides the hint set above, so the final hint always follows the current
            // filter.
            if (currentFilter.equalsIgnoreCase(context.getString(R.string.all_recent_calls))) {
                searchField.setHint(context.getString(R.string.all_recent_calls) + " - " + (cursor != null ? cursor.getCount() : 0));
            } else if (currentFilter.equalsIgnoreCase("Outgoing Calls")) {
                searchField.setHint("Outgoing Calls - 0");
            } else if (currentFilter.equalsIgnoreCase("Received Calls")) {
                searchField.setHint("Received Calls - 0");
            } else if (currentFilter.equalsIgnoreCase("Missed Calls")) {
                searchField.setHint("Missed Calls - 0");
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    private void attachListeners() {
        clearSearchButton.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
        searchField.addTextChangedListener(searchWatcher);
        searchField.setOnEditorActionListener(editorActionListener);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                container.getWindowVisibleDisplayFrame(r);
                int screenHeight = container.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);
                // A gap of more than 100 px between the root height and the visible frame counts
                // as the keyboard being open. Example: root 2000, visible 1200 means a gap of 800,
                // so it is open.
                keyboardShown = keypadHeight > 100;
            }
        });
    }

    private void requestCallLogPermission() {
        if (getActivity() == null)
            return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            // This is reached only from loadHistory on M and above, so this check always passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE}, 101);
            }
            // The rationale check is false both before the first request and after the user picks
            // "don't ask again". The pref records that a request was already made, so the settings
            // dialog appears only from the second time on.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CALL_LOG)) {
                if (prefs.getBoolean(context.getString(R.string.pref_permission_read_call_log), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.message_permission_not_granted));
                    builder.setMessage(context.getString(R.string.message_permission_not_granted_message));
                    builder.setNeutralButton(context.getString(R.string.message_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final Intent i2 = new Intent();
                            i2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i2.addCategory(Intent.CATEGORY_DEFAULT);
                            i2.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            startActivity(i2);
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();

                }
                prefs.edit().putBoolean(context.getString(R.string.pref_permission_read_call_log), true).apply();
            }
        } else {
            new SyncCallLogTask(this).execute();
        }
    }

    private void loadHistory() {
        // Before M, call-log access is granted at install, so the device log is read directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new SyncCallLogTask(this).execute();
        } else {
            requestCallLogPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {

                // Only the first result, READ_CALL_LOG, is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionText.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    permissionText.setVisibility(View.GONE);
                    reloadRecentCalls();
                }
                return;
            }
            case 111: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Redials the number that was saved when dialNumber asked for permission. Only
                    // the CALL_PHONE result is checked.
                    dialNumber(pendingDialNumber);
                }
                return;
            }
            case 112: {

                return;
            }
        }
    }

    private void dialNumber(String number) {
        // Saved so that the permission callback for request 111 can dial it after a grant.
        pendingDialNumber = number;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCallPermission();
        } else {
            FeatureUsageReporter.reportFeature(getActivity(), "dialfromrecentcall");
            AppUtils.callNumber(context, number);
        }
    }

    private void sendInvitation(String number) {
        if (app.isNetworkAvailable()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.message_sending_invitation));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            app.getApiService().sendInvitation(
                    prefs.getString(context.getString(R.string.pref_device_id), ""),
                    prefs.getString(context.getString(R.string.pref_device_app_id), ""),
                    "sendinvitation",
                    buildInvitationJson(number),
                    "1.0.6",
                    prefs.getString(context.getString(R.string.pref_device_token), "")).enqueue(inviteCallback);
        } else {
            // Offline, the invitation goes out as an SMS with the stored message instead.
            AppUtils.sendSms(context, number, prefs.getString(context.getString(R.string.pref_invitation_message), ""));
        }
    }

    private String buildInvitationJson(String number) {
        JSONObject invitationData = new JSONObject();
        JSONArray numbers = new JSONArray();
        numbers.put(number);
        try {
            invitationData.put("numbers", numbers);
        } catch (JSONException e) {
            e.printStackTrace();
            // The invitation body is {"numbers":["<number>"]}, or null if building the JSON fails.
            return null;
        }
        return invitationData.toString();
    }

    private void shareContact(String number) {
        if (app.isNetworkAvailable()) {
            AppUtils.reportSpam(context, number);
        } else {
            app.showNoConnectionDialog(context);
        }
    }

    private void requestCallPermission() {
        // The request is made whenever CALL_PHONE is denied, since dialing needs it. With it
        // granted, the number is dialed straight away.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, 111);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                prefs.edit().putBoolean(context.getString(R.string.pref_permission_call), true).apply();
            }
        } else {
            FeatureUsageReporter.reportFeature(getActivity(), "dialfromrecentcall");
            AppUtils.callNumber(context, pendingDialNumber);
        }
    }

    private Cursor searchLocalCards(String searchText) {
        StringBuilder notInText = new StringBuilder();
        Cursor c;
        // Three passes run: names, then numbers, then other fields. Each later pass excludes card
        // ids already found, passed as a quoted list such as "'a','b'". The merged cursor keeps
        // that order. The names pass excludes nothing.
        c = MyApplication.getDatabase().searchMyCards(searchText, notInText.toString(), "names");
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    String cardId = c.getString(c.getColumnIndex("cardid"));
                    if (TextUtils.isEmpty(notInText.toString())) {
                        notInText = new StringBuilder("'" + cardId + "'");
                    } else {
                        notInText.append(",'");
                        notInText.append(cardId);
                        notInText.append("'");
                    }

                } while (c.moveToNext());

            }
        }
        Log.e("notInText", "names => " + notInText);
        Cursor c2;
        c2 = MyApplication.getDatabase().searchMyCards(searchText, notInText.toString(), "numbers");
        StringBuilder notInNumbers = new StringBuilder();
        if (c2 != null && c2.getCount() > 0) {
            if (c2.moveToFirst()) {
                do {
                    String cardId = c2.getString(c2.getColumnIndex("cardid"));
                    if (TextUtils.isEmpty(notInNumbers.toString())) {
                        notInNumbers = new StringBuilder("'" + cardId + "'");
                    } else {
                        notInNumbers.append(",'");
                        notInNumbers.append(cardId);
                        notInNumbers.append("'");
                    }

                } while (c2.moveToNext());

            }
        }
        Log.e("notInNumbers", "numbers => " + notInNumbers);
        if (!TextUtils.isEmpty(notInNumbers.toString())) {
            if (!TextUtils.isEmpty(notInText.toString())) {
                notInText.append(",").append(notInNumbers);
            } else {
                notInText.append(notInNumbers);
            }
        }
        Log.e("notInText", "final => " + notInText);
        Cursor c3;
        c3 = MyApplication.getDatabase().searchMyCards(searchText, notInText.toString(), "fields");
        Cursor[] cursors = new Cursor[]{c, c2, c3};
        return new MergeCursor(cursors);
    }

    private Cursor searchGlobal(String searchText) {
        StringBuilder notInText = new StringBuilder();
        Cursor c;
        c = MyApplication.getDatabase().searchGlobalNames(searchText, false, context.getString(R.string.globalsearch));
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    String cardId = c.getString(c.getColumnIndex("cardid"));
                    if (TextUtils.isEmpty(notInText.toString())) {
                        notInText = new StringBuilder("'" + cardId + "'");
                    } else {
                        notInText.append(",'");
                        notInText.append(cardId);
                        notInText.append("'");
                    }

                } while (c.moveToNext());

            }
        }
        Log.e("notInText", "names => " + notInText);
        Cursor c2;
        String tempString = searchText.trim();
        if (tempString.contains("+")) {
            tempString = searchText.trim().replace("+", "");
        }
        // The text counts as numeric after '+' signs are removed, e.g. "+9198" does and "ab1" does
        // not. Only numeric text gets the number pass.
        boolean isNumber = tempString.matches("[0-9]+");
        if (isNumber) {
            c2 = MyApplication.getDatabase().searchGlobalNumbers(searchText, false, context.getString(R.string.globalsearch), notInText.toString());
            StringBuilder notInNumbers = new StringBuilder();
            if (c2 != null && c2.getCount() > 0) {
                if (c2.moveToFirst()) {
                    do {
                        String cardId = c2.getString(c2.getColumnIndex("cardid"));
                        if (TextUtils.isEmpty(notInNumbers.toString())) {
                            notInNumbers = new StringBuilder("'" + cardId + "'");
                        } else {
                            notInNumbers.append(",'");
                            notInNumbers.append(cardId);
                            notInNumbers.append("'");
                        }

                    } while (c2.moveToNext());

                }
            }
            Log.e("notInText", "numbers => " + notInNumbers);
            if (!TextUtils.isEmpty(notInNumbers.toString())) {
                if (!TextUtils.isEmpty(notInText.toString())) {
                    notInText.append(",").append(notInNumbers);
                } else {
                    notInText.append(notInNumbers);
                }
            }
            Log.e("notInText", "final => " + notInText);
            Cursor c3;
            c3 = MyApplication.getDatabase().searchGlobalFields(searchText, false, context.getString(R.string.globalsearch), notInText.toString());
            Cursor[] cursors = new Cursor[]{c, c2, c3};
            return new MergeCursor(cursors);
        } else {
            Cursor c3;
            c3 = MyApplication.getDatabase().searchGlobalFields(searchText, false, context.getString(R.string.globalsearch), notInText.toString());
            Cursor[] cursors = new Cursor[]{c, c3};
            return new MergeCursor(cursors);
        }

    }

    protected void searchCalls(String searchText) {
        // Local cards are searched first. Global results are used only when nothing local matches,
        // and they switch the adapter to call-log mode, which changes the columns row actions
        // read.
        Cursor cursor = searchLocalCards(searchText);
        int count = 0;
        if (cursor != null)
            count = cursor.getCount();
        if (cursor != null && count > 0) {
            if (firstSearch) {
                firstSearch = false;
                cachedCount = count;
            }
            if (cursor.getCount() > 0) {
                callAdapter.setCallLogMode(false);
                callAdapter.swapCursor(cursor);
            }
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            Cursor globalCursor = searchGlobal(searchText);
            if (firstSearch) {
                firstSearch = false;
                cachedCount = count;
            }
            if (globalCursor.getCount() > 0) {
                callAdapter.setCallLogMode(true);
                callAdapter.swapCursor(globalCursor);
                listView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            } else {
                // The message wraps the search text in quotes between the two resource strings.
                String text = context.getString(R.string.message_no_search_found_1) + " \"" + searchText + "\" " + context.getString(R.string.message_no_search_found_2);
                emptyText.setText(text);
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The server fetch runs when the tab becomes visible, only until the history has been
        // fetched once.
        if (isVisibleToUser) {
            if (!prefs.getBoolean(context.getString(R.string.pref_recent_history_fetched), false)) {
                fetchCallHistory(1);
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Receivers are unregistered only while the fragment is still added.
        if(isAdded()) {
            broadcastManager.unregisterReceiver(syncReceiver);
            broadcastManager.unregisterReceiver(permissionReceiver);
            broadcastManager.unregisterReceiver(refreshReceiver);
            broadcastManager.unregisterReceiver(historyFetchReceiver);
        }
    }

    private void fetchCallHistory(int requestPageNumber) {
        if (app.isNetworkAvailable() && getActivity() != null) {
            app.getApiService().getCallHistory(
                    prefs.getString(context.getString(R.string.pref_device_id), ""),
                    prefs.getString(context.getString(R.string.pref_device_app_id), ""),
                    "getcallhistory",
                    buildCallHistoryJson(requestPageNumber),
                    "1.0.6",
                    prefs.getString(context.getString(R.string.pref_device_token), "")
            ).enqueue(callHistoryCallback);
        } else {
            // Offline or detached, the list loads from local history and the first-run setup still
            // completes.
            if (getActivity() != null && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null && getActivity() != null) {
                            reloadRecentCalls();
                            boolean isFirstTime = prefs.getBoolean(context.getString(R.string.pref_recent_firsttime), true);
                            if (isFirstTime) {
                                loadHistory();
                                attachListeners();
                                prefs.edit().putBoolean(context.getString(R.string.pref_recent_firsttime), false).apply();
                            }
                        }
                    }
                });
            }
        }
    }

    private String buildCallHistoryJson(int page) {
        JSONObject info = new JSONObject();
        try {
            // Asks the server for 100 items of the given page.
            info.put("pagesize", 100);
            info.put("pagenumber", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    private void loadFirstPage() {
        new FirstPageTask(this).execute();
    }

    private boolean canDialCalls() {
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        // Without an activity, CALL_PHONE is assumed granted and only the dual-SIM check decides.
        // Any exception from that check counts as not dual SIM.
        if (getActivity() != null) {
            permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        DualSimHelper sims = DualSimHelper.getInstance(getContext());
        try {
            return sims.isDualSim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private String buildClearHistoryJson(List<String> ids) {
        JSONObject info = new JSONObject();
        JSONArray idArray = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            idArray.put(ids.get(i));
        }
        try {
            // Body: {"type":"selected","callhistoryids":[...]}.
            info.put("type", "selected");
            info.put("callhistoryids", idArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logError("clearHistory", "" + info.toString());
        return info.toString();
    }

    private void fetchCardDetails(String id) {
        if (app.isNetworkAvailable()) {
            app.getApiService().postGetCardsBySharkids(
                    prefs.getString(context.getString(R.string.pref_device_id), ""),
                    prefs.getString(context.getString(R.string.pref_device_app_id), ""),
                    "getcarddetailsbyparentcardid",
                    buildParentCardJson(id),
                    "1.0.6",
                    prefs.getString(context.getString(R.string.pref_device_token), "")).enqueue(new Callback<CardsPageResponse>() {
                @Override
                public void onResponse(Call<CardsPageResponse> call, Response<CardsPageResponse> response) {
                    CardsPageResponse cardsResponse = response.body();
                    if (response.isSuccessful() && cardsResponse != null &&
                            !TextUtils.isEmpty(cardsResponse.getResultFlag()) &&
                            cardsResponse.getResultFlag().equals("1")) {
                        if (cardsResponse.getMessageData() == null)
                            return;
                        if (cardsResponse.getMessageData().getCards().size() > 0) {
                            // Cards are saved locally in one transaction before the server is
                            // asked to save them to the user's contacts.
                            MyApplication.getDatabase().db.beginTransaction();
                            final CardsPageResponse.CardsPageData data = cardsResponse.getMessageData();
                            saveCardsLocally(data.getCards());
                            MyApplication.getDatabase().db.setTransactionSuccessful();
                            MyApplication.getDatabase().db.endTransaction();
                            app.getApiService().saveCard(
                                    prefs.getString(context.getString(R.string.pref_device_id), ""),
                                    prefs.getString(context.getString(R.string.pref_device_app_id), ""),
                                    "savecardinmycontact",
                                    buildCardIdsJson(data.getCards()),
                                    "1.0.6",
                                    prefs.getString(context.getString(R.string.pref_device_token), "")
                            ).enqueue(new Callback<MessageResponse2>() {
                                @Override
                                public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                                    MessageResponse2 messageResponse = response.body();
                                    if (response.isSuccessful() && messageResponse != null &&
                                            !TextUtils.isEmpty(messageResponse.getResultFlag()) &&
                                            messageResponse.getResultFlag().equals("1")) {
                                        sendSyncedContacts(data.getCards());
                                        // The pending ids are cleared after use, so a later
                                        // success does not open the native card list again.
                                        if (!TextUtils.isEmpty(pendingParentCardId)) {
                                            startActivity(ActivityNativeCardList.createNamedInsertIntent(RecentCallsFragment.this.getActivity(), pendingParentCardId, AppUtils.toTitleCase(pendingCardId)));
                                            FeatureUsageReporter.reportFeature(context, "saveunknowncontactfromrecent");
                                            pendingParentCardId = "";
                                            pendingCardId = "";
                                        }
                                        swipeRefresh.setRefreshing(true);
                                        loadHistory();
                                        reloadRecentCalls();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() != null)
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            swipeRefresh.setRefreshing(false);
                                                        }
                                                    });
                                            }
                                        }, 1000);
                                    }
                                }

                                @Override
                                public void onFailure(Call<MessageResponse2> call, Throwable t) {
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure(Call<CardsPageResponse> call, Throwable t) {

                }
            });

        } else {
            app.showNoConnectionDialog(context);
        }

    }

    private String buildCardIdsJson(List<Card> cards) {
        JSONObject json = new JSONObject();
        try {
            JSONArray cardIds = new JSONArray();
            for (int i = 0; i < cards.size(); i++) {
                cardIds.put(cards.get(i).getCardId());
            }
            json.put("cardids", cardIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private String buildParentCardJson(String parentCardId) {
        JSONObject json = new JSONObject();
        try {
            // The parent card id is sent in lower case.
            json.put("parentcardid", parentCardId.toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private void sendSyncedContacts(List<Card> cards) {
        for (int i = 0; i < cards.size(); i++) {
            MyApplication.getDatabase().updateCardType(cards.get(i).getCardId(), "CallerID");
        }
        HashSet<String> parentCardIds = new HashSet<>();
        // Only the first card's parent is synced. The caller passes a non-empty list.
        parentCardIds.add(cards.get(0).getParentCardId());
        AppUtils.syncMyContactCards(context, parentCardIds, "true");
    }

    private void saveCardsLocally(List<Card> cards) {
        if (cards != null && cards.size() > 0) {
            for (int i = 0; i < cards.size(); i++) {
                String cardId = cards.get(i).getCardId();
                // Cards already stored are left unchanged. New ones are marked as neither a
                // contact nor the user's own card.
                if (!MyApplication.getDatabase().cardExists(cardId)) {
                    Card card = cards.get(i);
                    card.setIsMyContact("false");
                    card.setIsMyCard("false");
                    MyApplication.getDatabase().saveCard(card);
                }
            }
        }
    }

    private View headerView;

    private void setupListHeader() {
        // headerView acts as a one-time guard: the adapter is created once, then the device log is
        // read 2 s later if the fragment is still attached.
        if (listView.getHeaderViewsCount() == 0 && headerView == null) {
            headerView = LayoutInflater.from(context).inflate(R.layout.row_calllist_header_layout, null, true);
            if (listView.getAdapter() != null) {
                listView.setAdapter(null);
            }
            if (listView.getAdapter() == null) {
                callAdapter = new RecentCallsAdapter(context, null, actionListener, canDialCalls());
                callAdapter.setCallLogMode(false);
                listView.setAdapter(callAdapter);
                reloadRecentCalls();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context == null || getActivity() == null || !isAdded())
                            return;
                        RecentCallsFragment.this.loadHistory();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Runs on an AsyncTask worker thread. It reads the device call log into CallHistoryStore and
     * returns true only if at least one row was written.
     */
    private boolean syncCallHistory() {
        if (context == null || getActivity() == null || getActivity().isFinishing())
            return false;
        Boolean isSuccessful = false;
        String countryCode = prefs.getString(context.getString(R.string.pref_device_country_code), "");
        Cursor lastCallCursor = CallHistoryStore.getInstance().getLatestCall();
        // The flag is read before the first-time branch below clears it. The value captured here
        // decides, for this whole run, whether inserts check for duplicates.
        boolean isFirstTimeSync = prefs.getBoolean(context.getString(R.string.isFirstTimeSyncingMobileLog), true);
        Cursor cursor;
        String lastSentTime;
        boolean filterLast;
        String[] projection = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            projection = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME};
        else
            projection = new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        // A sync is incremental only after the first-time flag has been cleared and at least one
        // call is stored. Otherwise the newest 500 device calls are read, with no date filter.
        if (lastCallCursor != null && !isFirstTimeSync && lastCallCursor.getCount() > 0) {
            //get last date
            lastCallCursor.moveToFirst();
            lastSentTime = lastCallCursor.getString(lastCallCursor.getColumnIndex("callDate"));
            filterLast = true;
            if (!TextUtils.isEmpty(lastSentTime)) {
                // This pattern must match the one used to format callDate when rows are inserted
                // below. If it does not, parse throws and the sync stops, returning false.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    Date date = format.parse(lastSentTime);
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                    // The limit is passed as the call log's query parameter (the provider
                    // rejects a LIMIT in the sort order), so at most the 50 newest calls after the
                    // last stored date are read. The stored date is parsed in the
                    // default time zone, the same way it was formatted at insert time, and the
                    // comparison is in epoch milliseconds.
                    cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "50").build(), projection, CallLog.Calls.DATE + ">?", new String[]{String.valueOf(date.getTime())}, CallLog.Calls.DEFAULT_SORT_ORDER);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                try {
                    cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "50").build(), projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                filterLast = false;
            }
            lastCallCursor.close();
        } else {
            //call first time logic
            prefs.edit().putBoolean(context.getString(R.string.isFirstTimeSyncingMobileLog), false).apply();

            filterLast = false;
            // Records that the first 500 calls have been read locally. This matches the limit of
            // 500 of the query below.
            prefs.edit().putInt(context.getString(R.string.pref_all_recent_history_start_index), 500).apply();
            try {
                cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "500").build(), projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // The full-history upload service starts only while the upload is not marked done and the
        // service is not already running. The attached context is preferred so the intent can be
        // built even if the activity is gone.
        if (!prefs.getBoolean(context.getString(R.string.pref_is_all_recent_history_uploaded), false)) {

            if (getActivity() != null && !AllRecentCallUploadService.isUploading) {
                Intent uploadIntent = null;
                if (attachedContext != null) {
                    uploadIntent = new Intent(attachedContext, AllRecentCallUploadService.class);
                } else {
                    if (getActivity() != null)
                        uploadIntent = new Intent(getActivity(), AllRecentCallUploadService.class);
                }
                if (uploadIntent != null)
                    getActivity().startService(uploadIntent);
            }
        }

        String callType, number, displayName, callDuration, callingNumber = "";
        int dircode = 0;
        // Stored direction codes. The server branch of callHistoryCallback uses the same codes,
        // including 4 for a call that did not connect.
        final int CALL_INCOMING_TYPE = 1, CALL_OUTGOING_TYPE = 2, CALL_MISSED_TYPE = 3, CALL_NOT_CONNECTED = 4, CALL_REJECTED = 5;

        int nameColumnIndex = 0, numberColumnIndex = 0, callTypeColumnIndex = 0, callDateColumnIndex = 0, callDurationColumnIndex = 0;
        int phoneAccountIdIndex = 0, phoneAccountComponentNameIndex = 0;

        if (cursor != null) {
            nameColumnIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            numberColumnIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            callTypeColumnIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
            callDateColumnIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
            callDurationColumnIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                phoneAccountIdIndex = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID);
                phoneAccountComponentNameIndex = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME);
            }
        }
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int counter = cursor.getCount();
                // When reading only calls newer than the last stored one, the final row is not
                // inserted. Rows come newest first, so this is the oldest row of the batch.
                // Example: 50 rows read means 49 inserted; a single row means nothing is inserted
                // and the method returns false.
                if (filterLast)
                    counter = cursor.getCount() - 1;

                int loopCount = counter;
                int index = 0;
                if (loopCount <= 0)
                    isSuccessful = false;
                else {
                    MyApplication.getDatabase().db.beginTransaction();
                    while (index < loopCount) {
                        displayName = cursor.getString(nameColumnIndex);
                        number = cursor.getString(numberColumnIndex);
                        String cDate = cursor.getString(callDateColumnIndex);
                        callType = cursor.getString(callTypeColumnIndex);
                        callDuration = cursor.getString(callDurationColumnIndex);
                        callingNumber = cursor.getString(numberColumnIndex);
                        String phoneAccountId = "";
                        String phoneAccountComponentName = "";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            phoneAccountId = cursor.getString(phoneAccountIdIndex);
                            phoneAccountComponentName = cursor.getString(phoneAccountComponentNameIndex);
                        }
                        boolean isLast = false;
                        // Only the last row handled in this run can be flagged. That happens only
                        // when placeCall set pref_is_from_lorraren, and the flag is cleared here so
                        // it is used once.
                        if (index == (loopCount - 1)) {
                            if (prefs != null && prefs.getBoolean(context.getString(R.string.pref_is_from_lorraren), false)) {
                                isLast = true;
                                AppUtils.clearCallPrefs(context);
                            }
                        }
                        if (TextUtils.isEmpty(displayName)) {
                            // When the device log has no cached name, a name is looked up by the
                            // raw number.
                            displayName = com.lorraren.syncadapter.InvitedContactStore.getInstance().getNativeName(number);
                        }
                        // cDate is the device log's epoch milliseconds. It is stored both
                        // formatted and raw; the raw value is the last argument to insertCall.
                        Date callDayTime = new Date(Long.parseLong(cDate));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String formatedDate = sdf.format(callDayTime);
                        String convertedNumber = number;
                        // Phone numbers are rewritten in up to four steps before storage; each
                        // step looks at the result of the one before. A 10-character number with
                        // no leading '+' gets "+91" put in front, e.g. "9876543210" becomes
                        // "+919876543210".
                        if (convertedNumber.length() == 10 && !convertedNumber.startsWith("+")) {
                            convertedNumber = "+91" + convertedNumber;
                        }
                        // This step drops only one leading zero and keeps digits only. The result
                        // still starts with "0", so it always goes through the next step too.
                        // Example: "00441234567890" (14 chars) becomes "0441234567890" here, then
                        // "441234567890" with the stored country code in front.
                        if (convertedNumber.startsWith("00") && convertedNumber.length() >= 11) {
                            String newNumber = convertedNumber.substring(1, convertedNumber.length());
                            newNumber = newNumber.replaceAll("\\D+", "");
                            newNumber = newNumber.trim();
                            convertedNumber = newNumber;
                        }

                        // A number of 11 or more characters that starts with "0" loses that zero.
                        // If what is left starts with '+', it keeps one '+' and digits only.
                        // Otherwise the stored country code is put in front of the digits. An
                        // empty country code leaves just the digits.
                        if (convertedNumber.startsWith("0") && convertedNumber.length() >= 11) {
                            String newNumber = convertedNumber.substring(1, convertedNumber.length());

                            if (newNumber.startsWith("+")) {
                                newNumber = newNumber.replaceAll("\\D+", "");
                                newNumber = newNumber.trim();
                                newNumber = "+" + newNumber;
                            } else {
                                newNumber = newNumber.replaceAll("\\D+", "");
                                newNumber = newNumber.trim();
                                newNumber = countryCode + newNumber;
                            }

                            convertedNumber = newNumber;
                        }

                        // Inside this block the number always starts with '+', so only the first
                        // branch runs. It strips separators and keeps one '+', e.g. "+91
                        // 98765-43210" (15 chars) becomes "+919876543210". Shorter '+' numbers are
                        // kept as they are.
                        if (convertedNumber.startsWith("+") && convertedNumber.length() >= 13) {
                            String newNumber = convertedNumber;
                            if (newNumber.startsWith("+")) {
                                newNumber = newNumber.replaceAll("\\D+", "");
                                newNumber = newNumber.trim();
                                newNumber = "+" + newNumber;
                            } else {
                                newNumber = newNumber.replaceAll("\\D+", "");
                                newNumber = newNumber.trim();
                                newNumber = countryCode + newNumber;
                            }

                            convertedNumber = newNumber;
                        }

                        // Device call types are mapped to the stored codes declared above. Unknown
                        // types become outgoing. A non-numeric type or duration throws, and the
                        // catch below ends the run.
                        int dircodes = Integer.parseInt(callType);
                        // zero-length incoming calls count as rejected, zero-length outgoing calls as not connected
                        switch (dircodes) {
                            case CallLog.Calls.OUTGOING_TYPE:
                                if (Integer.parseInt(callDuration) == 0) {
                                    dircode = CALL_NOT_CONNECTED;
                                } else {
                                    dircode = CALL_OUTGOING_TYPE;
                                }
                                break;
                            case CallLog.Calls.INCOMING_TYPE:
                                if (Integer.parseInt(callDuration) == 0) {
                                    dircode = CALL_REJECTED;
                                } else {
                                    dircode = CALL_INCOMING_TYPE;
                                }
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                dircode = CALL_MISSED_TYPE;
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                dircode = CALL_REJECTED;
                                break;
                            default:
                                dircode = CALL_OUTGOING_TYPE;
                                break;
                        }
                        // Only the first sync checks for rows already stored. Later syncs insert
                        // without checking and depend on the date filter to avoid repeats.
                        if (isFirstTimeSync) {
                            if (!CallHistoryStore.getInstance().isCallRecorded(convertedNumber, formatedDate, callDuration))
                                CallHistoryStore.getInstance().insertCall(index + 1,
                                        "",
                                        displayName,
                                        convertedNumber,
                                        formatedDate,
                                        dircode,
                                        callDuration,
                                        "",
                                        "",
                                        "",
                                        "",
                                        isLast,
                                        0,
                                        callingNumber,
                                        phoneAccountId,
                                        phoneAccountComponentName, cDate);
                        } else {
                            CallHistoryStore.getInstance().insertCall(index + 1,
                                    "",
                                    displayName,
                                    convertedNumber,
                                    formatedDate,
                                    dircode,
                                    callDuration,
                                    "",
                                    "",
                                    "",
                                    "",
                                    isLast,
                                    0,
                                    callingNumber,
                                    phoneAccountId,
                                    phoneAccountComponentName, cDate);
                        }
                        cursor.moveToNext();
                        index += 1;
                    }
                    MyApplication.getDatabase().db.setTransactionSuccessful();
                    MyApplication.getDatabase().db.endTransaction();
                    isSuccessful = true;
                }
                // This broadcast reaches syncReceiver, which reloads the list and pushes history
                // to the server.
                if (isSuccessful) {
                    Intent intent = new Intent(context.getString(R.string.broadcastSyncCallHistory));
                    ((MyApplication) getActivity().getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
                }
                // isAllData is true for an unfiltered read (first sync or no last date). It is
                // false for an incremental read.
                if (!filterLast) {
                    Intent intent = new Intent(context.getString(R.string.prefBroadcastUpdateRecent));
                    intent.putExtra("isAllData", true);
                    ((MyApplication) getActivity().getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
                } else {
                    // moveToFirst succeeded above, so the count is at least 1 and this always
                    // sends.
                    if (cursor.getCount() >= 1) {
                        Intent intent = new Intent(context.getString(R.string.prefBroadcastUpdateRecent));
                        intent.putExtra("isAllData", false);
                        ((MyApplication) getActivity().getApplicationContext()).getBroadcastManager().sendBroadcast(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return isSuccessful;
    }

    public static class SyncCallLogTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A weak reference, so a pending task does not keep the fragment alive. Each step returns
         * early once the fragment or its activity is gone.
         */
        private WeakReference<RecentCallsFragment> owner;

        SyncCallLogTask(RecentCallsFragment fragment) {
            owner = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (owner.get() == null || owner.get().getActivity() == null)
                return null;
            return owner.get().syncCallHistory();
        }

        @Override
        protected void onPostExecute(Boolean itemsAdded) {
            super.onPostExecute(itemsAdded);
            if (owner.get() == null || owner.get().getActivity() == null)
                return;
            itemsAdded.booleanValue();
        }
    }

    private static class RefreshCallsTask extends AsyncTask<Void, Void, Cursor> {

        private WeakReference<RecentCallsFragment> owner;

        RefreshCallsTask(RecentCallsFragment fragment) {
            owner = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            if (owner.get() == null || owner.get().getActivity() == null)
                return null;
            // A fresh first page lets scroll paging trigger again from the top.
            owner.get().lastScrollPosition = 0;
            Logger.logError("recenta", "do in background");
            // Reads the first 50 rows for the current filter.
            return CallHistoryStore.getInstance().queryRecentCalls(owner.get().currentFilter, 50, 0);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (owner.get() == null || owner.get().getActivity() == null)
                return;
            Logger.logError("recenta", "post execute");
            owner.get().showCursor(cursor);
        }
    }

    private static class LoadMoreCallsTask extends AsyncTask<Void, Void, Cursor> {

        private WeakReference<RecentCallsFragment> owner;

        LoadMoreCallsTask(RecentCallsFragment fragment) {
            owner = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            if (owner.get() == null || owner.get().getActivity() == null)
                return null;
            owner.get().pageLimit = owner.get().pageOffset;
            // Reads the 50 rows that start at pageOffset, which onScroll sets from the adapter
            // count.
            return CallHistoryStore.getInstance().queryRecentCalls(owner.get().currentFilter, 50, owner.get().pageOffset);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (owner.get() == null || owner.get().getActivity() == null)
                return;
            owner.get().appendCursor(cursor);
        }
    }

    private static class FirstPageTask extends AsyncTask<Void, Void, Cursor> {

        private WeakReference<RecentCallsFragment> owner;

        FirstPageTask(RecentCallsFragment fragment) {
            owner = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            if (owner.get() == null || owner.get().getActivity() == null)
                return null;
            // Reads one row at offset 0, the newest for the current filter, which prependCursor
            // adds to the top.
            return CallHistoryStore.getInstance().queryRecentCalls(owner.get().currentFilter, 1, 0);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (owner.get() == null || owner.get().getActivity() == null)
                return;
            owner.get().prependCursor(cursor);
        }
    }
}
