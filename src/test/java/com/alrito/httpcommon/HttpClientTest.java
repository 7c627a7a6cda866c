/*
 * Integration tests for DefaultHttpClient and three provider-specific clients, run against one JDK
 * HttpServer shared by the whole class. The answer handler routes by path. For /echo it reports
 * the method, raw query, Content-Type, X-Token and body it received, so each test can check
 * exactly what a client sent. Tests build requests either as flat HttpRequest objects or through
 * the map-based convenience methods, then compare the parsed reply, the thrown message or the
 * logged output with what the client should have produced.
 */
package com.alrito.httpcommon;

import com.alrito.common.flatobjects.http.HttpRequest;
import com.alrito.common.flatobjects.http.NameValue;
import com.alrito.httpcommon.oauth.HttpMethod;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the clients against a server on 127.0.0.1. /echo answers with what it received, /list with
 * a JSON array, /empty with no body, and /status/CODE with that status and a JSON error (an HTML
 * page when the query is "html").
 */
class HttpClientTest {
    /**
     * Static and shared by all tests; set up once in startServer and stopped in stopServer.
     */
    private static HttpServer server;
    private static String url;
    private final DefaultHttpClient client = new DefaultHttpClient();

    /**
     * Public fields let the typed calls bind the echo JSON. Those tests expect the extra
     * contentType and token keys to be skipped rather than to fail.
     */
    public static class Echo {
        public String method;
        public String query;
        public String body;
    }

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpClientTest::answer);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // getRawQuery gives null when there is no query, so echo reports null; the form tests rely
        // on this.
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String type = "application/json";
        String reply;
        if (path.equals("/echo")) {
            Map<String, Object> echo = new LinkedHashMap<>();
            echo.put("method", exchange.getRequestMethod());
            echo.put("query", query);
            echo.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            echo.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            // Decodes the body as UTF-8 so tests compare the exact text the client sent.
            echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = new ObjectMapper().writeValueAsString(echo);
        } else if (path.equals("/list")) {
            reply = "[{\"a\":1},{\"a\":2}]";
        } else if (path.equals("/empty")) {
            reply = "";
        } else {
            // Every other path is read as /status/CODE; a path without a number after that prefix
            // throws NumberFormatException inside the handler.
            status = Integer.parseInt(path.substring("/status/".length()));
            // The query "html" switches to an HTML page, so tests can check that tags are stripped
            // from HTML error messages.
            if ("html".equals(query)) {
                type = "text/html; charset=UTF-8";
                reply = "<html><body><p>Page <b>missing</b></p></body></html>";
            } else {
                // The JSON error carries an HTML fragment inside a string value, so tests can
                // check that JSON errors are kept verbatim, tags included.
                reply = "{\"error\":\"failed " + status + "\",\"html\":\"<b>bold</b>\"}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of 0 selects chunked transfer, so replies of any size work, and /empty sends no
        // bytes.
        exchange.sendResponseHeaders(status, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<?, ?> parse(String json) throws IOException {
        return new ObjectMapper().readValue(json, Map.class);
    }

    /**
     * Only the URL is set, so the method stays at the POST default unless a test changes it.
     */
    private HttpRequest request(String path) {
        HttpRequest request = new HttpRequest();
        request.setUrl(url + path);
        return request;
    }

    @Test
    void sendsFlatRequestAsJsonQueryOrForm() throws Exception {
        HttpRequest json = request("/echo");
        json.addHeader("X-Token", "secret");
        json.addBodyPart("zeta", "abc123");
        json.addBodyPart("amount", 4);
        json.addBodyPart("amount", 5);
        // The duplicate amount part keeps only its last value, 5. Keys come out sorted, so amount
        // precedes zeta although it was added later, and the content type defaults to
        // application/json.
        Map<?, ?> echo = parse(client.send(json));
        assertEquals("POST", echo.get("method"));
        assertEquals("secret", echo.get("token"));
        assertEquals("application/json", echo.get("contentType"));
        assertEquals("{\"amount\":5,\"zeta\":\"abc123\"}", echo.get("body"));

        HttpRequest raw = request("/echo");
        // Lower-case "put" goes out as PUT; with an explicit body, the parameters go to the query
        // string.
        raw.setMethod("put");
        raw.setBody("plain text");
        raw.setParameters(List.of(new NameValue("page", 2)));
        echo = parse(client.send(raw));
        assertEquals("PUT", echo.get("method"));
        assertEquals("page=2", echo.get("query"));
        assertEquals("plain text", echo.get("body"));

        HttpRequest form = request("/echo");
        // The form content type moves the parameters into a URL-encoded body, where the space in
        // "a b" becomes '+', and leaves the query empty.
        form.setContentType("application/x-www-form-urlencoded");
        form.setParameters(List.of(new NameValue("name", "a b"), new NameValue("id", 7)));
        echo = parse(client.send(form));
        assertNull(echo.get("query"));
        assertEquals("name=a+b&id=7", echo.get("body"));

        HttpRequest empty = request("/echo");
        // This marker body is expected to send an empty body, while the parameters still go to the
        // query.
        empty.setBody("@@#empty#@@");
        empty.setParameters(List.of(new NameValue("q", "x")));
        echo = parse(client.send(empty));
        assertEquals("q=x", echo.get("query"));
        assertEquals("", echo.get("body"));
    }

    @Test
    void sendThrowsOnErrorStatusAndDetailedResponseReturnsIt() throws Exception {
        // send throws, and the message carries both the status and the server's error body.
        RuntimeException e = assertThrows(RuntimeException.class, () -> client.send(request("/status/503")));
        assertTrue(e.getMessage().contains("Status 503"), e.getMessage());
        assertTrue(e.getMessage().contains("failed 503"), e.getMessage());

        // Instead of throwing, the detailed call reports the failure: the raw error body goes in
        // getError and getResponse stays null.
        DefaultHttpClient.HttpSendResponse failure = client.sendAndGetDetailedResponse(request("/status/404"), false);
        assertTrue(failure.isFailure());
        assertEquals(404, failure.getStatus());
        assertTrue(failure.getError().startsWith("{\"error\":\"failed 404\""), failure.getError());
        assertNull(failure.getResponse());

        DefaultHttpClient.HttpSendResponse success = client.sendAndGetDetailedResponse(request("/list"), false);
        assertFalse(success.isFailure());
        assertEquals(200, success.getStatus());
        assertEquals("[{\"a\":1},{\"a\":2}]", success.getResponse());
    }

    @Test
    void getsMapsTypedObjectsAndLists() {
        // The header map and the query map are separate arguments, and the result is the reply
        // parsed as a map.
        Map<String, Object> echo = client.get(url + "/echo", Map.of("X-Token", "t1"), Map.of("id", "9"));
        assertEquals("GET", echo.get("method"));
        assertEquals("t1", echo.get("token"));
        assertEquals("id=9", echo.get("query"));

        Echo typed = client.get(url + "/echo", Map.of(), Map.of("id", "3"), Echo.class);
        assertEquals("id=3", typed.query);

        // getAll parses a JSON array into maps; the numbers come back as Integer, so they equal
        // List.of(1, 2).
        List<Map<String, Object>> list = client.getAll(url + "/list", Map.of());
        assertEquals(List.of(1, 2), list.stream().map(m -> m.get("a")).toList());
    }

    @Test
    void sendsBodiesWithEachMethod() {
        // The third map becomes the query string and the fourth the JSON body, sent with the given
        // method.
        Map<String, Object> patched = client.send(url + "/echo", Map.of("X-Token", "p"), Map.of("v", "1"), Map.of("k", "x"), HttpMethod.PATCH);
        assertEquals("PATCH", patched.get("method"));
        assertEquals("v=1", patched.get("query"));
        assertEquals("{\"k\":\"x\"}", patched.get("body"));

        Map<String, Object> posted = client.post(url + "/echo", Map.of(), Map.of(), Map.of("k", 1));
        assertEquals("POST", posted.get("method"));
        assertEquals("{\"k\":1}", posted.get("body"));

        // A list body is serialized as a JSON array, and the reply is bound to Echo.
        Echo custom = client.postObjectAndReturnCustomType(url + "/echo", Map.of(), Map.of(), List.of("a"), Echo.class);
        assertEquals("[\"a\"]", custom.body);

        // postURLEncoded sends its map as a form body, not as a query.
        Map<String, Object> form = client.postURLEncoded(url + "/echo", Map.of(), Map.of("user", "u 1"));
        assertEquals("application/x-www-form-urlencoded", form.get("contentType"));
        assertEquals("user=u+1", form.get("body"));
        assertNull(form.get("query"));

        // put takes query parameters and a JSON body, while delete below takes query parameters
        // only.
        Map<String, Object> put = client.put(url + "/echo", Map.of("id", "4"), Map.of("k", true));
        assertEquals("PUT", put.get("method"));
        assertEquals("id=4", put.get("query"));
        assertEquals("{\"k\":true}", put.get("body"));

        Map<String, Object> deleted = client.delete(url + "/echo", Map.of("id", "5"));
        assertEquals("DELETE", deleted.get("method"));
        assertEquals("id=5", deleted.get("query"));
    }

    @Test
    void errorRepliesShowJsonVerbatimAndHtmlAsText() {
        RuntimeException json = assertThrows(RuntimeException.class, () -> client.get(url + "/status/400"));
        assertTrue(json.getMessage().contains("Status 400"), json.getMessage());
        // A JSON error body appears in the message exactly as sent, <b> tags included.
        assertTrue(json.getMessage().contains("{\"error\":\"failed 400\",\"html\":\"<b>bold</b>\"}"), json.getMessage());

        RuntimeException html = assertThrows(RuntimeException.class, () -> client.get(url + "/status/404?html"));
        // An HTML error page is reduced to its text: "Page missing" is kept and the tags are
        // removed.
        assertTrue(html.getMessage().contains("Page missing"), html.getMessage());
        assertFalse(html.getMessage().contains("<p>"), html.getMessage());
    }

    @Test
    void providersParseTheirOwnApiErrors() {
        // Each provider client returns the parsed error body as a map for the statuses tested here
        // as its API errors: 422 here, 400 and 401 for the second client, and 409 for the third.
        // Other statuses, and HTML pages, still throw.
        GeideaHttpClient geidea = new GeideaHttpClient();
        assertEquals("failed 422", geidea.get(url + "/status/422").get("error"));
        assertTrue(assertThrows(RuntimeException.class, () -> geidea.get(url + "/status/404?html")).getMessage().contains("Status 404"));
        assertThrows(RuntimeException.class, () -> geidea.get(url + "/status/500"));

        MyFatoorahHttpClient myFatoorah = new MyFatoorahHttpClient();
        assertEquals("failed 400", myFatoorah.get(url + "/status/400").get("error"));
        assertEquals("failed 401", myFatoorah.get(url + "/status/401").get("error"));
        assertThrows(RuntimeException.class, () -> myFatoorah.get(url + "/status/403"));

        TamaraHttpClient tamara = new TamaraHttpClient();
        assertEquals("failed 409", tamara.get(url + "/status/409").get("error"));
        assertThrows(RuntimeException.class, () -> tamara.get(url + "/status/500"));

        // Gives null on success and the parsed error map on failure.
        assertNull(tamara.putObjectAndReturnMapIfError(url + "/echo", Map.of(), Map.of(), Map.<String, Object>of("k", 1)));
        assertEquals("failed 422", tamara.putObjectAndReturnMapIfError(url + "/status/422", Map.of(), Map.of(), Map.<String, Object>of("k", 1)).get("error"));
    }

    @Test
    void debugSettingLogsResponseAndEmptyBodyIsEmptyMap() {
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // Same logger name that NaMaLogger uses, so the handler sees its messages.
        Logger logger = Logger.getLogger("com.alrito.common.utilities.NaMaLogger");
        logger.addHandler(handler);
        // The setting is a system property; the finally block clears it and detaches the handler
        // so later tests are not affected.
        System.setProperty("debug-http-json-response", "true");
        try {
            // An empty reply body is expected to give an empty map, not null or an exception.
            assertEquals(Map.of(), client.get(url + "/empty"));
            client.get(url + "/echo", Map.of(), Map.of("id", "1"));
            // With the setting on, the raw JSON reply is logged.
            assertTrue(logged.stream().anyMatch(line -> line.contains("\"query\":\"id=1\"")), logged.toString());
        } finally {
            System.clearProperty("debug-http-json-response");
            logger.removeHandler(handler);
        }
    }
}
