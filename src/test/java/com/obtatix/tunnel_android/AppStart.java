/*
 * Starts two TunnelServer instances and an ApiServer wired to their ports, then builds the
 * activity named by the current intent. A finishing activity hands over to the next started
 * intent, and the first one that stays open is printed. All three servers close when the try block
 * ends.
 */
package com.obtatix.tunnel_android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obtatix.tunnel_android.stubs.ApiServer;
import com.obtatix.tunnel_android.stubs.TunnelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its Android host: with the stand-ins running, launches the
 * launcher activity as the system would, follows the screens it opens, prints each screen with its
 * views' texts, and ends. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The API server gets the tunnel servers' ports, so its nodes answer points at them.
        try (TunnelServer node = new TunnelServer(TestSupport.NODE_CIPHER);
             TunnelServer direct = new TunnelServer(TestSupport.DIRECT_CIPHER);
             ApiServer api = TestSupport.startApi(node.getPort(), direct.getPort())) {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (intent != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // A finishing activity has forwarded elsewhere, as MainActivity does without a
                // stored login; its started intent is built next, and the loop ends when none is
                // left.
                if (activity.isFinishing()) {
                    intent = TestSupport.nextStartedActivity();
                } else {
                    System.out.println("Screen: " + activity.getClass().getSimpleName());
                    print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
                    intent = null;
                }
            }
        }
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins, then the hint in brackets, e.g. an empty field with a hint shows as
            // "[hint]", else nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + shown);
        } else if (view instanceof AdapterView) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((AdapterView<?>) view).getCount() + " items");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
