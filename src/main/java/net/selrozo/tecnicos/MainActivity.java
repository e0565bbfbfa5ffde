/*
 * The start: creates the tone channels and offers a button that opens the tone picker. visible
 * holds this activity while it is resumed, so ServicePopup shows its notices over it as dialogs.
 */
package net.selrozo.tecnicos;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public final class MainActivity extends Activity {
    static MainActivity visible = null;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ToneSettings.channels(this);
        Button tones = new Button(this); tones.setText("Sonido de notificaciones"); tones.setOnClickListener(v -> ToneSettings.show(this));
        setContentView(tones);
    }

    @Override protected void onResume() { super.onResume(); visible = this; }

    @Override protected void onPause() { if (visible == this) visible = null; super.onPause(); }
}
