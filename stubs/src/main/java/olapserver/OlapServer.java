/*
 * Stand-in for the OLAP server that the project's multi-dimensional ("Shrek") sync talks to.
 * A small HTTP+JSON server on a localhost port that keeps, in memory, the cubes, dimensions,
 * members and data it is sent and answers queries from what it holds (see OlapCube). Requests are
 * POSTs of a JSON body; every answer is {"success":true,"data":...} or {"success":false,"message":...}:
 *   /cube/sync       {cube}                                   creates the cube if it is new
 *   /dimension/sync  {cube, dimensions:[{number, members}]}   replaces those dimensions' member trees
 *   /data/sync       {cube, deletes:[id], data:[{entityId, records:[{metricCode, value, members}]}]}
 *   /data/query      {cube, dynamicCalculate, filters:[{dimension, members}]}  -> rows
 * Where it listens is the setting shrek.server.url (system property, else shrek.properties on the
 * class path), the same setting the project's client reads; it only starts for a localhost address.
 * A port of 0 picks a free port and writes the actual address back to the system property.
 */
package olapserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OlapServer {

    public static final String SERVER_URL_KEY = "shrek.server.url";
    private static final String SETTING_FILE = "shrek.properties";

    private static final Map<String, OlapCube> CUBES = new ConcurrentHashMap<>();
    private static HttpServer server;

    /**
     * Starts the server where the setting names it, if that is this machine and it is not running
     * yet. Returns the address clients should use, or null when the setting names no local address.
     */
    public static synchronized String startFromSettings() {
        String url = readSetting();
        if (url == null) {
            return null;
        }
        URI uri = URI.create(url.trim());
        String host = uri.getHost();
        if (!"localhost".equalsIgnoreCase(host) && !isLoopback(host)) {
            return null;
        }
        int port = start(Math.max(uri.getPort(), 0));
        if (uri.getPort() <= 0) {
            url = uri.getScheme() + "://" + host + ":" + port;
            System.setProperty(SERVER_URL_KEY, url);
        }
        return url;
    }

    /** Starts listening on the loopback address; returns the port. The server threads are daemons. */
    public static synchronized int start(int port) {
        if (server != null) {
            return server.getAddress().getPort();
        }
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            created.createContext("/", OlapServer::handle);
            // threads inherit the daemon flag of the thread that starts the server
            Thread starter = new Thread(created::start, "olap-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = created;
            return created.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("OLAP stand-in cannot listen on port " + port + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Stops listening and forgets everything held. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        CUBES.clear();
    }

    /** Runs the server on its own: port as the first argument, else from the setting. */
    public static void main(String[] args) throws InterruptedException {
        String url = args.length > 0 ? "http://localhost:" + args[0] : null;
        if (url != null) {
            System.setProperty(SERVER_URL_KEY, url);
        }
        System.out.println("OLAP stand-in listening at " + startFromSettings());
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            answer.put("data", dispatch(exchange.getRequestURI().getPath(), body));
            answer.put("success", true);
        } catch (RuntimeException e) {
            status = 400;
            answer.put("success", false);
            answer.put("message", e.getMessage());
        }
        byte[] bytes = JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object dispatch(String path, JSONObject body) {
        String cubeNumber = body == null ? null : body.getString("cube");
        if (cubeNumber == null || cubeNumber.isEmpty()) {
            throw new IllegalArgumentException("no cube given");
        }
        switch (path) {
            case "/cube/sync":
                CUBES.computeIfAbsent(cubeNumber, k -> new OlapCube());
                return null;
            case "/dimension/sync":
                getCube(cubeNumber).syncDimensions(body.getJSONArray("dimensions"));
                return null;
            case "/data/sync":
                getCube(cubeNumber).syncData(body.getJSONArray("deletes"), body.getJSONArray("data"));
                return null;
            case "/data/query":
                return getCube(cubeNumber).query(body.getJSONArray("filters"), body.getBooleanValue("dynamicCalculate"));
            default:
                throw new IllegalArgumentException("unknown request " + path);
        }
    }

    private static OlapCube getCube(String cubeNumber) {
        OlapCube cube = CUBES.get(cubeNumber);
        if (cube == null) {
            throw new IllegalStateException("cube " + cubeNumber + " does not exist");
        }
        return cube;
    }

    private static boolean isLoopback(String host) {
        try {
            return host != null && InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    private static String readSetting() {
        String url = System.getProperty(SERVER_URL_KEY);
        if (url != null && !url.isEmpty()) {
            return url;
        }
        Properties properties = new Properties();
        try (InputStream in = OlapServer.class.getClassLoader().getResourceAsStream(SETTING_FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(SERVER_URL_KEY);
    }
}
