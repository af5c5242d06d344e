/*
 * Keeps one line-based JSON session with the server and carries the client's requests across
 * reconnects. connect starts a reader thread that opens the socket and passes each line to the run
 * loop, tagged with the generation the thread started under. On the greeting, onMessage records
 * the socket, reports the connection and sends again the auth, every active listen and every
 * stored write. Answers are matched to requests by id and removed, while pushed data goes straight
 * to the delegate. When the reader ends, onDrop clears non-write requests and, unless interrupted,
 * reconnects after RECONNECT_DELAY.
 */
package com.firebase.client.core;

import com.firebase.client.Firebase.AuthListener;
import com.firebase.client.Firebase.CompletionListener;
import com.firebase.client.FirebaseError;
import com.firebase.client.utilities.LogWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One socket to the server, carrying newline-delimited JSON. Requests carry an id ("r") and an
 * action ("a"); the server answers with the id and a status ("s"), pushes data as {"t":"d"} and
 * greets each connection with its time ({"t":"h"}). The socket is read on a background thread;
 * state is kept, and every delegate and listener call made, on the context's run loop only.
 * The server is the one named by the system property "firebase.server" ("host:port") when it is
 * set, else the URL's host.
 */
public class PersistentConnection {

    /**
     * What the connection reports to; Repo implements it.
     */
    public interface Delegate {
        void onDataUpdate(String pathString, Object message, boolean isMerge);

        void onConnect();

        void onDisconnect();

        void onAuthStatus(boolean authOk);

        void onServerInfoUpdate(String key, Object value);

        void onServerInfoUpdate(Map<String, Object> updates);

        String getServerDataHashForPath(String pathString);
    }

    /**
     * Handles the server's answer to one request.
     */
    private interface Answer {
        void onAnswer(String status, Object data);
    }

    /**
     * A request awaiting its answer. Writes are kept across drops and sent again on connect;
     * other requests are sent only while connected and forgotten on a drop.
     */
    private static class Request {
        private final JSONObject message;
        private final Answer answer;
        private final boolean write;

        private Request(JSONObject message, Answer answer, boolean write) {
            this.message = message;
            this.answer = answer;
            this.write = write;
        }
    }

    private static final long RECONNECT_DELAY = 1000;

    private final Context ctx;
    private final RepoInfo info;
    private final Delegate delegate;
    private final LogWrapper logger;
    /**
     * Kept in insertion order, which is id order, so stored writes are sent again in the order
     * they were made.
     */
    private final Map<Long, Request> requests = new LinkedHashMap<Long, Request>();
    /**
     * Active listens by path; the value is the listener still owed an answer, null once called.
     */
    private final Map<String, CompletionListener> listens = new LinkedHashMap<String, CompletionListener>();
    private long nextId = 0;
    /**
     * Bumped on every connection attempt and on interrupt; messages of older attempts are ignored.
     */
    private volatile int generation = 0;
    /**
     * Volatile because the reader thread sets it while the run loop reads it to close the current
     * socket.
     */
    private volatile Socket socket;
    private OutputStream out;
    /**
     * True only between the greeting and the next drop. While it is false, requests are stored but
     * not sent.
     */
    private boolean connected = false;
    private boolean interrupted = false;
    private String credential;
    private AuthListener authListener;
    /**
     * Bumped by every auth and unauth call, so the answer to an older sign-in is ignored.
     */
    private int authGeneration = 0;
    /**
     * Whether the last answered sign-in succeeded. It decides between the success, error and
     * revoked reports.
     */
    private boolean authOk = false;

    public PersistentConnection(Context ctx, RepoInfo info, Delegate delegate) {
        this.ctx = ctx;
        this.info = info;
        this.delegate = delegate;
        this.logger = ctx.getLogger("PersistentConnection");
    }

    public void establishConnection() {
        // interrupted is cleared before connecting, so a drop of this connection schedules a
        // reconnect.
        interrupted = false;
        connect();
    }

