/*
 * Collects per-slot device ids, SIM states, operator names, line numbers, roaming flags and
 * subscriber ids for a two-slot phone, and adds extras to an Intent so a call is placed on a
 * chosen slot. getInstance builds one shared helper and runs load on it. load tries a fixed
 * sequence of sources: the stock TelephonyManager, system properties, vendor multi-SIM manager
 * classes, getSubscriberInfo, subscription-id calls and per-slot TelephonyManager objects. Most
 * fallback steps run only while isInfoFound reports a gap. Every reflective call goes through
 * invokeMethod, which turns any failure into null, so an absent method just moves the probe on to
 * the next candidate name or source. The public getters, isDualSim and putSlotExtras then read the
 * fields that load left behind.
 */
package com.lorraren.dialer.Utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to assist in Dual SIM mobiles.
 * Reads per-slot SIM details through reflection on stock and vendor telephony APIs.
 */

public final class DualSimHelper {

    /**
     * Intent extra keys that putSlotExtras sets, all to the same per-slot phone type value, so a
     * dialer reading any one of these keys receives the slot choice.
     */
    private static final String[] PHONE_ACCOUNT_SLOT_EXTRAS;

    /**
     * Parameter-type arrays for Class.getMethod. The int, long and short forms let one method name
     * be looked up with a slot argument of each width, and STRING_ARG matches a single String
     * parameter such as the one SystemProperties.get takes.
     */
    private static final Class[] INT_ARG;
    private static final Class[] LONG_ARG;
    private static final Class[] SHORT_ARG;
    private static final Class[] STRING_ARG;

    /**
     * Candidate method names for each value, tried in array order. A name the device lacks costs
     * nothing, because invokeMethod returns null and the next name is tried.
     */
    private static final String[] getDeviceIdMethodCallers;
    private static final String[] getNetworkOperatorNameMethodCallers;
    private static final String[] getSimOperatorNameMethodCallers;
    private static final String[] getSimStateMethodCallers;
    private static final String[] getLine1NumberMethodCallers;
    private static final String[] isNetworkRoamingMethodCallers;

    /**
     * Property keys read through TelephonyManager.getTelephonyProperty with a slot index, in
     * getTelephonyProp.
     */
    private static final String[] simOperatorNameTelephonyProperties;
    private static final String[] networkOperatorNameTelephonyProperties;
    /**
     * Property keys indexed first by slot (0 or 1) and read directly with SystemProperties.get in
     * getTelephonyProperties. The outer length of 2 has to match the two SubInfo records, since
     * the loop indexes this array by record index.
     */
    private static final String[][] simOperatorNameProperties = new String[2][];
    private static final String[][] networkOperatorNameProperties;

    /**
     * Class names given to getInfoFromMultiSimManager one at a time from load. That loop stops
     * before the next class once isInfoFound holds.
     */
    private static final String[] multiSimManagerClasses;
    private static final String[] subscriberInfoMethodCallers;
    /**
     * TelephonyManager method names that are called with a slot index and are expected to return a
     * TelephonyManager bound to that slot.
     */
    private final String[] defaultPhoneMethodCallers = {"getDefault", "getTmBySlot"};

    /**
     * An empty string means no id has been found yet. isDeviceIdFound, isDualSim and the device-id
     * loop in getInfoFromMultiSimManager all test for emptiness.
     */
    private String deviceId1 = "";
    private String deviceId2 = "";

    /**
     * 0 equals TelephonyManager.SIM_STATE_UNKNOWN and is also what callMethodForInt returns on
     * failure. For this reason, a non-zero value is what ends the state-probing loops.
     */
    private int simState1 = 0;
    private int simState2 = 0;

    /**
     * Argument values sent for slot 1 and slot 2 to the device-id methods, and written into the
     * dialing extras. They start as 0 and 1 and are replaced only when the getDeviceIdExt name is
     * reached.
     */
    private int mainPhoneType = 0;
    private int subPhoneType = 1;
    /**
     * Changed only by checkMultiSimSupported. isDualSim consults it only when both SIM states are
     * still 0.
     */
    private boolean isMultiSimEnabled = true;

    private final Context context;
    private final TelephonyManager telephonyManager;

    /**
     * Declared volatile so that threads taking the unsynchronized null check in getInstance see
     * the reference written inside the lock.
     */
    private static volatile DualSimHelper INSTANCE;

