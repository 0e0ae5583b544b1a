/*
 * Receives broadcasts and ignores them, since both the constructor and onReceive have empty
 * bodies.
 */
package com.lantavel.drake.bestsong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
