/*
 * A foreground Android service that copies one remote drive folder, with its whole tree, into a
 * folder the user picked through the Storage Access Framework. onStartCommand checks the tree URI
 * and the session cookie, then starts a foreground notification and one worker thread. That thread
 * runs FolderTransfer.download, with NetworkSource reading the drive API over HTTP and
 * SafDirectory writing documents. Progress callbacks write the static status and post throttled
 * notification updates. Cancellation can arrive as a CANCEL intent, a foreground timeout or
 * onDestroy; it sets the cancelled flag, disconnects the open connection and interrupts the
 * worker. When the worker ends, the main thread drops foreground state, posts a final
 * notification, clears worker and stops the service.
 */
package com.norvirex.drive;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderDownloadService extends Service {
    /**
     * Set true when a job starts and cleared on every path that rejects a request or finishes a
     * job, including the main-thread cleanup.
     */
    public static final AtomicBoolean busy = new AtomicBoolean(false);
    public static final String CANCEL = "com.norvirex.drive.CANCEL_FOLDER";
    /**
     * Last user-visible message. The worker thread writes it and other threads read it, so it is
     * volatile.
     */
    public static volatile String status = "";
    private static final int NOTIFICATION = 42;
    private static final String CHANNEL = "folder-downloads";
    /**
     * Non-null only while a download runs, and cleared on the main thread after the job ends.
     */
    private volatile Thread worker;
    /**
     * The HTTP connection currently open, so cancel() on another thread can disconnect it and
     * unblock a pending read.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    /**
     * Records the top folder once it is created, so error and cancel messages can say where the
     * finished files stay.
     */
    private boolean destinationCreated;
    private String destinationName = "";
    /**
     * Time in ms of the last posted progress notification. It starts at 0, so the first publish
     * always posts.
     */
    private long lastNotification;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every create. Creating a channel whose ID already exists does not add a second
        // channel, and the low importance keeps updates silent.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "文件夹下载", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Tapping opens MainActivity, reusing the top instance. With progress true the notification is
     * ongoing and carries a cancel action; with false it can be dismissed.
     */
    private Notification notification(String text, boolean progress) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("YFK 网盘 · 文件夹原样下载")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(progress);
        if (progress) {
            // The action sends CANCEL back to onStartCommand, which checks for it before anything
            // else.
            PendingIntent cancel = PendingIntent.getService(this, 1,
                    new Intent(this, FolderDownloadService.class).setAction(CANCEL),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(null, "取消下载", cancel).build());
        }
        return b.build();
    }

    // Updates the status and refreshes the ongoing notification at most every 500 ms unless forced.
    private void publish(String text, boolean force) {
        status = text;
        long now = System.currentTimeMillis();
        // Example: with the last post at 0 ms, calls at 300 ms and 700 ms post only at 700, since
        // 700 − 0 > 500. Forced calls post every time.
        if (force || now - lastNotification > 500) {
            lastNotification = now;
            notifyTask(text, true);
        }
    }

    private void notifyTask(String text, boolean progress) {
        // From Android 13 on, posting needs POST_NOTIFICATIONS. Without it, updates are skipped
        // quietly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED)
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(text, progress));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancel();
            // With no worker there is nothing to clean up, so the service stops here; otherwise
            // the worker's cleanup stops it.
            if (worker == null) stopSelf();
            return START_NOT_STICKY;
        }
        // Only one download runs at a time. A later start is dropped without touching busy or
        // status.
        if (worker != null) return START_NOT_STICKY;
        // A null intent carries no job, so the service only clears busy and stops.
        if (intent == null) {
            busy.set(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        String remotePath = intent.getStringExtra("path");
        String cookie = intent.getStringExtra("cookie");
        Uri tree = intent.getData();
        // The cookie must be exactly one yfk_session pair of letters, digits, '_' or '-', such as
        // "yfk_session=ab_C-9". Any extra cookie or attribute is rejected.
        if (tree == null || !DocumentsContract.isTreeUri(tree) || cookie == null
                || !cookie.matches("yfk_session=[A-Za-z0-9_-]+")) {
            busy.set(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Per-job state is reset before startForeground and before the worker starts, so no values
        // from an earlier job leak into its messages.
        busy.set(true);
        status = "正在检查文件夹权限和内容…";
        cancelled = false;
        destinationCreated = false;
        destinationName = "";
        startForeground(NOTIFICATION, notification(status, true));
        worker = new Thread(() -> {
            try {
                // The destination callback receives the requested folder name and creates that
                // folder under the root document of the picked tree.
                FolderTransfer.download(new NetworkSource(cookie), requested -> {
                    Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                            tree, DocumentsContract.getTreeDocumentId(tree));
                    SafDirectory parentDirectory = new SafDirectory(parent);
                    String name = requested;
                    Set<String> names = parentDirectory.childNames();
                    // Pick a free name by appending " (n)" to the requested folder name.
                    for (int n = 1; names.contains(name); n++) {
                        if (n > 1000) throw new IOException("同名文件夹过多，请选择其他位置");
                        name = FolderTransfer.filename(requested + " (" + n + ")");
                    }
                    FolderTransfer.Directory root = parentDirectory.createDirectory(name);
                    // Set only after the directory exists, so failure messages mention it only
                    // when there are files to keep.
                    destinationName = name;
                    destinationCreated = true;
                    return root;
                }, remotePath, () -> cancelled, (stage, path, current, total, bytes, totalBytes) -> {
                    // "done" only sets status, because cleanup posts the final notification. Byte
                    // counts use integer MiB, so 5,500,000 bytes shows as 5.
                    if (stage.equals("scanning")) publish("正在检查：" + current + " 项 · " + path, false);
                    else if (stage.equals("done"))
                        status = "下载完成：" + destinationName + " · " + current + " 项";
                    else publish("正在保存：" + current + " / " + total + " 项 · " + bytes / (1024 * 1024)
                            + " / " + totalBytes / (1024 * 1024) + " MiB · " + path, false);
                });
            } catch (Exception e) {
                // cancelled is checked first, so an exception caused by disconnect or interrupt
                // reports a cancellation instead of a failure.
                status = (cancelled ? "已取消下载" : "下载失败：" + e.getMessage())
                        + (destinationCreated ? "。" + destinationName + " 中已完成文件保留；重试会新建目录。" : "");
            } finally {
                // Cleanup runs on the main looper, where onStartCommand runs too. worker is
                // cleared before busy, so once busy reads false a new start is accepted.
                new Handler(Looper.getMainLooper()).post(() -> {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    notifyTask(status, false);
                    worker = null;
                    stopSelf();
                    busy.set(false);
                });
            }
        }, "yfk-folder-download");
        worker.start();
        return START_NOT_STICKY;
    }

    /**
     * Works whether or not a job runs. The flag is polled by the cancel check and before every
     * request and document creation.
     */
    private void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        if (worker != null) worker.interrupt();
    }

    /**
     * Called when the foreground service reaches its time limit. It cancels the job and stops the
     * service at once.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        cancel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps the worker from running on after the service is destroyed.
        cancel();
        super.onDestroy();
    }

    private final class NetworkSource implements FolderTransfer.Source {
        private final String cookie;

        NetworkSource(String cookie) {
            this.cookie = cookie;
        }

        /**
         * Checks cancellation before opening. Redirects are not followed, so a 3xx counts as an
         * error. identity encoding keeps the reported length equal to the body bytes.
         */
        private HttpURLConnection request(String action, String remotePath) throws Exception {
            if (cancelled) throw new InterruptedIOException("已取消");
            URL url = new URL(UrlPolicy.ORIGIN + "/_drive_api/" + action
                    + "?path=" + URLEncoder.encode(FolderTransfer.remotePath(remotePath), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Published before the response is awaited, so cancel() can abort even the connect and
            // header phase.
            connection = c;
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(30_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Accept-Encoding", "identity");
            try {
                int status = c.getResponseCode();
                if (status != 200) {
                    // The default message can be replaced by the "error" field of a JSON error
                    // body of up to 64 KiB. A non-JSON body keeps the default, but a larger body
                    // throws from read instead.
                    String message = status == 401 ? "登录已失效，请重新登录" : "服务器返回 " + status;
                    InputStream error = c.getErrorStream();
                    if (error != null)
                        try (InputStream stream = error) {
                            message = new JSONObject(read(stream, 64 * 1024)).optString("error", message);
                        } catch (JSONException ignored) {
                        }
                    throw new IOException(message);
                }
                return c;
            } catch (Exception e) {
                c.disconnect();
                throw e;
            }
        }

        private JSONObject json(String action, String remotePath) throws Exception {
            HttpURLConnection c = request(action, remotePath);
            try (InputStream in = c.getInputStream()) {
                // Reads a body of up to 32 MiB. The finally block disconnects and clears
                // connection on success and on failure alike.
                return new JSONObject(read(in, 32 * 1024 * 1024));
            } finally {
                c.disconnect();
                connection = null;
            }
        }

        private FolderTransfer.Entry entry(JSONObject object) throws JSONException {
            // path, name and directory are required. can_read defaults to false and size to 0 when
            // absent.
            return new FolderTransfer.Entry(object.getString("path"), object.getString("name"),
                    object.getBoolean("directory"), object.optBoolean("can_read", false),
                    object.optLong("size", 0));
        }

        @Override
        public FolderTransfer.Entry stat(String remotePath) throws Exception {
            JSONObject object = json("stat", remotePath);
            JSONObject child = object.optJSONObject("entry");
            // Returns null when the response has no "entry" object.
            return child == null ? null : entry(child);
        }

        @Override
        public List<FolderTransfer.Entry> children(String remotePath) throws Exception {
            // The response must contain an "items" array, or getJSONArray throws.
            JSONArray array = json("download-list", remotePath).getJSONArray("items");
            List<FolderTransfer.Entry> entries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) entries.add(entry(array.getJSONObject(i)));
            return entries;
        }

        @Override
        public FolderTransfer.RemoteFile open(String remotePath) throws Exception {
            // The caller must close the returned RemoteFile, which disconnects the connection. A
            // missing Content-Length, reported as -1, is rejected.
            HttpURLConnection c = request("download", remotePath);
            try {
                long length = c.getContentLengthLong();
                if (length < 0) throw new IOException("下载大小无效");
                InputStream stream = c.getInputStream();
                return new FolderTransfer.RemoteFile() {
                    @Override public InputStream stream() { return stream; }
                    @Override public long length() { return length; }
                    @Override public void close() throws IOException {
                        try {
                            stream.close();
                        } finally {
                            c.disconnect();
                            connection = null;
                        }
                    }
                };
            } catch (Exception e) {
                c.disconnect();
                throw e;
            }
        }
    }

    private final class SafDirectory implements FolderTransfer.Directory {
        private final Uri uri;

        SafDirectory(Uri uri) {
            this.uri = uri;
        }

        /**
         * Lists display names of direct children only. A null cursor becomes an IOException.
         */
        Set<String> childNames() throws IOException {
            Uri query = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                    DocumentsContract.getDocumentId(uri));
            try (Cursor cursor = getContentResolver().query(query, new String[]{
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                if (cursor == null) throw new IOException("无法读取手机保存目录");
                Set<String> names = new HashSet<>();
                while (cursor.moveToNext()) names.add(cursor.getString(0));
                return names;
            }
        }

        /**
         * The name is passed through FolderTransfer.filename before creation. A null result from
         * the provider becomes an IOException.
         */
        private Uri create(String mime, String name) throws Exception {
            if (cancelled) throw new InterruptedIOException("已取消");
            Uri result = DocumentsContract.createDocument(getContentResolver(), uri,
                    mime, FolderTransfer.filename(name));
            if (result == null) throw new IOException("手机无法创建文件或目录：" + name);
            return result;
        }

        @Override
        public FolderTransfer.Directory createDirectory(String name) throws Exception {
            return new SafDirectory(create("vnd.android.document/directory", name));
        }

        // Writes into a temporary ".part" document that is renamed to the final name on commit.
        @Override
        public FolderTransfer.TemporaryFile createFile(String name) throws Exception {
            // The random temporary name avoids clashing with existing files while the data is
            // still incomplete.
            Uri temp = create("application/octet-stream", "yfk-" + UUID.randomUUID() + ".part");
            OutputStream output;
            try {
                output = getContentResolver().openOutputStream(temp, "w");
            } catch (Exception e) {
                // If the stream cannot be opened, the empty temporary document is deleted before
                // the error is passed on.
                DocumentsContract.deleteDocument(getContentResolver(), temp);
                throw e;
            }
            if (output == null) {
                DocumentsContract.deleteDocument(getContentResolver(), temp);
                throw new IOException("无法写入手机文件");
            }
            return new FolderTransfer.TemporaryFile() {
                private boolean closed;
                private boolean committed;

                @Override
                public OutputStream stream() {
                    return output;
                }

                @Override
                public void commit() throws Exception {
                    // Closes first so all data is written. It refuses to replace an existing file
                    // with the final name, and a failed rename leaves committed false.
                    output.close();
                    closed = true;
                    if (childNames().contains(name))
                        throw new IOException("目标文件已存在，停止保存：" + name);
                    Uri finished = DocumentsContract.renameDocument(
                            getContentResolver(), temp, name);
                    if (finished == null) {
                        throw new IOException("手机保存位置不支持完成文件，请选择本机普通文件夹");
                    }
                    committed = true;
                }

                @Override
                public void close() throws Exception {
                    // Deletes the temporary document whenever commit has not fully succeeded, for
                    // example after a write error or a cancel. Committed files are kept.
                    try {
                        if (!closed) output.close();
                    } finally {
                        if (!committed)
                            DocumentsContract.deleteDocument(getContentResolver(), temp);
                    }
                }
            };
        }
    }

    /**
     * Collects bytes until end of stream and decodes them as UTF-8. For example, with maximum
     * 65536 and full 8192-byte reads, the ninth read would make 73728 and throws.
     */
    static String read(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > maximum) throw new IOException("服务器响应过大");
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }
}
