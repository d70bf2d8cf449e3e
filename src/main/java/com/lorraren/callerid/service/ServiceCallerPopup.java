/*
 * Shows a floating caller card over other apps while a call is ringing (state 0) or being dialled
 * (state 3), and takes it down for any other state code. onStartCommand reads the number and state
 * from the intent. showIncomingCaller or showOutgoingCaller then re-attaches the single inflated
 * view to the WindowManager and passes the result of findCallerDetails to bindCallerDetails.
 * findCallerDetails answers from a local database cursor when it has a row. Otherwise it returns
 * null, so the card first shows the bare number, and enqueues a network lookup whose callback
 * calls bindCallerDetails again with the server data. dismiss removes the view, may cancel that
 * lookup and stops the service.
 */
package com.lorraren.callerid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.ContactResponse2;
import com.lorraren.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A started-only service that keeps one inflated view for its whole life. State shared between
 * onStartCommand calls and the asynchronous network callback lives in the fields below.
 */
public class ServiceCallerPopup extends Service {

    /**
     * Inflated once in onCreate and reused for every call, so each show removes it before adding
     * it again.
     */
    private View rootView;
    /**
     * Null until the first show fetches it from getSystemService. removeView calls made before
     * then fail inside the surrounding try blocks and are only logged.
     */
    private WindowManager windowManager;
    /**
     * One params object shared by addView and the drag listener, so a position dragged during one
     * call is kept for the next show.
     */
    private WindowManager.LayoutParams layoutParams;

    private Context context;
    private SharedPreferences prefs;

    /**
     * The last non-empty number received; the network callback reads it rather than a per-request
     * copy, so a late response binds against whichever number arrived most recently.
     */
    private String callerNumber = "";
    /**
     * -1 until a card is shown, then 0 or 3; passed on by the callback so it binds with the same
     * state as the show that started the lookup.
     */
    private int callState = -1;

    private ImageView profileImage;
    private ViewGroup profileContainer;
    private TextView nameText, nativeNameText, maybeNameText, companyText, mutualText;
    private LinearLayout mutualLayout;
    private View spacer;
    /**
     * The lookup most recently enqueued by findCallerDetails; a new lookup overwrites it, and
     * dismiss is its only reader.
     */
    private Call<ContactResponse2> pendingCall;

