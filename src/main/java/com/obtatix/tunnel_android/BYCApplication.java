/*
 * Keeps the process's Application in a static field for global access, and at startup hands the
 * installed version name to the ReportLogService singleton and starts that singleton's thread.
 */
package com.obtatix.tunnel_android;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obtatix.tunnel_android.services.ReportLogService;

public class BYCApplication extends Application {

    private static final String TAG = "BYCApplication";

    private static BYCApplication instance;

    public static BYCApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        ReportLogService reportLogService = ReportLogService.getInstance();
        try {
            reportLogService.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the version stays unset and startup goes on.
            Log.w(TAG, "version not found", e);
        }
        // The log thread is process-wide and can be started once.
        if (reportLogService.getState() == Thread.State.NEW) {
            reportLogService.start();
        }
    }
}
