/*
 * Renders chat messages, held as JSON objects, into rows of a RecyclerView. set hands a copy of
 * the list to an AsyncListDiffer, which compares it with the current list by "id" and by full JSON
 * text, then sends the changes to this adapter. getItemCount, getItemId and onBindViewHolder all
 * read the differ's current list. onCreateViewHolder builds each row in code, and onBindViewHolder
 * fills it, checking the previous message to decide on date headers and grouping. Two states
 * outlive single binds: a cache of rendered message text and the set of expanded message ids.
 */
package de.norvodor.teamchat.beta;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Zeichnet die Chat-Nachrichten. */
final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {
  /**
   * Receives long presses on a message, and also taps on a message whose delivery failed.
   */
  interface Listener { void onLongPress(JSONObject message); }

  private final Listener listener;
  /**
   * Items match when their ids are equal. optLong gives 0 for a missing id, so all messages
   * without an id count as the same item.
   */
  private final AsyncListDiffer<JSONObject> differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<JSONObject>() {
    @Override public boolean areItemsTheSame(JSONObject oldItem, JSONObject newItem) { return oldItem.optLong("id") == newItem.optLong("id"); }
    // Contents match only when the serialized JSON is identical, so any changed field, such as
    // reactions or _delivery, causes a rebind.
    @Override public boolean areContentsTheSame(JSONObject oldItem, JSONObject newItem) { return oldItem.toString().equals(newItem.toString()); }
  });
  /**
   * Holds up to 100 rendered message bodies, keyed by their raw text, so scrolling back does not
   * run RichText.render again.
   */
  private final LruCache<String, CharSequence> formatted = new LruCache<>(100);
  /**
   * Holds the ids of long messages the user has expanded. Nothing here clears it, so the state
   * survives list updates and holder recycling.
   */
  private final Set<Long> expanded = new HashSet<>();

  MessageAdapter(Listener listener) {
    this.listener = listener;
    // Stable ids come from each message's "id" through getItemId, so ids must be unique within the
    // list.
    setHasStableIds(true);
  }

  private CharSequence rich(String text) {
    // The key includes the current Ui.SOFT value, so text cached while Ui.SOFT had another value
    // is not reused.
    String key = Ui.SOFT + ":" + text;
    CharSequence result = formatted.get(key);
    if (result == null) {
      result = RichText.render(text);
      formatted.put(key, result);
    }
    return result;
  }

  void set(List<JSONObject> list) { set(list, null); }
  /**
   * A fresh copy is submitted because AsyncListDiffer ignores a list instance it already holds,
   * and later edits to the caller's list would otherwise disturb the diff. commit runs once the
   * new list is in place.
   */
  void set(List<JSONObject> list, Runnable commit) { differ.submitList(new ArrayList<>(list), commit); }
  @Override public int getItemCount() { return differ.getCurrentList().size(); }
  @Override public long getItemId(int i) { return differ.getCurrentList().get(i).optLong("id"); }

  /**
   * Builds a row as: date header, then a FrameLayout holding the avatar and the bubble. The bubble
   * contains the author, quote, text, attachment container and a meta row. Holder keeps each view
   * so binding needs no lookups.
   */
  @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
    Context c = parent.getContext();
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(Ui.dp(c, 12), Ui.dp(c, 5), Ui.dp(c, 12), Ui.dp(c, 5));
    row.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    TextView date = Ui.text(c, "", 11, Ui.MUTED);
    date.setGravity(Gravity.CENTER);
    date.setPadding(0, Ui.dp(c, 14), 0, Ui.dp(c, 14));
    row.addView(date, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // A FrameLayout lets the bubble's gravity place it at start or end while the avatar stays at
    // start underneath it.
    FrameLayout line = new FrameLayout(c);
    row.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    TextView avatar = Ui.avatar(c, "", Ui.CODEX, 30);
    FrameLayout.LayoutParams avatarLp = new FrameLayout.LayoutParams(Ui.dp(c, 30), Ui.dp(c, 30));
    avatarLp.topMargin = Ui.dp(c, 3);
    line.addView(avatar, avatarLp);

    LinearLayout bubble = new LinearLayout(c);
    bubble.setOrientation(LinearLayout.VERTICAL);
    bubble.setPadding(Ui.dp(c, 14), Ui.dp(c, 11), Ui.dp(c, 14), Ui.dp(c, 8));
    line.addView(bubble, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

    TextView author = Ui.text(c, "", 12, Ui.MUTED);
    author.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    author.setPadding(0, 0, 0, Ui.dp(c, 5));
    bubble.addView(author);

    TextView quote = Ui.text(c, "", 13, Ui.MUTED);
    quote.setMaxLines(3);
    quote.setPadding(Ui.dp(c, 10), Ui.dp(c, 8), Ui.dp(c, 10), Ui.dp(c, 8));
    bubble.addView(quote);

    TextView text = Ui.text(c, "", 15.5f, Ui.TEXT);
    text.setLineSpacing(Ui.dp(c, 3), 1f);
    text.setLinkTextColor(Ui.BRAND);
    text.setMovementMethod(LinkMovementMethod.getInstance());
    text.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
    bubble.addView(text);
    LinearLayout images = new LinearLayout(c);
    images.setOrientation(LinearLayout.VERTICAL);
    bubble.addView(images);
    LinearLayout metaRow = new LinearLayout(c);
    metaRow.setGravity(Gravity.CENTER_VERTICAL);
    metaRow.setPadding(0, Ui.dp(c, 5), 0, 0);
    TextView more = Ui.text(c, "Weiterlesen", 12, Ui.BRAND);
    more.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    more.setPadding(0, Ui.dp(c, 8), Ui.dp(c, 8), Ui.dp(c, 8));
    metaRow.addView(more);
    TextView meta = Ui.text(c, "", 10.5f, Ui.MUTED);
    meta.setGravity(Gravity.END);
    // Zero width with weight 1 makes the meta text fill what the "Weiterlesen" link leaves,
    // aligned to the end.
    metaRow.addView(meta, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    bubble.addView(metaRow);

    return new Holder(row, date, avatar, bubble, author, quote, text, images, meta, more);
  }

  @Override public void onBindViewHolder(Holder holder, int position) {
    JSONObject post = differ.getCurrentList().get(position);
    Context c = holder.itemView.getContext();
    String author = post.optString("author");
    // Own messages are recognised only by the author "Boss", and system notices only by "System".
    boolean mine = author.equals("Boss");
    boolean system = author.equals("System");
    long id = post.optLong("id");
    String postDay = day(post.optString("created"));
    // A date header appears at the list top or when the day label differs from the previous
    // message's. Two unparsable dates both give "", so no header appears between them.
    boolean firstOfDay = position == 0 || !postDay.equals(day(differ.getCurrentList().get(position - 1).optString("created")));
    // A follow-up is the same author as the previous message on the same day. It hides the avatar
    // and the author line.
    boolean followUp = position > 0 && !firstOfDay && author.equals(differ.getCurrentList().get(position - 1).optString("author"));

    holder.date.setText(postDay);
    holder.date.setVisibility(firstOfDay ? TextView.VISIBLE : TextView.GONE);
    holder.avatar.setText(author.equals("Codex") ? "✳" : author.equals("Claude") ? "C" : "·");
    holder.avatar.setTextColor(Ui.authorColor(author));
    holder.avatar.setVisibility(!mine && !system && !followUp ? TextView.VISIBLE : TextView.INVISIBLE);

    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) holder.bubble.getLayoutParams();
    p.gravity = mine ? Gravity.END : Gravity.START;
    // Own bubbles sit at the end with a 48dp start margin and none at the end. System bubbles get
    // 20dp on both sides. Others get 40dp at start, clearing the 30dp avatar, and 8dp at end.
    int inset = Ui.dp(c, mine ? 48 : system ? 20 : 40);
    p.setMargins(inset, 0, Ui.dp(c, mine ? 0 : system ? 20 : 8), 0);
    holder.bubble.setLayoutParams(p);
    holder.bubble.setBackground(Ui.round(c, system ? Ui.SOFT : mine ? Ui.BUBBLE_OUT : Ui.BUBBLE_IN, 18, 0));

    // The display name falls back to the author. Bubbles that are neither own nor system get the
    // suffix "  ·  KI".
    holder.author.setText(post.optString("display_name", author) + (mine || system ? "" : "  ·  KI"));
    holder.author.setTextColor(Ui.authorColor(author));
    holder.author.setVisibility(followUp ? TextView.GONE : TextView.VISIBLE);

    JSONObject quote = post.optJSONObject("quote");
    holder.quote.setVisibility(quote == null ? TextView.GONE : TextView.VISIBLE);
    if (quote != null) {
      holder.quote.setText("↳ " + quote.optString("author") + "\n" + RichText.render(quote.optString("text")));
      holder.quote.setBackground(Ui.round(c, Ui.SOFT, 8, 0));
    }
    String body = post.optString("text");
    holder.text.setText(rich(body));
    holder.text.setTextColor(system ? Ui.MUTED : Ui.TEXT);
    holder.text.setTextSize(system ? 13 : 15.5f);
    holder.text.setVisibility(body.isEmpty() ? TextView.GONE : TextView.VISIBLE);
    // A message counts as long above 500 characters or above 10 lines. The limit -1 keeps trailing
    // empty parts, so "a\n\n" counts as 3 lines.
    boolean longMessage = body.length() > 500 || body.split("\n", -1).length > 10;
    boolean showFull = expanded.contains(id);
    // A long, collapsed message shows 10 lines ending in an ellipsis. Expanded or short messages
    // are unlimited.
    holder.text.setMaxLines(longMessage && !showFull ? 10 : Integer.MAX_VALUE);
    holder.text.setEllipsize(longMessage && !showFull ? TextUtils.TruncateAt.END : null);
    holder.more.setVisibility(longMessage ? TextView.VISIBLE : TextView.GONE);
    holder.more.setText(showFull ? "Weniger" : "Weiterlesen");
    // The click toggles the id and rebinds through the holder's current position, because the
    // position captured at bind time may be stale after list updates. NO_POSITION means the holder
    // is no longer bound.
    holder.more.setOnClickListener(v -> {
      if (expanded.contains(id)) expanded.remove(id); else expanded.add(id);
      int current = holder.getBindingAdapterPosition();
      if (current != RecyclerView.NO_POSITION) notifyItemChanged(current);
    });

    // Holders are recycled, so the previous message's attachment views must be removed before new
    // ones are added.
    holder.images.removeAllViews();
    JSONArray files = post.optJSONArray("attachments");
    // Attachments are sorted by MIME prefix into audio, video and image. Null entries and other
    // types are skipped.
    for (int i = 0; files != null && i < files.length(); i++) {
      JSONObject file = files.optJSONObject(i);
      if (file == null) continue;
      String mime = file.optString("mime");
      if (mime.startsWith("audio/")) {
        TextView voice = Ui.text(c, "", 14, Ui.BRAND);
        voice.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        voice.setMinHeight(Ui.dp(c, 44));
        voice.setMinWidth(Ui.dp(c, 190));
        voice.setGravity(Gravity.CENTER_VERTICAL);
        voice.setPadding(Ui.dp(c, 14), 0, Ui.dp(c, 14), 0);
        voice.setBackground(Ui.round(c, Ui.SOFT, 22, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 8);
        holder.images.addView(voice, lp);
        String url = file.optString("url");
        Voice.bind(voice, url);
        voice.setOnClickListener(v -> Voice.toggle(c, url));
        // The voice view handles its own clicks, so it needs its own long-press handler to reach
        // the listener.
        voice.setOnLongClickListener(v -> { listener.onLongPress(post); return true; });
      }
      else if (mime.startsWith("video/")) {
        FrameLayout video = Videos.tile(c, file.optString("url"), mime, file.optString("name", "Video"));
        // Tile width is the smaller of 240dp and the screen width minus 110dp. On a 320dp-wide
        // screen that is 210dp; on a 400dp screen, 240dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.min(Ui.dp(c, 240), c.getResources().getDisplayMetrics().widthPixels - Ui.dp(c, 110)), WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 8);
        holder.images.addView(video, lp);
        video.setOnLongClickListener(v -> { listener.onLongPress(post); return true; });
      }
      else if (mime.startsWith("image/")) {
        ImageView image = new ImageView(c);
        image.setAdjustViewBounds(true);
        image.setMaxHeight(Ui.dp(c, 300));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(file.optString("name", "Bild"));
        image.setBackground(Ui.round(c, Ui.SOFT, 12, 0));
        image.setClipToOutline(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.min(Ui.dp(c, 240), c.getResources().getDisplayMetrics().widthPixels - Ui.dp(c, 110)), WRAP_CONTENT);
        lp.topMargin = Ui.dp(c, 8);
        holder.images.addView(image, lp);
        Images.load(c, file.optString("url"), image);
        image.setOnClickListener(v -> Images.preview(c, file.optString("url"), file.optString("name", "Bild")));
      }
    }

    StringBuilder info = new StringBuilder();
    // Counts reactions per emoji in first-seen order. The count is shown only when above 1, so
    // three 👍 and one ❤ give "👍3  ❤  ".
    Map<String, Integer> reactions = new LinkedHashMap<>();
    JSONArray emojiReactions = post.optJSONArray("reactions");
    for (int i = 0; emojiReactions != null && i < emojiReactions.length(); i++) {
      JSONObject item = emojiReactions.optJSONObject(i);
      if (item == null) continue;
      String emoji = item.optString("emoji");
      reactions.put(emoji, reactions.getOrDefault(emoji, 0) + 1);
    }
    for (Map.Entry<String, Integer> item : reactions.entrySet())
      info.append(item.getKey()).append(item.getValue() > 1 ? item.getValue() : "").append("  ");
    if (post.optBoolean("pinned")) info.append("📌  ");
    // The time comes last, followed only by the delivery status when the message has a "_delivery"
    // field.
    info.append(time(post.optString("created")));
    if (post.has("_delivery")) info.append("  ·  ").append(post.optString("_delivery"));
    holder.meta.setText(info);

    View.OnLongClickListener longPress = v -> { listener.onLongPress(post); return true; };
    holder.itemView.setOnLongClickListener(longPress);
    holder.text.setOnLongClickListener(longPress);
    holder.bubble.setOnLongClickListener(longPress);
    // Only when the delivery status starts with "Nicht gesendet" does a tap on the bubble or the
    // meta text call the listener. Otherwise both click listeners are set to null, so a recycled
    // holder does not keep an old message's handler.
    View.OnClickListener retry = post.optString("_delivery").startsWith("Nicht gesendet") ? v -> listener.onLongPress(post) : null;
    holder.bubble.setOnClickListener(retry);
    holder.meta.setOnClickListener(retry);
  }

  /**
   * Parses an ISO-8601 timestamp with offset and moves it to the device's time zone. An empty or
   * malformed value throws.
   */
  static ZonedDateTime parsed(String value) { return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()); }
  /**
   * Formats as "HH:mm", or returns "" when parsing fails.
   */
  static String time(String value) { try { return parsed(value).format(DateTimeFormatter.ofPattern("HH:mm")); } catch (Exception ex) { return ""; } }
  /**
   * Gives "Heute" or "Gestern" relative to the current date when the row is bound, otherwise a
   * German "d. MMMM" label such as "3. März". It returns "" on failure.
   */
  static String day(String value) {
    try {
      LocalDate date = parsed(value).toLocalDate(), today = LocalDate.now();
      if (date.equals(today)) return "Heute";
      if (date.equals(today.minusDays(1))) return "Gestern";
      return date.format(DateTimeFormatter.ofPattern("d. MMMM", Locale.GERMAN));
    } catch (Exception ex) { return ""; }
  }

  static class Holder extends RecyclerView.ViewHolder {
    final TextView date, avatar, author, quote, text, meta, more;
    final LinearLayout bubble, images;
    Holder(LinearLayout v, TextView date, TextView avatar, LinearLayout bubble, TextView author, TextView quote, TextView text, LinearLayout images, TextView meta, TextView more) {
      super(v); this.date = date; this.avatar = avatar; this.bubble = bubble; this.author = author; this.quote = quote; this.text = text; this.images = images; this.meta = meta; this.more = more;
    }
  }
}
