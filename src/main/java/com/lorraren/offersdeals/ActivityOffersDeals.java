package com.lorraren.offersdeals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorraren.R;
import com.lorraren.myreward.ActivityClaimLorraRen;
import com.lorraren.myreward.ActivityFunctionalityList;
import com.lorraren.myreward.ActivityWeb;

/**
 * Hosts FragmentOffersDeals and opens the offer a row was tapped for.
 */
public class ActivityOffersDeals extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers_deals);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_offers_deals, new FragmentOffersDeals()).commit();
        }
    }

    /**
     * An offer with a page opens it; the id claim offer ("claimsharkid") opens the claim screen,
     * any other the deals it can be spent on.
     */
    public void openOffer(String url, String offerCode) {
        if (url != null && !url.isEmpty()) {
            startActivity(new Intent(this, ActivityWeb.class).putExtra("validUserBlog", url));
        } else if ("claimsharkid".equalsIgnoreCase(offerCode)) {
            startActivity(new Intent(this, ActivityClaimLorraRen.class));
        } else {
            startActivity(new Intent(this, ActivityFunctionalityList.class).putExtra("type", "deal"));
        }
    }
}
