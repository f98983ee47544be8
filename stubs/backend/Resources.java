package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Part of the backend stand-in: remote resources. The resources are the files in the stand-in's
 * files/resources/ folder; each is listed with its name as title, a type from its extension, its
 * size and modification time, and an attachment url that serves its bytes.
 */
class Resources {

    static void register(Backend b) {
        b.route("GET", "/remote_resources", c -> {
            c.player();
            JSONArray list = new JSONArray();
            for (File f : files(b)) {
                list.put(describe(b, f));
            }
            return list;
        });
        b.route("GET", "/remote_resources/first", c -> {
            c.player();
            String title = c.query.get("title");
            for (File f : files(b)) {
                if (f.getName().equals(title)) {
                    return describe(b, f);
                }
            }
            throw new Backend.Failure(404, "No resource titled " + title, "not_found");
        });
        b.route("GET", "/remote_resources/files/([^/]+)", c -> {
            File f = new File(dir(b), c.arg(1));
            if (!Arrays.asList(files(b)).contains(f)) {
                throw new Backend.Failure(404, "No such file", "not_found");
            }
            return Files.readAllBytes(f.toPath());
        });
    }

    private static File dir(Backend b) {
        return new File(b.files, "resources");
    }

    private static File[] files(Backend b) {
        File[] files = b.files == null ? null : dir(b).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static JSONObject describe(Backend b, File f) throws Exception {
        String name = f.getName().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".json") ? "JSON"
                : name.matches(".*\\.(png|jpe?g|gif|webp)") ? "Image" : "File";
        return new JSONObject()
                .put("title", f.getName())
                .put("type", type)
                .put("size", f.length())
                .put("updated_at", Statistics.date(new Date(f.lastModified())))
                .put("attachment", new JSONObject().put("url", b.url() + Backend.API + "/remote_resources/files/"
                        + URLEncoder.encode(f.getName(), StandardCharsets.UTF_8.name()).replace("+", "%20")));
    }
}
