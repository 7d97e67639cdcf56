package vpnstub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SSL VPN gateway, which can't be had here. A small TCP server: it checks a user's
 * password, or a certificate's CN, against its users file, gives out session ids, serves its resource
 * list to a live session, relays a live session's connections to its resources, and ends a session on
 * logout or when its time runs out.
 * <p>
 * Run: {@code java -cp target/test-classes vpnstub.Gateway PORT USERSFILE SESSIONSECONDS IP:PORT...}
 * (SESSIONSECONDS 0: sessions never run out). Users file lines: {@code user NAME PASSWORD} or {@code cert CN}.
 * <p>
 * Protocol: each request and answer is a count and that many UTF strings ({@link #send}, {@link #read}).
 * LOGIN user pwd, CERT cn, LIST sid, LOGOUT sid: OK [sid | ip:port...] or ERR code.
 * CONNECT sid ip port: OK, then the bytes of the resource both ways. WATCH sid: END 200 (time ran out)
 * or END 255 (logged out) when the session ends.
 */
public class Gateway implements Closeable {

    static final String ERR_LOGIN = "40001";
    static final String ERR_NO_RESOURCE = "40003";
    static final String ERR_NO_SESSION = "40077";

    public final ServerSocket server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> certNames = new HashSet<>();
    private final List<String> resources;
    private final long sessionMillis;
    private final Map<String, List<Socket>> sessions = new ConcurrentHashMap<>();
    private final Map<String, DataOutputStream> watchers = new ConcurrentHashMap<>();
    private final Timer timer = new Timer(true);
    private final SecureRandom random = new SecureRandom();

    public Gateway(int port, String usersFile, int sessionSeconds, List<String> resources) throws IOException {
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            String[] f = line.split(" ", 3);
            if (f[0].equals("user") && f.length == 3) passwords.put(f[1], f[2]);
            if (f[0].equals("cert") && f.length == 2) certNames.add(f[1]);
        }
        this.resources = resources;
        this.sessionMillis = sessionSeconds * 1000L;
        server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    public static void main(String[] args) throws IOException {
        List<String> resources = Arrays.asList(args).subList(3, args.length);
        Gateway gateway = new Gateway(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), resources);
        System.out.println("gateway on 127.0.0.1:" + gateway.server.getLocalPort() + ", resources " + resources);
    }

    private void serve(Socket socket) {
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String[] req = read(new DataInputStream(socket.getInputStream()));
            List<Socket> session = req.length > 1 ? sessions.get(req[1]) : null;
            switch (req[0]) {
                case "LOGIN":
                    login(out, req.length == 3 && req[2].equals(passwords.get(req[1])));
                    break;
                case "CERT":
                    login(out, certNames.contains(req[1]));
                    break;
                case "LIST":
                    if (session == null) send(out, "ERR", ERR_NO_SESSION);
                    else send(out, prepend("OK", resources));
                    break;
                case "LOGOUT":
                    send(out, session == null ? new String[] {"ERR", ERR_NO_SESSION} : new String[] {"OK"});
                    end(req[1], "255");
                    break;
                case "CONNECT":
                    String resource = req[2] + ":" + req[3];
                    if (session == null) send(out, "ERR", ERR_NO_SESSION);
                    else if (!resources.contains(resource)) send(out, "ERR", ERR_NO_RESOURCE);
                    else {
                        Socket target = new Socket(req[2], Integer.parseInt(req[3]));
                        session.add(socket);
                        send(out, "OK");
                        relay(socket, target);
                        return;
                    }
                    break;
                case "WATCH":
                    if (session == null) send(out, "END", "255");
                    else {
                        watchers.put(req[1], out);
                        session.add(socket);
                        return;
                    }
                    break;
            }
            socket.close();
        } catch (IOException e) {
            close(socket);
        }
    }

    private void login(DataOutputStream out, boolean ok) throws IOException {
        if (!ok) {
            send(out, "ERR", ERR_LOGIN);
            return;
        }
        byte[] id = new byte[16];
        random.nextBytes(id);
        StringBuilder sid = new StringBuilder();
        for (byte b : id) sid.append(String.format("%02x", b));
        sessions.put(sid.toString(), new ArrayList<>());
        if (sessionMillis > 0) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    end(sid.toString(), "200");
                }
            }, sessionMillis);
        }
        send(out, "OK", sid.toString());
    }

    /** Ends a session: tells its watcher why, and closes its connections. */
    private void end(String sid, String why) {
        List<Socket> session = sessions.remove(sid);
        if (session == null) return;
        DataOutputStream watcher = watchers.remove(sid);
        try {
            if (watcher != null) send(watcher, "END", why);
        } catch (IOException e) {
            // the client is gone already
        }
        for (Socket socket : session) close(socket);
    }

    @Override
    public void close() throws IOException {
        timer.cancel();
        server.close();
    }

    public static void send(DataOutputStream out, String... fields) throws IOException {
        out.writeInt(fields.length);
        for (String field : fields) out.writeUTF(field);
        out.flush();
    }

    public static String[] read(DataInputStream in) throws IOException {
        String[] fields = new String[in.readInt()];
        for (int i = 0; i < fields.length; i++) fields[i] = in.readUTF();
        return fields;
    }

    /** Carries the bytes of two sockets both ways; each side's end of input is passed on. */
    public static void relay(Socket a, Socket b) {
        pump(a, b);
        pump(b, a);
    }

    private static void pump(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
                if (!from.isOutputShutdown()) return;
            } catch (IOException e) {
                // either side closed: close both
            }
            close(from);
            close(to);
        }).start();
    }

    static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private static String[] prepend(String first, List<String> rest) {
        List<String> all = new ArrayList<>(rest);
        all.add(0, first);
        return all.toArray(new String[0]);
    }
}
