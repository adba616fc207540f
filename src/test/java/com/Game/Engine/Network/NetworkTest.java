/*
 * Robolectric tests that drive the engine's debug network link and its small socket helpers from
 * the host's side. Each link test builds a GameRun, opens a loopback ServerSocket on a free port
 * and points a DebugNetworkThread at it. The test then plays the remote host: it reads the
 * SETRECVNAME greeting, writes SENDMSG frames, reads the OK replies and checks their effect on the
 * game thread or on external storage. The thread is stored on the game thread before it starts,
 * and the first test expects it to have ended once run.finish() returns. The last test pairs
 * Receiver and Sender over loopback.
 */
package com.Game.Engine.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.Game.Game;
import com.TalraRix.Fallopio.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /** The debug link announces itself, runs scripts on the next frame and writes files. */
    @Test
    public void debugNetworkRunsScriptsAndWritesFiles() throws Exception {
        GameRun run = new GameRun();
        // Port 0 lets the system pick a free port, which is read back with getLocalPort; binding
        // to loopback keeps the connection on this machine.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            DebugNetworkThread thread = new DebugNetworkThread(run.game.mGameThread, "localhost", server.getLocalPort(), false,
                    Game.getEngineValue("android_debug_name"));
            // The thread is stored on the game thread before start, so the game and the link refer
            // to each other from the first frame on.
            run.game.mGameThread.mDebugNetworkThread = thread;
            thread.start();
            // accept blocks until the link connects; this server has no accept timeout, only the
            // client's read timeout below.
            Socket client = server.accept();
            // A 5 second read timeout makes a missing reply fail the test instead of hanging it.
            client.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            OutputStream out = client.getOutputStream();
            assertEquals("SETRECVNAME \"android\"", in.readLine());

            // A frame is the quoted name and a byte count on one line, then that many bytes:
            // "print(1)" is 8 bytes, and the newline after it is not part of the payload. This
            // name ends up as a Lua update on the game thread.
            out.write("SENDMSG \"runnow_test.lua\" 8\nprint(1)\n".getBytes("UTF-8"));
            assertEquals("OK", in.readLine());
            while (run.game.mGameThread.m_updateLuaString == null) Thread.yield();   // handed on just after the OK
            run.frame();
            assertTrue(GameRun.logged("UpdateLua runnow_test.lua print(1)"));

            File storage = Environment.getExternalStorageDirectory();
            out.write("SENDMSG \"level.txt\" 5\nhello\n".getBytes("UTF-8"));
            assertEquals("OK", in.readLine());
            assertEquals("hello", new String(Files.readAllBytes(new File(storage, "level.txt").toPath()), "UTF-8"));
            // A name that climbs out of storage with "../" still gets OK, but no file may appear
            // in the parent directory.
            out.write("SENDMSG \"../outside.txt\" 3\nbad\n".getBytes("UTF-8"));
            assertEquals("OK", in.readLine());
            assertFalse(new File(storage.getParentFile(), "outside.txt").exists());

            out.write("CLOSE\n".getBytes("UTF-8"));
            // After CLOSE the link drops this socket, so readLine sees end of stream and returns
            // null.
            assertEquals(null, in.readLine());
            // The link connects again on its own and greets anew, so a second accept succeeds.
            Socket again = server.accept();
            assertEquals("SETRECVNAME \"android\"", new BufferedReader(new InputStreamReader(again.getInputStream())).readLine());
            run.finish();
            assertFalse("stops with the game", thread.isAlive());
        }
    }

    /** A host that closes in the middle of a file that is not written is let go, and the link connects again. */
    @Test
    public void debugNetworkReconnectsAfterAFileCutShort() throws Exception {
        GameRun run = new GameRun();
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // The accept timeout turns a link that never reconnects into a failure after 5
            // seconds.
            server.setSoTimeout(5000);
            run.game.mGameThread.mDebugNetworkThread = new DebugNetworkThread(run.game.mGameThread, "localhost", server.getLocalPort(), false, "android");
            run.game.mGameThread.mDebugNetworkThread.start();
            try (Socket host = server.accept()) {
                assertEquals("SETRECVNAME \"android\"", new BufferedReader(new InputStreamReader(host.getInputStream())).readLine());
                // The frame promises 50 bytes but only 3 arrive before the try block closes the
                // socket.
                host.getOutputStream().write("SENDMSG \"../cut.txt\" 50\nhel".getBytes("UTF-8"));
            }
            // A fresh greeting shows the link gave up the cut-short file and connected again.
            assertEquals("SETRECVNAME \"android\"", new BufferedReader(new InputStreamReader(server.accept().getInputStream())).readLine());
            run.finish();
        }
    }

    /** Addresses logged; one connection's bytes copied by Receiver; Sender connects and sends. */
    @Test
    public void helpersLogSendAndReceive() throws Exception {
        // Constructing NetworkHelper logs the device's addresses under the "Game" tag.
        new NetworkHelper();
        assertTrue(GameRun.logged("IP address: "));

        int port;
        // The probe only finds a free port and closes it so that Receiver can bind to the same
        // number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Receiver receiver = new Receiver(port);
        receiver.open();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // receive blocks while copying bytes into the stream, so it runs on its own thread;
        // Runnable cannot throw checked exceptions, hence the wrapping.
        Thread receiving = new Thread(() -> {
            try {
                receiver.receive(received);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        receiving.start();

        Sender sender = new Sender();
        sender.open(InetAddress.getLoopbackAddress(), port, true);
        assertTrue(sender.isConnected());
        sender.send("hello over the link");
        sender.close();
        // The join waits at most 5 seconds for the receiving thread to end before the copied bytes
        // are checked.
        receiving.join(5000);
        receiver.close();
        assertEquals("hello over the link", received.toString("UTF-8"));
    }
}
