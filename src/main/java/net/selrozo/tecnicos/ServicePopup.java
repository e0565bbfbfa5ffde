/*
 * Queues service notices and shows them one at a time, as a dialog over the visible MainActivity
 * or, when there is none, as a system overlay window. offer posts its work to a main-looper
 * handler, which drops repeats by kind and id, enqueues the notice and calls next. next removes
 * items until one can be shown, sets busy and returns. finish, or the dialog's dismiss listener,
 * clears the shown view and moves on to the following item.
 */
package net.selrozo.tecnicos;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

final class ServicePopup {
    /**
     * offer posts through this main-looper handler, so its changes to queue and seen run on the UI
     * thread.
     */
    static final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Pending notices in arrival order; offer discards new notices once 8 are waiting.
     */
    static final ArrayDeque<Item> queue = new ArrayDeque<>();
    /**
     * Last offer time per "kind:id" key; insertion order lets offer evict the earliest-inserted
     * keys once more than 100 are stored.
     */
    static final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();
    /**
     * True while a dialog or overlay is up; next returns at once while it is set, so only one
     * notice shows at a time.
     */
    static boolean busy = false;
    static AlertDialog dialog = null;
    static WindowManager wm = null;
    static View overlay = null;
    static Runnable timeout = null;

    static class Item {
        /**
         * time is taken when the Item is built, and next uses it to expire items that waited too
         * long.
         */
        Context context; String title, body; boolean available; PendingIntent action; long time = SystemClock.elapsedRealtime();
        Item(Context c, String t, String b, boolean a, PendingIntent p) { context=c; title=t; body=b; available=a; action=p; }
    }

    static void offer(Context context, String title, String body, boolean available, PendingIntent action, String id, String kind) {
        h.post(() -> {
            long now = SystemClock.elapsedRealtime();
            // Ignore the same notice if it was offered within the last 30 seconds
            String key = kind + ":" + id;
            // Example: an offer at 10 000 ms then the same key at 35 000 ms is ignored (25 000 <
            // 30000) without refreshing the stored time; one at 41 000 ms passes and stores 41
            // 000.
            Long last = seen.get(key);
            if (last != null && now - last < 30000) return;
            seen.put(key, now);
            while (seen.size() > 100) seen.remove(seen.keySet().iterator().next());
            // The application context is kept for the queued item; if 8 are already waiting, the
            // notice is dropped although its key was still recorded in seen.
            if (queue.size() < 8) queue.add(new Item(context.getApplicationContext(), title, body, available, action));
            next();
        });
    }

    /**
     * Converts dp to pixels, rounding to nearest; e.g. 20 dp at density 2.75 gives 55.0 + .5,
     * truncated to 55.
     */
    static int dp(Context c, int value) { return (int)(value * c.getResources().getDisplayMetrics().density + .5f); }

    /**
     * Emptying the queue first means nothing else is shown after the current view closes.
     */
    static void clear() { queue.clear(); close(); }

    /**
     * Removes whatever is showing and clears busy without advancing; finish is the variant that
     * also shows the next notice.
     */
    static void close() {
        if (timeout != null) h.removeCallbacks(timeout); timeout = null;
        if (overlay != null) { try { wm.removeView(overlay); } catch (Exception ignored) {} overlay = null; }
        // The dismiss listener is detached first so this dismiss does not call finish and re-enter
        // next.
        if (dialog != null) { dialog.setOnDismissListener(null); dialog.dismiss(); dialog = null; }
        busy = false;
    }

    static void finish() { close(); next(); }

    /**
     * Items that cannot be shown are discarded, not requeued: expired, screen locked or off, or no
     * visible activity and no overlay permission.
     */
    static void next() {
        if (busy) return;
        while (!queue.isEmpty()) {
            Item item = queue.remove();
            // Drop notices that waited in the queue for more than a minute
            if (SystemClock.elapsedRealtime() - item.time > 60000) continue;
            KeyguardManager km = item.context.getSystemService(KeyguardManager.class);
            PowerManager pm = item.context.getSystemService(PowerManager.class);
            if (km.isKeyguardLocked() || !pm.isInteractive()) continue;
            MainActivity activity = MainActivity.visible;
            if (activity == null && !Settings.canDrawOverlays(item.context)) continue;
            // The visible activity is preferred because the dialog is built on it; otherwise the
            // application context backs the overlay views.
            Context ctx = activity != null ? activity : item.context;
            // Green marks an available service and blue an assigned one; the colour is used for
            // the border, title and button.
            int color = Color.parseColor(item.available ? "#15803D" : "#2563EB");

            LinearLayout root = new LinearLayout(ctx); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(ctx,20),dp(ctx,18),dp(ctx,20),dp(ctx,18));
            GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.WHITE); bg.setCornerRadius(dp(ctx,20)); bg.setStroke(dp(ctx,2), color); root.setBackground(bg);
            TextView title = new TextView(ctx); title.setText(item.title != null ? item.title : "Nuevo servicio"); title.setTextSize(22); title.setTextColor(color); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD); root.addView(title);
            TextView body = new TextView(ctx); body.setText(item.body); body.setTextColor(Color.DKGRAY); body.setTextSize(16); body.setPadding(0,dp(ctx,12),0,dp(ctx,12)); root.addView(body);
            Button open = new Button(ctx); open.setText(item.available ? "VER Y TOMAR SERVICIO" : "VER SERVICIO ASIGNADO"); open.setTextColor(Color.WHITE); open.setBackgroundTintList(android.content.res.ColorStateList.valueOf(color)); root.addView(open);
            Button close = new Button(ctx); close.setText("Ahora no"); root.addView(close);

            // Opening closes the card without calling next, then fires the item's PendingIntent; a
            // cancelled intent is ignored.
            open.setOnClickListener(v -> { close(); try { item.action.send(); } catch (PendingIntent.CanceledException ignored) {} });
            close.setOnClickListener(v -> finish());
            busy = true;
            try {
                if (activity != null) {
                    dialog = new AlertDialog.Builder(activity).setView(root).create();
                    // Any dismissal clears the field and advances to the next queued notice.
                    dialog.setOnDismissListener(d -> { dialog = null; finish(); });
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    // No visible activity: show the panel as a system overlay
                    wm = item.context.getSystemService(WindowManager.class);
                    // Width is the smaller of 400 dp and screen width minus 24 dp;
                    // FLAG_NOT_FOCUSABLE keeps key input with other windows.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(Math.min(dp(ctx,400), ctx.getResources().getDisplayMetrics().widthPixels-dp(ctx,24)), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                    lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL; lp.y = dp(ctx,60); wm.addView(root, lp); overlay = root;
                }
            } catch (Exception e) { close(); continue; }
            // Reached only after a successful show; on failure close resets busy and the loop
            // tries the next item.
            return;
        }
    }
}
