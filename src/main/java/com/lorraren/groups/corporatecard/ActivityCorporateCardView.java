package com.lorraren.groups.corporatecard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.PojoCorporateCardData;
import com.lorraren.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the corporate card template of a company the user was invited to (by a member, or for an
 * email the company registered) and opens ActivityAddEditCorporateCard to create the user's card
 * from it. The inviter's parent card id goes with the new card as "inviteby".
 */
public class ActivityCorporateCardView extends AppCompatActivity {

    private MyApplication app;
    private SharedPreferences prefs;
    private String companyId;
    private String inviteBy;
    private String email;
    private PojoCorporateCardData cardData;

    private ProgressBar progressBar;
    private ImageView companyImage;
    private TextView companyText;
    private TextView taglineText;
    private TextView officesText;
    private Button createButton;

    /**
     * From a member's invitation: inviteBy is the inviting member's parent card id.
     */
    public static void startForInvite(Context context, String companyId, String inviteBy) {
        startForEmail(context, companyId, inviteBy, "");
    }

    /**
     * From a template made for the user's email; the email is kept for the new card.
     */
    public static void startForEmail(Context context, String companyId, String inviteBy, String email) {
        Intent intent = new Intent(context, ActivityCorporateCardView.class);
        intent.putExtra("companyid", companyId);
        intent.putExtra("inviteby", inviteBy);
        intent.putExtra("email", email);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corporate_card_view);
        app = (MyApplication) getApplicationContext();
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        companyId = getIntent().getStringExtra("companyid");
        inviteBy = getIntent().getStringExtra("inviteby");
        email = getIntent().getStringExtra("email");

        progressBar = (ProgressBar) findViewById(R.id.progress_corporate_card_view);
        companyImage = (ImageView) findViewById(R.id.imageview_corporate_card_view_company);
        companyText = (TextView) findViewById(R.id.textview_corporate_card_view_company);
        taglineText = (TextView) findViewById(R.id.textview_corporate_card_view_tagline);
        officesText = (TextView) findViewById(R.id.textview_corporate_card_view_offices);
        createButton = (Button) findViewById(R.id.button_corporate_card_view_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityAddEditCorporateCard.startNewCard(ActivityCorporateCardView.this,
                        cardData.getMessageData().getCompanyInfo().getCompanyName(), "", email,
                        inviteBy, cardData, true, false);
            }
        });

        fetchCardTemplate();
    }

    private void fetchCardTemplate() {
        if (app.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            app.getApiService().getCorporateCardData(prefs.getString(getString(R.string.pref_device_id), ""),
                    prefs.getString(getString(R.string.pref_device_app_id), ""), "getcorporatecardtemplatedatabycompanyid",
                    buildCompanyJson(), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""))
                    .enqueue(templateCallback);
        } else {
            AppUtils.showSnackBar(this, getString(R.string.message_no_connection));
        }
    }

    private String buildCompanyJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("companyid", companyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private final Callback<PojoCorporateCardData> templateCallback = new Callback<PojoCorporateCardData>() {
        @Override
        public void onResponse(Call<PojoCorporateCardData> call, Response<PojoCorporateCardData> response) {
            progressBar.setVisibility(View.GONE);
            PojoCorporateCardData data = response.body();
            if (response.isSuccessful() && data != null && "1".equals(data.getResultFlag())
                    && data.getMessageData() != null && data.getMessageData().getCompanyInfo() != null) {
                cardData = data;
                showTemplate();
            } else if (data != null && data.getMessageData() != null && !TextUtils.isEmpty(data.getMessageData().getMessage())) {
                AppUtils.showSnackBar(ActivityCorporateCardView.this, data.getMessageData().getMessage());
            } else {
                AppUtils.showSnackBar(ActivityCorporateCardView.this, getString(R.string.message_something_wrong));
            }
        }

        @Override
        public void onFailure(Call<PojoCorporateCardData> call, Throwable t) {
            progressBar.setVisibility(View.GONE);
            AppUtils.showSnackBar(ActivityCorporateCardView.this, getString(R.string.message_something_wrong));
        }
    };

    /**
     * Company picture, name and tagline, and the office names one a line.
     */
    private void showTemplate() {
        PojoCorporateCardData.Companyinfo company = cardData.getMessageData().getCompanyInfo();
        companyText.setText(company.getCompanyName());
        taglineText.setText(company.getTagline());
        if (!TextUtils.isEmpty(company.getPictureUrl())) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.profile_photo).error(R.drawable.profile_photo).circleCrop();
            Glide.with(this).load("https://cards.example/assets/dp/" + company.getPictureUrl()).apply(options).into(companyImage);
        }
        StringBuilder offices = new StringBuilder();
        if (cardData.getMessageData().getOfficeInfo() != null) {
            for (PojoCorporateCardData.Officeinfo office : cardData.getMessageData().getOfficeInfo()) {
                offices.append(offices.length() > 0 ? "\n" : "").append(office.getOfficeName());
            }
        }
        officesText.setText(offices.toString());
        createButton.setVisibility(View.VISIBLE);
    }

    /**
     * A saved card comes back with result 653; this screen is then done.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 653 && resultCode == 653) {
            finish();
        }
    }
}
