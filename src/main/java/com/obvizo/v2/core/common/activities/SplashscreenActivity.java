package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher, also opened from the media notification with a link to the playing item.
 */
public class SplashscreenActivity extends Activity {
}
