/*
 * Stand-in for the Microsoft account (MSA) auth library for Android
 * (com.microsoft.services.msa:msa-auth, not served by Maven Central). Only the members the app
 * calls. Its login screen is a plain dialog asking for the account's e-mail and password, which it
 * sends to the token endpoint at the setting msa.host (in runs and tests the loopback replacement
 * OneDriveServer); the refresh token is kept in the app's preferences, as MSA keeps it.
 */
package com.microsoft.services.msa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** Signs a Microsoft account in and out; the calls block, so they run off the main thread. */
public class LiveAuthClient {

    private final SharedPreferences preferences;
    private final String clientId;

    public LiveAuthClient(Context context, String clientId) {
        this.preferences = context.getSharedPreferences("msa_auth", Context.MODE_PRIVATE);
        this.clientId = clientId;
    }

    /** Shows the login screen on the activity; the session, or null when cancelled or refused. */
    public LiveConnectSession login(Activity activity, Iterable<String> scopes) {
        String[] answer = activity == null ? null : ask(activity);
        return answer == null ? null : token("grant_type=password&username=" + encode(answer[0])
                + "&password=" + encode(answer[1]) + "&scope=" + encode(String.join(" ", scopes)));
    }

    /** A new session of the account signed in earlier, or null when there is none. */
    public LiveConnectSession loginSilent() {
        String refreshToken = preferences.getString("refresh_token", null);
        return refreshToken == null ? null : token("grant_type=refresh_token&refresh_token=" + encode(refreshToken));
    }

    public void logout() {
        preferences.edit().remove("refresh_token").apply();
    }

    private LiveConnectSession token(String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty("msa.host", "https://login.live.com") + "/oauth20_token.srf").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write((form + "&client_id=" + encode(clientId)).getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                return null;
            }
            JsonObject json;
            try (InputStream in = connection.getInputStream()) {
                json = new JsonParser().parse(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            preferences.edit().putString("refresh_token", json.get("refresh_token").getAsString()).apply();
            return new LiveConnectSession(json.get("access_token").getAsString(),
                    System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000);
        } catch (IOException e) {
            return null;
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** The login screen: e-mail (text1) and password (text2); null when cancelled. */
    private static String[] ask(Activity activity) {
        String[] answer = new String[2];
        CountDownLatch answered = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            LinearLayout form = new LinearLayout(activity);
            form.setOrientation(LinearLayout.VERTICAL);
            EditText email = new EditText(activity);
            email.setId(android.R.id.text1);
            email.setHint("Email, phone or Skype");
            EditText password = new EditText(activity);
            password.setId(android.R.id.text2);
            password.setHint("Password");
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            form.addView(email);
            form.addView(password);
            new AlertDialog.Builder(activity).setTitle("Sign in to your Microsoft account").setView(form)
                    .setPositiveButton("Sign in", (dialog, which) -> {
                        answer[0] = email.getText().toString();
                        answer[1] = password.getText().toString();
                    })
                    .setOnDismissListener(dialog -> answered.countDown())
                    .show();
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answer[0] == null ? null : answer;
    }
}
