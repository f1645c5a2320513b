/*
 * Runs one resumable upload or download job at a time as a foreground service, driven by a job
 * record that TransferStore loads by id from the start intent. onStartCommand checks the session
 * cookie and starts a worker thread. The worker confirms the account owns the job and that the
 * server reports resumable support, then runs upload or download. After each step it saves the job
 * JSON, so a later start resumes from the stored offsets. The public static fields are readable
 * from outside the class. When the worker ends, the main thread either starts the next queued job
 * of the same owner or removes the notification and stops.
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
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All mutable state belongs to a single running job: worker, api and job are replaced together
 * when a new job starts in onStartCommand.
 */
public final class ResumeTransferService extends Service {
    private static final String CHANNEL = "resumable-transfers";
    private static final int NOTICE = 43;
    public static final String PAUSE = "com.norvirex.drive.PAUSE_TRANSFER";
    /**
     * Set once the foreground notice is up, and cleared when the service shuts down, when startup
     * fails, or when a null intent arrives.
     */
    public static final AtomicBoolean busy = new AtomicBoolean(false);
    public static volatile String status = "", currentId = "", currentOwner = "";
    /**
     * A non-null worker marks a job in progress and blocks a second start; lastNotice holds the
     * time of the last posted progress notification.
     */
    private Thread worker; private TransferApi api; private TransferStore store; private JSONObject job; private long lastNotice;

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * The channel is created here, before any notification is posted with it.
     */
    @Override public void onCreate() { super.onCreate(); store = new TransferStore(this); getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "可续传任务", NotificationManager.IMPORTANCE_LOW)); }
    /**
     * Tapping the notice reopens MainActivity as single-top. A running notice is ongoing and
     * carries a pause action that sends PAUSE back to this service.
     */
    private Notification notification(String text, boolean running) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("YFK 网盘 · 可续传任务").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setOnlyAlertOnce(true).setOngoing(running).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (running) b.addAction(new Notification.Action.Builder(null, "暂停", PendingIntent.getService(this, 0, new Intent(this, ResumeTransferService.class).setAction(PAUSE), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        return b.build();
    }
    /**
     * On API 33 and later, progress updates are posted only when POST_NOTIFICATIONS is granted;
     * startForeground is not gated this way.
     */
    private void notifyStatus(boolean running) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) getSystemService(NotificationManager.class).notify(NOTICE, notification(status, running)); }
    /**
     * Updates status and the in-memory job on every call, but posts at most one notification per
     * 500 ms and never saves. With lastNotice at 0, calls at t, t+200 and t+600 post only the
     * first and third. The caller must persist.
     */
    private void progress(String message) throws Exception { status = message; job.put("message", message); job.put("state", "running"); long now = System.currentTimeMillis(); if (now - lastNotice > 500) { lastNotice = now; notifyStatus(true); } }
    private void persist() throws JSONException { store.save(job); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Pausing interrupts the worker; the worker's catch block records the paused state. With
        // no worker running there is nothing to record, so the service just stops.
        if (intent != null && PAUSE.equals(intent.getAction())) { if (api != null) api.pause(); if (worker != null) worker.interrupt(); else stopSelf(); return START_NOT_STICKY; }
        // A start for another job is ignored while one runs; queued jobs are picked up later by
        // the worker's finally block.
        if (worker != null) return START_NOT_STICKY;
        // A null intent carries no job id or cookie, so there is nothing to resume.
        if (intent == null) { busy.set(false); stopSelf(); return START_NOT_STICKY; }
        try {
            // currentOwner stays empty until the server confirms the account. The cookie must be a
            // single yfk_session pair before the service goes foreground.
            job = store.get(intent.getStringExtra("id")); currentId = job.getString("id"); currentOwner = ""; api = new TransferApi(intent.getStringExtra("cookie"));
            if (api.cookie == null || !api.cookie.matches("yfk_session=[A-Za-z0-9_-]+")) throw new IOException("请先登录");
            // startForeground runs on the main thread before the worker starts.
            busy.set(true); status = "正在验证账号与恢复任务…"; startForeground(NOTICE, notification(status, true));
            worker = new Thread(() -> {
                try {
                    // The job's stored owner must equal the logged-in account id, so one account
                    // cannot resume another's task.
                    JSONObject me = api.json("me"); if (!job.getString("owner").equals(me.getString("id"))) throw new IOException("请登录创建任务的原账号"); currentOwner = me.getString("id");
                    JSONArray capabilities = api.json("health").optJSONArray("capabilities"); if (capabilities == null || !capabilities.toString().contains("resumable-upload-v1")) throw new IOException("服务端尚未启用续传，请先部署服务端更新");
                    // The running state is saved once before the transfer, so the stored record
                    // shows progress even if the process dies.
                    progress("正在恢复任务…"); persist(); if (job.getString("kind").equals("upload")) upload(); else download();
                    job.put("state", "done"); job.put("message", "传输完成：" + job.getString("name")); persist(); status = job.getString("message");
                } catch (Exception failure) { try { if (failure instanceof TransferApi.ApiError && ((TransferApi.ApiError) failure).details.has("version")) job.put("conflictVersion", ((TransferApi.ApiError) failure).details.getString("version")); job.put("state", "paused"); job.put("message", "已暂停：" + (api.paused ? "用户暂停" : failure.getMessage()) + "；重新登录原账号后可继续"); persist(); status = job.getString("message"); } catch (Exception ignored) { status = "任务记录保存失败，请检查手机空间"; } }
                // After a finished job, start the next queued job of the same owner; otherwise shut down.
                finally { new Handler(Looper.getMainLooper()).post(() -> { try { if (job.optString("state").equals("done") && !api.paused) { List<JSONObject> jobs = store.list(job.getString("owner")); Collections.reverse(jobs); for (JSONObject next : jobs) if (next.optString("state").equals("queued")) { worker = null; startService(new Intent(this, ResumeTransferService.class).putExtra("id", next.getString("id")).putExtra("cookie", api.cookie)); return; } } } catch (Exception ignored) {} stopForeground(STOP_FOREGROUND_REMOVE); notifyStatus(false); worker = null; busy.set(false); stopSelf(); }); }
            }, "yfk-resumable-transfer"); worker.start();
        } catch (Exception failure) { busy.set(false); status = "无法启动任务：" + failure.getMessage(); stopSelf(); }
        // Not sticky: the service is never restarted by the system, and resumption always comes
        // from a new start with an id and cookie.
        return START_NOT_STICKY;
    }
    /**
     * When the foreground time limit expires, the transfer is paused and the service stops.
     */
    @Override public void onTimeout(int startId, int fgsType) { if (api != null) api.pause(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
    @Override public void onDestroy() { if (api != null) api.pause(); super.onDestroy(); }

    /**
     * Reads the whole source in 1 MiB blocks and returns the hex SHA-256. api.check() is called
     * between blocks, so a long hash is not one uninterrupted step.
     */
    private String hash(Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[1 << 20]; int read;
        try (InputStream stream = getContentResolver().openInputStream(uri)) { if (stream == null) throw new IOException("无法读取本机文件"); while ((read = stream.read(buffer)) != -1) { api.check(); digest.update(buffer, 0, read); } }
        return TransferApi.hex(digest.digest());
    }
    /**
     * Hashes the full source before anything else and compares it with any stored sha, so a source
     * edited between sessions is never resumed onto old server data.
     */
    private void upload() throws Exception {
        Uri source = Uri.parse(job.getString("source")); progress("正在校验本机源文件 SHA256，请稍候…"); String digest = hash(source);
        if (job.has("sha") && !job.getString("sha").equals(digest)) throw new IOException("本机源文件已变化，不能续传此任务");
        // AutoCloseInputStream closes the descriptor together with the stream.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(source, "r"); FileInputStream input = pfd == null ? null : new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            if (input == null) throw new IOException("文件授权失效，请重新选择原文件");
            FileChannel channel = input.getChannel(); long size = channel.size();
            // sha and size are saved before any server call, so every later resume compares
            // against these first values.
            if (job.has("size") && job.getLong("size") != size) throw new IOException("本机源文件大小已变化"); job.put("sha", digest); job.put("size", size); persist();
            // Without a remoteId, no server session exists yet. The target's current version, or
            // "missing", becomes the condition passed to upload-start.
            JSONObject start; if (!job.has("remoteId")) {
                JSONObject stat = api.json("stat?path=" + TransferApi.encode(job.getString("path"))); String conditional = stat.optString("version", "missing");
                // An existing target needs explicit overwrite. Its version is stored as
                // conflictVersion so the user's confirmation can be tied to that exact version.
                if (!conditional.equals("missing") && !job.optBoolean("overwrite", false)) { job.put("conflictVersion", conditional); persist(); throw new IOException("目标存在同名文件，请在任务中明确确认覆盖"); }
                // A version recorded earlier must still be current; otherwise the target changed
                // after the user confirmed.
                if (job.has("conflictVersion") && !conditional.equals(job.getString("conflictVersion"))) throw new IOException("目标文件再次变化，请重新创建并确认任务");
                // remoteId is persisted right away, so a crash after this point resumes the same
                // server session instead of opening a second one.
                start = api.json("upload-start", new JSONObject().put("path", job.getString("path")).put("size", size).put("sha256", digest).put("version", conditional).put("overwrite", job.optBoolean("overwrite", false))); job.put("remoteId", start.getString("id")); persist();
            } else {
                // A reconfirm flag sends the stored conflictVersion for this session, then clears
                // both fields so this is not repeated on a later resume.
                if (job.optBoolean("reconfirm", false)) { api.json("upload-reconfirm", new JSONObject().put("id", job.getString("remoteId")).put("version", job.getString("conflictVersion"))); job.remove("reconfirm"); job.remove("conflictVersion"); persist(); }
                start = api.json("upload-status?id=" + job.getString("remoteId"));
            }
            // The resume offset comes from the server, not from the local job. A session already
            // done returns without calling upload-finish again.
            if (!start.getString("sha256").equals(digest) || start.getLong("size") != size) throw new IOException("服务器任务与本机源文件不一致"); if (start.getString("state").equals("done")) return; long offset = start.getLong("offset");
            if (offset < 0 || offset > size) throw new IOException("服务器偏移无效");
            // Sends chunks of at most 4 MiB: a 10 MiB file from offset 0 goes as 4, 4 and 2 MiB.
            // Each reply must report exactly offset plus chunk length, and that offset is saved
            // before the next chunk.
            while (offset < size) { api.check(); channel.position(offset); byte[] bytes = new byte[(int) Math.min(4L << 20, size - offset)]; ByteBuffer buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) if (channel.read(buffer) < 0) throw new IOException("源文件读取未完成"); progress("上传：" + job.getString("name") + " · " + (offset >> 20) + " / " + (size >> 20) + " MiB"); JSONObject response = api.chunk(job.getString("remoteId"), offset, bytes); if (response.getLong("offset") != offset + bytes.length) throw new IOException("服务器确认偏移不匹配"); offset = response.getLong("offset"); job.put("offset", offset); persist(); }
            // The job counts as done only when upload-finish reports state done.
            progress("服务端正在验证完整文件并提交…"); JSONObject finish = api.json("upload-finish", new JSONObject().put("id", job.getString("remoteId"))); if (!finish.getString("state").equals("done")) throw new IOException("服务端尚未确认上传完成");
        }
    }

    /**
     * Depth-first walk that appends each entry before its children, with parts holding the local
     * path components. The walk stops past depth 128, past 100000 entries, or when a path repeats.
     * Files also record the HEAD etag and size that each download must later match.
     */
    private void buildPlan(String path, JSONArray localParts, JSONArray output, Set<String> seen, int depth) throws Exception {
        api.check(); FolderTransfer.remotePath(path); if (depth > 128 || !seen.add(path) || seen.size() > 100000) throw new IOException("目录过深或项目过多");
        JSONObject entry = api.json("stat?path=" + TransferApi.encode(path)).optJSONObject("entry"); if (entry == null || !entry.optBoolean("can_read", false)) throw new IOException("没有读取权限：" + path); FolderTransfer.filename(entry.getString("name")); entry.put("parts", localParts);
        if (!entry.getBoolean("directory")) { JSONObject head = api.head(path); entry.put("etag", head.getString("etag")); entry.put("size", head.getLong("size")); }
        output.put(entry); progress("检查下载目录：" + output.length() + " 项"); if (!entry.getBoolean("directory")) return;
        JSONArray listed = api.json("download-list?path=" + TransferApi.encode(path)).getJSONArray("items");
        // A child's path must be its parent's path plus "/" plus its name: "/" gives "/a", "/x"
        // gives "/x/a". The parts array is copied per child so siblings never share it.
        for (int i = 0; i < listed.length(); i++) { JSONObject child = listed.getJSONObject(i); String name = FolderTransfer.filename(child.getString("name")); if (!child.getString("path").equals((path.equals("/") ? "" : path) + "/" + name)) throw new IOException("目录子项无效"); JSONArray next = new JSONArray(localParts.toString()); next.put(name); buildPlan(child.getString("path"), next, output, seen, depth + 1); }
    }
    /**
     * The plan is built once and stored as the "plan" extra, so a resume reuses the same item list
     * and index. A folder root gets empty parts; a single file gets [name].
     */
    private void download() throws Exception {
        String id = job.getString("id"); JSONArray plan; String savedPlan = store.extra(id, "plan");
        if (savedPlan == null) { plan = new JSONArray(); JSONObject root = api.json("stat?path=" + TransferApi.encode(job.getString("path"))).getJSONObject("entry"); JSONArray initial = new JSONArray(); if (!root.getBoolean("directory")) initial.put(root.getString("name")); buildPlan(job.getString("path"), initial, plan, new HashSet<>(), 0); store.extra(id, "plan", plan.toString()); }
        else plan = new JSONArray(savedPlan);
        // dirs maps joined parts, such as "a/b", to the created directory Uri; "" maps to the
        // saved root folder.
        JSONObject dirs = new JSONObject(); String savedDirs = store.extra(id, "dirs"); if (savedDirs != null) dirs = new JSONObject(savedDirs);
        // The local root folder is created once and stored in root. Name clashes try "x (1)", "x
        // (2)" and so on, and give up after 1000 tries.
        if (!job.has("root")) {
            Uri tree = Uri.parse(job.getString("tree")); Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)); String base = FolderTransfer.filename(job.getString("name")), name = base; int ordinal = 1; while (find(parent, name) != null) { name = FolderTransfer.filename(base + " (" + ordinal++ + ")"); if (ordinal > 1000) throw new IOException("同名目录过多"); } Uri root = create(parent, DocumentsContract.Document.MIME_TYPE_DIR, name); job.put("root", root.toString()); job.put("savedName", name); persist();
        }
        dirs.put("", job.getString("root")); store.extra(id, "dirs", dirs.toString());
        // index advances only after an entry is fully handled, so a resume repeats at most the
        // entry that was interrupted.
        for (int i = job.optInt("index", 0); i < plan.length(); i++) {
            // For parts ["a","b"], current is "a/b" and parentKey is "a"; for ["a"], parentKey is
            // "".
            api.check(); JSONObject entry = plan.getJSONObject(i); JSONArray parts = entry.getJSONArray("parts"); String current = key(parts, parts.length()), parentKey = key(parts, Math.max(0, parts.length() - 1));
            // Empty parts stand for the root folder, which already exists.
            if (parts.length() == 0) { job.put("index", i + 1); persist(); continue; }
            // The plan lists parents before their children, so a missing parent key means the
            // saved dirs and plan disagree.
            if (!dirs.has(parentKey)) throw new IOException("本机保存目录记录不完整"); Uri parent = Uri.parse(dirs.getString(parentKey)); String name = parts.getString(parts.length() - 1);
            // An existing directory is reused, but a same-named entry that is not a directory
            // stops the job.
            if (entry.getBoolean("directory")) { Uri directory = find(parent, name); if (directory == null) directory = create(parent, DocumentsContract.Document.MIME_TYPE_DIR, name); if (!mime(directory).equals(DocumentsContract.Document.MIME_TYPE_DIR)) throw new IOException("保存位置出现同名文件"); dirs.put(current, directory.toString()); store.extra(id, "dirs", dirs.toString()); }
            else downloadFile(entry, parent, name, i, plan.length());
            // Removing current makes the next file start with a fresh temporary document.
            job.put("index", i + 1); job.remove("current"); persist();
        }
    }
    /**
     * Joins the first length components with "/"; a length of 0 gives "".
     */
    private static String key(JSONArray parts, int length) throws JSONException { StringBuilder out = new StringBuilder(); for (int i = 0; i < length; i++) { if (i > 0) out.append('/'); out.append(parts.getString(i)); } return out.toString(); }
    /**
     * Downloads into a randomly named .part document inside the target folder. current records its
     * uri, offset and, later, sha and published, so each phase can resume.
     */
    private void downloadFile(JSONObject entry, Uri parent, String name, int index, int total) throws Exception {
        JSONObject current = job.optJSONObject("current"); long size = entry.getLong("size"); String etag = entry.getString("etag"), path = entry.getString("path");
        // The plan's etag and size must still match HEAD before any bytes are read or written.
        JSONObject head = api.head(path); if (!head.getString("etag").equals(etag) || head.getLong("size") != size) throw new IOException("源文件已变化，停止续传：" + name);
        // The temporary document is created and saved before data arrives, so a resume writes into
        // the same file.
        if (current == null) { String temporaryName = "yfk-" + UUID.randomUUID() + ".part"; Uri temporary = create(parent, "application/octet-stream", temporaryName); current = new JSONObject().put("uri", temporary.toString()).put("tempName", temporaryName).put("offset", 0).put("name", name).put("parent", parent.toString()); job.put("current", current); persist(); }
        // A recorded hash means the file was already published; only confirm it still has that content.
        Uri temporaryUri = Uri.parse(current.getString("uri")); if (current.has("sha") && find(parent, name) != null) { Uri target = find(parent, name); if (!hash(target).equals(current.getString("sha"))) throw new IOException("目标文件内容已变化，不能覆盖"); return; }
        // already is the offset from the last saved checkpoint for this file.
        long already = current.getLong("offset");
        // Existing bytes are passed to DurableDownload.verify with the block records stored for
        // this plan index before the download continues.
        if (already > 0) try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(temporaryUri, "r"); FileInputStream input = pfd == null ? null : new ParcelFileDescriptor.AutoCloseInputStream(pfd)) { if (input == null) throw new IOException("无法读取下载断点"); progress("正在核对已下载片段，请稍候…"); DurableDownload.verify(input.getChannel(), already, store.blocks(job.getString("id"), index, already), api::check); }
        // The file is opened in "rw" mode so existing content is kept and writing can continue at
        // the offset.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(temporaryUri, "rw"); FileOutputStream output = pfd == null ? null : new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
            if (output == null) throw new IOException("保存目录授权已失效");
            // DurableDownload.prepare gets the channel, the resume offset and the expected size
            // before any copy.
            FileChannel channel = output.getChannel(); long offset = current.getLong("offset"); DurableDownload.prepare(channel, offset, size);
            // When offset equals size, the request is skipped and the code goes straight to
            // verification and publishing.
            if (offset < size) {
                // If-Match ties the request to the planned etag. From offset 1000 of 5000, the
                // response must be 206 with length 4000 and Content-Range "bytes 1000-4999/5000";
                // from 0 it must be 200 with the full length.
                Map<String, String> headers = new HashMap<>(); headers.put("If-Match", etag); if (offset > 0) headers.put("Range", "bytes=" + offset + "-"); HttpURLConnection connection = api.open("GET", "download?path=" + TransferApi.encode(path), headers, null); InputStream remote = null;
                // The journal rolls the in-memory offset back when the checkpoint cannot be stored.
                try { remote = connection.getInputStream(); if (connection.getResponseCode() != (offset > 0 ? 206 : 200) || !etag.equals(connection.getHeaderField("ETag")) || connection.getContentLengthLong() != size - offset) throw new IOException("服务器续传响应与任务不一致"); if (offset > 0 && !Objects.equals(connection.getHeaderField("Content-Range"), "bytes " + offset + "-" + (size - 1) + "/" + size)) throw new IOException("服务器返回了错误的续传位置"); JSONObject checkpoint = current; DurableDownload.Journal journal = (newOffset, digest, length) -> { long previous = checkpoint.getLong("offset"); checkpoint.put("offset", newOffset); try { store.checkpoint(job, index, newOffset, length, digest); } catch (Exception failure) { checkpoint.put("offset", previous); throw failure; } }; DurableDownload.copy(channel, remote, offset, size, api::check, journal, completed -> progress("下载：" + (index + 1) + " / " + total + " 项 · " + name + " · " + (completed >> 20) + " / " + (size >> 20) + " MiB")); } finally { if (remote != null) remote.close(); connection.disconnect(); api.active = null; }
            }
        }
        // The etag is checked again after copying. The content hash is saved before renaming, so a
        // restart after the rename takes the recorded-hash path and never downloads the file
        // again.
        if (!api.head(path).getString("etag").equals(etag)) throw new IOException("下载期间源文件已变化，未发布文件"); api.check(); current.put("sha", hash(temporaryUri)); persist();
        // An existing file of the same name is never replaced. Renaming the temporary document is
        // what publishes it under its final name.
        if (find(parent, name) != null) throw new IOException("本机存在同名文件，未覆盖"); Uri published = DocumentsContract.renameDocument(getContentResolver(), temporaryUri, name); if (published == null) throw new IOException("保存位置不支持文件改名，请使用本机普通文件夹"); current.put("published", published.toString()); persist();
    }
    /**
     * Every created name passes through FolderTransfer.filename, and a null result from the
     * provider stops the job.
     */
    private Uri create(Uri parent, String mime, String name) throws Exception { api.check(); Uri created = DocumentsContract.createDocument(getContentResolver(), parent, mime, FolderTransfer.filename(name)); if (created == null) throw new IOException("无法创建本机文件或目录"); return created; }
    /**
     * Scans the parent's children and returns the first whose display name matches exactly, or
     * null if none match.
     */
    private Uri find(Uri parent, String name) throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(parent, DocumentsContract.getDocumentId(parent));
        try (Cursor cursor = getContentResolver().query(children, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            if (cursor == null) throw new IOException("无法读取保存目录"); while (cursor.moveToNext()) if (name.equals(cursor.getString(1))) return DocumentsContract.buildDocumentUriUsingTree(parent, cursor.getString(0));
        } return null;
    }
    /**
     * Reads the MIME type of one document; a missing row stops the job.
     */
    private String mime(Uri uri) throws Exception { try (Cursor cursor = getContentResolver().query(uri, new String[] { DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null)) { if (cursor == null || !cursor.moveToFirst()) throw new IOException("本机目录不存在"); return cursor.getString(0); } }
}
