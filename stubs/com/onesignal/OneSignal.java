/*
 * Stand-in for OneSignal's push SDK, whose server and Google Play services are not here. It keeps this
 * device's tags, which the real SDK sends to OneSignal's server.
 */
package com.onesignal;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {

    private static final Map<String, String> tags = new HashMap<>();

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void deleteTag(String key) {
        tags.remove(key);
    }

    public static Map<String, String> getTags() {
        return tags;
    }
}
