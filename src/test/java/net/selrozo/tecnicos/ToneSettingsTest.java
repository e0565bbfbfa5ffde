/*
 * Exercises ToneSettings through a fully set-up MainActivity, whose onCreate registers the tone
 * channels and sets a single button as its content. The picker helper clicks that button and takes
 * the latest AlertDialog, and choose and click drive its list and buttons. The tests check the six
 * channels and visibility while resumed, saving and cancelling, previewing a tone, and clamping of
 * the stored index.
 */
package net.selrozo.tecnicos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ToneSettingsTest {
    /**
     * setup runs create, start and resume, so MainActivity.visible already holds this activity.
     */
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = app.get();

    /**
     * Pausing first clears the static MainActivity.visible before the next test builds its own
     * activity.
     */
    @After public void stop() { app.pause().destroy(); }

    AlertDialog picker() {
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    void choose(AlertDialog d, int i) { ListView list = d.getListView(); shadowOf(list).performItemClick(i); }

    /**
     * Idling lets work the click posts to the main looper, such as a toast, finish before the
     * asserts.
     */
    void click(AlertDialog d, int which) { d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void startCreatesSixChannelsAndIsVisibleWhileResumed() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals(6, nm.getNotificationChannels().size());
        assertEquals(ToneSettings.uri(activity, 4), nm.getNotificationChannel("service_tone_v27_4").getSound());
        assertSame(activity, MainActivity.visible);
        app.pause();
        assertNull(MainActivity.visible);
        app.resume();
    }

    @Test public void saveStoresChoiceAndCancelKeepsIt() {
        // Deleting channel 3 first shows that saving recreates it.
        activity.getSystemService(NotificationManager.class).deleteNotificationChannel("service_tone_v27_3");
        AlertDialog d = picker(); choose(d, 3); click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("service_tone_v27_3", ToneSettings.channelId(activity));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("service_tone_v27_3"));
        assertEquals("Sonido guardado", ShadowToast.getTextOfLatestToast());
        d = picker(); choose(d, 1); click(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, ToneSettings.selected(activity));
    }

    @Test public void previewPlaysChosenToneOrReportsFailure() {
        // Only tone 2 gets media info (6000 ms), so it starts playing while tone 5, with none,
        // makes preview fail and toast.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, ToneSettings.uri(activity, 2)), new ShadowMediaPlayer.MediaInfo(6000, 0));
        ShadowMediaPlayer[] played = {null}; ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        AlertDialog d = picker(); choose(d, 2); click(d, AlertDialog.BUTTON_NEUTRAL);
        // The neutral preview button leaves the picker open.
        assertTrue(d.isShowing());
        assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
        choose(d, 5); click(d, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("No se pudo reproducir", ShadowToast.getTextOfLatestToast());
    }

    @Test public void selectedClampsStoredIndex() {
        // A stored 9 clamps to 5, the last of six tones, and -1 clamps to 0.
        activity.getSharedPreferences("segele_tones", Context.MODE_PRIVATE).edit().putInt("selected", 9).commit();
        assertEquals(5, ToneSettings.selected(activity));
        activity.getSharedPreferences("segele_tones", Context.MODE_PRIVATE).edit().putInt("selected", -1).commit();
        assertEquals(0, ToneSettings.selected(activity));
    }
}
