/*
 * Exercises login, resource listing, port forwarding, stop and session timeout end to end. The
 * peers are a Gateway on a loopback port and a line echo server that acts as the forwarded
 * resource. Every test shares the library singleton, so setUp re-registers the client path, assets
 * and handler. tearDown stops a running session before closing the sockets. Status Bundles pile up
 * in a list from the main looper, and each awaitStatus call takes the oldest one.
 */
package garneza.sslvpn.svsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vpnstub.Gateway;

@RunWith(RobolectricTestRunner.class)
public class SVSDKLibTest {

    private static final String LOCALHOST = "127.0.0.1";
    private static final String USER = "alice";
    private static final String PASSWORD = "p@ss word!";
    private static final int VPN_MSG = 1;

    private final List<Bundle> statuses = new ArrayList<>();
    private ServerSocket echo;
    private Gateway gateway;
    private SVSDKLib lib;

    @Before
    public void setUp() throws IOException {
        echo = echoServer();
        startGateway(0);
        Context app = RuntimeEnvironment.getApplication();
        lib = SVSDKLib.getInstance();
        lib.setSVClientPath(app.getFilesDir().getPath());
        lib.setAssetManager(app.getAssets());
        lib.setMsgHandler(new Handler(Looper.getMainLooper(), msg -> statuses.add((Bundle) msg.obj)), VPN_MSG);
    }

    @After
    public void tearDown() throws Exception {
        // Stops only a session still at status "6". It waits for the stop's status so the tunnel
        // is down before the gateway and echo server close.
        if ("6".equals(lib.getVPNStatus())) {
            lib.stopVPN();
            awaitStatus();
        }
        gateway.close();
        echo.close();
    }

    @Test
    public void argumentChecksRefuseBadSettings() {
        // Each case sits just outside a usable value: an empty address, ports 0 and 65536, local
        // port 0, an empty client path and a null handler.
        assertThrows(IllegalArgumentException.class, () -> lib.setVPNInfo("", 443, USER, PASSWORD));
        assertThrows(IllegalArgumentException.class, () -> lib.setVPNInfo(LOCALHOST, 0, USER, PASSWORD));
        assertThrows(IllegalArgumentException.class, () -> lib.setVPNInfo(LOCALHOST, 65536, USER, PASSWORD));
        assertThrows(IllegalArgumentException.class, () -> lib.SetResInfo(LOCALHOST, 80, 0));
        assertThrows(IllegalArgumentException.class, () -> lib.setSVClientPath(""));
        assertThrows(IllegalArgumentException.class, () -> lib.setMsgHandler(null, VPN_MSG));
    }

    @Test
    public void passwordLoginListsResourcesAndForwardsThem() throws Exception {
        // Both entries from the gateway's list come back in the gateway's order, with the echo
        // server first. The second entry, on port 1, is listed but never connected.
        assertEquals("6", start(USER, PASSWORD).getString("vpnstatus"));
        List<HashMap<String, String>> list = lib.getResList();
        assertEquals(2, list.size());
        assertEquals(LOCALHOST, list.get(0).get("resip"));
        assertEquals(Integer.toString(echo.getLocalPort()), list.get(0).get("resport"));
        // One line sent through the local port and echoed back shows the relay carries bytes both
        // ways.
        assertEquals("hello", echoThrough(lib.getResLocalPort(LOCALHOST, echo.getLocalPort())));
    }

