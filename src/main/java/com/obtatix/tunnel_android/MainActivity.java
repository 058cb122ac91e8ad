/*
 * Main screen for a logged-in user: without a stored user it forwards to LoginActivity, otherwise
 * it shows the email, loads nodes and devices from NetworkService into a spinner and a list, and
 * on Connect asks for VPN consent before calling acquire. The NetworkInfo that acquire delivers
 * triggers startTunnel, which renews the address and starts a TunnelClient with the selected node,
 * the stored authorization and the direct routes from the last nodes answer; the client's
 * callbacks drive the status text.
 */
package com.obtatix.tunnel_android;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.obtatix.tunnel_android.models.GetNodeResponse;
import com.obtatix.tunnel_android.models.NetworkInfo;
import com.obtatix.tunnel_android.models.Node;
import com.obtatix.tunnel_android.models.UserInfo;
import com.obtatix.tunnel_android.services.AuthService;
import com.obtatix.tunnel_android.services.NetworkService;
import com.obtatix.tunnel_android.services.ReportLogService;

public class MainActivity extends Activity {

    /**
     * Request code that identifies the consent dialog's answer in onActivityResult.
     */
    private static final int REQUEST_VPN = 1;

    private final AuthService authService = new AuthService();

    /**
     * NetworkService is a ViewModel held in this activity's own store, so it lives as long as the
     * activity and is cleared in onDestroy.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    private final NetworkService networkService = new ViewModelProvider(viewModelStore,
            new ViewModelProvider.NewInstanceFactory()).get(NetworkService.class);

    private UserInfo user;

    /**
     * Last nodes answer, kept for its direct map when a tunnel starts.
     */
    private GetNodeResponse nodeResponse;

    /**
     * Replaced on every NetworkInfo; Disconnect stops only the most recent one.
     */
    private TunnelClient tunnelClient;

    private Spinner nodes;

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = authService.getUserFromStorage();
        if (user == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // The return keeps the rest of onCreate from running with no layout and a null user.
            return;
        }
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.email)).setText(user.getEmail());
        nodes = findViewById(R.id.nodes);
        status = findViewById(R.id.status);
        ListView devices = findViewById(R.id.devices);

        // Tags later log reports with this account's email.
        ReportLogService.getInstance().setEmail(authService.getEmail());
        // ANDROID_ID identifies this device to NetworkService.
        networkService.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Observers are attached before fetchNodes and fetchDevices so no answer is missed.
        networkService.getNodes().observeForever(response -> {
            nodeResponse = response;
            nodes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, response.getNodes()));
        });
        networkService.getDevices().observeForever(list ->
                devices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list)));
        networkService.getNetworkInfo().observeForever(this::startTunnel);
        networkService.fetchNodes();
        networkService.fetchDevices();

        findViewById(R.id.connect).setOnClickListener(v -> {
            // prepare returns an Intent only while the user has not yet granted VPN permission;
            // null means consent is already given, so acquire runs at once.
            Intent consent = VpnService.prepare(this);
            if (consent != null) {
                startActivityForResult(consent, REQUEST_VPN);
            } else {
                networkService.acquire();
            }
        });
        findViewById(R.id.disconnect).setOnClickListener(v -> {
            if (tunnelClient != null) {
                tunnelClient.stop();
            }
        });
        findViewById(R.id.logout).setOnClickListener(v -> {
            authService.logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        viewModelStore.clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the consent dialog gives a different result code, and nothing is acquired.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            networkService.acquire();
        }
    }

    /**
     * Runs for every NetworkInfo that acquire produces. With no node selected it does nothing;
     * otherwise it renews the given ip and unique id, creates a fresh TunnelClient and starts it,
     * and runOnUiThread moves each callback's view update onto the main thread.
     */
    private void startTunnel(NetworkInfo info) {
        Node node = (Node) nodes.getSelectedItem();
        if (node == null) {
            return;
        }
        networkService.renew(info.getIp(), info.getUniqueId());
        tunnelClient = new TunnelClient();
        tunnelClient.setCallback(new TunnelClient.TunnelClientCallback() {
            @Override
            public void onConnected() {
                runOnUiThread(() -> status.setText(R.string.status_connected));
            }

            @Override
            public void onReconnect() {
                runOnUiThread(() -> status.setText(R.string.status_reconnecting));
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(() -> status.setText(R.string.status_disconnected));
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(() -> status.setText(getString(R.string.status_error, e.getMessage())));
            }
        });
        tunnelClient.start(node.getCipher(), node.getIp(), node.getPort(), authService.getAuthorization(),
                user.getClusterId(), info, nodeResponse.getDirect());
    }
}
