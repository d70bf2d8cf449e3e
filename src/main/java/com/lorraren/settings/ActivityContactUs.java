/*
 * Collects a complaint description and up to three screenshots, then hands them to a mail app as a
 * send intent with several attachments. A tap on a screenshot sets selectedIndex, and every later
 * step reads it to know which entry of imageUris to change: the picker result, the preview and the
 * removal. So the index has to stay set from the tap until the picker returns. A slot counts as
 * empty when its Uri prints as an empty string, and filling a slot reveals the next slot's layout.
 * Sending enforces the 20–500 character rule, builds a plain-text body from the date, description,
 * stored phone number and device details, and attaches only the filled slots.
 */
package com.lorraren.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.utils.AppUtils;
import com.lorraren.utils.DeviceInfoWriter;

import java.util.ArrayList;
import java.util.Date;

public class ActivityContactUs extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private EditText descriptionEdit;
    private ImageView screenshotOne, screenshotTwo, screenshotThree, addOneButton, addTwoButton, addThreeButton;
    private SharedPreferences prefs;
    private TextView complainCount;
    /**
     * This is the only permission checked before opening the image picker. The same array is
     * passed to requestPermissions with request code 4, which onRequestPermissionsResult matches.
     */
    private final String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Holds one entry per screenshot slot, indexed 0–2 by selectedIndex. An empty-string Uri marks
     * an unused slot, and onClick, sendReport and the removal option all test for that form, so
     * clearing a slot must reset it to Uri.parse("") rather than null.
     */
    private final Uri[] imageUris = new Uri[]{Uri.parse(""),Uri.parse(""),Uri.parse("")};
    /**
     * Both picker intents use this request code, so onActivityResult recognises either one.
     */
    private final int pickRequestCode = 1;
    private LinearLayout mainLayout;
    private RelativeLayout layoutTwo, layoutThree;
    /**
     * Names the slot that the current pick or removal applies to. It is set in onClick before any
     * dialog or picker opens.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        context = this;
        // This is the same preferences file that appendContactInfo reads the country code and
        // mobile number from.
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        setupToolbar();
        bindViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_setting);
        toolbar.setTitle(getString(R.string.text_complaints));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindViews(){
        descriptionEdit = (EditText)findViewById(R.id.edittext_contact_us_desc);

        mainLayout = (LinearLayout)findViewById(R.id.linear_contact_us_main);

        screenshotOne = (ImageView)findViewById(R.id.imageview_contact_us_screenshot_one);
        screenshotTwo = (ImageView)findViewById(R.id.imageview_contact_us_screenshot_two);
        screenshotThree = (ImageView)findViewById(R.id.imageview_contact_us_screenshot_three);
        complainCount = (TextView)findViewById(R.id.tv_complain_count);

        addOneButton = (ImageView)findViewById(R.id.imageview_contact_us_add_one);
        addTwoButton = (ImageView)findViewById(R.id.imageview_contact_us_add_two);
        addThreeButton = (ImageView)findViewById(R.id.imageview_contact_us_add_three);

        // Only the three screenshot image views get this activity as their click listener; the add
        // icons and slot layouts get no listener here.
        screenshotOne.setOnClickListener(this);
        screenshotTwo.setOnClickListener(this);
        screenshotThree.setOnClickListener(this);

        // These wrap slots two and three; showSelectedImage makes each one visible once the slot
        // before it is filled.
        layoutTwo = (RelativeLayout)findViewById(R.id.relative_contact_us_two);
        layoutThree = (RelativeLayout)findViewById(R.id.relative_contact_us_three);

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter turns red outside 20–500 characters, the same range sendReport
                // enforces: 19 characters is red, 20 is green, 500 is green and 501 is red.
                int count = charSequence.toString().length();
                complainCount.setText(count + "");
                // Description must be between 20 and 500 characters
                if (count < 20 || count > 500){
                    complainCount.setTextColor(Color.RED);
                } else{
                    complainCount.setTextColor(Color.parseColor("#004d00"));
                }
                // Emptying the field calls AppUtils.clearCallPrefs, the same call sendReport makes
                // when validation fails.
                if(count == 0){
                    AppUtils.clearCallPrefs(ActivityContactUs.this);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        Button sendReportButton = (Button)findViewById(R.id.button_send_contact_us);
        sendReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each branch records the slot index first, because showImageOptions and pickImage act on
        // selectedIndex rather than on the tapped view. A filled slot offers replace or remove,
        // while an empty one goes straight to the picker.
        if(view == screenshotOne){
            selectedIndex = 0;
            if(!TextUtils.isEmpty(imageUris[selectedIndex].toString())){
                showImageOptions();
            } else{
                pickImage();
            }
        } else if(view == screenshotTwo){
            selectedIndex = 1;
            if(!TextUtils.isEmpty(imageUris[selectedIndex].toString())){
                showImageOptions();
            } else{
                pickImage();
            }
        } else if(view == screenshotThree){
            selectedIndex = 2;
            if(!TextUtils.isEmpty(imageUris[selectedIndex].toString())){
                showImageOptions();
            } else{
                pickImage();
            }
        }
    }

    private void sendReport(){
        String description = descriptionEdit.getText().toString();

        // Rejects an empty or out-of-range description before any intent is built, so a length of
        // 19 or 501 stops here with a toast.
        if(TextUtils.isEmpty(description) || description.length() < 20 || description.length() > 500){
            AppUtils.clearCallPrefs(this);
            AppUtils.showToast(this, getResources().getString(R.string.text_complaint_desc));
            return;
        }

        StringBuilder builder = new StringBuilder();
        Date date = new Date();
        // The body is laid out as the collection line with Date.toString(), a blank line, the
        // description, then the information heading followed by the contact and device lines.
        builder.append(getString(R.string.text_report_collected_on)).append(date.toString())
                .append('\n').append('\n')
                .append(getString(R.string.text_description)).append(descriptionEdit.getText().toString())
                .append('\n')
                .append(getString(R.string.text_information)).append('\n');
        appendContactInfo(builder);
        builder.append('\n').append('\n');

        String bodyText = "These  " + builder + "\n\n";

        // Prefer Gmail; fall back to any app that can send the report
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        intent.putExtra(Intent.EXTRA_TEXT, bodyText);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_feedback_about_lorraren));
        // The action is switched to SEND_MULTIPLE because EXTRA_STREAM carries a list. The email,
        // text and subject extras set above stay on the intent.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> attachments = new ArrayList<>();
        attachments.clear();
        // Only filled slots are attached, so picks in slots 0 and 2 give a two-element list.
        for(Uri uri : imageUris){
            if(!uri.toString().equals("")){
                attachments.add(uri);
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        intent.setType("image/*");
        // Pinning the package limits resolution to that one app. When it is not installed,
        // resolveActivity returns null and the fallback intent is used.
        intent.setPackage("com.google.android.gm");
        if (intent.resolveActivity(getPackageManager()) != null){
            startActivity(intent);
        } else{
            // The fallback repeats the same extras, type and attachments but sets no package, so
            // the system resolves any app that handles SEND_MULTIPLE for images.
            Intent pintent = new Intent(android.content.Intent.ACTION_SEND);
            pintent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            pintent.putExtra(Intent.EXTRA_TEXT, bodyText);
            pintent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_feedback_about_lorraren));
            pintent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> attachments1 = new ArrayList<>();
            attachments1.clear();
            for(Uri uri : imageUris){
                if(!uri.toString().equals("")){
                    attachments1.add(uri);
                }
            }
            pintent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments1);
            pintent.setType("image/*");
            startActivity(pintent);
        }
    }

    private void appendContactInfo(StringBuilder builder) {
        // Country code and mobile are each trimmed and then joined with no separator, so "+1 " and
        // "5550100" give "+15550100". Missing keys give an empty number.
        String mobile = prefs.getString(getString(R.string.pref_device_country_code), "").trim()
                + prefs.getString(getString(R.string.pref_device_mobile), "").trim();
        builder.append(getString(R.string.text_mobile_number))
                .append(" :").append(mobile)
                .append('\n');

        // DeviceInfoWriter appends its lines to the same builder, after the mobile line.
        DeviceInfoWriter deviceInfoWriter = new DeviceInfoWriter(this, getString(R.string.app_name));
        deviceInfoWriter.write(builder);
    }

    private void pickImage(){
        // Without the storage permission the picker is not opened. On API 23 and above a request
        // is made, and onRequestPermissionsResult opens the picker if it is granted.
        // hasPermissions returns true below API 23, so this branch only runs on 23 and above.
        if (!hasPermissions(this, permissions)) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(permissions, 4);
            }
        } else{
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            boolean canHandleIntent = intent.resolveActivityInfo(getPackageManager(), 0) != null;
            if (canHandleIntent) {
                startActivityForResult(intent, pickRequestCode);
            } else {
                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(Intent.createChooser(getContentIntent, "Choose an image"), pickRequestCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code leaves the slot untouched.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    // The picked Uri replaces whatever the selected slot held, then that slot's
                    // preview is refreshed. Any exception here is reported with a snackbar on
                    // mainLayout.
                    imageUris[selectedIndex] = data.getData();
                    showSelectedImage();
                } catch (Exception e) {
                    AppUtils.showSnackBar(mainLayout, getString(R.string.text_unable_to_choose_image));
                }
            } else {
                AppUtils.showSnackBar(mainLayout,getString(R.string.text_unable_to_choose_image));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23, or with a null
     * context or array, it returns true without checking anything.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // Shows the picked image and reveals the next screenshot slot
    private void showSelectedImage(){
        // Filling slot 0 or 1 also reveals the next slot's layout, so slots open one after
        // another; slot 2 has none to reveal.
        if(selectedIndex == 0){
            screenshotOne.setImageURI(imageUris[0]);
            addOneButton.setVisibility(View.GONE);
            layoutTwo.setVisibility(View.VISIBLE);
        } else if(selectedIndex == 1){
            screenshotTwo.setImageURI(imageUris[1]);
            addTwoButton.setVisibility(View.GONE);
            layoutThree.setVisibility(View.VISIBLE);
        } else if(selectedIndex == 2){
            screenshotThree.setImageURI(imageUris[2]);
            addThreeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only the selected slot's preview and add icon change here.
     */
    private void clearSelectedImage(){
        if(selectedIndex == 0){
            screenshotOne.setImageBitmap(null);
            addOneButton.setVisibility(View.VISIBLE);
        } else if(selectedIndex == 1){
            screenshotTwo.setImageBitmap(null);
            addTwoButton.setVisibility(View.VISIBLE);
        } else if(selectedIndex == 2){
            screenshotThree.setImageBitmap(null);
            addThreeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This dialog is shown for a filled slot. Item 0 replaces the image through pickImage, and
     * item 1 resets the slot's Uri to the empty marker and blanks its preview.
     */
    private void showImageOptions(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.text_select_image));

        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this, R.layout.activity_contact_us_single_checked_textview);
        arrayAdapter.add(getString(R.string.text_gallery));
        arrayAdapter.add(getString(R.string.text_remove_photo));

        builder.setNegativeButton(
                getString(R.string.message_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            pickImage();
                        } else if(which == 1){
                            // Resetting to Uri.parse("") rather than null keeps the empty-slot
                            // tests in onClick and sendReport working.
                            imageUris[selectedIndex] = Uri.parse("");
                            clearSelectedImage();
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 4 is the one pickImage passes. Only the first grant result is read because the
        // request holds a single permission, and a denial leaves the slot as it was with no
        // message.
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                boolean canHandleIntent = intent.resolveActivityInfo(getPackageManager(), 0) != null;
                if (canHandleIntent) {
                    startActivityForResult(intent, pickRequestCode);
                } else {
                    Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    startActivityForResult(Intent.createChooser(getContentIntent, "Choose an image"), pickRequestCode);
                }
            }
        }
    }
}
