/*
 * Short JSON key names shared by events and event diffs. Id and Props are the two keys applyValue
 * treats specially; every other key is written as a plain value.
 */
package net.belnetec.androidsdk.stats;

/**
 * Key names for event json.
 */
public class EventFields {
    // common fields
    static final String Id = "id";
    static final String Name = "event";
    static final String Timestamp = "ts";
    static final String Props = "data";

    // custom fields
    static final String Duration = "duration";

    // generic fields
    static final String DeviceId = "did";
    static final String UserId = "uid";
    static final String SessionId = "sid";
    static final String AppVersion = "app";
    static final String DeviceLanguage = "lng";
    static final String DeviceCountry = "cntry";
    static final String DeviceModel = "mdl";
    static final String DeviceOS = "os";
}
