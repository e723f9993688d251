package io.privobex.android.sdk.media;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ikala.android.utils.iKalaUtils;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.credential.CredentialFailReason;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.base.interfaces.OnResultListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * PrivobexMediaCore wrapping mediaBrowser and mediaController to make
 * {@link PrivobexMediaService} easier to connect and to control.
 * SDK Media Service retrieving current user identity, please initialize it after login.
 */
public class PrivobexMediaCore {

    public static final String KEY_ALL_VIDEO_FORMATS = "ALL_VIDEO_FORMATS";
    public static final String KEY_CURRENT_VIDEO_FORMAT_INDEX = "CURRENT_VIDEO_FORMAT_INDEX";
    public static final String COMMAND_SET_FORMAT_INDEX = "SET_FORMAT_INDEX";
    public static final String COMMAND_GET_VIDEO_FORMATS = "COMMAND_GET_VIDEO_FORMATS";

    public static final String EXTRA_CONTENT_TYPE = "CONTENT_TYPE";

    public static final String KEY_PAGE_TOKEN = "KEY_PAGE_TOKEN";

    public static final String PLAY_OPTION_SEEK_TIME = "PLAY_OPTION_SEEK_TIME";

    public static final int AD_PLAYBACK_ID = -2;

    /**
     * This err_event_type will notify while there is an exception occurred.
     * Detail error is in the {@link #EVENT_PLAYER_ERROR_MESSAGE };
     */
    public static final String EVENT_TYPE = "EVENT_TYPE";

    public static final String EVENT_PLAYER_ERROR_MESSAGE = "EVENT_PLAYER_ERROR_MESSAGE";
    public static final String EVENT_MEDIA_BROWSER_SERVICE_ERROR = "EVENT_MEDIA_BROWSER_SERVICE_ERROR";

    /**
     * If there is a EVENT_MEDIA_BROWSER_SERVICE_ERROR, error details can be described by ErrorReasonType.
     */
    public static final String KEY_MEDIA_BROWSER_ERROR_REASON = "KEY_MEDIA_BROWSER_ERROR_REASON";

    /**
     * If there is a EVENT_MEDIA_BROWSER_SERVICE_ERROR, detailed description of the error is at
     * KEY_MEDIA_BROWSER_ERROR_MESSAGE.
     */
    public static final String KEY_MEDIA_BROWSER_ERROR_MESSAGE = "KEY_MEDIA_BROWSER_ERROR_MESSAGE";

    /**
     * The key of current video render type, its int value is either {@link #VIDEO_RENDER_TYPE_NORMAL}
     * or {@link #VIDEO_RENDER_TYPE_360}.
     */
    public static final String KEY_VIDEO_RENDER_TYPE = "KEY_VIDEO_RENDER_TYPE";

    /**
     * A render type of 0 is never sent on purpose: applyRenderType reads a missing key as 0 and
     * treats it as "no surface".
     */
    public static final int VIDEO_RENDER_TYPE_NORMAL = 1;
    public static final int VIDEO_RENDER_TYPE_360 = 2;

    public static final String ITEM_ID_PLAYLIST_PREFIX = "plist:";

    public static final String LIVE_ID_PREFIX = "live:";
    public static final String LIVE_EXTRA_BROADCAST_STATE = "broadcastingState";
    public static final String LIVE_EXTRA_BROADCAST_STATE_WAIT_STREAM = "waitingForStream";
    public static final String LIVE_EXTRA_BROADCAST_START_TIME = "broadcastStartTime";
    public static final String LIVE_EXTRA_BROADCAST_STATE_LIVE = "live";

    /**
     * The UUID of the drm scheme.
     */
    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";

    /**
     * The license url for DRM.
     */
    public static final String DRM_LICENSE_URL = "drm_license_url";

    /**
     * The key is use to get HashMap for drm request header. It's nullable.
     */
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";


    /**
     * Defined the reason when connecting with Media Browser
     */
    public static class ErrorReason {

        /**
         * SOURCE retention makes this a lint check only, so any string still passes at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        @StringDef({NETWORK_ERROR, INTERNAL_ERROR, DATA_DESERIALIZE_ERROR, NOT_FOUND,
                NOT_PUBLIC, MEDIA_PERMISSION_DENIAL, TEMPORARILY_UNAVAILABLE, UNKNOWN})
        public @interface ErrorReasonType {
        }

        //@formatter:off
        /*** Cannot connect to server. */
        public static final String NETWORK_ERROR = "NETWORK_ERROR";

