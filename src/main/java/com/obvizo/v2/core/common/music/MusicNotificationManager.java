/*
 * Shows a media-style notification for MusicService and turns its button presses into
 * transport-control calls on the service's media session. The constructor gets a
 * MediaControllerCompat from the service's session token and builds one broadcast PendingIntent
 * per button action. startNotification reads metadata and playback state from that controller,
 * builds the notification, registers both the controller callback and this object as a broadcast
 * receiver, and passes the notification to the service's foreground call under id 103. onReceive
 * maps the broadcasts back to transport controls, the callback rebuilds the notification when
 * metadata changes, and stopNotification undoes the registrations. mNotificationDisplayed is the
 * shared flag that each path reads to decide whether registrations and foreground state are live.
 */
package com.obvizo.v2.core.common.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.trainmyhorse.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

public class MusicNotificationManager extends BroadcastReceiver {
    /**
     * Owning service: the source of the session token, the context for intents and resources, and
     * the target of the foreground start and stop calls.
     */
    private MusicService mMusicService;

    /**
     * Replaced by updateSessionToken whenever the service's token changes; mTransportControls is
     * taken from the same controller instance.
     */
    private MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat.TransportControls mTransportControls;
    /**
     * Latest metadata and playback state, overwritten by startNotification and by mCb.
     * createNotification returns null while either one is null.
     */
    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;
    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPlayIntent;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    /**
     * Derived in createNotification from the section's type setting. It picks stop or pause for
     * the play/pause button and for the receiver filter, and it turns off the chronometer.
     */
    private boolean mIsLiveStream;

