package com.lorraren.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.carddetails.CardDao;
import com.lorraren.nativecard.NativeCardStore;
import com.lorraren.pojo.FriendsResponse;
import com.lorraren.pojo.OptionItem;
import com.lorraren.pojo.PojoConfigurations;
import com.lorraren.pojo.PojoUserDeviceProfile;
import com.lorraren.pojo.StatusRecord;
import com.lorraren.pojo.SuggestedAmountResponse;
import com.lorraren.pojo.UserRegistrationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.widget.ProgressBar;
import com.lorraren.blocklist.BlockListManager;
import com.lorraren.callbacks.ActionCallback;
import com.lorraren.callbacks.ActionCallback3;
import com.lorraren.callbacks.FavouriteCallback;
import com.lorraren.callbacks.FollowCallback;
import com.lorraren.callbacks.RevokeRequestCallback;
import com.lorraren.callbacks.SendRequestCallback;
import com.lorraren.carddetails.ActivityCardDetail;
import com.lorraren.database.ContactDao;
import com.lorraren.favourite.FavouriteStore;
import com.lorraren.followingsfollowers.FollowingDao;
import com.lorraren.groups.TagManager;
import com.lorraren.groups.corporatecard.CorporateGroupStore;
import com.lorraren.listeners.BlockResultCallback;
import com.lorraren.listeners.CardActionListener;
import com.lorraren.listeners.DeleteCardListener;
import com.lorraren.mutualfriend.MutualFriendDb;
import com.lorraren.networkinterface.RetrofitInterface;
import com.lorraren.pojo.AddressResponse;
import com.lorraren.pojo.CardListResponse2;
import com.lorraren.pojo.CardTagsResponse;
import com.lorraren.pojo.CardsResponse;
import com.lorraren.pojo.ContactResponse2;
import com.lorraren.pojo.Following;
import com.lorraren.pojo.MessageCardsResponse;
import com.lorraren.pojo.MessageOnlyResponse;
import com.lorraren.pojo.MessageResponse2;
import com.lorraren.pojo.MessageResponse3;
import com.lorraren.pojo.NestedCardsResponse;
import com.lorraren.pojo.ParentCardResponse;
import com.lorraren.pojo.PojoCorporateGroupData;
import com.lorraren.pojo.ResultWithError;
import com.lorraren.pojo.StatusMessageResponse3;
import com.lorraren.pojo.SyncResponse2;
import com.lorraren.pojo.TagsResponse;
import com.lorraren.pojo.TagsResponse2;
import com.lorraren.pojo.TagsWrapper;
import java.util.HashSet;
import java.util.Set;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Helpers shared by the screens: messages and dialogs, keyboard, text, dates and HTML, input
 * filters and validation, calls and messaging, stored preferences, device details, the rows of
 * the card detail pages, and the members that talk to the server or the database (at the end).
 */
public class AppUtils {

    /** HTML colour of a salutation shown as a label in front of a name. */
    private static final String LABEL_BLUE = "#1B75BB";
    private static final String MISSED_CALL_RED = "#E53935";
    private static final String[] ADDRESS_COLUMNS = {"buildingNameNumber", "landMark", "street", "area",
            "city", "state", "country", "pincode"};
    /** Date forms the server and the database hold, tried in this order. */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd-MM-yyyy"};
    /** Suggested LorraRens shown on one page of the suggestion pager. */
    private static final int SUGGESTIONS_PER_PAGE = 4;

    // ==================== Input filters ====================

    /** Names of people, companies and offices: letters, digits, spaces and . , & ' - ( ). */
    public static final InputFilter symbolTextFilter = charFilter("[\\p{L}\\p{N}\\s.,&'()\\-]");
    /** Search boxes and tags: letters, digits, spaces and . @ + _ ' -. */
    public static final InputFilter symbolTextFilterAlt = charFilter("[\\p{L}\\p{N}\\s.@+_'\\-]");
    /** Addresses: letters, digits, spaces and . , # / & ' ( ) : ; -. */
    public static final InputFilter symbolTextFilterExtra = charFilter("[\\p{L}\\p{N}\\s.,#/&'():;\\-]");
    /** Parts of a person's name: letters, spaces, dots and apostrophes. */
    public static final InputFilter nameFilter = charFilter("[\\p{L}\\s.']");
    /** Joined full names and address lines: letters, digits, spaces and . , # / ' ( ) -. */
    public static final InputFilter addressFilter = charFilter("[\\p{L}\\p{N}\\s.,#/'()\\-]");
    /** Company names and job titles: letters, digits, spaces and . , & ' ( ) / @ + -. */
    public static final InputFilter companyNameFilter = charFilter("[\\p{L}\\p{N}\\s.,&'()/@+\\-]");
    /** Hashtags: letters, digits, # and _. */
    public static final InputFilter hashtagFilter = charFilter("[\\p{L}\\p{N}#_]");
    /** Everything but "~", which starts a LorraRen. */
    public static final InputFilter tildeFilter = charFilter("[^~]");
    /** E-mail addresses: ASCII letters, digits and @ . _ + -. */
    public static final InputFilter usernameFilter = charFilter("[A-Za-z0-9@._+\\-]");
    /** Characters a URL may hold. */
    public static final InputFilter urlCharsFilter = charFilter("[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]");
    /** Phone numbers: digits, +, -, brackets and spaces. */
    public static final InputFilter phoneCharsFilter = charFilter("[0-9+\\-() ]");
    /** Everything but angle brackets. */
    public static final InputFilter noAngleBracketsFilter = charFilter("[^<>]");

