/*
 * Tests the remote content manager against the backend serving the files in RESOURCES: listing
 * resources with type, size and date, downloading into the cache, answering from the cache, and
 * looking up titles the list lacks. refresh and download start the asynchronous call and block in
 * await until a listener has fired. A failed list fetch throws AssertionError from inside the
 * listener.
 */
package net.belnetec.androidsdk.rcontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestCase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentManagerTest extends SdkTestCase {
    /**
     * The listed resources are these files; tests compare sizes, dates and bytes against them.
     */
    private static final File RESOURCES = new File("stubs/backend/files/resources");

    /** Records what a download reported. */
    private static class Download implements FileDownloadFinishedListener {
        File file;
        String error;
        /**
         * Every progress value in order of arrival; the last one must be 100.
         */
        final List<Float> progress = new ArrayList<Float>();

        public void onDownloadSucceeded(String title, File f) {
            file = f;
        }

        public void onDownloadFailed(String title, String e) {
            error = e;
        }

        public void onDownloadProgress(String title, float p) {
            progress.add(p);
        }

        /**
         * True once either callback has fired, so await ends on success or failure alike.
         */
        boolean done() {
            return file != null || error != null;
        }
    }

    private Content[] refresh() throws Exception {
        // One-element array so the anonymous listener can hand the list back to this method.
        final Content[][] list = new Content[1][];
        SdkMain.getContentManager().refreshContentList(null, new ListDownloadFinishedListener() {
            public void onDownloadSucceeded(Content[] contents) {
                list[0] = contents;
            }

            public void onDownloadFailed(String error) {
                throw new AssertionError(error);
            }
        });
        await(() -> list[0] != null);
        return list[0];
    }

    private Download download(String title) throws Exception {
        Download d = new Download();
        SdkMain.getContentManager().downloadFileByTitle(title, null, d);
        await(d::done);
        return d;
    }

    @Test
    public void refreshGivesTheResourcesWithTypeSizeAndDate() throws Exception {
        Map<String, Content> byTitle = new HashMap<String, Content>();
        for (Content c : refresh()) {
            byTitle.put(c.getTitle(), c);
        }
        // Keyed by title, so three entries means three distinct titles.
        assertEquals(3, byTitle.size());
        assertEquals(3, SdkMain.getContentManager().getContentList().length);
        assertEquals(ContentType.TEXT, byTitle.get("balance.json").getType());
        assertEquals(ContentType.IMAGE, byTitle.get("boss.png").getType());
        Content level = byTitle.get("level1.txt");
        File source = new File(RESOURCES, "level1.txt");
        assertEquals(ContentType.BINARY, level.getType());
        assertEquals(source.length(), level.getSize());
        // Compared in whole seconds, which drops any millisecond part the listed date may not
        // carry.
        assertEquals(source.lastModified() / 1000, level.getUpdated().getTime() / 1000);
    }

    @Test
    public void downloadCachesTheFileAndServesItFromTheCacheTheSecondTime() throws Exception {
        refresh();
        Download first = download("boss.png");
        assertEquals(null, first.error);
        // The file is stored in ContentImpl.getCacheDir() under its title.
        assertEquals(new File(ContentImpl.getCacheDir(), "boss.png"), first.file);
        assertArrayEquals(Files.readAllBytes(new File(RESOURCES, "boss.png").toPath()), Files.readAllBytes(first.file.toPath()));
        assertEquals(100f, first.progress.get(first.progress.size() - 1), 0f);

        // The cached copy is current: the listener hears back before the call returns.
        Download second = new Download();
        SdkMain.getContentManager().downloadFileByTitle("boss.png", null, second);
        assertEquals(first.file, second.file);
        // Still one GET for the file (the path is a pattern, hence the escaped dot), so the second
        // answer came from the cache.
        assertEquals(1, backend.received("GET", "/remote_resources/files/boss\\.png").size());

        SdkMain.getContentManager().clearCache();
        // clearCache deletes the cached files themselves.
        assertFalse(first.file.exists());
    }

    @Test
    public void unknownTitleIsFetchedThroughFirstAfterClearCache() throws Exception {
        refresh();
        SdkMain.getContentManager().clearCache();
        // clearCache also empties the content list.
        assertEquals(0, SdkMain.getContentManager().getContentList().length);

        // The title is not in the empty list, so the download first asks /remote_resources/first
        // for its info, then adds that entry to the list.
        Download d = download("level1.txt");
        assertNotNull(d.file);
        assertArrayEquals(Files.readAllBytes(new File(RESOURCES, "level1.txt").toPath()), Files.readAllBytes(d.file.toPath()));
        assertEquals(1, backend.received("GET", "/remote_resources/first").size());
        assertEquals(1, SdkMain.getContentManager().getContentList().length);

        // A title the backend lacks fails with this message.
        assertEquals("Can't get file info from server", download("missing.txt").error);
        assertEquals("Can't get file info from server", download("boss fight.png").error);
        // The third lookup, after level1.txt and missing.txt; the title with a space reaches the
        // backend as the "title" query value.
        assertEquals("boss fight.png", backend.received("GET", "/remote_resources/first").get(2).query.get("title"));
    }
}
