/*
 * Collects log lines from anywhere in the app and uploads them in batches. report adds a line to a
 * concurrent queue, and the run loop of the single shared instance wakes every second, drains a
 * batch and posts it with the stored email and version. Uploading happens only once this thread
 * has been started, and AuthService.login sets the email.
 */
package com.obtatix.tunnel_android.services;

import android.util.Log;

import com.obtatix.tunnel_android.lib.HttpUtil.HttpUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportLogService extends Thread {

    private static final String TAG = "ReportLogService";

    private static final Gson gson = new Gson();

    private static final String loggingUrl = "https://api.example/api/v1/smartwan/logging";

    private static final ReportLogService instance = new ReportLogService();

    private String email;
    private String version;
    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();

    public void setEmail(String email) {
        this.email = email;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEmail() {
        return this.email;
    }

    public String getVersion() {
        return this.version;
    }

    public static ReportLogService getInstance() {
        return instance;
    }

    public ConcurrentLinkedQueue<String> getQueue() {
        return this.queue;
    }

    public void report(String line) {
        // Caps the backlog: the size check and the add are separate steps, so the queue stops
        // growing at about 10,001 lines, and later lines are dropped without notice.
        if (this.queue.size() <= 10000) {
            this.queue.add(line);
        }
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                TimeUnit.SECONDS.sleep(1);
                if (this.queue.isEmpty()) continue;
                List<String> logs = new ArrayList<>();
                // Takes lines while the batch holds 100 or fewer, so a batch has up to 101
                // entries; with 250 queued, batches of 101, 101 and 48 go out on three successive
                // seconds.
                while (!this.queue.isEmpty() && logs.size() <= 100) {
                    logs.add(this.queue.poll());
                }
                JSONArray arr = new JSONArray();
                for (int i = 0; i < logs.size(); i++) {
                    arr.put(i, logs.get(i));
                }
                JSONObject postJson = new JSONObject();
                postJson.put("email", this.email);
                postJson.put("version", this.version);
                postJson.put("content", arr);
                HttpUtil.postJson(loggingUrl, postJson, null, new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(HttpUtil.ApiResponse response) {
                        // 上报日志，忽略返回值
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "onError: " + error);
                    }
                });
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so the while condition sees it
                // and the loop ends.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other failure is logged and the loop continues; lines already drained into
                // this batch are not re-queued.
                Log.d(TAG, "上报日志失败: " + e.getMessage());
            }
        }
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    class LogRequest {
        String email;
        String version;
        List<String> content;
    }
}
