/*
 * Shared fixtures for the Robolectric tests: fixed account values, startApi to reset login storage
 * and start ApiServer with one node and one direct route, login helpers that drive LoginActivity
 * through its views, and await, which pumps the main looper. The looper has to be pumped because
 * HTTP callbacks post their results there, and tests see them only once it runs.
 */
package com.obtatix.tunnel_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.obtatix.tunnel_android.models.DirectRoute;
import com.obtatix.tunnel_android.models.ExpiringStore;
import com.obtatix.tunnel_android.models.GetNodeResponse;
import com.obtatix.tunnel_android.models.Node;
import com.obtatix.tunnel_android.stubs.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The account, the API stand-in and the waits that the app's tests share.
 */
public class TestSupport {

    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "secret";
    public static final String PASS_CODE = "123456";
    public static final int CLUSTER_ID = 7;
    /**
     * Each cipher is shared by the node or direct entry and the TunnelServer that AppStart starts
     * for it, so both ends agree.
     */
    public static final String NODE_CIPHER = "node0123456789abcdef0123456789ab";
    public static final String DIRECT_CIPHER = "dirc0123456789abcdef0123456789ab";
    /**
     * Key under which the direct route is listed in the nodes answer.
     */
    public static final String DIRECT_SUBNET = "192.168.50.0/24";

    /**
     * Clears the process-wide login store and starts the API stand-in with one node and one direct
     * route at the given tunnel ports.
     */
    public static ApiServer startApi(int nodePort, int directPort) throws IOException {
        // The store is process-wide, so without clearing, a login from one test would carry into
        // the next.
        ExpiringStore.getInstance(RuntimeEnvironment.getApplication()).clear();
        // node-1 is the text the main screen's spinner shows for this node.
        Node node = new Node("tcp", "127.0.0.1", nodePort);
        node.setId(1);
        node.setName("node-1");
        node.setCipher(NODE_CIPHER);
        DirectRoute direct = new DirectRoute();
        direct.setCipher(DIRECT_CIPHER);
        direct.setIp("127.0.0.1");
        direct.setPort(directPort);
        GetNodeResponse network = new GetNodeResponse();
        network.setNodes(List.of(node));
        network.setDirect(Map.of(DIRECT_SUBNET, direct));
        return new ApiServer(EMAIL, PASSWORD, PASS_CODE, CLUSTER_ID, network);
    }

    /**
     * Fills in the login screen with the account's email and pass code and the given password, and
     * presses Log in.
     */
    public static LoginActivity submitLogin(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.pass_code)).setText(PASS_CODE);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /**
     * Logs in on LoginActivity and checks that it opens MainActivity.
     */
    public static void logIn() {
        LoginActivity login = submitLogin(PASSWORD);
        // The login answer comes on an HTTP thread, so await runs the looper until LoginActivity
        // finishes.
        await("login answer", login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    public static Intent nextStartedActivity() {
        // Each call takes the oldest started intent off the shadow's queue and returns null when
        // none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the main looper, where LiveData and the UI land, until the condition holds.
     */
    public static void await(String what, BooleanSupplier condition) {
        // 30-second limit; each failed check sleeps 20 ms so background threads can progress
        // before the looper is idled again.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // idle runs every task already posted to the main looper, so LiveData values posted
            // from other threads are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
