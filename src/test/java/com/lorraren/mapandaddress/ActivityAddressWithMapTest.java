package com.lorraren.mapandaddress;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lorraren.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAddressWithMapTest {

    @Test
    public void tappedPointIsReturned() {
        // As the address forms open it: the address's position, its point and its map location.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAddressWithMap.class).putExtra("positionData", 2)
                .putExtra("lat", 17.37).putExtra("long", 78.48).putExtra("maplocation", "Old town");
        ActivityAddressWithMap activity = Robolectric.buildActivity(ActivityAddressWithMap.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in map reports a tap on its view at the camera's centre, the given point;
        // the device geocoder here knows no address for it.
        activity.getSupportFragmentManager().findFragmentById(R.id.address_map_picker).getView().performClick();

        activity.findViewById(R.id.button_confirm_location).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(17.37, result.getDoubleExtra("lat", 0), 0);
        assertEquals(78.48, result.getDoubleExtra("long", 0), 0);
        assertEquals("", result.getStringExtra("maplocation"));
        assertEquals(2, result.getIntExtra("positionData", -1));
        assertEquals(17.37, result.getDoubleExtra("latData", 0), 0);
        assertEquals(78.48, result.getDoubleExtra("longData", 0), 0);
        assertEquals("", result.getStringExtra("mapLocationData"));
    }
}
