package uk.co.elvinia.freebits;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
