// Stand-in for the monitor service's HTTP usage query (GET /adminQuery); not the real monitor service.
// It answers from the points its caller hands it (addPoint) and holds nothing else.
package com.taltevik.monitor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 监控数据查询服务
 *
 * GET /adminQuery?resourceId=..&metric=name[:sum]&startTime=秒&endTime=秒 返回该资源该指标在
 * [startTime, endTime]（含两端，按秒）内所有点之和：
 * {"requestId": "...", "metrics": [{"metric": "name", "dps": [{"v": 和}]}]}；
 * 区间内没有点时 metrics 为空数组。
 */
public class MonitorServer {

    private static final String PATH = "/adminQuery";

    /** resourceId -> metric -> points */
    private final Map<String, Map<String, List<Point>>> points = new HashMap<>();

    private HttpServer server;

    /**
     * 加一个数据点
     *
     * @param resourceId 资源id
     * @param metric     指标名，如 floatingip.outgoing.bytes
     * @param timeMillis 时间（毫秒）
     * @param value      值
     */
    public synchronized void addPoint(String resourceId, String metric, long timeMillis, BigDecimal value) {
        if (resourceId == null || metric == null || value == null) {
            throw new IllegalArgumentException("resourceId, metric and value can not be null");
        }
        points.computeIfAbsent(resourceId, k -> new HashMap<>())
                .computeIfAbsent(metric, k -> new ArrayList<>())
                .add(new Point(timeMillis, value));
    }

    /**
     * 在 127.0.0.1 上启动；port 为 0 时使用一个空闲端口
     */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    /**
     * 服务地址，如 http://127.0.0.1:12345（即 prop.monitor.data.url 的值）
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, "not found");
                return;
            }
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 405, "method not allowed");
                return;
            }
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String resourceId = params.get("resourceId");
            String metric = params.get("metric");
            if (resourceId == null || metric == null || params.get("startTime") == null
                    || params.get("endTime") == null) {
                reply(exchange, 400, "resourceId, metric, startTime and endTime are required");
                return;
            }
            long startTime;
            long endTime;
            try {
                startTime = Long.parseLong(params.get("startTime"));
                endTime = Long.parseLong(params.get("endTime"));
            } catch (NumberFormatException e) {
                reply(exchange, 400, "startTime and endTime must be seconds");
                return;
            }
            // metric 形如 name:sum，只支持 sum
            String metricName = metric;
            String aggregator = params.get("aggrType");
            int colon = metric.indexOf(':');
            if (colon >= 0) {
                metricName = metric.substring(0, colon);
                aggregator = metric.substring(colon + 1);
            }
            if (aggregator != null && !"sum".equals(aggregator)) {
                reply(exchange, 400, "unsupported aggregator: " + aggregator);
                return;
            }
            reply(exchange, 200, query(resourceId, metricName, startTime, endTime));
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    private synchronized String query(String resourceId, String metric, long startSeconds, long endSeconds) {
        BigDecimal sum = null;
        Map<String, List<Point>> byMetric = points.get(resourceId);
        List<Point> list = byMetric == null ? null : byMetric.get(metric);
        if (list != null) {
            for (Point p : list) {
                long seconds = Math.floorDiv(p.timeMillis, 1000L);
                if (seconds >= startSeconds && seconds <= endSeconds) {
                    sum = sum == null ? p.value : sum.add(p.value);
                }
            }
        }
        JSONArray metrics = new JSONArray();
        if (sum != null) {
            JSONObject dp = new JSONObject(true);
            dp.put("v", sum);
            JSONArray dps = new JSONArray();
            dps.add(dp);
            JSONObject m = new JSONObject(true);
            m.put("metric", metric);
            m.put("dps", dps);
            metrics.add(m);
        }
        JSONObject body = new JSONObject(true);
        body.put("requestId", UUID.randomUUID().toString());
        body.put("metrics", metrics);
        return JSON.toJSONString(body, SerializerFeature.WriteBigDecimalAsPlain);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                code == 200 ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Point {
        private final long timeMillis;
        private final BigDecimal value;

        private Point(long timeMillis, BigDecimal value) {
            this.timeMillis = timeMillis;
            this.value = value;
        }
    }
}
