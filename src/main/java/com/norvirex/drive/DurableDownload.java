/*
 * Writes a download into a file channel so that it can resume. copy streams bytes from a given
 * offset and, for each stretch of at least 4 MiB, forces the data to disk and journals the end
 * offset, the SHA-256 of just that stretch and its size. verify re-hashes the file against those
 * records, passed back as Blocks in file order, before a resume. prepare truncates the file to the
 * resume offset. Check runs inside the loops and lets the caller abort by throwing.
 */
package com.norvirex.drive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

public final class DurableDownload {
    private DurableDownload() {}

    public interface Check { void check() throws Exception; }

    public interface Journal {
        void save(long offset, String windowHash,
                  long windowSize) throws Exception;
    }

    public interface Progress {
        void received(long offset) throws Exception;
    }

    public static final class Block {
        public final long offset, length;
        public final String hash;

        public Block(long offset, long length, String hash) {
            this.offset = offset; this.length = length; this.hash = hash;
        }
    }

    /**
     * Lowercase, two characters per byte; masking with 255 stops negative bytes from printing as
     * ffffff.. values.
     */
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte current : bytes) value.append(String.format(
            Locale.ROOT, "%02x", current & 255));
        return value.toString();
    }

    public static void verify(FileChannel output, long expected,
            List<Block> blocks, Check check) throws Exception {
        long confirmed = 0;
        byte[] buffer = new byte[256 * 1024];
        for (Block block : blocks) {
            // A block's offset is the end of its window, so windows must be contiguous, e.g. (4
            // MiB, 4 MiB) then (6 MiB, 2 MiB) cover [0, 4 MiB) and [4 MiB, 6 MiB).
            if (block.length <= 0 || block.offset != confirmed + block.length ||
                block.offset > expected) {
                throw new IOException("下载断点校验记录无效");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long remaining = block.length;
            output.position(confirmed);
            while (remaining > 0) {
                check.check();
                ByteBuffer target = ByteBuffer.wrap(buffer, 0,
                    (int) Math.min(buffer.length, remaining));
                int length = output.read(target);
                // A file shorter than its records hits end of file, and read returns -1 here.
                if (length <= 0)
                    throw new IOException("下载断点内容不完整");
                digest.update(buffer, 0, length);
                remaining -= length;
            }
            if (!hex(digest.digest()).equals(block.hash))
                throw new IOException("已下载片段被修改或损坏，停止续传");
            confirmed = block.offset;
        }
        // The blocks must reach expected exactly; an empty list passes only when expected is 0.
        if (confirmed != expected)
            throw new IOException("下载断点缺少校验记录");
    }

    public static void prepare(FileChannel output, long offset,
            long expected) throws IOException {
        // The file may be longer than offset, and its extra bytes are cut off, but it may not be
        // shorter.
        if (offset < 0 || offset > expected || output.size() < offset)
            throw new IOException("本机未完成文件或偏移已变化，不能续传");
        output.truncate(offset);
        output.position(offset);
        // Forcing here makes the truncation durable before any new bytes follow it.
        output.force(true);
    }

    public static void copy(FileChannel output, InputStream input, long offset,
            long expected, Check check, Journal journal,
            Progress progress) throws Exception {
        prepare(output, offset, expected);
        long confirmed = offset;
        byte[] buffer = new byte[256 * 1024];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long durable = 4L * 1024 * 1024;
        int length;
        while ((length = input.read(buffer)) != -1) {
            check.check();
            // Overflow is rejected before the chunk is written.
            if (offset + length > expected)
                throw new IOException("下载内容超过预期大小");
            ByteBuffer source = ByteBuffer.wrap(buffer, 0, length);
            while (source.hasRemaining()) output.write(source);
            digest.update(buffer, 0, length);
            offset += length;
            progress.received(offset);
            // With 256 KiB reads, the 16th read makes offset - confirmed equal 4 MiB. digest()
            // then returns the hash of that window and resets, so the next window hashes from
            // scratch.
            if (offset - confirmed >= durable) {
                output.force(true);
                // Data is forced before the journal entry is saved, so no record names bytes that
                // are not yet on disk.
                journal.save(offset, hex(digest.digest()), offset - confirmed);
                confirmed = offset;
            }
        }
        // Windows saved so far still match verify, but bytes since the last save have no record.
        if (offset != expected)
            throw new IOException("网络中断；已确认的分段可以继续");
        check.check();
        output.force(true);
        // The final short window is journaled here; if the total is an exact multiple of the
        // window, nothing more is saved.
        if (offset > confirmed)
            journal.save(offset, hex(digest.digest()), offset - confirmed);
    }
}