    @Test
    public void certificateLoginGivesTheCertificatesCN() throws Exception {
        // An empty user name switches the login to a certificate. The status must still reach "6"
        // before the CN is asked for.
        assertEquals("6", start("", "certpass").getString("vpnstatus"));
        assertEquals("vpn-client", lib.getCertCN());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheGatewaysError() throws Exception {
        Bundle status = start(USER, "wrong");
        // A refused login reports status "0" with vpnerror "1" in a single message.
        assertEquals("0", status.getString("vpnstatus"));
        assertEquals("1", status.getString("vpnerror"));
    }

    @Test
    public void presetResourceIsTheOnlyOneOnItsLocalPort() throws Exception {
        // freePort binds port 0 and closes at once, so the port stays free only until something
        // else takes it.
        int localPort = freePort();
        // Presetting one resource before login makes it the only list entry, listening on exactly
        // this local port, even though the gateway offers two.
        lib.SetResInfo(LOCALHOST, echo.getLocalPort(), localPort);
        assertEquals("6", start(USER, PASSWORD).getString("vpnstatus"));
        assertEquals(1, lib.getResList().size());
        assertEquals(localPort, lib.getResLocalPort(LOCALHOST, echo.getLocalPort()));
        assertEquals("hello", echoThrough(localPort));
    }

    @Test
    public void takenLocalPortIsSwappedForAnother() throws Exception {
        // Occupies the local port that is chosen first (for example echo port 21000 gives 51000).
        // The test then expects a different port that still forwards.
        int assigned = echo.getLocalPort() + 30000;
        try (ServerSocket taken = new ServerSocket(assigned, 50, InetAddress.getByName(LOCALHOST))) {
            assertEquals("6", start(USER, PASSWORD).getString("vpnstatus"));
            int localPort = lib.getResLocalPort(LOCALHOST, echo.getLocalPort());
            assertNotEquals(assigned, localPort);
            assertEquals("hello", echoThrough(localPort));
        }
    }

    @Test
    public void stopVPNClosesTheTunnel() throws Exception {
        assertEquals("6", start(USER, PASSWORD).getString("vpnstatus"));
        int localPort = lib.getResLocalPort(LOCALHOST, echo.getLocalPort());
        // After stopVPN the status drops to "0" and the list is null. The old local port refuses
        // connections, so echoThrough throws IOException.
        lib.stopVPN();
        assertEquals("0", awaitStatus().getString("vpnstatus"));
        assertNull(lib.getResList());
        assertThrows(IOException.class, () -> echoThrough(localPort));
    }

    @Test
    public void sessionTimeoutThenReLogin() throws Exception {
        // Replaces the gateway from setUp with one whose sessions end after 3 seconds.
        gateway.close();
        startGateway(3);
        assertEquals("6", start(USER, PASSWORD).getString("vpnstatus"));
        // The next message, about 3 seconds after login, is status "200" and the list is then
        // null. reLoginVPN must bring the status back to "6" with forwarding working again.
        assertEquals("200", awaitStatus().getString("vpnstatus"));
        assertNull(lib.getResList());
        lib.reLoginVPN();
        assertEquals("6", awaitStatus().getString("vpnstatus"));
        assertEquals("hello", echoThrough(lib.getResLocalPort(LOCALHOST, echo.getLocalPort())));
    }

    private Bundle start(String user, String password) throws InterruptedException {
        // Reads the port from the current gateway, so a gateway restarted inside a test is the one
        // used.
        lib.setVPNInfo(LOCALHOST, gateway.server.getLocalPort(), user, password);
        lib.prepareVPNSettings();
        lib.startVPN();
        return awaitStatus();
    }

    private Bundle awaitStatus() throws InterruptedException {
        // Waits up to 200 rounds of 50 ms, 10 seconds in all, idling the main looper so the
        // handler can add posted Bundles. The test fails if none arrives.
        for (int i = 0; i < 200 && statuses.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no VPN status message came", !statuses.isEmpty());
        return statuses.remove(0);
    }

    private void startGateway(int sessionSeconds) throws IOException {
        // Lists the echo server plus a second entry on port 1. Users are read from
        // stubs/users.txt, relative to the working directory.
        gateway = new Gateway(0, "stubs/users.txt", sessionSeconds,
                Arrays.asList(LOCALHOST + ":" + echo.getLocalPort(), LOCALHOST + ":1"));
    }

    /** A line echo server, on a port low enough for SVSDKLib's local port (port + 30000). */
    private static ServerSocket echoServer() throws IOException {
        ServerSocket server = null;
        // Scans upward from 21000 until a bind succeeds. The port plus 30000 stays within 65535
        // only while the echo port is at most 35535.
        for (int port = 21000; server == null; port++) {
            try {
                server = new ServerSocket(port, 50, InetAddress.getByName(LOCALHOST));
            } catch (IOException e) {
                // taken: try the next one
            }
        }
        ServerSocket listening = server;
        // Serves one connection at a time: it echoes one line, then closes. accept throws once
        // tearDown closes the socket, which ends the thread.
        new Thread(() -> {
            while (true) {
                try (Socket socket = listening.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // readLine gives null if the client closes without a line, and println then
                    // writes "null".
                    new PrintWriter(socket.getOutputStream(), true).println(in.readLine());
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return server;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String echoThrough(int localPort) throws IOException {
        // Sends "hello" and returns the first reply line, or null if the far end closes without
        // answering. A refused connection throws IOException.
        try (Socket socket = new Socket(LOCALHOST, localPort)) {
            new PrintWriter(socket.getOutputStream(), true).println("hello");
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }
}
