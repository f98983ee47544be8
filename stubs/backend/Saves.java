package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the backend stand-in: cloud saves. Each player's saves are kept in memory by file name;
 * an upload (a multipart/form-data POST whose file part carries the file name) stores or replaces
 * one and answers its item {id, filename, size, md5, updated_at}.
 */
class Saves {

    private static class Save {
        final String id;
        final byte[] bytes;
        final long updated;

        Save(String id, byte[] bytes, long updated) {
            this.id = id;
            this.bytes = bytes;
            this.updated = updated;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    static void register(Backend b) {
        Map<String, Map<String, Save>> saves = new ConcurrentHashMap<String, Map<String, Save>>();

        b.route("GET", "/game_saves", c -> {
            Map<String, Save> mine = of(saves, c.player());
            JSONArray list = new JSONArray();
            synchronized (mine) {
                for (Map.Entry<String, Save> e : mine.entrySet()) {
                    list.put(item(e.getKey(), e.getValue()));
                }
            }
            return list;
        });
        b.route("POST", "/game_saves", c -> {
            Map<String, Save> mine = of(saves, c.player());
            Object[] upload = filePart(c);
            String name = (String) upload[0];
            synchronized (mine) {
                Save old = mine.get(name);
                Save save = new Save(old == null ? UUID.randomUUID().toString() : old.id, (byte[]) upload[1],
                        Math.max(System.currentTimeMillis(), old == null ? 0 : old.updated + 1));
                mine.put(name, save);
                return item(name, save);
            }
        });
        b.route("GET", "/game_saves/([^/]+)/download", c -> saved(of(saves, c.player()), c.arg(1)).bytes);
        b.route("DELETE", "/game_saves/([^/]+)", c -> {
            Map<String, Save> mine = of(saves, c.player());
            saved(mine, c.arg(1));
            mine.remove(c.arg(1));
            return null;
        });
    }

    private static Map<String, Save> of(Map<String, Map<String, Save>> saves, Backend.Player player) {
        return saves.computeIfAbsent(player.uid, uid -> new LinkedHashMap<String, Save>());
    }

    private static Save saved(Map<String, Save> mine, String name) throws Backend.Failure {
        synchronized (mine) {
            Save save = mine.get(name);
            if (save == null) {
                throw new Backend.Failure(404, "No save named " + name, "not_found");
            }
            return save;
        }
    }

    private static JSONObject item(String name, Save save) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(save.bytes)) {
            md5.append(String.format("%02x", x));
        }
        return new JSONObject()
                .put("id", save.id)
                .put("filename", name)
                .put("size", save.bytes.length)
                .put("md5", md5.toString())
                .put("updated_at", Statistics.date(new Date(save.updated)));
    }

    /** The file part of a multipart/form-data body: {file name, bytes}; 400 when there is none. */
    private static Object[] filePart(Backend.Call c) throws Backend.Failure {
        String type = String.valueOf(c.header("Content-Type"));
        Matcher m = BOUNDARY.matcher(type);
        if (!type.startsWith("multipart/form-data") || !m.find()) {
            throw new Backend.Failure(400, "Expected a multipart/form-data upload", "bad_request");
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[c.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(c.body, 0, body, 2, c.body.length);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (end < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher f = FILENAME.matcher(headers);
            if (f.find() && !f.group(1).isEmpty()) {
                return new Object[]{f.group(1), Arrays.copyOfRange(body, headersEnd + 4, end)};
            }
            start = end;
        }
        throw new Backend.Failure(400, "No file part with a file name in the upload", "bad_request");
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
