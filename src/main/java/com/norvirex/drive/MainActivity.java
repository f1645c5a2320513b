/*
 * An activity whose screens are built in code. The login screen runs DriveSession.login on a
 * background thread and applies the result on the UI thread only if DriveSession.generation has
 * not changed since the click. The main screen opens three system pickers. onActivityResult either
 * starts FolderDownloadService directly, or stores tasks in TransferStore and starts
 * ResumeTransferService with a task id and the session cookie. The task list is rebuilt from the
 * store every second while the activity is resumed and after each change. A null tasks field marks
 * that the login screen is showing.
 */
package com.norvirex.drive;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in, then starts folder downloads and resumable transfers and lists the user's tasks. The
 * screens are built in code.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the three pickers apart.
     */
    private static final int PICK_FOLDER = 1, PICK_UPLOAD = 2, PICK_DOWNLOAD = 3;
    private static final int ACCENT = 0xFF1E5A9C;
    /**
     * Bound to the main looper so that refresh runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Runs every second while the activity is resumed; it redraws only the main screen.
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (tasks != null) showTasks();
            // Reschedules itself; onPause removes the pending post to stop the loop, and onResume
            // posts it again.
            handler.postDelayed(this, 1000);
        }
    };
    private TransferStore store;
    private EditText remote;
    private TextView folderStatus, transferStatus, message;
    private LinearLayout tasks;

    private interface Action { void run() throws Exception; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new TransferStore(this);
        // The services' notifications carry the pause and cancel actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        // A cookie still held in the process skips the login screen.
        if (DriveSession.cookie != null) showMain(); else showLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        // Stops the refresh loop before the activity leaves the foreground.
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, 16 dp at a density of 2.0 gives 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout layout(int orientation, View... views) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(orientation);
        for (View view : views) layout.addView(view);
        return layout;
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        return view;
    }

    private EditText field(String hint) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setSingleLine();
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        return view;
    }

    private View icon(String kind, int size) {
        DriveIcon view = new DriveIcon(this, kind, ACCENT);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return view;
    }

    private void showLogin() {
        // Null tells refresh and onActivityResult that no main screen is showing.
        tasks = null;
        EditText name = field("用户名"), password = field("密码");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView error = text("");
        // The listener is set afterwards because its lambda refers to signIn, which cannot be used
        // inside its own initializer.
        Button signIn = button("登录", null);
        signIn.setOnClickListener(v -> {
            // Captured on the UI thread before the network call, to be compared when the result
            // comes back.
            long generation = DriveSession.generation;
            String user = name.getText().toString(), secret = password.getText().toString();
            // Disabled while a sign-in runs; only a failure enables it again.
            signIn.setEnabled(false);
            error.setText("正在登录…");
            // The network call runs off the UI thread, and runOnUiThread brings each outcome back.
            new Thread(() -> {
                try {
                    DriveSession.Login login = DriveSession.login(user, secret);
                    runOnUiThread(() -> {
                        // A sign-in or sign-out that happened meanwhile wins over this result.
                        if (DriveSession.generation != generation) return;
                        DriveSession.accept(login.cookie, login.user);
                        showMain();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        if (DriveSession.generation != generation) return;
                        error.setText("登录失败：" + e.getMessage());
                        signIn.setEnabled(true);
                    });
                }
            }, "yfk-login").start();
        });
        LinearLayout form = layout(LinearLayout.VERTICAL, icon("person", 64), text("YFK 网盘"),
            name, password, signIn, error);
        form.setGravity(Gravity.CENTER);
        form.setPadding(dp(32), dp(32), dp(32), dp(32));
        form.setBackground(new BrandBackground(getResources(), 0xCCFFFFFF));
        setContentView(form);
    }

    private void showMain() {
        // Each call builds new views and replaces the fields, so only the latest screen is
        // updated.
        remote = field("远程路径，如 /照片");
        folderStatus = text("");
        transferStatus = text("");
        message = text("");
        tasks = layout(LinearLayout.VERTICAL);
        LinearLayout page = layout(LinearLayout.VERTICAL,
            layout(LinearLayout.HORIZONTAL, text(DriveSession.user.optString("name")),
                button("退出登录", v -> { DriveSession.clear(); showLogin(); })),
            remote,
            layout(LinearLayout.HORIZONTAL, icon("folder", 32), button("文件夹下载",
                v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER))),
            layout(LinearLayout.HORIZONTAL, icon("transfer", 32), button("上传",
                v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_UPLOAD)),
                button("下载",
                v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_DOWNLOAD))),
            folderStatus, transferStatus, message,
            button("清理已完成", v -> change(() -> store.clearDone(owner()))), tasks);
        page.setPadding(dp(16), dp(16), dp(16), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        showTasks();
    }

    private String owner() {
        // Tasks are stored and listed by this user id string.
        return DriveSession.user.optString("id");
    }

    /** Runs a change to the tasks, shows its error if any, and redraws the list. */
    private void change(Action action) {
        // On success the old message is cleared; on failure its text is shown. The list is redrawn
        // in both cases.
        try {
            action.run();
            message.setText("");
        } catch (Exception e) {
            message.setText(e.getMessage());
        }
        showTasks();
    }

    private void showTasks() {
        // The status lines come from static fields on the two services.
        folderStatus.setText(FolderDownloadService.status);
        transferStatus.setText(ResumeTransferService.status);
        // Rebuilds the whole list on every call, including the once-a-second refresh.
        tasks.removeAllViews();
        try {
            for (JSONObject task : store.list(owner())) {
                String id = task.getString("id");
                LinearLayout actions = layout(LinearLayout.HORIZONTAL);
                // Any state other than "done" can be started again.
                if (!task.optString("state").equals("done"))
                    actions.addView(button("继续", v -> start(id)));
                // A task without a remote session is confirmed before upload-start, one with a
                // session by reconfirming the session's expected version.
                if (task.has("conflictVersion")) actions.addView(button("确认覆盖", v -> change(() -> {
                    // Reads the stored copy rather than the row's snapshot, which may be up to a
                    // second old.
                    JSONObject current = store.get(id);
                    current.put(current.has("remoteId") ? "reconfirm" : "overwrite", true);
                    store.save(current);
                    start(id);
                })));
                // The task that ResumeTransferService is running at the moment gets no delete
                // button.
                if (!(ResumeTransferService.busy.get() && id.equals(ResumeTransferService.currentId)))
                    actions.addView(button("删除", v -> change(() -> store.remove(id))));
                tasks.addView(text(task.getString("name") + " · "
                    + task.optString("message", "等待开始")));
                tasks.addView(actions);
            }
        } catch (JSONException e) {
            // A task missing "id" or "name" stops the loop; rows built before it stay on screen.
            message.setText(e.getMessage());
        }
    }

    private void start(String id) {
        // The cookie is sent with every start, so the service does not read the session itself.
        startService(new Intent(this, ResumeTransferService.class).putExtra("id", id)
            .putExtra("cookie", DriveSession.cookie));
    }

    private JSONObject task(String kind, String path, String name) throws JSONException {
        // New tasks get a random UUID id and start in the "queued" state.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("owner", owner())
            .put("kind", kind).put("path", path).put("name", name).put("state", "queued");
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Returns null when the provider gives no row.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Ignores cancelled pickers and any result that arrives while the login screen is showing.
        if (result != RESULT_OK || data == null || tasks == null) return;
        // The remote path is read when the picker answers, not when it was opened.
        String path = remote.getText().toString().trim();
        // Trees get both read and write permission, since files are written into them.
        int both = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        change(() -> {
            if (request == PICK_FOLDER) {
                // Taking a persistable permission lets the service keep using the tree after this
                // result is handled.
                getContentResolver().takePersistableUriPermission(data.getData(), both);
                startService(new Intent(this, FolderDownloadService.class).setData(data.getData())
                    .putExtra("path", path).putExtra("cookie", DriveSession.cookie));
            } else if (request == PICK_UPLOAD) {
                ClipData clip = data.getClipData();
                List<JSONObject> added = new ArrayList<>();
                // A single pick arrives in getData with no ClipData, so the loop runs once; a
                // multiple pick lists its items in the ClipData.
                for (int i = 0; i < (clip == null ? 1 : clip.getItemCount()); i++) {
                    Uri source = clip == null ? data.getData() : clip.getItemAt(i).getUri();
                    // Upload sources are only read, so read permission is enough.
                    getContentResolver().takePersistableUriPermission(source,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String name = UrlPolicy.safeFilename(displayName(source));
                    // The root "/" is treated as "" to avoid a double slash. For example,
                    // "/photos" and "one.bin" give "/photos/one.bin".
                    added.add(task("upload", (path.equals("/") ? "" : path) + "/" + name, name)
                        .put("source", source.toString()));
                }
                // All tasks are stored before any start; only the first task's id is sent to the
                // service here.
                store.addAll(added);
                start(added.get(0).getString("id"));
            } else if (request == PICK_DOWNLOAD) {
                getContentResolver().takePersistableUriPermission(data.getData(), both);
                // The task name is the path's last segment: "/photos" gives "photos".
                JSONObject task = task("download", path, path.substring(path.lastIndexOf('/') + 1))
                    .put("tree", data.getData().toString());
                // If add throws, for example at the store's task limit, start is never reached and
                // change shows the error.
                store.add(task);
                start(task.getString("id"));
            }
        });
    }
}
