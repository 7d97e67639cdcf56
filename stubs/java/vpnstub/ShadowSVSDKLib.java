package vpnstub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import garneza.sslvpn.svsdklib.SVSDKLib;

/**
 * Stand-in for the two native libraries that SVSDKLib loads, which can't be had
 * here: a Robolectric shadow of SVSDKLib's five native methods, written from SVSDKLib's calls alone, that
 * logs in to, lists and forwards ports through the stand-in {@link Gateway}. The hardware certificate
 * device is stood in for by the PKCS#12 file that the system property {@code vpn.cert} names: its
 * certificate is read without a password, its key opens only with {@code certpwd}.
 */
@Implements(SVSDKLib.class)
public class ShadowSVSDKLib {

    private volatile String[] result = new String[0];
    private volatile String lastSessionId = "";
    private volatile Map<String, String> config = new HashMap<>();
    private volatile String[] clientData = new String[0];

    @Implementation
    protected int NativeSVLoginAuthMain(String[] argv) {
        Map<String, String> args = parse(argv);
        int cmdtype = Integer.parseInt(args.get("cmdtype"));
        try {
            switch (cmdtype) {
                case SVSDKLib.VPN_AUTHLIB_MSG_GETSIDBYUSERPWD_DONE:
                    login(ask(args, "LOGIN", unescape(args.get("username")), unescape(args.get("userpwd"))));
                    break;
                case SVSDKLib.VPN_AUTHLIB_MSG_GETSIDBYCERT_DONE:
                    KeyStore cert = certificate();
                    String alias = cert.aliases().nextElement();
                    try {
                        cert.getKey(alias, unescape(args.get("certpwd")).toCharArray());
                    } catch (GeneralSecurityException e) {
                        login(new String[] {"ERR", Gateway.ERR_LOGIN});
                        break;
                    }
                    login(ask(args, "CERT", commonName(cert, alias)));
                    break;
                case SVSDKLib.VPN_AUTHLIB_MSG_GET_RESOURCELIST:
                    resList(ask(args, "LIST", args.get("sessionid")));
                    break;
                case SVSDKLib.VPN_AUTHLIB_MSG_POSTLOGOUT_DONE:
                    ask(args, "LOGOUT", lastSessionId);
                    break;
                case SVSDKLib.VPN_AUTHLIB_MSG_GET_CERTCN:
                    KeyStore store = certificate();
                    result = new String[] {"CallFuncRet=0", "CertCN=" + commonName(store, store.aliases().nextElement())};
                    break;
            }
        } catch (IOException | GeneralSecurityException e) {
            result = new String[] {"CallFuncRet=1", "CertCN="};
            return 1;
        }
        return 0;
    }

    @Implementation
    protected String[] NativeSVLoginAuthGetResultData() {
        return result;
    }

    @Implementation
    protected int NativeSVClientSendData(String[] argv) {
        config = parse(argv);
        return 0;
    }

    /** Listens on each resource's local port until the session ends, then reports why on the status port. */
    @Implementation
    protected int NativeSVClientMain() {
        Map<String, String> c = config;
        String sid = c.get("sessionid");
        List<ServerSocket> listeners = new ArrayList<>();
        BlockingQueue<String> end = new ArrayBlockingQueue<>(2);
        try {
            int count = Integer.parseInt(c.get("pfaclcnt"));
            List<String> data = new ArrayList<>();
            data.add("rescnt=" + count);
            boolean swapped = false;
            for (int i = 0; i < count; i++) {
                String ip = c.get("acladdr" + i);
                String port = c.get("aclport" + i);
                ServerSocket listener;
                try {
                    listener = new ServerSocket(Integer.parseInt(c.get("acllocalport" + i)), 50, InetAddress.getLoopbackAddress());
                } catch (IOException | IllegalArgumentException e) {
                    // taken, or past 65535: listen on another
                    listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                    swapped = true;
                }
                listeners.add(listener);
                data.add("resip" + i + "=" + ip);
                data.add("resport" + i + "=" + port);
                data.add("reslocalport" + i + "=" + listener.getLocalPort());
                forward(listener, c, ip, port);
            }
            clientData = data.toArray(new String[0]);

            Socket watch = gateway(c, "WATCH", sid);
            new Thread(() -> {
                try {
                    end.offer(Gateway.read(new DataInputStream(watch.getInputStream()))[1]);
                } catch (IOException e) {
                    end.offer("200");
                }
            }).start();

            Socket status = new Socket(InetAddress.getLocalHost(), Integer.parseInt(c.get("reportjavamsgport")));
            status.getOutputStream().write((swapped ? "7" : "6").getBytes());
            new Thread(() -> {
                try {
                    status.getInputStream().read(new byte[256]);
                } catch (IOException e) {
                    // the status port closed: stop as well
                }
                end.offer("255");
            }).start();

            String why = end.take();
            for (ServerSocket listener : listeners) Gateway.close(listener);
            Gateway.close(watch);
            status.getOutputStream().write(why.getBytes());
            status.close();
        } catch (IOException | InterruptedException e) {
            for (ServerSocket listener : listeners) Gateway.close(listener);
            return 1;
        }
        return 0;
    }

