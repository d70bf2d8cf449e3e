/*
 * Lets the user pair nearby Bluetooth devices and register or unregister them with a remote
 * service. The screen lists registered devices above the devices found by the latest scan.
 * Registered devices are fetched by loadRegistered at creation. All three requests go through the
 * same setBluetoothId call, with a JSON body whose isset flag selects registering or
 * unregistering. A scan starts from checkPermissionAndScan, fills foundDevices through the
 * broadcast receiver, and builds the scanned list when discovery finishes. Choosing a scanned
 * device only starts bonding: the receiver sends the registration after the bond completes, and
 * the callbacks then hide the pairing dialog and rebuild the lists.
 */
package com.lorraren.nearby;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.pojo.DevicesResponse;
import com.lorraren.utils.AppUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

/**
 * The receiver and all listeners are final fields created with the activity, so onStart and onStop
 * register and unregister the same receiver instance.
 */
public class ActivityBluetoothRegister extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView registeredRecycler, scannedRecycler;
    private TextView registeredLabel,noRecordText;

    private MyApplication app;
    private SharedPreferences prefs;

    private ContactRegisterAdapter registeredAdapter;
    private BluetoothScanAdapter scannedDevicesAdapter;
    private ProgressDialog scanDialog,pairDialog;

    /**
     * Holds the most recently enqueued request. loadRegistered, unregisterDevice and the
     * bond-completed branch of the receiver each overwrite it.
     */
    private Call<DevicesResponse> pendingCall;
    /**
     * Handles the initial fetch. A result flag of "1" rebuilds the registered list from
     * getMyDevices and strips those devices from the scanned list. Any other flag, an unsuccessful
     * response or a network failure shows the try-again snackbar. A null payload with flag "1"
     * shows nothing at all.
     */
    private final Callback<DevicesResponse> loadCallback = new Callback<DevicesResponse>() {
        @Override
        public void onResponse(Call<DevicesResponse> call, Response<DevicesResponse> response) {
            DevicesResponse devicesResponse = response.body();
            if (response.isSuccessful() && devicesResponse != null) {
                if (!TextUtils.isEmpty(devicesResponse.getResultFlag()) && devicesResponse.getResultFlag().equals("1")) {
                    DevicesResponse.DeviceData messageData = devicesResponse.getMessageData();
                    if (messageData != null) {

                        // An empty list hides the label and the registered list but keeps the
                        // previous adapter. That is why the scan-finished handler checks
                        // visibility before filtering.
                        if (messageData.getMyDevices().size() > 0) {
                            registeredLabel.setVisibility(View.VISIBLE);
                            registeredRecycler.setVisibility(View.VISIBLE);

                            registeredAdapter = new ContactRegisterAdapter(ActivityBluetoothRegister.this, messageData.getMyDevices());
                            registeredAdapter.setOnContactClickListener(unregisterListener);
                            registeredRecycler.setAdapter(registeredAdapter);
                            // The scanned list has an adapter only after a discovery has finished
                            // with at least one device. If this response arrives first, the
                            // scan-finished handler does the filtering instead.
                            if (scannedRecycler.getAdapter() != null) {
                                ((BluetoothScanAdapter) scannedRecycler.getAdapter()).removeRegistered(messageData.getMyDevices());
                                scannedRecycler.getAdapter().notifyDataSetChanged();
                            }
                            registeredRecycler.getAdapter().notifyDataSetChanged();
                        } else {
                            registeredRecycler.setVisibility(View.GONE);
                            registeredLabel.setVisibility(View.GONE);
                        }
                        // A non-empty already-registered list only adds a snackbar; neither list
                        // changes because of it.
                        if (messageData.getAlreadyRegisteredDevices().size() > 0) {
                            AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_bt_already_registed));
                        }
                    }
                } else {
                    AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_tryagain));
                }
            } else {
                AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_tryagain));
            }
        }

        @Override
        public void onFailure(Call<DevicesResponse> call, Throwable t) {
            AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_tryagain));
        }
    };
    /**
     * Shared by registration and unregistration. It rebuilds the lists the same way as
     * loadCallback, but also hides the pairing dialog on every outcome, including failure, because
     * a registration follows the pairing that opened that dialog.
     */
    private final Callback<DevicesResponse> registerCallback = new Callback<DevicesResponse>() {
        @Override
        public void onResponse(Call<DevicesResponse> call, Response<DevicesResponse> response) {
            DevicesResponse devicesResponse = response.body();
            if (response.isSuccessful() && devicesResponse != null) {
                if (!TextUtils.isEmpty(devicesResponse.getResultFlag()) && devicesResponse.getResultFlag().equals("1")) {
                    DevicesResponse.DeviceData messageData = devicesResponse.getMessageData();
                    if (messageData!=null) {

                        if(messageData.getMyDevices().size()>0) {
                            registeredLabel.setVisibility(View.VISIBLE);
                            registeredRecycler.setVisibility(View.VISIBLE);

                            registeredAdapter = new ContactRegisterAdapter(ActivityBluetoothRegister.this, messageData.getMyDevices());
                            registeredAdapter.setOnContactClickListener(unregisterListener);
                            registeredRecycler.setAdapter(registeredAdapter);
                            registeredRecycler.getAdapter().notifyDataSetChanged();
                            if (scannedRecycler.getAdapter() != null) {
                                ((BluetoothScanAdapter) scannedRecycler.getAdapter()).removeRegistered(messageData.getMyDevices());
                                scannedRecycler.getAdapter().notifyDataSetChanged();
                            }
                        }else{
                            registeredRecycler.setVisibility(View.GONE);
                            registeredLabel.setVisibility(View.GONE);
                        }
                        if(pairDialog!=null && pairDialog.isShowing()) pairDialog.hide();
                        if (messageData.getAlreadyRegisteredDevices().size() > 0) {
                            AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_bt_already_registed));
                        }
                    }else{
                        // A flag of "1" with no payload is treated as a failure here, unlike in
                        // loadCallback, which stays silent in that case.
                        if(pairDialog!=null && pairDialog.isShowing()) pairDialog.hide();
                        AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_tryagain));
                    }
                } else {
                    if(pairDialog!=null && pairDialog.isShowing()) pairDialog.hide();
                    AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_tryagain));
                }
            } else {
                if(pairDialog!=null && pairDialog.isShowing()) pairDialog.hide();
                AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_tryagain));
            }
        }

        @Override
        public void onFailure(Call<DevicesResponse> call, Throwable t) {
            if(pairDialog!=null && pairDialog.isShowing()) pairDialog.hide();
            AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_tryagain));
        }
    };

    /**
     * Collects the devices reported during the current discovery, and the scanned adapter is built
     * directly on this list. startScan clears it before each discovery. A device reported more
     * than once is added each time it is reported.
     */
    private final List<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Receives the three broadcasts registered in onStart. Found devices are collected, the end of
     * discovery builds the scanned list, and bond-state changes drive re-pairing, registration and
     * cancellation.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                foundDevices.add(device);

                Log.e("Tomas", "onReceive: "+device.getName()+"\n"+device.getBluetoothClass().getDeviceClass()+"\n"+device.getBluetoothClass().getMajorDeviceClass());
            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                // When nothing was found, the no-record text replaces the list. In both cases the
                // scan dialog is dismissed at the end.
                if(foundDevices.size()>0) {
                    noRecordText.setVisibility(View.GONE);
                    scannedRecycler.setVisibility(View.VISIBLE);
                    scannedDevicesAdapter = new BluetoothScanAdapter(ActivityBluetoothRegister.this, foundDevices);
                    scannedDevicesAdapter.setOnDeviceClickListener(registerListener);
                    scannedRecycler.setAdapter(scannedDevicesAdapter);
                    // The visibility test skips the filter when loadCallback has hidden the
                    // registered list. Its old adapter is still attached then, and its stale
                    // entries must not remove scanned devices.
                    if (registeredRecycler.getAdapter() != null && registeredRecycler.getVisibility()==View.VISIBLE) {
                        scannedDevicesAdapter.removeRegistered(((ContactRegisterAdapter) registeredRecycler.getAdapter()).getContacts());
                    }
                    scannedRecycler.getAdapter().notifyDataSetChanged();
                }else{
                    scannedRecycler.setVisibility(View.GONE);
                    noRecordText.setVisibility(View.VISIBLE);
                }
                if(scanDialog!=null) scanDialog.dismiss();
            }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                // -1 is the fallback for a missing extra. It matches none of the bond constants,
                // so such a broadcast falls through every branch and is ignored.
                final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                Log.e("Tomas", "Bond_state_changed: prev : "+previousBondState+" current : "+bondState);
                // Bonded-to-none follows togglePairing removing an existing bond. The device is
                // bonded again at once and the pairing dialog is shown. Choosing an already paired
                // device therefore re-pairs it, and the next branch then registers it.
                if (previousBondState == BluetoothDevice.BOND_BONDED && bondState == BluetoothDevice.BOND_NONE) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try{
                        if(pairDevice(device)){
                            //pair
                            pairDialog = new ProgressDialog(ActivityBluetoothRegister.this);
                            pairDialog.setMessage(getString(R.string.message_bluetooth_pair));
                            pairDialog.setCancelable(false);
                            pairDialog.setCanceledOnTouchOutside(false);
                            pairDialog.show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Log.e("tomas", "onReceive: unpaired" );
                }else if( previousBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_BONDED){
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    pendingCall = app.getApiService().setBluetoothId(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""),
                            "setbluetoothidentity", buildRegisterJson(device.getAddress(),device.getName()), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
                    pendingCall.enqueue(registerCallback);
                    Log.e("tomas", "onReceive: paired" );
                }else if( previousBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_NONE){
                    if(pairDialog!=null && pairDialog.isShowing()) pairDialog.hide();
                    AppUtils.showSnackBar(coordinatorLayout, getResources().getString(R.string.message_bluetooth_pair_cancel));
                    Log.e("tomas", "onReceive: paired cancel" );
                }
            }
        }
    };

    /**
     * The swipe indicator is stopped immediately; the scan dialog shows progress instead.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            checkPermissionAndScan();
            refreshLayout.setRefreshing(false);
        }
    };

    /**
     * Asks for confirmation before unregistering a tapped registered device. In the shared layout,
     * the button with the no id carries the yes label and performs the action. The button with the
     * yes id only closes the dialog.
     */
    private final ContactRegisterAdapter.OnContactClickListener unregisterListener = new ContactRegisterAdapter.OnContactClickListener() {
        @Override
        public void onContactClick(final int position) {

            final Dialog dialog = new Dialog(ActivityBluetoothRegister.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_exitapp);
            dialog.setCancelable(false);

            TextView textExit = (TextView) dialog.findViewById(R.id.textview_exitapp_exit);
            TextView textConfirm = (TextView) dialog.findViewById(R.id.textview_exitapp_confirm);
            Button buttonYes = (Button) dialog.findViewById(R.id.button_exitapp_yes);
            Button buttonNo = (Button) dialog.findViewById(R.id.button_exitapp_no);

            textExit.setText(getString(R.string.info));
            textConfirm.setText("Are you sure you want to unregister it with your tidecard?");
            buttonYes.setText(getString(R.string.message_no));
            buttonNo.setText(getString(R.string.message_yes));

            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up when the button is pressed, not when the row was
                    // tapped. If registeredAdapter was replaced in between, the position indexes
                    // the new list.
                    unregisterDevice(registeredAdapter.getItem(position));
                    dialog.dismiss();
                }
            });

            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

    };
    /**
     * Shows the same confirmation dialog for a scanned device. Confirming only hands the device to
     * togglePairing; registration happens later, when the receiver sees the bond complete.
     */
    private final BluetoothScanAdapter.OnDeviceClickListener registerListener = new BluetoothScanAdapter.OnDeviceClickListener() {
        @Override
        public void onDeviceClick(final int position) {
            final Dialog dialog = new Dialog(ActivityBluetoothRegister.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_exitapp);
            dialog.setCancelable(false);

            TextView textExit = (TextView) dialog.findViewById(R.id.textview_exitapp_exit);
            TextView textConfirm = (TextView) dialog.findViewById(R.id.textview_exitapp_confirm);
            Button buttonYes = (Button) dialog.findViewById(R.id.button_exitapp_yes);
            Button buttonNo = (Button) dialog.findViewById(R.id.button_exitapp_no);

            textExit.setText(getString(R.string.info));
            textConfirm.setText("Are you sure you want to register it with your tidecard?");
            buttonYes.setText(getString(R.string.message_no));
            buttonNo.setText(getString(R.string.message_yes));

            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePairing(scannedDevicesAdapter.getItem(position));
                    dialog.dismiss();
                }
            });

            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };

    /**
     * Both lists start hidden until data arrives. The scan and the registered-device request then
     * run side by side, and either may finish first, so each result handler filters the other
     * list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_register);

        this.app = (MyApplication) getApplicationContext();
        this.prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        setupToolbar();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_bluetooth_reg);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_bluetooth_reg);
        refreshLayout.setOnRefreshListener(refreshListener);
        registeredRecycler = (RecyclerView) findViewById(R.id.recyclerview_bluetooth_reg);
        scannedRecycler = (RecyclerView) findViewById(R.id.recyclerview_bluetooth_scanned);
        registeredLabel = (TextView) findViewById(R.id.txt_reg_device);
        noRecordText = (TextView) findViewById(R.id.textview_bluetooth_reg_no_record);

        registeredRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        scannedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        registeredRecycler.setVisibility(View.GONE);
        registeredRecycler.setNestedScrollingEnabled(false);
        scannedRecycler.setNestedScrollingEnabled(false);
        scannedRecycler.setVisibility(View.GONE);

        checkPermissionAndScan();
        loadRegistered();
    }

    /**
     * Sends isset true with an empty identity array, and loadCallback reads the registered list
     * from the response. Device id, app id and token come from shared preferences, each defaulting
     * to an empty string.
     */
    private void loadRegistered(){
        pendingCall = app.getApiService().setBluetoothId(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""),
                "setbluetoothidentity", "{\"isset\":true,\"bluetoothidentity\":[]}", "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
        pendingCall.enqueue(loadCallback);
    }

    // removeBond and createBond are hidden platform methods, called by reflection
    private boolean unpairDevice(BluetoothDevice device) throws Exception {
        Method removeBondMethod = Class.forName("android.bluetooth.BluetoothDevice").getMethod("removeBond");
        return (boolean) removeBondMethod.invoke(device);
    }

    /**
     * Returns createBond's boolean: true means bonding has begun, and the result arrives later as
     * ACTION_BOND_STATE_CHANGED. Reflection exceptions propagate to the callers, which print them.
     */
    private boolean pairDevice(BluetoothDevice device) throws Exception {
        Method createBondMethod = Class.forName("android.bluetooth.BluetoothDevice").getMethod("createBond");
        boolean returnValue = (boolean) createBondMethod.invoke(device);
        return returnValue;
    }

    /**
     * A bonded device is unbonded, and the receiver's bonded-to-none branch pairs it again. An
     * unbonded device is paired directly, and the pairing dialog appears only when createBond
     * returns true. In both cases registration is sent later from the receiver, not from here.
     */
    private void togglePairing(BluetoothDevice device){
        if(device.getBondState()== BluetoothDevice.BOND_BONDED) {
            try {
                unpairDevice(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            try{
                if(pairDevice(device)){
                    pairDialog = new ProgressDialog(ActivityBluetoothRegister.this);
                    pairDialog.setMessage(getString(R.string.message_bluetooth_pair));
                    pairDialog.setCancelable(false);
                    pairDialog.setCanceledOnTouchOutside(false);
                    pairDialog.show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends isset false with the stored device id and label. The response goes to
     * registerCallback, so the lists refresh exactly as they do after a registration.
     */
    private void unregisterDevice(DevicesResponse.DeviceData.Device device){
        pendingCall = app.getApiService().setBluetoothId(prefs.getString(getString(R.string.pref_device_id), ""), prefs.getString(getString(R.string.pref_device_app_id), ""),
                "setbluetoothidentity", buildUnregisterJson(device), "1.0.6", prefs.getString(getString(R.string.pref_device_token), ""));
        pendingCall.enqueue(registerCallback);

    }

    /**
     * Builds {"isset":false,"bluetoothidentity":[{"deviceid":…,"lable":…}]}, a single-entry array
     * with the same keys as buildRegisterJson. A JSONException is only printed, and whatever had
     * been built up to that point is returned.
     */
    private String buildUnregisterJson(DevicesResponse.DeviceData.Device device){
        JSONObject mainObject = new JSONObject();
        try{
            mainObject.put("isset",false);
            JSONArray arrayRegister = new JSONArray();
                JSONObject registerObject = new JSONObject();
                registerObject.put("deviceid",device.getDeviceId());
                registerObject.put("lable",device.getLabel());
            arrayRegister.put(registerObject);
            mainObject.put("bluetoothidentity",arrayRegister);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return mainObject.toString();
    }
    /**
     * Builds the same shape with isset true. For example, an address and a name become one array
     * entry, with the address under deviceid and the name under lable.
     */
    private String buildRegisterJson(String deviceId, String deviceName){
        JSONObject mainObject = new JSONObject();
        try{
            mainObject.put("isset",true);
            JSONArray arrayRegister = new JSONArray();
                JSONObject registerObject = new JSONObject();
                registerObject.put("deviceid",deviceId);
                registerObject.put("lable",deviceName);
            arrayRegister.put(registerObject);
            mainObject.put("bluetoothidentity",arrayRegister);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return mainObject.toString();
    }

    /**
     * Home goes back. The refresh menu item runs the same permission check and scan as
     * swipe-to-refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
            return true;
        }else if(item.getItemId()==R.id.menu_refresh){
            checkPermissionAndScan();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appbar_bluetooth_reg);
        toolbar.setTitle(getResources().getString(R.string.activity_bluetooth_register));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bluetooth_reg, menu);
        return true;
    }

    /**
     * When Bluetooth is off, this requests discoverability, which also asks the user to enable
     * Bluetooth, and returns without scanning. A later refresh is then needed to start discovery.
     */
    private void checkPermissionAndScan(){

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            startActivity(discoverableIntent);
            return;
        }
        // From Marshmallow on, discovery needs the coarse location permission at runtime. A
        // granted permission scans now; a denied one requests it with code 1744, and
        // onRequestPermissionsResult continues the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (ContextCompat.checkSelfPermission(getBaseContext(), ACCESS_COARSE_LOCATION)) {
                // The inner test repeats the same check, so this case always requests the
                // permission.
                case PackageManager.PERMISSION_DENIED:
                    if (ContextCompat.checkSelfPermission(getBaseContext(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{ACCESS_COARSE_LOCATION}, 1744);
                        return;
                    }
                    return;
                case PackageManager.PERMISSION_GRANTED:
                    startScan();
                    return;
                default:
                    return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1744:
                if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                } else {
                    startScan();
                    return;
                }

            default:
                return;
        }
    }

    /**
     * Opens a non-cancelable scan dialog whose Cancel button stops discovery. foundDevices is
     * cleared just before discovery starts so that results from an earlier scan do not mix in. The
     * dialog closes when ACTION_DISCOVERY_FINISHED reaches the receiver.
     */
    private void startScan(){

        scanDialog = new ProgressDialog(this);
        scanDialog.setMessage(getString(R.string.message_bluetooth_scan));
        scanDialog.setCancelable(false);
        scanDialog.setCanceledOnTouchOutside(false);
        scanDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                dialog.dismiss();
            }
        });
        scanDialog.show();
        foundDevices.clear();
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    /**
     * The receiver is active only between onStart and onStop. Discovery or bond results that
     * arrive while the activity is stopped are never handled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter deviceFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        deviceFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        deviceFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, deviceFilter);
    }

    /**
     * Hides a pairing dialog that is still showing. The scan dialog is left as it is.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(bluetoothReceiver);
        if(pairDialog!=null && pairDialog.isShowing())pairDialog.hide();
    }
}
