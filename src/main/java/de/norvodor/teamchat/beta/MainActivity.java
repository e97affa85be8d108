/*
 * Shows one chat channel. The whole view tree is built in code. While the activity is in the
 * foreground it polls the server state every 1.5 seconds and renders the server messages merged
 * with the locally queued outgoing ones from Transfers. Reads (state, older pages, media, work
 * log) run on the single-thread reads executor. Writes, search and the update check run on the io
 * executor. Every result is posted back to the main handler, which checks the captured channel id
 * before touching the UI, so a late response for a channel the user already left is dropped. Draft
 * text, attachments, quote and voice clip all belong to the current channel, and send() checks
 * them before queueing a message.
 */
package de.norvodor.teamchat.beta;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MessageAdapter.Listener so that long presses on rows, in the main list and in the
 * nested sheets built by showMessages, come back to onLongPress here.
 */
public class MainActivity extends Activity implements MessageAdapter.Listener {
    /**
     * Request codes: PICK_IMAGE is matched in onActivityResult and MIC_PERMISSION in
     * onRequestPermissionsResult. The notification permission request in onCreate uses the literal
     * 2, which no handler checks, so its result is not acted on.
     */
    private static final int PICK_IMAGE = 1;
    private static final int MIC_PERMISSION = 3;
    /**
     * Delay between two poll runs; a run is skipped entirely while an earlier refresh is still
     * loading.
     */
    private static final long POLL_MS = 1500;
    /**
     * Broadcast action that triggers an immediate refresh. It is registered as not exported in
     * onResume and unregistered in onPause, so it only arrives while the activity is in the
     * foreground.
     */
    static final String ACTION_REFRESH = "de.norvodor.teamchat.beta.REFRESH";
    /**
     * Static and volatile so that code outside this instance, and on other threads, can read
     * whether a chat screen is currently in the foreground; it is set in onResume and cleared in
     * onPause.
     */
    volatile static boolean visible;
    private Api api;
    /**
     * Both executors are single-threaded, so the tasks on each run one at a time in submission
     * order. A slow write on io never delays the next state poll on reads. Both executors are shut
     * down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private RecyclerView list;
    private MessageAdapter adapter;
    private TextView title, status, banner, quoteBar, attachBar, emptyState, initials, jump;
    private LinearLayout voiceBar;
    private EditText input;
    private View sendButton;
    private View micButton;
    /**
     * Replaced wholesale from each applied state. channels feeds channelLabel, pickChannel and
     * channelInfo, and pinned feeds the pinned-messages sheet.
     */
    private JSONArray channels = new JSONArray(), pinned = new JSONArray(), currentJobs = new JSONArray();
    private JSONObject caps;
    /**
     * serverMessages is what gets rendered. earlier holds only the pages fetched by loadEarlier,
     * so each poll can rebuild serverMessages as earlier plus the newest page.
     */
    private List<JSONObject> serverMessages = new ArrayList<>();
    private List<JSONObject> earlier = new ArrayList<>();
    private Button voicePrimary;
    private ImageView profilePhoto;
    private String profileUrl = "";
    /**
     * Index into the Agents.TARGETS and Agents.LABELS arrays. onCreate, switchChannel, pickTarget
     * and restoreRejected change it, and every change goes through showTarget so the button label
     * matches.
     */
    private int target = 0;
    /**
     * signature is the fingerprint of the last applied messages array. Resetting it to "" forces
     * the next apply to rebuild the list even when the server data is unchanged.
     */
    private String channel, signature = "";
    /**
     * Volatile because refresh writes these flags on the reads thread and reads them again on the
     * main thread. Once the session check passes, sessionChecked stays true until an error or a
     * channel problem clears it.
     */
    private volatile boolean sessionChecked, sessionApi;
    /**
     * These three flags are only touched on the main thread. loading keeps refresh calls from
     * overlapping and is cleared in every posted completion path, including errors.
     */
    private boolean polling, loading, hasMore;
    private final List<JSONObject> pendingActions = new ArrayList<>();
    /**
     * Mirrors the draft's file ids only so onSaveInstanceState can store them. updateAttachBar
     * rebuilds it from Transfers each time.
     */
    private final List<String> attachments = new ArrayList<>();
    private Transfers transfers;
    private JSONObject quote;
    private TextView voiceStatus;
    /**
     * Refreshes, then reschedules itself only while polling is true. onPause and toLogin clear the
     * flag, and onPause also removes the pending callback, which stops the loop.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            refresh();
            if (polling) main.postDelayed(this, POLL_MS);
        }
    };
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(); }
    };

    /**
     * Ui.init runs first because buildUi reads its colours. The login check runs before any view
     * is built; when it fails, the activity finishes without a UI, which is why
     * onSaveInstanceState checks input for null.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        api = new Api(this);
        transfers = Transfers.get(this);
        if (!api.loggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        // The saved channel is the default, but a "channel" extra in the launching intent takes
        // precedence.
        channel = Session.channel(this);
        String requested = getIntent().getStringExtra("channel");
        if (requested != null) channel = requested;
        // target starts at 1 or 2 for the two direct-chat channel ids checked here and at 0 for
        // any other channel.
        target = channel.equals("claude") ? 1 : channel.equals("codex") ? 2 : 0;
        buildUi();
        // Restoring after a configuration change: the saved target is clamped back to 0 if it
        // falls outside Agents.TARGETS.
        if (state != null) {
            input.setText(state.getString("draft", ""));
            target = state.getInt("target", target);
            if (target < 0 || target >= Agents.TARGETS.length) target = 0;
            showTarget();
            ArrayList<String> saved = state.getStringArrayList("attachments");
            // Saved attachment ids are re-added only when the Transfers draft for this channel is
            // empty. This avoids adding the same ids twice when the draft survived in Transfers.
            if (saved != null && transfers.draft(channel).files.isEmpty()) {
                for (String id : saved) try {
                    transfers.draft(channel).files.add(new JSONObject().put("id", id));
                } catch (Exception ignored) {}
                updateAttachBar(); }
            // getString returns null when no quote was saved, so nothing is set. A malformed JSON
            // string is swallowed and the quote stays empty.
            try { String q = state.getString("quote"); if (q != null) setQuote(new JSONObject(q)); } catch (Exception ignored) {}
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
        // Push registration and a silent update check run on every creation; checkUpdate(false)
        // only shows a dialog when a newer version exists.
        Push.register(this);
        checkUpdate(false);
    }
    /**
     * Only the composer state is saved. Messages and channel data are fetched again by the next
     * refresh.
     */
    @Override protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        if (input != null) { s.putString("draft", input.getText().toString()); s.putInt("target", target);
            s.putStringArrayList("attachments", new ArrayList<>(attachments)); if (quote != null) s.putString("quote", quote.toString()); }
    }
    /**
     * Only switches when the intent names a different channel, so re-delivering the current
     * channel keeps the draft and the scroll position.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        String wanted = i.getStringExtra("channel");
        if (wanted != null && !wanted.equals(channel)) switchChannel(wanted);
    }

    /**
     * Builds the whole screen top to bottom: header, approval banner, message area, quote bar,
     * attachment bar, voice bar, agent chips, target line and composer.
     */
    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        // Pads the root by the system bar and keyboard insets so the composer stays above the IME.
        // Returning CONSUMED stops children from applying the same insets again.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom); return WindowInsets.CONSUMED;
        });
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(Ui.SURFACE);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        // The initials view and the photo share one clipped frame; the photo is added second so it
        // covers the initials once an avatar image loads.
        FrameLayout avatar = new FrameLayout(this); avatar.setBackground(Ui.round(this, Ui.SOFT, 24, 0)); avatar.setClipToOutline(true);
        initials = Ui.text(this, "B", 18, Ui.BRAND); initials.setGravity(Gravity.CENTER);
        avatar.addView(initials, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        profilePhoto = new ImageView(this); profilePhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.addView(profilePhoto, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        avatar.setContentDescription("Mein Profil"); avatar.setOnClickListener(v -> openProfile());
        top.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 4), 0);
        title = Ui.text(this, channelLabel(channel) + "  ⌄", 18, Ui.TEXT); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        status = Ui.text(this, "Verbindung wird hergestellt …", 11.5f, Ui.MUTED); status.setSingleLine(true); status.setEllipsize(TextUtils.TruncateAt.END); status.setPadding(0, Ui.dp(this, 3), 0, 0);
        titles.addView(title); titles.addView(status);
        titles.setOnClickListener(v -> pickChannel());
        top.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton searchButton = Ui.icon(this, "search", "Im Chat suchen", Ui.MUTED); searchButton.setOnClickListener(v -> searchChat());
        top.addView(searchButton, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        ImageButton menuButton = Ui.icon(this, "menu", "Menü", Ui.MUTED); menuButton.setOnClickListener(this::showMenu);
        top.addView(menuButton, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        root.addView(top); root.addView(Ui.line(this));

        banner = new TextView(this); banner.setBackgroundColor(Ui.WARN_BG); banner.setTextColor(0xFF8A5700);
        int bp = Ui.dp(this, 12); banner.setPadding(bp, bp, bp, bp); banner.setVisibility(View.GONE);
        banner.setOnClickListener(v -> showApprovals()); root.addView(banner);

        FrameLayout messageArea = new FrameLayout(this); messageArea.setBackgroundColor(Ui.BG);
        // stackFromEnd keeps a short conversation anchored to the bottom. The item animator is
        // removed so frequent poll rebuilds do not animate every row.
        list = new RecyclerView(this); LinearLayoutManager manager = new LinearLayoutManager(this); manager.setStackFromEnd(true);
        list.setLayoutManager(manager); list.setClipToPadding(false); list.setPadding(0, Ui.dp(this,12), 0, Ui.dp(this,14));
        list.setItemAnimator(null);
        adapter = new MessageAdapter(this); list.setAdapter(adapter); messageArea.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        emptyState = Ui.text(this, "Raum für neue Ideen\n\nStell deinem Team eine Frage\noder teile ein Bild.", 16, Ui.MUTED); emptyState.setGravity(Gravity.CENTER);
        emptyState.setLineSpacing(Ui.dp(this, 5), 1); emptyState.setVisibility(View.GONE);
        messageArea.addView(emptyState, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        jump = Ui.text(this, "↓", 24, Ui.BRAND); jump.setGravity(Gravity.CENTER); jump.setContentDescription("Zu den neuesten Nachrichten");
        jump.setBackground(Ui.round(this, Ui.SURFACE, 24, Ui.LINE)); jump.setElevation(Ui.dp(this,3)); jump.setVisibility(View.GONE);
        FrameLayout.LayoutParams jumpParams = new FrameLayout.LayoutParams(Ui.dp(this,44), Ui.dp(this,44), Gravity.END | Gravity.BOTTOM);
        jumpParams.setMargins(0, 0, Ui.dp(this,16), Ui.dp(this,12)); messageArea.addView(jump, jumpParams);
        jump.setOnClickListener(v -> { if (adapter.getItemCount() > 0) list.smoothScrollToPosition(adapter.getItemCount() - 1); });
        // The jump button is shown whenever the list can still scroll down, that is, whenever the
        // newest message is not fully visible.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                jump.setVisibility(rv.canScrollVertically(1) ? View.VISIBLE : View.GONE); }
        });
        root.addView(messageArea, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        quoteBar = infoBar(); quoteBar.setOnClickListener(v -> setQuote(null)); root.addView(quoteBar);
        // Tapping the attachment bar drops all draft files for this channel at once and updates
        // the bar and the send button.
        attachBar = infoBar(); attachBar.setOnClickListener(v -> { transfers.clearDraft(channel); attachments.clear(); updateAttachBar(); }); root.addView(attachBar);

        voiceBar = new LinearLayout(this); voiceBar.setGravity(Gravity.CENTER_VERTICAL); voiceBar.setBackgroundColor(Ui.SOFT);
        voiceBar.setPadding(Ui.dp(this,12), 0, Ui.dp(this,6), 0); voiceBar.setVisibility(View.GONE);
        voiceStatus = Ui.text(this, "", 14, Ui.BRAND); voiceStatus.setMinHeight(Ui.dp(this,44)); voiceStatus.setGravity(Gravity.CENTER_VERTICAL);
        voiceBar.addView(voiceStatus, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button discard = flatButton("Verwerfen", Ui.DANGER); discard.setOnClickListener(v -> discardVoice()); voiceBar.addView(discard, new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(this,44)));
        voicePrimary = flatButton("Stopp", Ui.BRAND); voicePrimary.setOnClickListener(v -> voicePrimary()); voiceBar.addView(voicePrimary, new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(this,44)));
        root.addView(voiceBar);

        LinearLayout agents = new LinearLayout(this); agents.setPadding(Ui.dp(this,16), Ui.dp(this,8), Ui.dp(this,16), 0);
        // agentLabels and agentProgress are field initializers, so both arrays already exist when
        // buildUi fills them here.
        for (int index = 0; index < 3; index++) agentLabels[index] = agentChip(agents, index);
        root.addView(agents);
        LinearLayout targetLine = new LinearLayout(this); targetLine.setGravity(Gravity.CENTER_VERTICAL); targetLine.setPadding(Ui.dp(this,14), Ui.dp(this,2), Ui.dp(this,16), 0);
        // targetButton must be assigned before showTarget, which returns early while it is null.
        targetButton = flatButton("", Ui.BRAND); showTarget(); targetButton.setTextSize(12); targetButton.setOnClickListener(v -> pickTarget());
        targetLine.addView(targetButton, new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(this,32)));
        TextView versionLabel = Ui.text(this, Ui.version(this), 10, Ui.MUTED); versionLabel.setGravity(Gravity.END); targetLine.addView(versionLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(targetLine);

        LinearLayout composer = new LinearLayout(this); composer.setGravity(Gravity.BOTTOM);
        composer.setPadding(Ui.dp(this,12), 0, Ui.dp(this,12), Ui.dp(this,10));
        LinearLayout inputShell = new LinearLayout(this); inputShell.setGravity(Gravity.BOTTOM);
        inputShell.setBackground(Ui.round(this, Ui.SOFT, 25, 0));
        input = new EditText(this); input.setHint("Nachricht an dein Team"); input.setHintTextColor(Ui.MUTED); input.setTextColor(Ui.TEXT);
        input.setTextSize(15); input.setMaxLines(6); input.setMinHeight(Ui.dp(this,48));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setPadding(Ui.dp(this,16), Ui.dp(this,12), Ui.dp(this,4), Ui.dp(this,12)); input.setBackgroundColor(Color.TRANSPARENT);
        inputShell.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton attach = Ui.icon(this, "plus", "Bild oder Screenshot anhängen", Ui.MUTED); attach.setOnClickListener(v -> pickImage());
        inputShell.addView(attach, new LinearLayout.LayoutParams(Ui.dp(this,46), Ui.dp(this,48)));
        ImageButton mic = Ui.icon(this, "mic", "Sprachnachricht aufnehmen", Ui.MUTED); mic.setOnClickListener(v -> recordVoice()); micButton = mic;
        inputShell.addView(mic, new LinearLayout.LayoutParams(Ui.dp(this,44), Ui.dp(this,48)));
        composer.addView(inputShell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The send icon is tinted with the background colour in dark mode and white otherwise, so
        // it contrasts with its brand-coloured round background.
        ImageButton send = Ui.icon(this, "send", "Nachricht senden", Ui.dark ? Ui.BG : Color.WHITE);
        send.setBackground(Ui.round(this, Ui.BRAND, 25, 0)); send.setOnClickListener(v -> send());
        sendButton = send;
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(Ui.dp(this,48), Ui.dp(this,48));
        sendParams.leftMargin = Ui.dp(this,8); composer.addView(send, sendParams); root.addView(composer);
        setContentView(root);
    }

    /**
     * Three agent chips; index 0 to 2 matches Agents.NAMES in agentChip, updateAgent, offline and
     * switchChannel.
     */
    private final TextView[] agentLabels = new TextView[3];
    private final ProgressBar[] agentProgress = new ProgressBar[3];
    private Button targetButton;

    // Agents that are not connected are listed but cannot be chosen.
    private void pickTarget() {
        // Rows follow Agents.ORDER. checked is the position whose id equals target, or -1 when
        // none does, which leaves no row selected.
        String[] labels = new String[Agents.ORDER.length];
        boolean[] enabled = new boolean[labels.length]; int checked = -1;
        for (int index = 0; index < labels.length; index++) {
            int id = Agents.ORDER[index];
            enabled[index] = Agents.usable(caps, id);
            labels[index] = Agents.CHOICES[id] + (enabled[index] ? "" : " · noch nicht verbunden");
            if (id == target) checked = index;
        }
        // Disabled rows are greyed to 45% alpha and reject taps. Lines may wrap to four so the
        // longer "not connected" labels stay readable.
        ArrayAdapter<String> options = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels) {
            @Override public boolean isEnabled(int position) { return enabled[position]; }
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                View base = super.getView(position, convert, parent);
                base.setEnabled(enabled[position]); base.setAlpha(enabled[position] ? 1f : .45f);
                if (base instanceof TextView) { ((TextView) base).setSingleLine(false); ((TextView) base).setMaxLines(4); }
                return base;
            }
        };
        // which is a list position, so it is mapped back through Agents.ORDER to an agent id. A
        // tap on a disabled row leaves the dialog open.
        new AlertDialog.Builder(this).setTitle("Wer soll antworten?").setSingleChoiceItems(options, checked, (d, which) -> {
            if (!enabled[which]) return;
            target = Agents.ORDER[which];
            showTarget();
            d.dismiss(); }).show();
    }

    /**
     * When the chosen agent is not usable under the current capabilities, the label gains a suffix
     * and turns the danger colour; send() also refuses to queue in that case.
     */
    private void showTarget() {
        if (targetButton == null) return;
        boolean usable = Agents.usable(caps, target);
        targetButton.setText("An: " + Agents.LABELS[target] + (usable ? "" : " · nicht verbunden") + " ⌄");
        targetButton.setTextColor(usable ? Ui.BRAND : Ui.DANGER);
    }

    /**
     * Minimum widths are zeroed so the borderless button only takes the width of its text plus the
     * 8dp padding.
     */
    private Button flatButton(String text, int color) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setText(text); button.setAllCaps(false); button.setTextColor(color);
        button.setPadding(Ui.dp(this,8), 0, Ui.dp(this,8), 0); button.setMinWidth(0); button.setMinimumWidth(0);
        return button;
    }

    private TextView infoBar() {
        TextView bar = new TextView(this); bar.setBackgroundColor(Ui.SOFT); bar.setTextColor(Ui.TEXT);
        bar.setMaxLines(2); int padding = Ui.dp(this,10); bar.setPadding(padding, Ui.dp(this,6), padding, Ui.dp(this,6));
        bar.setVisibility(View.GONE); return bar;
    }

    /**
     * A session lost while paused sends the user to login before any listener or receiver is set
     * up.
     */
    @Override protected void onResume() {
        super.onResume();
        visible = true;
        if (!api.loggedIn()) { toLogin(); return; }
        // The Transfers listener is rebound on each resume and cleared in onPause, so upload
        // progress only reaches a visible activity; the finishing check covers callbacks that
        // arrive during teardown.
        transfers.listener = () -> {
            if (isFinishing() || isDestroyed()) return;
            updateAttachBar();
            updateVoiceBar();
            renderMessages(false);
            // A queued item has settled; pull the current server state.
            if (transfers.items.stream().anyMatch(item -> !item.busy && !item.failed)) refresh();
        };
        // Called once right away so the bars and the list reflect any uploads that changed while
        // the activity was paused.
        transfers.listener.changed();
        // A message rejected while paused is restored now; rejections during the foreground arrive
        // through this callback.
        transfers.rejected = this::restoreRejected;
        restoreRejected();
        registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH), RECEIVER_NOT_EXPORTED);
        // Posting the runnable instead of waiting POLL_MS makes the first refresh after resuming
        // immediate.
        polling = true; main.post(poll);
    }
    /**
     * Stopping a recording with true keeps the clip as a preview, so leaving the screen does not
     * lose it; playback and the recording clock are stopped.
     */
    @Override protected void onPause() {
        visible = false;
        if (Voice.recording()) Voice.stop(true);
        Voice.stopPlayback();
        main.removeCallbacks(voiceTick);
        transfers.listener = null;
        transfers.rejected = null;
        polling = false; main.removeCallbacks(poll);
        // The catch covers unregistering a receiver that is not registered.
        try { unregisterReceiver(refreshReceiver); } catch (IllegalArgumentException ignored) {}
        super.onPause();
    }
    @Override protected void onDestroy() { io.shutdown(); reads.shutdown(); super.onDestroy(); }

    /**
     * Captures the channel at call time as wanted; every posted result compares it with the
     * current channel so a switch during the request discards stale data.
     */
    private void refresh() {
        if (loading) return; loading = true; String wanted = channel;
        reads.execute(() -> {
            try {
                // The session is checked once per cycle. sessionApi records whether the server
                // answered the session call at all, which later decides how a 404 is handled.
                if (!sessionChecked) {
                    JSONObject session = api.session(); sessionApi = session != null; sessionChecked = true;
                    if (session != null) {
                        String replacement = Session.validChannel(session, wanted);
                        // A session that is not "active" resets sessionChecked, so every later
                        // poll checks again until authentication is set up, and meanwhile the
                        // channel is locked with noChannel.
                        if (!"active".equals(session.optString("auth_state"))) {
                            sessionChecked = false;
                            main.post(() -> { loading = false; noChannel("Authenticator muss eingerichtet werden."); });
                            return;
                        }
                        // Session.validChannel returns another channel id or null when the wanted
                        // one is not allowed. The local data for that channel is dropped, then the
                        // user is moved to the replacement or the composer is locked.
                        if (!wanted.equals(replacement)) {
                            if (replacement == null) sessionChecked = false;
                            main.post(() -> { loading = false;
                                if (!wanted.equals(channel)) return;
                                dropChannel(wanted);
                                if (replacement == null) noChannel("Kein Kanal verfügbar.");
                                else switchChannel(replacement); });
                            return;
                        }
                    }
                }
                JSONObject state = api.get("/api/state?channel=" + Uri.encode(wanted) + "&compact=1");
                // Only pending actions that require approval are kept, and they replace "actions"
                // in the state; apply filters the same way again when it builds pendingActions.
                JSONArray actions = state.optJSONArray("actions"), pending = new JSONArray();
                for (int index = 0; actions != null && index < actions.length(); index++) {
                    JSONObject action = actions.optJSONObject(index);
                    if (action != null && "pending".equals(action.optString("status")) && action.optBoolean("requires_approval"))
                        pending.put(action);
                }
                state.put("actions", pending);
                JSONArray serverList = state.optJSONArray("messages");
                // The fingerprint is the hash of the serialized array plus its length, for example
                // "123456789:20". Any edit, reaction or new message changes the string; an absent
                // array gives "".
                String nextSignature = serverList == null ? "" : serverList.toString().hashCode() + ":" + serverList.length();
                main.post(() -> { loading = false; if (wanted.equals(channel)) apply(state, nextSignature); });
            } catch (Api.Error e) {
                main.post(() -> {
                    loading = false; if (e.status == 401) toLogin();
                    else if (e.status == 404 && sessionApi) sessionChecked = false;
                    else if (e.status == 404 && !"general".equals(wanted)) switchChannel("general");
                    else offline("⚠ " + e.getMessage()); });
            } catch (Exception e) { main.post(() -> { loading=false; offline("⚠ offline – versuche erneut …"); }); }
        });
    }

    /**
     * Runs on the main thread. The CSRF token is stored first so that any write issued after this
     * state carries the newest token.
     */
    private void apply(JSONObject state, String nextSignature) {
        api.setCsrf(state.optString("csrf", null));
        channels = state.optJSONArray("channels") == null ? new JSONArray() : state.optJSONArray("channels");
        title.setText(channelLabel(channel) + "  ⌄");
        currentJobs = state.optJSONArray("jobs");
        caps = state.optJSONObject("capabilities");
        // Agent chips, the target button and the status line are updated on every poll, even when
        // the messages are unchanged.
        for (int index = 0; index < 3; index++) updateAgent(index, state);
        showTarget();
        status.setText(channel.equals("codex") || channel.equals("claude") ? "Direktchat" : "Themenkanal");
        pinned = state.optJSONArray("pinned");
        // has_more is only taken from the newest page while no older pages are loaded, because
        // after a loadEarlier call the flag describes the oldest fetched page instead.
        if (earlier.isEmpty()) hasMore = state.optBoolean("has_more");
        JSONObject me = state.optJSONObject("me");
        if (me != null) {
            String name = me.optString("display_name", "Boss"); transfers.displayName = name;
            initials.setText(ProfileRules.initials(name));
            // A JSON null avatar_url counts as "". The image is reloaded only when the URL
            // changes; clearing the tag and the drawable removes the old photo so the initials
            // show through.
            String url = me.isNull("avatar_url") ? "" : me.optString("avatar_url", "");
            if (!url.equals(profileUrl)) {
                profileUrl = url;
                if (url.isEmpty()) { profilePhoto.setTag(null); profilePhoto.setImageDrawable(null); }
                else Images.load(this, url, profilePhoto);
            }
        }
        pendingActions.clear(); JSONArray actions = state.optJSONArray("actions");
        for (int index = 0; actions != null && index < actions.length(); index++) {
            JSONObject action = actions.optJSONObject(index);
            if (action != null && "pending".equals(action.optString("status")) && action.optBoolean("requires_approval")) pendingActions.add(action); }
        banner.setVisibility(pendingActions.isEmpty() ? View.GONE : View.VISIBLE);
        // The banner text uses the singular form for exactly one pending approval and the plural
        // form otherwise; tapping it opens the first one.
        banner.setText(pendingActions.size() + (pendingActions.size() == 1 ? " Freigabe wartet" : " Freigaben warten") + " – antippen");

        JSONArray array = state.optJSONArray("messages");
        // The early return sits after the header updates, so an unchanged message list skips
        // reconcile and the rebuild while status, agents and the banner still refresh.
        if (nextSignature.equals(signature)) return; signature = nextSignature;
        List<JSONObject> server = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) server.add(array.optJSONObject(index));
        // Transfers sees each new server page before the merge, presumably to match queued items
        // against delivered messages.
        transfers.reconcile(server);
        // Older pages already loaded stay in front, except the rows that the polled newest page
        // holds again, so its updates and deletions show; only unseen ids are appended.
        serverMessages = new ArrayList<>(earlier); Set<Long> seen = new HashSet<>();
        // Example: earlier holds ids 1–50 and the newest page holds 41–60. Ids 41–50 are removed
        // from the copy of earlier and the page is then appended, giving 1–60 with 41–50 taken
        // from the fresh page.
        if (!server.isEmpty()) { long pageStart = server.get(0).optLong("id"); serverMessages.removeIf(message -> message.optLong("id") >= pageStart); }
        for (JSONObject message : serverMessages) seen.add(message.optLong("id"));
        for (JSONObject message : server) if (seen.add(message.optLong("id"))) serverMessages.add(message);
        renderMessages(false);
    }

    /**
     * nearBottom is computed before the new rows are set. With 30 items and the last visible
     * position at 28, the list scrolls to the end after the update; further up, it keeps its
     * position.
     */
    private void renderMessages(boolean forceBottom) {
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        boolean nearBottom = forceBottom || layout.findLastVisibleItemPosition() >= adapter.getItemCount() - 2;
        // The rendered rows are the server messages combined with the local outgoing items that
        // Transfers holds for this channel.
        List<JSONObject> rows = transfers.merge(channel, serverMessages);
        emptyState.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.set(rows, () -> { if (nearBottom && !rows.isEmpty()) list.scrollToPosition(rows.size() - 1); });
    }

    /**
     * Falls back to the raw id when the channel list does not contain it yet, for example before
     * the first state has arrived.
     */
    private String channelLabel(String id) {
        for (int index = 0; index < channels.length(); index++) {
            JSONObject channel = channels.optJSONObject(index);
            if (channel != null && id.equals(channel.optString("id"))) return channel.optString("name");
        }
        return id;
    }

    /**
     * Lists channels in two passes, topics first and then direct chats. The list height is capped
     * at 460dp or three fifths of the screen, whichever is smaller.
     */
    private void pickChannel() {
        if (channels.length() == 0) return; LinearLayout sheet = Ui.sheetBody(this, "Deine Chats");
        TextView slogan = Ui.text(this, "Gemeinsam denken. Gemeinsam machen.", 13, Ui.MUTED); slogan.setPadding(0,0,0,Ui.dp(this,16)); sheet.addView(slogan);
        ScrollView scroll = new ScrollView(this); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
        sheet.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, Math.min(Ui.dp(this,460), getResources().getDisplayMetrics().heightPixels*3/5)));
        Button create = flatButton("+  Kanal erstellen", Ui.BRAND); sheet.addView(create, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this,48)));
        Dialog dialog = Ui.sheet(this, sheet); create.setOnClickListener(v -> { dialog.dismiss(); editChannel(null); });
        for (String kind : new String[]{"channel", "direct"}) {
            TextView heading = Ui.text(this, kind.equals("direct") ? "DIREKTNACHRICHTEN" : "DEINE THEMEN", 10.5f, Ui.MUTED); heading.setLetterSpacing(.12f);
            heading.setPadding(0, Ui.dp(this,16), 0, Ui.dp(this,8)); content.addView(heading);
            for (int index = 0; index < channels.length(); index++) {
                JSONObject item = channels.optJSONObject(index); if (item == null || !kind.equals(item.optString("kind"))) continue;
                String id = item.optString("id"), name = item.optString("name");
                LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12));
                if (id.equals(channel)) row.setBackground(Ui.round(this, Ui.SOFT, 16, 0));
                row.addView(Ui.avatar(this, kind.equals("direct") ? name.substring(0,1) : "#", Ui.authorColor(name), 42));
                LinearLayout names = new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL); names.setPadding(Ui.dp(this,12), 0, 0, 0);
                TextView label = Ui.text(this, name, 16, Ui.TEXT); label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); names.addView(label);
                // The preview prefers last_text and falls back to the description; it is rendered
                // as rich text and flattened to one line.
                TextView preview = Ui.text(this, RichText.render(item.optString("last_text", item.optString("description"))).toString().replace('\n', ' '), 12, Ui.MUTED); preview.setMaxLines(1); preview.setEllipsize(TextUtils.TruncateAt.END); preview.setPadding(0,Ui.dp(this,4),0,0); names.addView(preview); row.addView(names, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
                if (id.equals(channel)) { TextView current = Ui.text(this, "✓", 18, Ui.BRAND); current.setPadding(Ui.dp(this,8),0,0,0); row.addView(current); }
                row.setOnClickListener(v -> { dialog.dismiss(); switchChannel(id); }); content.addView(row);
            }
        }
    }

    /**
     * The image, video and voice caches are cleared, and any recording or clip for the dropped
     * channel is discarded. The composer and the message list are only reset when the dropped
     * channel is the current one.
     */
    private void dropChannel(String deleted) {
        transfers.clearDraft(deleted); Images.clear(); Videos.clear(this);
        if (Voice.recording() && deleted.equals(Voice.recordingChannel())) Voice.stop(false);
        if (Voice.clip != null && deleted.equals(Voice.clip.channel)) Voice.discardClip();
        Voice.clear(this); updateVoiceBar();
        if (!deleted.equals(channel)) return;
        attachments.clear(); updateAttachBar(); input.setText(""); setQuote(null); serverMessages = new ArrayList<>(); earlier.clear(); signature=""; adapter.set(new ArrayList<>());
    }

    /**
     * Locks text input and the microphone while no usable channel exists; switchChannel is the
     * only place that re-enables them.
     */
    private void noChannel(String message) {
        title.setText("Kein Kanal"); offline(message); input.setEnabled(false);
        micButton.setEnabled(false); micButton.setAlpha(.45f);
    }

    /**
     * A running recording is stopped with its clip kept before the channel changes, so the preview
     * stays with the channel it was recorded in. Clearing the signature and the lists forces a
     * full render for the new channel, and the new channel is persisted through Session.
     */
    private void switchChannel(String nextChannel) {
        input.setEnabled(true); micButton.setEnabled(true); micButton.setAlpha(1f); if (Voice.recording()) { Voice.Clip preserved = Voice.stop(true); if (preserved != null) toast("Aufnahme beendet – Vorschau bleibt im bisherigen Kanal."); } Voice.stopPlayback(); channel = nextChannel; earlier.clear(); pinned=new JSONArray(); status.setText("Verbindung wird hergestellt …");
        for (int index = 0; index < 3; index++) { agentLabels[index].setText(Agents.NAMES[index] + "\n…"); agentProgress[index].setVisibility(View.GONE); }
        serverMessages = new ArrayList<>(); updateAttachBar(); updateVoiceBar(); Session.setChannel(this, channel); signature=""; target=channel.equals("claude")?1:channel.equals("codex")?2:0; showTarget(); setQuote(null); adapter.set(new ArrayList<>());
        // refresh loads the new channel, and restoreRejected pulls in any message that was
        // rejected for it.
        title.setText(channelLabel(channel)+"  ⌄"); refresh(); restoreRejected();
    }

    /**
     * Puts a rejected outgoing message back into the composer. Its text is appended on a new line
     * after any existing draft, and its files are added only when the draft has none.
     */
    private void restoreRejected() {
        Transfers.Outgoing rejected = transfers.takeRejected(channel);
        if (rejected == null) return;
        String text = rejected.body.optString("text");
        String existing = input.getText().toString();
        input.setText(existing.trim().isEmpty() ? text : existing + "\n" + text);
        input.setSelection(input.getText().length());
        Transfers.Draft draft = transfers.draft(channel);
        if (draft.files.isEmpty()) draft.files.addAll(rejected.files);
        if (quote == null && rejected.quote != null) setQuote(rejected.quote);
        // Agents.fromId returns a negative value for an unknown target id, in which case the
        // current target is kept.
        int rejectedTarget = Agents.fromId(rejected.body.optString("target"));
        if (rejectedTarget >= 0) target = rejectedTarget;
        showTarget();
        updateAttachBar(); renderMessages(false);
        toast((rejected.reason != null && !rejected.reason.isEmpty() ? rejected.reason : "Empfänger noch nicht verbunden") + " – Entwurf bleibt erhalten.");
        refresh();
    }

    /**
     * Blocks sending while uploads are in flight or a voice recording or unattached clip exists in
     * this channel. An empty text with no files is ignored without any message.
     */
    private void send() {
        Transfers.Draft draft = transfers.draft(channel);
        if (draft.active>0) { toast("Anhang wird hochgeladen. Du kannst bereits weiterschreiben."); return; }
        if (Voice.recording() && channel.equals(Voice.recordingChannel())) { toast("Aufnahme zuerst beenden."); return; }
        if (Voice.clip != null && channel.equals(Voice.clip.channel)) { toast("Sprachnachricht zuerst anhängen oder verwerfen."); return; }
        String text = input.getText().toString().trim(); if (text.isEmpty() && draft.files.isEmpty()) return;
        // For an unconnected recipient the draft is left in place and the target picker opens so
        // the user can choose another agent.
        if (!Agents.usable(caps, target)) {
            toast(Agents.LABELS[target] + " ist noch nicht verbunden. Entwurf bleibt erhalten – bitte anderen Empfänger wählen.");
            pickTarget(); return;
        }
        // The files are copied before clearDraft empties the draft. client_id is a fresh random
        // UUID for each send; the quote is sent as its numeric id.
        JSONObject body = new JSONObject(); List<JSONObject> files = new ArrayList<>(draft.files);
        try { JSONArray ids = new JSONArray(); for (JSONObject file : files) ids.put(file.optString("id"));
            body.put("text", text).put("target", Agents.TARGETS[target]).put("channel", channel)
                .put("client_id", UUID.randomUUID().toString()).put("attachments", ids);
            if (quote != null) body.put("quote_id", quote.optLong("id")); } catch (Exception ignored) {}
        // The message is handed to the Transfers queue; renderMessages(true) scrolls to the bottom
        // so the queued message is visible.
        transfers.enqueue(body, quote, files); input.setText(""); transfers.clearDraft(channel); attachments.clear(); updateAttachBar(); setQuote(null); renderMessages(true);
    }
    /**
     * A row whose delivery note starts with "Nicht gesendet" is retried instead of opening the
     * menu. Negative ids are not on the server yet, so they get no menu.
     */
    @Override public void onLongPress(JSONObject message) {
        if (message.optString("_delivery").startsWith("Nicht gesendet")) { transfers.retry(message); return; }
        if (message.optLong("id") < 0) return;
        String[] options = {"Antworten", "Text kopieren", "👍", "❤️", "✅", "👀", message.optBoolean("pinned")?"Lösen":"Anheften"};
        new AlertDialog.Builder(this).setItems(options, (dialog, choice) -> {
            // Choices 2 to 5 are emoji reactions sent by their label, and 6 toggles the pin state.
            if (choice == 0) setQuote(message);
            else if (choice == 1) { getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Nachricht", message.optString("text"))); toast("Kopiert"); }
            else if (choice == 6) action("/api/messages/" + message.optLong("id") + "/pin", "pinned", !message.optBoolean("pinned"));
            else action("/api/messages/" + message.optLong("id") + "/react", "emoji", options[choice]);
        }).show();
    }
    /**
     * Posts a single-field JSON body on the io executor. On success the signature is cleared so
     * the next apply redraws even when the message array looks unchanged.
     */
    private void action(String path, String field, Object value) { io.execute(() -> {
        try { api.post(path, new JSONObject().put(field, value)); main.post(() -> { signature=""; refresh(); }); }
        catch (Exception e) { main.post(() -> toast(e.getMessage())); }
    }); }
    /**
     * A null message hides the quote bar; tapping the bar calls this with null.
     */
    private void setQuote(JSONObject message) { quote=message; quoteBar.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message != null) quoteBar.setText("↪ Antwort auf " + message.optString("author") + ": " + message.optString("text") + "   ✕"); }
    /**
     * Only the first pending approval is shown. After a decision, refresh rebuilds pendingActions
     * and the banner leads to the next one.
     */
    private void showApprovals() { if (pendingActions.isEmpty()) return; JSONObject action=pendingActions.get(0);
        String details = action.optString("summary") + "\n\nBefehl:\n" + action.optString("command") + "\n\nOrdner: " + action.optString("cwd", "/home/codex/HomeLab");
        new AlertDialog.Builder(this).setTitle(action.optString("agent") + " bittet um Freigabe").setMessage(details)
            .setPositiveButton("Freigeben", (d,w) -> decide(action, "approve")).setNegativeButton("Ablehnen", (d,w) -> decide(action, "reject")).setNeutralButton("Später", null).show(); }
    /**
     * The decision string is sent as is; any response other than an exception counts as success
     * and triggers a refresh.
     */
    private void decide(JSONObject action, String decision) { io.execute(() -> { try {
        api.post("/api/actions/" + action.optString("id") + "/decision", new JSONObject().put("decision", decision)); main.post(() -> { toast("approve".equals(decision)?"Freigegeben":"Abgelehnt"); refresh(); });
    } catch(Exception e){ main.post(() -> toast(e.getMessage())); }}); }

    /**
     * Counts finished draft files plus uploads still active, so with two files and one upload
     * running the limit of three is already reached.
     */
    private void pickImage() { if (transfers.draft(channel).files.size()+transfers.draft(channel).active>=3) { toast("Maximal drei Anhänge pro Nachricht."); return; } Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pick, "Bild wählen"), PICK_IMAGE); }
    /**
     * A picked image is uploaded straight into the current channel's draft through Transfers.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request,result,data);
        if (request == PICK_IMAGE && result == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData(); transfers.upload(uri, channel, fileName(uri)); } }

    /**
     * Control characters are stripped from the display name and the result is cut to 150
     * characters. A missing, empty or all-control name, or a failing query, gives "Bild".
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null && !value.isEmpty()) {
                    String clean = value.replaceAll("[\\p{Cntrl}]", "");
                    if (!clean.isEmpty()) return clean.substring(0, Math.min(clean.length(),150));
                }
            }
        } catch (Exception ignored) {}
        return "Bild";
    }

    /**
     * The send button stays disabled while any upload is active. The bar is hidden only when there
     * are no files, no active uploads and no progress text.
     */
    private void updateAttachBar() {
        Transfers.Draft draft = transfers.draft(channel);
        if (sendButton != null) { sendButton.setEnabled(draft.active == 0); sendButton.setAlpha(draft.active == 0 ? 1f : .45f); }
        attachments.clear(); for (JSONObject file : draft.files) attachments.add(file.optString("id"));
        attachBar.setVisibility(draft.files.isEmpty()&&draft.active==0&&draft.progress.isEmpty() ? View.GONE : View.VISIBLE);
        // Files with an audio MIME type count as voice messages and all others as images. Two
        // images and one clip give "🖼 2 Bilder · 🎤 Sprachnachricht bereit".
        int audio = 0; for (JSONObject file : draft.files) if (file.optString("mime").startsWith("audio/")) audio++;
        int images = draft.files.size() - audio;
        String count = (images>0 ? "🖼 "+images+(images==1?" Bild":" Bilder") : "") + (images>0&&audio>0 ? " · " : "") + (audio>0 ? "🎤 "+(audio==1?"Sprachnachricht":audio+" Sprachnachrichten") : "") + " bereit  ·  Entfernen ×";
        // Progress text takes precedence over the file summary. With several active uploads, their
        // count is appended in brackets, for example " (2)".
        attachBar.setText(draft.active>0 ? draft.progress + (draft.active>1 ? " (" + draft.active + ")" : "") : (draft.progress.isEmpty() ? count : draft.progress)); }

    /**
     * A second tap on the mic while recording acts like the stop button. A locked composer, three
     * attachments or an unattached clip in this channel block a new recording.
     */
    private void recordVoice() { if (Voice.recording()) { voicePrimary(); return; } if (!input.isEnabled()) return;
        Transfers.Draft draft = transfers.draft(channel); if (draft.files.size()+draft.active>=3) { toast("Maximal drei Anhänge pro Nachricht."); return; }
        if (Voice.clip != null && channel.equals(Voice.clip.channel)) { toast("Erst die vorhandene Aufnahme anhängen oder verwerfen."); return; }
        // Without the permission, the recording starts from onRequestPermissionsResult once the
        // user allows it.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION); return; }
        // At this point an existing clip can only belong to another channel; the toast says a new
        // recording discards it.
        if (Voice.clip != null) toast("Nicht angehängte Aufnahme aus anderem Kanal verworfen.");
        try { Voice.start(this, channel, this::voiceLimit); } catch (Exception e) { toast("Mikrofon ist gerade nicht verfügbar."); }
        updateVoiceBar(); }
    /**
     * Passed to Voice.start as the limit callback; a clip kept at the limit is announced.
     */
    private void voiceLimit() { if (Voice.stop(true) != null) toast("Maximal 3 Minuten – Aufnahme beendet."); updateVoiceBar(); }
    /**
     * In recording mode the button stops and keeps the clip. In preview mode it attaches the clip,
     * which is cleared from Voice before uploadVoice so the bar hides immediately.
     */
    private void voicePrimary() { if (Voice.recording()) { if (Voice.stop(true) == null) toast("Aufnahme zu kurz oder fehlerhaft."); }
        else if (Voice.clip != null && channel.equals(Voice.clip.channel)) {
            Transfers.Draft draft = transfers.draft(channel); if (draft.files.size()+draft.active>=3) { toast("Maximal drei Anhänge pro Nachricht."); return; }
            Voice.Clip clip = Voice.clip; Voice.stopPlayback(); Voice.clip = null; transfers.uploadVoice(clip); }
        updateVoiceBar(); }
    /**
     * Drops the running recording without keeping it, or else discards the stored clip.
     */
    private void discardVoice() { if (Voice.recording()) Voice.stop(false); else Voice.discardClip(); updateVoiceBar(); }
    private final Runnable voiceTick = this::updateVoiceBar;
    /**
     * Any pending tick is removed first, so only one tick chain runs. While recording, the elapsed
     * time is refreshed every 500 ms by re-posting voiceTick.
     */
    private void updateVoiceBar() { if (voiceBar == null) return; main.removeCallbacks(voiceTick);
        boolean recording = Voice.recording() && channel.equals(Voice.recordingChannel());
        Voice.Clip clip = Voice.clip != null && channel.equals(Voice.clip.channel) ? Voice.clip : null;
        voiceBar.setVisibility(recording || clip != null ? View.VISIBLE : View.GONE);
        micButton.setContentDescription(recording ? "Aufnahme beenden" : "Sprachnachricht aufnehmen");
        if (recording) { Voice.unbind(voiceStatus); voiceStatus.setOnClickListener(null); voiceStatus.setTextColor(Ui.DANGER); voiceStatus.setText("●  Aufnahme  " + Voice.clock(Voice.elapsed()) + " / 3:00"); voicePrimary.setText("Stopp"); main.postDelayed(voiceTick, 500); }
        else if (clip != null) {
            // The clip's file path with a "file:" prefix is the key shared by bind and toggle, so
            // the status view tracks playback of exactly this clip.
            String clipLabel = "file:" + clip.file.getPath(); voiceStatus.setTextColor(Ui.BRAND); Voice.bind(voiceStatus, clipLabel);
            voiceStatus.setOnClickListener(v -> Voice.toggle(this, clipLabel)); voicePrimary.setText("Anhängen"); }
        else Voice.unbind(voiceStatus); }
    /**
     * When the permission is granted, recordVoice runs again and now passes its checks. After a
     * permanent denial, the user is sent to the app settings page.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results); if (code != MIC_PERMISSION) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) recordVoice();
        else if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) toast("Ohne Mikrofon keine Sprachnachricht.");
        else new AlertDialog.Builder(this).setTitle("Mikrofon nicht erlaubt")
            .setMessage("Für Sprachnachrichten braucht die App Zugriff auf das Mikrofon. Du kannst ihn in den App-Einstellungen erlauben.")
            .setPositiveButton("Einstellungen", (d,w) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))))
            .setNegativeButton("Abbrechen", null).show(); }

    /**
     * Each menu item id is its index in the items array, and the switch maps those ids to actions;
     * new entries must keep both in the same order.
     */
    private void showMenu(View view) { PopupMenu menu = new PopupMenu(this, view);
        String[] items = {"Kanal wechseln", "Kanal erstellen", "Kanal-Info / bearbeiten", "Angeheftete Nachrichten", "Medien", "Arbeitsprotokoll", "Ältere Nachrichten laden", "Teamgespräch stoppen", "Mein Profil", "Darstellung", "Nach Update suchen", "Abmelden"};
        for (int index = 0; index < items.length; index++) menu.getMenu().add(0, index, 0, items[index]);
        menu.setOnMenuItemClickListener(item -> { switch(item.getItemId()) { case 0:pickChannel();break; case 1:editChannel(null);break; case 2:channelInfo();break;
            case 3:showMessages("Angeheftet", pinned);break; case 4:loadMedia();break; case 5:showWork();break; case 6:loadEarlier();break; case 7:stopTeam();break;
            case 8:openProfile();break; case 9:appearance();break; case 10:checkUpdate(true);break; case 11:logout();break; } return true; }); menu.show(); }

    /**
     * Shows the error text and sets every agent chip to unknown with no spinner, because the last
     * known phases may no longer be true.
     */
    private void offline(String message) { status.setText(message);
        for (int index = 0; index < 3; index++) { agentLabels[index].setText(Agents.NAMES[index] + "\nunbekannt"); agentLabels[index].setTextColor(Ui.MUTED); agentProgress[index].setVisibility(View.GONE); }
    }

    private void openProfile()
    { startActivity(new Intent(this, ProfileActivity.class)); }

    /**
     * Builds one chip in the agent row with equal weight; tapping any chip opens the work log. The
     * spinner is stored in agentProgress and the text label is returned.
     */
    private TextView agentChip(LinearLayout row, int index) {
        LinearLayout capsule = new LinearLayout(this); capsule.setGravity(Gravity.CENTER_VERTICAL);
        capsule.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,6), Ui.dp(this,8)); capsule.setBackground(Ui.round(this, Ui.SOFT, 12, 0));
        TextView symbol = Ui.text(this, new String[]{"›_", "✳", "✦"}[index], 14, Ui.BRAND); symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        capsule.addView(symbol);
        ProgressBar spinner = new ProgressBar(this); spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Ui.BRAND));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this,12), Ui.dp(this,12)); sp.leftMargin=Ui.dp(this,5); capsule.addView(spinner, sp); spinner.setVisibility(View.GONE);
        TextView label = Ui.text(this, Agents.NAMES[index] + "\n…", 11.5f, Ui.MUTED); label.setSingleLine(false); label.setPadding(Ui.dp(this,5),0,0,0); capsule.addView(label, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,MATCH_PARENT,1); if(index>0) params.leftMargin=Ui.dp(this,6);
        row.addView(capsule, params); capsule.setOnClickListener(v -> showWork()); agentProgress[index]=spinner; return label; }
    /**
     * Agents.phase returns the display text in element 0 and "1" in element 1 while the agent is
     * active. An active agent shows the spinner and brand colour, and the text "Fehler" turns the
     * label red.
     */
    private void updateAgent(int index, JSONObject state) { String agent=Agents.NAMES[index];
        String[] phase = Agents.phase(agent, state, Agents.available(state.optJSONObject("capabilities"), agent)); boolean active = phase[1].equals("1");
        TextView label=agentLabels[index]; label.setText(agent + "\n" + phase[0]);
        label.setTextColor(active ? Ui.BRAND : phase[0].equals("Fehler") ? Ui.DANGER : Ui.MUTED); agentProgress[index].setVisibility(active?View.VISIBLE:View.GONE); label.setContentDescription(agent + ": " + phase[0]); }

    /**
     * Direct chats only get a read-only dialog; topic channels open the edit sheet with their
     * current values.
     */
    private void channelInfo() { for (int index=0; index<channels.length(); index++) { JSONObject item=channels.optJSONObject(index); if(item!=null && channel.equals(item.optString("id"))) {
        if ("direct".equals(item.optString("kind"))) { new AlertDialog.Builder(this).setTitle(item.optString("name")).setMessage(item.optString("description")).setPositiveButton("Schließen", null).show(); return; }
        editChannel(item); return; } } }
    /**
     * Names are limited to 48 characters and descriptions to 240. The save button stays disabled
     * until the server answers; on error it is re-enabled and the message shows on the name field.
     */
    private void editChannel(JSONObject existing) { LinearLayout body=Ui.sheetBody(this, existing==null?"Neuer Kanal":"Kanal bearbeiten");
        EditText name=new EditText(this); name.setSingleLine(true); name.setHint("Kanalname"); name.setTextColor(Ui.TEXT); name.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(48)}); body.addView(name);
        EditText description=new EditText(this); description.setHint("Beschreibung (optional)"); description.setTextColor(Ui.TEXT); description.setMaxLines(3); description.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(240)}); body.addView(description);
        if(existing!=null){name.setText(existing.optString("name")); description.setText(existing.optString("description"));}
        Button save=flatButton(existing==null?"Kanal erstellen":"Änderungen speichern", Ui.BRAND); body.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this,52)));
        // A channel object in the response is appended to the local list and opened. A refresh
        // follows either way to load the server's channel list.
        Dialog dialog=Ui.sheet(this, body); save.setOnClickListener(v->{ String title=name.getText().toString().trim(); if(title.isEmpty()){name.setError("Bitte einen Namen eingeben."); return;} String text=description.getText().toString(); save.setEnabled(false); io.execute(()->{ try{ JSONObject result=api.post(existing==null?"/api/channels":"/api/channels/"+existing.optString("id"), new JSONObject().put("name",title).put("description",text)); main.post(()->{ dialog.dismiss(); JSONObject item=result.optJSONObject("channel"); if(item!=null) {channels.put(item); switchChannel(item.optString("id"));} refresh();});}catch(Exception e){main.post(()->{save.setEnabled(true); name.setError(e.getMessage());});} }); }); }
    /**
     * Pages backwards from the oldest loaded id. earlier receives the combined list, so later
     * polls keep the older pages in front of the newest page.
     */
    private void loadEarlier() { if(!hasMore || serverMessages.isEmpty()) { toast("Keine älteren Nachrichten."); return; } final String owner=channel; long before=serverMessages.get(0).optLong("id");
        reads.execute(()->{ try { JSONObject state=api.get("/api/state?compact=1&channel="+Uri.encode(owner)+"&before="+before); main.post(()->{if(!channel.equals(owner))return;
        // The older page is put in front of the current messages; has_more now comes from this
        // page, so the next call continues further back.
        JSONArray array=state.optJSONArray("messages"); List<JSONObject> merged=new ArrayList<>(); for(int index=0;array!=null&&index<array.length();index++) merged.add(array.optJSONObject(index)); merged.addAll(serverMessages); earlier=new ArrayList<>(merged); serverMessages=merged; hasMore=state.optBoolean("has_more");
        // Scrolls to the top so the newly loaded messages come into view.
        adapter.set(transfers.merge(channel,serverMessages), ()->list.scrollToPosition(0)); });}catch(Exception e){main.post(()->toast(e.getMessage()));} }); }

    /**
     * Shows a list of messages in a sheet with its own adapter at two thirds of the screen height,
     * or a placeholder text when there are none.
     */
    private void showMessages(String titleText, JSONArray array) { LinearLayout body=Ui.sheetBody(this,titleText); RecyclerView nested=new RecyclerView(this); nested.setLayoutManager(new LinearLayoutManager(this)); MessageAdapter rows=new MessageAdapter(this); nested.setAdapter(rows); List<JSONObject> messages=new ArrayList<>();
        for(int index=0;array!=null&&index<array.length();index++) messages.add(array.optJSONObject(index)); rows.set(messages); if(messages.isEmpty()) body.addView(Ui.text(this,"Hier gibt es noch keine Einträge.",15,Ui.MUTED)); else body.addView(nested,new LinearLayout.LayoutParams(MATCH_PARENT,getResources().getDisplayMetrics().heightPixels*2/3)); Ui.sheet(this, body); }
    /**
     * The channel is captured before the background fetch, so the sheet shows media for the
     * channel that was open when it was requested.
     */
    private void loadMedia() { String owner=channel; reads.execute(()->{ try{JSONObject result=api.get("/api/media?channel="+Uri.encode(owner)); main.post(()->showMessages("Medien · letzte 100 Beiträge", result.optJSONArray("messages")));}catch(Exception e){main.post(()->toast(e.getMessage()));} }); }
    /**
     * The current agent chip texts are shown above the log. Each status is mapped to a symbol
     * label, and unknown statuses are shown as is.
     */
    private void showWork() { String owner=channel; reads.execute(()->{ try { JSONObject result=api.get("/api/actions?channel="+Uri.encode(owner)); main.post(()->{ LinearLayout body=Ui.sheetBody(this,"Arbeitsprotokoll"); TextView now=Ui.text(this, agentLabels[0].getText()+"\n"+agentLabels[1].getText()+"\n"+agentLabels[2].getText(),14,Ui.BRAND); body.addView(now); ScrollView scroll=new ScrollView(this); LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content); body.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,getResources().getDisplayMetrics().heightPixels/2));
        JSONArray actions=result.optJSONArray("actions"); if(actions==null||actions.length()==0) content.addView(Ui.text(this,"Noch keine Werkzeugaufrufe in diesem Kanal.",14,Ui.MUTED));
        for(int index=0;actions!=null&&index<actions.length();index++){JSONObject action=actions.optJSONObject(index); if(action==null)continue; String value=action.optString("status"); if(value.equals("running"))value="⚙ läuft"; else if(value.equals("done")||value.equals("completed"))value="✓ abgeschlossen"; else if(value.equals("pending"))value="◷ wartet"; else if(value.equals("failed"))value="! fehlgeschlagen"; TextView row=Ui.text(this, action.optString("agent") + " · " + value + "\n" + action.optString("summary", action.optString("command")),14,Ui.TEXT);row.setPadding(0,Ui.dp(this,14),0,Ui.dp(this,14)); final String displayStatus=value; row.setOnClickListener(v->new AlertDialog.Builder(this).setTitle(action.optString("agent")+" · "+displayStatus).setMessage(action.optString("summary")+"\n\n"+action.optString("command")+"\n\n"+action.optString("output")).setPositiveButton("Schließen",null).show()); content.addView(row); content.addView(Ui.line(this)); }
        Ui.sheet(this, body); });}catch(Exception e){main.post(()->toast(e.getMessage()));} }); }
    /**
     * After confirmation, the text "/stop" is queued through the normal send path with target
     * "none" and no attachments, so it is delivered and retried like any other message.
     */
    private void stopTeam() { new AlertDialog.Builder(this).setTitle("Teamgespräch stoppen?").setMessage("Es werden keine weiteren automatischen Übergaben gestartet. Bereits laufende Arbeit kann noch zu Ende laufen.").setNegativeButton("Abbrechen", null)
        .setPositiveButton("Stoppen",(d,w)->{try{transfers.enqueue(new JSONObject().put("text","/stop").put("target","none").put("channel",channel).put("client_id",UUID.randomUUID().toString()).put("attachments",new JSONArray()), null, new ArrayList<>()); renderMessages(true);}catch(Exception ignored){}}).show(); }
    /**
     * An unknown stored theme gives index -1, so no option is checked. recreate() rebuilds the
     * activity so the chosen theme applies at once.
     */
    private void appearance() { String[] keys={"system","light","dark"}; int current=Arrays.asList(keys).indexOf(getSharedPreferences("appearance",MODE_PRIVATE).getString("theme","system"));
        new AlertDialog.Builder(this).setTitle("Darstellung").setSingleChoiceItems(new String[]{"Wie auf dem Handy","Hell","Dunkel"}, current, (d,i)->{ getSharedPreferences("appearance",MODE_PRIVATE).edit().putString("theme",keys[i]).apply(); d.dismiss(); recreate(); }).show(); }
    private void searchChat() { EditText query=new EditText(this); query.setHint("Nachrichten durchsuchen"); query.setTextColor(Ui.TEXT); query.setSingleLine(true);
        int padding=Ui.dp(this,20); query.setPadding(padding,padding,padding,padding);
        new AlertDialog.Builder(this).setTitle("In " + channelLabel(channel) + " suchen").setView(query).setPositiveButton("Suchen", (dialog, which) -> {
            // An empty search does nothing; the channel is captured when the search is submitted.
            String needle=query.getText().toString().trim(); String owner=channel; if(needle.isEmpty()) return;
            io.execute(()->{ try { JSONObject result=api.get("/api/search?channel="+Uri.encode(owner)+"&q="+Uri.encode(needle)); main.post(()->showSearchResults(result)); } catch(Exception e){ main.post(()->toast("Suche fehlgeschlagen.")); } }); }).setNegativeButton("Abbrechen", null).show(); }
    /**
     * Tapping a result closes the sheet and opens the same long-press menu as in the list, so
     * users can reply to or react to a found message.
     */
    private void showSearchResults(JSONObject result) {
        JSONArray messages=result.optJSONArray("messages"); LinearLayout body=Ui.sheetBody(this,"Suchergebnisse");
        ScrollView scroll=new ScrollView(this); LinearLayout rows=new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows); body.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,Math.min(Ui.dp(this,460),getResources().getDisplayMetrics().heightPixels/2))); Dialog dialog=Ui.sheet(this,body);
        if(messages==null||messages.length()==0) rows.addView(Ui.text(this,"Keine passenden Nachrichten gefunden.",15,Ui.MUTED));
        for(int index=0;messages!=null&&index<messages.length();index++){JSONObject message=messages.optJSONObject(index); TextView row=Ui.text(this,message.optString("author")+" · "+MessageAdapter.time(message.optString("created"))+"\n"+RichText.render(message.optString("text")),14,Ui.TEXT); row.setMaxLines(5); row.setEllipsize(TextUtils.TruncateAt.END); row.setPadding(0,Ui.dp(this,12),0,Ui.dp(this,12)); row.setOnClickListener(v->{dialog.dismiss();onLongPress(message);}); rows.addView(row); rows.addView(Ui.line(this)); }
    }
    /**
     * Fetches the version file through the API and compares its versionCode with the installed
     * long version code. A failed check only reports itself when the user started it from the
     * menu.
     */
    private void checkUpdate(boolean force) { io.execute(()->{ try{ JSONObject remote=new JSONObject(new String(api.getBytes("/download/beta-version.json",65536),"UTF-8")); long current=getPackageManager().getPackageInfo(getPackageName(),0).getLongVersionCode(); long code=remote.optLong("versionCode");
        main.post(()->{ if(code>current) new AlertDialog.Builder(this).setTitle("Update "+remote.optString("versionName")).setMessage(remote.optString("notes","Neue Beta-Version verfügbar."))
                .setPositiveButton("Herunterladen",(d,w)->startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/" + remote.optString("url","download/TeamChat-Beta.apk")))))
                .setNegativeButton("Später",null).show(); else if(force) toast("Du hast die neueste Beta."); });
        }catch(Exception e){ if(force) main.post(()->toast("Update-Prüfung fehlgeschlagen.")); }}); }
    /**
     * Push unregistering and the logout call run before the local session is cleared; a failed
     * logout request is ignored, so the local logout always completes.
     */
    private void logout() { io.execute(() -> { Push.unregister(getApplicationContext(), api); try { api.post("/api/logout", new JSONObject()); } catch (Exception ignored) {}
        Session.clear(getApplicationContext()); main.post(this::toLogin); }); }
    /**
     * Stops polling, clears the Transfers queue and all voice state, then replaces this activity
     * with the login screen.
     */
    private void toLogin() { polling = false; if (transfers != null) transfers.clear(); Voice.stop(false); Voice.discardClip(); Voice.clear(this); startActivity(new Intent(this, LoginActivity.class)); finish(); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
}
