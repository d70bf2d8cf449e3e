package com.lorraren.mycards;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.facebook.CallbackManager;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.activities.ActivityImageCropping;
import com.lorraren.adapter.SocialRowAdapter;
import com.lorraren.pojo.AddressInfo;
import com.lorraren.pojo.ItemState;
import com.lorraren.utils.ConstantCodes;
import com.lorraren.utils.Logger;
import com.lorraren.utils.PrefixEditText;
import com.lorraren.utils.AppUtils;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen for creating or editing a business card. It handles picked and cropped images,
 * backgrounds, address edits, phone verification, PDF attachments and social login results.
 */
public class ActivityAddBizCard extends AppCompatActivity implements SocialRowAdapter.OnItemClickListener
{
    private final String[] cameraPermissions;
    private final String[] emailTypes;
    private String[] phoneTypes;
    private String[] emailTypeLabels;
    private final ArrayList<ItemState> attachments;
    private boolean pendingUpload;
    private boolean awaitingOtp;
    MyApplication app;
    private boolean editing;
    private ProgressDialog progressDialog2;
    private Uri imageUri;
    private ArrayList<String> phoneNumbers;
    private SharedPreferences prefs;
    private String backImageExt;
    ArrayList<AddressInfo> addresses;
    private AddressAdapter adapter;
    private EditText editText;
    private RecyclerView recyclerView;
    private ImageView backgroundImage;
    private String backgroundUrl;
    private CallbackManager facebookCallbackManager;
    private TwitterLoginButton twitterLoginButton;
    private LinearLayout phoneContainer;
    private String draftCompany;
    private String imageUrl;
    private String cardName;
    private LinearLayout addressContainer;
    private ImageView imageView;
    private Context context;

    /**
     * Receives the list position of an attachment selected for removal.
     */
    public interface AttachmentRemoveListener {

        void onPositionSelected(int position);
    }

