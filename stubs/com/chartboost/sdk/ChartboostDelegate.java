// Stand-in for the Chartboost ad SDK, an ad service that is not rebuilt here.
package com.chartboost.sdk;

/**
 * What the app is asked and told about its interstitials and its "More Apps" page.
 */
public interface ChartboostDelegate {
    boolean shouldRequestInterstitial(String location);

    boolean shouldDisplayInterstitial(String location);

    void didFailToLoadInterstitial(String location);

    void didDismissInterstitial(String location);

    void didCloseInterstitial(String location);

    void didClickInterstitial(String location);

    boolean shouldDisplayMoreApps();

    boolean shouldRequestMoreApps();

    void didDismissMoreApps();

    void didCloseMoreApps();

    void didClickMoreApps();

    void didFailToLoadMoreApps();

    boolean shouldDisplayLoadingViewForMoreApps();

    void didCacheInterstitial(String location);

    void didCacheMoreApps();

    void didShowInterstitial(String location);

    void didShowMoreApps();

    void didFailToLoadUrl(String url);

    boolean shouldRequestInterstitialsInFirstSession();
}
