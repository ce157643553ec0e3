package com.kbeanie.multipicker.api;

/**
 * Stand-in for kbeanie multipicker's CacheLocation (the library is not served by the registry):
 * where a picked file's copy is kept.
 */
public class CacheLocation {
    public static final int EXTERNAL_STORAGE_APP_DIR = 200;
    public static final int INTERNAL_APP_DIR = 300;
}
