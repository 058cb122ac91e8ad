/*
 * Shows the login form, sends its three fields to AuthService on each press, and watches
 * AuthService's user-info result: data opens MainActivity and closes this screen, while anything
 * else puts the result's error text on screen.
 */
package com.obtatix.tunnel_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.obtatix.tunnel_android.services.AuthService;

import org.json.JSONException;

public class LoginActivity extends Activity {

    private final AuthService authService = new AuthService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EditText email = findViewById(R.id.email);
        EditText password = findViewById(R.id.password);
        EditText passCode = findViewById(R.id.pass_code);
        TextView error = findViewById(R.id.error);

        // Registered once in onCreate, before any press, so every login answer reaches it.
        authService.getUserInfo().observeForever(result -> {
            if (result.getData() != null) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                error.setText(result.getError());
            }
        });

        findViewById(R.id.login).setOnClickListener(v -> {
            // Clearing first keeps an error from the previous attempt from lingering while this
            // one is pending; a JSONException from building the request is shown in the same
            // field.
            error.setText("");
            try {
                authService.login(email.getText().toString(), password.getText().toString(), passCode.getText().toString());
            } catch (JSONException e) {
                error.setText(e.getMessage());
            }
        });
    }
}
