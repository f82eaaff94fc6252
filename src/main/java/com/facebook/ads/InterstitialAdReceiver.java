/*
 * Forwards interstitial ad broadcasts to the owning ad's listeners. register subscribes to four
 * actions, each suffixed with the owner's uniqueId so that only this ad's events arrive. onReceive
 * strips the suffix and dispatches click, dismiss and display events to adListener, and impression
 * events to impListener. unregister ends delivery.
 */
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import unnamed.BroadcastManager;

class InterstitialAdReceiver extends BroadcastReceiver {
  /**
   * Supplies the context, uniqueId and both listeners, all read at the time of each call rather
   * than copied.
   */
  final InterstitialAd owner;

  InterstitialAdReceiver(InterstitialAd owner) {
    this.owner = owner;
  }

  public void register() {
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter
        .addAction("com.facebook.ads.interstitial.displayed:" + owner.uniqueId);
    localIntentFilter.addAction("com.facebook.ads.interstitial.dismissed:" + owner.uniqueId);
    localIntentFilter.addAction("com.facebook.ads.interstitial.clicked:" + owner.uniqueId);
    localIntentFilter
        .addAction("com.facebook.ads.interstitial.impression.logged:" + owner.uniqueId);

    BroadcastManager.getInstance(owner.context).registerReceiver(this, localIntentFilter);
  }

  public void unregister() {
    // Any exception from the broadcast manager is swallowed, so a failed unregister never reaches
    // the caller.
    try {
      BroadcastManager.getInstance(owner.context).unregisterReceiver(this);
    } catch (Exception localException) {
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Actions carry the ad's unique id after a colon; only the event part is compared.
    String str = intent.getAction().split(":")[0];
    // Without an adListener, only impression events go on, because they are delivered to
    // impListener instead.
    if (owner.adListener == null
        && !str.equals("com.facebook.ads.interstitial.impression.logged")) {
      return;
    }
    if ("com.facebook.ads.interstitial.clicked".equals(str)) {
      owner.adListener.onAdClicked(owner);
    } else if ("com.facebook.ads.interstitial.dismissed".equals(str)) {
      owner.adListener.onInterstitialDismissed(owner);
    } else if ("com.facebook.ads.interstitial.displayed".equals(str)) {
      owner.adListener.onInterstitialDisplayed(owner);
    } else if ("com.facebook.ads.interstitial.impression.logged".equals(str) && owner.impListener != null) {
      owner.impListener.onLoggingImpression(owner);
    }
  }
}
