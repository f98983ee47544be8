/*
 * Read-only device description: model, OS release, language, country, and a combined string.
 */
package net.belnetec.androidsdk.device;

public interface DeviceInfo {
    String getDeviceString();

    String getModel();

    String getOS();

    String getLanguage();

    String getCountry();
}
