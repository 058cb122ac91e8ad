/*
 * Talks to the tunnel backend for one device and exposes the results as LiveData. acquire,
 * fetchNodes and fetchDevices each send one authenticated GET, and an ApiCallback tagged with a
 * type string parses the body into network info, a node list or a device list. renew starts one
 * background thread that posts a keep-alive every three minutes with the latest ip and uniqueId,
 * and onCleared interrupts it. deviceId goes into the X-DID header of every request, so that
 * header stays null until setDeviceId is called.
 */
package com.obtatix.tunnel_android.services;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obtatix.tunnel_android.BYCApplication;
import com.obtatix.tunnel_android.LoginActivity;
import com.obtatix.tunnel_android.lib.HttpUtil.HttpUtil;
import com.obtatix.tunnel_android.models.Device;
import com.obtatix.tunnel_android.models.GetNodeResponse;
import com.obtatix.tunnel_android.models.NetworkInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkService extends ViewModel {

    private static final String TAG = "NetworkService";

    private static final Gson gson = new Gson();

    private static final String getNodeUrl = "https://api.example/api/v2/tunnel/smartwan/network";

    private static final String acquireUrl = "https://api.example/api/v1/tunnel/smartwan/network/acquire";

    private static final String renewUrl = "https://api.example/api/v1/tunnel/smartwan/network/renew";

    private static final String devicesUrl = "https://api.example/api/v1/tunnel/smartwan/user/devices";

    private static final String API_GET_NODES = "getNodes";

    private static final String API_ACQUIRE = "acquire";

    private static final String API_RENEW = "renew";

    private static final String API_GET_DEVICES = "getDevices";

    /**
     * Separate AuthService instance, used only to read the cached token for headers and to clear
     * the session when login is required.
     */
    private final AuthService authService = new AuthService();

    private String deviceId;

    /**
     * Non-null while a renew loop exists; renew checks it to avoid starting a second loop, and the
     * loop resets it to null when interrupted.
     */
    private Thread renewThread;

    /**
     * renew updates ip and uniqueId under the lock on this, and the loop reads them under the same
     * lock, so a running loop picks up new values on its next pass.
     */
    private String ip;

    private String uniqueId;

    private final MutableLiveData<GetNodeResponse> nodes = new MutableLiveData<>();

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setRenewThread(Thread thread) {
        this.renewThread = thread;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public LiveData<GetNodeResponse> getNodes() {
        return nodes;
    }

    public void setNodes(GetNodeResponse nodeResponse) {
        nodes.postValue(nodeResponse);
    }

    private final MutableLiveData<NetworkInfo> networkInfo = new MutableLiveData<>();

    public LiveData<NetworkInfo> getNetworkInfo() {
        return networkInfo;
    }

    private final MutableLiveData<List<Device>> devices = new MutableLiveData<>();

    public LiveData<List<Device>> getDevices() {
        return devices;
    }

    public void setNetworkInfo(NetworkInfo info) {
        networkInfo.postValue(info);
    }

    public void acquire() {
        HttpUtil.get(acquireUrl, commonHeaders(), new ApiCallback(API_ACQUIRE));
    }

    public void setDevices(List<Device> devices) {
        this.devices.postValue(devices);
    }

    /**
     * When a loop already exists, only the values are replaced, and the next request, at most
     * three minutes later, uses them; otherwise a new thread stores them and enters renewInterval.
     */
    public void renew(String ip, String uniqueId) {
        if (renewThread != null) {
            synchronized (this) {
                this.ip = ip;
                this.uniqueId = uniqueId;
                return;
            }
        }
        this.renewThread = new Thread(() -> {
            this.ip = ip;
            this.uniqueId = uniqueId;
            renewInterval();
        });
        this.renewThread.start();
    }

    /**
     * Ends the renew loop once the screen that owns this ViewModel is gone.
     */
    @Override
    protected void onCleared() {
        if (renewThread != null) {
            renewThread.interrupt();
        }
    }

    private void renewInterval() {
        Log.d(TAG, "start renew thread");
        // Runs until interrupted: each pass builds the body from the current ip and uniqueId with
        // org_id fixed at "0", sends it, then sleeps three minutes, so the first renew goes out
        // immediately.
        while (true) {
            JSONObject postJson = new JSONObject();
            synchronized (this) {
                try {
                    postJson.put("ip", ip);
                    postJson.put("uniq_id", uniqueId);
                    postJson.put("org_id", "0");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            HttpUtil.postJson(renewUrl, postJson, commonHeaders(), new ApiCallback(API_RENEW));
            try {
                TimeUnit.MINUTES.sleep(3);
            } catch (InterruptedException e) {
                // 当线程被中断时，可以在这里处理中断后的逻辑
                Log.d(TAG, "renew thread interrupted" + e.getMessage());
                // Clearing the field lets a later renew call start a fresh thread instead of only
                // updating values for a loop that has ended.
                renewThread = null;
                return;
            }
        }
    }

    public void fetchNodes() {
        // Exceptions thrown while building or sending the request are only logged, and nodes keeps
        // its last value.
        try {
            HttpUtil.get(getNodeUrl, commonHeaders(), new ApiCallback(API_GET_NODES));
        } catch (Exception e) {
            Log.d(TAG, "fetchNodes error", e);
        }
    }

    public void fetchDevices() {
        try {
            HttpUtil.get(devicesUrl, commonHeaders(), new ApiCallback(API_GET_DEVICES));
        } catch (Exception e) {
            Log.d(TAG, "fetchDevices error", e);
        }
    }

    /**
     * Built fresh for each request, so Authorization reflects the currently stored token; it holds
     * null when no login is cached.
     */
    private Map<String, String> commonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authService.getAuthorization());
        headers.put("X-DID", deviceId);
        headers.put("X-NAME", Build.MODEL);
        headers.put("X-PLATFORM", "android");
        return headers;
    }

    public class ApiCallback implements HttpUtil.HttpCallback {

        private final String type;

        public ApiCallback(String type) {
            this.type = type;
        }

        @Override
        public void onSuccess(HttpUtil.ApiResponse response) {
            // The type given at construction decides how the body is parsed; an unknown type is
            // only logged as a warning.
            switch (type) {
                case API_ACQUIRE:
                    NetworkInfo ni = gson.fromJson(response.data, NetworkInfo.class);
                    NetworkService.this.setNetworkInfo(ni);
                    break;
                case API_GET_NODES:
                    GetNodeResponse nodeResponse = gson.fromJson(response.data, GetNodeResponse.class);
                    NetworkService.this.setNodes(nodeResponse);
                    break;
                case API_RENEW:
                    Log.d(TAG, "renew: " + response.data);
                    break;
                case API_GET_DEVICES:
                    // An anonymous TypeToken subclass keeps the List<Device> element type, which
                    // Gson needs to build Device objects rather than generic maps.
                    List<Device> devices = gson.fromJson(response.data, new TypeToken<List<Device>>() {
                    }.getType());
                    NetworkService.this.setDevices(devices);
                    Log.d(TAG, "devices: " + response.data);
                    break;
                default:
                    Log.w(TAG, type + " unsupported");
            }
        }

        @Override
        public void onError(String error) {
            Log.d(TAG, type + " " + error);
            // Failures are also queued for upload by ReportLogService, prefixed with the request
            // type, for example "renew: " followed by the error.
            ReportLogService.getInstance().report(type + ": " + error);
        }

        @Override
        public void onLoginRequired() {
            // Drops the cached session so getAuthorization returns null, then opens the login
            // screen; FLAG_ACTIVITY_NEW_TASK is required because the application context, not an
            // activity, starts it.
            authService.logout();
            Intent intent = new Intent(BYCApplication.getInstance(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BYCApplication.getInstance().startActivity(intent);
        }
    }
}
