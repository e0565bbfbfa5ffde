/*
 * Stores the chosen notification tone and maps it to one of six high-importance notification
 * channels, each with its own raw sound and vibration pattern. channelId names the channel for the
 * current choice, which exists only after channels has run. show opens a picker that previews
 * tones with a MediaPlayer and, on save, stores the index and recreates the channels.
 */
package net.selrozo.tecnicos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.widget.Toast;

final class ToneSettings {
    /**
     * Entry i is the label for raw resource tone_i and channel service_tone_v27_i; the loop bound
     * 6 and clamp to 5 depend on its length.
     */
    static final String[] NAMES = {"Alarma de despacho (15 s)","Sirena electrónica (15 s)","Alerta industrial (20 s)","Nuevo servicio (12 s)","Alerta moderada (15 s)","Seguimiento melódico (6 s)"};
    /**
     * Clamps the stored index to 0..5, defaulting to 0; e.g. a stored 9 reads as 5 and -1 as 0.
     */
    static int selected(Context c) { return Math.max(0, Math.min(5, c.getSharedPreferences("segele_tones",Context.MODE_PRIVATE).getInt("selected",0))); }
    static String channelId(Context c) { return "service_tone_v27_" + selected(c); }
    static android.net.Uri uri(Context c, int i) { return android.net.Uri.parse("android.resource://"+c.getPackageName()+"/raw/tone_"+i); }
    static void channels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        for (int i=0;i<6;i++) {
            NotificationChannel ch = new NotificationChannel("service_tone_v27_"+i, NAMES[i], NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true); ch.setVibrationPattern(new long[]{0,400,250,400,250,400});
            ch.setSound(uri(c,i), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()); nm.createNotificationChannel(ch);
        }
    }
    static void show(Activity activity) {
        // Single-element arrays let the lambdas share and change the selection and the preview
        // player; stop releases any playing preview.
        int[] selected = {selected(activity)}; MediaPlayer[] player = {null}; Runnable stop = () -> { if (player[0] != null) { player[0].release(); player[0]=null; } };
        // Choosing an item only updates the local selection and stops the preview; nothing is
        // saved until the positive button, and the neutral button gets its real listener after
        // show.
        AlertDialog d = new AlertDialog.Builder(activity).setTitle("Sonido de notificaciones").setSingleChoiceItems(NAMES, selected[0], (x,which)-> { selected[0]=which; stop.run(); })
            .setNeutralButton("Escuchar", null).setNegativeButton("Cancelar", null).setPositiveButton("Guardar", (x,w)-> { activity.getSharedPreferences("segele_tones",Context.MODE_PRIVATE).edit().putInt("selected",selected[0]).apply(); channels(activity); Toast.makeText(activity,"Sonido guardado",Toast.LENGTH_SHORT).show(); }).create();
        // Any dismissal releases the player. getButton yields the neutral button only once the
        // dialog is shown, so its listener is replaced after show, keeping the dialog open while
        // previewing.
        d.setOnDismissListener(x -> stop.run()); d.show();
        // The neutral button previews the chosen tone without closing the dialog
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { stop.run(); try { player[0] = new MediaPlayer(); player[0].setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()); player[0].setDataSource(activity, uri(activity,selected[0])); player[0].prepare(); player[0].start(); } catch (Exception e) { stop.run(); Toast.makeText(activity,"No se pudo reproducir",Toast.LENGTH_SHORT).show(); } });
    }
}
