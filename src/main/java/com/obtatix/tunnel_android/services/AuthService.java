/*
 * Handles sign-in and the cached session. login posts the credentials, and on success ApiCallback
 * caches the raw response in ExpiringStore under one key and publishes the user through LiveData;
 * on failure it publishes an error. The token, email and user accessors each re-read and re-parse
 * that cached JSON, so they return null before any login is stored and after logout removes it.
 */
package com.obtatix.tunnel_android.services;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obtatix.tunnel_android.BYCApplication;
import com.obtatix.tunnel_android.lib.HttpUtil.HttpUtil;
import com.obtatix.tunnel_android.lib.Result;
import com.obtatix.tunnel_android.models.ExpiringStore;
import com.obtatix.tunnel_android.models.LoginResponse;
import com.obtatix.tunnel_android.models.UserInfo;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthService extends ViewModel {

    private final String TAG = "AuthService";
    private final static Gson gson = new Gson();

    /**
     * Application instance used to open the ExpiringStore; it lives as long as the process rather
     * than any single screen.
     */
    private final Context context;

    private final String LOGIN_RESPONSE_KEY = "login_response";

    private final MutableLiveData<Result<UserInfo>> userInfoLiveData = new MutableLiveData<>();

    public AuthService() {
        this.context = BYCApplication.getInstance();
    }

    public LiveData<Result<UserInfo>> getUserInfo() {
        return userInfoLiveData;
    }

    /**
     * postValue can be called from any thread, so the login callbacks can use it wherever HttpUtil
     * runs them.
     */
    public void setUserInfo(UserInfo info) {
        userInfoLiveData.postValue(new Result<>(info, null));
    }

    public void setError(String error) {
        userInfoLiveData.postValue(new Result<>(null, error));
    }

    public String getAuthorization() {
        JSONObject data = ExpiringStore.getInstance(this.context).get(LOGIN_RESPONSE_KEY);
        if (data != null) {
            LoginResponse loginResponse = gson.fromJson(data.toString(), LoginResponse.class);
            return loginResponse.getToken().getToken();
        }
        return null;
    }

    public String getEmail() {
        JSONObject data = ExpiringStore.getInstance(this.context).get(LOGIN_RESPONSE_KEY);
        if (data != null) {
            LoginResponse loginResponse = gson.fromJson(data.toString(), LoginResponse.class);
            return loginResponse.getUser().getEmail();
        }
        return null;
    }

    public UserInfo getUserFromStorage() {
        JSONObject data = ExpiringStore.getInstance(BYCApplication.getInstance()).get(LOGIN_RESPONSE_KEY);
        if (data != null) {
            Log.d(TAG, "load from cache success");
            LoginResponse loginResponse = gson.fromJson(data.toString(), LoginResponse.class);
            return loginResponse.getUser();
        } else {
            Log.d(TAG, "load from storage fail");
            return null;
        }
    }

    public void logout() {
        ExpiringStore.getInstance(BYCApplication.getInstance()).remove(LOGIN_RESPONSE_KEY);
    }

    /**
     * Sends email, password and pass_code as JSON, and the outcome arrives later through
     * ApiCallback rather than as a return value. The email goes to ReportLogService first, so
     * later log batches carry it, including a failed-login report.
     */
    public void login(String email, String password, String code) throws JSONException {
        JSONObject postJson = new JSONObject();
        postJson.put("email", email);
        postJson.put("password", password);
        postJson.put("pass_code", code);

        HashMap<String, String> headers = new HashMap<>();

        ReportLogService.getInstance().setEmail(email);

        HttpUtil.postJson("https://dash.example/api/v1/tunnel/smartwan/user/login", postJson, headers, new ApiCallback());
    }

    public class ApiCallback implements HttpUtil.HttpCallback {

        @Override
        public void onSuccess(HttpUtil.ApiResponse response) {
            LoginResponse loginResponse = gson.fromJson(response.data, LoginResponse.class);
            // Stores the raw JSON with a lifetime of expiredIn times 1000 in long arithmetic, so
            // 3600 becomes 3,600,000. Storing before publishing means an observer reacting to the
            // new user can already read the token via getAuthorization.
            ExpiringStore.getInstance(BYCApplication.getInstance()).put(LOGIN_RESPONSE_KEY, response.data, loginResponse.getToken().getExpiredIn() * 1000L);
            AuthService.this.setUserInfo(loginResponse.getUser());
            Log.d(TAG, "用户登录成功，返回的用户信息为：" + loginResponse.getUser());
        }

        @Override
        public void onError(String error) {
            Log.d(TAG, "用户登录失败: " + error);
            AuthService.this.setError(error);
            ReportLogService.getInstance().report("用户登录失败：" + error);
        }
    }
}
