/*
 * Drives data channels against a loopback ServerSocket that stands for the remote peer, and reads
 * back what the channel reports to the engine as recorded native calls. nativeOnStateChange
 * carries the channel id and a state: 1 after a connection and -1 after a failure or after the
 * peer closes. nativeOnRecvData carries the received bytes as its second argument.
 */
package com.zennobex.android.engine;

import com.zennobex.android.jgxcore.JNIDataChannel;

import host.Native;

import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The data channel. */
public class DataChannelTest extends EngineTest {

    @Test
    public void connectsSendsAndReceives() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        JNIDataChannel dc = (JNIDataChannel) app.createDataChannel(7);
        dc.connect("127.0.0.1:" + server.getLocalPort());
        Socket peer = server.accept();
        Native.Call state = Native.await("nativeOnStateChange", 5000);
        assertEquals(7, state.arg(0));
        // Channel 7 reports state 1 once the peer has accepted.
        assertEquals(1, state.arg(1));

        peer.getOutputStream().write(new byte[] {1, 2, 3});
        Native.Call recv = Native.await("nativeOnRecvData", 5000);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) recv.arg(1));

        dc.send("ping".getBytes());
        dc.send("pong".getBytes());
        byte[] got = new byte[8];
        InputStream in = peer.getInputStream();
        int n = 0;
        // One read may return fewer bytes than asked for, so this loops until both 4-byte sends
        // have arrived.
        while (n < 8) {
            n += in.read(got, n, 8 - n);
        }
        assertEquals("pingpong", new String(got));

        // 100 KB is more than 64 KB, and the nonzero last byte makes a cut-short transfer fail the
        // comparison.
        byte[] big = new byte[100 * 1024];
        big[big.length - 1] = 5;
        dc.send(big);
        byte[] bigGot = new byte[big.length];
        // A timeout makes a short transfer fail the test instead of blocking the read forever.
        peer.setSoTimeout(5000);
        for (n = 0; n < big.length; ) {
            n += in.read(bigGot, n, big.length - n);
        }
        assertArrayEquals("a buffer over 64 KB goes whole", big, bigGot);

        dc.close();
        peer.close();
        server.close();
        Thread.sleep(300);
        // Only the connect event was recorded, so closing from this side sends no state change.
        assertEquals("close reports nothing more", 1, Native.calls("nativeOnStateChange").size());
    }

    @Test
    public void thePeerClosingIsReportedOnce() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        JNIDataChannel dc = (JNIDataChannel) app.createDataChannel(2);
        dc.connect("127.0.0.1:" + server.getLocalPort());
        // Accepting and closing at once makes the peer hang up straight after the connect.
        server.accept().close();
        List<Native.Call> states = Native.await("nativeOnStateChange", 2, 5000);
        assertEquals("the peer's close is reported", 2, states.size());
        assertEquals(-1, states.get(1).arg(1));
        // The wait gives time for a second report of the same close, which would make the count 3.
        Thread.sleep(300);
        assertEquals(2, Native.calls("nativeOnStateChange").size());
        dc.close();
        server.close();
    }

    @Test
    public void aRefusedConnectionReportsMinusOne() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        // Closing the socket leaves a port with nothing listening, so the connect is refused.
        closed.close();
        ((JNIDataChannel) app.createDataChannel(3)).connect("127.0.0.1:" + port);
        Native.Call state = Native.await("nativeOnStateChange", 5000);
        assertNotNull(state);
        assertEquals(3, state.arg(0));
        assertEquals(-1, state.arg(1));

        // Clearing makes await wait for channel 4's call rather than return channel 3's.
        Native.clear();
        ((JNIDataChannel) app.createDataChannel(4)).connect("127.0.0.1:http");
        state = Native.await("nativeOnStateChange", 5000);
        assertNotNull("a port that is no number is a failure", state);
        assertEquals(-1, state.arg(1));
    }
}