    /**
     * Builds the overlay view, window parameters and listeners once; nothing is attached to the
     * screen until a start command asks for it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // Inflating with a null parent means the layout root's own layout attributes are not
        // applied; window size and position come from layoutParams instead.
        rootView = LayoutInflater.from(context).inflate(R.layout.service_caller, null);
        prefs = this.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        // On Android O and later the popup uses TYPE_APPLICATION_OVERLAY. On Android M and later
        // without overlay permission, TYPE_PHONE cannot be added, so the popup falls back to a
        // toast window; otherwise it uses TYPE_PHONE.
        int layoutFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(context) ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_PHONE;

        // Full screen width, height wrapped to the card. FLAG_NOT_FOCUSABLE keeps key input with
        // the window behind, and TRANSLUCENT lets transparent pixels in the layout show through.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are offsets from the top-left corner, so the card starts
        // 400 pixels below the top edge.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = 400;

        profileImage = (ImageView) rootView.findViewById(R.id.imageview_contacts_profile);
        nameText = (TextView) rootView.findViewById(R.id.textview_caller_name);
        nativeNameText = (TextView) rootView.findViewById(R.id.textview_caller_native_name);
        maybeNameText = (TextView) rootView.findViewById(R.id.textview_name_maybe);
        companyText = (TextView) rootView.findViewById(R.id.textview_caller_companyname);
        mutualText = (TextView) rootView.findViewById(R.id.textview_caller_mutual);
        mutualLayout = (LinearLayout) rootView.findViewById(R.id.linear_mutual);
        profileContainer = (ViewGroup) rootView.findViewById(R.id.relative_contacts_profile);
        spacer = rootView.findViewById(R.id.spacer_0);

        try {
            // The close control ends the whole service, not just the card, through dismiss.
            rootView.findViewById(R.id.layout_caller_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Dragging moves the window vertically. Raw screen coordinates are used because
            // view-relative coordinates shift as the window itself moves.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                private int startY;
                private float startRawY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Remembers where the window and the finger were when the touch began;
                        // every later move is measured from this pair.
                        case MotionEvent.ACTION_DOWN:
                            startY = layoutParams.y;
                            startRawY = event.getRawY();
                            break;
                        // New y is the starting y plus the finger's travel. Example: window at
                        // 400, finger down at raw y 900 and now at 1000, gives y = 500, applied at
                        // once with updateViewLayout.
                        case MotionEvent.ACTION_MOVE:
                            if (windowManager != null && context != null) {
                                layoutParams.y = startY + (int) (event.getRawY() - startRawY);
                                windowManager.updateViewLayout(v, layoutParams);
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning true consumes the event so the following move events arrive.
                    return true;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing or empty callerNumber extra leaves the current card untouched. A missing
     * call_state extra defaults to 1, which falls into the dismiss branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getStringExtra("callerNumber"))) {
                callerNumber = intent.getStringExtra("callerNumber");
                int state = intent.getIntExtra("call_state", 1);
                // 0 = incoming call ringing, 3 = outgoing call, anything else closes the popup
                switch (state) {
                    case 0:
                        showIncomingCaller(callerNumber);
                        break;
                    case 3:
                        showOutgoingCaller(callerNumber);
                        break;
                    default:
                        dismiss();
                        break;
                }
            }
        } else this.dismiss();
        // A restart delivered with a null intent reaches the else branch above and dismisses
        // instead of showing an empty card.
        return super.onStartCommand(intent, flag, startId);
    }

    /**
     * Removes the overlay if the service is stopped by any route; after dismiss the view is
     * already gone, so this removeView fails and is only logged.
     */
    @Override
    public void onDestroy() {
        if (rootView != null) {
            try {
                windowManager.removeView(rootView);
            } catch (Exception ex) {
                Log.e("CallerPopupApp", "onDestroy: View is already removed :\n" + ex.getMessage());
            }
        }
        super.onDestroy();
    }

    /**
     * Only started with intents; binding is not supported and throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Detaches the card, cancels the pending lookup when it has been executed, and stops the
     * service; stopSelf leads to onDestroy, which tries the removal again.
     */
    private void dismiss() {
        if (rootView != null) {
            try {
                windowManager.removeView(rootView);
            } catch (Exception ex) {
                Log.e("CallerPopupApp", "stopService: View is already removed :\n" + ex.getMessage());
            }
            if ((pendingCall != null) && (pendingCall.isExecuted()))
                pendingCall.cancel();
        }
        this.stopSelf();
    }


    /**
     * Removing first is needed because adding a view that is already attached to the WindowManager
     * throws; the remove itself fails harmlessly on the first show.
     */
    private void showIncomingCaller(String incomingNumber) {

        try {
            windowManager.removeView(rootView);
        } catch (Exception ex) {
            Log.e("CallerPopupApp", "showCallerInRing: View is already removed :\n" + ex.getMessage());
        }

        // If the window cannot be added, for example when overlays are not permitted, the service
        // dismisses itself rather than binding data to a detached view.
        try {
            windowManager = (WindowManager) this.getSystemService(Service.WINDOW_SERVICE);
            if (windowManager != null) windowManager.addView(rootView, layoutParams);
        } catch (Exception ex) {
            Log.e("CallerPopupApp", "showCallerInRing: Can't add View in WindowManager :\n" + ex.getMessage());
            dismiss();
            return;
        }
        // Both sections start hidden; bindCallerDetails reopens the number-detail section only for
        // a registered caller with a name.
        rootView.findViewById(R.id.layout_call_no_detail).setVisibility(View.GONE);
        rootView.findViewById(R.id.layout_caller_option).setVisibility(View.GONE);
        // Stored before the lookup so the asynchronous callback binds with state 0.
        callState = 0;
        bindCallerDetails(findCallerDetails(incomingNumber), incomingNumber, 0);
    }