    public void put(String path, Object data, CompletionListener onComplete) {
        put(path, data, onComplete, null);
    }

    /**
     * With a hash the server writes only if its data at path still has that hash, else answers
     * "datastale".
     */
    public void put(String path, Object data, CompletionListener onComplete, String hash) {
        JSONObject message = message("p", path, data);
        // The hash goes in field "h", alongside the action, path and data.
        if (hash != null) {
            set(message, "h", hash);
        }
        write(message, onComplete);
    }

    public void merge(String path, Map<String, Object> data, CompletionListener onComplete) {
        // merge and the onDisconnect calls differ only in their action. All of them are writes,
        // stored and sent again until answered.
        write(message("m", path, data), onComplete);
    }

    public void onDisconnectPut(String path, Object data, CompletionListener onComplete) {
        write(message("op", path, data), onComplete);
    }

    public void onDisconnectMerge(String path, Map<String, Object> data, CompletionListener onComplete) {
        write(message("om", path, data), onComplete);
    }

    public void onDisconnectCancel(String path, CompletionListener onComplete) {
        write(message("oc", path, null), onComplete);
    }

    /**
     * onComplete is called once, after the server has sent its current data at path.
     */
    public void listen(String path, CompletionListener onComplete) {
        // The path is remembered even while offline, and every greeting sends all remembered
        // paths. Listening to the same path again replaces the listener still owed an answer.
        listens.put(path, onComplete);
        if (connected) {
            sendListen(path);
        }
    }

    public void unlisten(String path) {
        // The entry is removed before sending, so an answer to the earlier listen finds a
        // different entry and calls no one.
        listens.remove(path);
        if (connected) {
            // The unlisten has no answer handler. While offline nothing is sent, because the path
            // is no longer in listens to be sent again.
            request(message("u", path, null), null, false);
        }
    }

    /**
     * The listener hears the first answer; a refusal when signing in again after a reconnect is
     * reported as revoked.
     */
    public void auth(String credential, AuthListener listener) {
        this.credential = credential;
        this.authListener = listener;
        // Bumping the generation discards the answer to any earlier sign-in still in flight.
        this.authGeneration++;
        this.authOk = false;
        if (connected) {
            sendAuth();
        }
    }

    public void unauth(final CompletionListener onComplete) {
        credential = null;
        authListener = null;
        authGeneration++;
        authOk = false;
        if (connected) {
            request(message("unauth", null, null), new Answer() {
                @Override
                public void onAnswer(String status, Object data) {
                    delegate.onAuthStatus(false);
                    complete(onComplete, status);
                }
            }, false);
        } else {
            // While offline the outcome is reported as "ok" on the run loop, so the listener is
            // called after unauth returns rather than inside it.
            ctx.getRunLoop().scheduleNow(new Runnable() {
                @Override
                public void run() {
                    delegate.onAuthStatus(false);
                    complete(onComplete, "ok");
                }
            });
        }
    }

    /**
     * Drops the connection and stays offline until resume().
     */
    public void interrupt() {
        if (!interrupted) {
            interrupted = true;
            // Bumping the generation turns the reader's later messages and its drop into stale
            // ones. disconnected therefore runs only here, and no reconnect is scheduled.
            generation++;
            close(socket);
            disconnected();
        }
    }

    public void resume() {
        if (interrupted) {
            establishConnection();
        }
    }

