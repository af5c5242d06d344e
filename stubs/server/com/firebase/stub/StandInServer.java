// A stand-in for the realtime-data backend, which can't be had here: a small working server.
package com.firebase.stub;

import com.firebase.client.FirebaseException;
import com.firebase.client.core.Path;
import com.firebase.client.core.PersistentConnection;
import com.firebase.client.core.ServerValues;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.PriorityUtilities;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves one database to every client, whatever namespace its URL names, over the protocol of
 * com.firebase.client.core.PersistentConnection: newline-delimited JSON on a plain socket. Data
 * is kept as the client's own snapshot nodes, so both sides compute the same hashes. All state is
 * guarded by the server object's lock.
 */
public class StandInServer {

    /**
     * One client connection: its listens and its on-disconnect writes (path, unresolved JSON).
     */
    private class Conn {
        private final Socket socket;
        private final OutputStream out;
        private final Set<Path> listens = new LinkedHashSet<Path>();
        private final List<Object[]> onDisconnect = new ArrayList<Object[]>();

        private Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        private void send(JSONObject message) {
            try {
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    private final ServerSocket serverSocket;
    private final List<Conn> conns = new ArrayList<Conn>();
    private Node root;

    public StandInServer(ServerSocket serverSocket) throws FirebaseException {
        this.serverSocket = serverSocket;
        this.root = NodeUtilities.NodeFromJSON(null);
    }

    /**
     * Runs a server on 127.0.0.1 with the port given (0 for any).
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
        System.out.println("StandInServer listening on 127.0.0.1:" + server.serverSocket.getLocalPort());
        server.acceptLoop();
    }

    /**
     * Starts one server for the whole JVM unless the "firebase.server" property names one
     * already, and returns the property's value. The property is the registry shared by every
     * class loader (Robolectric loads test classes in its own).
     */
    public static String startShared() {
        synchronized (System.getProperties()) {
            String address = System.getProperty("firebase.server");
            if (address == null) {
                try {
                    final StandInServer server = new StandInServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
                    daemon(new Runnable() {
                        @Override
                        public void run() {
                            server.acceptLoop();
                        }
                    });
                    address = "127.0.0.1:" + server.serverSocket.getLocalPort();
                    System.setProperty("firebase.server", address);
                } catch (IOException | FirebaseException e) {
                    throw new IllegalStateException("stand-in server failed to start", e);
                }
            }
            return address;
        }
    }

    private void acceptLoop() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Conn conn = null;
        try {
            conn = new Conn(socket);
            synchronized (this) {
                conns.add(conn);
                conn.send(json("t", "h", "time", System.currentTimeMillis()));
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject message = new JSONObject(line);
                synchronized (this) {
                    handle(conn, message);
                }
            }
        } catch (IOException | JSONException | RuntimeException e) {
            System.err.println("StandInServer: connection closed: " + e);
        }
        close(socket);
        if (conn != null) {
            synchronized (this) {
                conns.remove(conn);
                List<Path> written = new ArrayList<Path>();
                for (Object[] op : conn.onDisconnect) {
                    written.add(write((Path) op[0], op[1]));
                }
                notifyListeners(written);
            }
        }
    }

    private void handle(Conn conn, JSONObject message) throws JSONException {
        String action = message.getString("a");
        Path path = new Path(message.optString("p", ""));
        Object data = PersistentConnection.toJava(message.opt("d"));
        String status = "ok";
        Object answer = null;
        List<Path> written = new ArrayList<Path>();
        // Listens and writes are never checked against security rules here, unlike the real
        // backend, which refuses a read or write that its rules forbid with the status
        // permission_denied.
        if (action.equals("l")) {
            conn.listens.add(path);
            push(conn, path);
        } else if (action.equals("u")) {
            conn.listens.remove(path);
        } else if (action.equals("p")) {
            String hash = message.optString("h", null);
            if (hash != null && !hash.equals(root.getChild(path).getHash())) {
                status = "datastale";
            } else {
                written.add(write(path, data));
            }
        } else if (action.equals("m") || action.equals("om")) {
            for (Map.Entry<String, Object> entry : map(data).entrySet()) {
                Path child = new Path(path + "/" + entry.getKey());
                if (action.equals("m")) {
                    written.add(write(child, entry.getValue()));
                } else {
                    conn.onDisconnect.add(new Object[] {child, entry.getValue()});
                }
            }
        } else if (action.equals("op")) {
            conn.onDisconnect.add(new Object[] {path, data});
        } else if (action.equals("oc")) {
            Iterator<Object[]> iter = conn.onDisconnect.iterator();
            while (iter.hasNext()) {
                if (path.contains((Path) iter.next()[0])) {
                    iter.remove();
                }
            }
        } else if (action.equals("auth")) {
            // Any non-empty credential is accepted unchecked, and its own text becomes the uid,
            // with a fixed provider; the real backend verifies the token and rejects one that is
            // forged or expired.
            String credential = message.optString("cred", "");
            if (credential.isEmpty()) {
                status = "invalid_token";
            } else {
                answer = json("uid", credential, "provider", "stand-in");
            }
        } else if (!action.equals("unauth")) {
            status = "unknown_action";
        }
        notifyListeners(written);
        JSONObject reply = json("r", message.getLong("r"), "s", status);
        if (answer != null) {
            reply.put("d", answer);
        }
        conn.send(reply);
    }

    /**
     * Writes the JSON value at path, resolving server values; "x/.priority" sets the priority of
     * "x". Returns the path whose data changed.
     */
    private Path write(Path path, Object data) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("timestamp", System.currentTimeMillis());
        Map<String, Object> serverValues = ServerValues.generateWithValues(values);
        try {
            if (".priority".equals(path.getBack())) {
                Path parent = path.getParent();
                Object priority = ServerValues.resolveDeferredValue(data, serverValues);
                root = root.updateChild(parent, root.getChild(parent).updatePriority(PriorityUtilities.parsePriority(priority)));
                return parent;
            }
            root = root.updateChild(path, ServerValues.resolveDeferredValueSnapshot(NodeUtilities.NodeFromJSON(data), serverValues));
        } catch (FirebaseException e) {
            System.err.println("StandInServer: bad data at " + path + ": " + e);
        }
        return path;
    }

    /**
     * For a write at W and a listen at L: L above W gets W's data, W above L gets L's data.
     */
    private void notifyListeners(List<Path> written) {
        for (Conn conn : conns) {
            Set<Path> sent = new HashSet<Path>();
            for (Path w : written) {
                for (Path l : conn.listens) {
                    Path target = l.contains(w) ? w : (w.contains(l) ? l : null);
                    if (target != null && sent.add(target)) {
                        push(conn, target);
                    }
                }
            }
        }
    }

    private void push(Conn conn, Path path) {
        conn.send(json("t", "d", "p", path.toString(), "d", JSONObject.wrap(root.getChild(path).getValue(true))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object data) {
        return data instanceof Map ? (Map<String, Object>) data : new HashMap<String, Object>();
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static void daemon(Runnable r) {
        Thread thread = new Thread(r, "StandInServer");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
