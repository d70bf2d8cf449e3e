package com.lorraren.qrcode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.RatingBar;

import com.lorraren.MyApplication;
import com.lorraren.R;
import com.lorraren.server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityScanQRCodeTest {

    private static ApiServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty(MyApplication.API_BASE_URL_SETTING, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(MyApplication.API_BASE_URL_SETTING);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private ActivityScanQRCode open(boolean ratingRequired) {
        Intent intent = new Intent(context, ActivityScanQRCode.class)
                .putExtra("proscheme_code", "DEAL1").putExtra("rating_required", ratingRequired);
        return Robolectric.buildActivity(ActivityScanQRCode.class, intent).setup().get();
    }

    @Test
    public void scannedCodeIsSentOnceAndARepeatIsRejected() throws Exception {
        ActivityScanQRCode first = open(false);
        first.onCodeScanned("CODE1");
        waitFor(first::isFinishing);
        assertEquals("Scan of CODE1 recorded", ShadowToast.getTextOfLatestToast());

        ActivityScanQRCode second = open(false);
        second.onCodeScanned("CODE1");
        waitFor(() -> "This code was already scanned".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
    }

    @Test
    public void aRatedDealIsSentOnlyOnceRated() throws Exception {
        ActivityScanQRCode activity = open(true);
        activity.onCodeScanned("CODE2");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_exitapp_yes).performClick();
        assertTrue(dialog.isShowing());

        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        dialog.findViewById(R.id.button_exitapp_yes).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Scan of CODE2 recorded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineScanIsQueuedAndSentWhenBackOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityScanQRCode offline = open(false);
        offline.onCodeScanned("CODE3");
        assertTrue(offline.isFinishing());
        assertTrue(OfflineScanStore.getInstance().getUnsyncedCodes().contains("CODE3"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        open(false);
        waitFor(() -> !OfflineScanStore.getInstance().hasPendingScans());
        assertTrue(server.store.records("promoscans").toString().contains("\"CODE3\""));
    }
}
