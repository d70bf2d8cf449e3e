package com.lorraren.groups.corporatecard;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lorraren.MyApplication;
import com.lorraren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CorporateGroupsTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void anOfficeOfTheCompanyOpensItsEmployees() {
        ContentValues office = new ContentValues();
        office.put("officeid", "o1");
        office.put("companyid", "k1");
        office.put("officeName", "pune office");
        office.put("totalemployee", "3");
        office.put("companyTotalEmployee", "3");
        MyApplication.getDatabase().db.insert("corporateCompanyOffices", null, office);

        ActivityGroupCorporateDetailNew activity = Robolectric.buildActivity(ActivityGroupCorporateDetailNew.class,
                new Intent(app, ActivityGroupCorporateDetailNew.class).putExtra("companyid", "k1").putExtra("companyname", "acme"))
                .setup().get();
        RecyclerView offices = activity.findViewById(R.id.recyclerview_corporate_detail_offices);
        offices.measure(0, 0);
        offices.layout(0, 0, 480, 800);
        offices.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGroupCorporateDetailEmployees.class.getName(), next.getComponent().getClassName());
        assertEquals("o1", next.getStringExtra("officeid"));
        assertEquals("k1", next.getStringExtra("companyid"));
    }

    @Test
    public void invitingNowOpensTheColleaguesOfTheCompany() {
        ActivityInviteLater activity = Robolectric.buildActivity(ActivityInviteLater.class,
                new Intent(app, ActivityInviteLater.class).putExtra("companyname", "acme").putExtra("companyid", "k1"))
                .setup().get();
        activity.findViewById(R.id.button_invite_later_invite_now).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCorporateAddCollegues.class.getName(), next.getComponent().getClassName());
        assertEquals("k1", next.getStringExtra("companyid"));
    }
}
