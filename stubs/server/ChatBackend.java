// Working replacement for the chat backend behind ServerCommunicator.REQUEST_URL, which can't be
// reached here: a local HTTP server that takes the app's form posts (action=api, method, arg as
// JSON) for the six methods the app calls and keeps, in memory, each device's registration id and
// paused flag, the posted comments, and the gcmError that the real backend would learn from GCM
// (here a run or a test sets it) about the id it holds, so saving a new id clears it. Every answer
// is a JSON object with a Boolean "error": true for a save without an id, an unknown method or an
// unreadable arg. A run or a test may set an HTTP status other than 200: the server then answers
// with that status and a short body, and does nothing, as a failing backend does.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class ChatBackend implements HttpHandler {
    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<Object, Object> registrationIds = new HashMap<Object, Object>();
    private final Set<Object> paused = new HashSet<Object>();
    private final Map<Object, Map<String, Object>> gcmErrors = new HashMap<Object, Map<String, Object>>();
    private final Map<String, Object> comments = new LinkedHashMap<String, Object>();
    private volatile int status = 200;

    public ChatBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cricketApi.js";
    }

    /** GCM's answer for the device, which its next answers carry until it clears the error. */
    public synchronized void setGCMError(String device, Map<String, Object> gcmError) {
        gcmErrors.put(device, gcmError);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public synchronized Object registrationId(String device) {
        return registrationIds.get(device);
    }

    public synchronized boolean isPaused(String device) {
        return paused.contains(device);
    }

    public synchronized Map<String, Object> comments() {
        return new LinkedHashMap<String, Object>(comments);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = this.status;
        byte[] answer = status != 200 ? "unavailable".getBytes("UTF-8")
                : mapper.writeValueAsBytes(answer(form.get("method"), form.get("arg")));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    synchronized Map<String, Object> answer(String method, String arg) {
        Map<String, Object> answer = new HashMap<String, Object>();
        Map<?, ?> args = null;
        try {
            args = mapper.readValue(arg, Map.class);
        } catch (Exception e) {
            // An unreadable arg answers error true below.
        }
        boolean error = args == null || method == null;
        Object device = args == null ? null : args.get("device");
        if (!error) {
            if (method.equals("saveCricketGCMID") && args.get("id") != null) {
                registrationIds.put(device, args.get("id"));
                gcmErrors.remove(device);
                answer.put("comments", comments());
            } else if (method.equals("getRecentCricketComments")) {
                answer.put("comments", comments());
            } else if (method.equals("broadcastCricketComment")) {
                comments.put(String.valueOf(comments.size() + 1), args);
            } else if (method.equals("setCricketChatPaused")) {
                paused.add(device);
            } else if (method.equals("resumeCricketChat")) {
                paused.remove(device);
            } else if (method.equals("clearCricketGCMError")) {
                gcmErrors.remove(device);
            } else {
                error = true;
            }
        }
        answer.put("error", error);
        if (gcmErrors.containsKey(device)) {
            answer.put("gcmError", gcmErrors.get(device));
        }
        return answer;
    }
}