    private void connect() {
        // Each attempt captures its own number, and everything it schedules later checks that
        // number against generation.
        final int attempt = ++generation;
        close(socket);
        String address = System.getProperty("firebase.server");
        if (address == null) {
            address = info.getHost();
        }
        // Splits at the last colon. Example: "localhost:5000" gives host localhost and port 5000.
        // An address with no colon uses 443 when secure, else 80.
        int colon = address.lastIndexOf(':');
        final String host = colon < 0 ? address : address.substring(0, colon);
        final int port = colon < 0 ? (info.isSecure() ? 443 : 80) : Integer.parseInt(address.substring(colon + 1));
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = null;
                try {
                    s = new Socket(host, port);
                    // A superseded attempt closes its socket without reading from it, but it still
                    // schedules onDrop, which then ignores it.
                    if (attempt == generation) {
                        // The socket is stored before the greeting, so interrupt or a new connect
                        // can close it while it waits.
                        socket = s;
                        final Socket current = s;
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        String line;
                        while ((line = in.readLine()) != null) {
                            final String text = line;
                            // Lines are parsed on the run loop, not on this thread, so all
                            // connection state stays on one thread.
                            ctx.getRunLoop().scheduleNow(new Runnable() {
                                @Override
                                public void run() {
                                    onMessage(attempt, current, text);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    logger.debug("connection to " + host + ":" + port + " failed: " + e);
                }
                // Reached on end of stream and on failure alike. s is null if the socket never
                // opened.
                close(s);
                ctx.getRunLoop().scheduleNow(new Runnable() {
                    @Override
                    public void run() {
                        onDrop(attempt);
                    }
                });
            }
        }, "PersistentConnection " + info);
        reader.setDaemon(true);
        reader.start();
    }

    private void onMessage(int attempt, Socket s, String text) {
        // Ignores lines from an earlier attempt that were queued before that attempt was
        // superseded.
        if (attempt != generation) {
            return;
        }
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("t");
            if (type.equals("h")) {
                // Output is set up only on the greeting, so nothing is sent on a socket the server
                // has not greeted.
                socket = s;
                out = s.getOutputStream();
                connected = true;
                // The offset is server time minus local time. Example: server time 1500 and local
                // time 1000 give 500. It is reported before onConnect.
                long offset = message.getLong("time") - System.currentTimeMillis();
                delegate.onServerInfoUpdate("serverTimeOffset", Long.valueOf(offset));
                delegate.onConnect();
                // Auth is sent first, then the listens, then the stored writes in id order.
                if (credential != null) {
                    sendAuth();
                }
                for (String path : new ArrayList<String>(listens.keySet())) {
                    sendListen(path);
                }
                // Non-write requests left over from before are not sent again. Writes keep their
                // old ids, so late answers to them still match.
                for (Request request : requests.values()) {
                    if (request.write) {
                        send(request.message);
                    }
                }
            } else if (type.equals("d")) {
                delegate.onDataUpdate(message.getString("p"), toJava(message.opt("d")), message.optBoolean("m"));
            } else {
                // Any other message is treated as an answer. The request is removed first, so a
                // repeated answer is ignored.
                Request request = requests.remove(message.getLong("r"));
                if (request != null && request.answer != null) {
                    request.answer.onAnswer(message.getString("s"), toJava(message.opt("d")));
                }
            }
        } catch (JSONException e) {
            logger.error("bad message from server: " + text, e);
        } catch (IOException e) {
            // Closing the socket ends the reader loop, and the reader then schedules onDrop.
            close(s);
        }
    }

    private void onDrop(int attempt) {
        // Only the drop of the current attempt counts. A stale drop would otherwise disconnect a
        // newer connection.
        if (attempt == generation) {
            disconnected();
            if (!interrupted) {
                ctx.getRunLoop().schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again after the delay, because an interrupt or resume may have
                        // started another attempt in the meantime.
                        if (attempt == generation && !interrupted) {
                            connect();
                        }
                    }
                }, RECONNECT_DELAY);
            }
        }
    }

    /**
     * Forgets the requests that are not writes; writes wait for the next connection.
     */
    private void disconnected() {
        // onDisconnect is reported only if the greeting had arrived, so attempts that never
        // connected stay silent.
        boolean wasConnected = connected;
        connected = false;
        out = null;
        socket = null;
        Iterator<Request> iter = requests.values().iterator();
        while (iter.hasNext()) {
            // Listens and auth survive a drop: they are kept in listens and credential and sent
            // again on the next greeting.
            if (!iter.next().write) {
                iter.remove();
            }
        }
        if (wasConnected) {
            delegate.onDisconnect();
        }
    }

    private void sendListen(final String path) {
        // The listener is read at send time, so a send after a reconnect uses the listener owed an
        // answer at that point, or null once it has been answered.
        final CompletionListener onComplete = listens.get(path);
        request(message("l", path, null), new Answer() {
            @Override
            public void onAnswer(String status, Object data) {
                // Only the first answer for the current listener completes it. Storing null keeps
                // the path listened to while marking it as answered.
                if (onComplete != null && listens.get(path) == onComplete) {
                    listens.put(path, null);
                    complete(onComplete, status);
                }
            }
        }, false);
    }

    private void sendAuth() {
        // The generation and listener are captured now, so a later auth or unauth cannot redirect
        // this answer.
        final int current = authGeneration;
        final AuthListener listener = authListener;
        JSONObject message = message("auth", null, null);
        set(message, "cred", credential);
        request(message, new Answer() {
            @Override
            public void onAnswer(String status, Object data) {
                if (current != authGeneration) {
                    return;
                }
                boolean ok = status.equals("ok");
                boolean wasOk = authOk;
                authOk = ok;
                if (!ok) {
                    // A refused credential is dropped, so it is not sent again on the next
                    // greeting.
                    credential = null;
                }
                delegate.onAuthStatus(ok);
                if (listener != null) {
                    // Example: a first sign-in answered ok reports success. After a reconnect,
                    // another ok reports nothing, and a refusal reports revoked.
                    if (ok && !wasOk) {
                        listener.onAuthSuccess(data);
                    } else if (!ok && wasOk) {
                        listener.onAuthRevoked(FirebaseError.fromStatus(status));
                    } else if (!ok) {
                        listener.onAuthError(FirebaseError.fromStatus(status));
                    }
                }
            }
        }, false);
    }

    private void write(JSONObject message, final CompletionListener onComplete) {
        request(message, new Answer() {
            @Override
            public void onAnswer(String status, Object data) {
                complete(onComplete, status);
            }
        }, true);
    }

    private void request(JSONObject message, Answer answer, boolean write) {
        // The id goes into "r" before the request is stored, so a stored write is sent again with
        // the same id.
        long id = nextId++;
        set(message, "r", id);
        requests.put(id, new Request(message, answer, write));
        if (connected) {
            send(message);
        }
    }

    private void send(JSONObject message) {
        try {
            out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            logger.debug("send failed: " + e);
            // A failed send closes the socket, which ends the reader and leads to onDrop and a
            // reconnect.
            close(socket);
        }
    }

    private static void complete(CompletionListener onComplete, String status) {
        if (onComplete != null) {
            // "ok" completes with a null error, and any other status becomes a FirebaseError. The
            // ref argument passed is always null.
            onComplete.onComplete(status.equals("ok") ? null : FirebaseError.fromStatus(status), null);
        }
    }

    private static JSONObject message(String action, String path, Object data) {
        JSONObject message = new JSONObject();
        set(message, "a", action);
        // The path is left out for requests that have none, such as auth and unauth.
        if (path != null) {
            set(message, "p", path);
        }
        set(message, "d", JSONObject.wrap(data));
        return message;
    }

    private static void set(JSONObject message, String key, Object value) {
        try {
            message.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * JSONObject/JSONArray/NULL to Map/List/null; integers become Long. The stand-in server reads
     * with it too.
     */
    public static Object toJava(Object json) {
        // Recurses, so nested objects and arrays convert at every depth. Example: {"a":[1,null]}
        // becomes a Map from a to a List holding 1L and null.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        } else if (json instanceof Integer) {
            // Integers are widened, so callers see Long for whole numbers. Other values, such as
            // Double or String, pass through unchanged.
            return Long.valueOf((Integer) json);
        }
        return json == JSONObject.NULL ? null : json;
    }
}
