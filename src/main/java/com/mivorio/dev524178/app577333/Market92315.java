/*
 * Opens the store page named by a string resource in the device's app store: Amazon, a secondary
 * market, or Google Play otherwise. Each branch builds a primary link and a web fallback for
 * MarketHelper.openLink.
 */
package com.mivorio.dev524178.app577333;

import android.content.Context;
import android.widget.Toast;

public class Market92315 {
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext()
                .getResources().getString(R.string.Market92315_sublink);
        if (MarketHelper.isAmazonStore()) {
            String asin = MarketHelper.getAmazonId(subLink);
            // An empty ASIN means no Amazon id came from the sublink, so a short toast shows
            // instead of opening anything.
            if (asin.length() > 0) {
                MarketHelper.openLink(context, "amzn://apps/" + asin,
                        "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isSecondaryMarket()) {
            String id = MarketHelper.resolveMarketId(context, subLink);
            // A null or empty id does nothing at all; otherwise the resolved id is both links.
            if (id != null && !id.equals("")) {
                MarketHelper.openLink(context, id, id);
            }
        } else {
            boolean isAppsDetails = subLink.startsWith("details?")
                    || subLink.startsWith("developer?");
            MarketHelper.openLink(context, "market://" + subLink,
                    isAppsDetails ? "http://play.google.com/store/apps/" + subLink
                            : "http://play.google.com/store/" + subLink);
        }
    }
}
