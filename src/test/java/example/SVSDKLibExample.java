/*
 * Drives one live session against a real gateway. It configures the library singleton and collects
 * the status Bundles the library posts to a main-looper Handler. Those messages run only when the
 * test idles the looper, which is why awaitStatus pumps it while waiting. The order is fixed:
 * settings, then prepareVPNSettings, then startVPN, and only status "6" lets the run go on to
 * list, forward and stop.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import garneza.sslvpn.svsdklib.SVSDKLib;

/**
 * An app's part, as an example: logs in to the gateway that the system properties name, lists its
 * resources, sends a text through the first one and logs out. Outside the default test run:
 * {@code mvn -B test -Dtest=SVSDKLibExample -Dvpn.port=… -Dvpn.user=… -Dvpn.pwd=… [-Dvpn.addr=…]
 * [-Dvpn.res=ip:port:localport] [-Dvpn.send=text]}; an empty vpn.user logs in by certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class SVSDKLibExample {

    private final List<Bundle> statuses = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to standard output, so the run's logs show in the
        // console.
        ShadowLog.stream = System.out;
        String user = System.getProperty("vpn.user", "");
        Context app = RuntimeEnvironment.getApplication();
        SVSDKLib lib = SVSDKLib.getInstance();
        lib.setSVClientPath(app.getFilesDir().getPath());
        lib.setAssetManager(app.getAssets());
        // Every message on this handler is assumed to carry a Bundle in obj; the cast throws
        // otherwise. The 1 is the same message code the unit test names VPN_MSG.
        lib.setMsgHandler(new Handler(Looper.getMainLooper(), msg -> statuses.add((Bundle) msg.obj)), 1);
        lib.setVPNInfo(System.getProperty("vpn.addr", "127.0.0.1"), Integer.getInteger("vpn.port"), user,
                System.getProperty("vpn.pwd", ""));
        if (System.getProperty("vpn.res") != null) {
            // vpn.res must have the form ip:port:localport. Fewer than three parts throws
            // ArrayIndexOutOfBoundsException before anything starts.
            String[] res = System.getProperty("vpn.res").split(":");
            lib.SetResInfo(res[0], Integer.parseInt(res[1]), Integer.parseInt(res[2]));
        }
        lib.prepareVPNSettings();
        lib.startVPN();
        Bundle status = awaitStatus();
        // Any status other than "6" ends the run without stopping. This includes the empty Bundle
        // returned on timeout, whose status is null.
        if (!"6".equals(status.getString("vpnstatus"))) return;

        List<HashMap<String, String>> resources = lib.getResList();
        System.out.println("getResList: " + resources);
        for (HashMap<String, String> res : resources) {
            System.out.println(res.get("resip") + ":" + res.get("resport") + " is on local port "
                    + lib.getResLocalPort(res.get("resip"), Integer.parseInt(res.get("resport"))));
        }
        if (user.isEmpty()) System.out.println("getCertCN: " + lib.getCertCN());
        if (System.getProperty("vpn.send") != null) {
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(resources.get(0).get("reslocalport")))) {
                OutputStream out = socket.getOutputStream();
                out.write((System.getProperty("vpn.send") + "\n").getBytes());
                // Shutting down output sends end of stream, so a peer that reads to the end can
                // answer. readAllBytes then blocks until the peer closes.
                socket.shutdownOutput();
                System.out.println("reply: " + new String(socket.getInputStream().readAllBytes()));
            }
        }
        lib.stopVPN();
        // Waits for the status that follows stopVPN, so the log shows how the session ended before
        // the test returns.
        awaitStatus();
    }

    private Bundle awaitStatus() throws InterruptedException {
        // Polls up to 300 rounds of 50 ms, about 15 seconds. Each round idles the main looper so
        // posted status messages reach the handler.
        for (int i = 0; i < 300 && statuses.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout this returns an empty Bundle instead of failing, so both getString calls give
        // null.
        Bundle status = statuses.isEmpty() ? new Bundle() : statuses.remove(0);
        System.out.println("vpnstatus=" + status.getString("vpnstatus") + " vpnerror=" + status.getString("vpnerror"));
        return status;
    }
}
