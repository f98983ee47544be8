package net.belnetec.androidsdk.inapp;

/**
 * Schemes of in-app purchasing.
 */
public enum InAppFlowScheme {
    LocalConsumption,
    RemoteConsumption,
}
