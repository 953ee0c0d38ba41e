/*
 * Stand-in for Google Play Services' AdRequest: the ad service is not rebuilt here.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
