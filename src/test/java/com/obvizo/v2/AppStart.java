/*
 * Builds the splash activity and the service under Robolectric and sends a two-item playlist
 * through a controller on the service's session token. It then prints the id, title, text and
 * action labels of the notification last passed to startForeground.
 */
package com.obvizo.v2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.MusicNotificationManagerTest;
import com.obvizo.v2.core.common.music.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the app, plays section 3 through the music service's session and prints the
 * media notification that the service then shows. Run with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume.
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // play idles the main looper, so both items, with no prepare delay, are already prepared
        // and the first is playing when it returns.
        MusicNotificationManagerTest.play(new MediaControllerCompat(service, service.getSessionToken()),
                MusicNotificationManagerTest.item("3", "first", null, 0),
                MusicNotificationManagerTest.item("3", "second", null, 0));

        // This is null if the service never entered the foreground, for example in a section whose
        // notification player is disabled.
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification " + shadowOf(service).getLastForegroundNotificationId() + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : n.actions) {
            System.out.println("  [" + action.title + "]");
        }
    }
}
