/*
 * Robolectric tests of the login flow and main screen against ApiServer. Each test gets a fresh
 * ApiServer and an emptied login store from startApi and closes the server afterwards. Tests check
 * which activity starts next through the shadow application, and use await for results that arrive
 * from HTTP threads.
 */
package com.obtatix.tunnel_android;

import static com.obtatix.tunnel_android.TestSupport.EMAIL;
import static com.obtatix.tunnel_android.TestSupport.await;
import static com.obtatix.tunnel_android.TestSupport.logIn;
import static com.obtatix.tunnel_android.TestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obtatix.tunnel_android.services.AuthService;
import com.obtatix.tunnel_android.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        // Ports 1 and 2 are only written into the nodes answer; no test here starts a tunnel.
        api = TestSupport.startApi(1, 2);
    }

    @After
    public void tearDown() {
        api.close();
    }

    /**
     * Also checks that the manifest's launcher is MainActivity, so each launch goes through the
     * same entry as a real start.
     */
    private static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void startWithoutLoginShowsLoginScreen() {
        MainActivity main = launch();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginStoresLoginAndOpensMainScreen() {
        // the stand-in's login answer holds a "|" (in the organisation's nickname)
        logIn();
        // A fresh AuthService reads the stored login, showing that it outlived LoginActivity.
        AuthService auth = new AuthService();
        assertNotNull(auth.getAuthorization());
        assertEquals(EMAIL, auth.getEmail());
    }

    @Test
    public void wrongPasswordShowsErrorAndReportsIt() {
        LoginActivity login = TestSupport.submitLogin("wrong");
        TextView error = login.findViewById(R.id.error);
        // The error arrives through an HTTP thread and LiveData, so the looper must run until it
        // shows.
        await("error shown", () -> error.getText().length() > 0);
        assertEquals("wrong email, password or pass code", error.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(new AuthService().getAuthorization());

        // The failed login's error also reaches the report log, whose batches carry the account
        // email and the app version that BYCApplication set.
        await("report posted", () -> api.logs.stream().anyMatch(batch ->
                batch.getAsJsonArray("content").toString().contains("wrong email, password or pass code")));
        JsonObject batch = api.logs.get(api.logs.size() - 1);
        assertEquals(EMAIL, batch.get("email").getAsString());
        assertEquals("1.0.0", batch.get("version").getAsString());
    }

    @Test
    public void storedLoginSkipsLoginScreenUntilItExpires() throws Exception {
        // A one-second expiry lets the test see the stored login lapse; the 1100 ms sleep below
        // outlasts it.
        api.expiredIn = 1;
        logIn();
        MainActivity main = launch();
        assertFalse(main.isFinishing());
        assertEquals(EMAIL, ((TextView) main.findViewById(R.id.email)).getText().toString());

        Thread.sleep(1100);
        // After expiry a launch forwards to LoginActivity, as it does with no login at all.
        assertTrue(launch().isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutOpensLoginScreen() {
        logIn();
        MainActivity main = launch();
        main.findViewById(R.id.logout).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNull(new AuthService().getAuthorization());
    }

    @Test
    public void mainScreenListsNodesAndDevices() {
        logIn();
        MainActivity main = launch();
        Spinner nodes = main.findViewById(R.id.nodes);
        ListView devices = main.findViewById(R.id.devices);
        // Nodes and devices come from separate fetches, so both counts are awaited together.
        await("nodes and devices", () -> nodes.getCount() == 1 && devices.getCount() == 1);
        assertEquals("node-1", nodes.getSelectedItem().toString());
        assertTrue(devices.getItemAtPosition(0).toString().contains("platform=android"));
    }

    @Test
    public void unauthorizedAnswerDropsLoginAndOpensLoginScreen() {
        logIn();
        // After revokeTokens the test expects the main screen's fetches to be answered as
        // unauthorized, clearing the stored login and starting LoginActivity.
        api.revokeTokens();
        launch();
        await("login screen", () -> new AuthService().getAuthorization() == null);
        Intent next = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // This flag is required when an activity is started from a non-activity context such as
        // the Application.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
