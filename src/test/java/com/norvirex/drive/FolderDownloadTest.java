/*
 * Robolectric tests of FolderDownloadService, using the StandIns drive and phone folders, the
 * picked tree and its helpers. Each test starts the service with the same intent that MainActivity
 * sends, waits until busy clears, then checks the status text and the saved files. The setup
 * places four files in three folders under photos on the drive.
 */
package com.norvirex.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FolderDownloadTest extends StandIns {
    private String cookie;

    @Before
    public void signInToTheDrive() throws Exception {
        cookie = signIn();
        write(drive, "photos/a.jpg", 300_000);
        write(drive, "photos/notes.txt", 1200);
        write(drive, "photos/trip/b.bin", 5 << 20);
        write(drive, "photos/trip/day 2/c.txt", 10);
    }

    /** Starts the service with the intent that MainActivity sends. */
    private FolderDownloadService start(String path) {
        return Robolectric.buildService(FolderDownloadService.class, new Intent().setData(tree)
            .putExtra("path", path).putExtra("cookie", cookie)).create().startCommand(0, 1).get();
    }

    private String run(String path) throws Exception {
        start(path);
        until(() -> !FolderDownloadService.busy.get());
        return FolderDownloadService.status;
    }

    @Test
    public void folderLandsUnderThePickedTreeAndAgainBesideIt() throws Exception {
        // Six items: four files plus the "trip" and "day 2" folders.
        assertEquals("下载完成：photos · 6 项", run("/photos"));
        for (String file : new String[]{"a.jpg", "notes.txt", "trip/b.bin", "trip/day 2/c.txt"}) {
            assertArrayEquals(read(drive, "photos/" + file), read(phone, "photos/" + file));
        }
        // A second run into the same tree lands in "photos (1)", because "photos" already exists.
        assertEquals("下载完成：photos (1) · 6 项", run("/photos"));
        assertArrayEquals(read(drive, "photos/trip/b.bin"), read(phone, "photos (1)/trip/b.bin"));
    }

    @Test
    public void theNotificationsCancelActionStopsARun() throws Exception {
        Watch watch = new Watch("GET .*download\\?", 0);
        FolderDownloadService service = start("/photos");
        // The run is cancelled while a download request is held, and that request is let go only
        // after the service has stopped.
        await(watch.held);
        tapNotificationAction(service);
        until(() -> !FolderDownloadService.busy.get());
        watch.released.countDown();
        assertTrue(FolderDownloadService.status, FolderDownloadService.status.startsWith("已取消下载"));
    }

    @Test
    public void aFileThatChangedSinceTheScanFailsAndLeavesNoPartialDocument() throws Exception {
        Watch watch = new Watch("GET .*download\\?path=%2Fphotos%2Fa.jpg", 0);
        start("/photos");
        await(watch.held);
        // The file shrinks from 300000 to 1000 bytes after the scan, so the size check at open
        // fails.
        write(drive, "photos/a.jpg", 1000);
        watch.released.countDown();
        until(() -> !FolderDownloadService.busy.get());
        assertTrue(FolderDownloadService.status, FolderDownloadService.status.startsWith("下载失败：文件大小已变化：/photos/a.jpg"));
        // The root folder exists but holds nothing.
        assertArrayEquals(new String[0], new File(phone, "photos").list());
    }

    @Test
    public void anInvalidPathFailsWithTheChecksMessage() throws Exception {
        // A relative path fails at the remote path check.
        assertEquals("下载失败：远程路径无效：a/../b", run("a/../b"));
    }
}
