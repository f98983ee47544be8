/*
 * Captures device details once, when constructed, from the context's locale and the build
 * constants, and serves them through getters. The values live in static fields, so each new
 * instance overwrites what every existing instance returns.
 */
package net.belnetec.androidsdk.device;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class DeviceInfoImpl implements DeviceInfo {
    private static String mDeviceInfo;
    private static String mDeviceModel;
    private static String mDeviceOS;
    private static String mDeviceLanguage;
    private static String mDeviceCountry;
    private final static Character DeviceInfoSep = '|';

    /**
     * Language and country are upper-cased with the default locale. The combined string is built
     * last from the getters, so the four fields must be set first. Example: brand B, model M,
     * release 9 and locale en_US give "B M|9|EN|US".
     */
    public DeviceInfoImpl(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        mDeviceCountry = locale.getCountry().toUpperCase();
        mDeviceLanguage = locale.getLanguage().toUpperCase();
        mDeviceModel = Build.BRAND + " " + Build.MODEL;
        mDeviceOS = Build.VERSION.RELEASE;
        mDeviceInfo = getModel() + DeviceInfoSep + getOS() + DeviceInfoSep + getLanguage() + DeviceInfoSep + getCountry();
    }

    @Override
    public String getDeviceString() {
        return mDeviceInfo;
    }

    @Override
    public String getModel() {
        return mDeviceModel;
    }

    @Override
    public String getOS() {
        return mDeviceOS;
    }

    @Override
    public String getLanguage() {
        return mDeviceLanguage;
    }

    @Override
    public String getCountry() {
        return mDeviceCountry;
    }
}
