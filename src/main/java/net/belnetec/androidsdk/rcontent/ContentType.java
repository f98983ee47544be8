/*
 * Kinds of remote content; ContentImpl maps them to "JSON", "Image" and "File".
 */
package net.belnetec.androidsdk.rcontent;

public enum ContentType {
    TEXT,
    IMAGE,
    BINARY
}
