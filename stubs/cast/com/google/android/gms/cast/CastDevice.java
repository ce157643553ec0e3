package com.google.android.gms.cast;

/** Stand-in for the Cast framework's CastDevice (see stubs/cast): the device's name. */
public class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
