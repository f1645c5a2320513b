/*
 * Drives MainActivity end to end under Robolectric. It draws the login background, signs in with a
 * wrong and then the right password, and uses each picker in turn, checking the service intents
 * started and the tasks stored for user "u1". It then presses both kinds of overwrite confirmation
 * and triggers the store's task limit. pick clicks a button and answers the picker it opened with
 * RESULT_OK, as the system would.
 */
package com.norvirex.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.StorageProvider;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends StandIns {
    /** Clicks the button and answers the picker it opens as the system would. */
    private void pick(String label, Intent answer) {
        buttons(label).get(0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
    }

    private List<JSONObject> tasks() throws Exception {
        return new TransferStore(activity).list("u1");
    }

    @Test
    public void signInThenStartEachTransferFromTheMainScreen() throws Exception {
        write(phone, "one.bin", 1000);
        write(phone, "two.txt", 20);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Drawable background = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getBackground();
        assertTrue(background instanceof BrandBackground);
        Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 200, 100);
        background.draw(new Canvas(drawn));
        // A non-zero pixel shows that the background drew something at that point.
        assertNotEquals(0, drawn.getPixel(150, 90));

        signInOnScreen("wrong");
        until(() -> shows("用户名或密码错误"));
        signInOnScreen("secret");
        until(() -> shows("退出登录"));

        views(EditText.class).get(0).setText("/photos");
        pick("文件夹下载", new Intent().setData(tree));
        Intent folder = shadowOf(activity).getNextStartedService();
        assertEquals(FolderDownloadService.class.getName(), folder.getComponent().getClassName());
        assertEquals(tree, folder.getData());
        assertEquals("/photos", folder.getStringExtra("path"));
        assertEquals(DriveSession.cookie, folder.getStringExtra("cookie"));

        ClipData documents = ClipData.newRawUri("", StorageProvider.document("one.bin"));
        documents.addItem(new ClipData.Item(StorageProvider.document("two.txt")));
        Intent picked = new Intent();
        picked.setClipData(documents);
        pick("上传", picked);
        Intent upload = shadowOf(activity).getNextStartedService();
        // The store lists newest first here, so one.bin is at index 1 and two.txt at index 0.
        JSONObject first = tasks().get(1);
        assertEquals(ResumeTransferService.class.getName(), upload.getComponent().getClassName());
        assertEquals(first.getString("id"), upload.getStringExtra("id"));
        assertEquals(DriveSession.cookie, upload.getStringExtra("cookie"));
        assertEquals("/photos/one.bin", first.getString("path"));
        assertEquals("upload", first.getString("kind"));
        assertEquals("/photos/two.txt", tasks().get(0).getString("path"));

        pick("下载", new Intent().setData(tree));
        JSONObject download = tasks().get(0);
        assertEquals(download.getString("id"), shadowOf(activity).getNextStartedService().getStringExtra("id"));
        assertEquals("download", download.getString("kind"));
        // The name comes from the last segment of "/photos".
        assertEquals("photos", download.getString("name"));
        assertEquals(tree.toString(), download.getString("tree"));
        assertTrue(shows("one.bin") && shows("two.txt"));

        // 确认覆盖 on a task before its upload session exists, then on one that has a session.
        TransferStore store = new TransferStore(activity);
        // This task has no remoteId, so confirming sets "overwrite".
        store.save(first.put("conflictVersion", "\"v1\""));
        // This one has a remoteId, so confirming sets "reconfirm" instead.
        store.save(tasks().get(1).put("conflictVersion", "\"v2\"").put("remoteId", "r"));
        // One second lets the refresh loop rebuild the list with the new buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Button confirm : buttons("确认覆盖")) confirm.performClick();
        assertTrue(store.get(first.getString("id")).getBoolean("overwrite"));
        assertFalse(store.get(first.getString("id")).has("reconfirm"));
        assertTrue(tasks().get(1).getBoolean("reconfirm"));

        // A TransferStore error, here its limit of 100 tasks, is shown and starts nothing.
        for (int i = tasks().size(); i < 100; i++) store.add(new JSONObject().put("id", "t" + i).put("owner", "u1").put("name", "t" + i));
        // Drains the services started so far, so the check below sees only what the last pick
        // starts.
        while (shadowOf(activity).getNextStartedService() != null) { }
        pick("下载", new Intent().setData(tree));
        assertTrue(shows("最多100个任务，请先清理已完成记录"));
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
