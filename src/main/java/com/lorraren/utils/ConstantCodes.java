package com.lorraren.utils;

import android.graphics.Bitmap;

import com.lorraren.pojo.UserRegistrationData;

import java.io.File;

/**
 * Class holding the most commonly used codes
 */
public class ConstantCodes {

    /**
     * Process-wide mutable fields: any class can overwrite them, and access is not synchronized.
     */
    public static String userName;
    public static String userEmail;
    public static String userToken;
    public static Bitmap userPhoto;
    public static Bitmap userPhotoThumb;
    public static String userId;
    /**
     * Parallel arrays: the name at index i goes with the code at index i, so both must change
     * together.
     */
    public static final String countryNames[] = { "INDIA" };
    public static final String countryCodes[] = { "+91" };

    public final static Bitmap.CompressFormat pngFormat = Bitmap.CompressFormat.PNG;
    public final static Bitmap.CompressFormat jpegFormat = Bitmap.CompressFormat.JPEG;

    public static File cacheFile;
    public static File logFile;
    /**
     * Registration data held between screens; cleared whenever a new registration starts.
     */
    public static UserRegistrationData pendingRegistrationData;

    // ---- part: mycards ----
    public static String pictureFileName;
    public static String backgroundFileName;


    public enum SEARCH_TYPE {
        FROM_EMPLOYEE_DIR_PAGE,
        FROM_OFFICE_DIR_PAGE,
        FROM_COMPANY_DIR_PAGE
    }

    // ---- part: promotions ----
    /**
     * The quiz of the promotional offer being taken; cleared when the user leaves the quiz.
     */
    public static String currentQuiz;
}
