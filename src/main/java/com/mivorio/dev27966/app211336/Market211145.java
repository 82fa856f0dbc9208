package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.widget.Toast;

public class Market211145 {
    public void runIntent(Context context) {
        final String subLink = context.getApplicationContext().getResources().getString(R.string.Market211145_sublink);
        if (MarketLinkUtils.isAmazonStore()) {
            String appId = MarketLinkUtils.toAmazonPath(subLink);
            // If no Amazon path can be derived, a toast is shown and nothing is opened.
            if (appId.length() > 0) {
                MarketLinkUtils.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkUtils.isOtherStore()) {
            String url = MarketLinkUtils.getOtherStoreLink(context, subLink);
            // A null or empty link for the other store opens nothing.
            if (url != null && !url.equals(""))
                MarketLinkUtils.openLink(context, url, url);
        } else {
            final String baseUrl;
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                baseUrl = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                baseUrl = "https://play.google.com/store/apps/" + subLink;
            } else {
                baseUrl = "http://play.google.com/store/" + subLink;
            }
            MarketLinkUtils.openLink(context, "market://" + subLink, baseUrl);
        }
    }
}
