/*
 * Drives MusicService under Robolectric through a MediaControllerCompat on its session. Each test
 * reads the notification posted under id 103 from the shadow NotificationManager and presses its
 * actions by sending their PendingIntents. item registers a fake media file with ShadowMediaPlayer
 * and builds metadata around it. play passes a playlist in the playFromMediaId extras. The helpers
 * idle the main looper after each command, so queued callbacks and finished preparations have run.
 * The tests rely on the sections in the shipped settings.json: 1 and 2 are used as live streams, 3
 * as a podcast, and 4 has its notification player disabled.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.trainmyhorse.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {
    private ServiceController<MusicService> serviceController;
    private MusicService service;
    private MediaControllerCompat controller;

    @Before
    public void setUp() {
        // create() runs onCreate, which makes the session that the controller below connects to.
        serviceController = Robolectric.buildService(MusicService.class).create();
        service = serviceController.get();
        controller = new MediaControllerCompat(service, service.getSessionToken());
    }

    public static MediaMetadataCompat item(String section, String id, String art, int prepareMs) {
        String uri = "http://localhost/" + id + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, prepareMs));
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Title " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Episode " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "playlist" + section)
                .putString("__UNFORMATTED_ID__", id)
                .putString("__LARGE_THUMBNAIL__", art)
                .build();
    }

    /**
     * Needs at least one item. No "index" is sent, so playback starts at the first item.
     */
    public static void play(MediaControllerCompat controller, MediaMetadataCompat... items) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("playlist", new ArrayList<>(Arrays.asList(items)));
        controller.getTransportControls().playFromMediaId(items[0].getDescription().getMediaId(), extras);
        shadowOf(getMainLooper()).idle();
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under 103, the id showsThePlayingItemWithItsArt
        // expects for the foreground notification.
        return shadowOf(manager).getNotification(103);
    }

    private String labels() {
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : shown().actions) {
            labels.append(action.title).append(' ');
        }
        return labels.toString().trim();
    }

    /**
     * Every action with the label is sent; an unknown label sends nothing and only idles the
     * looper.
     */
    private void press(String label) throws Exception {
        for (Notification.Action action : shown().actions) {
            if (label.contentEquals(action.title)) {
                action.actionIntent.send();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    private boolean largeIconIs(Bitmap image) {
        return shown().getLargeIcon().getBitmap().sameAs(image);
    }

    @Test
    public void showsThePlayingItemWithItsArt() throws Exception {
        // A drawable from the source tree serves as art through a file: URL, which AlbumArtCache
        // can open like a web one.
        File art = new File("src/main/res/drawable/ic_stop_white_24dp.png");
        String artUrl = art.toURI().toString();
        play(controller, item("3", "a", artUrl, 0), item("3", "b", null, 0));

        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shown();
        assertEquals("Title a", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Episode a", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause Next", labels());
        assertEquals(R.drawable.ic_audiotrack_white_24dp, n.getSmallIcon().getResId());
        assertEquals(android.graphics.Color.DKGRAY, n.color);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // Until the art is cached, the audiotrack drawable is expected as the large icon.
        assertTrue(largeIconIs(BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_audiotrack_white_24dp)));

        // Waits up to 500 × 10 ms = 5 s for the cache's background thread. Pressing Pause then
        // makes the notification post again and pick up the loaded image.
        for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(artUrl) == null; i++) {
            Thread.sleep(10);
        }
        press("Pause");
        assertTrue(largeIconIs(BitmapFactory.decodeFile(art.getPath())));

        press("Next");
        // Item b has no art URL, and R.drawable.icon is expected instead of the placeholder used
        // while art loads.
        assertTrue(largeIconIs(BitmapFactory.decodeResource(service.getResources(), R.drawable.icon)));
    }

    @Test
    public void buttonsControlPlayback() throws Exception {
        play(controller, item("3", "a", null, 0), item("3", "b", null, 0));

        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // At index 0 of two items only Next joins the play/pause button; after Next, at index 1,
        // only Previous does.
        assertEquals("Play Next", labels());
        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        press("Next");
        assertEquals("Title b", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Previous Pause", labels());
        press("Previous");
        assertEquals("Title a", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void liveStreamsStopOrReset() throws Exception {
        // For the live section 1 the first button is expected to carry the stop icon and no
        // chronometer.
        play(controller, item("1", "live1", null, 0));
        assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[0].getIcon().getResId());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press("Pause");
        // Section 1, which SettingsTest shows has liveNoBufferWhenStopped set, is expected to end
        // in STATE_NONE, the state ACTION_RESET sets. Section 2 ends in STOPPED, and in both the
        // notification stays after the foreground ends.
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shown());

        play(controller, item("2", "live2", null, 0));
        assertFalse(shadowOf(service).isForegroundStopped());
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shown());
    }

    @Test
    public void newSessionMetadataIsReposted() throws Exception {
        // The slow item needs 1000 ms to prepare, and press only runs tasks due now. After Next
        // the state is still PLAYING from item a while the metadata already names "slow", so the
        // title can only come from a repost on the metadata change.
        play(controller, item("3", "a", null, 0), item("3", "slow", null, 1000));
        press("Next");
        assertEquals("Title slow", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void contentIntentOpensTheItem() {
        play(controller, item("3", "a", null, 0));
        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // Built from the custom scheme plus "#!section=" with the section and "&item=" with the
        // __UNFORMATTED_ID__ value, here "3" and "a".
        assertEquals("trainmyhorse://#!section=3&item=a", open.getDataString());

        play(controller, new MediaMetadataCompat.Builder(item("3", "b", null, 0)).putString("__UNFORMATTED_ID__", null).build());
        // Without __UNFORMATTED_ID__, the intent is expected to carry an empty data string.
        assertEquals("", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void destroyRemovesTheNotification() throws Exception {
        play(controller, item("3", "a", null, 0));
        serviceController.destroy();
        assertNull(shown());
        assertTrue(shadowOf(service).isForegroundStopped());
        // After destroy, no broadcast receiver is expected to remain registered on the
        // application.
        assertTrue(shadowOf(service.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void anotherPlaylistRegistersTheReceiverOnce() throws Exception {
        play(controller, item("3", "a", null, 0));
        // A second manager on the same service, started twice for the same section and playlist,
        // must be registered just once for the next action.
        MusicNotificationManager manager = new MusicNotificationManager(service);
        manager.startNotification("3", "playlist5");
        manager.startNotification("3", "playlist5");
        Intent next = new Intent("com.obvizo.trainmyhorse.next");
        assertEquals(1, Collections.frequency(shadowOf(service.getApplication()).getReceiversForIntent(next), manager));
    }

    @Test
    public void disabledSectionPostsNothing() {
        play(controller, item("4", "a", null, 0));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Section 4 plays normally but posts no notification, and startForeground is never called,
        // so the last foreground id stays 0.
        assertNull(shown());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void showsElapsedTimeOnlyWhilePlaying() throws Exception {
        play(controller, item("3", "a", null, 0));
        // Advances the Robolectric clock 30 s so the player's position reaches about 30000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        press("Pause");
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);

        press("Play");
        long elapsed = System.currentTimeMillis() - shown().when;
        // When resumed, the notification's when is expected to lie 30 to 31 s back, the resume
        // time minus the 30 s already played.
        assertTrue(String.valueOf(elapsed), elapsed >= 30000 && elapsed < 31000);
        assertTrue(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