    /** Keeps only the typed characters that match the one-character pattern. */
    private static InputFilter charFilter(String allowed) {
        final Pattern pattern = Pattern.compile(allowed);
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (pattern.matcher(String.valueOf(c)).matches()) {
                        kept.append(c);
                    }
                }
                // null keeps the source as typed
                return kept.length() == end - start ? null : kept.toString();
            }
        };
    }

    /** Replaces the field's length limit and keeps its other filters. */
    public static void setMaxLength(EditText editText, int maxLength) {
        List<InputFilter> filters = new ArrayList<>();
        for (InputFilter filter : editText.getFilters()) {
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters.add(filter);
            }
        }
        filters.add(new InputFilter.LengthFilter(maxLength));
        editText.setFilters(filters.toArray(new InputFilter[0]));
    }

    // ==================== Messages and dialogs ====================

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackBar(AppCompatActivity activity, String message) {
        showSnackBar(activity, message, false);
    }

    /**
     * With timedByLength the message stays 2000 ms up to 40 characters and 50 ms a character
     * beyond, e.g. 100 characters stay 5000 ms; otherwise it stays the long default.
     */
    public static void showSnackBar(AppCompatActivity activity, String message, boolean timedByLength) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        if (timedByLength) {
            snackbar.setDuration(message.length() > 40 ? message.length() * 2000 / 40 : 2000);
        }
        snackbar.show();
    }

    /** A message with one OK button. */
    public static void showEmailSentDialog(Context context, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_email_sent);
        TextView titleText = (TextView) dialog.findViewById(R.id.textview_title);
        titleText.setText(context.getString(R.string.title_verification_email_new));
        TextView messageText = (TextView) dialog.findViewById(R.id.textview_email_message);
        messageText.setText(message);
        dialog.findViewById(R.id.button_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Bottom sheet message or confirmation. firstText's button answers firstListener and
     * secondText's button secondListener; oneButton shows only the first. The dialog can be
     * cancelled and closes after either button.
     */
    public static void showDialog(AppCompatActivity activity, String title, String message, boolean showButtons,
                                  boolean oneButton, String firstText, String secondText,
                                  DialogHelper.DialogCallback firstListener, DialogHelper.ButtonClickListener secondListener,
                                  BottomDeleteDialog.DialogDismissListener dismissListener) {
        showDialog(activity, title, message, showButtons, oneButton, firstText, secondText, firstListener,
                secondListener, dismissListener, true, true);
    }

    public static void showDialog(AppCompatActivity activity, String title, String message, boolean showButtons,
                                  boolean oneButton, String firstText, String secondText,
                                  DialogHelper.DialogCallback firstListener, DialogHelper.ButtonClickListener secondListener,
                                  BottomDeleteDialog.DialogDismissListener dismissListener, boolean cancelable) {
        showDialog(activity, title, message, showButtons, oneButton, firstText, secondText, firstListener,
                secondListener, dismissListener, cancelable, true);
    }

    /** dismissable false leaves closing the dialog to the listeners. */
    public static void showDialog(AppCompatActivity activity, String title, String message, boolean showButtons,
                                  boolean oneButton, String firstText, String secondText,
                                  DialogHelper.DialogCallback firstListener, DialogHelper.ButtonClickListener secondListener,
                                  BottomDeleteDialog.DialogDismissListener dismissListener, boolean cancelable,
                                  boolean dismissable) {
        showBottomDialog(activity, title, message, showButtons, oneButton, false, false, firstText, secondText,
                firstButton(firstListener), secondButton(secondListener), cancelable, dismissable);
    }

    /** autoClose hides the buttons and closes the dialog after the message's reading time. */
    public static void showDialog(AppCompatActivity activity, String title, String message, boolean showButtons,
                                  boolean oneButton, boolean autoClose, String firstText, String secondText,
                                  DialogHelper.DialogCallback firstListener, DialogHelper.ButtonClickListener secondListener,
                                  BottomDeleteDialog.DialogDismissListener dismissListener) {
        showBottomDialog(activity, title, message, showButtons, oneButton, autoClose, false, firstText, secondText,
                firstButton(firstListener), secondButton(secondListener), true, true);
    }

    /** With checkBox the second listener also gets the dialog's check box. */
    public static void showDialog(AppCompatActivity activity, String title, String message, boolean showButtons,
                                  boolean oneButton, String firstText, String secondText, boolean checkBox,
                                  BottomDeleteDialog.YesButtonListener firstListener,
                                  BottomDeleteDialog.NoButtonListener secondListener,
                                  BottomDeleteDialog.DialogDismissListener dismissListener, boolean cancelable,
                                  boolean dismissable) {
        showBottomDialog(activity, title, message, showButtons, oneButton, false, checkBox, firstText, secondText,
                firstListener, secondListener, cancelable, dismissable);
    }

    private static void showBottomDialog(AppCompatActivity activity, String title, String message, boolean showButtons,
                                         boolean oneButton, boolean autoClose, boolean checkBox, String firstText,
                                         String secondText, BottomDeleteDialog.YesButtonListener firstListener,
                                         BottomDeleteDialog.NoButtonListener secondListener, boolean cancelable,
                                         boolean dismissable) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putString("yesString", firstText);
        arguments.putString("noString", secondText);
        arguments.putBoolean("isButton", showButtons);
        arguments.putBoolean("isTwo", !oneButton);
        arguments.putBoolean("autoClose", autoClose);
        arguments.putBoolean("isCheckBox", checkBox);
        arguments.putBoolean("isCancelable", cancelable);
        arguments.putBoolean("isDismissed", dismissable);
        BottomDeleteDialog dialog = new BottomDeleteDialog();
        dialog.setArguments(arguments);
        dialog.setYesListener(firstListener);
        dialog.setNoListener(secondListener);
        dialog.show(activity.getSupportFragmentManager(), BottomDeleteDialog.class.getSimpleName());
    }

    private static BottomDeleteDialog.YesButtonListener firstButton(final DialogHelper.DialogCallback listener) {
        if (listener == null) {
            return null;
        }
        return new BottomDeleteDialog.YesButtonListener() {
            @Override
            public void onYesClick(Dialog dialog) {
                listener.onClick(dialog);
            }
        };
    }

    private static BottomDeleteDialog.NoButtonListener secondButton(final DialogHelper.ButtonClickListener listener) {
        if (listener == null) {
            return null;
        }
        return new BottomDeleteDialog.NoButtonListener() {
            @Override
            public void onNoClick(Dialog dialog, CheckBox deleteCheckbox) {
                listener.onClick(dialog);
            }
        };
    }

    /** Shows the text under the anchor and dims the screen behind it until it closes. */
    public static void showTooltip(Activity activity, View anchor, final View dimBackground, String text) {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.popup_information, null);
        ((TextView) popupView.findViewById(R.id.textview_popup_information)).setText(text);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        showDimmed(popupWindow, anchor, dimBackground);
    }

    private static void showDimmed(PopupWindow popupWindow, View anchor, final View dimBackground) {
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        if (dimBackground != null) {
            dimBackground.setVisibility(View.VISIBLE);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dimBackground.setVisibility(View.GONE);
                }
            });
        }
        popupWindow.showAsDropDown(anchor);
    }

    /** Opens the screen that tells the user their card was reported as junk. */
    public static void showJunkWarning(Activity activity, String junkedCardId) {
        if (!TextUtils.isEmpty(junkedCardId)) {
            activity.startActivity(new Intent().setClassName(activity, "com.lorraren.activities.ActivityMarkedAsJunk"));
        }
    }

    /** Status-bar notification that opens the card's detail page. */
    public static void showCardNotification(Context context, String message, String from, String cardId,
                                            String parentCardId) {
        Intent intent = new Intent().setClassName(context, "com.lorraren.carddetails.ActivityCardDetail")
                .putExtra("FromFragmentToDetail", from)
                .putExtra("CardId", cardId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(parentCardId)) {
            intent.putExtra("ParentCardId", parentCardId);
        }
        int notificationId = new Random().nextInt(8999) + 1000;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = context.getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            manager.notify(notificationId, builder.build());
        }
    }

    /** Ignores touches on the activity's window while busy. */
    public static void setBusyState(Activity activity, boolean busy) {
        if (busy) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public static void finishActivityDelayed(final Context context, int delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Activity) context).finish();
            }
        }, delayMillis);
    }

    public static int dpToPixels(double dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp,
                context.getResources().getDisplayMetrics());
    }

    // ==================== Keyboard ====================

    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            focused = new View(activity);
        }
        if (manager != null) {
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /** Shows a hidden keyboard and hides a shown one. */
    public static void toggleKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    // ==================== Text ====================

    /** Upper-cases the first letter of each word and lower-cases the rest: "rAVI shah" gives "Ravi Shah". */
    public static String toTitleCase(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder titled = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                titled.append(c);
            } else if (wordStart) {
                titled.append(Character.toUpperCase(c));
                wordStart = false;
            } else {
                titled.append(Character.toLowerCase(c));
            }
        }
        return titled.toString();
    }

    /**
     * Splits a full name as the name field joins it, "Ann B Lee (Jr)": GivenName, MiddleName (all
     * words between the first and the last), FamilyName and Suffix (in brackets at the end). Parts
     * that are missing are "".
     */
    public static HashMap<String, String> splitName(String fullName) {
        HashMap<String, String> parts = new HashMap<>();
        parts.put("GivenName", "");
        parts.put("MiddleName", "");
        parts.put("FamilyName", "");
        parts.put("Suffix", "");
        String rest = fullName == null ? "" : fullName.trim();
        Matcher suffix = Pattern.compile("^(.*)\\(([^()]*)\\)$").matcher(rest);
        if (suffix.matches()) {
            parts.put("Suffix", suffix.group(2).trim());
            rest = suffix.group(1).trim();
        }
        if (rest.isEmpty()) {
            return parts;
        }
        String[] words = rest.split("\\s+");
        parts.put("GivenName", words[0]);
        if (words.length > 1) {
            parts.put("FamilyName", words[words.length - 1]);
            parts.put("MiddleName", TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
        }
        return parts;
    }

    /** Runs of white space become one space: "Sales   Head " gives "Sales Head". */
    public static String collapseSpaces(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    public static String removeSpaces(String text) {
        return text.replaceAll("\\s+", "");
    }

    public static String stripPrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /** The value as a quoted SQL literal, apostrophes doubled: O'Neil gives 'O''Neil'. */
    public static String escapeSql(String value) {
        return DatabaseUtils.sqlEscapeString(value);
    }

    /** The part of an e-mail address after its "@", or null without one. */
    public static String getDomainName(String email) {
        int at = email.lastIndexOf('@');
        return at < 0 ? null : email.substring(at + 1).trim();
    }

    /** The non-empty address columns of the cursor's row, joined by ", ". */
    public static String readAddress(Cursor cursor) {
        StringBuilder address = new StringBuilder();
        for (String column : ADDRESS_COLUMNS) {
            String part = columnText(cursor, column);
            if (!TextUtils.isEmpty(part.trim())) {
                if (address.length() > 0) {
                    address.append(", ");
                }
                address.append(part.trim());
            }
        }
        return address.toString();
    }

    private static String columnText(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    /** The suggestions of one pager page (1 for the first) as options: title LorraRen, subtitle amount. */
    public static List<OptionItem> chunkItems(List<SuggestedAmountResponse.LorraRenAmount> amounts, int page) {
        List<OptionItem> options = new ArrayList<>();
        int start = (page - 1) * SUGGESTIONS_PER_PAGE;
        for (int i = start; i < amounts.size() && i < start + SUGGESTIONS_PER_PAGE; i++) {
            OptionItem option = new OptionItem();
            option.setTitle(amounts.get(i).getLorraRen());
            option.setSubtitle(amounts.get(i).getAmount());
            // the first suggestion starts out selected
            option.setChecked(i == 0);
            options.add(option);
        }
        return options;
    }

    // ==================== HTML ====================

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /** Salutation as a blue label, then the name: htmlLabelBlue("Dr", "Asha", "Rao"). Empty parts are left out. */
    public static String htmlLabelBlue(String salutation, String firstName, String lastName) {
        return joinWords(labelHtml(salutation), joinWords(firstName, lastName));
    }

    /** As htmlLabelBlue, with the name in red for a missed call. */
    public static String buildMissedCallNameHtml(String salutation, String firstName, String lastName) {
        String name = joinWords(firstName, lastName);
        return joinWords(labelHtml(salutation), name.isEmpty() ? "" : "<font color='" + MISSED_CALL_RED + "'>" + name + "</font>");
    }

    /**
     * A name that starts with its salutation, "Dr Asha Rao", with the salutation as a blue label.
     * A name that starts with a space has no salutation and stays as it is.
     */
    public static String formatDomainHtml(String fullName) {
        int space = fullName.indexOf(' ');
        if (space <= 0) {
            return fullName.trim();
        }
        return htmlLabelBlue(fullName.substring(0, space), fullName.substring(space + 1).trim(), "");
    }

    /** Bold search matches (the snippet marks them with b tags) also in the label colour. */
    public static String highlightBold(String snippet) {
        if (snippet == null) {
            return "";
        }
        return snippet.replace("<b>", "<b><font color='" + LABEL_BLUE + "'>").replace("</b>", "</font></b>");
    }

    public static String formatSavedContactName(String name) {
        return "<font color='#000000'>" + name + "</font>";
    }

    /** Contacts not saved in the app are shown in grey. */
    public static String formatUnsavedContactName(String name) {
        return "<font color='#757575'>" + name + "</font>";
    }

    public static Spanned grayHtml(Context context, String text) {
        return colouredHtml(context, R.color.colorHomeGray, text);
    }

    public static Spanned primaryHtml(Context context, String text) {
        return colouredHtml(context, R.color.colorPrimary, text);
    }

    private static Spanned colouredHtml(Context context, int colorRes, String text) {
        String color = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, colorRes));
        return fromHtml("<font color='" + color + "'>" + TextUtils.htmlEncode(text) + "</font>");
    }

    private static String labelHtml(String salutation) {
        return TextUtils.isEmpty(salutation) || salutation.trim().isEmpty() ? ""
                : "<font color='" + LABEL_BLUE + "'>" + salutation.trim() + "</font>";
    }

    private static String joinWords(String first, String second) {
        first = first == null ? "" : first.trim();
        second = second == null ? "" : second.trim();
        if (first.isEmpty() || second.isEmpty()) {
            return first + second;
        }
        return first + " " + second;
    }

    // ==================== Dates ====================

    /** Reads the date forms the server and the database hold, or epoch milliseconds; null if none fits. */
    private static Date parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        value = value.trim();
        if (value.matches("\\d{10,}")) {
            return new Date(Long.parseLong(value));
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /** The date in the given pattern; "" for no date, the text itself when it is no date. */
    private static String formatParsed(String value, String pattern) {
        Date date = parseDate(value);
        if (date == null) {
            return value == null ? "" : value;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** "15 Jun 1990". */
    public static String formatDate(String value) {
        return formatParsed(value, "dd MMM yyyy");
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date);
    }

    /** "15-06-1990". */
    public static String formatDateDMY(String value) {
        return formatParsed(value, "dd-MM-yyyy");
    }

    /** "15 Jun 1990 10:30 AM". */
    public static String formatDateTime(String value) {
        return formatParsed(value, "dd MMM yyyy hh:mm a");
    }

    /** "15 Jun". */
    public static String formatDayMonth(String value) {
        return formatParsed(value, "dd MMM");
    }

    public static String formatYear(String value) {
        return formatParsed(value, "yyyy");
    }

    /** "15th June 1990", "1st", "2nd", "3rd", "11th" ... */
    public static String formatDateOrdinal(String value) {
        Date date = parseDate(value);
        if (date == null) {
            return value == null ? "" : value;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String suffix = "th";
        if (day < 11 || day > 13) {
            switch (day % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
            }
        }
        return day + suffix + " " + new SimpleDateFormat("MMMM yyyy", Locale.US).format(date);
    }

    /** A call's day relative to today ("Today", "Yesterday", "Jun 15") and its time. */
    public static String formatCallDate(String value) {
        Date date = parseDate(value);
        if (date == null) {
            return value;
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS)
                + ", " + new SimpleDateFormat("hh:mm a", Locale.US).format(date);
    }

    /** "5 minutes ago", "2 days ago". */
    public static String prettyTimeAgo(String value) {
        Date date = parseDate(value);
        return date == null ? (value == null ? "" : value) : prettyTimeAgo(date);
    }

    public static String prettyTimeAgo(Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** "2024-06-15T10:30:00.000Z". */
    public static String toIsoUtc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static long getYesterdayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTimeInMillis();
    }

    // ==================== Validation ====================

    public static boolean isNotValidEmail(String email) {
        return TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isPhoneNumber(String value) {
        return !TextUtils.isEmpty(value) && Patterns.PHONE.matcher(value.trim()).matches();
    }

    /** Ten digits starting 6 to 9, optionally after +91: "+91 98765 43210". */
    public static boolean isValidMobileNumber(String number) {
        String digits = number.replaceAll("[^0-9+]", "");
        if (digits.startsWith("+91")) {
            digits = digits.substring(3);
        }
        return digits.matches("[6-9][0-9]{9}");
    }

    /** A web address, or a http(s) URL Java can read. */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (Patterns.WEB_URL.matcher(url).matches()) {
            return true;
        }
        if (URLUtil.isNetworkUrl(url)) {
            try {
                new URL(url);
                return true;
            } catch (Exception e) {
                Logger.logError(AppUtils.class.getSimpleName() + " isValidUrl", e.toString());
            }
        }
        return false;
    }

    /** True when the two share a run of at least ten characters, the length of a mobile number. */
    public static boolean hasLongSubstring(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        for (int start = 0; start + 10 <= first.length(); start++) {
            if (second.contains(first.substring(start, start + 10))) {
                return true;
            }
        }
        return false;
    }

    // ==================== Calls, messages and sharing ====================

    /** Places the call (CALL_PHONE must be granted) and marks it as started from the app. */
    public static void callNumber(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.replace("#", Uri.encode("#"))));
        startActivity(context, intent);
        prefs(context).edit().putBoolean(context.getString(R.string.pref_is_from_lorraren), true).apply();
    }

    /** Opens the dialer with the number typed in. */
    public static void dialNumber(Context context, String number) {
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replace("#", Uri.encode("#")))));
    }

    public static void sendSms(Context context, String number, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", message);
        startActivity(context, intent);
    }

    public static void sendEmail(Context context, String[] recipients, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(context, intent);
    }

    /** Opens a chat with the number in the messenger app packageName ("" lets the user pick). */
    public static void messageViaWhatsApp(Context context, String number, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone="
                + normalizePhoneNumber(number).replace("+", "")));
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        startActivity(context, intent);
    }

    /** Opens a WhatsApp chat with the number and the message typed in. */
    public static void inviteViaWhatsApp(Context context, String number, String message) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone="
                + normalizePhoneNumber(number).replace("+", "") + "&text=" + Uri.encode(message)));
        intent.setPackage("com.whatsapp");
        startActivity(context, intent);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void shareReferralCode(Context context, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(context, Intent.createChooser(intent, null));
    }

    /** Opens the device's new-contact screen filled with the name, number and e-mail of the row. */
    public static void addContactFromCursor(Context context, Cursor cursor, int position) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        String name = columnText(cursor, "name");
        if (TextUtils.isEmpty(name)) {
            name = columnText(cursor, "firstname");
        }
        name = joinWords(joinWords(columnText(cursor, "salutation"), name), columnText(cursor, "lastname"));
        if (TextUtils.isEmpty(name)) {
            name = columnText(cursor, "nativeName");
        }
        String number = columnText(cursor, "callingnumber");
        if (TextUtils.isEmpty(number)) {
            number = columnText(cursor, "number");
        }
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, toTitleCase(name));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, columnText(cursor, "email"));
        startActivity(context, intent);
    }

    /**
     * Shares the card as a vCard: name, company, title, its numbers, landline, e-mails, addresses
     * and website. The cursor stands on the card's row.
     */
    public static void shareContactAsVcard(Context context, Cursor cardCursor) {
        String cardId = columnText(cardCursor, "cardid");
        String fullName = joinWords(joinWords(joinWords(columnText(cardCursor, "salutation"), columnText(cardCursor, "name")),
                joinWords(columnText(cardCursor, "middlename"), columnText(cardCursor, "lastname"))),
                columnText(cardCursor, "suffix"));
        StringBuilder vcard = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
        vcard.append("N:").append(toTitleCase(columnText(cardCursor, "lastname"))).append(';')
                .append(toTitleCase(columnText(cardCursor, "name"))).append(';')
                .append(toTitleCase(columnText(cardCursor, "middlename"))).append(';')
                .append(toTitleCase(columnText(cardCursor, "salutation"))).append(';')
                .append(columnText(cardCursor, "suffix")).append('\n');
        vcard.append("FN:").append(toTitleCase(fullName)).append('\n');
        appendVcardLine(vcard, "ORG:", columnText(cardCursor, "companyname"));
        appendVcardLine(vcard, "TITLE:", columnText(cardCursor, "designation"));
        Cursor numbers = CardDao.getInstance().getNumbersCursor(cardId, "");
        if (numbers != null) {
            while (numbers.moveToNext()) {
                appendVcardLine(vcard, "TEL;TYPE=" + columnText(numbers, "numbertyoe").toUpperCase(Locale.US) + ":",
                        columnText(numbers, "number"));
            }
            numbers.close();
        }
        for (String landline : columnText(cardCursor, "landlineNumber").split(",")) {
            appendVcardLine(vcard, "TEL;TYPE=WORK:", landline.trim());
        }
        Cursor emails = CardDao.getInstance().getEmailCursor(cardId, "");
        if (emails != null) {
            while (emails.moveToNext()) {
                appendVcardLine(vcard, "EMAIL;TYPE=" + columnText(emails, "emailType").toUpperCase(Locale.US) + ":",
                        columnText(emails, "email"));
            }
            emails.close();
        }
        Cursor addresses = CardDao.getInstance().getAddressCursor(cardId, "");
        if (addresses != null) {
            while (addresses.moveToNext()) {
                appendVcardLine(vcard, "ADR;TYPE=" + columnText(addresses, "addressType").toUpperCase(Locale.US) + ":;;",
                        toTitleCase(joinWords(columnText(addresses, "buildingNameNumber"), columnText(addresses, "street")))
                                + ";" + toTitleCase(columnText(addresses, "city")) + ";" + toTitleCase(columnText(addresses, "state"))
                                + ";" + columnText(addresses, "pincode") + ";" + toTitleCase(columnText(addresses, "country")));
            }
            addresses.close();
        }
        appendVcardLine(vcard, "URL:", columnText(cardCursor, "website"));
        vcard.append("END:VCARD\n");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/x-vcard");
        intent.putExtra(Intent.EXTRA_SUBJECT, toTitleCase(fullName));
        intent.putExtra(Intent.EXTRA_TEXT, vcard.toString());
        startActivity(context, Intent.createChooser(intent, null));
    }

    private static void appendVcardLine(StringBuilder vcard, String field, String value) {
        if (!TextUtils.isEmpty(value.trim())) {
            vcard.append(field).append(value.trim()).append('\n');
        }
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError(AppUtils.class.getSimpleName() + " startActivity", e.toString());
        }
    }

    // ==================== Broadcasts ====================

    /** Tells the home lists (contacts, recent calls, favourites, header counts) to reload. */
    public static void sendRefreshBroadcasts(Context context) {
        sendBroadcast(context, R.string.broadcastRefreshList);
        sendBroadcast(context, R.string.broadcastRecentRefresh);
        sendBroadcast(context, R.string.broadcastLoadFavourite);
        sendBroadcast(context, R.string.broadcastRefreshHeaderListCount);
    }

    public static void sendBlockUnblockBroadcast(Context context) {
        sendBroadcast(context, R.string.broadcastBlockUnBlock);
    }

    public static void sendFollowingBroadcast(Context context) {
        sendBroadcast(context, R.string.broadcastFollowing);
    }

    public static void sendFollowerDataBroadcast(Context context) {
        sendBroadcast(context, R.string.broadcastFollowerData);
    }

    private static void sendBroadcast(Context context, int action) {
        ((MyApplication) context.getApplicationContext()).getBroadcastManager()
                .sendBroadcast(new Intent(context.getString(action)));
    }

    // ==================== Stored preferences ====================

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    /** The card called last; CallReceiver files the call under it and clears it. */
    public static void saveCallCardIds(Context context, String cardId, String parentCardId) {
        prefs(context).edit()
                .putString(context.getString(R.string.pref_call_cardid), cardId)
                .putString(context.getString(R.string.pref_call_parentcardid), parentCardId)
                .apply();
    }

    public static void saveCallOfficeIds(Context context, String officeId, String companyId) {
        prefs(context).edit()
                .putString(context.getString(R.string.pref_call_officeid), officeId)
                .putString(context.getString(R.string.pref_call_companydid), companyId)
                .apply();
    }

    public static void clearCallPrefs(Context context) {
        prefs(context).edit()
                .putString(context.getString(R.string.pref_call_cardid), "")
                .putString(context.getString(R.string.pref_call_parentcardid), "")
                .putString(context.getString(R.string.pref_call_officeid), "")
                .putString(context.getString(R.string.pref_call_companydid), "")
                .putBoolean(context.getString(R.string.pref_is_from_lorraren), false)
                .apply();
    }

    public static void saveConfigurations(Context context, PojoConfigurations configurations) {
        saveObject(context, R.string.pref_configurations, configurations);
    }

    /** The configurations saved last, or null before the first. */
    public static PojoConfigurations getConfigurations(Context context) {
        return readObject(context, R.string.pref_configurations, PojoConfigurations.class);
    }

    public static void saveUserRegistrationData(Context context, UserRegistrationData data) {
        saveObject(context, R.string.pref_user_registration_data, data);
    }

    /** What the registration screens saved so far; empty before the first save. */
    public static UserRegistrationData getUserRegistrationData(Context context) {
        UserRegistrationData data = readObject(context, R.string.pref_user_registration_data, UserRegistrationData.class);
        return data != null ? data : new UserRegistrationData();
    }

    public static void saveUserDeviceProfile(Context context, PojoUserDeviceProfile profile) {
        saveObject(context, R.string.pref_user_device_profile, profile);
    }

    /** The saved device profile; empty before the first save. */
    public static PojoUserDeviceProfile getUserDeviceProfile(Context context) {
        PojoUserDeviceProfile profile = readObject(context, R.string.pref_user_device_profile, PojoUserDeviceProfile.class);
        return profile != null ? profile : new PojoUserDeviceProfile();
    }

    /** The friends list stored for the registration screens, or null. */
    public static FriendsResponse getRegistrationFriendsList(Context context) {
        return readObject(context, R.string.pref_registration_friends, FriendsResponse.class);
    }

    private static void saveObject(Context context, int key, Object value) {
        prefs(context).edit().putString(context.getString(key), new Gson().toJson(value)).apply();
    }

    private static <T> T readObject(Context context, int key, Class<T> type) {
        String json = prefs(context).getString(context.getString(key), "");
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, type);
    }

    // ==================== Device ====================

    /** Account types whose contacts are not the user's own: this app's and the messengers'. */
    public static ArrayList<String> getSyncAccountTypes() {
        return new ArrayList<>(Arrays.asList("com.lorraren", "com.whatsapp", "org.telegram.messenger",
                "com.viber.voip", "com.skype.contacts.sync", "com.google.android.apps.tachyon"));
    }

    /**
     * International form with the Indian code as default: "098765 43210" and "9876543210" give
     * "+919876543210", "0044 20 7946 0000" gives "+442079460000".
     */
    public static String normalizePhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("[^0-9+]", "");
        boolean plus = digits.startsWith("+");
        digits = digits.replace("+", "");
        if (plus) {
            return "+" + digits;
        }
        if (digits.startsWith("00")) {
            return "+" + digits.substring(2);
        }
        if (digits.startsWith("0") && digits.length() == 11) {
            return "+91" + digits.substring(1);
        }
        if (digits.length() == 10) {
            return "+91" + digits;
        }
        if (digits.startsWith("91") && digits.length() == 12) {
            return "+" + digits;
        }
        return digits;
    }

    /**
     * Deletes from the device the contacts linked to a device-contact card (or, with
     * byParentCardId, to every device-contact card of a person).
     */
    public static void deleteNativeContacts(Context context, boolean byParentCardId, String cardId) {
        List<String> contactIds = byParentCardId ? NativeCardStore.getInstance().getContactIdsByParentCardId(cardId)
                : NativeCardStore.getInstance().getContactIdsByNativeCardId(cardId);
        for (String contactId : contactIds) {
            context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId});
        }
    }

    /** True when every permission is granted. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Opens the system setting that lets the app draw the caller popup over other apps. */
    public static void checkOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    /** The SIM in use: serial number, own number, operator and country; empty without READ_PHONE_STATE. */
    public static JSONArray getSimDetailsJson(Context context) {
        JSONArray sims = new JSONArray();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return sims;
        }
        JSONObject sim = new JSONObject();
        try {
            sim.put("operator", manager.getSimOperatorName());
            sim.put("countryiso", manager.getSimCountryIso());
            sim.put("simserialnumber", readSimValue(manager, true));
            sim.put("number", readSimValue(manager, false));
            sims.put(sim);
        } catch (JSONException e) {
            Logger.logError(AppUtils.class.getSimpleName() + " getSimDetailsJson", e.toString());
        }
        return sims;
    }

    /** Newer systems keep the serial and the number from apps; those read as "". */
    private static String readSimValue(TelephonyManager manager, boolean serial) {
        try {
            String value = serial ? manager.getSimSerialNumber() : manager.getLine1Number();
            return value == null ? "" : value;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The device's first non-loopback address, IPv4 or IPv6; "" without one. */
    public static String getIpAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return host;
                    }
                    if (!useIPv4 && !isIPv4) {
                        int zone = host.indexOf('%');
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(AppUtils.class.getSimpleName() + " getIpAddress", e.toString());
        }
        return "";
    }

    /** One of the numbers the server gave for missed-call verification, picked at random; "" without any. */
    public static String getRandomOtpNumber(Context context) {
        String numbers = prefs(context).getString(context.getString(R.string.pref_numbers_for_otp), "");
        try {
            JSONArray array = new JSONArray(numbers);
            if (array.length() > 0) {
                return array.getString(new Random().nextInt(array.length()));
            }
        } catch (JSONException e) {
            Logger.logError(AppUtils.class.getSimpleName() + " getRandomOtpNumber", e.toString());
        }
        return "";
    }

    // ==================== Card detail rows ====================

    /** A label and value row. */
    private static View detailRow(Context context, String label, CharSequence value) {
        View row = LayoutInflater.from(context).inflate(R.layout.item_inflate_sample_card_detail, null, false);
        ((TextView) row.findViewById(R.id.tvLabel)).setText(label);
        ((TextView) row.findViewById(R.id.tvValue)).setText(value);
        return row;
    }

    /** Rows of the user's own card and of a preview do nothing when tapped. */
    private static boolean isActionable(String from, boolean isMyCard) {
        return !isMyCard && !"CardPreview".equalsIgnoreCase(from);
    }

    public static View createEmailView(final Context context, Cursor cursor, String from, boolean isMyCard) {
        final String email = columnText(cursor, "email");
        String type = columnText(cursor, "emailType");
        View row = detailRow(context, TextUtils.isEmpty(type) ? context.getString(R.string.text_email) : toTitleCase(type), email);
        if (isActionable(from, isMyCard)) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmail(context, new String[]{email}, "", "");
                }
            });
        }
        return row;
    }

    /** An e-mail not verified yet, greyed. */
    public static View createUnverifiedEmailView(Context context, Cursor cursor, String from, boolean isMyCard) {
        String type = columnText(cursor, "emailType");
        return detailRow(context, TextUtils.isEmpty(type) ? context.getString(R.string.text_email) : toTitleCase(type),
                grayHtml(context, columnText(cursor, "email")));
    }

    /** A mobile number; tapping it offers call, SMS and WhatsApp with the person's name and photo. */
    public static View createMobilePhoneView(Context context, Cursor cursor, String name, ImageView photo,
                                             String from, boolean isMyCard, View dimBackground) {
        String number = columnText(cursor, "number");
        String type = columnText(cursor, "numbertyoe");
        View row = detailRow(context, TextUtils.isEmpty(type) ? context.getString(R.string.text_mobile_number) : toTitleCase(type), number);
        if (isActionable(from, isMyCard)) {
            setNumberOptions(context, row, number, name, photo, dimBackground, true);
        }
        return row;
    }

    /** A landline number, with its extension after a dialling pause: "+91221234567, 12". */
    public static View createLandlinePhoneView(Context context, String number, String name, ImageView photo,
                                               String from, boolean isMyCard, View dimBackground, String extension) {
        String dialled = TextUtils.isEmpty(extension) ? number : number + ", " + extension;
        View row = detailRow(context, context.getString(R.string.phone_type_main), dialled);
        if (isActionable(from, isMyCard)) {
            setNumberOptions(context, row, dialled.replace(" ", ""), name, photo, dimBackground, false);
        }
        return row;
    }

    /** A number not verified yet, greyed. */
    public static View createUnverifiedPhoneView(Context context, Cursor cursor, String name, ImageView photo,
                                                 String from, boolean isMyCard, View dimBackground) {
        String type = columnText(cursor, "numbertyoe");
        return detailRow(context, TextUtils.isEmpty(type) ? context.getString(R.string.text_mobile_number) : toTitleCase(type),
                grayHtml(context, columnText(cursor, "number")));
    }

    private static void setNumberOptions(final Context context, View row, final String number, final String name,
                                         final ImageView photo, final View dimBackground, final boolean mobile) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                showNumberOptions(context, anchor, number, name, photo, dimBackground, mobile);
            }
        });
    }

    private static void showNumberOptions(final Context context, View anchor, final String number, String name,
                                          ImageView photo, View dimBackground, boolean mobile) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        int padding = dpToPixels(12, context);
        content.setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        if (photo != null && photo.getDrawable() != null) {
            Drawable.ConstantState state = photo.getDrawable().getConstantState();
            ImageView headerPhoto = new ImageView(context);
            headerPhoto.setImageDrawable(state != null ? state.newDrawable() : photo.getDrawable());
            headerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = dpToPixels(40, context);
            header.addView(headerPhoto, new LinearLayout.LayoutParams(size, size));
        }
        TextView title = new TextView(context);
        title.setText(TextUtils.isEmpty(name) ? number : toTitleCase(name) + "\n" + number);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(padding, 0, 0, 0);
        header.addView(title);
        content.addView(header);

        final PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        content.addView(numberOption(context, popupWindow, R.drawable.ic_vector_call,
                context.getString(R.string.text_call_number), new Runnable() {
                    @Override
                    public void run() {
                        dialNumber(context, number);
                    }
                }));
        if (mobile) {
            content.addView(numberOption(context, popupWindow, 0, context.getString(R.string.text_send_sms), new Runnable() {
                @Override
                public void run() {
                    sendSms(context, number, "");
                }
            }));
            if (isAppInstalled(context, "com.whatsapp")) {
                content.addView(numberOption(context, popupWindow, R.drawable.ic_vector_whatsapp,
                        context.getString(R.string.text_whatsapp), new Runnable() {
                            @Override
                            public void run() {
                                messageViaWhatsApp(context, number, "com.whatsapp");
                            }
                        }));
            }
        }
        content.addView(numberOption(context, popupWindow, 0, context.getString(android.R.string.copy), new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(number, number));
                }
            }
        }));
        showDimmed(popupWindow, anchor, dimBackground);
    }

    private static View numberOption(Context context, final PopupWindow popupWindow, int icon, String text,
                                     final Runnable action) {
        TextView option = new TextView(context);
        option.setText(text);
        option.setGravity(Gravity.CENTER_VERTICAL);
        option.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        option.setCompoundDrawablePadding(dpToPixels(12, context));
        int padding = dpToPixels(10, context);
        option.setPadding(0, padding, 0, padding);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                action.run();
            }
        });
        return option;
    }

    /** An address; with showMapLocation the place picked on the map follows. Tapping opens it in a map app. */
    public static View createAddressView(final Context context, Cursor cursor, boolean showMapLocation) {
        final String address = readAddress(cursor);
        final String geotag = columnText(cursor, "geotag");
        String type = columnText(cursor, "addressType");
        String mapLocation = columnText(cursor, "maplocation");
        String shown = toTitleCase(address);
        if (showMapLocation && !TextUtils.isEmpty(mapLocation)) {
            shown = shown + "\n" + mapLocation;
        }
        View row = detailRow(context, TextUtils.isEmpty(type) ? context.getString(R.string.text_address) : toTitleCase(type), shown);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(context, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=" + Uri.encode(TextUtils.isEmpty(geotag) ? address : geotag))));
            }
        });
        return row;
    }

    /** An address; the first of a card (withHeader) has the company and office names above it. */
    public static View createFullAddressView(Context context, Cursor cursor, String companyName, String officeName,
                                             boolean withHeader) {
        View row = createAddressView(context, cursor, false);
        if (!withHeader) {
            return row;
        }
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(context);
        header.setText(toTitleCase(TextUtils.isEmpty(officeName) ? companyName
                : TextUtils.isEmpty(companyName) ? officeName : companyName + " - " + officeName));
        header.setTypeface(Typeface.DEFAULT_BOLD);
        block.addView(header);
        block.addView(row);
        return block;
    }

    /** A custom field of the card: its label and value. */
    public static View createExtraFieldView(Context context, Cursor cursor) {
        return detailRow(context, toTitleCase(columnText(cursor, "label")), columnText(cursor, "value"));
    }

    /**
     * Adds an icon for each social link from the cursor's current row on; tapping one opens the
     * link, except on a card preview.
     */
    public static void showSocialLinks(final Context context, Cursor cursor, LinearLayout container, String from) {
        int size = dpToPixels(36, context);
        int margin = dpToPixels(8, context);
        do {
            String link = columnText(cursor, "socialLink").trim();
            if (TextUtils.isEmpty(link)) {
                continue;
            }
            final String url = link.startsWith("http") ? link : "http://" + link;
            ImageView icon = new ImageView(context);
            icon.setImageResource(socialIcon((columnText(cursor, "socialType") + " " + link).toLowerCase(Locale.US)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            if (!"CardPreview".equalsIgnoreCase(from)) {
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
            }
            container.addView(icon, params);
        } while (cursor.moveToNext());
    }

    private static int socialIcon(String typeAndLink) {
        if (typeAndLink.contains("facebook") || typeAndLink.contains("fb")) {
            return R.drawable.ic_vector_corporate_fb;
        } else if (typeAndLink.contains("twitter")) {
            return R.drawable.ic_vector_corporate_twitter;
        } else if (typeAndLink.contains("instagram")) {
            return R.drawable.ic_vector_corporate_instagram;
        } else if (typeAndLink.contains("linkedin")) {
            return R.drawable.ic_vector_corporate_linkedin;
        }
        return R.drawable.ic_vector_corporate_blog;
    }

    /** True when the scroll view's content is wider than the scroll view. */
    public static boolean canScrollHorizontally(HorizontalScrollView scrollView) {
        View content = scrollView.getChildAt(0);
        return content != null && content.getWidth()
                > scrollView.getWidth() - scrollView.getPaddingLeft() - scrollView.getPaddingRight();
    }

    /** One equal-width button of the deal page's bottom bar; its tag is the deal's text key for it. */
    public static View createBottomBarItem(Context context, StatusRecord record, Map<Integer, String> textKeys) {
        TextView item = new TextView(context);
        item.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        item.setId(record.getId());
        item.setTag(textKeys.get(record.getId()));
        item.setText(record.getText());
        item.setGravity(Gravity.CENTER);
        item.setTextColor(ContextCompat.getColor(context, R.color.white));
        item.setBackgroundColor(record.getColor());
        item.setEnabled(record.isEnabled());
        item.setAlpha(record.isEnabled() ? 1f : 0.5f);
        return item;
    }

    // ==================== Bitmaps ====================

    /** The largest centred circle of the bitmap, transparent around it. */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    // ---- server and database calls ----

    /**
     * Blocks ("blockcard") or unblocks ("unblockcard") a person's card on the server, by parent
     * card id. Only after the server's "1" is the local blocked table changed and the employee
     * counts of the person's companies recounted.
     */
    public void toggleBlock(final Activity activity, final String parentCardId, CardActionListener listener,
                            final String action, ProgressDialog progressDialog, ProgressBar progressBar) {
        serverAction(activity, action, serverJson("cardid", parentCardId), progressDialog, progressBar, listener, new Runnable() {
            @Override
            public void run() {
                if (action.equals("blockcard")) {
                    BlockListManager.getInstance().addBlocked(parentCardId);
                } else {
                    BlockListManager.getInstance().removeBlocked(parentCardId);
                }
                CorporateGroupStore.getInstance().updateCompaniesOfMember(parentCardId);
                serverBlockBroadcasts(activity);
            }
        });
    }

    /**
     * Blocks or unblocks a contact that has no card of its own, by number or by card id (callers
     * pass one and leave the other ""). Sends "blockcontact" or "unblockcontact"; on the server's
     * "1" the blocknative table follows. The seventh argument is "" at every caller and is not
     * sent.
     */
    public void blockOrUnblockContact(final Activity activity, final String number, final String cardId,
                                      final BlockResultCallback callback, ProgressDialog progressDialog,
                                      ProgressBar progressBar, String unused, final boolean block) {
        JSONObject data = new JSONObject();
        try {
            data.put("cardid", cardId);
            data.put("number", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverAction(activity, block ? "blockcontact" : "unblockcontact", data.toString(), progressDialog, progressBar,
                new CardActionListener() {
                    @Override
                    public void onSuccess(String message) {
                        callback.onSuccess(message);
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onFailure(message);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (block) {
                            BlockListManager.getInstance().blockContact(cardId, number);
                        } else {
                            BlockListManager.getInstance().unblockContact(cardId, number);
                        }
                        serverBlockBroadcasts(activity);
                    }
                });
    }

    /**
     * Sends an action about a contact (block, unblock, delete, report). The dialog or bar passed in is
     * shown here; the listener hides it. On the server's "1" the local change (if any) runs, then
     * the listener.
     */
    private static void serverAction(final Context context, String action, String data, ProgressDialog progressDialog,
                                     ProgressBar progressBar, final CardActionListener listener, final Runnable onAccepted) {
        if (progressDialog != null) progressDialog.show();
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        serverApi(context).setBlock(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                action, data, "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<MessageResponse3>() {
                    @Override
                    public void onResponse(Call<MessageResponse3> call, Response<MessageResponse3> response) {
                        MessageResponse3 body = response.body();
                        if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag())) {
                            if (onAccepted != null) onAccepted.run();
                            listener.onSuccess(body.getMessageData().getMessage());
                        } else if (body != null && body.getMessageData() != null) {
                            listener.onFailure(body.getMessageData().getMessage());
                        } else {
                            listener.onFailure(context.getString(R.string.message_something_wrong));
                        }
                    }

                    @Override
                    public void onFailure(Call<MessageResponse3> call, Throwable t) {
                        listener.onFailure(context.getString(R.string.message_something_wrong));
                    }
                });
    }

    /**
     * Removes a person from the user's contacts on the server ("deletecardfrommycontact"), telling
     * it whether a phone contact also exists for that person. The callers delete the local rows
     * in the listener's onSuccess.
     */
    public void deleteContact(Activity activity, String parentCardId, final DeleteCardListener listener,
                               ProgressDialog progressDialog, boolean hasNativeContact) {
        JSONObject data = new JSONObject();
        try {
            data.put("parentcardid", parentCardId);
            data.put("isnativecontact", hasNativeContact);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverAction(activity, "deletecardfrommycontact", data.toString(), progressDialog, null, new CardActionListener() {
            @Override
            public void onSuccess(String message) {
                listener.onSuccess(message);
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        }, null);
    }

    /**
     * Reports a card, or a number, as spam ("reportspam"); every spam and report-junk button calls
     * this. The server's answer is shown as a toast.
     */
    public static void reportSpam(final Context context, String cardIdOrNumber) {
        serverAction(context, "reportspam", serverJson("cardid", cardIdOrNumber), null, null, new CardActionListener() {
            @Override
            public void onSuccess(String message) {
                showToast(context, message);
            }

            @Override
            public void onFailure(String message) {
                showToast(context, message);
            }
        }, null);
    }

    /**
     * Fetches the contact rows of the given parent card ids ("getmycontactcarddetails") and stores
     * each in MyContacts with ismycontact set to isMyContact ("true" or "false"). The rows' block
     * and favourite flags are recomputed from the local tables as they are stored.
     */
    public static void syncMyContactCards(final Context context, Set<String> parentCardIds, final String isMyContact) {
        if (parentCardIds.size() == 0) return;
        JSONObject data = new JSONObject();
        try {
            data.put("cardid", new JSONArray(parentCardIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverApi(context).getLatestCardView(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getmycontactcarddetails", data.toString(), serverPref(context, R.string.pref_device_token), "1.0.6")
                .enqueue(new Callback<NestedCardsResponse>() {
                    @Override
                    public void onResponse(Call<NestedCardsResponse> call, Response<NestedCardsResponse> response) {
                        NestedCardsResponse body = response.body();
                        if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag())
                                && body.getMessageData() != null && body.getMessageData().getCards() != null) {
                            List<ParentCardResponse.CardLinkData> counts = new ArrayList<>();
                            for (CardListResponse2.CardSummary card : body.getMessageData().getCards()) {
                                card.setIsMyContact(isMyContact);
                                ContactDao.getInstance().saveContact(card);
                                ParentCardResponse.CardLinkData count = new ParentCardResponse().new CardLinkData();
                                count.setCommonFriends(card.getCommonFriends() + "");
                                count.setParentCardId(card.getParentCardId());
                                counts.add(count);
                            }
                            MutualFriendDb.getInstance().saveCommonCountsByParent(counts);
                            serverBroadcast(context, R.string.broadcastUpdateContacts);
                        }
                    }

                    @Override
                    public void onFailure(Call<NestedCardsResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Sends the favourite changes made offline (favFollowOffline rows with a parent card) as
     * "setfavourite" / "unsetfavourite"; each row is dropped once the server accepts it.
     */
    public static void syncFavourites(Context context) {
        for (Map.Entry<String, String> entry : CardDao.getInstance().getFavouriteOfflineMap().entrySet()) {
            String flag = entry.getValue().split("#")[0];
            serverSendQueued(context, entry.getKey(), flag.equals("1") ? "setfavourite" : "unsetfavourite", "isFavourite", flag);
        }
    }

    /**
     * Sends the follow changes made offline as "setfollowing" / "unsetfollowing"; each row is
     * dropped once the server accepts it.
     */
    public static void syncFollowing(Context context) {
        for (Map.Entry<String, String> entry : CardDao.getInstance().getFollowingOfflineMap().entrySet()) {
            String flag = entry.getValue().split("#")[0];
            serverSendQueued(context, entry.getKey(), flag.equals("1") ? "setfollowing" : "unsetfollowing", "isFollowing", flag);
        }
    }

    private static void serverSendQueued(Context context, final String cardId, String action, final String column, final String flag) {
        serverApi(context).setFavFollow(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                action, serverJson("cardid", cardId), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<ResultWithError>() {
                    @Override
                    public void onResponse(Call<ResultWithError> call, Response<ResultWithError> response) {
                        if (response.isSuccessful() && response.body() != null && "1".equals(response.body().getResultFlag())) {
                            MyApplication.getDatabase().db.delete("favFollowOffline", "cardid=? and " + column + "=?",
                                    new String[]{cardId, flag});
                        }
                    }

                    @Override
                    public void onFailure(Call<ResultWithError> call, Throwable t) {
                    }
                });
    }

    /**
     * Sends, in one "setunsetnativefavourite" request, the phone contacts favourited (like) or
     * unfavourited offline, by their numbers; the queued rows of that direction are cleared once
     * the server answers.
     */
    public static void setNativeFavourite(Context context, final boolean like) {
        JSONArray numbers = new JSONArray();
        try {
            for (String nativeCardId : CardDao.getInstance().getOfflineMapByFavourite(like).keySet()) {
                Cursor cursor = NativeCardStore.getInstance().queryNumbersByNativeCardId(nativeCardId);
                while (cursor != null && cursor.moveToNext()) {
                    JSONObject number = new JSONObject();
                    String value = cursor.getString(cursor.getColumnIndex("number"));
                    String contactId = cursor.getString(cursor.getColumnIndex("contactId"));
                    number.put("number", TextUtils.isEmpty(value) ? "" : value);
                    number.put("contactid", TextUtils.isEmpty(contactId) ? "" : contactId);
                    numbers.put(number);
                }
                if (cursor != null) cursor.close();
            }
            if (numbers.length() == 0) return;
            JSONObject data = new JSONObject();
            data.put("action", like ? "set" : "unset");
            data.put("numbers", numbers);
            serverApi(context).setUnsetNativeFavourite(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                    "setunsetnativefavourite", data.toString(), "1.0.6", serverPref(context, R.string.pref_device_token))
                    .enqueue(new Callback<MessageOnlyResponse>() {
                        @Override
                        public void onResponse(Call<MessageOnlyResponse> call, Response<MessageOnlyResponse> response) {
                            if (response.body() != null) {
                                CardDao.getInstance().clearOfflineFavourite(like);
                            }
                        }

                        @Override
                        public void onFailure(Call<MessageOnlyResponse> call, Throwable t) {
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After a phone-contacts sync, flags as blocked the MyContacts rows of blocked cards and of
     * blocked phone contacts (by card id or number), including rows the sync has just added.
     */
    public static void syncBlockList() {
        MyApplication.getDatabase().db.execSQL("update MyContacts set isBlocked=1 where parentcardid in (select cardid from blocked)"
                + " or cardid in (select cardid from blocknative where cardid<>'') or number in (select number from blocknative)");
    }

    /**
     * Marks (favourite true) or unmarks a card as favourite on the server. The callback gets the
     * card's state afterwards: the asked state when the server accepts, the old one otherwise.
     */
    public static void toggleFavourite(Context context, final String cardId, final boolean favourite, FavouriteCallback callback) {
        serverFavFollow(context, favourite ? "setfavourite" : "unsetfavourite", cardId, favourite, callback, new Runnable() {
            @Override
            public void run() {
                if (favourite) {
                    FavouriteStore.getInstance().addFavourite(cardId);
                } else {
                    FavouriteStore.getInstance().removeFavourite(cardId);
                }
                String parentCardId = CardDao.getInstance().getParentCardId(cardId);
                FavouriteStore.getInstance().setFavouriteByParent(parentCardId,
                        FavouriteStore.getInstance().countFavouriteCardsByParent(parentCardId) > 0 ? "1" : "0");
            }
        });
    }

    /**
     * Follows or unfollows a card on the server; the callback gets the state afterwards, as in
     * toggleFavourite. An accepted change moves the stored following counter by one.
     */
    public static void toggleFollowing(final Context context, final String cardId, final boolean follow, final FollowCallback callback) {
        serverFavFollow(context, follow ? "setfollowing" : "unsetfollowing", cardId, follow, new FavouriteCallback() {
            @Override
            public void onResult(Boolean success, Boolean isFollowing, String message) {
                callback.onResult(success, isFollowing, message);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (follow) {
                    Following following = new Following();
                    following.setCardId("");
                    following.setFollowCardId(cardId);
                    FollowingDao.getInstance().insertFollowing(following);
                } else {
                    FollowingDao.getInstance().removeFollowing(cardId);
                }
                String counter = context.getString(R.string.pref_following_counter);
                serverPrefs(context).edit().putInt(counter, serverPrefs(context).getInt(counter, 0) + (follow ? 1 : -1)).apply();
                sendFollowingBroadcast(context);
            }
        });
    }

    /**
     * On the server's "1" the local change runs and the lists are told; the callback gets the
     * wanted state, or the old one when the server refuses or cannot be reached.
     */
    private static void serverFavFollow(final Context context, String action, final String cardId, final boolean wanted,
                                        final FavouriteCallback callback, final Runnable onAccepted) {
        serverApi(context).setFavFollow(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                action, serverJson("cardid", cardId), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<ResultWithError>() {
                    @Override
                    public void onResponse(Call<ResultWithError> call, Response<ResultWithError> response) {
                        ResultWithError body = response.body();
                        if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag())) {
                            onAccepted.run();
                            sendRefreshBroadcasts(context);
                            ((MyApplication) context.getApplicationContext()).getBroadcastManager().sendBroadcast(
                                    new Intent(context.getString(R.string.broadcastFavFollowDone)).putExtra("cardid", cardId));
                            callback.onResult(true, wanted, body.getMessageData().getMessage());
                        } else {
                            callback.onResult(false, !wanted, body != null && body.getMessageData() != null
                                    ? body.getMessageData().getMessage() : context.getString(R.string.message_something_wrong));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResultWithError> call, Throwable t) {
                        callback.onResult(false, !wanted, context.getString(R.string.message_something_wrong));
                    }
                });
    }

    /**
     * Asks the owner of a card to share it ("multisharecard" with one requested card and the
     * message the card page (context) keeps in mPendingCardId). The callers record the request
     * locally when the callback reports success.
     */
    public static void shareCardWithCallback(Context context, String cardId, SendRequestCallback callback) {
        JSONObject data = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("requestedcardid", cardId);
            request.put("requestedparentcardid", CardDao.getInstance().getParentCardId(cardId));
            data.put("requestedCardids", new JSONArray().put(request));
            data.put("message", ((ActivityCardDetail) context).mPendingCardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverShareRequest(context, serverApi(context).shareCard(serverPref(context, R.string.pref_device_id),
                serverPref(context, R.string.pref_device_app_id), "multisharecard", data.toString(), "1.0.6",
                serverPref(context, R.string.pref_device_token)), callback);
    }

    /**
     * Takes back a share request sent for a card ("undosharecardrequest"). The callback gets the
     * server's message in both of its text arguments.
     */
    public static void revokeShareCard(Context context, String cardId, final RevokeRequestCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("requestedcardid", cardId);
            data.put("requestedparentcardid", CardDao.getInstance().getParentCardId(cardId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverShareRequest(context, serverApi(context).unshareCard(serverPref(context, R.string.pref_device_id),
                serverPref(context, R.string.pref_device_app_id), "undosharecardrequest", data.toString(), "1.0.6",
                serverPref(context, R.string.pref_device_token)), new SendRequestCallback() {
            @Override
            public void onResult(Boolean success, String message) {
                callback.onResult(success, message, message);
            }
        });
    }

    private static void serverShareRequest(final Context context, Call<StatusMessageResponse3> request, final SendRequestCallback callback) {
        request.enqueue(new Callback<StatusMessageResponse3>() {
            @Override
            public void onResponse(Call<StatusMessageResponse3> call, Response<StatusMessageResponse3> response) {
                StatusMessageResponse3 body = response.body();
                if (response.isSuccessful() && body != null && body.getMessageData() != null) {
                    callback.onResult("1".equals(body.getResultFlag()), body.getMessageData().getMessage());
                } else {
                    callback.onResult(false, context.getString(R.string.message_something_wrong));
                }
            }

            @Override
            public void onFailure(Call<StatusMessageResponse3> call, Throwable t) {
                callback.onResult(false, context.getString(R.string.message_something_wrong));
            }
        });
    }

    /**
     * Saves the person shown on the card-detail screen (context) to the user's contacts; the
     * callback gets back the action to run next ("favourite", "follow", "sendrequest" or "").
     */
    public static void saveToContacts(Context context, String action, ActionCallback callback) {
        saveCardToContacts(context, ((ActivityCardDetail) context).mParentCardId, action, callback);
    }

    public static void saveCardToContacts(Context context, String parentCardId, ActionCallback callback) {
        saveCardToContacts(context, parentCardId, "", callback);
    }

    /**
     * Sends "savecardinmycontact" for the parent card id. On the server's "1" the person's cards
     * are marked as the user's contact, the MyContacts row is fetched again and the lists are told.
     * The callback may be null.
     */
    private static void saveCardToContacts(final Context context, final String parentCardId, final String action, final ActionCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("cardids", new JSONArray().put(parentCardId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverApi(context).saveCard(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "savecardinmycontact", data.toString(), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<MessageResponse2>() {
                    @Override
                    public void onResponse(Call<MessageResponse2> call, Response<MessageResponse2> response) {
                        MessageResponse2 body = response.body();
                        boolean saved = response.isSuccessful() && body != null && "1".equals(body.getResultFlag());
                        if (saved) {
                            MyApplication.getDatabase().db.execSQL("update card set ismycontact='true' where parentcardid=?",
                                    new Object[]{parentCardId});
                            HashSet<String> parentCardIds = new HashSet<>();
                            parentCardIds.add(parentCardId);
                            syncMyContactCards(context, parentCardIds, "true");
                        }
                        if (callback != null) {
                            callback.onResult(saved, action, body != null && body.getMessageData() != null
                                    ? body.getMessageData().getMessage() : context.getString(R.string.message_something_wrong));
                        }
                    }

                    @Override
                    public void onFailure(Call<MessageResponse2> call, Throwable t) {
                        if (callback != null) {
                            callback.onResult(false, action, context.getString(R.string.message_something_wrong));
                        }
                    }
                });
    }

    /**
     * Replaces a card's contact tags on the server ("setcardcontacttags"); the caller stores the
     * tags the server returns.
     */
    public static void saveCardContactTags(Context context, String cardId, List<String> tags, Callback<TagsResponse2> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("cardid", cardId);
            data.put("tags", new JSONArray(tags));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverApi(context).setCardContactTags(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "setcardcontacttags", data.toString(), "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    public static void fetchAddressByPincode(Context context, String pincode, Callback<AddressResponse> callback) {
        serverApi(context).getAddressByPincode(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getaddressbypincode", serverJson("pincode", pincode), "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Fetches the full cards of several parents; json is the callers' {"parentcardids":[...]}.
     */
    public static void fetchCardsByParentIds(Context context, MyApplication app, String json, Callback<CardsResponse> callback) {
        app.getApiService().getCardsByParentCardIds(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getcarddetailsbyparentcardids", json, "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Stores the user's corporate groups and their offices again ("getallcorporatecards"), then
     * the members of the given company (of one office when officeId is not empty).
     */
    public static void fetchCorporateGroups(final Context context, final String companyId, final String officeId) {
        serverApi(context).getMyCorporateGroupData(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getallcorporatecards", serverJson("data", ""), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<PojoCorporateGroupData>() {
                    @Override
                    public void onResponse(Call<PojoCorporateGroupData> call, Response<PojoCorporateGroupData> response) {
                        PojoCorporateGroupData data = response.body();
                        if (response.isSuccessful() && data != null && "1".equals(data.getResultFlag())
                                && data.getMessageData() != null && data.getMessageData().getCompanies() != null) {
                            for (int i = 0; i < data.getMessageData().getCompanies().size(); i++) {
                                CorporateGroupStore.getInstance().insertGroup(data, i);
                                for (int j = 0; j < data.getMessageData().getCompanies().get(i).getOffices().size(); j++) {
                                    CorporateGroupStore.getInstance().insertCompanyOffice(data, i, j);
                                }
                            }
                            serverFetchCompanyMembers(context, companyId, officeId, 1);
                        }
                    }

                    @Override
                    public void onFailure(Call<PojoCorporateGroupData> call, Throwable t) {
                    }
                });
    }

    /**
     * Pages of 100 members until an empty page; without an office the company's stored members
     * are replaced from page 1 on, and its counts are recomputed after each page.
     */
    private static void serverFetchCompanyMembers(final Context context, final String companyId, final String officeId, final int page) {
        JSONObject data = new JSONObject();
        try {
            data.put("companyid", companyId);
            if (!TextUtils.isEmpty(officeId)) data.put("officeid", officeId);
            data.put("pagesize", 100);
            data.put("pagenumber", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serverApi(context).getCorporateCardsByOfficeID(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getcorporatecardsbyofficesorcompanies", data.toString(), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<CardListResponse2>() {
                    @Override
                    public void onResponse(Call<CardListResponse2> call, Response<CardListResponse2> response) {
                        CardListResponse2 body = response.body();
                        if (response.isSuccessful() && body != null && body.getMessageData() != null
                                && body.getMessageData().getCards() != null && body.getMessageData().getCards().size() > 0) {
                            if (page == 1 && TextUtils.isEmpty(officeId)) {
                                CorporateGroupStore.getInstance().deleteCompanyGroupMembers(companyId);
                            }
                            for (CardListResponse2.CardSummary card : body.getMessageData().getCards()) {
                                CorporateGroupStore.getInstance().saveGroupMember(card);
                                CorporateGroupStore.getInstance().saveContact(card);
                            }
                            CorporateGroupStore.getInstance().updateCompanyCounts(companyId);
                            serverBroadcast(context, R.string.broadcastAddRemoveCorporateMember);
                            serverFetchCompanyMembers(context, companyId, officeId, page + 1);
                        }
                    }

                    @Override
                    public void onFailure(Call<CardListResponse2> call, Throwable t) {
                    }
                });
    }

    /**
     * Loads the server's fixed lists ("getstaticvalues"): the predefined tags and the reasons
     * offered when deleting the account replace the stored ones.
     */
    public static void fetchStaticValues(Context context, final ActionCallback3 callback) {
        serverApi(context).getStaticValues(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getstaticvalues", serverJson("data", ""), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<TagsResponse>() {
                    @Override
                    public void onResponse(Call<TagsResponse> call, Response<TagsResponse> response) {
                        TagsResponse body = response.body();
                        if (response.isSuccessful() && body != null && "1".equals(body.getResultFlag()) && body.getMessageData() != null) {
                            if (body.getMessageData().getTags() != null) {
                                TagManager.getInstance().replacePredefinedTags(body.getMessageData().getTags());
                            }
                            if (body.getMessageData().getDeleteReasons() != null) {
                                MyApplication.getDatabase().db.delete("deletereasons", null, null);
                                for (String reason : body.getMessageData().getDeleteReasons()) {
                                    ContentValues values = new ContentValues();
                                    values.put("reason", reason);
                                    MyApplication.getDatabase().db.insert("deletereasons", null, values);
                                }
                            }
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onFailure(Call<TagsResponse> call, Throwable t) {
                        callback.onFailure();
                    }
                });
    }

    /**
     * The predefined tags, read from the same "getstaticvalues" answer; the caller stores them.
     */
    public static void fetchUserTags(Context context, Callback<TagsWrapper> callback) {
        serverApi(context).getTags(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getstaticvalues", serverJson("data", ""), "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Loads the tags of all the user's contact cards once ("getallcardtags") into the cards and
     * the tag groups, then sets pref_is_tag_loaded.
     */
    public static void loadAllCardTags(final Context context) {
        serverApi(context).getAllCardTags(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getallcardtags", serverJson("data", ""), "1.0.6", serverPref(context, R.string.pref_device_token))
                .enqueue(new Callback<CardTagsResponse>() {
                    @Override
                    public void onResponse(Call<CardTagsResponse> call, Response<CardTagsResponse> response) {
                        CardTagsResponse body = response.body();
                        if (response.isSuccessful() && body != null && body.getMessageData() != null
                                && body.getMessageData().getCards() != null) {
                            for (CardTagsResponse.CardTags card : body.getMessageData().getCards()) {
                                if (card.getTags() == null) continue;
                                TagManager.getInstance().removeCardFromTags(card.getCardId());
                                TagManager.getInstance().updateCardTags(card.getCardId(), card.getTags());
                                String parentCardId = CardDao.getInstance().getParentCardId(card.getCardId());
                                for (String tag : card.getTags()) {
                                    TagManager.getInstance().addTag(tag, card.getCardId(), parentCardId, false);
                                }
                            }
                            serverPrefs(context).edit().putBoolean(context.getString(R.string.pref_is_tag_loaded), true).apply();
                            serverBroadcast(context, R.string.broadcastTagUpdate);
                        }
                    }

                    @Override
                    public void onFailure(Call<CardTagsResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Uploads call-log entries ({"multipledata":[...]}, built by the caller) as "setcallhistory".
     * The flag is false at the one caller and is not sent.
     */
    public static void setCallHistory(Context context, String json, Callback<SyncResponse2> callback, boolean flag) {
        serverApi(context).setCallHistory(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "setcallhistory", json, "1.0.6", serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Fetches the cards of a caller's person ("getcarddetailsbyparentcardid"); the caller stores
     * them.
     */
    public static void addContactToList(Context context, ContactResponse2.ContactCardData contact, Callback<MessageCardsResponse> callback) {
        serverApi(context).postAppData(serverPref(context, R.string.pref_device_id), serverPref(context, R.string.pref_device_app_id),
                "getcarddetailsbyparentcardid", serverJson("parentcardid", contact.getParentCardId()), "1.0.6",
                serverPref(context, R.string.pref_device_token)).enqueue(callback);
    }

    /**
     * Marks one of the user's cards as shown to others as junk. The card's type stays in its row,
     * where getPersonalJunkCardId reads it, so cardType is not stored again.
     */
    public static void addJunkCard(Context context, String cardId, String cardType) {
        MyApplication.getDatabase().db.execSQL("update card set isJunk='true' where cardid=?", new Object[]{cardId});
    }

    public static void removeJunkCard(Context context, String cardId) {
        MyApplication.getDatabase().db.execSQL("update card set isJunk='false' where cardid=?", new Object[]{cardId});
    }

    /**
     * The user's own personal card marked as junk, or "" when there is none.
     */
    public static String getPersonalJunkCardId(Context context) {
        Cursor cursor = MyApplication.getDatabase().db.rawQuery("select cardid from card where ismycard='true'"
                + " and cardtype='personal' and isJunk='true' limit 1", null);
        String cardId = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return cardId;
    }

    /**
     * The user has left a company (or became its ex-employee): its group, members and offices are
     * removed locally. Members go first, while the offices that link them are still stored. The
     * user's parent card id is not needed for that.
     */
    public static void exitGroup(Context context, String parentCardId, String companyId) {
        CorporateGroupStore.getInstance().deleteGroupById(companyId);
        CorporateGroupStore.getInstance().deleteCompany(companyId);
    }

    private static RetrofitInterface serverApi(Context context) {
        return ((MyApplication) context.getApplicationContext()).getApiService();
    }

    private static android.content.SharedPreferences serverPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    private static String serverPref(Context context, int key) {
        return serverPrefs(context).getString(context.getString(key), "");
    }

    /** For key "cardid" and value "abc" this gives {"cardid":"abc"}. */
    public static String serverJson(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private static void serverBroadcast(Context context, int action) {
        ((MyApplication) context.getApplicationContext()).getBroadcastManager().sendBroadcast(new Intent(context.getString(action)));
    }

    private static void serverBlockBroadcasts(Context context) {
        serverBroadcast(context, R.string.broadcastUpdateContacts);
        sendBlockUnblockBroadcast(context);
        sendRefreshBroadcasts(context);
    }

    // ---- end of server and database calls ----
}
