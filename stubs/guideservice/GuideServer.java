// A small working replacement of the guide's web service, which can't be had here: one server on
// 127.0.0.1 for the three hosts that the app names (accounts, transports and tracking; the
// partner portal's voyages; the data host's guide files, served from a folder). Its state lives
// in memory. A new account signs in once the link of its confirmation email, which the server
// writes on its output, has been opened. Facebook can't be asked to check a token from here, so
// Facebook sign-ins are refused.
package guideservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velbevik.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuideServer {
    private static final Pattern TRANSPORT = Pattern.compile("/v1/guides/(-?\\d+)/transports(?:/(\\d+))?");

    // An account and what the service has done for it.
    public static final class Account {
        public int id;
        public String name, email, password, token;
        public int confirmationsSent, passwordResets;
        public boolean confirmed;
        public String confirmationLink;
        public final Map<Integer, JSONObject> voyages = new LinkedHashMap<>();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> transports = new LinkedHashMap<>();
    private final File files;
    private final byte[] key;
    private HttpServer server;
    private int nextId = 1;

    // files: the folder of the data host; the three key parts are those of the app's strings.
    public GuideServer(File files, String keyPart1, String keyPart2, String keyPart3) throws Exception {
        this.files = files;
        this.key = StringUtils.deriveKey(keyPart1, keyPart2, keyPart3);
    }

    /**
     * Serves stubs/guideservice/files on 127.0.0.1, on the port given (0 or none: any free one),
     * with the key parts of the app's strings.xml. Run from the project folder.
     */
    public static void main(String[] args) throws Exception {
        String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
        String[] parts = new String[3];
        for (int i = 0; i < 3; i++) {
            Matcher part = Pattern.compile("name=\"PLGRGNNDDAR_" + new String[]{"sk", "em", "ss"}[i] + "\">([^<]*)<").matcher(strings);
            parts[i] = part.find() ? part.group(1) : "";
        }
        int port = new GuideServer(new File("stubs/guideservice/files"), parts[0], parts[1], parts[2]).start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Guide service on http://127.0.0.1:" + port);
    }

    // Starts on the port (0: any free one) and returns the port.
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString());
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Matcher transport = TRANSPORT.matcher(path);
        if (path.startsWith("/v1/confirm/")) {
            Account confirming = null;
            for (Account account : accounts.values()) if (account.confirmationLink.endsWith(path)) confirming = account;
            if (confirming != null) confirming.confirmed = true;
            send(exchange, confirming == null ? 404 : 200, confirming == null ? "Unknown link" : "Account confirmed");
        } else if (path.startsWith("/v1/account/")) {
            send(exchange, 200, account(path.substring("/v1/account/".length()), new JSONObject(body)).toString());
        } else if (transport.matches()) {
            Account account = byToken(exchange.getRequestHeaders().getFirst("Authorization"), "Basic ");
            if (account == null) send(exchange, 401, "{}");
            else transport(exchange, account, method, Integer.parseInt(transport.group(1)), transport.group(2), body);
        } else if (path.equals("/v1/guides/-1/tracking")) {
            Account account = byToken(exchange.getRequestHeaders().getFirst("Authorization"), "Basic ");
            if (account == null) send(exchange, 401, "{}");
            else send(exchange, 200, new JSONObject().put("user_id", account.id).put("voyages", new JSONArray(account.voyages.keySet())).toString());
        } else if (path.equals("/get_user_voyages_with_transport") || path.equals("/get_voyage")) {
            JSONObject request = new JSONObject(decrypt(body));
            Account account = byToken(request.optString("authentication_token"), null);
            if (account == null) send(exchange, 401, "{}");
            else if (path.equals("/get_voyage")) {
                JSONObject voyage = account.voyages.get(request.getInt("voyage_id"));
                if (voyage == null) send(exchange, 404, "{}");
                else send(exchange, 200, withTransports(voyage).toString());
            } else {
                JSONArray voyages = new JSONArray();
                for (JSONObject voyage : account.voyages.values()) voyages.put(withTransports(voyage));
                send(exchange, 200, new JSONObject().put("voyages", voyages).put("group_info", new JSONArray().put(groupInfo())).toString());
            }
        } else {
            File file = new File(files, path);
            if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
            else send(exchange, 404, "Not found");
        }
    }

    private JSONObject account(String action, JSONObject request) throws Exception {
        Account account = accounts.get(request.optString("email"));
        switch (action) {
            case "register":
                if (account != null) return code(205);
                account = new Account();
                account.id = nextId++;
                account.name = request.optString("name");
                account.email = request.optString("email");
                account.password = request.optString("password");
                // Each account starts with a main voyage to the sample guide's island.
                int voyageId = 1000 + account.id;
                account.voyages.put(voyageId, new JSONObject().put("id", voyageId).put("name", "Corsica").put("group_id", 1).put("is_main", true));
                accounts.put(account.email, account);
                account.confirmationLink = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/confirm/" + UUID.randomUUID();
                sendConfirmation(account);
                return code(200);
            case "login":
                if (account == null) return code(201);
                if (!account.password.equals(request.optString("password"))) return code(203);
                if (!account.confirmed) return code(202);
                account.token = UUID.randomUUID().toString();
                return code(200).put("token", account.token).put("id", account.id).put("name", account.name)
                        .put("email", account.email).put("picture_url", "");
            case "resend_confirmation":
                if (account == null) return code(201);
                account.confirmationsSent++;
                sendConfirmation(account);
                return code(200);
            case "password_reset":
                if (account == null) return code(201);
                account.passwordResets++;
                return code(200);
            default:
                return code(401);
        }
    }

    // The confirmation email: its link, written on the output.
    private static void sendConfirmation(Account account) {
        System.out.println("Confirm " + account.email + ": " + account.confirmationLink);
    }

    private void transport(HttpExchange exchange, Account account, String method, int voyageId, String id, String body) throws Exception {
        if (method.equals("POST")) {
            JSONObject created = new JSONObject(body);
            created.put("id", nextId++);
            if (!created.has("voyage_id")) created.put("voyage_id", account.voyages.keySet().iterator().next());
            transports.put(created.getInt("id"), created);
            send(exchange, 201, created.toString());
            return;
        }
        JSONObject existing = id == null ? null : transports.get(Integer.parseInt(id));
        if (existing == null || existing.getInt("voyage_id") != voyageId) {
            send(exchange, 404, "{}");
        } else if (method.equals("PUT")) {
            JSONObject changes = new JSONObject(body);
            for (java.util.Iterator<String> names = changes.keys(); names.hasNext(); ) {
                String name = names.next();
                if (!name.equals("id")) existing.put(name, changes.get(name));
            }
            send(exchange, 200, existing.toString());
        } else if (method.equals("DELETE")) {
            transports.remove(existing.getInt("id"));
            send(exchange, 200, "{}");
        } else {
            send(exchange, 405, "{}");
        }
    }

    private JSONObject withTransports(JSONObject voyage) throws Exception {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject transport : transports.values()) if (transport.getInt("voyage_id") == voyage.getInt("id")) own.add(transport);
        return new JSONObject(voyage.toString()).put("transports", new JSONArray(own));
    }

    // The travel agency of the sample voyages.
    private static JSONObject groupInfo() throws Exception {
        return new JSONObject().put("group_id", 1).put("id", 1).put("name", "Island Travel").put("phone", "+33 4 95 00 00 00")
                .put("email", "contact@travel.example").put("city", "Ajaccio").put("country", "France").put("language_code", "en");
    }

    // The account of the token, sent as is (prefix null) or Base64-encoded after the prefix.
    private Account byToken(String value, String prefix) {
        if (value == null) return null;
        String token = value;
        if (prefix != null) {
            if (!value.startsWith(prefix)) return null;
            try {
                token = new String(Base64.getDecoder().decode(value.substring(prefix.length())), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        for (Account account : accounts.values()) if (token.equals(account.token)) return account;
        return null;
    }

    private String decrypt(String body) throws Exception {
        byte[] message = Base64.getDecoder().decode(body.trim());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(message, 16)));
        return new String(cipher.doFinal(message, 16, message.length - 16), StandardCharsets.UTF_8);
    }

    private static JSONObject code(int code) throws Exception {
        return new JSONObject().put("code", code);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
