package com.lorraren.utils;

import android.text.InputFilter;
import android.text.SpannedString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppUtilsTest {

    private TimeZone deviceZone;

    @Before
    public void setUp() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void splitNameReadsTheJoinedNameField() {
        HashMap<String, String> name = AppUtils.splitName("Ann Marie Van Lee (Jr)");
        assertEquals("Ann", name.get("GivenName"));
        assertEquals("Marie Van", name.get("MiddleName"));
        assertEquals("Lee", name.get("FamilyName"));
        assertEquals("Jr", name.get("Suffix"));

        name = AppUtils.splitName("Ann");
        assertEquals("Ann", name.get("GivenName"));
        assertEquals("", name.get("FamilyName"));
        assertEquals("", name.get("Suffix"));
    }

    @Test
    public void validatesEmailsMobileNumbersAndUrls() {
        assertFalse(AppUtils.isNotValidEmail("asha.rao@example.com"));
        assertTrue(AppUtils.isNotValidEmail("asha.rao@"));
        assertTrue(AppUtils.isNotValidEmail(""));

        assertTrue(AppUtils.isValidMobileNumber("+91 98765 43210"));
        assertFalse(AppUtils.isValidMobileNumber("+91 12345 67890"));
        assertFalse(AppUtils.isValidMobileNumber("98765"));
        assertTrue(AppUtils.isPhoneNumber("+919876543210"));
        assertFalse(AppUtils.isPhoneNumber("asha.rao@example.com"));

        assertTrue(AppUtils.isValidUrl("www.example.com/asha"));
        assertTrue(AppUtils.isValidUrl("https://example.com/p?id=1"));
        assertFalse(AppUtils.isValidUrl("not a link"));
    }

    @Test
    public void normalizesNumbersToInternationalForm() {
        assertEquals("+919876543210", AppUtils.normalizePhoneNumber("098765 43210"));
        assertEquals("+919876543210", AppUtils.normalizePhoneNumber("9876543210"));
        assertEquals("+442079460000", AppUtils.normalizePhoneNumber("0044 20 7946 0000"));
        assertTrue(AppUtils.hasLongSubstring("9876543210", "+919876543210"));
        assertFalse(AppUtils.hasLongSubstring("9876543211", "+919876543210"));
    }

    @Test
    public void inputFiltersDropTheCharactersTheyBar() {
        assertEquals("Asha Rao", filter(AppUtils.nameFilter, "Asha2 Rao!"));
        assertEquals("asha@example.com", filter(AppUtils.usernameFilter, "asha @example.com"));
        assertEquals("Team A", filter(AppUtils.tildeFilter, "~Team A"));
        assertEquals("b", filter(AppUtils.noAngleBracketsFilter, "<b>"));
        assertEquals("+91 98765-43210", filter(AppUtils.phoneCharsFilter, "+91 98765-43210#"));
        assertEquals("Acme & Co.", filter(AppUtils.symbolTextFilter, "Acme & Co.*"));
    }

    @Test
    public void formatsDates() {
        assertEquals("15-06-1990", AppUtils.formatDateDMY("1990-06-15"));
        assertEquals("1st June 1990", AppUtils.formatDateOrdinal("1990-06-01"));
        assertEquals("12th June 1990", AppUtils.formatDateOrdinal("1990-06-12"));
        assertEquals("22nd June 1990", AppUtils.formatDateOrdinal("1990-06-22T00:00:00.000+05:30"));
        assertEquals("1970-01-01T00:00:00.000Z", AppUtils.toIsoUtc(new Date(0)));
        // an ISO time in UTC is shown in the device's zone
        assertEquals("01 Jan 1970 05:30 AM", AppUtils.formatDateTime("1970-01-01T00:00:00.000Z"));
        assertEquals("soon", AppUtils.formatDate("soon"));
    }

    @Test
    public void titleCasesEachWord() {
        assertEquals("Ravi  Shah", AppUtils.toTitleCase("rAVI  shah"));
        assertEquals("", AppUtils.toTitleCase(null));
        assertEquals("<font color='#1B75BB'>Dr</font> Asha", AppUtils.htmlLabelBlue("Dr", "Asha", ""));
        assertEquals("Asha Rao", AppUtils.formatDomainHtml(" Asha Rao"));
    }

    private static String filter(InputFilter filter, String typed) {
        CharSequence kept = filter.filter(typed, 0, typed.length(), new SpannedString(""), 0, 0);
        return kept == null ? typed : kept.toString();
    }
}