    static {
        PHONE_ACCOUNT_SLOT_EXTRAS = new String[] {
                "com.android.phone.DialingMode",
                "com.android.phone.extra.slot",
                "com.asustek.phone.Dialer",
                "extra_asus_dial_use_dualsim",
                "linkID",
                "network_access_mode_id",
                "phone",
                "phone_type",
                "sim_subscription",
                "simId",
                "simnum",
                "simNum",
                "simSlot",
                "slot",
                "SLOT_ID",
                "slotId",
                "sub_id",
                "subId",
                "subscriber_id",
                "SubscriberId",
                "subscription",
                "Subscription",
                "type_call"
        };

        INT_ARG = new Class[]{Integer.TYPE};
        LONG_ARG = new Class[]{Long.TYPE};
        SHORT_ARG = new Class[]{Short.TYPE};
        STRING_ARG = new Class[]{String.class};

        // getDeviceIdExt comes last because reaching it first swaps in vendor phone types for the
        // slot arguments. The earlier names are called with the defaults 0 and 1.
        getDeviceIdMethodCallers = new String[]{
                "getDeviceId", "getDeviceIdDs", "getDeviceIdGemini", "getDeviceIdExt"
        };

        getSimOperatorNameMethodCallers = new String[]{
                "getSimOperatorNameGemini", "getSimOperatorName"
        };

        getNetworkOperatorNameMethodCallers = new String[]{
                "getNetworkOperatorNameGemini", "getNetworkOperatorName"
        };

        // Tried until one name yields a non-zero state for either slot.
        getSimStateMethodCallers = new String[]{
                "getSimState", "getSimStateGemini", "getIccState"
        };

        getLine1NumberMethodCallers = new String[]{
                "getLine1Number"
        };

        isNetworkRoamingMethodCallers = new String[]{
                "isNetworkRoaming"
        };

        multiSimManagerClasses = new String[]{
                "android.telephony.MSimTelephonyManager",
                "com.lge.telephony.msim.LGMSimTelephonyManager",
                "com.asus.telephony.AsusTelephonyManager"
        };

        subscriberInfoMethodCallers = new String[]{
                "getSubscriberId"
        };

        simOperatorNameTelephonyProperties = new String[] {
                "gsm.sim.operator.alpha"
        };

        networkOperatorNameTelephonyProperties = new String[] {
                "gsm.operator.alpha"
        };

        // Slot 0 reads the stock key and slot 1 reads its second-SIM counterpart. The same pattern
        // applies to the network operator keys below.
        simOperatorNameProperties[0] = new String[] { "gsm.sim.operator.alpha" };
        simOperatorNameProperties[1] = new String[] { "gsm.sim2.operator.alpha" };
        networkOperatorNameProperties = new String[2][];
        networkOperatorNameProperties[0] = new String[] { "gsm.operator.alpha" };
        networkOperatorNameProperties[1] = new String[] { "gsm.operator2.alpha" };
    }

    /**
     * Holds exactly two records: index 0 is slot 1 and index 1 is slot 2. getTelephonyProp and
     * getInfoFromDefaultManagers call get(0) and get(1) directly, so the size must stay 2.
     */
    private List<SubInfo> subInfos;
    /**
     * Per-slot details filled during load. Null strings mean not found yet. Most operator-name
     * sources write only while the field is still null, so the first good value wins. Line numbers
     * and roaming flags are replaced by any later result.
     */
    private static class SubInfo {
        String networkOperatorName;
        String simOperatorName;
        String line1Number;
        String subscriberId;
        boolean networkRoaming;
        /**
         * -1001 marks an unknown subscription id. getSubscriptionIdUsingBuildClass returns it on
         * failure, and getInfoUsingNetworkOperatorForDallowing skips slots that still hold it.
         */
        int subId = -1001;
    }

