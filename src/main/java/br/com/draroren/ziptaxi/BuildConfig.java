package br.com.draroren.ziptaxi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
