package com.obvizo.v2;

public class CommonConstants {
    // The app's own scheme for links that open a section and item inside the app.
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "trainmyhorse://";
}