    @Override
    public void onActivityResult(int av_requestCode, int av_resultCode, Intent intentImage)
    {
        // Cleared on every result. It is set again only after an image has been picked
        // successfully.
        awaitingOtp = false;
        if (av_requestCode == 155 && av_resultCode == RESULT_OK)
        {
            if (recyclerView != null)
            {

                if (intentImage != null && intentImage.getExtras() != null)
                {
                    // -1 means the result carries no address position, and nothing is updated.
                    int position = intentImage.getIntExtra("positionData", -1);
                    if (position != -1)
                    {

                        AddressInfo addressInfo = addresses.get(position);

                        // A non-empty map location copies the returned place into the address. An
                        // empty one clears the geo message, map location and coordinates back to
                        // "" and 0.0.
                        if (!TextUtils.isEmpty(intentImage.getStringExtra("mapLocationData")))
                        {
                            setLocationFromBundle(addressInfo, intentImage.getExtras());
                            addressInfo.setLatitude(intentImage.getDoubleExtra("latData", 0.0));
                            addressInfo.setLongitude(intentImage.getDoubleExtra("longData", 0.0));
                            addressInfo.setMapLocation(intentImage.getStringExtra("mapLocationData"));
                            addressInfo.setGeoLocationMessage(getString(R.string.geoLocationSuccessfully));
                        }
                        else
                        {
                            addressInfo.setGeoLocationMessage("");
                            addressInfo.setMapLocation("");
                            addressInfo.setLatitude(0.0);
                            addressInfo.setLongitude(0.0);
                        }

                        // Writes the entry back and redraws only that row of the address list.
                        addresses.set(position, addressInfo);
                        adapter.notifyItemChanged(position);
                    }
                }


            }
        }
        else if (av_requestCode == 2 && av_resultCode == RESULT_OK)
        {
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
                    // The path must contain a dot, otherwise lastIndexOf returns -1, substring
                    // throws and the catch below shows the error. For "/x/pic.GIF" the extension
                    // is ".GIF", which the case-insensitive check treats as a GIF.
                    String backImageExt = ConstantCodes.userEmail.substring(ConstantCodes.userEmail.lastIndexOf("."));
                    draftCompany = backImageExt;

                    // GIFs are shown as they are, without going through the cropper. Every other
                    // type goes to ActivityImageCropping under request 7894, and its result is
                    // handled further down.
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
            if (intentImage != null)
            {
                // This preference decides what a picked image becomes. When it is false, the image
                // becomes the card picture. When it is true, the image becomes an entry in the
                // attachment list.
                if (!prefs.getBoolean(getString(R.string.pref_is_uploading_extra_media), false))
                {
                    try
                    {
                        final Uri imageUri = intentImage.getData();
                        // URIs whose text ends in "media" are rejected before any query. This
                        // return also skips the callback forwarding at the end of the method.
                        if (imageUri != null && imageUri.toString().endsWith("media"))
                        {
                            AppUtils.showToast(this, "Couldn't load this photo. Please try again");
                            return;
                        }
                        if (imageUri != null)
                        {
                            Cursor cursor = context.getContentResolver().query(imageUri, null, null, null, null);
                            String imagePath;
                            // When the content resolver returns no cursor, the URI's own path is
                            // used as the file path.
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
                                // The chosen image's absolute path is saved under
                                // pref_biz_temp_image. imageUrl holds the same file as a file URI.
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
                                // While extra media is uploading, a picked GIF is only queued as a
                                // not-yet-uploaded attachment. The card picture is left unchanged.
                                ItemState itemState = new ItemState();
                                itemState.setUploaded(false);
                                itemState.setExtension(".gif");
                                itemState.setFilePath(ConstantCodes.userEmail);
                                itemState.setName("abcd");
                                itemState.setSelected(false);
                                attachments.add(itemState);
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
            }
            else
            {
                AppUtils.showSnackBar(ActivityAddBizCard.this, getString(R.string.error_unable_to_choose), false);
            }
        }

        else if (av_requestCode == 7894)
        {
            if (av_resultCode == RESULT_OK)
            {
                if (!prefs.getBoolean(getString(R.string.pref_is_uploading_extra_media), false))
                {
                    // While extra media is uploading, the cropped image goes to the attachment
                    // name dialog instead of becoming the card picture.
                    editing = true;
                    imageView.setImageBitmap(null);
                    if (ConstantCodes.userPhotoThumb != null)
                    {
                        Bitmap bitmap = AppUtils.toCircleBitmap(ConstantCodes.userPhotoThumb);
                        imageView.setImageBitmap(bitmap);
                    }
                    // This relies on ConstantCodes.userEmail still holding the picked path from
                    // the request 1 or 2 branch. That path must contain a dot, because this line
                    // is outside any try.
                    String extension = ConstantCodes.userEmail.substring(ConstantCodes.userEmail.lastIndexOf("."));
                    // saveProfileBitmap returns the directory, not the file, so the file name
                    // "profile" + extension is rebuilt here and must match the name used there.
                    String imageFilePath = saveProfileBitmap(ConstantCodes.userPhotoThumb, extension);
                    ConstantCodes.cacheFile = new File(imageFilePath, "profile" + extension);
                    prefs.edit()
                            .putString(getString(R.string.pref_biz_temp_image), ConstantCodes.cacheFile.getAbsolutePath()).apply();
                    imageUrl = ConstantCodes.cacheFile.toURI().toString();
                    cardName = ConstantCodes.cacheFile.getAbsolutePath();

                }
                else
                {
                    showAttachmentNameDialog(false, "");
                }
            }
        }
        else if (av_requestCode == 1251 && av_resultCode == RESULT_OK)
        {
            // The returned list holds verified numbers as the row's tag prefix followed by the
            // number, and phoneTag is built the same way for comparison.
            phoneNumbers = intentImage.getStringArrayListExtra(getString(R.string.bundlePhoneArray));

            for (int i = 0; i < phoneContainer.getChildCount(); i++)
            {
                View childView = phoneContainer.getChildAt(i);
                PrefixEditText makeNUmber = childView.findViewById(R.id.edittext_userinfo_number);
                TextView textViewVerified = childView.findViewById(R.id.textview_mobiles_verified);
                ImageView verifiedImage = childView.findViewById(R.id.imageview_verified_number);
                String phone = makeNUmber.getText().toString().trim();
                // Only rows whose trimmed number is longer than 9 characters are updated. Shorter
                // rows keep their current verified state.
                if (phone.trim().length() > 9)
                {
                    if (!TextUtils.isEmpty(phone))
                    {
                        String phoneTag = makeNUmber.getTag().toString().trim() + phone.trim();
                        if (phone.length() > 9)
                        {
                            // A number that AppUtils.hasLongSubstring matches against the stored
                            // device mobile is shown as verified without looking it up in the
                            // returned list.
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
            enableUnverifiedPhones();
        }
        else if (av_requestCode == 101 && av_resultCode == RESULT_OK)
        {
            findViewById(R.id.textview_profile_pic).setVisibility(View.GONE);
            findViewById(R.id.imageViewBg).setBackgroundColor(Color.WHITE);

            // A non-empty "url" extra is an asset name appended to the background base address,
            // and only that name is kept in backgroundUrl. Otherwise the image comes from
            // ConstantCodes.userName, backgroundUrl is cleared, and backImageExt is taken from
            // that path.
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
                // Like the other extension lookups, this needs a dot in the path. The result
                // includes the dot, as in ".jpg".
                backImageExt = ConstantCodes.userName.substring(ConstantCodes.userName.lastIndexOf("."));
            }
        }
        else if (av_requestCode == 5 && av_resultCode == RESULT_OK)
        {
            // -1 means no address row was named. Otherwise the index must refer to an existing
            // child of addressContainer.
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
                // The listener captures this result's values, so tapping the address reopens the
                // editor with them rather than with any later text typed into the fields.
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
                // Each non-empty part is title-cased and followed by ", ", except country. An
                // empty country therefore leaves the text ending in ", ".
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
                // The geotag is stored as "latitude,longitude", for example "18.5,73.8". A missing
                // coordinate shows as 0.0.
                edittextAddressGps.setText(latitude + "," + longiude);
                edittextAddressMapLocation.setText(gps);
            }
        }

        else if (av_requestCode == 555 && intentImage != null && intentImage.getData() != null)
        {
            Uri uri = intentImage.getData();
            String path = getRealPathFromUri(context, uri);
            String size = getFileSize(context, uri);
            // The PDF size limit comes from preferences and defaults to 3 when unset.
            int maxPdfSizeLimit = prefs.getInt(getString(R.string.pref_portfolio_pdfsize_limit), 3);
            if (path != null)
            {
                File file = new File(path);
                if (file.exists())
                {
                    // The size string must be a plain integer, or Long.parseLong throws here
                    // outside any catch. The value is divided by 1024 and checked against limit *
                    // 1024. With the default limit of 3 and a size of 2500000, 2441 <= 3072
                    // passes. Any size below 1024 gives 0 and is rejected.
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
        // Every result, whatever its request code, is passed on to the base class and then to the
        // Facebook and Twitter handlers so their login flows complete. The early returns in the
        // request 1 branch skip all three.
        super.onActivityResult(av_requestCode, av_resultCode, intentImage);
        facebookCallbackManager.onActivityResult(av_requestCode, av_resultCode, intentImage);
        twitterLoginButton.onActivityResult(av_requestCode, av_resultCode, intentImage);
    }

    /**
     * Bundles without "messageWhat" leave the address unchanged. Value 1 merges the place fields,
     * 2 sets only the address text, and any other value clears the address text.
     */
    private void setLocationFromBundle(AddressInfo addressInfo, Bundle bundle)
    {
        if (bundle.containsKey("messageWhat"))
        {
            int flagStatus = bundle.getInt("messageWhat");
            switch (flagStatus)
            {
                case 1:

                    // City, state, country and street are overwritten only when the bundle has a
                    // value, so a missing value keeps the earlier one. Landmark and area are
                    // cleared when missing.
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

                    addressInfo.setAddress(bundle.getString("address"));
                    break;
                case 2:

                    addressInfo.setAddress(bundle.getString("address"));
                    break;

                default:

                    addressInfo.setAddress("");

                    break;

            }
        }
    }

    /**
     * Enables editing of the verified phone rows only when at least two rows show the verified
     * icon. Unverified rows are never touched here.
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
                            // Setting i to -1 restarts the loop at row 0 after the i++. Because
                            // count is not reset, every verified row on the second pass has count
                            // >= 2 and gets its number field and type selector enabled. For rows
                            // [verified, unverified, verified], the first pass reaches count 2 at
                            // row 2, and the second pass enables rows 0 and 2. With fewer than two
                            // verified rows nothing is enabled.
                            i = -1;
                        }
                    }
                }

            }
        }
    }

    /**
     * Writes the bitmap as "profile" + extension into the app-private "imageDir" directory,
     * replacing any earlier file of the same name.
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
            // Only ".png" (any case) is written as PNG. Every other extension, including empty, is
            // written as JPEG at quality 80.
            if (!TextUtils.isEmpty(extension) && extension.equalsIgnoreCase(".png"))
                scaledBitmap.compress(ConstantCodes.pngFormat, 80, fos);
            else
                scaledBitmap.compress(ConstantCodes.jpegFormat, 80, fos);
        }
        catch (Exception e)
        {
            // Failures, including a null bitmap, are only printed. The directory path is still
            // returned, so the caller may point at a file that was not written.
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
        return directory.getAbsolutePath();
    }
}
