/*
 * Tests cloud saves against the backend's /game_saves: name checks, upload, listing, download,
 * deletion, and flush sending only what changed. file writes UTF-8 text into the activity's cache
 * directory, and md5 gives the hex digest compared with remote hashes. run hands a listener to an
 * asynchronous call and waits for either callback, and refresh waits for the save list.
 */
package net.belnetec.androidsdk.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestCase;
import net.belnetec.androidsdk.common.AsyncTaskListener;

import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class CloudSaveManagerTest extends SdkTestCase {

    private File file(String name, String text) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String md5(byte[] bytes) throws Exception {
        // BigInteger(1, ...) reads the digest as positive, and %032x pads to 32 hex digits, so a
        // digest starting with byte 0x0a starts with "0a" and keeps its leading zero.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** Runs the task and waits for its listener; returns the error, null on success. */
    private String run(java.util.function.Consumer<AsyncTaskListener> task) throws Exception {
        final String[] result = new String[1];
        // Kept apart from result, since success leaves result null.
        final boolean[] done = new boolean[1];
        task.accept(new AsyncTaskListener() {
            public void onTaskSucceeded() {
                done[0] = true;
            }

            public void onTaskFailed(String error) {
                result[0] = error;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return result[0];
    }

    private CloudSave[] refresh() throws Exception {
        final CloudSave[][] list = new CloudSave[1][];
        SdkMain.getStorageManager().refreshSaveGameList(null, new CloudSaveRequestListener() {
            public void onQuerySucceeded(CloudSave[] saves) {
                list[0] = saves;
            }

            public void onQueryFailed(String error) {
                throw new AssertionError(error);
            }
        });
        await(() -> list[0] != null);
        return list[0];
    }

    @Test
    public void badNamesAreRejected() throws Exception {
        CloudSaveManager saves = SdkMain.getStorageManager();
        // An empty name, one with a space, and one with a path separator; both getOrCreateNew and
        // put must throw for each.
        for (String bad : new String[]{"", "slot 1", "../slot1"}) {
            try {
                saves.getOrCreateNew(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
            try {
                saves.put(file("src", "x"), bad, null);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // No rejected name left a save behind.
        assertTrue(saves.getSaveGameList(null).isEmpty());
    }

    @Test
    public void putSaveUploadsListsDownloadsBackAndIsDeleted() throws Exception {
        CloudSaveManager saves = SdkMain.getStorageManager();
        assertEquals(0, refresh().length); // the first authenticated call signs the device in
        byte[] bytes = "level=7;gold=1200".getBytes(StandardCharsets.UTF_8);
        CloudSave save = saves.put(file("src", "level=7;gold=1200"), "slot_1", null);
        // put only creates the save locally; it is not on the server until upload.
        assertFalse(save.uploadedToServer());
        assertNull(run(save::upload));
        assertEquals(1, backend.received("POST", "/game_saves").size());

        saves.clearCache();
        // clearCache empties the local list, so the next refresh rebuilds it from the server.
        assertTrue(saves.getSaveGameList(null).isEmpty());
        CloudSave[] listed = refresh();
        assertEquals(1, listed.length);
        CloudSave fetched = listed[0];
        assertEquals("slot_1", fetched.getIdentifier());
        // The remote hash is the MD5 of the uploaded bytes.
        assertEquals(md5(bytes), fetched.getRemoteHash());
        assertEquals(bytes.length, fetched.getSize());
        // The cache was cleared, so no local copy matches yet.
        assertFalse(fetched.latestInCache());
        final boolean[] downloaded = new boolean[1];
        fetched.download(new CloudSaveDownloadListener() {
            public void onDownloadProgress(CloudSave file, float percent) {
            }

            public void onDownloadSucceeded(CloudSave file) {
                downloaded[0] = true;
            }

            public void onDownloadFailed(CloudSave file, String error) {
                throw new AssertionError(error);
            }
        });
        await(() -> downloaded[0]);
        assertArrayEquals(bytes, Files.readAllBytes(fetched.getFile().toPath()));

        // Again with no listener.
        long downloadedAt = fetched.getFile().lastModified();
        // Once deleted, lastModified reads 0, so the wait below ends only after the download has
        // written the file again with its earlier time.
        fetched.getFile().delete();
        fetched.forceDownload(null);
        await(() -> fetched.getFile().lastModified() == downloadedAt);
        // Runs what the download posted to the main looper before the bytes are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(bytes, Files.readAllBytes(fetched.getFile().toPath()));

        // Deleting sends DELETE for the identifier and removes the local file.
        assertNull(run(l -> saves.delete(fetched, l)));
        assertEquals(1, backend.received("DELETE", "/game_saves/slot_1").size());
        assertFalse(fetched.getFile().exists());
        assertEquals(0, refresh().length);
    }

    @Test
    public void flushUploadsWhatChanged() throws Exception {
        CloudSaveManager saves = SdkMain.getStorageManager();
        refresh();
        CloudSave save = saves.getOrCreateNew("slot2");
        save.updateFromFile(file("src", "v1"));
        saves.flush();
        // Checked right after flush, with no wait: the upload has finished by the time flush
        // returns.
        assertEquals(1, backend.received("POST", "/game_saves").size());
        assertTrue(save.uploadedToServer());

        saves.flush();
        // Nothing changed since the last upload, so this flush sends nothing.
        assertEquals(1, backend.received("POST", "/game_saves").size());

        save.updateFromFile(file("src", "version 2"));
        saves.flush();
        assertEquals(2, backend.received("POST", "/game_saves").size());
        assertEquals(md5("version 2".getBytes(StandardCharsets.UTF_8)), refresh()[0].getRemoteHash());
    }
}
