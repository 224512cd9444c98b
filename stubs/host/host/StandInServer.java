/*
 * Stand-in for the servers the code talks to, on 127.0.0.1:7778 (the game API's port; stubs/hosts
 * points the hard-coded names here, and the other URLs are settings): the game API, the KZ pay
 * server, the MO9 pay server, the Play notify server and the Facebook Graph. Accounts and orders
 * are made up as they are asked for; no order is ever reported paid. Every request is kept, and a
 * test may put its own handler on a path.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    public static final int PORT = 7778;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    // Robolectric loads this class once per sandbox, so the server and its records live in the
    // system properties, where every sandbox of the run finds the same ones.
    private static HttpServer sServer;
    private static List<String> sRequests;
    private static AtomicInteger sOrders;

    /**
     * Starts the server on its first call in the run; every call puts the stand-in handlers back
     * on their paths.
     */
    @SuppressWarnings("unchecked")
    public static void start() throws IOException {
        Map<Object, Object> shared = System.getProperties();
        synchronized (shared) {
            if (!shared.containsKey("standin.server")) {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                shared.put("standin.server", server);
                shared.put("standin.requests", new ArrayList<String>());
                shared.put("standin.orders", new AtomicInteger());
            }
            sServer = (HttpServer) shared.get("standin.server");
            sRequests = (List<String>) shared.get("standin.requests");
            sOrders = (AtomicInteger) shared.get("standin.orders");
        }
        on("/", ex -> reply(ex, 404, "not found"));
        on("/api/3rd/channel/kuka/gen", ex -> reply(ex, 200, "kuka" + UUID.randomUUID().toString().replace("-", "").substring(0, 16)));
        on("/api/3rd/channel/kuka/bind", ex -> reply(ex, 200, params(ex.getRequestURI().getRawQuery()).get("uid")));
        on("/api/3rd/channel/google/pay", ex -> reply(ex, 200, "OK"));
        on("/api/3rd/channel/google/check", ex -> reply(ex, 200, "OK"));
        on("/pay/getPayid", ex -> reply(ex, 200, new JSONObject().put("payId", "KZ" + sOrders.incrementAndGet())
                .put("time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).toString()));
        on("/pay/queryOrdersStatus", ex -> reply(ex, 200, statuses(body(ex).get("payIds"), 0)));
        on("/pay/payComplete", ex -> reply(ex, 200, new JSONObject().put("payId", body(ex).get("payId")).put("result", 1).toString()));
        on("/pay/mo9", ex -> {
            Map<String, String> form = body(ex);
            if ("1".equals(form.get("model"))) {
                int n = sOrders.incrementAndGet();
                reply(ex, 200, new JSONObject().put("payId", "MO9" + n).put("msg", "gid" + n).toString());
            } else {
                reply(ex, 200, statuses(form.get("payIds"), 3));
            }
        });
        on("/notify", ex -> reply(ex, 200, "OK"));
        on("/graph/", ex -> reply(ex, 200, new JSONObject().put("path", ex.getRequestURI().getPath().substring(7))
                .put("method", ex.getRequestMethod()).toString()));
    }

    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Serves path with handler from now on, in place of any handler it had. */
    public static void on(String path, final Handler handler) {
        try {
            sServer.removeContext(path);
        } catch (IllegalArgumentException e) {
        }
        sServer.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = readAll(ex.getRequestBody());
                ex.setAttribute("raw", body);
                ex.setAttribute("body", new String(body, "UTF-8"));
                String uri = ex.getRequestURI().toString();
                synchronized (sRequests) {
                    sRequests.add(ex.getRequestMethod() + " " + uri + (body.length > 0 ? " " + new String(body, "UTF-8") : ""));
                    sRequests.notifyAll();
                }
                try {
                    handler.handle(ex);
                } catch (Exception e) {
                    reply(ex, 500, String.valueOf(e));
                }
            }
        });
    }

    public static List<String> requests() {
        synchronized (sRequests) {
            return new ArrayList<String>(sRequests);
        }
    }

    /** Waits up to timeoutMs for a request whose line contains part; returns the line, or null. */
    public static String await(String part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (sRequests) {
            while (true) {
                for (String r : sRequests) {
                    if (r.contains(part)) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                sRequests.wait(left);
            }
        }
    }

    public static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] out = text.getBytes("UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The form fields of the request's body. */
    public static Map<String, String> body(HttpExchange ex) {
        return params((String) ex.getAttribute("body"));
    }

    public static Map<String, String> params(String encoded) {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map;
    }

    private static String statuses(String payIds, int status) throws Exception {
        JSONArray orders = new JSONArray();
        if (payIds != null) {
            for (String id : payIds.split(",")) {
                orders.put(new JSONObject().put("payId", id).put("status", status));
            }
        }
        return orders.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
