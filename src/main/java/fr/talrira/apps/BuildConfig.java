package fr.talrira.apps;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fr.talrira.apps.id118";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "capdagde";
    public static final int VERSION_CODE = 201606272;
    public static final String VERSION_NAME = "7.1-201606272";
}
