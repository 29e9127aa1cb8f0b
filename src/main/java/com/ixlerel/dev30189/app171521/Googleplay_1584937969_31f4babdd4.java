package com.ixlerel.dev30189.app171521;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1584937969_31f4babdd4 {
    public void runIntent(Context contextNow) {
        // The application context is used only for the resource lookup; the caller's context is
        // the one passed to openLink and Toast.
        Context context = contextNow.getApplicationContext();
        String subLink = context.getResources().getString(R.string.Googleplay_1584937969_31f4babdd4_sublink);
        if (MarketLinks.isAmazon()) {
            String appId = MarketLinks.getAppId(subLink);
            // An empty app id shows a toast instead of opening a link.
            if (appId.length() > 0) {
                MarketLinks.openLink(contextNow, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(contextNow, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternativeStore()) {
            String storeLink = MarketLinks.getAlternativeStoreLink(contextNow, subLink);
            // A null or empty alternative-store link is ignored without telling the user.
            if (storeLink != null && !storeLink.equals("")) {
                MarketLinks.openLink(contextNow, storeLink, storeLink);
            }
        } else {
            String marketUri = "market://" + subLink;
            String webUri = "http://play.google.com/store/";
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                webUri = "http://play.google.com/store/apps/";
            } else if (subLink.startsWith("dev?")) {
                webUri = "https://play.google.com/store/apps/";
            }
            webUri = webUri + subLink;
            MarketLinks.openLink(contextNow, marketUri, webUri);
        }
    }
}
