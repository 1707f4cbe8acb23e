// Stand-in for Android's media-session system service, which Robolectric lacks: without it a
// controller never reaches its session. Robolectric shadows, enabled in robolectric.properties.
package com.obvizo.v2.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

public class MediaSessionServiceStandIn {

    /** Creates each session as a record that keeps its metadata and hands on its controllers' calls. */
    @Implements(MediaSessionManager.class)
    public static class SessionManager extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
            // The tag and session info are ignored, while Android's session service keeps them
            // with the session record.
            return new Session(callback);
        }
    }

    /** Lets a controller ask its session's record for its metadata. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController realController;

        @Implementation
        protected MediaMetadata getMetadata() {
            return reflector(Real.class, realController).getMetadata();
        }

        @ForType(MediaController.class)
        interface Real {
            @Direct MediaMetadata getMetadata();
        }
    }

    private static class Session extends ISession.Default {
        private final MediaSession.CallbackStub mCallback;
        private final List<ISessionControllerCallback> mControllerCallbacks = new ArrayList<>();
        private MediaMetadata mMetadata;
        private final int mPid = Process.myPid();
        private final int mUid = Process.myUid();

        /**
         * Only pause, stop, next, previous, play-from-media-id and custom actions reach the
         * session callback. Other transport calls, such as plain play, fall to the empty defaults,
         * whereas Android's session service passes them all on.
         */
        private final ISessionController mController = new ISessionController.Default() {
            private final Binder mBinder = new Binder();

            @Override public IBinder asBinder() { return mBinder; }
            @Override public void registerCallback(String pkg, ISessionControllerCallback cb) { mControllerCallbacks.add(cb); }
            @Override public void unregisterCallback(ISessionControllerCallback cb) { mControllerCallbacks.remove(cb); }
            @Override public MediaMetadata getMetadata() { return mMetadata; }
            @Override public void pause(String pkg) { mCallback.onPause(pkg, mPid, mUid); }
            @Override public void stop(String pkg) { mCallback.onStop(pkg, mPid, mUid); }
            @Override public void next(String pkg) { mCallback.onNext(pkg, mPid, mUid); }
            @Override public void previous(String pkg) { mCallback.onPrevious(pkg, mPid, mUid); }

            @Override
            public void playFromMediaId(String pkg, String mediaId, Bundle extras) {
                mCallback.onPlayFromMediaId(pkg, mPid, mUid, mediaId, extras);
            }

            @Override
            public void sendCustomAction(String pkg, String action, Bundle args) {
                mCallback.onCustomAction(pkg, mPid, mUid, action, args);
            }
        };

        Session(MediaSession.CallbackStub callback) {
            mCallback = callback;
        }

        @Override
        public ISessionController getController() {
            return mController;
        }

        @Override
        public void setMetadata(MediaMetadata metadata, long duration, String description) throws RemoteException {
            mMetadata = metadata;
            for (ISessionControllerCallback cb : new ArrayList<>(mControllerCallbacks)) {
                cb.onMetadataChanged(metadata);
            }
        }
    }
}
