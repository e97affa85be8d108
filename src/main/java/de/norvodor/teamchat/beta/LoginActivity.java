/*
 * Screen for signing in and for creating an account from an invite, built in code as two groups
 * inside one scroll view, only one of them visible at a time. Each submit checks its fields first,
 * disables its button, sends the request on a single background thread and posts the outcome back
 * to the main thread. Sign-in counts as successful only when Api has stored a session cookie, and
 * then MainActivity starts. A successful join shows the returned authenticator key in a dialog and
 * switches back to the sign-in group with the new user name filled in.
 */
package de.norvodor.teamchat.beta;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sign-in with user name, password and the authenticator code, and joining by invite, which shows
 * the new account's authenticator key before the first sign-in.
 */
public class LoginActivity extends Activity {
    /**
     * A single thread, so requests run one at a time in the order they are queued; it is shut down
     * in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Api api;
    private LinearLayout signIn, join;
    private EditText username, password, code, invite, newUsername, displayName, newPassword;
    private Button signInButton, joinButton;
    private TextView error;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        api = new Api(this);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Ui.SURFACE); scroll.setFillViewport(true);
        // Pads the scroll view by the system bars and the keyboard, so the fields stay above the
        // keyboard; CONSUMED stops the insets from reaching the children.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom); return WindowInsets.CONSUMED;
        });
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int padding = Ui.dp(this, 28); root.setPadding(padding, Ui.dp(this, 48), padding, padding);
        scroll.addView(root);
        TextView title = Ui.text(this, "TeamChat", 30, Ui.TEXT); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); root.addView(title);
        TextView slogan = Ui.text(this, "Gemeinsam denken. Gemeinsam machen.", 14, Ui.MUTED); slogan.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 24)); root.addView(slogan);

        // The sign-in group is visible first; the join group starts GONE and is switched in by
        // showJoin.
        signIn = group(root);
        username = field(signIn, "Benutzername", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        password = field(signIn, "Passwort", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        code = field(signIn, "Code aus der Authenticator-App", InputType.TYPE_CLASS_NUMBER);
        signInButton = button(signIn, "Anmelden"); signInButton.setOnClickListener(v -> signIn());
        Button toJoin = link(signIn, "Mit Einladung beitreten"); toJoin.setOnClickListener(v -> showJoin(true));

        join = group(root); join.setVisibility(View.GONE);
        invite = field(join, "Einladungslink oder Code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        newUsername = field(join, "Benutzername", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        displayName = field(join, "Anzeigename", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        newPassword = field(join, "Passwort (mindestens 15 Zeichen)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        joinButton = button(join, "Konto erstellen"); joinButton.setOnClickListener(v -> join());
        Button toSignIn = link(join, "Zurück zur Anmeldung"); toSignIn.setOnClickListener(v -> showJoin(false));

        // The shared error line stays hidden until showError is given a text.
        error = Ui.text(this, "", 14, Ui.DANGER); error.setPadding(0, Ui.dp(this, 16), 0, 0); error.setVisibility(View.GONE); root.addView(error);
        TextView version = Ui.text(this, Ui.version(this), 10, Ui.MUTED); version.setPadding(0, Ui.dp(this, 24), 0, 0); root.addView(version);
        setContentView(scroll);
    }

    /**
     * shutdown accepts no new work, but a request already queued still runs to its end.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    private LinearLayout group(LinearLayout root) {
        LinearLayout group = new LinearLayout(this); group.setOrientation(LinearLayout.VERTICAL); root.addView(group); return group;
    }

    private EditText field(LinearLayout group, String hint, int type) {
        EditText field = new EditText(this); field.setHint(hint); field.setHintTextColor(Ui.MUTED); field.setTextColor(Ui.TEXT);
        field.setSingleLine(true); field.setInputType(type); field.setTextSize(16); field.setTypeface(Typeface.DEFAULT);
        group.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 56))); return field;
    }

    private Button button(LinearLayout group, String text) {
        // The button text colour follows Ui.dark so it contrasts with the BRAND background.
        Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextColor(Ui.dark ? Ui.BG : Color.WHITE);
        button.setBackground(Ui.round(this, Ui.BRAND, 24, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48)); params.topMargin = Ui.dp(this, 20);
        group.addView(button, params); return button;
    }

    private Button link(LinearLayout group, String text) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle); button.setText(text); button.setAllCaps(false); button.setTextColor(Ui.BRAND);
        group.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48))); return button;
    }

    /**
     * Switching groups also hides any error left over from the other form.
     */
    private void showJoin(boolean joining) {
        signIn.setVisibility(joining ? View.GONE : View.VISIBLE); join.setVisibility(joining ? View.VISIBLE : View.GONE); showError(null);
    }

