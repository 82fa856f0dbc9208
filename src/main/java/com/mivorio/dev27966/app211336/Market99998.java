/*
 * Sends the user to the store listing given by the Market99998_sublink resource. MarketLinkUtils
 * decides which store applies, and each branch passes openLink a primary URI and a browser
 * fallback.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.widget.Toast;

public class Market99998 {

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market99998_sublink);
        
        if (MarketLinkUtils.isAmazonStore()) {
            String appId = MarketLinkUtils.toAmazonPath(sublink);
            // When toAmazonPath yields nothing, a toast reports that the link can't be opened.
            if (appId.length() > 0) {
                MarketLinkUtils.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (MarketLinkUtils.isOtherStore()) {
                String url = MarketLinkUtils.getOtherStoreLink(context, sublink);
                // Unlike the Amazon branch, a missing link ends the call with no message.
                if (url != null && !url.equals("")) {
                    MarketLinkUtils.openLink(context, url, url);
                }
            } else {
                String fallbackLink;
                // The prefixes "details?" and "developer?" map under /store/apps/ over http,
                // "dev?" maps to the same path over https, and anything else goes directly under
                // /store/.
                if (sublink.startsWith("details?") || sublink.startsWith("developer?")) fallbackLink = "http://play.google.com/store/apps/" + sublink;
                else if (sublink.startsWith("dev?")) fallbackLink = "https://play.google.com/store/apps/" + sublink;
                else fallbackLink = "http://play.google.com/store/" + sublink;
                MarketLinkUtils.openLink(context, "market://" + sublink, fallbackLink);
            }
        }
    }

}