        /*** This error is because of some exceptions of server. */
        public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

        /*** This query parameter is invalid. */
        public static final String DATA_DESERIALIZE_ERROR = "DATA_DESERIALIZE_ERROR";

        /*** The media of this query parameter is not found. */
        public static final String NOT_FOUND = "NOT_FOUND";

        /*** The media of this query parameter is not public, only the media owner can see it. */
        public static final String NOT_PUBLIC = "NOT_PUBLIC";

        /*** Media or content is protected, which is only owner can access to. */
        public static final String MEDIA_PERMISSION_DENIAL = "MEDIA_PERMISSION_DENIAL";

        /*** Media temporarily unavailable, please refer to the media owner. */
        public static final String TEMPORARILY_UNAVAILABLE = "TEMPORARILY_UNAVAILABLE";

        /*** Summarize other error reasons here. Please take care of this exception. */
        public static final String UNKNOWN = "UNKNOWN";
        //@formatter:on
    }

    /**
     * If the media to play has IMA ads, please set the helper for using ima ads.
     */
    public static abstract class ImaHelperBase extends MediaControllerCompat.Callback {

        static final String KEY_AD_TAG = "AD_TAG";

        abstract public void setMediaControllerCompat(@Nullable MediaControllerCompat controller);

        abstract public void setAdUiComponent(PrivobexMediaCore.UiContainer container);
    }

    public interface UiContainer {

        @Nullable
        ViewGroup getAdContainer();

        @NonNull
        ViewGroup getVideoContainer();

        void onUnbind(PrivobexMediaCore core);

        void onMediaBrowserConnected(PrivobexMediaCore core);

        void onMediaBrowserConnectionSuspended();

        void onMediaBrowserConnectionFailed();
    }

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    // the extras listener registered on mediaController
    private MediaControllerCompat.Callback extrasCallback;
    private MediaBrowserCompat.ConnectionCallback connectionCallback;
    private Identity identity;
    private PrivobexMediaCore.UiContainer uiContainer;
    private PrivobexMediaCore.ImaHelperBase imaHelper;
    //for maintaining current render type
    private int renderType;
    // whether the current browser carries the credential key
    private boolean credentialSent;

    /**
     * Constructor.
     *
     * @param identity identity you provided.
     * @param callback MediaBrowser.ConnectionCallback you provided.
     */
    public PrivobexMediaCore(@NonNull final Identity identity,
                           @NonNull final MediaBrowserCompat.ConnectionCallback callback) {
        initConnection(identity, callback);
    }

    /**
     * Constructor.
     *
     * @param uiContainer output UiContainer you provided.
     * @param identity    identity you provided.
     * @param callback    MediaBrowser.ConnectionCallback you provided.
     */
    public PrivobexMediaCore(@NonNull final PrivobexMediaCore.UiContainer uiContainer,
                           @NonNull final Identity identity,
                           @NonNull final MediaBrowserCompat.ConnectionCallback callback) {
        // The browser must exist before setUiContainer runs, because that method calls
        // mediaBrowser.isConnected().
        initConnection(identity, callback);
        setUiContainer(uiContainer);
    }

    private void initConnection(final @NonNull Identity identity,
                                final @NonNull MediaBrowserCompat.ConnectionCallback callback) {
        this.identity = identity;
        // This wrapper sits between the service and the caller's callback, so the controller,
        // container and ad helper are all wired before the caller hears of any state change.
        this.connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                try {
                    // This must come before the two re-set calls below, because both use
                    // mediaController once the browser reports connected.
                    createMediaController(mediaBrowser.getSessionToken());
                    // UiContainer would not be attached while binding.
                    if (uiContainer != null) {
                        // The container may have been set while still disconnected; setting it
                        // again now fires onMediaBrowserConnected and builds the video surface.
                        setUiContainer(uiContainer);
                    }
                    // if setImaHelper is called before connecting, mediaController is still null,
                    // so the callback is registered once the media browser service is connected
                    if (imaHelper != null) {
                        setImaHelper(imaHelper);
                    }
                    // The caller is notified last, so getMediaController() is non-null inside its
                    // onConnected. If creating the controller throws, the caller hears
                    // onConnectionFailed instead.
                    callback.onConnected();
                } catch (RemoteException e) {
                    onConnectionFailed();
                }
            }

