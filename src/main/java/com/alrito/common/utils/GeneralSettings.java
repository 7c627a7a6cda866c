package com.alrito.common.utils;

/**
 * Settings are read from JVM system properties, for example -Ddebug-http-json-response=true.
 */
public class GeneralSettings {

    /**
     * Null when the setting is unset.
     */
    public static Boolean getPropertyBoolean(String name) {
        String value = System.getProperty(name);
        // After trimming, anything but "true" in any letter case reads as false, for example "yes"
        // or "1".
        return value == null ? null : Boolean.valueOf(value.trim());
    }
}
