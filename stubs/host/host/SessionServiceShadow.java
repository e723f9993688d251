/*
 * Replaces the media-session manager's binder service with in-process proxies. createSession
 * builds a Record whose ISession proxy stores what the session sets and passes each change to the
 * controller callbacks registered through its ISessionController proxy. Controller commands are
 * turned by name into calls on the session's ISessionCallback, with this process's pid and uid.
 * Nothing crosses a process boundary, and the shown code makes no permission or ownership check.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's media-session service (part of the system server), which Robolectric
 * leaves as a proxy that does nothing. Each session it creates keeps its extras, metadata, state,
 * queue, title and flags, tells every registered controller callback of each change and event,
 * and passes the controllers' transport controls, commands, custom actions and media buttons to the
 * session's callback, as the system does.
 */
@Implements(MediaSessionManager.class)
public class SessionServiceShadow extends ShadowMediaSessionManager {

    @RealObject
    private MediaSessionManager manager;

    @Override
    @Implementation
    protected void __constructor__(Context context) {
        super.__constructor__(context);
        // Only createSession is answered; every other ISessionManager call, such as a request for
        // the active sessions, gets null, false or zero rather than what the system service
        // returns.
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager.class,
                (method, args) -> method.getName().equals("createSession")
                        ? new Record((String) args[0], (ISessionCallback) args[1], (String) args[2])
                                .session
                        : null));
    }

    interface Handler {
        Object handle(Method method, Object[] args) throws Throwable;
    }

    /**
     * Any call the handler leaves unanswered returns null, or false and zero for boolean, int and
     * long returns, so unlisted interface methods silently do nothing. asBinder always gives the
     * one Binder, so queryLocalInterface hands back this proxy.
     */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler handler) {
        Object[] self = new Object[1];
        Binder binder = new Binder();
        self[0] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (InvocationHandler) (p, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    Object result = handler.handle(method, args == null ? new Object[0] : args);
                    Class<?> returnType = method.getReturnType();
                    if (result == null && returnType == boolean.class) {
                        return false;
                    }
                    if (result == null && (returnType == int.class || returnType == long.class)) {
                        return returnType == int.class ? (Object) 0 : (Object) 0L;
                    }
                    return result;
                });
        binder.attachInterface((android.os.IInterface) self[0], type.getName());
        return (T) self[0];
    }

    /** One session: what it holds, and the controllers that listen to it. */
    static final class Record {
        final String packageName;
        final String tag;
        final ISessionCallback callback;
        final List<ISessionControllerCallback> listeners = new ArrayList<>();
        final ISession session;
        final ISessionController controller;
        Bundle extras;
        Object metadata;
        Object playbackState;
        List<MediaSession.QueueItem> queue;
        CharSequence queueTitle;
        long flags;

        Record(String packageName, ISessionCallback callback, String tag) {
            this.packageName = packageName;
            this.callback = callback;
            this.tag = tag;
            controller = proxy(ISessionController.class, this::onController);
            session = proxy(ISession.class, this::onSession);
        }

        private Object onSession(Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "sendEvent":
                    tell("onEvent", args[0], args[1]);
                    return null;
                case "setFlags":
                    flags = (Integer) args[0];
                    return null;
                case "setMetadata":
                    metadata = args[0];
                    tell("onMetadataChanged", metadata);
                    return null;
                case "setPlaybackState":
                    playbackState = args[0];
                    tell("onPlaybackStateChanged", playbackState);
                    return null;
                case "resetQueue":
                    setQueue(null);
                    return null;
                case "getBinderForSetQueue":
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class,
                            (Consumer<List<MediaSession.QueueItem>>) this::setQueue);
                case "setQueueTitle":
                    queueTitle = (CharSequence) args[0];
                    tell("onQueueTitleChanged", queueTitle);
                    return null;
                case "setExtras":
                    extras = args[0] == null ? null : new Bundle((Bundle) args[0]);
                    tell("onExtrasChanged", copyOfExtras());
                    return null;
                case "destroySession":
                    tell("onSessionDestroyed");
                    listeners.clear();
                    return null;
                default:
                    return null;
            }
        }

        private void setQueue(List<MediaSession.QueueItem> items) {
            queue = items;
            tell("onQueueChanged", queueSlice());
        }

        private ParceledListSlice<MediaSession.QueueItem> queueSlice() {
            return queue == null ? null : new ParceledListSlice<>(queue);
        }

        private Bundle copyOfExtras() {
            return extras == null ? null : new Bundle(extras);
        }

        private Object onController(Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "registerCallback":
                    listeners.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    IBinder binder = ((ISessionControllerCallback) args[0]).asBinder();
                    listeners.removeIf(listener -> listener.asBinder() == binder);
                    return null;
                case "getPackageName":
                    return packageName;
                case "getTag":
                    return tag;
                case "getFlags":
                    return flags;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return playbackState;
                case "getQueue":
                    return queueSlice();
                case "getQueueTitle":
                    return queueTitle;
                case "getExtras":
                    return copyOfExtras();
                case "getSessionInfo":
                    return new Bundle();
                case "sendMediaButton":
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                    callback.onMediaButton((String) args[0], Process.myPid(), Process.myUid(),
                            intent, 0, null);
                    return true;
                default:
                    return toCallback(method, args);
            }
        }

        /** play becomes onPlay(package, pid, uid), sendCustomAction onCustomAction, and so on. */
        private Object toCallback(Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("skipToQueueItem")) {
                name = "onSkipToTrack";
            } else if (name.startsWith("send")) {
                name = "on" + name.substring("send".length());
            } else {
                name = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
            for (Method target : ISessionCallback.class.getMethods()) {
                if (target.getName().equals(name)
                        && target.getParameterCount() == args.length + 2) {
                    Object[] targetArgs = new Object[args.length + 2];
                    targetArgs[0] = args[0];
                    targetArgs[1] = Process.myPid();
                    targetArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, targetArgs, 3, args.length - 1);
                    return invoke(target, callback, targetArgs);
                }
            }
            return null;
        }

        private void tell(String name, Object... args) {
            for (Method method : ISessionControllerCallback.class.getMethods()) {
                if (method.getName().equals(name)) {
                    for (ISessionControllerCallback listener : new ArrayList<>(listeners)) {
                        try {
                            invoke(method, listener, args);
                        } catch (Throwable e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }

        private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
