package cn.dornevan.client.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
