package com.jallelor.sdk.utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Logs through android.util.Log. Once connected, every line also goes to a remote log collector
 * as one syslog-style UDP datagram carrying the device's uuid, the tag and the message. Datagrams
 * are sent on a background thread, and a collector that can't be reached is ignored.
 */
public class Log {

    private static final Log instance = new Log();

    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "remote-log");
            thread.setDaemon(true);
            return thread;
        }
    });
    private volatile InetSocketAddress collector;
    private volatile String uuid;
    private DatagramSocket socket;

    private Log() {
    }

    public static Log getInstance() {
        return instance;
    }

    /**
     * The host is resolved on the sending thread. An unknown host leaves remote logging off.
     */
    public void connect(final String host, final int port, final String uuid) {
        this.uuid = uuid;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                collector = null;
                try {
                    InetSocketAddress address = new InetSocketAddress(host, port);
                    if (address.isUnresolved()) {
                        android.util.Log.w("Log", "Remote log host not found: " + host);
                        return;
                    }
                    if (socket == null) {
                        socket = new DatagramSocket();
                    }
                    collector = address;
                } catch (Exception e) {
                    android.util.Log.w("Log", "Remote logging unavailable: " + e.getMessage());
                }
            }
        });
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
        instance.send(7, tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
        instance.send(7, tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
        instance.send(6, tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
        instance.send(4, tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
        instance.send(3, tag, message);
    }

    /**
     * RFC 5424 line with facility "user" (1), so the priority is 8 plus the severity.
     */
    private void send(int severity, final String tag, final String message) {
        if (collector == null) {
            return;
        }
        final String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
        final String line = String.format(Locale.US, "<%d>1 %s %s %s - - - %s", 8 + severity, timestamp, uuid, tag, message);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = line.getBytes(Charset.forName("UTF-8"));
                    socket.send(new DatagramPacket(bytes, bytes.length, collector));
                } catch (Exception ignored) {
                    // a lost log line must never reach the capture
                }
            }
        });
    }
}
