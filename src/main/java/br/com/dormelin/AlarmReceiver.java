package br.com.dormelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

/**
 * The alarm going off: ServiceNoDelay's AlarmManager broadcast and MyService's local "player"
 * broadcast both land here. It vibrates when the alarm asks for it and opens the station's stream.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the exact text "true" counts, as with the alarm's other flags.
        if ("true".equals(intent.getStringExtra("vibrate"))) {
            // The system service can be null on a device without a vibrator, so this cast would
            // then hold null.
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(2000);
        }
        Intent video = new Intent(context, Video.class);
        // A receiver's Context has no activity task of its own, and starting an activity from it
        // needs FLAG_ACTIVITY_NEW_TASK.
        video.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(video);
    }
}
