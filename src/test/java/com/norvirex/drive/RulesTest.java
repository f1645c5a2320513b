/*
 * Tests two sets of rules through assertions alone. Item and drive-path checkers return usable
 * values unchanged and refuse the rest with IOException, and the picked-name cleaner turns any
 * input into a usable name. TransferStore refuses a batch that would take one owner past a hundred
 * tasks and keeps none of it.
 */
package com.norvirex.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void namesAndPathsMustBeUsableAndPickedNamesAreMadeSo() throws Exception {
        assertEquals("a b.txt", FolderTransfer.filename("a b.txt"));
        // Each of these is refused: empty, a dot name, either slash, or a control character.
        for (String name : new String[]{"", ".", "..", "a/b", "a\\b", "a\nb"})
            assertThrows(name, IOException.class, () -> FolderTransfer.filename(name));
        assertEquals("/", FolderTransfer.remotePath("/"));
        assertEquals("/a/b c", FolderTransfer.remotePath("/a/b c"));
        // A path must be absolute with no empty, trailing or ".." part; only "/" itself may end in
        // a slash.
        for (String path : new String[]{"", "a", "/a/", "//a", "/a/../b"})
            assertThrows(path, IOException.class, () -> FolderTransfer.remotePath(path));
        assertEquals("a_b_c", UrlPolicy.safeFilename("a/b\\c"));
        assertEquals("网盘文件", UrlPolicy.safeFilename(".."));
        // Seventy characters come back as sixty, so the length is capped at sixty characters.
        assertEquals(60, UrlPolicy.safeFilename("文".repeat(70)).length());
    }

    @Test
    public void storeKeepsAHundredTasksAnOwnerAndABatchIsAllOrNothing() throws Exception {
        TransferStore store = new TransferStore(RuntimeEnvironment.getApplication());
        List<JSONObject> tasks = new ArrayList<>();
        for (int i = 0; i <= 100; i++)
            tasks.add(new JSONObject().put("id", "t" + i).put("owner", "u1").put("state", i < 5 ? "done" : "queued"));
        // These are 101 tasks, one over the limit, and the list check after this shows that none
        // of the batch was kept.
        assertThrows(IllegalStateException.class, () -> store.addAll(tasks));
        assertEquals(0, store.list("u1").size());
        store.addAll(tasks.subList(0, 100));
        assertThrows(IllegalStateException.class, () -> store.add(tasks.get(100)));
        // After the next line shows u1 is full at 100, this still succeeds because the limit
        // counts tasks per owner.
        store.add(new JSONObject().put("id", "other").put("owner", "u2"));
        store.clearDone("u1");
        assertEquals(95, store.list("u1").size());
    }
}
