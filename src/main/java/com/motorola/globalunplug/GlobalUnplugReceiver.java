/*
 * Starts the unplug service for whatever broadcast this receiver gets, using the start-service
 * action restricted to this app's own package.
 */
package com.motorola.globalunplug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GlobalUnplugReceiver extends BroadcastReceiver  {

    private static String UNPLUG_SERVICE = "com.motorola.globalunplug.START_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(UNPLUG_SERVICE).setPackage(context.getPackageName()));
    }
}
