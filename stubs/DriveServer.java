/*
 * Stand-in for the YFK drive server, which these machines lack. It answers every call of
 * ../shared/API.md for real: HTTPS on port 443 with stubs/drive.p12, a folder of this machine as the
 * drive, the accounts given at its start, sessions and upload sessions in memory. Tests start it
 * in-process; alone, from the project's root (org.json comes from the android-all jar):
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *     stubs/DriveServer.java <folder> <name:password>...
 */
package stubs;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveServer {
    /** The one context that every call goes through. */
    public final HttpContext context;
    private final HttpsServer server;
    private final Path root;
    /** name -> {password, user id} */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** session token -> user */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** An error answer: the status and the JSON body {"error": message, ...}. */
    private static final class Failure extends Exception {
        final int status;
        final JSONObject body;

        Failure(int status, String message) throws Exception {
            super(message);
            this.status = status;
            body = new JSONObject().put("error", message);
        }

        Failure with(String key, Object value) throws Exception {
            body.put(key, value);
            return this;
        }
    }

    private static final class Upload {
        final String id = UUID.randomUUID().toString(), path, sha256;
        final long size;
        final Path data;
        String version;
        long offset;
        boolean done;

        Upload(JSONObject start) throws Exception {
            path = start.getString("path"); sha256 = start.getString("sha256");
            size = start.getLong("size"); version = start.getString("version");
            data = Files.createTempFile("yfk-upload-", ".part");
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("path", path).put("size", size)
                .put("sha256", sha256).put("offset", offset).put("state", done ? "done" : "uploading");
        }
    }

    public DriveServer(Path root, String... accounts) throws Exception {
        this.root = root;
        for (int i = 0; i < accounts.length; i++) {
            String[] account = accounts[i].split(":", 2);
            this.accounts.put(account[0], new String[]{account[1], "u" + (i + 1)});
        }
        char[] secret = "yfk-stub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("stubs/drive.p12"))) {
            keys.load(input, secret);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        context = server.createContext("/_drive_api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new DriveServer(Path.of(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("YFK drive stand-in: https://drive.example/_drive_api/ serving " + args[0]);
    }

    private void handle(HttpExchange x) {
        try {
            String action = x.getRequestURI().getPath().substring("/_drive_api/".length());
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            if (action.equals("login")) {
                login(x);
                return;
            }
            JSONObject user = sessions.get(cookie(x));
            if (user == null) throw new Failure(401, "登录已失效，请重新登录");
            switch (action) {
                case "me": send(x, 200, user); break;
                case "health":
                    send(x, 200, new JSONObject().put("capabilities", new JSONArray().put("resumable-upload-v1")));
                    break;
                case "stat": stat(x, query.get("path")); break;
                case "download-list": list(x, query.get("path")); break;
                case "download": download(x, query.get("path")); break;
                case "upload-start": start(x, body(x)); break;
                case "upload-status": send(x, 200, upload(query.get("id")).json()); break;
                case "upload-chunk": chunk(x, upload(query.get("id")), Long.parseLong(query.get("offset"))); break;
                case "upload-reconfirm": reconfirm(x, body(x)); break;
                case "upload-finish": finish(x, upload(body(x).getString("id"))); break;
                default: throw new Failure(404, "未知接口");
            }
        } catch (Failure failure) {
            send(x, failure.status, failure.body);
        } catch (Exception failure) {
            try {
                send(x, 500, new JSONObject().put("error", "服务器错误：" + failure));
            } catch (Exception ignored) {
            }
        } finally {
            x.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) out.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String cookie(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String pair : header.split(";"))
                if (pair.trim().startsWith("yfk_session=")) return pair.trim().substring(12);
        return "";
    }

    private static JSONObject body(HttpExchange x) throws Exception {
        return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Sends a JSON answer, unless the answer's headers already went out. */
    private static void send(HttpExchange x, int status, JSONObject body) {
        if (x.getResponseCode() != -1) return;
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(status, bytes.length);
            x.getResponseBody().write(bytes);
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private void login(HttpExchange x) throws Exception {
        JSONObject body = body(x);
        String name = body.optString("name");
        String[] account = accounts.get(name);
        if (account == null || !account[0].equals(body.optString("password")))
            throw new Failure(401, "用户名或密码错误");
        byte[] token = new byte[24];
        random.nextBytes(token);
        String session = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        JSONObject user = new JSONObject().put("id", account[1]).put("name", name);
        sessions.put(session, user);
        x.getResponseHeaders().add("Set-Cookie", "yfk_session=" + session + "; Path=/; HttpOnly");
        send(x, 200, new JSONObject().put("user", user));
    }

    /** The drive file of a path: "/" or "/"-joined names. */
    private Path file(String path) throws Exception {
        if (path == null || !path.startsWith("/")) throw new Failure(400, "路径无效");
        Path file = root;
        if (!path.equals("/")) for (String name : path.substring(1).split("/", -1)) {
            if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("\\")
                    || name.chars().anyMatch(Character::isISOControl)) throw new Failure(400, "路径无效");
            file = file.resolve(name);
        }
        return file;
    }

    /** The file's content hash, which changes with its content; "missing" when it is absent. */
    private static String version(Path file) throws Exception {
        if (!Files.exists(file)) return "missing";
        if (Files.isDirectory(file)) return "directory";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return "\"" + HexFormat.of().formatHex(digest.digest()) + "\"";
    }

    private static JSONObject entry(String path, Path file) throws Exception {
        boolean directory = Files.isDirectory(file);
        return new JSONObject().put("path", path).put("name", path.substring(path.lastIndexOf('/') + 1))
            .put("directory", directory).put("can_read", Files.isReadable(file))
            .put("size", directory ? 0 : Files.size(file));
    }

    private void stat(HttpExchange x, String path) throws Exception {
        Path file = file(path);
        JSONObject answer = new JSONObject();
        if (Files.exists(file)) answer.put("entry", entry(path, file)).put("version", version(file));
        send(x, 200, answer);
    }

    private void list(HttpExchange x, String path) throws Exception {
        Path folder = file(path);
        if (!Files.exists(folder)) throw new Failure(404, "文件夹不存在");
        if (!Files.isDirectory(folder)) throw new Failure(400, "不是文件夹");
        JSONArray items = new JSONArray();
        List<Path> children;
        try (Stream<Path> listed = Files.list(folder)) {
            children = listed.sorted().collect(Collectors.toList());
        }
        for (Path child : children)
            items.put(entry((path.equals("/") ? "" : path) + "/" + child.getFileName(), child));
        send(x, 200, new JSONObject().put("items", items));
    }

    private void download(HttpExchange x, String path) throws Exception {
        Path file = file(path);
        if (!Files.exists(file)) throw new Failure(404, "文件不存在");
        if (Files.isDirectory(file)) throw new Failure(400, "不是文件");
        String version = version(file), match = x.getRequestHeaders().getFirst("If-Match");
        if (match != null && !match.equals(version)) throw new Failure(412, "文件已变化");
        long size = Files.size(file), start = 0;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher bytes = Pattern.compile("bytes=(\\d+)-").matcher(range);
            if (!bytes.matches() || (start = Long.parseLong(bytes.group(1))) >= size)
                throw new Failure(416, "请求范围无效");
            x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        x.getResponseHeaders().set("ETag", version);
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        int status = range == null ? 200 : 206;
        long length = size - start;
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", Long.toString(length));
            x.sendResponseHeaders(status, -1);
            return;
        }
        x.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (InputStream input = Files.newInputStream(file); OutputStream output = x.getResponseBody()) {
            input.skipNBytes(start);
            input.transferTo(output);
        }
    }

    private Upload upload(String id) throws Exception {
        Upload upload = id == null ? null : uploads.get(id);
        if (upload == null) throw new Failure(404, "上传任务不存在");
        return upload;
    }

    private void start(HttpExchange x, JSONObject body) throws Exception {
        String path = body.getString("path");
        Path target = file(path);
        if (path.equals("/") || !Files.isDirectory(target.getParent())) throw new Failure(404, "上级文件夹不存在");
        String current = version(target);
        if (!current.equals(body.getString("version")) || Files.isDirectory(target)
                || (!current.equals("missing") && !body.optBoolean("overwrite")))
            throw new Failure(409, "目标已存在或已变化").with("version", current);
        if (body.getLong("size") < 0) throw new Failure(400, "文件大小无效");
        Upload upload = new Upload(body);
        uploads.put(upload.id, upload);
        send(x, 200, upload.json());
    }

    private void chunk(HttpExchange x, Upload upload, long offset) throws Exception {
        byte[] bytes = x.getRequestBody().readAllBytes();
        synchronized (upload) {
            if (offset != upload.offset) throw new Failure(409, "上传偏移不一致").with("offset", upload.offset);
            if (upload.done || offset + bytes.length > upload.size) throw new Failure(400, "上传内容超过文件大小");
            try (FileChannel output = FileChannel.open(upload.data, StandardOpenOption.WRITE)) {
                output.position(offset);
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) output.write(buffer);
            }
            upload.offset += bytes.length;
            send(x, 200, new JSONObject().put("offset", upload.offset));
        }
    }

    private void reconfirm(HttpExchange x, JSONObject body) throws Exception {
        Upload upload = upload(body.getString("id"));
        synchronized (upload) {
            String current = version(file(upload.path));
            if (!current.equals(body.getString("version")))
                throw new Failure(409, "目标文件已变化").with("version", current);
            upload.version = current;
            send(x, 200, upload.json());
        }
    }

    private void finish(HttpExchange x, Upload upload) throws Exception {
        synchronized (upload) {
            if (!upload.done) {
                if (upload.offset != upload.size) throw new Failure(400, "上传尚未完成");
                if (!version(upload.data).equals("\"" + upload.sha256 + "\""))
                    throw new Failure(400, "文件校验失败");
                Path target = file(upload.path);
                String current = version(target);
                if (!current.equals(upload.version))
                    throw new Failure(409, "目标文件已变化").with("version", current);
                Files.move(upload.data, target, StandardCopyOption.REPLACE_EXISTING);
                upload.done = true;
            }
            send(x, 200, new JSONObject().put("state", "done"));
        }
    }
}
