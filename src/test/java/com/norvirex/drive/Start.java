package com.norvirex.drive;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app here: MainActivity under Robolectric, its host, with the drive server and the
 * phone's storage provider of stubs/ running. It prints the sign-in screen, signs in as alice through
 * it and prints the main screen. Run it with `mvn -q test -Dtest=Start`.
 */
public class Start extends StandIns {
    private void print(String title) {
        System.out.println("== " + title);
        for (TextView view : views(TextView.class))
            System.out.println("  " + view.getText() + (view.getHint() == null ? "" : "  [" + view.getHint() + "]"));
    }

    @Test
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("sign-in");
        signInOnScreen("secret");
        until(() -> shows("退出登录"));
        print("main");
    }
}
