/*
 * Keeps a binding to a remote service found by action and package, and gives subclasses the Binder
 * interface and lifecycle hooks. The class is itself a Handler, so retry, connect, disconnect,
 * select, unselect and release hooks all run as messages on the looper thread the object was built
 * on. Binding starts in the constructor and is retried on a timer until a connection arrives or
 * destroy() is called. Threads can block in getInterface() until the connection state changes, and
 * typed get/set helpers wrap the subclass's Bundle-based load().
 */
package com.zallalor.binddvr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class AbstractProxy extends Handler {

    /**
     * Extra keys put on the bind intent: the first carries the target service package, the second
     * the package of the app doing the binding.
     */
    private static final String SERVICE_PACKAGE_NAME = "service_package_name";
    private static final String PROXY_PACKAGE_NAME = "proxy_package_name";

    private static final String TAG = "AbstractProxy";
    private final static boolean DEBUG = false;

    /**
     * Wait in milliseconds after each bind attempt before HELLO fires and, if still unconnected,
     * binds again, so an unanswered bind is retried every 5000 ms.
     */
    private final static long CHECK_HELLO_DELAY = 5000;

    /**
     * Shorter wait in milliseconds before rebinding after a disconnect.
     */
    private final static long AGAIN_HELLO_DELAY = 500;

    /**
     * HELLO triggers a bind retry; it is the only code sent delayed, and removeMessages(HELLO)
     * cancels a pending retry.
     */
    private static final int HELLO = -1;

    private static final int RELEASE = 0;

    private static final int HANDLE_ON_SERVICE_CONNECTED = 1;

    private static final int HANDLE_ON_SERVICE_DISCONNECTED = 2;

    /**
     * Protected so subclasses can post it; handleMessage passes msg.arg1 to select().
     */
    protected static final int SELECT = 3;

    protected static final int UNSELECT = 4;

    /**
     * Lock and monitor for mInterface: writers change it under this lock and call notifyAll so
     * threads parked in getInterface() wake up.
     */
    private final Object mInterfaceSync = new Object();
    private IInterface mInterface = null;

    /**
     * Weak so the proxy does not keep the Context alive; once it is collected, binding and
     * unbinding are skipped.
     */
    private final WeakReference<Context> mWeakContext;

    private final String mServicePackageName;

    private final String mServiceActionName;

    /**
     * Set once by destroy(); volatile so threads in getInterface() and the retry checks see it
     * without taking the lock.
     */
    private volatile boolean mIsReleased = false;

    /**
     * Must run on a thread with a Looper, because the Handler superclass is built with its
     * no-argument constructor and binds to that thread's queue.
     */
    protected AbstractProxy(Context context, String servicePackageName, String serviceActionName) {

        mWeakContext = new WeakReference<>(context);

        mServicePackageName = servicePackageName;
        mServiceActionName = serviceActionName;

        doBindService();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mInterfaceSync) {
                mInterface = bindInterface(service);
                mInterfaceSync.notifyAll();
            }
            // A connection arrived, so the pending bind retry is cancelled.
            removeMessages(HELLO);
            sendEmptyMessage(HANDLE_ON_SERVICE_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mInterfaceSync) {
                // The subclass drops its interface before mInterface is cleared, and waiters wake
                // to find null.
                unbindInterface();
                mInterface = null;
                mInterfaceSync.notifyAll();
            }
            sendEmptyMessage(HANDLE_ON_SERVICE_DISCONNECTED);
            // After destroy() no rebind is scheduled; otherwise one follows in 500 ms instead of
            // the usual 5000 ms.
            if (!mIsReleased) {
                // try to bind again shortly
                sendEmptyMessageDelayed(HELLO, AGAIN_HELLO_DELAY);
            }
        }
    };

    /**
     * Blocks while nothing is bound and the proxy is not released, then returns mInterface. A
     * single wait ends on connect, disconnect or destroy(), so the result can still be null, for
     * example after destroy(). It must not be called on the thread that delivers the
     * ServiceConnection callbacks, since those callbacks are what wake it.
     */
    protected IInterface getInterface() {
        if (mInterface == null) {
            synchronized (mInterfaceSync) {
                if (mInterface == null && !mIsReleased) {
                    try {
                        mInterfaceSync.wait();// wait until connected or destroyed
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag so the caller can still see it; the method
                        // then returns whatever mInterface holds.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        return mInterface;
    }

    /**
     * Makes the action-only intent explicit when exactly one installed service matches it; with a
     * null list, zero or several matches, the intent comes back unchanged. The copy keeps the
     * original's action and extras.
     */
    private Intent getExplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure only one match was found
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return implicitIntent;
        }

        // Get component info and create a component name
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    private void doBindService() {
        // Schedules the next retry before trying, so a bind that throws or never connects is
        // attempted again after 5000 ms unless onServiceConnected cancels it.
        sendEmptyMessageDelayed(HELLO, CHECK_HELLO_DELAY);
        Context context;
        synchronized (mInterfaceSync) {
            // Also skipped when the Context has been collected; the HELLO posted above still fires
            // and calls this again.
            if (mInterface == null && (context = mWeakContext.get()) != null) { /*
                 * should be bind when
				 * mInterface == null
				 */
                try {
                    Intent intent = getExplicitIntent(context, new Intent(mServiceActionName));
                    // setPackage limits resolution to the service package whether or not a
                    // component was set; the two extras carry the service and caller package names
                    // inside the bind intent.
                    intent.setPackage(mServicePackageName);
                    intent.putExtra(SERVICE_PACKAGE_NAME, mServicePackageName);
                    intent.putExtra(PROXY_PACKAGE_NAME, context.getPackageName());
                    // BIND_AUTO_CREATE starts the service if needed. Any exception from resolving
                    // or binding is dropped here, and the HELLO already posted is what retries.
                    context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stops the retry loop first. Unbinds also a bind still in progress or disconnected, so no
     * connection comes after release.
     */
    private void doUnBindService() {
        removeMessages(HELLO);
        synchronized (mInterfaceSync) {
            Context context = mWeakContext.get();
            if (context != null) {
                try {
                    // Called even when no connection is live; an exception such as for a
                    // connection never registered is dropped.
                    context.unbindService(mServiceConnection);
                } catch (Exception e) {
                }
            }
            // After an explicit unbind Android does not call onServiceDisconnected, so this is
            // where the subclass's unbindInterface() runs for a live connection.
            if (mInterface != null) {// is connected?
                unbindInterface();
                mInterface = null;
            }
        }
    }

    /**
     * Runs when a HELLO fires: binds again only if not released and still unconnected, and
     * doBindService posts the next HELLO, keeping the loop going.
     */
    private void hello() {
        if (!mIsReleased && mInterface == null) {
            doBindService();
        }
    }

    /**
     * Only the first call acts. It wakes blocked getInterface() callers, cancels the retry, and
     * posts UNSELECT then RELEASE; the queue runs them in that order, so unselect() runs before
     * the unbind and release().
     */
    public void destroy() {
        if (!mIsReleased) {
            mIsReleased = true;
            synchronized (mInterfaceSync) {
                mInterfaceSync.notifyAll();
            }
            // if any delayed message pending, remove it
            removeMessages(HELLO);
            // release all
            sendEmptyMessage(UNSELECT);
            sendEmptyMessage(RELEASE);
        }
    }

    protected abstract void release();

    protected abstract IInterface bindInterface(IBinder binder);

    protected abstract void unbindInterface();

    public abstract boolean isConnected();

    public abstract int idConnected();

    public abstract Bundle load(Bundle extra);

    /**
     * Sends the name under What.NAME to the subclass's load() and reads the reply's boolean under
     * that same name; a null reply gives false.
     */
    protected boolean loadGetBoolean(String name) {
        Bundle extra = new Bundle();
        extra.putString(What.NAME, name);
        Bundle bundle = load(extra);
        return bundle != null ? bundle.getBoolean(name) : false;
    }

    /**
     * Same request shape; a null reply or missing key gives 0, so getPid() returns 0 when load()
     * yields null.
     */
    protected int loadGetInt(String name) {
        Bundle extra = new Bundle();
        extra.putString(What.NAME, name);
        Bundle bundle = load(extra);
        return bundle != null ? bundle.getInt(name, 0) : 0;
    }

    /**
     * A null reply or missing key gives null.
     */
    protected String loadGetString(String name) {
        Bundle extra = new Bundle();
        extra.putString(What.NAME, name);
        Bundle bundle = load(extra);
        return bundle != null ? bundle.getString(name, null) : null;
    }

    /**
     * Setter shape: the request also carries the new value under What.VALUE, and the reply's
     * boolean under the name is returned, false when the reply is null or lacks it.
     */
    protected boolean loadSetBoolean(String name, boolean value) {
        Bundle extra = new Bundle();
        extra.putString(What.NAME, name);
        extra.putBoolean(What.VALUE, value);
        Bundle bundle = load(extra);
        return bundle != null ? bundle.getBoolean(name, false) : false;
    }

    /**
     * Same as loadSetBoolean with an int value; the result is still read as a boolean under the
     * name.
     */
    protected boolean loadSetInt(String name, int value) {
        Bundle extra = new Bundle();
        extra.putString(What.NAME, name);
        extra.putInt(What.VALUE, value);
        Bundle bundle = load(extra);
        return bundle != null ? bundle.getBoolean(name) : false;
    }

    protected boolean loadSetString(String name, String value) {
        Bundle extra = new Bundle();
        extra.putString(What.NAME, name);
        extra.putString(What.VALUE, value);
        Bundle bundle = load(extra);
        return bundle != null ? bundle.getBoolean(name) : false;
    }

    /**
     * Each public query below is a loadGet* call with a fixed command name from What.
     */
    public int getPid() {
        return loadGetInt(What.GET_PID);
    }

    public String getPname() {
        return loadGetString(What.GET_PNAME);
    }

    public boolean requestAudioFocus() {
        return loadGetBoolean(What.REQUEST_AUDIO_FOCUS);
    }

    public boolean abandonAudioFocus() {
        return loadGetBoolean(What.ABANDON_AUDIO_FOCUS);
    }

    protected abstract void select(int value);

    protected abstract void unselect();

    @Override
    public String toString() {
        // Calls the subclass's isConnected() and idConnected(), so the text shows their values at
        // call time.
        return super.toString() + "{isConnected = " + isConnected() + ", idConnected = " + idConnected() + "}";
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper thread; codes not listed are ignored.
        switch (msg.what) {
            case RELEASE:
                // Unbinds first, so the subclass's release() runs with no connection left.
                doUnBindService();
                release();
                break;
            case UNSELECT:
                unselect();
                break;
            case SELECT:
                select(msg.arg1);
                break;
            case HELLO:
                hello();
                break;
            case HANDLE_ON_SERVICE_CONNECTED:
                handleOnServiceConnected();
                break;
            case HANDLE_ON_SERVICE_DISCONNECTED:
                handleOnServiceDisconnected();
                break;
            default:
                break;
        }
    }

    protected abstract void handleOnServiceConnected();

    protected abstract void handleOnServiceDisconnected();

    /**
     * Keys shared with load(): NAME and VALUE are the request fields, and the remaining strings
     * are command names sent as NAME.
     */
    private interface What {
        String NAME = "name";
        String VALUE = "value";

        String GET_PID = "get_pid";
        String GET_PNAME = "get_pname";

        String REQUEST_AUDIO_FOCUS = "request_audio_focus";
        String ABANDON_AUDIO_FOCUS = "abandon_audio_focus";
    }
}
