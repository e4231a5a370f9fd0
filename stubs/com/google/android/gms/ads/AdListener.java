/*
 * Stand-in for the ad service's listener (outside code, not rebuilt here). The stand-in
 * InterstitialAd never loads an ad, so it never calls this.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
