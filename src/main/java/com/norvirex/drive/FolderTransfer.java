/*
 * Downloads a remote folder tree into a local folder in two passes. First, scan walks the Source
 * recursively, checks each child's readability, name and path, and collects the entries depth
 * first, so each folder comes before its contents. Then download adds up the file sizes, creates
 * the root through FolderMaker and replays the list, finding each item's parent Directory in a map
 * keyed by remote path. Each file is streamed into a TemporaryFile that is committed only when the
 * bytes read equal the scanned size. Cancellation is polled between items and between reads, and
 * Progress gets "scanning", then "saving", then "done" reports.
 */
package com.norvirex.drive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Copies one remote folder into a local directory: the whole tree is scanned and checked first,
 * then every folder and file is saved depth first under a new root folder.
 */
final class FolderTransfer {
    /**
     * Matches a backslash, a forward slash or any control character, so one match anywhere makes
     * filename reject the name.
     */
    private static final Pattern UNUSABLE = Pattern.compile("[\\\\/\\p{Cntrl}]");
    private FolderTransfer() {}

    static final class Entry {
        final String path, name;
        final boolean directory, canRead;
        final long size;

        Entry(String path, String name, boolean directory, boolean canRead, long size) {
            this.path = path; this.name = name; this.directory = directory;
            this.canRead = canRead; this.size = size;
        }
    }

    interface Source {
        /** Null when the path does not exist. */
        Entry stat(String remotePath) throws Exception;
        List<Entry> children(String remotePath) throws Exception;
        RemoteFile open(String remotePath) throws Exception;
    }

    interface RemoteFile extends AutoCloseable {
        InputStream stream();
        long length();
    }

    interface Directory {
        Directory createDirectory(String name) throws Exception;
        TemporaryFile createFile(String name) throws Exception;
    }

    /** Becomes visible under its name only on commit; close() drops an uncommitted file. */
    interface TemporaryFile extends AutoCloseable {
        OutputStream stream();
        void commit() throws Exception;
    }

    /** Creates the local root folder for the requested name, or one like it. */
    interface FolderMaker {
        Directory create(String requested) throws Exception;
    }

    interface Progress {
        void report(String stage, String path, int current, int total, long bytes, long totalBytes);
    }

    /** Returns a single usable name unchanged, else throws. */
    static String filename(String name) throws IOException {
        // Names are not trimmed or altered: "day 2" passes as it is, while null, "", ".", ".." and
        // "a/b" all throw.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || UNUSABLE.matcher(name).find())
            throw new IOException("名称无效：" + name);
        return name;
    }

    /** Returns "/" or "/" followed by "/"-joined usable names unchanged, else throws. */
    static String remotePath(String path) throws IOException {
        // A relative path such as "a/../b" fails here, before any name is checked.
        if (path == null || !path.startsWith("/")) throw new IOException("远程路径无效：" + path);
        // The split limit of -1 keeps trailing empty strings, so "/a/" gives ["a", ""] and "//a"
        // gives ["", "a"]. Both then fail on the empty name; only the bare "/" skips the loop.
        if (!path.equals("/")) for (String name : path.substring(1).split("/", -1)) filename(name);
        return path;
    }

    static void download(Source source, FolderMaker folders, String remotePath,
            BooleanSupplier cancelled, Progress progress) throws Exception {
        // The path is validated before stat, so a malformed path never reaches the Source.
        Entry root = source.stat(remotePath(remotePath));
        if (root == null) throw new IOException("远程文件夹不存在：" + remotePath);
        if (!root.directory) throw new IOException("不是文件夹：" + remotePath);
        if (!root.canRead) throw new IOException("没有读取权限：" + remotePath);
        List<Entry> items = new ArrayList<>();
        scan(source, root, items, cancelled, progress);
        long totalBytes = 0;
        // Only files count toward totalBytes; folders add nothing.
        for (Entry item : items) if (!item.directory) totalBytes += item.size;
        Map<String, Directory> made = new HashMap<>();
        // The root "/" is keyed as "" because a child "/x" yields "" as the text before its last
        // slash. A root "/photos" keys "/photos", which matches "/photos/a.jpg". The root's own
        // name must also pass filename.
        made.put(root.path.equals("/") ? "" : root.path, folders.create(filename(root.name)));
        long bytes = 0;
        // One 256 KiB buffer is reused for every file.
        byte[] buffer = new byte[256 * 1024];
        for (int i = 0; i < items.size(); i++) {
            Entry item = items.get(i);
            stopIfCancelled(cancelled);
            // Scanning checked that each path is its parent's plus "/" and the name.
            Directory parent = made.get(item.path.substring(0, item.path.lastIndexOf('/')));
            // A folder registers its own Directory under its path so that later children can find
            // it. scan's order ensures the parent's entry was handled earlier.
            if (item.directory) made.put(item.path, parent.createDirectory(item.name));
            else try (RemoteFile remote = source.open(item.path);
                      TemporaryFile file = parent.createFile(item.name)) {
                // Compares the length at open time with the size from the scan, so a file that
                // changed in between fails before any byte is written.
                if (remote.length() != item.size) throw new IOException("文件大小已变化：" + item.path);
                long copied = 0;
                int read;
                while ((read = remote.stream().read(buffer)) != -1) {
                    stopIfCancelled(cancelled);
                    // Fails as soon as the running total passes the scanned size. For example,
                    // with a size of 1000, reads of 600 and 600 fail at 1200, before the second
                    // write.
                    if ((copied += read) > item.size) throw new IOException("下载内容超过预期大小：" + item.path);
                    file.stream().write(buffer, 0, read);
                    // current stays at i, the number of items finished, while the byte count
                    // advances within the file.
                    progress.report("saving", item.path, i, items.size(), bytes + copied, totalBytes);
                }
                // A short stream throws here; try-with-resources then closes the file without a
                // commit.
                if (copied != item.size) throw new IOException("下载内容不完整：" + item.path);
                file.commit();
                // The overall byte count advances only after a successful commit.
                bytes += copied;
            }
            // Folders also count as finished items here.
            progress.report("saving", item.path, i + 1, items.size(), bytes, totalBytes);
        }
        // The final report carries the path as requested, not the root entry's path.
        progress.report("done", remotePath, items.size(), items.size(), bytes, totalBytes);
    }

    /**
     * InterruptedIOException is an IOException, so callers see cancellation as an I/O failure with
     * its own type.
     */
    private static void stopIfCancelled(BooleanSupplier cancelled) throws InterruptedIOException {
        if (cancelled.getAsBoolean()) throw new InterruptedIOException("已取消");
    }

    /** Lists the tree depth first, each folder before its children. */
    private static void scan(Source source, Entry folder, List<Entry> items,
            BooleanSupplier cancelled, Progress progress) throws Exception {
        // The recursion depth equals the tree's depth.
        for (Entry child : source.children(folder.path)) {
            stopIfCancelled(cancelled);
            if (!child.canRead) throw new IOException("没有读取权限：" + child.path);
            // The child's path must be its folder's path ("/" counts as "") plus "/" plus its
            // validated name. For example, child "trip" of "/photos" must be "/photos/trip". This
            // is what makes the parent lookup in download correct.
            if (!child.path.equals((folder.path.equals("/") ? "" : folder.path) + "/"
                    + filename(child.name))) throw new IOException("目录子项无效");
            items.add(child);
            // The total is passed as 0 because it is not known until the scan ends.
            progress.report("scanning", child.path, items.size(), 0, 0, 0);
            if (child.directory) scan(source, child, items, cancelled, progress);
        }
    }
}
