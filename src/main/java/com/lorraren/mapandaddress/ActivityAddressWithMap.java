package com.lorraren.mapandaddress;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorraren.R;

import java.util.List;
import java.util.Locale;

/**
 * Map picker opened by ActivityAddressBasicInfo (request 2) with the "lat", "long" and
 * "maplocation" extras. A tap on the map picks that point; OK returns the picked point under the
 * same three extras, and under "latData", "longData" and "mapLocationData" with the "positionData"
 * given, as the address forms of the cards and of the sign-up read it.
 */
public class ActivityAddressWithMap extends AppCompatActivity implements OnMapReadyCallback {

    private double latitude;
    private double longitude;
    private String mapLocation = "";
    private TextView locationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_with_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_address_map);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        latitude = getIntent().getDoubleExtra("lat", 0);
        longitude = getIntent().getDoubleExtra("long", 0);
        mapLocation = getIntent().getStringExtra("maplocation");
        locationText = (TextView) findViewById(R.id.textview_picked_location);
        showLocation();
        findViewById(R.id.button_confirm_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("lat", latitude).putExtra("long", longitude)
                        .putExtra("maplocation", mapLocation)
                        .putExtra("positionData", getIntent().getIntExtra("positionData", -1))
                        .putExtra("latData", latitude).putExtra("longData", longitude).putExtra("mapLocationData", mapLocation));
                finish();
            }
        });
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.address_map_picker)).getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        if (latitude != 0 && longitude != 0) {
            LatLng latLng = new LatLng(latitude, longitude);
            map.addMarker(new MarkerOptions().position(latLng));
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                mapLocation = addressLine(latLng);
                map.clear();
                map.addMarker(new MarkerOptions().position(latLng));
                showLocation();
            }
        });
    }

    /**
     * The device geocoder's first address line for the point, or "" when it finds none.
     */
    private String addressLine(LatLng latLng) {
        try {
            List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (found != null && found.size() > 0 && found.get(0).getAddressLine(0) != null) {
                return found.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void showLocation() {
        locationText.setText(!TextUtils.isEmpty(mapLocation) ? mapLocation : getString(R.string.text_no_map_location));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
