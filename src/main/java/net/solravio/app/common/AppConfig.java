package net.solravio.app.common;

/** The app's settings. */
public class AppConfig {

    /** The WeChat app id that this app is registered under (a setting). */
    public static final String WXAppID = "wx0000000000000000";
}
