/*
 * Stand-in for the school's server, a small working replacement on the JDK's HTTP server: QR
 * sign-in, third-party sign-in, file uploads and video progress, each stored here and answered from
 * what is stored. start() listens on this machine and points the JVM's HTTP(S) proxy settings at
 * it, so the app's URLs stay as written and no call leaves the machine.
 *
 *   GET  /app//{any}                           school sign-in: activeId, qrCodeTime, the session cookie
 *   POST {any}/thirdScan                       third-party sign-in: multipart pc, yhbId
 *   POST {any}/upload                          multipart file -> {"data":{"fileName","filePath"}}
 *   POST {any}/fileUpload                      multipart file -> the stored path as the body
 *   POST /app/zxyd/saveOrUpdateSpbfxxjd,
 *        /app/studentSpace/saveOrUpdateKcspbfjd (spbfscbId), /api/dbgl/saveOrUpdateDbspjl (dbspjlbId):
 *                                              a progress record, made on an empty id, updated on a known one
 */
package schoolserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchoolServer {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** session cookie (name=value) -> user */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** activity id -> its name */
    public final Map<String, String> activities = new ConcurrentHashMap<>();
    /** activeId/user -> qrCodeTime of the sign-in */
    public final Map<String, String> signIns = new ConcurrentHashMap<>();
    /** pc/yhbId -> session user, or "" without a session */
    public final Map<String, String> thirdSignIns = new ConcurrentHashMap<>();
    /** stored path -> the uploaded bytes */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** progress path -> record id -> the last body posted for it */
    public final Map<String, Map<Integer, JSONObject>> progress = new ConcurrentHashMap<>();

    private final AtomicInteger mIds = new AtomicInteger();
    private HttpServer mServer;

    public static SchoolServer start() throws IOException {
        SchoolServer school = new SchoolServer();
        school.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        school.mServer.createContext("/", school::handle);
        school.mServer.start();
        String port = String.valueOf(school.mServer.getAddress().getPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        return school;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Signs the user in as the web app does; returns the session cookie. */
    public String login(String user) {
        String cookie = "SESSION=" + UUID.randomUUID();
        sessions.put(cookie, user);
        return cookie;
    }

    public void addActivity(String activeId, String name) {
        activities.put(activeId, name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String user = session(exchange.getRequestHeaders().getFirst("Cookie"));
            if (path.startsWith("/app//")) {
                answer = signIn(query(uri.getRawQuery()), user);
            } else if (path.endsWith("/thirdScan")) {
                answer = thirdSignIn(multipart(exchange, body), user);
            } else if (path.endsWith("/upload") || path.endsWith("/fileUpload")) {
                String[] file = multipart(exchange, body).get("file");
                String stored = "/files/" + mIds.incrementAndGet() + "/" + file[0];
                files.put(stored, file[1].getBytes(StandardCharsets.ISO_8859_1));
                JSONObject data = new JSONObject();
                data.put("fileName", file[0]);
                data.put("filePath", stored);
                answer = path.endsWith("/fileUpload") ? stored : wrap(data);
            } else if (path.endsWith("/saveOrUpdateSpbfxxjd") || path.endsWith("/saveOrUpdateKcspbfjd")) {
                answer = saveProgress(path, "spbfscbId", JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.endsWith("/saveOrUpdateDbspjl")) {
                answer = saveProgress(path, "dbspjlbId", JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
            } else {
                status = 404;
                answer = "no such page: " + path;
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "bad request: " + e;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String signIn(Map<String, String> query, String user) {
        JSONObject answer = new JSONObject();
        String activeId = query.get("activeId");
        if (user == null) {
            answer.put("code", 401);
            answer.put("msg", "登录已过期，请重新登录");
        } else if (activeId == null || !activities.containsKey(activeId)) {
            answer.put("code", 404);
            answer.put("msg", "签到活动不存在");
        } else if (signIns.putIfAbsent(activeId + "/" + user, String.valueOf(query.get("qrCodeTime"))) != null) {
            answer.put("code", 409);
            answer.put("msg", "已签到，请勿重复签到");
        } else {
            answer.put("code", 200);
            answer.put("msg", "签到成功");
        }
        return answer.toJSONString();
    }

    private String thirdSignIn(Map<String, String[]> parts, String user) {
        JSONObject data = new JSONObject();
        String pc = parts.containsKey("pc") ? parts.get("pc")[1] : "";
        String yhbId = parts.containsKey("yhbId") ? parts.get("yhbId")[1] : "";
        if (pc.isEmpty() || yhbId.isEmpty()) {
            data.put("zt", "0");
            data.put("msg", "缺少批次或用户");
        } else if (thirdSignIns.putIfAbsent(pc + "/" + yhbId, user == null ? "" : user) != null) {
            data.put("zt", "0");
            data.put("msg", "已签到，请勿重复签到");
        } else {
            data.put("zt", "1");
            data.put("msg", "签到成功");
        }
        return wrap(data);
    }

    private String saveProgress(String path, String idKey, JSONObject record) {
        Map<Integer, JSONObject> records = progress.computeIfAbsent(path, key -> new ConcurrentHashMap<>());
        String id = record.getString(idKey);
        JSONObject data = new JSONObject();
        boolean create = id == null || id.isEmpty();
        int recordId = create ? mIds.incrementAndGet() : Integer.parseInt(id);
        if (create || records.containsKey(recordId)) {
            records.put(recordId, record);
            data.put("zt", "1");
            data.put(idKey, recordId);
        } else {
            data.put("zt", "0");
            data.put("msg", "记录不存在");
        }
        return wrap(data);
    }

    private static String wrap(JSONObject data) {
        JSONObject answer = new JSONObject();
        answer.put("data", data);
        return answer.toJSONString();
    }

    private String session(String cookieHeader) {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                if (sessions.containsKey(cookie.trim())) return sessions.get(cookie.trim());
            }
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** name -> {file name or null, value}; the value keeps its bytes as ISO-8859-1, text parts are decoded. */
    private static Map<String, String[]> multipart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            Matcher fileName = FILE_NAME.matcher(part.substring(0, split));
            String value = part.substring(split + 4, part.length() - 2);
            parts.put(name.group(1), fileName.find()
                    ? new String[]{new String(fileName.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), value}
                    : new String[]{null, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)});
        }
        return parts;
    }
}
