package br.com.dormelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "ac.in.ActivityRecognition.RestartSensor" broadcast that ServiceNoDelay sends when
 * it is destroyed, and starts the service again.
 */
public class Restarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are not read; any broadcast routed here starts ServiceNoDelay by
        // its class.
        context.startService(new Intent(context, ServiceNoDelay.class));
    }
}
