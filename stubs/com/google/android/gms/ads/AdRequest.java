package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad request and its builder.
 */
public class AdRequest {

    public static class Builder {

        /** Adds a test device; the stand-in serves no ads to any device. */
        public Builder addTestDevice(String testDevice) {
            // Ignores the id; the library's builder records it so that device gets test ads.
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
