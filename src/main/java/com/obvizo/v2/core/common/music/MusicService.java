/*
 * Commands from media controllers arrive through the session callback set in onCreate. onCreate
 * must run first, since it creates the session, the prepared listener and the notification
 * manager. A play request either loads a new playlist from its extras or resumes or restarts the
 * current item. play() loads an item by index and prepares it in the background, and the prepared
 * listener then starts it. Every state change goes through setState, which publishes the actions
 * allowed at the current index and has the notification manager post for the current item;
 * mPlaylist and mIndex are shared by the callbacks, setState and onLoadChildren.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist of items with MediaPlayer, driven through its media session, and shows the
 * media notification while it plays.
 */
public class MusicService extends MediaBrowserServiceCompat {
    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    private final MediaPlayer mPlayer = new MediaPlayer();
    private ArrayList<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * Position of the current item in mPlaylist; play sets it before the item is ready, so skips
     * and the notification already follow the new item while it prepares.
     */
    private int mIndex;
    /**
     * Last state given to setState; onPlayFromMediaId reads it to choose between resuming and
     * restarting.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // A "playlist" extra replaces the whole list and starts at "index", which getInt
                // reads as 0 when it is absent.
                if (extras != null && extras.containsKey("playlist")) {
                    // Lets the MediaMetadataCompat entries be unparcelled from a bundle that may
                    // have come through a parcel.
                    extras.setClassLoader(getClassLoader());
                    mPlaylist = extras.getParcelableArrayList("playlist");
                    play(extras.getInt("index"));
                } else if (!mPlaylist.isEmpty()
                        && mediaId.equals(mPlaylist.get(mIndex).getDescription().getMediaId())) {
                    // Without a playlist extra, only a request whose id matches the current item
                    // acts: a paused item resumes where it was, a playing one is left alone, and
                    // any other state (stopped, reset, error) plays the item again from the start.
                    if (mState == PlaybackStateCompat.STATE_PAUSED) {
                        mPlayer.start();
                        setState(PlaybackStateCompat.STATE_PLAYING);
                    } else if (mState != PlaybackStateCompat.STATE_PLAYING) {
                        play(mIndex);
                    }
                }
            }

            @Override
            public void onPause() {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public void onStop() {
                mPlayer.stop();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                // Reset leaves the player idle with STATE_NONE, so a later play request for the
                // same id goes through play(mIndex) rather than start().
                if ("ACTION_RESET".equals(action)) {
                    mPlayer.reset();
                    setState(PlaybackStateCompat.STATE_NONE);
                }
            }

            @Override
            public void onSkipToNext() {
                // At either end of the list the skip is ignored and no state is published.
                if (mIndex + 1 < mPlaylist.size()) {
                    play(mIndex + 1);
                }
            }

            @Override
            public void onSkipToPrevious() {
                if (mIndex > 0) {
                    play(mIndex - 1);
                }
            }
        });
        setSessionToken(mSession.getSessionToken());
        // Playback and the PLAYING state wait for preparation; until then the session shows the
        // new metadata with the previous state.
        mPlayer.setOnPreparedListener(player -> {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        });
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // onCreate cannot throw the checked RemoteException, so creating the service fails
            // with it wrapped.
            throw new IllegalStateException(e);
        }
    }

    private void play(int index) {
        mIndex = index;
        MediaMetadataCompat item = mPlaylist.get(index);
        // Metadata is set before the player is touched, so controllers see the new item at once,
        // even if loading it fails.
        mSession.setActive(true);
        mSession.setMetadata(item);
        // Reset returns the player to idle from any state, which setDataSource requires.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        } catch (IOException e) {
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        mPlayer.prepareAsync();
    }

    /**
     * With two items, index 0 adds only skip-to-next and index 1 adds only skip-to-previous; the
     * position is taken from the player at the moment of the change.
     */
    private void setState(int state) {
        mState = state;
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex + 1 < mPlaylist.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, mPlayer.getCurrentPosition(), 1f)
                .build());
        // The manager's callback only stores a new state, so the notification is posted again here.
        MediaMetadataCompat item = mPlaylist.get(mIndex);
        // A key missing from the item is passed on as null.
        mNotificationManager.startNotification(item.getString("__SECTION_ID__"), item.getString("__PLAYLIST_ID__"));
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, with no check of its package or uid.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // parentId is ignored, and the current playlist is listed as playable items; before any
        // playlist this list is empty.
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat item : mPlaylist) {
            items.add(new MediaBrowserCompat.MediaItem(item.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }
}