    /**
     * Same sequence as showIncomingCaller, differing only in the state value 3 stored and passed
     * to bindCallerDetails.
     */
    private void showOutgoingCaller(String outgoingNumber) {

        try {
            windowManager.removeView(rootView);
        } catch (Exception ex) {
            Log.e("CallerPopupApp", "showCallerOutRing: View is already removed :\n" + ex.getMessage());
        }


        try {
            windowManager = (WindowManager) this.getSystemService(Service.WINDOW_SERVICE);
            if (windowManager != null) windowManager.addView(rootView, layoutParams);
        } catch (Exception ex) {
            Log.e("CallerPopupApp", "showCallerOutRing: Can't add View in WindowManager :\n" + ex.getMessage());
            dismiss();
            return;
        }
        rootView.findViewById(R.id.layout_call_no_detail).setVisibility(View.GONE);
        rootView.findViewById(R.id.layout_caller_option).setVisibility(View.GONE);
        callState = 3;
        bindCallerDetails(findCallerDetails(outgoingNumber), outgoingNumber, 3);
    }

    /**
     * Fills every part of the card from callerDetails, or from the number alone when callerDetails
     * is null. It runs once per show and again when the network callback answers. The parameter
     * callState hides the field of the same name.
     */
    private void bindCallerDetails(CallerDetails callerDetails, String number, int callState) {
        String firstName = "";
        String lastName = "";
        String salutation = "";
        String pictureUrl = "";
        boolean salutationFlag = false;
        // Guards against a call arriving after the service context or view is gone.
        if (context == null || rootView == null) return;
        if (callerDetails != null) {

            // A registered caller (non-empty parentCardId) gets a title-cased first name;
            // otherwise the stored first name is used as it is.
            if (!TextUtils.isEmpty(callerDetails.getFirstName())) {
                // check if a user not registered then just use his phone name
                if (!TextUtils.isEmpty(callerDetails.getParentCardId())) {
                    firstName = AppUtils.toTitleCase(callerDetails.getFirstName());
                } else {
                    firstName = callerDetails.getFirstName();
                }
            }
            if (!TextUtils.isEmpty(callerDetails.getLastName())) {
                lastName = AppUtils.toTitleCase(callerDetails.getLastName());
            }
            if (!TextUtils.isEmpty(callerDetails.getSalutation())) {
                salutationFlag = true;
                salutation = AppUtils.toTitleCase(callerDetails.getSalutation());
            }
            // Content URIs and http(s) URLs are used unchanged; any other value is treated as a
            // file name and appended to a fixed thumbnail base URL.
            if (!TextUtils.isEmpty(callerDetails.getPictureUrl())) {
                if (callerDetails.getPictureUrl().startsWith("content")) {
                    pictureUrl = callerDetails.getPictureUrl();
                } else if (callerDetails.getPictureUrl().startsWith("http"))
                    pictureUrl = callerDetails.getPictureUrl();
                else
                    pictureUrl = "https://media.example/assets/dp/thumb/" + callerDetails.getPictureUrl();
            }


            if (!TextUtils.isEmpty(pictureUrl)) {
                profileContainer.setBackgroundResource(R.drawable.drawable_caller_circle_gray_border);
                if (context != null && profileImage != null) {
                    // Remote images keep their fetched data in Glide's disk cache; content URIs
                    // are read each time with no disk caching. Both are cropped to a circle.
                    if (!pictureUrl.startsWith("content")) {
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        // Loads into a custom target and sets the drawable by hand when it is
                        // ready, instead of handing the ImageView itself to Glide.
                        Glide.with(context)
                                .load(pictureUrl)
                                .apply(options)
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                        if (profileImage != null) profileImage.setImageDrawable(resource);
                                    }
                                });
                    } else {
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .placeholder(R.drawable.profile_photo)
                                .error(R.drawable.profile_photo)
                                .centerCrop()
                                .circleCrop();
                        Glide.with(context)
                                .load(pictureUrl)
                                .apply(options)
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                        if (profileImage != null) profileImage.setImageDrawable(resource);
                                    }
                                });
                    }
                }
            } else {
                // Without a picture, the grey border is replaced by a transparent background and
                // the default icon.
                profileContainer.setBackgroundColor(Color.TRANSPARENT);
                profileImage.setImageResource(R.drawable.ic_fin_white);
            }


            // TextUtils.isEmpty treats null as empty, so an unregistered caller or one with
            // neither a first nor a last name shows the stored number on the name line.
            if (TextUtils.isEmpty(callerDetails.getParentCardId()) || (TextUtils.isEmpty(callerDetails.getFirstName()) && TextUtils.isEmpty(callerDetails.getLastName()))) {
                if (!TextUtils.isEmpty(callerDetails.getNumber())) {
                    nameText.setText(callerDetails.getNumber());
                    nameText.setVisibility(View.VISIBLE);
                } else {
                    nameText.setVisibility(View.GONE);
                }
            } else {
                // Builds the display name into lastName. With salutation S, first F and last L the
                // result is "S F L"; with no first name it is "S L"; with no last name it is "S
                // F". Null salutations become "" first.
                if (TextUtils.isEmpty(salutation))
                    salutation = "";
                if (!TextUtils.isEmpty(firstName)) {
                    if (!TextUtils.isEmpty(salutation)) {
                        firstName = salutation + " " + firstName;
                    }
                } else
                    firstName = salutation;

                if (!TextUtils.isEmpty(lastName)) {
                    if (!TextUtils.isEmpty(firstName))
                        lastName = firstName + " " + lastName;
                } else {
                    lastName = firstName;
                }
                // Only when a salutation took part is the combined string title-cased again;
                // otherwise a raw first name from an unregistered record keeps its original
                // casing.
                if (!TextUtils.isEmpty(lastName)) {
                    // When a salutation was present, the combined name goes through
                    // AppUtils.toTitleCase once more.
                    if (salutationFlag) {
                        nameText.setText(AppUtils.toTitleCase(lastName));
                    } else {
                        nameText.setText(lastName);
                    }
                    nameText.setVisibility(View.VISIBLE);
                } else {
                    nameText.setVisibility(View.GONE);
                }
            }

            // The maybe-name line is updated only inside this branch, so when there is no native
            // name it keeps whatever visibility an earlier bind left.
            if (!TextUtils.isEmpty(callerDetails.getNativeName())) {
                nativeNameText.setText(callerDetails.getNativeName());
                nativeNameText.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(callerDetails.getMaybeName())) {
                    maybeNameText.setText(callerDetails.getMaybeName());
                    maybeNameText.setVisibility(View.VISIBLE);
                } else {
                    maybeNameText.setVisibility(View.GONE);
                }

            } else {
                nativeNameText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(callerDetails.getCompanyName())) {
                companyText.setText(AppUtils.toTitleCase(callerDetails.getCompanyName()));
                companyText.setVisibility(View.VISIBLE);
            } else {
                companyText.setVisibility(View.GONE);
            }

            // Reads the friend lists directly from the inner class fields; see buildMutualText for
            // how the text is chosen.
            String mutual = buildMutualText(callerDetails.friends, callerDetails.fallbackFriends, callerDetails.getTotalFriends());

            // The mutual line is cleared when the caller's parentCardId matches the user's own,
            // ignoring case. An empty stored id matches an empty caller id, so that case also
            // clears it; a null caller id never matches.
            String myParentCardId = prefs.getString(context.getResources().getString(R.string.prefParentCardId), "");
            if (myParentCardId.equalsIgnoreCase(callerDetails.getParentCardId())) {
                mutual = "";
            }


            if (!TextUtils.isEmpty(mutual)) {
                mutualText.setText(mutual);
                mutualText.setVisibility(View.VISIBLE);
                mutualLayout.setVisibility(View.VISIBLE);
            } else {
                mutualText.setVisibility(View.GONE);
                mutualLayout.setVisibility(View.GONE);
            }


            // A registered caller with a name shows the number-detail section with the number
            // under the name. The number text is replaced only when non-empty, so an empty number
            // leaves the previous text in place.
            if (!TextUtils.isEmpty(callerDetails.getParentCardId()) && (!TextUtils.isEmpty(callerDetails.getFirstName()) || !TextUtils.isEmpty(callerDetails.getLastName()))) {
                rootView.findViewById(R.id.layout_call_no_detail).setVisibility(View.VISIBLE);
                spacer.setVisibility(View.VISIBLE);
                if ((callState == 0) || (callState == 3)) {
                    if (!TextUtils.isEmpty(number)) {
                        ((TextView) rootView.findViewById(R.id.textview_call_no)).setText(number);
                    }
                    rootView.findViewById(R.id.textview_call_no).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.textview_called_no).setVisibility(View.GONE);
                    rootView.findViewById(R.id.layout_called_detail).setVisibility(View.GONE);
                    rootView.findViewById(R.id.layout_called_detail_unknown).setVisibility(View.GONE);
                }
            } else {
                // Otherwise the number overrides whatever name was set above, and the separate
                // number row is hidden.
                rootView.findViewById(R.id.layout_call_no_detail).setVisibility(View.GONE);
                spacer.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(number)) {
                    nameText.setText(number);
                    nameText.setVisibility(View.VISIBLE);
                } else {
                    nameText.setVisibility(View.GONE);
                }
                if ((callState == 0) || (callState == 3)) {
                    if (!TextUtils.isEmpty(number)) {
                        ((TextView) rootView.findViewById(R.id.textview_call_no)).setText(number);
                    }
                    rootView.findViewById(R.id.textview_call_no).setVisibility(View.GONE);
                    rootView.findViewById(R.id.textview_called_no).setVisibility(View.GONE);
                    rootView.findViewById(R.id.layout_called_detail).setVisibility(View.GONE);
                    rootView.findViewById(R.id.layout_called_detail_unknown).setVisibility(View.GONE);
                }
            }

        } else {
            // No details at all: default icon, the number or nothing on the name line, and every
            // other text section hidden.
            profileContainer.setBackgroundColor(Color.TRANSPARENT);
            profileImage.setImageResource(R.drawable.ic_fin_white);

            if (!TextUtils.isEmpty(number)) {
                nameText.setText(number);
                nameText.setVisibility(View.VISIBLE);
            } else {
                nameText.setVisibility(View.GONE);
            }
            nativeNameText.setVisibility(View.GONE);
            companyText.setVisibility(View.GONE);

            mutualLayout.setVisibility(View.GONE);
            mutualText.setVisibility(View.GONE);

            if ((callState == 0) || (callState == 3)) {

                rootView.findViewById(R.id.layout_called_detail).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_called_detail_unknown).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the first card friend, or else the first simple friend, names them through the
     * database and counts the rest. Example: total 4 gives "Friends with <name> + 3 more."; total
     * 1 gives no suffix. With no usable friend id but a total of 5 it returns "5 " plus the
     * mutual_connections string; with 0 it returns "".
     */
    private String buildMutualText(List<String> cardFriends, List<String> simpleFriends, int totalFriends) {
        String friend = "";
        if (cardFriends.size() > 0) {
            friend = cardFriends.get(0);
        } else if (simpleFriends.size() > 0) {
            friend = simpleFriends.get(0);
        }

        // A list whose first entry is null or empty, as the local path can produce, counts as no
        // friend and falls through to the bare count.
        if (!TextUtils.isEmpty(friend)) {
            String mutualName = MyApplication.getDatabase().getFriendName(friend);
            String buildText = "Friends with " + mutualName;

            int rest = totalFriends - 1;
            if (rest > 0)
                buildText += " + " + rest + " more.";
            return buildText;
        } else {
            if (totalFriends > 0) {
                return totalFriends + " " + getResources().getString(R.string.mutual_connections);
            }
        }
        return "";
    }

    /**
     * Returns null for an empty number. It also returns null when no local row exists, after
     * starting the network lookup that later rebinds the card through the callback.
     */
    private CallerDetails findCallerDetails(String number) {
        if (TextUtils.isEmpty(number))
            return null;
        Cursor sharkContact = MyApplication.getDatabase().getCallerCursor(number);
        if (sharkContact != null && sharkContact.getCount() > 0) {

            CallerDetails callerDetails = new CallerDetails();

            // Only the first matching row is read.
            sharkContact.moveToFirst();
            callerDetails.setFirstName(sharkContact.getString(sharkContact.getColumnIndex("firstname")));
            callerDetails.setLastName(sharkContact.getString(sharkContact.getColumnIndex("lastname")));
            callerDetails.setSalutation(sharkContact.getString(sharkContact.getColumnIndex("salutation")));
            callerDetails.setNativeName(sharkContact.getString(sharkContact.getColumnIndex("nativeName")));
            callerDetails.setCompanyName(sharkContact.getString(sharkContact.getColumnIndex("companyname")));
            callerDetails.setNumber(sharkContact.getString(sharkContact.getColumnIndex("number")));
            callerDetails.setParentCardId(sharkContact.getString(sharkContact.getColumnIndex("parentcardid")));
            callerDetails.setCardId(sharkContact.getString(sharkContact.getColumnIndex("cardid")));
            callerDetails.setPictureUrl(sharkContact.getString(sharkContact.getColumnIndex("pictureurl")));
            callerDetails.setLocal(true);
            callerDetails.setSpam(false);


            // The local record holds a single friend column, wrapped as a one-entry list;
            // fallbackFriends keeps its empty default.
            List<String> friends = new ArrayList<>();
            String fallbackFriend = sharkContact.getString(sharkContact.getColumnIndex("friend"));
            friends.add(fallbackFriend);
            callerDetails.setFriends(friends);

            // The total is stored as text and parsed only when present; otherwise it stays 0.
            if (!TextUtils.isEmpty(sharkContact.getString(sharkContact.getColumnIndex("totalFriends"))))
                callerDetails.setTotalFriends(Integer.valueOf(sharkContact.getString(sharkContact.getColumnIndex("totalFriends"))));

            sharkContact.close();
            return callerDetails;
        } else {
            // The cursor is closed on both paths before returning or calling the network.
            if (sharkContact != null) sharkContact.close();
            // The request sends device identifiers and the token from preferences plus the number
            // wrapped by buildNumbersJson; a missing preference is sent as "".
            pendingCall = ((MyApplication) getApplicationContext()).getApiService().getCommonFriendsByNumber(
                    prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""),
                    "getmutualfriendsbynumbers",
                    buildNumbersJson(number),
                    "1.0.6",
                    prefs.getString(getString(R.string.pref_device_token), "")
            );

            // Enqueued asynchronously, so the caller receives null at once and shows the number
            // until the callback rebinds.
            pendingCall.enqueue(callback);

        }
        return null;
    }

    /**
     * Wraps one number in the request body, for example "+15550100" gives
     * {"numbers":["+15550100"]}.
     */
    private String buildNumbersJson(String number) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(number);
        try {
            jsonObject.put("numbers", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Retrofit on Android delivers these callbacks on the main thread, which lets them update
     * views directly. Every path ends in bindCallerDetails, and each unsuccessful or empty result
     * binds the number-only card.
     */
    private final Callback<ContactResponse2> callback = new Callback<ContactResponse2>() {
        @Override
        public void onResponse(Call<ContactResponse2> call, Response<ContactResponse2> response) {

            if (context == null) return;
            ContactResponse2 contactResponse = response.body();

            if (response.isSuccessful() && contactResponse != null) {
                // Only a result flag of exactly "1" counts as success; any other value, including
                // an empty one, shows the number only.
                if (!TextUtils.isEmpty(contactResponse.getResultFlag()) && contactResponse.getResultFlag().equals("1")) {

                    if ((contactResponse.getMessageData() != null) && contactResponse.getMessageData().getContacts().size() > 0) {

                        ContactResponse2.ContactCardData contactFromServer = contactResponse.getMessageData().getContacts().get(0);
                        // A contact with no parentCardId and a friend count that is absent or at
                        // most 0 shows only the number. Example: parentCardId "" with totalFriends
                        // "2" still builds a card, whose name line shows the number and whose
                        // mutual line reads "Friends with …" or "2 " plus the mutual_connections
                        // string.
                        if (TextUtils.isEmpty(contactFromServer.getParentCardId()) && (TextUtils.isEmpty(contactFromServer.getTotalFriends()) || Integer.parseInt(contactFromServer.getTotalFriends()) <= 0)) {
                            /*Don't show card only number*/
                            bindCallerDetails(null, callerNumber, callState);
                        } else {
                            CallerDetails callerDetails = new CallerDetails();
                            callerDetails.setLastName(contactFromServer.getLastName());
                            callerDetails.setSalutation(contactFromServer.getSalutation());
                            // The server's name field becomes the first name; the display name,
                            // title-cased, fills the native-name line, and the prefix text fills
                            // the maybe-name line under it.
                            callerDetails.setFirstName(contactFromServer.getName());
                            callerDetails.setParentCardId(contactFromServer.getParentCardId());
                            callerDetails.setCardId(contactFromServer.getId());
                            callerDetails.setPictureUrl(contactFromServer.getPictureUrl());
                            callerDetails.setCompanyName(contactFromServer.getCompanyName());
                            callerDetails.setFriends(contactFromServer.getFriends());
                            // Server contacts serve as the fallback friend list used when the card
                            // friend list is empty.
                            callerDetails.setFallbackFriends(contactFromServer.getContacts());
                            callerDetails.setTotalFriends(!TextUtils.isEmpty(contactFromServer.getTotalFriends()) ? Integer.parseInt(contactFromServer.getTotalFriends()) : 0);
                            callerDetails.setNativeName(AppUtils.toTitleCase(contactFromServer.getDisplayName()));
                            callerDetails.setMaybeName(contactFromServer.getPrefixText());
                            callerDetails.setNumber(callerNumber);
                            callerDetails.setLocal(false);
                            callerDetails.setSpam(false);

                            bindCallerDetails(callerDetails, callerNumber, callState);
                        }

                    } else {
                        bindCallerDetails(null, callerNumber, callState);
                    }

                } else {
                    bindCallerDetails(null, callerNumber, callState);
                }

            } else {
                bindCallerDetails(null, callerNumber, callState);
            }
        }

        @Override
        public void onFailure(Call<ContactResponse2> call, Throwable t) {

            // A failed lookup still replaces the card with the number-only layout, the same as an
            // unsuccessful response.
            Log.e("CallerPopupApp","onFailure: ");
            if (context == null) return;
            bindCallerDetails(null, callerNumber, callState);
        }
    };

    /**
     * A mutable holder filled either from the local cursor or from the server response. String
     * fields start as "" but setters may store null from either source, so readers test with
     * TextUtils.isEmpty.
     */
    private class CallerDetails {


        private String firstName = "";
        private String lastName = "";
        private String salutation = "";
        private String nativeName = "";
        private String number = "";
        private String companyName = "";
        private String pictureUrl = "";
        private String alternateName = "";
        private String parentCardId = "";
        /**
         * Read directly by bindCallerDetails through buildMutualText, which uses the first entry
         * of this list before trying fallbackFriends.
         */
        private List<String> friends = new ArrayList<>();
        private List<String> fallbackFriends = new ArrayList<>();
        /**
         * Count of mutual friends; buildMutualText subtracts one for the friend it names.
         */
        private int totalFriends = 0;
        private String cardId;
        private boolean spam;
        private boolean local;
        private String maybeName = "";

        void setCardId (String cardId) {this.cardId = cardId;}

        void setSpam (boolean spam) {this.spam = spam;}

        void setLocal (boolean local) {this.local = local;}

        String getFirstName() {
            return firstName;
        }

        void setFirstName(String firstName) {
            this.firstName = firstName;
        }


        String getLastName() {
            return lastName;
        }

        void setLastName(String lastName) {
            this.lastName = lastName;
        }

        String getSalutation() {
            return salutation;
        }

        void setSalutation(String salutation) {
            this.salutation = salutation;
        }

        String getNativeName() {
            return nativeName;
        }

        void setNativeName(String nativeName) {
            this.nativeName = nativeName;
        }

        String getNumber() {
            return number;
        }

        void setNumber(String number) {
            this.number = number;
        }

        String getCompanyName() {
            return companyName;
        }

        void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        String getPictureUrl() {
            return pictureUrl;
        }

        void setPictureUrl(String pictureUrl) {
            this.pictureUrl = pictureUrl;
        }

        String getParentCardId() {
            return parentCardId;
        }

        void setParentCardId(String parentCardId) {
            this.parentCardId = parentCardId;
        }

        void setFriends(List<String> friends) {
            this.friends = friends;
        }

        void setFallbackFriends (List<String> fallbackFriends) {this.fallbackFriends = fallbackFriends;}

        int getTotalFriends () {return totalFriends;}

        void setTotalFriends (int totalFriends) {this.totalFriends = totalFriends;}

        String getMaybeName() {return maybeName;}

        void setMaybeName(String maybeName) {this.maybeName = maybeName;}
    }
}
