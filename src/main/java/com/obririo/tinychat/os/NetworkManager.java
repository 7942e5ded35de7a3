/*
 * Keeps a cached connected flag that is fed by a connectivity broadcast receiver, which initialize
 * registers. On every broadcast the flag is compared with the system's active network. The
 * receiver calls onConnectivityChanged, which updates the flag and raises the state-changed event
 * through one shared Event.Source, but only when the flag flips. isConnected reads the flag, while
 * isNetworkAvailable asks the system each time. Every system query goes through
 * TinychatApplication.applicationContext, which must therefore be set before any call.
 * getIpAddress is separate from all of this and scans the local interfaces.
 */
package com.obririo.tinychat.os;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obririo.tinychat.TinychatApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks connectivity through a runtime CONNECTIVITY_ACTION receiver. The state-changed event is
 * raised on the main thread, and only when the connected state actually flips.
 */
public class NetworkManager {
    private static final Logger LOG = LoggerFactory.getLogger(NetworkManager.class);

    /**
     * One source for the whole process; getStateChangedEvent hands out its event for subscribers.
     */
    private static final Event.Source stateChangedSource = new Event.Source();

    private static BroadcastReceiver receiver;
    /**
     * Volatile because the receiver writes it on the main thread, while isConnected, being public,
     * may be read from other threads.
     */
    private static volatile boolean connected;

    /**
     * Parameter of the state-changed event. networkInfo is the active network at the time of the
     * change and may be null.
     */
    public static class NetworkStateChangedEvent {
        public final NetworkInfo networkInfo;
        public final boolean connected;

        public NetworkStateChangedEvent(NetworkInfo networkInfo, boolean connected) {
            this.networkInfo = networkInfo;
            this.connected = connected;
        }
    }

    /**
     * Reads the current state, then registers the receiver with the application context. Called
     * once per application start; a second call replaces the first receiver.
     */
    public static void initialize() {
        Context context = TinychatApplication.applicationContext;
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // registered with an earlier application context
            }
        }
        // The flag is seeded before registering. CONNECTIVITY_ACTION is sticky, so registration
        // delivers a first broadcast at once, and that broadcast raises nothing unless the state
        // changed in between.
        connected = isNetworkAvailable();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // System broadcasts still reach a receiver that is not exported.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static void onConnectivityChanged() {
        NetworkInfo info = getActiveNetworkInfo();
        // The intent's extras are ignored and the system is asked again; a null active network
        // counts as disconnected.
        boolean nowConnected = info != null && info.isConnected();
        // Repeated broadcasts that report the same state, such as two connected ones in a row, end
        // here without an event.
        if (nowConnected == connected) {
            return;
        }
        connected = nowConnected;
        LOG.debug("Network state changed, connected: " + nowConnected);
        // The flag is written before raising, so a handler that calls isConnected already sees the
        // new value.
        stateChangedSource.raise(null, new NetworkStateChangedEvent(info, nowConnected));
    }

    public static Event getStateChangedEvent() {
        return stateChangedSource.event;
    }

    /**
     * The state last seen by the receiver, the one the state-changed event reports. Before
     * initialize it asks the system directly.
     */
    public static boolean isConnected() {
        // Nothing here clears receiver, so it is null only before the first initialize.
        if (receiver == null) {
            return isNetworkAvailable();
        }
        return connected;
    }

    /**
     * Asks the system now, without waiting for a broadcast.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) TinychatApplication.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager reads as no network, the same as a null active network.
        if (manager == null) {
            return null;
        }
        return manager.getActiveNetworkInfo();
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, else the first such
     * address of any kind, else the loopback address. Never null.
     */
    public static InetAddress getIpAddress() {
        InetAddress fallback = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Whole interfaces that are down or loopback are skipped; loopback addresses on
                // other interfaces are skipped one at a time below.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                    if (fallback == null) {
                        fallback = address;
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            LOG.error(e.getMessage(), e);
        }
        return fallback != null ? fallback : InetAddress.getLoopbackAddress();
    }
}