    /**
     * True between a posted notification and stopNotification. It decides whether mCb is
     * registered again after a token change and whether setNotificationPlaybackState applies
     * timing flags.
     */
    private boolean mNotificationDisplayed;
    /**
     * Section and playlist ids read from metadata in createNotification. mSectionId selects the
     * stop behaviour in onReceive, and mPlaylistId decides whether startNotification registers
     * again.
     */
    private String mSectionId;
    private String mPlaylistId;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        // MEDIA SESSION
        mMusicService = service;
        // Must run first: it assigns mController and mTransportControls, which every later method
        // uses. mNotificationDisplayed is still false here, so no callback is registered yet.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        String pkg = mMusicService.getPackageName();
        // The five intents below share request code 100 but differ by action. Android therefore
        // keeps them as separate PendingIntents rather than letting one replace another.
        int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);

        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.trainmyhorse.pause")
                        .setPackage(pkg),
                flags
        );
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.trainmyhorse.play")
                        .setPackage(pkg),
                flags
        );
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.trainmyhorse.stop")
                        .setPackage(pkg),
                flags
        );
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.trainmyhorse.prev")
                        .setPackage(pkg),
                flags
        );
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.trainmyhorse.next")
                        .setPackage(pkg),
                flags
        );

        // Cancel all notifications
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        // Either id missing means nothing is posted and no registration changes.
        if(sectionId == null || playlistId == null) {return;}

        // A per-section setting can disable the player notification entirely. In that case the
        // call does nothing, including no foreground start.
        if(!Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();
            // createNotification also refreshes mSectionId, mPlaylistId and mIsLiveStream. The
            // filter and the playlist comparison below rely on those fresh values.
            Notification notification = createNotification();
            // The callback and receiver are registered only when the notification is not yet
            // marked displayed, or when the given playlist differs from the one just read from
            // metadata. Otherwise the notification is only posted again. When already displayed,
            // the old registrations are dropped first so events are not handled twice.
            if (notification != null && (!mNotificationDisplayed || !playlistId.equals(mPlaylistId))) {
                if (mNotificationDisplayed) {
                    mController.unregisterCallback(mCb);
                    mMusicService.unregisterReceiver(this);
                }
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.trainmyhorse.next");
                // Only the action that addPlayPauseAction can attach is listened for: stop for
                // live streams, pause otherwise.
                filter.addAction(mIsLiveStream ? "com.obvizo.trainmyhorse.stop" : "com.obvizo.trainmyhorse.pause");
                filter.addAction("com.obvizo.trainmyhorse.play");
                filter.addAction("com.obvizo.trainmyhorse.prev");
                mMusicService.registerReceiver(this, filter);
            }

            if (notification != null) {
                mNotificationDisplayed = true;
                // Id 103 is the same id that stopNotification cancels and mCb's metadata update
                // replaces.
                mMusicService.startForegroundForMusicService(103, notification);
            }
        }
    }

    /**
     * Called before every build on API 26 and above. Creating a channel with an existing id does
     * not reset a channel the user has already configured. IMPORTANCE_NONE and private lockscreen
     * visibility apply only when the channel is first created.
     */
    @TargetApi(26)
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        ((NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(chan);

        return channelId;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Guarded so a second call, or a call before any start, does not unregister the callback
        // twice.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(103);
                // unregisterReceiver throws IllegalArgumentException when this receiver is not
                // registered, for example after setStarted(true) without a prior registration.
                // That case is swallowed below.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Sets the displayed flag directly, without posting, registering or unregistering anything.
     * The registration branch of startNotification and the guard in stopNotification read this
     * flag.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(action == null) return;
        switch (action) {
            case "com.obvizo.trainmyhorse.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.trainmyhorse.play":
                // Play restarts from the media id of the current metadata rather than calling
                // resume. When that id is not valid, nothing is sent.
                final String mediaId = mMetadata.getDescription().getMediaId();
                if(Utils.isStringValid(mediaId)) {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
                break;
            case "com.obvizo.trainmyhorse.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.trainmyhorse.prev":
                mTransportControls.skipToPrevious();
                break;
            case "com.obvizo.trainmyhorse.stop":
                // For the current section, a setting chooses between a custom "ACTION_RESET"
                // session action and a plain stop.
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
        }
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // The token is swapped only on a real change: null to non-null, or non-null to a different
        // value or to null. An equal token keeps the existing controller and its callback.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            // If the fresh token is null, the old callback has been removed but mController and
            // mTransportControls keep their previous instances.
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP with a splash activity target; the data URI carries the deep link built from
        // the current item.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));

        return PendingIntent.getActivity(
                mMusicService, 100, openUI,
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    /**
     * Builds the scheme-prefixed fragment "#!section=<mediaId>&item=<unformatted id>". For
     * example, media id s1 and unformatted id i9 give "...#!section=s1&item=i9". It returns an
     * empty string when either value is empty.
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        final String sectionId = description.getMediaId();
        final String itemId = mMetadata.getString("__UNFORMATTED_ID__");

        if(TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(itemId)) {
            return "";
        }

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);
    }

    /**
     * Builds the notification based on the session's current metadata and
     * playback state.
     * The notification contains information about the item being played and
     * a set of buttons for play/pause/stop as well as skipping to the next/
     * previous item.
     */
    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" before the type lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        String notificationChannelId = "media_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = createNotificationChannel(notificationChannelId, "gb_media_channel");
        }
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mMusicService, notificationChannelId);

        // Notification building
        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art = null;
        String largeArtUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        // A large thumbnail URL that is not yet cached falls back to the audiotrack drawable. No
        // URL at all falls back to the app icon instead.
        if (largeArtUrl != null && !largeArtUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(largeArtUrl);
            if (art == null) {
                art = BitmapFactory.decodeResource(
                        mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp
                );
            }
        } else {
            art = BitmapFactory.decodeResource(
                    mMusicService.getResources(),
                    R.drawable.icon
            );
        }

        // Add the buttons
        int numActions = 0;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            numActions++;
        }

        // Play or pause button, depending on the current state.
        addPlayPauseAction(notificationBuilder);

        // Next is added after play/pause and is deliberately not counted, so it does not shift the
        // compact-view index.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        // Style notification
        notificationBuilder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        // Show only the play/pause button in compact view
                        .setShowActionsInCompactView(numActions)
                        .setMediaSession(mSessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(createActionIntent())
                )
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        if (!mIsLiveStream) {
            // Set here and then possibly cleared by setNotificationPlaybackState when playback is
            // not running.
            notificationBuilder.setUsesChronometer(true);
        }

        // Must come after the builder is filled. It may call the service's stop-foreground method
        // instead of setting timing flags.
        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    /**
     * Sent when the notification's cancel button is pressed. It is a media button broadcast with
     * an ACTION_DOWN key event whose key code is KEYCODE_MEDIA_STOP.
     */
    private PendingIntent createActionIntent() {
        final Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        keyIntent.setPackage(mMusicService.getPackageName());
        keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(
                mMusicService, 0, keyIntent,
                IntentUtils.getPendingIntentFlags(0)
        );
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        final String label;
        int icon;
        final PendingIntent intent;
        // Only STATE_PLAYING shows pause or stop. Buffering, paused and every other state show
        // play, wired to mPlayIntent.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(
                icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder notificationBuilder) {
        // Before startNotification marks the notification displayed, which includes its first
        // build, this returns early. The builder is left without when, chronometer or ongoing
        // settings.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // A negative position, or any state other than playing, hides the timestamp and
        // chronometer.
        if (mPlaybackState.getState() != PlaybackStateCompat.STATE_PLAYING
                || mPlaybackState.getPosition() < 0) {

            notificationBuilder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        } else {
            // The start time is back-dated by the position so that the chronometer shows elapsed
            // playback. For example, a position of 30000 ms puts when 30 s before now, and the
            // chronometer reads 0:30.
            notificationBuilder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);

            if (!mIsLiveStream) {
                notificationBuilder.setUsesChronometer(true);
            }
        }
        // Make sure that the notification can be dismissed by the user when we are not playing:
        notificationBuilder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Callback used to respond to asynchronous events such as responding to new album art or
     * playback state changes that may occur while the notification is shown.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Stores the state for the next build but does not rebuild the notification. The
            // button and chronometer are refreshed only when metadata changes or startNotification
            // runs.
            mPlaybackState = state;
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {

                // STOPPED and NONE both call the service's stopForegroundForMusicService(false);
                // other states keep the foreground call as is.
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            // Rebuilding also re-reads section, playlist and live-stream values. A null result,
            // such as null metadata, leaves the posted notification unchanged.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(103, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Picks up a replacement session, if the service has one, and re-registers this
                // callback when the notification is still displayed. A RemoteException leaves the
                // old controller in place.
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

}
