package com.nhncorp.nelo2.android;

/**
 * When logs leave the device: on any network, or only on Wi-Fi, with the logs made elsewhere kept
 * in a file until then or dropped.
 */
public enum NeloSendMode {
    ALL, ONLY_WIFI_WITH_FILE_SAVE, ONLY_WIFI_WITHOUT_FILE_SAVE
}