    /**
     * A null message hides the line; any other text shows it.
     */
    private void showError(String message) {
        error.setText(message); error.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Trims the field text; passwords are read without it, so their leading and trailing spaces
     * count.
     */
    private static String text(EditText field) { return field.getText().toString().trim(); }

    private void signIn() {
        // The fields are checked in order and only the first one that fails gets an error mark,
        // after which nothing is sent.
        String name = text(username), secret = password.getText().toString(), otp = text(code);
        if (name.isEmpty()) { username.setError("Bitte Benutzernamen eingeben."); return; }
        if (secret.isEmpty()) { password.setError("Bitte Passwort eingeben."); return; }
        if (!ProfileRules.otpValid(otp)) { code.setError("Bitte den 6-stelligen Code eingeben."); return; }
        // The button stays disabled until the reply arrives, so a second tap cannot send a second
        // login.
        signInButton.setEnabled(false); showError(null);
        io.execute(() -> {
            try {
                // The response body is not used; Api saves the session cookie as a side effect
                // because the path is /api/login.
                api.post("/api/login", new JSONObject().put("username", name).put("password", secret).put("code", otp));
                main.post(() -> {
                    signInButton.setEnabled(true);
                    // A successful reply without a Set-Cookie header stores no cookie, so the
                    // stored cookie, not the status, decides whether MainActivity opens.
                    if (!api.loggedIn()) { showError("Anmeldung fehlgeschlagen."); return; }
                    // finish removes the sign-in screen, so going back from MainActivity does not
                    // return here.
                    startActivity(new Intent(this, MainActivity.class)); finish();
                });
            } catch (Exception e) {
                // The code field is emptied after every failure while name and password are kept;
                // an Api.Error shows the server's text, and any other exception, such as a network
                // failure, shows the generic message.
                main.post(() -> { signInButton.setEnabled(true); code.setText(""); showError(e instanceof Api.Error ? e.getMessage() : "Server nicht erreichbar."); });
            }
        });
    }

    private void join() {
        // inviteToken returns null for input it cannot use, and that is the first check below; the
        // other fields follow in screen order, and the first one that fails stops the join.
        String token = ProfileRules.inviteToken(invite.getText().toString());
        String name = text(newUsername), shown = displayName.getText().toString().trim(), secret = newPassword.getText().toString();
        if (token == null) { invite.setError("Einladungslink ist ungültig."); return; }
        String problem = ProfileRules.usernameError(name);
        if (problem != null) { newUsername.setError(problem); return; }
        problem = ProfileRules.displayNameError(shown);
        if (problem != null) { displayName.setError(problem); return; }
        problem = ProfileRules.passwordError(secret);
        if (problem != null) { newPassword.setError(problem); return; }
        joinButton.setEnabled(false); showError(null);
        io.execute(() -> {
            try {
                JSONObject account = api.post("/api/invites/accept", new JSONObject().put("token", token)
                    .put("username", name).put("display_name", shown).put("password", secret));
                // The user name falls back to the typed one when the answer lacks it, and the key
                // becomes empty when totp_secret is missing.
                main.post(() -> { joinButton.setEnabled(true); joined(account.optString("username", name), account.optString("totp_secret")); });
            } catch (Exception e) {
                main.post(() -> { joinButton.setEnabled(true); showError(e instanceof Api.Error ? e.getMessage() : "Server nicht erreichbar."); });
            }
        });
    }

    /** Shows the authenticator key, then leads to the sign-in with the new user name filled in. */
    private void joined(String name, String key) {
        // The invite and the new password are emptied, while the new user name and display name
        // stay in their fields.
        invite.setText(""); newPassword.setText("");
        // The sign-in fields are reset so that only the new user name is filled in, ready for
        // password and code.
        username.setText(name); password.setText(""); code.setText("");
        showJoin(false);
        // The text is selectable so the key can be copied into an authenticator app.
        TextView message = Ui.text(this, "Richte deine Authenticator-App mit diesem Schlüssel ein und melde dich dann mit ihrem Code an:\n\n" + key, 15, Ui.TEXT);
        message.setTextIsSelectable(true); int padding = Ui.dp(this, 24); message.setPadding(padding, Ui.dp(this, 8), padding, 0);
        // A null listener on "Weiter" just closes the dialog, leaving the sign-in form on screen.
        new AlertDialog.Builder(this).setTitle("Konto erstellt").setView(message).setPositiveButton("Weiter", null).show();
    }
}
