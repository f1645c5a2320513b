/*
 * Robolectric tests of ResumeTransferService on tasks stored the way MainActivity stores them. run
 * starts a task, waits until busy clears and returns the task as stored. The tests cover an upload
 * paused from its notification and resumed from the server's offset, an upload stopped until an
 * overwrite is confirmed, and a download cut short that resumes after checking its saved blocks or
 * stops when the partial file was changed.
 */
package com.norvirex.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StorageProvider;

public class ResumeTransferTest extends StandIns {
    private static final int MIB = 1 << 20;
    private TransferStore store;
    private String cookie;
    private Watch cut;

    @Before
    public void signInToTheDrive() throws Exception {
        store = new TransferStore(RuntimeEnvironment.getApplication());
        cookie = signIn();
    }

    /** Stores a task as MainActivity does. */
    private JSONObject task(String kind, String path, String name, String key, String value) throws Exception {
        JSONObject task = new JSONObject().put("id", UUID.randomUUID().toString()).put("owner", "u1")
            .put("kind", kind).put("path", path).put("name", name).put("state", "queued").put(key, value);
        store.add(task);
        return task;
    }

    private ResumeTransferService start(JSONObject task) {
        return Robolectric.buildService(ResumeTransferService.class, new Intent()
            .putExtra("id", task.optString("id")).putExtra("cookie", cookie)).create().startCommand(0, 1).get();
    }

    /** Runs the task and returns it as stored once the service has stopped. */
    private JSONObject run(JSONObject task) throws Exception {
        start(task);
        until(() -> !ResumeTransferService.busy.get());
        return store.get(task.getString("id"));
    }

    @Test
    public void uploadPausedByTheNotificationGoesOnFromTheServersOffset() throws Exception {
        // 10 MiB plus 123 bytes gives upload chunks at offsets 0, 4 MiB and 8 MiB.
        byte[] bytes = write(phone, "big.bin", 10 * MIB + 123);
        JSONObject task = task("upload", "/big.bin", "big.bin", "source", StorageProvider.document("big.bin").toString());
        // Holds the chunk request at offset 4 MiB.
        Watch watch = new Watch("upload-chunk.*offset=" + 4 * MIB, 0);
        ResumeTransferService service = start(task);
        await(watch.held);
        tapNotificationAction(service);
        until(() -> !ResumeTransferService.busy.get());
        // The held chunk is let go after the service has stopped, and the test waits until the
        // server has handled it.
        watch.released.countDown();
        await(watch.handled);
        JSONObject paused = store.get(task.getString("id"));
        assertEquals("paused", paused.getString("state"));
        assertTrue(paused.getString("message").contains("用户暂停"));

        assertEquals("done", run(task).getString("state"));
        assertArrayEquals(bytes, read(drive, "big.bin"));
        // The held chunk reached the server, so the second run starts at 8 MiB, not at the saved 4.
        assertEquals(Arrays.asList(0, 4 * MIB, 8 * MIB), watch.seen.stream().filter(line -> line.contains("upload-chunk"))
            .map(line -> Integer.parseInt(line.replaceAll(".*offset=(\\d+).*", "$1"))).collect(Collectors.toList()));
    }

    @Test
    public void uploadOntoAnExistingFileWaitsForTheOverwriteToBeConfirmed() throws Exception {
        // An existing 100-byte remote file makes the first run stop paused with a conflictVersion
        // and leaves the remote file as it was.
        write(drive, "notes.txt", 100);
        byte[] bytes = write(phone, "notes.txt", 5000);
        JSONObject task = task("upload", "/notes.txt", "notes.txt", "source", StorageProvider.document("notes.txt").toString());
        JSONObject stopped = run(task);
        assertEquals("paused", stopped.getString("state"));
        assertTrue(stopped.getString("message").contains("确认覆盖"));
        assertTrue(stopped.has("conflictVersion"));
        assertEquals(100, read(drive, "notes.txt").length);

        // Sets "overwrite" as the confirm button would for a task without a remote session.
        store.save(stopped.put("overwrite", true));
        assertEquals("done", run(task).getString("state"));
        assertArrayEquals(bytes, read(drive, "notes.txt"));
    }

    /** Runs a download of /album whose big file's first answer breaks off after 5 MiB. */
    private JSONObject downloadCutShort() throws Exception {
        // The first answer for big.bin is cut off after 5 MiB.
        cut = new Watch("GET .*download\\?path=%2Falbum%2Fbig.bin", 5 * MIB);
        write(drive, "album/big.bin", 6 * MIB + 7);
        write(drive, "album/sub/small.txt", 300);
        JSONObject task = task("download", "/album", "album", "tree", tree.toString());
        JSONObject stopped = run(task);
        assertEquals("paused", stopped.getString("state"));
        // At least 4 MiB of the cut file was saved as progress.
        assertTrue(stopped.getJSONObject("current").getLong("offset") >= 4 * MIB);
        return task;
    }

    @Test
    public void downloadStoppedPartWayChecksTheSavedBlocksAndGoesOn() throws Exception {
        JSONObject task = downloadCutShort();
        assertEquals("done", run(task).getString("state"));
        assertArrayEquals(read(drive, "album/big.bin"), read(phone, "album/big.bin"));
        assertArrayEquals(read(drive, "album/sub/small.txt"), read(phone, "album/sub/small.txt"));
        List<String> ranges = cut.seen.stream().filter(line -> line.startsWith("GET /_drive_api/download?path=%2Falbum%2Fbig.bin"))
            .map(line -> line.replaceAll(".* ", "")).collect(Collectors.toList());
        assertEquals(2, ranges.size());
        // The first request carried no Range header, logged as "null"; the resumed one asks for a
        // range starting past 0.
        assertEquals("null", ranges.get(0));
        assertTrue(ranges.get(1).matches("bytes=\\d+-") && !ranges.get(1).equals("bytes=0-"));
    }

    @Test
    public void partialFileChangedOnDiskStopsTheDownload() throws Exception {
        JSONObject task = downloadCutShort();
        File partial = new File(phone, "album/" + store.get(task.getString("id")).getJSONObject("current").getString("tempName"));
        try (RandomAccessFile file = new RandomAccessFile(partial, "rw")) {
            // Inverts the first byte of the partial file, so the resumed run's check of the saved
            // blocks fails.
            file.write(~file.read());
        }
        JSONObject stopped = run(task);
        assertEquals("paused", stopped.getString("state"));
        assertTrue(stopped.getString("message").contains("已下载片段被修改或损坏，停止续传"));
    }
}
