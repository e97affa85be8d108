/*
 * Profile screen, built in code, with the display name, photo, password and the user's task list.
 * load fetches the profile and the tasks on one background thread and posts both to showProfile
 * and showTasks on the main thread. Every save follows the same path: check the input with
 * ProfileRules, post on the background thread, then update the views or show the error from the
 * main thread. renderedName is shared between showProfile and saveName so that a refresh does not
 * overwrite a name being typed. The task sheet refetches the whole list after each save instead of
 * patching the rows.
 */
package de.norvodor.teamchat.beta;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** "Mein Profil": display name, photo, password and the user's tasks. */
public class ProfileActivity extends Activity {
    /**
     * Request code for the image chooser, matched in onActivityResult.
     */
    private static final int PICK_PHOTO = 1;
    /**
     * Edge length in pixels of the square JPEG that is uploaded.
     */
    private static final int PHOTO_SIZE = 512;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Api api;
    private TextView initials, username;
    private ImageView photo;
    private EditText name, current, password;
    private LinearLayout tasks;
    /** The display name as last rendered from the server, to tell the user's edits apart. */
    private String renderedName;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        api = new Api(this);
        // Without a stored cookie the screen closes at once; the return skips building views that
        // would never be used.
        if (!api.loggedIn()) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom); return WindowInsets.CONSUMED;
        });
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        ImageButton back = Ui.icon(this, "back", "Zurück", Ui.MUTED); back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        TextView title = Ui.text(this, "Mein Profil", 18, Ui.TEXT); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); top.addView(title);
        root.addView(top); root.addView(Ui.line(this));
        ScrollView scroll = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        int padding = Ui.dp(this, 20); body.setPadding(padding, padding, padding, padding); scroll.addView(body);
        // Height 0 with weight 1 gives the scroll view all the space below the top bar.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        // Clipping to the rounded background gives the photo the avatar's shape; the photo sits
        // above the initials, so the initials show only while it is empty.
        FrameLayout avatar = new FrameLayout(this); avatar.setBackground(Ui.round(this, Ui.SOFT, 40, 0)); avatar.setClipToOutline(true);
        initials = Ui.text(this, "?", 28, Ui.BRAND); initials.setGravity(Gravity.CENTER); avatar.addView(initials, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        photo = new ImageView(this); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.addView(photo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        avatar.setContentDescription("Foto ändern"); avatar.setOnClickListener(v -> pickPhoto());
        head.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 80), Ui.dp(this, 80)));
        LinearLayout names = new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL); names.setPadding(Ui.dp(this, 16), 0, 0, 0);
        username = Ui.text(this, "", 14, Ui.MUTED); names.addView(username);
        Button change = flat("Foto ändern"); change.setOnClickListener(v -> pickPhoto()); names.addView(change);
        head.addView(names, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); body.addView(head);

        body.addView(heading("Anzeigename"));
        name = field(body, "Anzeigename", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        Button saveName = flat("Namen speichern"); saveName.setOnClickListener(v -> saveName()); body.addView(saveName);

        body.addView(heading("Passwort"));
        current = field(body, "Aktuelles Passwort", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password = field(body, "Neues Passwort (mindestens 15 Zeichen)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button savePassword = flat("Passwort ändern"); savePassword.setOnClickListener(v -> savePassword()); body.addView(savePassword);

        LinearLayout taskHead = new LinearLayout(this); taskHead.setGravity(Gravity.CENTER_VERTICAL);
        taskHead.addView(heading("Meine Aufgaben"), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button add = flat("+ Aufgabe"); add.setOnClickListener(v -> editTask(null)); taskHead.addView(add);
        body.addView(taskHead);
        tasks = new LinearLayout(this); tasks.setOrientation(LinearLayout.VERTICAL); body.addView(tasks);
        setContentView(root);
        load();
    }

    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    private TextView heading(String text) {
        // toUpperCase without a locale uses the device's default locale.
        TextView heading = Ui.text(this, text.toUpperCase(), 10.5f, Ui.MUTED); heading.setLetterSpacing(.12f);
        heading.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 4)); return heading;
    }

    private EditText field(LinearLayout parent, String hint, int type) {
        EditText field = new EditText(this); field.setHint(hint); field.setHintTextColor(Ui.MUTED); field.setTextColor(Ui.TEXT);
        field.setInputType(type); field.setTypeface(Typeface.DEFAULT); parent.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return field;
    }

    private Button flat(String text) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle); button.setText(text); button.setAllCaps(false);
        button.setTextColor(Ui.BRAND); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); return button;
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    private void load() {
        io.execute(() -> {
            try {
                // Both GETs run one after the other; if either fails, nothing is rendered and only
                // a toast with the error text appears.
                JSONObject profile = api.get("/api/profile"), list = api.get("/api/tasks");
                main.post(() -> { showProfile(profile); showTasks(list.optJSONArray("tasks")); });
            } catch (Exception e) { main.post(() -> toast(e.getMessage())); }
        });
    }

    private void showProfile(JSONObject profile) {
        String shown = profile.optString("display_name");
        // The field is only replaced while it still holds what was rendered last, so typing is kept.
        if (ProfileRules.same(name.getText().toString(), renderedName == null ? "" : renderedName)) name.setText(shown);
        renderedName = shown;
        username.setText("@" + profile.optString("username"));
        initials.setText(ProfileRules.initials(shown));
        // A JSON null or missing avatar_url becomes "", and the tag is then cleared so that a
        // photo download still running does not fill the view.
        String url = profile.isNull("avatar_url") ? "" : profile.optString("avatar_url");
        if (url.isEmpty()) { photo.setTag(null); photo.setImageDrawable(null); } else Images.load(this, url, photo);
    }

    private void saveName() {
        String value = name.getText().toString().trim(), problem = ProfileRules.displayNameError(value);
        if (problem != null) { name.setError(problem); return; }
        io.execute(() -> {
            try {
                JSONObject profile = api.post("/api/profile", new JSONObject().put("display_name", value));
                // renderedName takes the field's current text first, so the check in showProfile
                // matches and the field is updated to the name the server stored.
                main.post(() -> { renderedName = name.getText().toString(); showProfile(profile); toast("Name gespeichert."); });
            } catch (Exception e) { main.post(() -> name.setError(e.getMessage())); }
        });
    }

    private void savePassword() {
        String old = current.getText().toString(), next = password.getText().toString(), problem = ProfileRules.passwordError(next);
        if (old.isEmpty()) { current.setError("Bitte aktuelles Passwort eingeben."); return; }
        if (problem != null) { password.setError(problem); return; }
        io.execute(() -> {
            try {
                api.post("/api/profile/password", new JSONObject().put("current", old).put("password", next));
                main.post(() -> { current.setText(""); password.setText(""); toast("Passwort geändert."); });
            } catch (Exception e) { main.post(() -> (e instanceof Api.Error && ((Api.Error) e).status == 403 ? current : password).setError(e.getMessage())); }
        });
    }

    private void pickPhoto() {
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), "Foto wählen"), PICK_PHOTO);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick that carries a content Uri starts an upload.
        if (request == PICK_PHOTO && result == RESULT_OK && data != null && data.getData() != null) uploadPhoto(data.getData());
    }

    /** Decodes the picked image at a reduced size, cuts the centre square and sends it as JPEG. */
    private void uploadPhoto(Uri source) {
        toast("Foto wird hochgeladen …");
        io.execute(() -> {
            try {
                byte[] original;
                // The whole picked file is read into memory before decoding.
                try (InputStream in = getContentResolver().openInputStream(source)) { original = in.readAllBytes(); }
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(original, 0, original.length, options);
                if (options.outWidth < 1 || options.outHeight < 1) throw new Exception("Bildformat nicht lesbar.");
                // The sample size from ProfileRules shrinks the decode toward PHOTO_SIZE; clearing
                // inJustDecodeBounds makes the same options decode the pixels.
                options.inSampleSize = ProfileRules.sampleSize(options.outWidth, options.outHeight, PHOTO_SIZE); options.inJustDecodeBounds = false;
                Bitmap decoded = BitmapFactory.decodeByteArray(original, 0, original.length, options);
                // The array is used as x, y and side length of the square cut from the decoded
                // bitmap.
                int[] square = ProfileRules.centerSquare(decoded.getWidth(), decoded.getHeight());
                Bitmap cut = Bitmap.createBitmap(decoded, square[0], square[1], square[2], square[2]);
                // Only a square larger than PHOTO_SIZE is scaled down; a smaller one is sent at
                // its own size.
                Bitmap scaled = square[2] > PHOTO_SIZE ? Bitmap.createScaledBitmap(cut, PHOTO_SIZE, PHOTO_SIZE, true) : cut;
                ByteArrayOutputStream out = new ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.JPEG, 88, out);
                String data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                // The size check is made on the Base64 text length, which is what the server
                // receives.
                if (!ProfileRules.avatarBase64Fits(data.length())) throw new Exception("Foto ist zu groß.");
                JSONObject answer = api.post("/api/profile/avatar", new JSONObject().put("data", data));
                // The photo is loaded from the url the server returns, through the same image
                // cache as the rest of the app.
                main.post(() -> { Images.load(this, answer.optString("avatar_url"), photo); toast("Foto gespeichert."); });
            } catch (Exception | OutOfMemoryError e) { main.post(() -> toast("Foto nicht gespeichert: " + e.getMessage())); }
        });
    }

    private void showTasks(JSONArray list) {
        tasks.removeAllViews();
        // An empty or missing list shows a placeholder; the loop below then adds no rows.
        if (list == null || list.length() == 0) tasks.addView(Ui.text(this, "Noch keine Aufgaben.", 14, Ui.MUTED));
        for (int index = 0; list != null && index < list.length(); index++) {
            // Entries that are not JSON objects are skipped.
            JSONObject task = list.optJSONObject(index); if (task == null) continue;
            // A JSON null or missing due_at gives null, which overdue and dueLabel receive as "no
            // date".
            String due = task.isNull("due_at") ? null : task.optString("due_at", null), status = task.optString("status");
            // Overdue tasks are drawn in the DANGER colour and get the extra "überfällig" marker.
            boolean late = ProfileRules.overdue(due, status, System.currentTimeMillis());
            String dueText = ProfileRules.dueLabel(due, ZoneId.systemDefault());
            TextView row = Ui.text(this, task.optString("title") + "\n" + ProfileRules.taskStatusLabel(status)
                + (dueText.isEmpty() ? "" : " · fällig " + dueText) + (late ? " · überfällig" : ""), 15, late ? Ui.DANGER : Ui.TEXT);
            // Each row opens the editor with its own task object.
            row.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12)); row.setOnClickListener(v -> editTask(task));
            tasks.addView(row); tasks.addView(Ui.line(this));
        }
    }

    private void editTask(JSONObject existing) {
        LinearLayout body = Ui.sheetBody(this, existing == null ? "Neue Aufgabe" : "Aufgabe bearbeiten");
        EditText title = field(body, "Titel", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        EditText note = field(body, "Notiz (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        RadioGroup status = new RadioGroup(this); status.setOrientation(RadioGroup.HORIZONTAL);
        for (int index = 0; index < ProfileRules.TASK_STATUS.length; index++) {
            // Each radio id is the status index plus one; the save reads it back with minus one to
            // pick from TASK_STATUS.
            RadioButton option = new RadioButton(this); option.setId(index + 1); option.setText(ProfileRules.taskStatusLabel(ProfileRules.TASK_STATUS[index])); option.setTextColor(Ui.TEXT); status.addView(option);
        }
        body.addView(status);
        // A one-element array, so the picker callbacks can replace the date that the lambdas
        // capture.
        LocalDate[] due = {null};
        Button date = flat("Fällig: ohne Datum");
        if (existing != null) {
            title.setText(existing.optString("title")); note.setText(existing.optString("note"));
            due[0] = ProfileRules.dueDate(existing.isNull("due_at") ? null : existing.optString("due_at", null), ZoneId.systemDefault());
        }
        // A status not found in TASK_STATUS gives -1, which Math.max turns into the first status,
        // the same as for a new task.
        int chosen = existing == null ? 0 : java.util.Arrays.asList(ProfileRules.TASK_STATUS).indexOf(existing.optString("status"));
        status.check(Math.max(0, chosen) + 1);
        Runnable showDue = () -> date.setText("Fällig: " + (due[0] == null ? "ohne Datum"
            : ProfileRules.dueLabel(ProfileRules.dueAt(due[0], ZoneId.systemDefault()), ZoneId.systemDefault())));
        showDue.run();
        date.setOnClickListener(v -> {
            LocalDate start = due[0] == null ? LocalDate.now() : due[0];
            // DatePickerDialog counts months from 0, hence the +1 here and the -1 below; picking
            // March delivers 2 and stores month 3.
            DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> { due[0] = LocalDate.of(year, month + 1, day); showDue.run(); },
                start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
            // The neutral button removes the due date.
            picker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Ohne Datum", (d, w) -> { due[0] = null; showDue.run(); });
            picker.show();
        });
        body.addView(date);
        Button save = flat(existing == null ? "Aufgabe anlegen" : "Änderungen speichern"); body.addView(save);
        Dialog dialog = Ui.sheet(this, body);
        save.setOnClickListener(v -> {
            String titleText = title.getText().toString().trim(), noteText = note.getText().toString();
            String problem = ProfileRules.taskTitleError(titleText);
            if (problem != null) { title.setError(problem); return; }
            problem = ProfileRules.taskNoteError(noteText);
            if (problem != null) { note.setError(problem); return; }
            // The save button stays disabled while the request runs; it is enabled again only on
            // failure, because success closes the sheet.
            save.setEnabled(false);
            io.execute(() -> {
                try {
                    JSONObject task = new JSONObject().put("title", titleText).put("note", noteText)
                        .put("status", ProfileRules.TASK_STATUS[status.getCheckedRadioButtonId() - 1])
                        .put("due_at", due[0] == null ? JSONObject.NULL : ProfileRules.dueAt(due[0], ZoneId.systemDefault()));
                    // A new task goes to /api/tasks and an existing one to /api/tasks/ followed by
                    // its id.
                    api.post(existing == null ? "/api/tasks" : "/api/tasks/" + existing.optString("id"), task);
                    // The list is fetched again after saving, so the rows show the server's state,
                    // including a newly created task.
                    JSONObject list = api.get("/api/tasks");
                    main.post(() -> { dialog.dismiss(); showTasks(list.optJSONArray("tasks")); });
                } catch (Exception e) { main.post(() -> { save.setEnabled(true); title.setError(e.getMessage()); }); }
            });
        });
    }
}