    @Implementation
    protected String[] NativeSVClientGetData() {
        return clientData;
    }

    private void forward(ServerSocket listener, Map<String, String> c, String ip, String port) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket local = listener.accept();
                    try {
                        Socket remote = gateway(c, "CONNECT", c.get("sessionid"), ip, port);
                        if ("OK".equals(Gateway.read(new DataInputStream(remote.getInputStream()))[0])) {
                            Gateway.relay(local, remote);
                        } else {
                            Gateway.close(remote);
                            Gateway.close(local);
                        }
                    } catch (IOException e) {
                        Gateway.close(local);
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private void login(String[] reply) {
        boolean ok = reply[0].equals("OK");
        if (ok) lastSessionId = reply[1];
        result = new String[] {
                "CallFuncRet=" + (ok ? "0" : reply[1]), "sessionid=" + (ok ? reply[1] : ""),
                "pMsg=" + (ok ? "" : "X-sv-ret:" + reply[1]), "PFOpen=1", "NAOpen=0", "UseSCBII=0",
                "UseCompress=0", "UseAlgOpt=0", "UseInternationalProtocol=0", "UseSMS=0", "UseChallenge=0",
                "szCryptSMS=", "szCryptServerTime=", "szChallenge_state=", "szCryptUserName=", "szCryptPwd="};
    }

    private void resList(String[] reply) {
        boolean ok = reply[0].equals("OK");
        int count = ok ? reply.length - 1 : 0;
        Calendar now = Calendar.getInstance();
        List<String> r = new ArrayList<>();
        r.add("CallFuncRet=" + (ok ? "0" : reply[1]));
        r.add("AclNum=" + count);
        r.add("ACLDefaultAction=0");
        r.add("lCurrentTime=" + now.getTimeInMillis() / 1000);
        r.add("lCurrentWeek=" + (now.get(Calendar.DAY_OF_WEEK) - 1));
        r.add("AclFile=");
        r.add("ResNum=" + count);
        for (int i = 0; i < count; i++) {
            int colon = reply[i + 1].lastIndexOf(':');
            r.add("IP" + i + "=" + reply[i + 1].substring(0, colon));
            r.add("Port" + i + "=" + reply[i + 1].substring(colon + 1));
        }
        result = r.toArray(new String[0]);
    }

    /** Sends one request to the gateway and reads its answer. */
    private static String[] ask(Map<String, String> args, String... request) throws IOException {
        try (Socket socket = gateway(args, request)) {
            return Gateway.read(new DataInputStream(socket.getInputStream()));
        }
    }

    private static Socket gateway(Map<String, String> args, String... request) throws IOException {
        Socket socket = new Socket(args.get("voneaddr"), Integer.parseInt(args.get("voneport")));
        Gateway.send(new DataOutputStream(socket.getOutputStream()), request);
        return socket;
    }

    private static KeyStore certificate() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("vpn.cert"))) {
            store.load(in, null);
        }
        return store;
    }

    private static String commonName(KeyStore store, String alias) throws GeneralSecurityException, IOException {
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) return rdn.getValue().toString();
            }
        } catch (javax.naming.InvalidNameException e) {
            throw new IOException(e);
        }
        return "";
    }

    private static Map<String, String> parse(String[] argv) {
        Map<String, String> args = new HashMap<>();
        for (String arg : argv) {
            int eq = arg.indexOf('=');
            if (eq > 0) args.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return args;
    }

    /** Undoes SVSDKLib's escape: %XX and %uXXXX. */
    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 1 < s.length() && s.charAt(i + 1) == 'u' && i + 6 <= s.length()) {
                out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (ch == '%' && i + 3 <= s.length()) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
