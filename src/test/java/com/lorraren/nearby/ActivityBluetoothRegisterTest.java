package com.lorraren.nearby;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bluetooth registration: the screen lists the devices the server holds for the user, not those
 * of others.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityBluetoothRegisterTest extends ServerBackedTest {

    @Test
    public void theUsersRegisteredDevicesAreListed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-me").commit();
        store.device("device-me").addProperty("parentcardid", "ME");
        store.table("bluetoothids").put("AA:BB", record("deviceid", "AA:BB", "lable", "Car kit", "owner", "ME"));
        store.table("bluetoothids").put("CC:DD", record("deviceid", "CC:DD", "lable", "Speaker", "owner", "p2"));

        ActivityBluetoothRegister activity = Robolectric.buildActivity(ActivityBluetoothRegister.class).setup().get();
        RecyclerView registered = activity.findViewById(R.id.recyclerview_bluetooth_reg);

        waitFor(() -> registered.getAdapter() != null && registered.getAdapter().getItemCount() == 1);
    }
}
