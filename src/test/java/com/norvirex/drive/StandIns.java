/*
 * Base for tests that need the drive and the phone. Before each test it makes two fresh temporary
 * folders, starts DriveServer over one with the single account alice:secret and registers
 * StorageProvider over the other, and after each test it stops the server. The helpers find views
 * on an activity that a subclass must assign first, write and read test files, and move time on by
 * running the main looper or by waiting on latches. Watch hooks into the server's one context to
 * record requests and to hold or cut the first one that matches.
 */
package com.norvirex.drive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DriveServer;
import stubs.StorageProvider;

/** Runs the drive server and the phone's storage provider of stubs/ around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIns {
    /**
     * JUnit gives each test new, empty folders and deletes them afterwards, so no file carries
     * over between tests.
     */
    @Rule public final TemporaryFolder folders = new TemporaryFolder();
    DriveServer server;
    File drive, phone;
    Uri tree;
    Activity activity;

    @Before
    public void startStandIns() throws Exception {
        drive = folders.newFolder("drive");
        phone = folders.newFolder("phone");
        // The server binds loopback port 443 at once, which is why it is stopped after every test
        // before the next one starts.
        server = new DriveServer(drive.toPath(), "alice:secret");
        tree = StorageProvider.register(phone);
        DriveSession.clear();
    }

    @After
    public void stopStandIns() {
        server.stop();
    }

    /** The views of the type on the activity's screen, breadth first. */
    <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Starts at the decor view, so activity must be set first or this throws
        // NullPointerException.
        List<View> pending = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        while (!pending.isEmpty()) {
            // Taking from the front makes the walk breadth first, so views nearer the root come
            // earlier in the result.
            View view = pending.remove(0);
            if (type.isInstance(view)) found.add(type.cast(view));
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pending.add(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    List<Button> buttons(String label) {
        List<Button> found = new ArrayList<>();
        // Labels must match exactly, unlike shows, which accepts any view whose text contains the
        // given text.
        for (Button button : views(Button.class)) if (button.getText().toString().equals(label)) found.add(button);
        return found;
    }

    boolean shows(String text) {
        for (TextView view : views(TextView.class)) if (view.getText().toString().contains(text)) return true;
        return false;
    }

    /** Fills in the sign-in screen as alice and presses 登录. */
    void signInOnScreen(String password) {
        // This relies on the name field and then the password field being the first two EditTexts
        // in breadth-first order, and a missing sign-in button makes the click below throw
        // IndexOutOfBoundsException.
        List<EditText> fields = views(EditText.class);
        fields.get(0).setText("alice");
        fields.get(1).setText(password);
        buttons("登录").get(0).performClick();
    }

    /**
     * Signs in over the API rather than the screen and hands the session to DriveSession. The
     * cookie is returned for tests that call the server directly.
     */
    static String signIn() throws Exception {
        DriveSession.Login login = DriveSession.login("alice", "secret");
        DriveSession.accept(login.cookie, login.user);
        return login.cookie;
    }

    static byte[] write(File folder, String relative, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeat from run to run, so two files of the same
        // size get identical bytes.
        new Random(size).nextBytes(bytes);
        File file = new File(folder, relative);
        // Creates any folders that a nested path such as "a/b.bin" needs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    static byte[] read(File folder, String relative) throws IOException {
        return Files.readAllBytes(new File(folder, relative).toPath());
    }

    /** Runs the main looper, where the services post their cleanup, until done holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the tasks posted to the main looper so far; the short sleep then gives
            // background threads time to move on before done is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Sends the service its foreground notification's action, as a tap on it would. */
    static void tapNotificationAction(Service service) {
        // The service must have gone foreground with a notification, and its first action is the
        // one sent.
        Notification notice = shadowOf(service).getLastForegroundNotification();
        // Hands the saved intent straight to onStartCommand with flags 0 and start id 2.
        service.onStartCommand(shadowOf(notice.actions[0].actionIntent).getSavedIntent(), 0, 2);
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        if (!latch.await(60, TimeUnit.SECONDS)) throw new AssertionError("timed out");
    }

    /**
     * Records the server's requests ("METHOD uri Range"). The first one that matches is held,
     * its body read, until released; or, with a cut, its answer breaks off after that many bytes.
     */
    final class Watch extends Filter {
        /**
         * Server requests run on a pool of threads, so the list is synchronized for the test
         * thread to read it.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each latch counts down once, for the single matched request: held when its body is read,
         * and handled once the server has answered it.
         */
        final CountDownLatch held = new CountDownLatch(1), released = new CountDownLatch(1),
            handled = new CountDownLatch(1);
        private final Pattern match;
        private final long cut;
        /**
         * Guarded by the monitor below, so only the first matching request is held or cut, even
         * when requests arrive at once.
         */
        private boolean matched;

        Watch(String match, long cut) {
            this.match = Pattern.compile(match);
            this.cut = cut;
            // The filter stays on the context until this test's server stops.
            server.context.getFilters().add(this);
        }

        @Override public String description() { return "watch"; }

        @Override public void doFilter(HttpExchange x, Chain chain) throws IOException {
            // A request without a Range header ends with the word "null", so patterns can match on
            // that.
            String line = x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Range");
            seen.add(line);
            synchronized (this) {
                if (matched || !match.matcher(line).find()) {
                    chain.doFilter(x);
                    return;
                }
                matched = true;
            }
            if (cut > 0) {
                // A null input keeps the request body as it is, and only the answer is wrapped.
                x.setStreams(null, new FilterOutputStream(x.getResponseBody()) {
                    long sent;
                    @Override public void write(byte[] b, int off, int len) throws IOException {
                        // The write that crosses the limit is dropped whole, so fewer than cut
                        // bytes may arrive. With cut 100 and one 8192-byte write, none do.
                        if ((sent += len) > cut) throw new IOException("cut");
                        out.write(b, off, len);
                    }
                });
                // The server's handler catches the write failure itself and returns normally,
                // which is why the filter throws again below.
                chain.doFilter(x);
                // Thrown out of the filter, it makes the server close the connection.
                throw new IOException("cut");
            }
            // The whole request body is read before holding, so the client has finished sending
            // and waits only for the answer.
            x.setStreams(new ByteArrayInputStream(x.getRequestBody().readAllBytes()), null);
            held.countDown();
            try {
                // After sixty seconds without a release this throws AssertionError, not
                // IOException.
                await(released);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            chain.doFilter(x);
            // Counted only after the server has answered, so a test can wait for the held request
            // to finish.
            handled.countDown();
        }
    }
}
