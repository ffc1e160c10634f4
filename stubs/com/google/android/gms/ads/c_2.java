package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad request and its builder, under their shrunk names.
 */
public class c_2 {

    public static class a {

        /** Adds a test device; the stand-in serves no ads to any device. */
        public a c(String testDevice) {
            return this;
        }

        /** Builds the request. */
        public c_2 a() {
            return new c_2();
        }
    }
}
