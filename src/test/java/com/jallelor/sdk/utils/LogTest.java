/*
 * Checks Log's remote output. A UDP socket bound to a free loopback port stands as the collector,
 * and Log is connected to it. The test keeps logging until one datagram arrives or five seconds
 * pass, then matches the line's shape. It then connects to a host that cannot resolve and checks
 * that messages still reach the Android log.
 */
package com.jallelor.sdk.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void linesReachTheConnectedCollectorAndAnUnknownHostIsHarmless() throws Exception {
        String line = null;
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        try (DatagramSocket collector = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Each receive waits at most 200 ms, so the loop can log again while the connection is
            // set up.
            collector.setSoTimeout(200);
            Log.getInstance().connect("127.0.0.1", collector.getLocalPort(), "uuid-7");
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            for (long end = System.currentTimeMillis() + 5000; line == null && System.currentTimeMillis() < end; ) {
                Log.i("LogTest", "hello there");
                try {
                    collector.receive(packet);
                    line = new String(packet.getData(), 0, packet.getLength(), UTF_8);
                } catch (SocketTimeoutException notYet) {
                    // connect is asynchronous: log again
                }
            }
        }
        // The syslog priority 14 is facility 1 × 8 + severity 6 (informational, as for Log.i),
        // followed by version 1, a timestamp, the id and the tag.
        assertTrue(line, line != null && line.matches("<14>1 \\S+ uuid-7 LogTest - - - hello there"));

        // The .invalid top-level domain is reserved and never resolves.
        Log.getInstance().connect("no-such-host.invalid", 514, "uuid-8");
        Log.w("LogTest", "still logging");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LogTest");
        // The last entry recorded for the tag must be the message logged after the failed connect.
        assertEquals("still logging", logs.get(logs.size() - 1).msg);
    }
}