            @Override
            public void onConnectionSuspended() {
                if (uiContainer != null) {
                    // The container hears of the suspension before the caller does.
                    uiContainer.onMediaBrowserConnectionSuspended();
                }
                callback.onConnectionSuspended();
            }

            @Override
            public void onConnectionFailed() {
                // A failed connection first rechecks the credential. Only if that check fails, or
                // the failed browser already carried the key, do the container and the caller
                // hear onConnectionFailed.
                Credential.validate(new OnResultListener<Void, CredentialFailReason>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (credentialSent) {
                            onFailure(null);
                            return;
                        }
                        // A new browser is built because its extras are fixed when it is created,
                        // and a credential key may only be available now. The same wrapper
                        // callback is reused, and getMediaBrowser returns the new instance from
                        // here on.
                        createMediaBrowser(connectionCallback);
                        mediaBrowser.connect();
                    }

                    @Override
                    public void onFailure(CredentialFailReason error) {
                        if (uiContainer != null) {
                            uiContainer.onMediaBrowserConnectionFailed();
                        }
                        callback.onConnectionFailed();
                    }
                });
            }
        };

        // The browser is only created here; the caller has to connect it through
        // getMediaBrowser().
        createMediaBrowser(this.connectionCallback);
    }

    private void createMediaBrowser(final MediaBrowserCompat.ConnectionCallback connectionCallback) {
        Bundle extra = new Bundle();
        // The credential key is only added when authorized, while the identity token is always
        // sent.
        credentialSent = Credential.isAuthorized();
        if (credentialSent) {
            extra.putString("KEY_CREDENTIAL", Credential.getKey());
        }
        extra.putString("KEY_IDENTITY", identity.getToken());
        this.mediaBrowser = new MediaBrowserCompat(Credential.getContext(),
                new ComponentName(
                        Credential.getContext(), PrivobexMediaService.class),
                connectionCallback, extra);
    }

    /**
     * Updates the user identity and sends it to the media service.
     *
     * @param identity the user identity.
     */
    public void setIdentity(Identity identity) {
        // This works only while connected, which also ensures mediaController has been created.
        if (!mediaBrowser.isConnected()) {
            throw new IllegalStateException("MediaBrowser not connected!");
        }
        this.identity = identity;
        Bundle identityBundle = new Bundle();
        identityBundle.putParcelable("KEY_IDENTITY", this.identity);
        mediaController.getTransportControls().sendCustomAction("KEY_IDENTITY", identityBundle);
    }

    @Nullable
    public MediaControllerCompat getMediaController() {
        return mediaController;
    }

    /**
     * To maintain the representative {@link UiContainer}.
     *
     * @param uiContainer can be provided while constructing an Object or by calling this method.
     * @return the object who invoked the setting method.
     */
    public PrivobexMediaCore setUiContainer(final UiContainer uiContainer) {
        // onUnbind is only called when a different container replaces the old one. Passing the
        // same container again still clears and rebuilds its views.
        if (this.uiContainer != null && this.uiContainer != uiContainer) {
            this.uiContainer.onUnbind(this);
            this.uiContainer = null;
        }
        this.uiContainer = uiContainer;
        // uiContainer must not be null here; stale surfaces from an earlier binding are removed.
        if (this.uiContainer.getVideoContainer().getChildCount() > 0) {
            this.uiContainer.getVideoContainer().removeAllViews();
        }
        if (mediaBrowser.isConnected()) {
            this.uiContainer.onMediaBrowserConnected(this);
            // Resetting to 0 makes applyRenderType rebuild the surface even when the type is
            // unchanged, because the views were just removed.
            renderType = 0;
            applyRenderType(mediaController.getExtras());
        }
        if (imaHelper != null) {
            imaHelper.setAdUiComponent(uiContainer);
        }
        return this;
    }

    /**
     * Please set ImaHelperBase for using ima. It can be set before or after the MediaBrowser
     * connected.
     *
     * @param imaHelper the helper handling ima ads.
     * @return the object who invoked the setting method.
     */
    public PrivobexMediaCore setImaHelper(final @NonNull PrivobexMediaCore.ImaHelperBase imaHelper) {
        // While disconnected, registration waits until onConnected calls this method again with
        // the stored helper.
        if (mediaBrowser.isConnected()) {
            if (this.imaHelper != null && this.imaHelper != imaHelper) {
                mediaController.unregisterCallback(this.imaHelper);
            }
            mediaController.registerCallback(imaHelper);
        }
        this.imaHelper = imaHelper;
        if (uiContainer != null) {
            this.imaHelper.setAdUiComponent(uiContainer);
        }
        // mediaController stays null until the first connection, so the helper gets it either here
        // or from onConnected.
        if (mediaController != null) {
            this.imaHelper.setMediaControllerCompat(mediaController);
        }
        return this;
    }

    /**
     * To get MediaBrowser instance to change its status.
     *
     * @return the MediaBrowser connected to {@link PrivobexMediaService}.
     */
    @NonNull
    public MediaBrowserCompat getMediaBrowser() {
        return mediaBrowser;
    }

    /**
     * The credential is pushed to the session as soon as the controller exists, before any caller
     * can send commands. The extras listener keeps the surface in step with the type the service
     * reports.
     */
    private void createMediaController(MediaSessionCompat.Token token) throws RemoteException {
        // A reconnection replaces the controller; the old one keeps none of the listeners.
        if (mediaController != null) {
            mediaController.unregisterCallback(extrasCallback);
            if (imaHelper != null) {
                mediaController.unregisterCallback(imaHelper);
            }
        }
        mediaController = new MediaControllerCompat(Credential.getContext(), token);
        Bundle credentialBundle = new Bundle();
        credentialBundle.putParcelable("KEY_CREDENTIAL", new Credential());
        mediaController.getTransportControls().sendCustomAction("KEY_CREDENTIAL", credentialBundle);
        extrasCallback = new MediaControllerCompat.Callback() {
            @Override
            public void onExtrasChanged(Bundle extras) {
                applyRenderType(extras);
            }
        };
        mediaController.registerCallback(extrasCallback);
    }

    private void applyRenderType(Bundle extras) {
        // A bundle without the key gives 0, which clears the stored type and builds no surface.
        final int type = extras.getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE);
        // An unchanged type returns early, so unrelated extras updates do not recreate the
        // surface.
        if (this.renderType == type) {
            return;
        }

        if (imaHelper != null) {
            imaHelper.setMediaControllerCompat(mediaController);
        }
        // The type is stored before the checks below. That is why setUiContainer resets it, so a
        // later call does not skip the rebuild.
        this.renderType = type;
        if (renderType == 0) {
            return;
        }
        // the render type is applied again when a UiContainer is set
        if (uiContainer == null) {
            return;
        }

        if (uiContainer.getVideoContainer().getChildCount() > 0) {
            uiContainer.getVideoContainer().removeAllViews();
        }
        final Activity activity = iKalaUtils.getActivity(uiContainer.getVideoContainer());
        // Without a connection or a hosting activity the container stays empty, even though the
        // new type is already recorded.
        if (!mediaBrowser.isConnected() || activity == null) {
            return;
        }
        // The black frame fills the container, so the letterbox area around an aspect-fitted
        // surface is black.
        FrameLayout surfaceFrame = new FrameLayout(activity);
        surfaceFrame.setBackgroundColor(Color.BLACK);
        uiContainer.getVideoContainer().addView(surfaceFrame);
        surfaceFrame.setLayoutParams(Utils.getLayoutParamsBasedOnParent(
                surfaceFrame, MATCH_PARENT, MATCH_PARENT));

        final View surface;
        // Only 360 selects the VR surface; VIDEO_RENDER_TYPE_NORMAL and any other non-zero value
        // get VodPlayback.
        switch (type) {
            case PrivobexMediaCore.VIDEO_RENDER_TYPE_360:
                surface = new VrSurfaceView(activity, mediaController);
                break;
            default:
                surface = new VodPlayback(activity, mediaController);
                break;
        }
        surfaceFrame.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT,
                Gravity.CENTER));
    }
}