    private DualSimHelper(Context context) {
        // The application context is kept so the long-lived singleton does not reference an
        // activity passed in. The TelephonyManager comes from the caller's context.
        this.context = context.getApplicationContext();
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        (this.subInfos = new ArrayList(2)).add(new SubInfo());
        this.subInfos.add(new SubInfo());
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock on later calls, and the inner
     * check stops two racing threads from each constructing and loading an instance. Only the
     * first call's context is used; later context arguments are ignored.
     */
    public static DualSimHelper getInstance(Context context) {
        if(DualSimHelper.INSTANCE == null) {
            synchronized (DualSimHelper.class) {
                if(DualSimHelper.INSTANCE == null) {
                    DualSimHelper.INSTANCE = new DualSimHelper(context);
                    DualSimHelper.INSTANCE.load();
                }
            }
        }
        return DualSimHelper.INSTANCE;
    }

    /**
     * Returns an empty string when no source produced an id.
     */
    public String getDeviceIdSlot1() {
        return this.deviceId1;
    }

    public String getDeviceIdSlot2() {
        return this.deviceId2;
    }

    /**
     * A state left at 0 because every probe failed reads as not ready here.
     */
    public boolean isSimReadySlot1() {
        return this.simState1 == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isSimReadySlot2() {
        return this.simState2 == TelephonyManager.SIM_STATE_READY;
    }

    private void load() {
        // Subscription ids are filled first because the getSubscriberId lookup in
        // getInfoUsingTelephonyManager and the step in getInfoUsingNetworkOperatorForDallowing
        // pass subId as their argument.
        for(int i=0; i<subInfos.size(); i++) {
            subInfos.get(i).subId = this.getSubscriptionIdUsingBuildClass(i);
        }
        this.getInfoUsingTelephonyManager();
        // Property reads run only while a SIM operator name is missing. The second check lets
        // getTelephonyProp run only if the direct SystemProperties reads did not fill both slots.
        if (hasAnyEmptySimOperatorName()) {
            this.getTelephonyProperties();
        }
        if (hasAnyEmptySimOperatorName()) {
            this.getTelephonyProp();
        }
        // Runs whether or not the info is complete, because isDualSim reads isMultiSimEnabled.
        this.checkMultiSimSupported();

        // Try the remaining sources in order until both slots are fully resolved
        if (!isInfoFound()) {
            // The local variable shadows the static array. isInfoFound requires both ids, both
            // states READY, and both SIM operator names and line numbers non-empty. On a phone
            // where one of these never appears, every remaining source runs.
            String[] multiSimManagerClasses = DualSimHelper.multiSimManagerClasses;
            for (int length = multiSimManagerClasses.length, i = 0; i < length; ++i) {
                final String multiSimManagerClass = multiSimManagerClasses[i];
                if (this.isInfoFound()) {
                    break;
                }
                this.getInfoFromMultiSimManager(multiSimManagerClass);
            }
            if (!isInfoFound()) {
                this.getSubscriberInfo();
                if (!isInfoFound()) {
                    this.getInfoUsingNetworkOperatorForDallowing();
                    if (!isInfoFound()) {
                        this.getInfoFromDefaultManagers();
                    }
                }
            }
        }
    }

    /**
     * Reads each kind of value through the stock TelephonyManager by calling candidate methods
     * with a slot argument. Sections that end early do so once both slots have a value, and the
     * results feed the completeness checks in load.
     */
    private void getInfoUsingTelephonyManager() {
        String[] getDeviceIdMethodCallers;
        for (int length = (getDeviceIdMethodCallers = DualSimHelper.getDeviceIdMethodCallers).length, i = 0; i < length; ++i) {
            final String str = getDeviceIdMethodCallers[i];
            // On reaching this name, the slot arguments become the results of getMainPhoneType and
            // getSubPhoneType, falling back to 0 and 1. The same values are later written by
            // putSlotExtras.
            if (str.equals("getDeviceIdExt")) {
                this.mainPhoneType = this.getPhoneType("getMainPhoneType", 0);
                this.subPhoneType = this.getPhoneType("getSubPhoneType", 1);
            }
            // callTelephonyMethodForString tries int, long and short parameter types. An empty or
            // null result leaves any id found by an earlier name in place.
            final String telephonyProperty1 = this.callTelephonyMethodForString(str, this.mainPhoneType);
            final String telephonyProperty2 = this.callTelephonyMethodForString(str, this.subPhoneType);
            if (!TextUtils.isEmpty(telephonyProperty1)) {
                this.deviceId1 = telephonyProperty1;
            }
            if (!TextUtils.isEmpty(telephonyProperty2)) {
                this.deviceId2 = telephonyProperty2;
            }
            if (!TextUtils.isEmpty(this.deviceId1) && !TextUtils.isEmpty(this.deviceId2)) {
                break;
            }
        }
        String getSimStateMethodCaller;
        String[] getSimStateMethodCallers;
        for (int length = (getSimStateMethodCallers = DualSimHelper.getSimStateMethodCallers).length, j = 0; j < length; ++j) {
            getSimStateMethodCaller = getSimStateMethodCallers[j];
            // Each name overwrites both states. Example: if the first name gives 5 and 0, the loop
            // stops, and slot 2 keeps 0 even if a later name could have answered for it.
            this.simState1 = this.callMethodForInt(getSimStateMethodCaller, 0);
            this.simState2 = this.callMethodForInt(getSimStateMethodCaller, 1);
            if (this.simState1 != 0 || this.simState2 != 0) {
                break;
            }
        }
        String getSimOperatorNameMethodCaller;
        String[] getSimOperatorNameMethodCallers;
        for (int length = (getSimOperatorNameMethodCallers = DualSimHelper.getSimOperatorNameMethodCallers).length, k = 0; k < length; ++k) {
            getSimOperatorNameMethodCaller = getSimOperatorNameMethodCallers[k];
            for (int l=0; l<subInfos.size(); l++) {
                // The slot index l is passed directly as the argument. A name already set is not
                // replaced, and the text "null" is rejected by isNullOrEmpty.
                final String simOperatorName = this.tryGetStringMethod(this.telephonyManager, getSimOperatorNameMethodCaller, l);
                if(!isNullOrEmpty(simOperatorName) && subInfos.get(l).simOperatorName == null) {
                    subInfos.get(l).simOperatorName = simOperatorName;
                }
            }
            if (!hasAnyEmptySimOperatorName()) {
                break;
            }
        }
        String getNetworkOperatorNameMethodCaller;
        String[] getNetworkOperatorNameMethodCallers;
        // This loop has no early exit: every name is tried, and the first non-empty value per slot
        // is kept.
        for (int length = (getNetworkOperatorNameMethodCallers = DualSimHelper.getNetworkOperatorNameMethodCallers).length, n = 0; n < length; ++n) {
            getNetworkOperatorNameMethodCaller = getNetworkOperatorNameMethodCallers[n];
            for (int l=0; l<subInfos.size(); l++) {
                final String networkOperatorName = this.tryGetStringMethod(this.telephonyManager, getNetworkOperatorNameMethodCaller, l);
                if(!isNullOrEmpty(networkOperatorName) && subInfos.get(l).networkOperatorName == null) {
                    subInfos.get(l).networkOperatorName = networkOperatorName;
                }
            }
        }
        String getLine1NumberMethodCaller;
        String[] getLine1NumberMethodCallers;
        for (int length = (getLine1NumberMethodCallers = DualSimHelper.getLine1NumberMethodCallers).length, n2 = 0; n2 < length; ++n2) {
            getLine1NumberMethodCaller = getLine1NumberMethodCallers[n2];
            for (int l=0; l<subInfos.size(); l++) {
                final Object tryMethodWithIntegerArg = this.invokeMethodWithIntegerArg(this.telephonyManager, getLine1NumberMethodCaller, l);
                if (tryMethodWithIntegerArg != null) {
                    // Any non-null result is stored, even an empty string, and it replaces
                    // whatever an earlier name had stored.
                    subInfos.get(l).line1Number = tryMethodWithIntegerArg.toString();
                }
            }
        }
        String isNetworkRoamingMethodCaller;
        String[] isNetworkRoamingMethodCallers;
        for (int length = (isNetworkRoamingMethodCallers = DualSimHelper.isNetworkRoamingMethodCallers).length, n3 = 0; n3 < length; ++n3) {
            isNetworkRoamingMethodCaller = isNetworkRoamingMethodCallers[n3];
            for (int l=0; l<subInfos.size(); l++) {
                final Object tryMethodWithIntegerArg = this.invokeMethodWithIntegerArg(this.telephonyManager, isNetworkRoamingMethodCaller, l);
                if (tryMethodWithIntegerArg instanceof Boolean) {
                    subInfos.get(l).networkRoaming = (boolean)tryMethodWithIntegerArg;
                }
            }
        }
        // index counts String results across names, and the loop stops when it equals the number
        // of records. Example: both slots answering on the first name gives 2, which stops it.
        // These calls pass p.subId, which is -1001 when no subscription id was found.
        int index = 0;
        String x;
        String[] subscriberInfoMethodCallers;
        for (int length = (subscriberInfoMethodCallers = DualSimHelper.subscriberInfoMethodCallers).length, n4 = 0; n4 < length; ++n4) {
            x = subscriberInfoMethodCallers[n4];
            for (SubInfo p: subInfos) {
                final Object tryMethodWithIntegerArg2 = this.invokeMethodWithIntegerArg(this.telephonyManager, x, p.subId);
                if (tryMethodWithIntegerArg2 instanceof String) {
                    p.subscriberId = (String) tryMethodWithIntegerArg2;
                    index++;
                }
            }
            if(index == subInfos.size()) break;
        }
    }

    /**
     * Calls the static SubscriptionManager.getSubId(int) with a null receiver and takes the first
     * array entry. A null return, a missing method or an empty array (the index exception is
     * caught) all give -1001.
     */
    private int getSubscriptionIdUsingBuildClass(int i) {
        try{
            final Object invokeMethod = this.invokeMethod(Class.forName("android.telephony.SubscriptionManager"), null, "getSubId", DualSimHelper.INT_ARG, i);
            if(invokeMethod != null) {
                return ((int[])invokeMethod)[0];
            }
        }catch (Throwable e) {
        }
        return -1001;
    }

    /**
     * For each slot, tries that slot's keys through SystemProperties.get and stops at the first
     * value that is neither empty nor "null", skipping fields already filled. If the class cannot
     * be loaded, nothing changes.
     */
    private void getTelephonyProperties() {
        try {
            final Class<?> forName = Class.forName("android.os.SystemProperties");
            for (int i=0; i<subInfos.size(); i++) {
                String[] simOperatorNameProperties;
                for (int length = (simOperatorNameProperties = DualSimHelper.simOperatorNameProperties[i]).length, j = 0; j < length; ++j) {
                    String method;
                    if(subInfos.get(i).simOperatorName == null) {
                        method = simOperatorNameProperties[j];
                        final Object invokeMethod = this.invokeMethod(forName, null, "get", DualSimHelper.STRING_ARG, method);
                        if (invokeMethod != null) {
                            final String string = invokeMethod.toString();
                            if (!this.isNullOrEmpty(string)) {
                                subInfos.get(i).simOperatorName = string;
                                break;
                            }
                        }
                    }
                }
                String[] networkOperatorNamePropoerties;
                for (int length = (networkOperatorNamePropoerties = DualSimHelper.networkOperatorNameProperties[i]).length, n = 0; n < length; ++n) {
                    String method;
                    if(subInfos.get(i).networkOperatorName == null) {
                        method = networkOperatorNamePropoerties[n];
                        final Object invokeMethod2 = this.invokeMethod(forName, null, "get", DualSimHelper.STRING_ARG, method);
                        if (invokeMethod2 != null) {
                            final String string2 = invokeMethod2.toString();
                            if (!this.isNullOrEmpty(string2)) {
                                subInfos.get(i).networkOperatorName = string2;
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t) {}
    }

    private void getTelephonyProp() {
        // Matches getTelephonyProperty(int slot, String key, String default). null is passed as
        // the default.
        final Class[] array = {Integer.TYPE, String.class, String.class};
        String telephonyProperty;
        final String[] array2 = simOperatorNameTelephonyProperties;
        for (int length = array2.length, i = 0; i < length; ++i) {
            telephonyProperty = array2[i];
            for (int j=0;j<subInfos.size(); j++) {
                // Unlike most other steps, this one replaces a simOperatorName that is already set
                // whenever the property is non-empty.
                final Object invokeMethod = this.invokeMethod(this.telephonyManager.getClass(), this.telephonyManager, "getTelephonyProperty", array, j, telephonyProperty, null);
                if (invokeMethod != null && !this.isNullOrEmpty(invokeMethod.toString())) {
                    subInfos.get(j).simOperatorName = invokeMethod.toString();
                }
            }
            // Stops once both names are non-null; these checks test for null rather than
            // emptiness.
            if (subInfos.get(0).simOperatorName != null && subInfos.get(1).simOperatorName != null) {
                break;
            }
        }
        final String[] array3 = networkOperatorNameTelephonyProperties;
        for (int length = array3.length, i = 0; i < length; ++i) {
            telephonyProperty = array3[i];
            for (int j=0;j<subInfos.size(); j++) {
                final Object invokeMethod = this.invokeMethod(this.telephonyManager.getClass(), this.telephonyManager, "getTelephonyProperty", array, j, telephonyProperty, null);
                if (invokeMethod != null && !this.isNullOrEmpty(invokeMethod.toString())) {
                    subInfos.get(j).networkOperatorName = invokeMethod.toString();
                }
            }
            if (subInfos.get(0).networkOperatorName != null && subInfos.get(1).networkOperatorName != null) {
                return;
            }
        }
    }

    /**
     * Asks for an IPhoneSubInfo per slot through getSubscriberInfo(slot) and calls its no-argument
     * getDeviceId. Any non-null result overwrites the stored id, and only device ids are touched.
     */
    private void getSubscriberInfo() {
        final Object invokeMethodWithIntegerArg = this.invokeMethodWithIntegerArg(this.telephonyManager, "getSubscriberInfo", 0);
        if (invokeMethodWithIntegerArg != null) {
            try {
                final Object invokeMethod = this.invokeMethod(Class.forName("com.android.internal.telephony.IPhoneSubInfo"), invokeMethodWithIntegerArg, "getDeviceId", null);
                if (invokeMethod != null) {
                    this.deviceId1 = invokeMethod.toString();
                }
            } catch (Throwable t) {}
        }
        final Object invokeMethodWithIntegerArg2 = this.invokeMethodWithIntegerArg(this.telephonyManager, "getSubscriberInfo", 1);
        if (invokeMethodWithIntegerArg2 != null) {
            try {
                final Object invokeMethod2 = this.invokeMethod(Class.forName("com.android.internal.telephony.IPhoneSubInfo"), invokeMethodWithIntegerArg2, "getDeviceId", null);
                if (invokeMethod2 != null) {
                    this.deviceId2 = invokeMethod2.toString();
                }
            }
            catch (Throwable t2) {}
        }
    }

    private void getInfoFromMultiSimManager(final String name) {
        // The named vendor class is instantiated only when no "phone_msim" system service is
        // returned. The same sequence of lookups as for the TelephonyManager is then run against
        // whichever object was obtained.
        Object service = this.context.getSystemService("phone_msim");
        if (service == null) {
            service = this.getObjectByNameWithContextArg(name);
        }
        if (service != null) {
            for (String getDeviceIdMethodCaller : DualSimHelper.getDeviceIdMethodCallers) {
                // The check sits at the top of each pass, so when earlier steps already found both
                // ids, none of these calls are made.
                if (!TextUtils.isEmpty(this.deviceId1) && !TextUtils.isEmpty(this.deviceId2)) {
                    break;
                }
                final Object tryMethodWithIntegerArg = this.invokeMethodWithIntegerArg(service, getDeviceIdMethodCaller, 0);
                if (tryMethodWithIntegerArg != null) {
                    this.deviceId1 = tryMethodWithIntegerArg.toString();
                }
                final Object tryMethodWithIntegerArg2 = this.invokeMethodWithIntegerArg(service, getDeviceIdMethodCaller, 1);
                if (tryMethodWithIntegerArg2 != null) {
                    this.deviceId2 = tryMethodWithIntegerArg2.toString();
                }
            }
            for (String s2 : DualSimHelper.getSimStateMethodCallers) {
                // Probes only while both states are still 0. Each result is parsed from its text,
                // and a non-numeric result leaves the state unchanged.
                if (this.simState1 != 0 || this.simState2 != 0) {
                    break;
                }
                final Object tryMethodWithIntegerArg3 = this.invokeMethodWithIntegerArg(service, s2, 0);
                if (tryMethodWithIntegerArg3 != null) {
                    try {
                        this.simState1 = Integer.parseInt(tryMethodWithIntegerArg3.toString());
                    } catch (NumberFormatException ex) {}
                }
                final Object tryMethodWithIntegerArg4 = this.invokeMethodWithIntegerArg(service, s2, 1);
                if (tryMethodWithIntegerArg4 != null) {
                    try {
                        this.simState2 = Integer.parseInt(tryMethodWithIntegerArg4.toString());
                    } catch (NumberFormatException ex2) {}
                }
            }
            for (String getSimOperatorNameMethodCaller : DualSimHelper.getSimOperatorNameMethodCallers) {
                for (int l=0; l<subInfos.size(); l++) {
                    final String stringMethod = this.tryGetStringMethod(service, getSimOperatorNameMethodCaller, l);
                    if (!this.isNullOrEmpty(stringMethod) && subInfos.get(l).simOperatorName == null) {
                        subInfos.get(l).simOperatorName = stringMethod;
                    }
                }
                if (!this.hasAnyEmptySimOperatorName()) {
                    break;
                }
            }
            for (String getNetworkOperatorNameMethodCaller : DualSimHelper.getNetworkOperatorNameMethodCallers) {
                for (int l=0; l<subInfos.size(); l++) {
                    final String stringMethod2 = this.tryGetStringMethod(service, getNetworkOperatorNameMethodCaller, l);
                    if (!this.isNullOrEmpty(stringMethod2) && subInfos.get(l).networkOperatorName == null) {
                        subInfos.get(l).networkOperatorName = stringMethod2;
                    }
                }
            }
            int index = 0;
            String x;
            String[] subscriberInfoMethodCallers;
            for (int length3 = (subscriberInfoMethodCallers = DualSimHelper.subscriberInfoMethodCallers).length, n = 0; n < length3; ++n) {
                x = subscriberInfoMethodCallers[n];
                for (int m=0; m< subInfos.size(); m++) {
                    // Here any non-null result counts toward index and is stored through
                    // String.valueOf. The slot index m is passed instead of subId.
                    final Object tryMethodWithIntegerArg5 = this.invokeMethodWithIntegerArg(service, x, m);
                    if (tryMethodWithIntegerArg5 != null) {
                        subInfos.get(m).subscriberId = String.valueOf(tryMethodWithIntegerArg5);
                        index++;
                    }
                }
                if(index == subInfos.size()) break;
            }
            for (String s3 : DualSimHelper.getLine1NumberMethodCallers) {
                for (int l=0; l<subInfos.size(); l++) {
                    final Object tryMethodWithIntegerArg6 = this.invokeMethodWithIntegerArg(service, s3, l);
                    if (tryMethodWithIntegerArg6 != null) {
                        subInfos.get(l).line1Number = tryMethodWithIntegerArg6.toString();
                    }
                }
            }
            for (String s4 : DualSimHelper.isNetworkRoamingMethodCallers) {
                for (int l=0; l<subInfos.size(); l++) {
                    final Object tryMethodWithIntegerArg7 = this.invokeMethodWithIntegerArg(service, s4, l);
                    if (tryMethodWithIntegerArg7 instanceof Boolean) {
                        subInfos.get(l).networkRoaming = (boolean)tryMethodWithIntegerArg7;
                    }
                }
            }
        }
    }
    /**
     * Needs two different non-empty device ids, plus either both slots READY, or both states still
     * unknown (0) with multi-SIM not ruled out. Example: ids "A" and "B" with both states 0 and a
     * two-entry getActiveSubInfoList gives true. The same ids with slot 2 ABSENT gives false.
     */
    public boolean isDualSim() {
        return !TextUtils.equals(this.deviceId1, this.deviceId2) && !TextUtils.isEmpty(this.deviceId1) && !TextUtils.isEmpty(this.deviceId2) && ((this.simState1 == TelephonyManager.SIM_STATE_READY && this.simState2 == TelephonyManager.SIM_STATE_READY) || (this.simState1 == 0 && this.simState2 == 0 && this.isMultiSimEnabled));
    }

    /**
     * Returns null when the method is absent or its result is not a TelephonyManager.
     */
    private TelephonyManager tryGetManagerBySlot(final String name, final int n) {
        final Object tryMethodWithIntegerArg = this.invokeMethodWithIntegerArg(this.telephonyManager, name, n);
        if (tryMethodWithIntegerArg instanceof TelephonyManager) {
            return (TelephonyManager)tryMethodWithIntegerArg;
        }
        return null;
    }

    /**
     * For each name, reads slot 1 from the returned manager and then asks for slot 2. getDeviceId
     * is called only when READ_PHONE_STATE is granted. If neither READ_SMS nor READ_PHONE_STATE is
     * granted, the whole method returns before slot 2 is read.
     */
    private void getInfoFromDefaultManagers() {
        for (String name : this.defaultPhoneMethodCallers) {
            final TelephonyManager tryGetManagerBySlot = this.tryGetManagerBySlot(name, 0);
            if (tryGetManagerBySlot != null) {
                if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    this.deviceId1 = tryGetManagerBySlot.getDeviceId();
                }
                this.simState1 = tryGetManagerBySlot.getSimState();
                if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                this.subInfos.get(0).line1Number = tryGetManagerBySlot.getLine1Number();
                this.subInfos.get(0).networkRoaming = tryGetManagerBySlot.isNetworkRoaming();
                // Fills an operator name only when the slot is READY and its SIM operator name is
                // missing. When the SIM operator name is empty, the network operator name goes
                // into its own field rather than into simOperatorName.
                if (this.simState1 == TelephonyManager.SIM_STATE_READY && this.subInfos.get(0).simOperatorName == null) {
                    if (!this.isNullOrEmpty(tryGetManagerBySlot.getSimOperatorName())) {
                        this.subInfos.get(0).simOperatorName = tryGetManagerBySlot.getSimOperatorName();
                    }
                    else if (!this.isNullOrEmpty(tryGetManagerBySlot.getNetworkOperatorName())) {
                        this.subInfos.get(0).networkOperatorName = tryGetManagerBySlot.getNetworkOperatorName();
                    }
                }
                final TelephonyManager tryGetManagerBySlot2 = this.tryGetManagerBySlot(name, 1);
                if (tryGetManagerBySlot2 != null) {
                    if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        this.deviceId2 = tryGetManagerBySlot2.getDeviceId();
                    }
                    this.simState2 = tryGetManagerBySlot2.getSimState();
                    if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        this.subInfos.get(1).line1Number = tryGetManagerBySlot2.getLine1Number();
                    }
                    this.subInfos.get(1).networkRoaming = tryGetManagerBySlot2.isNetworkRoaming();
                    if (this.simState2 == TelephonyManager.SIM_STATE_READY && this.subInfos.get(1).simOperatorName == null) {
                        if (!this.isNullOrEmpty(tryGetManagerBySlot2.getSimOperatorName())) {
                            this.subInfos.get(1).simOperatorName = tryGetManagerBySlot2.getSimOperatorName();
                        }
                        else if (!this.isNullOrEmpty(tryGetManagerBySlot2.getNetworkOperatorName())) {
                            this.subInfos.get(1).networkOperatorName = tryGetManagerBySlot2.getNetworkOperatorName();
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeats the SIM operator name calls, passing each known subscription id instead of a slot
     * index and skipping -1001. Any non-null result is stored if the field is null, without the
     * isNullOrEmpty filter used elsewhere.
     */
    private void getInfoUsingNetworkOperatorForDallowing() {
        for (String getSimOperatorNameMethodCaller : DualSimHelper.getSimOperatorNameMethodCallers) {
            for (SubInfo p: subInfos) {
                if(p.subId != -1001) {
                    final Object tryMethodWithIntegerArg = this.invokeMethodWithIntegerArg(this.telephonyManager, getSimOperatorNameMethodCaller, p.subId);
                    if(tryMethodWithIntegerArg != null && p.simOperatorName == null) {
                        p.simOperatorName = tryMethodWithIntegerArg.toString();
                    }
                }
            }
            if (!this.hasAnyEmptySimOperatorName()) {
                break;
            }
        }
    }

    private Object invokeMethodWithIntegerArg(final Object o, final String s, final int n) {
        // The lookup uses the receiver's runtime class, so a public method on a vendor subclass of
        // TelephonyManager is found as well.
        return this.invokeMethod(o.getClass(), o, s, DualSimHelper.INT_ARG, n);
    }

    private Object invokeMethodWithLongArg(final Object o, final String s, final long n) {
        return this.invokeMethod(o.getClass(), o, s, DualSimHelper.LONG_ARG, n);
    }

    private Object invokeMethodWithShortArg(final Object o, final String s, final short n) {
        return this.invokeMethod(o.getClass(), o, s, DualSimHelper.SHORT_ARG, n);
    }

    /**
     * Complete means isDeviceIdFound holds and both slots have non-empty SIM operator names and
     * line numbers. Network operator names, roaming flags and subscriber ids are not checked.
     */
    private boolean isInfoFound() {
        return this.isDeviceIdFound() && !this.hasAnyEmptySimOperatorName() && !this.hasAnyEmptyLine1Number();
    }

    private boolean hasAnyEmptyLine1Number() {
        for(SubInfo sub: subInfos) {
            if (TextUtils.isEmpty(sub.line1Number)) {
                return true;
            }
        }
        return false;
    }

    private int getPhoneType(final String s, final int i) {
        try {
            final Object invokeMethod = this.invokeMethod(this.telephonyManager.getClass(), this.telephonyManager, s, null);
            if(invokeMethod != null) {
                // The cast unboxes an Integer result. Any other result type throws, and the
                // exception is caught, so the default i is returned.
                return (int)invokeMethod;
            }
        }
        catch (Throwable t) {}
        return i;
    }

    private void checkMultiSimSupported() {
        // Changes the flag only when the call returns a List: two or more entries set it true, and
        // zero or one set it false.
        final Object invokeMethod = this.invokeMethod(this.telephonyManager.getClass(), this.telephonyManager, "getActiveSubInfoList", null);
        if (invokeMethod instanceof List) {
            this.isMultiSimEnabled = ((List)invokeMethod).size() > 1;
        }
    }

    /**
     * putSlotExtras picks an account from the returned list by slot index, so it relies on the
     * list order.
     */
    private List getPhoneAccounts(final Object o) {
        if (o == null) {
            return null;
        }
        return (List) this.invokeMethod(o.getClass(), o, "getCallCapablePhoneAccounts", null);
    }

    private boolean isDeviceIdFound() {
        return !TextUtils.isEmpty(this.deviceId1) && !TextUtils.isEmpty(this.deviceId2) && this.simState1 == TelephonyManager.SIM_STATE_READY && this.simState2 == TelephonyManager.SIM_STATE_READY;
    }
    /**
     * getMethod finds only public methods, including inherited ones. Any failure returns null: a
     * missing method, wrong arguments, a null receiver for an instance method, or an exception
     * thrown inside the target. As a result, null stands both for failure and for a real null or
     * void result.
     */
    private Object invokeMethod(final Class<?> clazz, final Object o, final String s, final Class[] array, final Object... array2) {
        try {
            final Method declaredMethod = clazz.getMethod(s, array);
            declaredMethod.setAccessible(true);
            return declaredMethod.invoke(o, array2);
        }
        catch (Throwable t) {
            return null;
        }
    }

    private boolean hasAnyEmptySimOperatorName() {
        for(SubInfo sub: subInfos) {
            // TextUtils.isEmpty treats null and "" as missing. Unlike isNullOrEmpty, the text
            // "null" counts as present here.
            if (TextUtils.isEmpty(sub.simOperatorName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * n selects the slot: 1 uses subPhoneType and any other value uses mainPhoneType. Example:
     * with the defaults and n = 1, every key gets 1, "android.phone.extra.slot2" is 1, netmode is
     * "nettype2", and the second call-capable account is added if there are at least two.
     */
    public void putSlotExtras(final Intent intent, final int n) {
        for (String s : DualSimHelper.PHONE_ACCOUNT_SLOT_EXTRAS) {
            final int n2 = n;
            final int value;
            if (n2 == 1) {
                value = this.subPhoneType;
            }
            else {
                value = this.mainPhoneType;
            }
            intent.putExtra(s, value);
        }
        intent.putExtra("com.android.phone.force.slot", true);
        if (n == 1) {
            intent.putExtra("android.phone.extra.slot2", this.subPhoneType);
            intent.putExtra("netmode", "nettype2");
        }
        else {
            intent.putExtra("netmode", "nettype1");
        }
        final List phoneAccounts = this.getPhoneAccounts(this.getObjectByNameWithContextArg("android.telecom.TelecomManager"));
        // The account handle is added only when n is a valid index into the returned list.
        if (phoneAccounts != null && n >= 0 && n < phoneAccounts.size()) {
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", (Parcelable)phoneAccounts.get(n));
        }
    }

    private Object getObjectByNameWithContextArg(final String className) {
        try {
            final Class<?> forName = Class.forName(className);
            try {
                // Looks for a constructor taking a Context and calls it with the application
                // context. The method returns null when the class exists but no object was built.
                final Constructor<?> declaredConstructor = forName.getDeclaredConstructor(Context.class);
                if (declaredConstructor != null) {
                    return declaredConstructor.newInstance(this.context);
                }
            }
            catch (Throwable t) {
                if (forName == null) {
                    return this.invokeMethod(null, null, "getDefault", null);
                }
            }
        }
        catch (Throwable t2) {
            return this.invokeMethod(null, null, "getDefault", null);
        }
        return null;
    }

    private int callMethodForInt(final String name, final int n) {
        final Object tryMethodWithIntegerArg = this.invokeMethodWithIntegerArg(this.telephonyManager, name, n);
        if (tryMethodWithIntegerArg != null) {
            try {
                // The value is parsed from its text, so Integer, Long or numeric String results
                // all work. Anything else, or a failed call, gives 0.
                return Integer.parseInt(tryMethodWithIntegerArg.toString());
            }
            catch (Throwable t) {}
        }
        return 0;
    }

    private String tryGetStringMethod(final Object o, final String name, final int n) {
        // Returns null when the call fails or returns null; otherwise it returns the result's
        // text.
        final Object tryMethodWithIntegerArg = this.invokeMethodWithIntegerArg(o, name, n);
        String string = null;
        if (tryMethodWithIntegerArg != null) {
            string = tryMethodWithIntegerArg.toString();
        }
        return string;
    }

    private String callTelephonyMethodForString(final String name, final int n) {
        final Object tryPhoneType = this.tryPhoneType(this.telephonyManager, name, n);
        String string = null;
        if (tryPhoneType != null) {
            string = tryPhoneType.toString();
        }
        return string;
    }

    // Tries the method with an int, then a long, then a short slot argument
    private Object tryPhoneType(final TelephonyManager telephonyManager, final String name, final int n) {
        final Object tryMethodWithIntegerArg = this.invokeMethodWithIntegerArg(telephonyManager, name, n);
        if (tryMethodWithIntegerArg != null) {
            return tryMethodWithIntegerArg;
        }
        // The int slot is widened to long, so the value passed is unchanged.
        final Object tryMethodWithLongArg = this.invokeMethodWithLongArg(telephonyManager, name, n);
        if (tryMethodWithLongArg != null) {
            return tryMethodWithLongArg;
        }
        // The cast keeps only the low 16 bits, which leaves small slot values such as 0 and 1
        // unchanged.
        final Object tryMethodWithShortArg = this.invokeMethodWithShortArg(telephonyManager, name, (short)n);
        if (tryMethodWithShortArg != null) {
            return tryMethodWithShortArg;
        }
        return null;
    }

    private boolean isNullOrEmpty(final String s) {
        // The text "null" in any letter case counts as empty, so such a value is never stored as a
        // name by the callers that filter with this method.
        return TextUtils.isEmpty(s) || "null".equalsIgnoreCase(s);
    }
}
