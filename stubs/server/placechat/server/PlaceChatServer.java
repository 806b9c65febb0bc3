// Replacement server for the app's backend: socket.io, HTTP and the Twitter stand-in on one loopback port (default 18090).
package placechat.server;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;

/**
 * Start with {@code new PlaceChatServer().start()}; the app's string resources point at
 * http://127.0.0.1:18090 (socket.io), /coords and /analytics. It runs on its own AsyncServer thread, so
 * it does not share a selector with the app's AsyncHttpClient.
 */
public class PlaceChatServer {

    public static final int DEFAULT_PORT = 18090;

    private final int port;
    private final PlaceChatState state;
    private final SocketIoTransport transport;
    private final HttpRoutes routes;
    private final TwitterStandIn twitter;
    private AsyncServer asyncServer;
    private AsyncHttpServer httpServer;
    private volatile Exception lastError;

    public PlaceChatServer() {
        this(DEFAULT_PORT);
    }

    public PlaceChatServer(int port) {
        this.port = port;
        this.state = new PlaceChatState(getBaseUrl());
        this.transport = new SocketIoTransport(state);
        this.routes = new HttpRoutes(state);
        this.twitter = new TwitterStandIn(state);
    }

    /** Points twitter4j (system properties) at the Twitter stand-in on the default port. */
    public static void configureTwitter4j() {
        TwitterStandIn.systemProperties(DEFAULT_PORT);
    }

    /** Points twitter4j at this server's Twitter stand-in. */
    public void configureTwitter4jHere() {
        TwitterStandIn.systemProperties(port);
    }

    public synchronized void start() {
        if (httpServer != null) {
            return;
        }
        AsyncServer server = new AsyncServer("PlaceChatServer:" + port);
        AsyncHttpServer http = new AsyncHttpServer();
        http.setErrorCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                lastError = ex;
            }
        });
        transport.setAsyncServer(server);
        transport.register(http);
        routes.register(http);
        twitter.register(http);
        AsyncServerSocket socket = http.listen(server, port);
        if (socket == null) {
            http.stop();
            server.stop();
            throw new IllegalStateException("PlaceChatServer cannot listen on port " + port, lastError);
        }
        asyncServer = server;
        httpServer = http;
    }

    public synchronized void stop() {
        if (httpServer == null) {
            return;
        }
        transport.closeAll();
        httpServer.stop();
        asyncServer.stop();
        httpServer = null;
        asyncServer = null;
    }

    public synchronized boolean isRunning() {
        return httpServer != null;
    }

    public int getPort() {
        return port;
    }

    /** http://127.0.0.1:PORT, also the socket.io URL the app connects to. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public PlaceChatState getState() {
        return state;
    }

    public SocketIoTransport getTransport() {
        return transport;
    }

    public HttpRoutes getRoutes() {
        return routes;
    }

    public TwitterStandIn getTwitter() {
        return twitter;
    }

    /** A user by display name, or null. */
    public PlaceChatState.User findUserByName(String name) {
        return state.findUserByName(name);
    }

    /** The last error the HTTP server reported (listen failures, broken requests), or null. */
    public Exception getLastError() {
        return lastError;
    }
}
