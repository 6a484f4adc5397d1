package com.zenvenor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's login server at Client_Url, which is not here: an HTTP server on
 * 127.0.0.1 at a free port. For operation=CHECK_TOKEN it answers {"valid":"true","user_id":U} for a
 * token it was given with its user id U, and {"valid":"false"} for any other token.
 */
public class LoginServer {

    private final Map<String, String> mUsers = new ConcurrentHashMap<String, String>();
    private final HttpServer mServer;

    public LoginServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<String, String>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : (raw == null ? "" : raw).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String body = "{}";
                int status = 400;
                if ("CHECK_TOKEN".equals(query.get("operation"))) {
                    String user = mUsers.get(query.get("access_token"));
                    body = user == null ? "{\"valid\":\"false\"}" : "{\"valid\":\"true\",\"user_id\":\"" + user + "\"}";
                    status = 200;
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        mServer.start();
    }

    public void addToken(String token, String userId) {
        mUsers.put(token, userId);
    }

    /**
     * The URL to set as Client_Url.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login";
    }

    public void stop() {
        mServer.stop(0);
    }
}
