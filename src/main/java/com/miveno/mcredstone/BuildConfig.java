package com.miveno.mcredstone;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.miveno.mcredstone";
    public static final String FLAVOR = "lite";
}
