/*
 * Stand-in for the callsign server and the content-update host, which can't be had here: a small
 * working server on 127.0.0.1:18642 (stubs/res points the app at it). It answers from the data
 * files in stubs/server/data: users.tsv (user, password, own call, and
 * an optional Message and Command), callsigns.tsv (one record a line under a header of field
 * names), and the update archive, zipped on request from the bundled assets plus data/content.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves two paths from one static server, which start creates once and stop clears. For /xml, the
 * query's mode picks the reply: mode 1 checks the user and password against users.tsv and issues a
 * random key into a set kept for the process, and mode 2 looks up a callsign only when its s
 * parameter is such a key. Each reply is a Session section, then, for a record found, its Callsign
 * fields and, where filled, Member and Awards sections. /update.zip zips the files of both
 * directories in memory and sends the archive whole.
 */
public final class StubServer {
    public static final int PORT = 18642;
    private static final File DATA = new File("stubs/server/data");
    private static final String[] CALL_FIELDS = {"call", "xref", "fname", "name", "longname", "addr1",
            "addr2", "state", "zip", "country", "shortQTH", "lat", "lon", "grid", "county", "dxcc", "class",
            "codes", "efdate", "expdate", "email", "image", "user"};
    private static final Set<String> keys = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/xml", StubServer::answerXml);
        server.createContext("/update.zip", StubServer::answerZip);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void answerXml(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QRZDatabase>\n");
        String mode = query.getOrDefault("mode", "");
        Map<String, String> session = new HashMap<>();
        Map<String, String> record = null;
        if (mode.equals("1")) {
            String[] user = find("users.tsv", 0, query.get("username"));
            if (user != null && user[1].equals(query.get("password"))) {
                String key = UUID.randomUUID().toString().replace("-", "");
                keys.add(key);
                session.put("Key", key);
                session.put("status", "OK");
                record = callsign(user[2]);
                if (number(query.get("ver")) < number(contentVersion())) session.put("Update", "1");
                if (user.length > 3 && !user[3].isEmpty()) session.put("Message", user[3]);
                if (user.length > 4 && !user[4].isEmpty()) session.put("Command", user[4]);
            } else {
                session.put("status", "see-error");
                session.put("Error", "Username/password incorrect");
            }
        } else if (mode.equals("2") && keys.contains(query.get("s"))) {
            session.put("Key", query.get("s"));
            session.put("status", "OK");
            record = callsign(query.getOrDefault("callsign", ""));
            if (record == null) session.put("Error", "Not found: " + query.getOrDefault("callsign", "").toUpperCase());
        } else {
            session.put("status", "see-error");
            session.put("Error", mode.equals("2") ? "Session Timeout" : "Unknown mode");
        }
        session.put("mode", mode);
        section(xml, "Session", session, session.keySet().toArray(new String[0]));
        if (record != null) {
            section(xml, "Callsign", record, CALL_FIELDS);
            if (!record.get("secondary_group_ids").isEmpty() || !record.get("custom_title").isEmpty())
                section(xml, "Member", record, new String[]{"secondary_group_ids", "custom_title"});
            if (!record.get("awards").isEmpty()) {
                xml.append("<Awards>\n");
                for (String award : record.get("awards").split(";")) {
                    String[] a = award.split("\\|", -1);
                    Map<String, String> fields = new HashMap<>();
                    fields.put("awardid", a[0]);
                    fields.put("name", a[1]);
                    fields.put("granted", a[2]);
                    section(xml, "award", fields, new String[]{"awardid", "name", "granted"});
                }
                xml.append("</Awards>\n");
            }
        }
        xml.append("</QRZDatabase>\n");
        send(exchange, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The update archive: the bundled templates and images, and data/content (VERSION). */
    private static void answerZip(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File dir : new File[]{new File("src/main/assets"), new File(DATA, "content")}) {
                for (File file : dir.listFiles()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        }
        send(exchange, "application/zip", bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void section(StringBuilder xml, String name, Map<String, String> fields, String[] order) {
        xml.append('<').append(name).append(">\n");
        for (String field : order) {
            xml.append('<').append(field).append('>').append(escape(fields.get(field)))
                    .append("</").append(field).append(">\n");
        }
        xml.append("</").append(name).append(">\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A record, found by its call or by the other call in its xref column, case-insensitive; null
     * when there is none. The answer's xref is that other call when it was what was asked for.
     */
    private static Map<String, String> callsign(String call) throws IOException {
        List<String> lines = Files.readAllLines(new File(DATA, "callsigns.tsv").toPath());
        String[] header = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t", -1);
            if (values[0].equalsIgnoreCase(call) || values[1].equalsIgnoreCase(call)) {
                Map<String, String> record = new HashMap<>();
                for (int i = 0; i < header.length; i++) record.put(header[i], values[i]);
                if (values[0].equalsIgnoreCase(call)) record.put("xref", "");
                return record;
            }
        }
        return null;
    }

    private static String[] find(String file, int column, String value) throws IOException {
        for (String line : Files.readAllLines(new File(DATA, file).toPath())) {
            String[] values = line.split("\t", -1);
            if (values[column].equals(value)) return values;
        }
        return null;
    }

    private static String contentVersion() throws IOException {
        return new String(Files.readAllBytes(new File(DATA, "content/VERSION").toPath()), StandardCharsets.UTF_8).trim();
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
