/*
 * Exercises ServicePopup under Robolectric by offering notices, idling the main looper so posted
 * work runs, and reading the current card from either the dialog shown over a resumed MainActivity
 * or the overlay view. The tests cover one card at a time, the overlay permission, repeats inside
 * a time window, a queue cap of eight, skipping when a notice has expired or the device is locked
 * or dark, and clearing. ServicePopup and MainActivity.visible keep static state, so it is reset
 * after every test.
 */
package net.selrozo.tecnicos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ServicePopupTest {
    Application app = RuntimeEnvironment.getApplication();
    PendingIntent action = PendingIntent.getActivity(app, 0, new Intent("abrir.servicio"), PendingIntent.FLAG_IMMUTABLE);

    /**
     * The seen entries, the queue and the visible activity outlive a single test, so leaving any
     * of them would make a later test see an earlier card or treat its id as a repeat.
     */
    @After public void reset() { ServicePopup.clear(); ServicePopup.seen.clear(); MainActivity.visible = null; }

    /**
     * Idling for zero time runs whatever is already due on the main looper without moving the
     * clock, so a card is up when this returns.
     */
    void offer(String id) { ServicePopup.offer(app, "Servicio " + id, "Calle " + id, true, action, id, "nuevo"); idle(Duration.ZERO); }

    void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    /**
     * Children of the card: index 0 is the title, index 2 is the action button and index 3 closes
     * the card and moves on.
     */
    ViewGroup card() { return (ViewGroup) (ServicePopup.dialog != null ? shadowOf(ServicePopup.dialog).getView() : ServicePopup.overlay); }

    String shown(int child) { return ((TextView) card().getChildAt(child)).getText().toString(); }

    ActivityController<MainActivity> start() { return Robolectric.buildActivity(MainActivity.class).setup(); }

    /**
     * The second offer waits while the first card shows; the action on card 2 fires its
     * PendingIntent and leaves nothing busy.
     */
    @Test public void noticesShowOneAtATimeOverVisibleActivity() {
        start(); offer("1"); offer("2");
        assertTrue(ServicePopup.dialog.isShowing());
        assertEquals("Servicio 1", shown(0));
        assertEquals("VER Y TOMAR SERVICIO", shown(2));
        card().getChildAt(3).performClick();
        assertEquals("Servicio 2", shown(0));
        card().getChildAt(2).performClick();
        assertFalse(ServicePopup.busy);
        assertEquals("abrir.servicio", shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * With no resumed activity and no overlay permission nothing shows; a null title falls back to
     * "Nuevo servicio" and kind "asignado" changes the button text.
     */
    @Test public void overlayShowsWithoutActivityOnlyWithPermission() {
        ShadowSettings.setCanDrawOverlays(false); offer("1");
        assertFalse(ServicePopup.busy);
        ShadowSettings.setCanDrawOverlays(true);
        ServicePopup.offer(app, null, "Calle 2", false, action, "2", "asignado"); idle(Duration.ZERO);
        assertEquals("Nuevo servicio", shown(0));
        assertEquals("VER SERVICIO ASIGNADO", shown(2));
        View overlay = card(); card().getChildAt(3).performClick();
        // The overlay field is cleared at once, but the view only detaches after the looper runs.
        assertNull(ServicePopup.overlay); idle(Duration.ZERO);
        assertFalse(overlay.isAttachedToWindow());
    }

    /**
     * Id "1" is dropped right after finish but accepted after 31 seconds; then ids 2 to 11 are ten
     * more offers, and the queue stops at eight.
     */
    @Test public void repeatsWithin30SecondsAreDroppedAndQueueHoldsEight() {
        start(); offer("1"); ServicePopup.finish(); offer("1");
        assertFalse(ServicePopup.busy);
        idle(Duration.ofSeconds(31)); offer("1");
        assertTrue(ServicePopup.busy);
        for (int i = 2; i < 12; i++) offer("" + i);
        assertEquals(8, ServicePopup.queue.size());
    }

    /**
     * After 61 seconds the queued card 2 is not shown when finish advances the queue.
     */
    @Test public void expiredLockedOrDarkNoticesAreSkipped() {
        start(); offer("1"); offer("2");
        idle(Duration.ofSeconds(61)); ServicePopup.finish();
        assertFalse(ServicePopup.busy);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true); offer("3");
        assertFalse(ServicePopup.busy);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false); offer("4");
        assertFalse(ServicePopup.busy);
    }

    @Test public void clearEmptiesQueueAndClosesCard() {
        // Card 1 shows and card 2 waits, so clear has to both close the dialog and drop the queue.
        start(); offer("1"); offer("2");
        android.app.AlertDialog shown = ServicePopup.dialog;
        ServicePopup.clear();
        assertFalse(shown.isShowing());
        assertTrue(ServicePopup.queue.isEmpty());
        assertFalse(ServicePopup.busy);
    }
}
