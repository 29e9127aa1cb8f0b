/*
 * Static helpers for store links. They detect the device maker and an optional bundled
 * store.properties, pull the id= value out of a sublink, format the alternative-store link, and
 * open a URI with one fallback before a toast.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Links to the store the app is published in.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    /** True on an Amazon device (Kindle Fire, Fire TV), whose store is Amazon's. */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True when the app ships for a store other than Google Play (store.properties). */
    public static boolean isAlternativeStore() {
        Properties properties = new Properties();
        // The resource is looked up relative to this class's package. When the file is absent, no
        // properties are loaded and the default "false" applies.
        try (InputStream in = MarketLinks.class.getResourceAsStream("store.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A read error counts as the Google Play case.
            return false;
        }
        return Boolean.parseBoolean(properties.getProperty("alternative_store", "false").trim());
    }

    /** The id= value of a store sublink such as "details?id=com.example.app"; "" when none. */
    public static String getAppId(String subLink) {
        if (subLink == null) {
            return "";
        }
        // When there is no '?', indexOf returns -1 and the whole string is scanned. For example,
        // "details?id=com.a.b&hl=en" yields "com.a.b", and "id=x" yields "x".
        int query = subLink.indexOf('?');
        for (String parameter : subLink.substring(query + 1).split("&")) {
            if (parameter.startsWith("id=")) {
                return parameter.substring(3);
            }
        }
        return "";
    }

    /**
     * The alternative store's link to the app named in the sublink: the string resource
     * alternative_store_link with the app id for %1$s; "" when the app ships none.
     */
    public static String getAlternativeStoreLink(Context context, String subLink) {
        String link = context.getString(R.string.alternative_store_link);
        // When the resource is empty, no formatting is done. Otherwise %1$s receives the id, which
        // is "" when the sublink has none.
        return link.isEmpty() ? "" : String.format(link, getAppId(subLink));
    }

    /** Views uri; when no app takes it, fallbackUri; when none takes that either, a toast. */
    public static void openLink(Context context, String uri, String fallbackUri) {
        // The fallback is tried only when the first URI found no app; a null fallback goes
        // straight to the toast.
        if (!view(context, uri) && (fallbackUri == null || !view(context, fallbackUri))) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
