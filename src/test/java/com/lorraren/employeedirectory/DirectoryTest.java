package com.lorraren.employeedirectory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorraren.R;
import com.lorraren.server.ServerBackedTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The company directory: the user's companies, a company's offices, an office's employees, each
 * fetched from the server when nothing is stored yet.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest extends ServerBackedTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void seed() {
        store.table("companies").put("C1", record("_id", "C1", "companyname", "Acme"));
        JsonObject office = record("_id", "O1", "companyid", "C1", "officename", "Pune");
        office.add("address", new JsonArray());
        store.table("offices").put("O1", office);
        store.table("cards").put("M1", record("cardid", "M1", "parentcardid", "ME", "companyid", "C1",
                "officeid", "O1", "name", "mia", "cardtype", "professional", "visibility", "true"));
        store.table("cards").put("E1", record("cardid", "E1", "parentcardid", "P2", "companyid", "C1",
                "officeid", "O1", "name", "eve", "cardtype", "professional", "visibility", "true"));
    }

    @Before
    public void signIn() {
        store.device("device-1").addProperty("parentcardid", "ME");
        app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_device_id), "device-1").commit();
    }

    /** Waits for the list's first row, taps it and answers the screen it starts. */
    private static Intent tapFirstRow(Activity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerview_employee_directory);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Swipe-menu rows take taps on their content view.
        android.view.View content = row.findViewById(R.id.smContentView);
        (content != null ? content : row).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void companyListOpensItsOffices() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivityCompanyDirectory.class).setup().get();

        Intent next = tapFirstRow(activity);

        assertEquals(ActivityOfficeDirectory.class.getName(), next.getComponent().getClassName());
        assertEquals("C1", next.getStringExtra("key_companyId"));
        assertEquals("Acme", next.getStringExtra("key_companyName"));
    }

    @Test
    public void officeListOpensItsEmployees() throws Exception {
        Intent intent = new Intent(app, ActivityOfficeDirectory.class)
                .putExtra("key_companyId", "C1").putExtra("key_companyName", "Acme");
        Activity activity = Robolectric.buildActivity(ActivityOfficeDirectory.class, intent).setup().get();

        Intent next = tapFirstRow(activity);

        assertEquals(ActivityEmployeeDirectory.class.getName(), next.getComponent().getClassName());
        assertEquals("O1", next.getStringExtra("key_officeId"));
    }

    @Test
    public void officeEmployeesAreFetchedAndStored() throws Exception {
        Intent intent = new Intent(app, ActivityEmployeeDirectory.class)
                .putExtra("key_officeId", "O1").putExtra("key_companyId", "C1").putExtra("key_officeName", "Pune");
        Robolectric.buildActivity(ActivityEmployeeDirectory.class, intent).setup();

        waitFor(() -> EmployeeStore.getInstance().countEmployeesInOffice("O1") == 2);
    }

    /** Two searches typed before the first has answered leave no progress dialog behind. */
    @Test
    public void quickSearchesLeaveNoDialogShowing() throws Exception {
        Intent intent = new Intent(app, ActivityEmployeeDirectory.class)
                .putExtra("key_officeId", "O1").putExtra("key_companyId", "C1").putExtra("key_officeName", "Pune");
        Activity activity = Robolectric.buildActivity(ActivityEmployeeDirectory.class, intent).setup().get();
        EditText search = activity.findViewById(R.id.edittext_employees_search);

        search.setText("eve");
        search.setText("evel");

        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }
}
