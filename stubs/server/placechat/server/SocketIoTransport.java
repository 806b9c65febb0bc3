// Replacement server for the app's backend: socket.io 0.9 transport (handshake, websocket, frames) on AsyncHttpServer.
package placechat.server;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Speaks socket.io 0.9 the way androidasync's SocketIOClient does: the handshake at /socket.io/1/ (POST or GET,
 * any query) answers "sid:60:60:websocket", the websocket lives at /socket.io/1/websocket/sid, the server sends
 * "1::" once it is open, and events travel as "5:id:endpoint:{name,args}" frames both ways.
 */
public class SocketIoTransport {

    /** Receives what the clients do. Calls arrive on the server's AsyncServer thread. */
    public interface Listener {
        void onConnect(Connection connection);

        void onEvent(Connection connection, String name, JSONArray args);

        void onClose(Connection connection);

        void onMalformed(Connection connection, String frame, String reason);
    }

    /**
     * The advertised heartbeat and close timeouts are never enforced, since nothing here sends
     * heartbeats on a timer or drops a silent socket, unlike a socket.io 0.9 server, which sends
     * heartbeats itself and disconnects clients that stay quiet past the close timeout.
     */
    public static final int HEARTBEAT_SECONDS = 60;
    public static final int CLOSE_SECONDS = 60;

    private final Map<String, Boolean> handshaken = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<String, Connection>();
    private final SecureRandom random = new SecureRandom();
    private final Listener listener;
    private volatile AsyncServer asyncServer;

    public SocketIoTransport(Listener listener) {
        this.listener = listener;
    }

    /** One open websocket, bound to a user once it signs in. */
    public class Connection {
        public final String sid;
        private final WebSocket socket;
        private volatile String userId;
        private volatile boolean open = true;

        Connection(String sid, WebSocket socket) {
            this.sid = sid;
            this.socket = socket;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public boolean isOpen() {
            return open && socket.isOpen();
        }

        /** Sends {"name":name,"args":args} as a socket.io event frame. */
        public void emit(String name, JSONArray args) {
            try {
                JSONObject frame = new JSONObject();
                frame.put("name", name);
                frame.put("args", args == null ? new JSONArray() : args);
                sendRaw("5:::" + frame.toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Sends an event whose args hold one value (object or array). */
        public void emitOne(String name, Object arg) {
            emit(name, new JSONArray().put(arg));
        }

        public void sendRaw(final String frame) {
            if (!isOpen()) {
                return;
            }
            AsyncServer server = asyncServer;
            if (server == null || server.isAffinityThread()) {
                socket.send(frame);
            } else {
                server.post(new Runnable() {
                    @Override
                    public void run() {
                        if (socket.isOpen()) {
                            socket.send(frame);
                        }
                    }
                });
            }
        }

        public void close() {
            AsyncServer server = asyncServer;
            if (server == null || server.isAffinityThread()) {
                closeNow();
            } else {
                server.post(new Runnable() {
                    @Override
                    public void run() {
                        closeNow();
                    }
                });
            }
        }

        private void closeNow() {
            if (socket.isOpen()) {
                try {
                    socket.send("0::");
                } catch (Exception ignored) {
                }
                socket.close();
            }
            closed(this);
        }
    }

    /** Registers the handshake and the websocket on the given HTTP server. */
    public void register(AsyncHttpServer http) {
        HttpServerRequestCallback handshake = new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String sid = newSid();
                handshaken.put(sid, Boolean.TRUE);
                response.send("text/plain", sid + ":" + HEARTBEAT_SECONDS + ":" + CLOSE_SECONDS + ":websocket");
            }
        };
        http.get("/socket.io/1/?", handshake);
        http.post("/socket.io/1/?", handshake);
        http.websocket("/socket.io/1/websocket/[^/]*", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(WebSocket webSocket, AsyncHttpServerRequest request) {
                String path = request.getPath();
                String sid = path.substring(path.lastIndexOf('/') + 1);
                // Any id on the websocket path is accepted, handshaken or not, and only an empty
                // or already-connected one is swapped for a fresh id, whereas socket.io 0.9
                // answers an unknown id with a "client not handshaken" error.
                if (sid.length() == 0 || connections.containsKey(sid)) {
                    sid = newSid();
                }
                handshaken.remove(sid);
                open(sid, webSocket);
            }
        });
    }

    void setAsyncServer(AsyncServer server) {
        this.asyncServer = server;
    }

    public List<Connection> getConnections() {
        return new ArrayList<Connection>(connections.values());
    }

    public void closeAll() {
        for (Connection c : getConnections()) {
            c.close();
        }
    }

    private String newSid() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    private void open(String sid, WebSocket webSocket) {
        final Connection connection = new Connection(sid, webSocket);
        connections.put(sid, connection);
        webSocket.setStringCallback(new WebSocket.StringCallback() {
            @Override
            public void onStringAvailable(String s) {
                onFrame(connection, s);
            }
        });
        CompletedCallback onClosed = new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                closed(connection);
            }
        };
        webSocket.setClosedCallback(onClosed);
        webSocket.setEndCallback(onClosed);
        webSocket.send("1::");
        listener.onConnect(connection);
    }

    private void closed(Connection connection) {
        boolean wasOpen = connection.open;
        connection.open = false;
        connections.remove(connection.sid);
        if (wasOpen) {
            listener.onClose(connection);
        }
    }

    /** Parses "type:id:endpoint:data" as the client writes it. */
    void onFrame(Connection connection, String frame) {
        String[] parts = frame.split(":", 4);
        int type;
        try {
            type = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            listener.onMalformed(connection, frame, "unknown frame type");
            return;
        }
        String id = parts.length > 1 ? parts[1] : "";
        String endpoint = parts.length > 2 ? parts[2] : "";
        String data = parts.length > 3 ? parts[3] : "";
        switch (type) {
            case 0:
                connection.close();
                break;
            case 1:
                // a namespace join; the app uses the default endpoint only
                connection.sendRaw("1::" + endpoint);
                break;
            case 2:
                // the client's own heartbeat is "2:::"; its answer to ours is "2::"
                if (frame.equals("2:::")) {
                    connection.sendRaw("2::");
                }
                break;
            case 3:
            case 4:
            case 6:
            case 8:
                acknowledge(connection, id, null);
                break;
            case 5:
                onEventFrame(connection, id, data, frame);
                break;
            case 7:
                break;
            default:
                listener.onMalformed(connection, frame, "unknown frame type");
        }
    }

    private void onEventFrame(Connection connection, String id, String data, String frame) {
        String name;
        JSONArray args;
        try {
            JSONObject event = new JSONObject(data);
            name = event.getString("name");
            args = event.optJSONArray("args");
            if (args == null) {
                args = new JSONArray();
            }
        } catch (Exception e) {
            listener.onMalformed(connection, frame, "event frame is not {name,args} JSON");
            return;
        }
        listener.onEvent(connection, name, args);
        // An event frame that carries an id always gets an empty ack once the listener returns, so
        // the listener cannot choose the ack arguments, unlike socket.io 0.9, where the event
        // handler's callback supplies them.
        acknowledge(connection, id, new JSONArray());
    }

    /** "N+" asks for an ack with data, a bare "N" for a plain ack. */
    private void acknowledge(Connection connection, String id, JSONArray data) {
        if (id == null || id.length() == 0) {
            return;
        }
        if (id.endsWith("+")) {
            String n = id.substring(0, id.length() - 1);
            connection.sendRaw("6:::" + n + "+" + (data == null ? "[]" : data.toString()));
        } else {
            connection.sendRaw("6:::" + id);
        }
    }
}
