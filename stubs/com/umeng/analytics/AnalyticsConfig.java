/** Stand-in for Umeng analytics' configuration: keeps the app key and channel. */
package com.umeng.analytics;

public class AnalyticsConfig {
    static String appkey, channel;

    public static void setAppkey(String key) { appkey = key; }
    public static void setChannel(String name) { channel = name; }
    public static void enableEncrypt(boolean enable) { }
}
