package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad listener, under its shrunk name: failed to load (with an error
 * code), loaded, and closed.
 */
public abstract class a_2 {

    public void a(int errorCode) {
    }

    public void a() {
    }

    public void c() {
    }
}
