/*
 * Exercises HttpClientService against a JDK HttpServer on a loopback port, started before each
 * test and stopped after it. The /echo handler folds the request's method, decoded query, bare
 * content type and body into one "|"-separated string, so each assertion checks what the client
 * actually sent. /missing always answers 404. The second test also stops the server mid-test,
 * showing that a failed connection comes back as null rather than as an exception, as does a
 * string that is not a URL.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.taltevik.billing.fs.HttpResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 对其他服务的 HTTP 调用
 */
class HttpClientServiceTest extends BillingTestBase {

    @Autowired
    private HttpClientService httpClientService;

    private HttpServer server;

    private String base;

    /** /echo answers 200 with what it got: method, decoded query, content type and body; /missing answers 404 */
    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // the port actually bound is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // A request without a query prints as "null", and any charset parameter is cut from
            // the content type, so a post without a query reads "POST|null|..." and a JSON post
            // reads just "application/json".
            answer(exchange, 200, exchange.getRequestMethod() + "|" + exchange.getRequestURI().getQuery() + "|"
                    + (type == null ? "" : type.split(";")[0]) + "|" + body);
        });
        server.createContext("/missing", exchange -> answer(exchange, 404, "no such thing"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Sending the exact byte length gives a fixed-length response; closing the body stream
        // below then ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private static Map<String, String> params() {
        // LinkedHashMap keeps insertion order, so the encoded parameters always read pin before
        // name.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pin", "u1");
        params.put("name", "余额");
        return params;
    }

    private static void assertResult(int code, String data, HttpResult result) {
        assertEquals(code, result.getCode());
        assertEquals(data, result.getData());
    }

    @Test
    void requestsReachTheServerAndItsAnswerComesBack() {
        assertResult(200, "GET|a=1&b=2||", httpClientService.doGet(base + "/echo?a=1&b=2"));
        assertResult(200, "GET|pin=u1&name=余额||", httpClientService.doGet(base + "/echo", params()));
        // the query is sent as it was encoded: a space stays a plus
        assertResult(200, "GET|q=a+b||", httpClientService.doGet(base + "/echo", Collections.singletonMap("q", "a b")));
        // getQuery hands the handler a decoded query, but the body is echoed raw, so the form body
        // shows the name's UTF-8 bytes percent-encoded.
        assertResult(200, "POST|null|application/x-www-form-urlencoded|pin=u1&name=%E4%BD%99%E9%A2%9D",
                httpClientService.doPost(base + "/echo", params()));
        // With no parameters the post carries no content type and an empty body.
        assertResult(200, "POST|null||", httpClientService.doPost(base + "/echo"));
        HttpResult json = httpClientService.doPostJson(base + "/echo?x=1", "{\"pin\":\"余额\"}");
        assertResult(200, "POST|x=1|application/json|{\"pin\":\"余额\"}", json);
        assertEquals("OK", json.getCodeMessage());
    }

    @Test
    void otherAnswersAndFailedConnectionsAreAnsweredAsTheCodeSays() {
        // doGet keeps the body of a 200 answer only; the posts keep any body
        assertResult(404, null, httpClientService.doGet(base + "/missing"));
        assertResult(404, null, httpClientService.doGet(base + "/missing", params()));
        assertResult(404, "no such thing", httpClientService.doPost(base + "/missing", params()));
        assertResult(404, "no such thing", httpClientService.doPost(base + "/missing"));
        assertResult(404, "no such thing", httpClientService.doPostJson(base + "/missing", "{}"));

        // From here on nothing listens on the port, so each call fails to connect.
        server.stop(0);
        assertNull(httpClientService.doGet(base + "/echo"));
        assertNull(httpClientService.doGet(base + "/echo", params()));
        assertNull(httpClientService.doPost(base + "/echo", params()));
        assertNull(httpClientService.doPost(base + "/echo"));
        assertNull(httpClientService.doPostJson(base + "/echo", "{}"));
        assertNull(httpClientService.doGet("not a url"));
    }
}
