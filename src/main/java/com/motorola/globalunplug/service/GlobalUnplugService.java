/*
 * Shows toasts at the top of the screen when an AC charger is removed or an inductive charger is
 * attached or removed. Each start posts message 1 to the handler. The handler reads the charger
 * model file and, if it reports inductive, reads the sticky battery intent, computes the
 * percentage and shows the plug-in toast. A receiver registered in onCreate gets battery changes,
 * refreshes the percentage, and either shows a pending inductive toast or passes the intent to
 * processBattery. processBattery compares the new plug state with the previous one kept in fields,
 * and stops the service after an AC unplug.
 */
package com.motorola.globalunplug.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.globalunplug.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class GlobalUnplugService extends Service {

    /**
     * Plug state from the last broadcast processBattery handled; processBattery compares against
     * it to detect the change from plugged to unplugged.
     */
    private boolean mBatteryPlugged = false;
    /**
     * EXTRA_PLUGGED value from the last processed broadcast, where 0 means unplugged; it tells
     * whether the charger just removed was AC.
     */
    private int mPlugType = 0;
    private UnplugServiceReceiver mUnplugServiceReceiver;
    /**
     * Set by the handler from the model file, and cleared once the inductive unplug toast has been
     * shown.
     */
    boolean mInductivePlugIn = false;
    /**
     * Keeps the plug-in toast from showing twice, since both the handler and the receiver set it
     * after showing.
     */
    boolean mInductivePlugInNotified = false;
    /**
     * Battery level on a 0 to 100 scale that chooses the toast icon; it keeps its old value when a
     * broadcast reports scale 0.
     */
    int mPercent = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // check for an inductive charger and announce it with the current battery level
                    mInductivePlugIn = isInductiveChargerDetected();
                    // A fresh detection resets the flag, so a new inductive session gets its toast
                    // again.
                    if (mInductivePlugIn)
                        mInductivePlugInNotified = false;
                    // A null receiver only returns the current sticky battery broadcast and
                    // registers nothing, so nothing needs unregistering.
                    Intent batteryIntent = registerReceiver(null, new IntentFilter(
                            Intent.ACTION_BATTERY_CHANGED));

                    if (batteryIntent != null && mInductivePlugIn) {
                        final String action = batteryIntent.getAction();
                        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                            final int level = batteryIntent.getIntExtra(
                                    BatteryManager.EXTRA_LEVEL, 0);
                            final int scale = batteryIntent.getIntExtra(
                                    BatteryManager.EXTRA_SCALE, 100);
                            if (scale != 0) {
                                // Float division keeps the fraction from truncating to 0; for
                                // example, level 50 and scale 200 give 0.25 * 100 = 25.
                                mPercent = (int) (((float)level / scale) * 100);
                            }
                       }
                        showInductivePlugInToast(true);
                        mInductivePlugInNotified = true;
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mUnplugServiceReceiver = new UnplugServiceReceiver();
        // Because the battery action is sticky, the receiver runs once with the current state
        // right after registering.
        registerReceiver(mUnplugServiceReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(mUnplugServiceReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Every start, including a repeated one, queues a new inductive check on the handler.
        mHandler.sendEmptyMessage(1);
    }

    private final void processBattery(Intent intent) {
        int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Any nonzero plug type counts as plugged.
        boolean plugged = plugType != 0;
        if (Log.isLoggable("GlobalUnplugService", Log.DEBUG)) {
            Log.d("GlobalUnplugService", "plugged = " + plugged + ",mBatteryPlugged=" + mBatteryPlugged);            
        }
        // An inductive unplug is checked first; it shows the inductive unplug toast and clears
        // both inductive flags, but leaves the service running.
        if (!plugged && mBatteryPlugged && mInductivePlugIn) {
            showInductivePlugInToast(false);
            mInductivePlugIn = false;
            mInductivePlugInNotified = false;
        } else if (!plugged && mBatteryPlugged && mPlugType == BatteryManager.BATTERY_PLUGGED_AC) {
            showUnplugToast();
            stopSelf();
        }
        // Saved after the checks, so the next broadcast is compared with this one.
        mPlugType = plugType;
        mBatteryPlugged = plugged;
    }

    private void showUnplugToast() {
        // Shows the layout's own icon and text unchanged, briefly, at the top of the screen.
        Toast toast = new Toast(getApplicationContext());
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.charger_unplug, null);
        toast.setView(customView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }
    private class UnplugServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (scale != 0) {
                    mPercent = (int) (((float)level / scale) * 100);
                }
                // The first change after detection shows the plug-in toast instead of calling
                // processBattery, so that broadcast's plug state is not stored.
                if (mInductivePlugIn && !mInductivePlugInNotified) {
                    mInductivePlugInNotified = true;
                    showInductivePlugInToast(true);
                } else {
                    processBattery(intent);
                }
            }
        }
    }
    private boolean isInductiveChargerDetected() {
        boolean detected = false;
        // the AC supply's model name reads "inductive" when an inductive charger is attached;
        // off the phone, the property globalunplug.model_name names a file that stands in for it
        String filePath= System.getProperty("globalunplug.model_name", "/sys/devices/platform/cpcap_battery/power_supply/ac/model_name");
        File file = new File(filePath);

        // A missing file counts as no inductive charger.
        if (!file.exists())
            return false;
        String text = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line is compared, and it must equal "inductive" exactly; an empty
            // file yields null and fails the check.
            text = reader.readLine();
            if (Log.isLoggable("GlobalUnplugService", Log.DEBUG)) {
                Log.d("GlobalUnplugService", "read text:" + text);
            }
            if ("inductive".equals(text))
                detected = true;
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when reading fails.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return detected;
    }

    private void showInductivePlugInToast(boolean pluggedIn) {
        Toast toast = new Toast(getApplicationContext());
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.charger_unplug, null);
        ImageView iv = customView.findViewById(R.id.battery_icon);
        TextView title = customView.findViewById(R.id.message);
        TextView content = customView.findViewById(R.id.message11);
        int iconResId = 0;
        // Levels pick an icon by upper bound: for example, 15 gives the 20 icon, 99 gives the 90
        // icon, and only values above 99 give the 100 icon.
        if (mPercent <= 10) {
            iconResId = R.drawable.zz_moto_induction_charge_10;
        } else if (mPercent <= 20) {
            iconResId = R.drawable.zz_moto_induction_charge_20;
        } else if (mPercent <= 40) {
            iconResId = R.drawable.zz_moto_induction_charge_40;
        } else if (mPercent <= 60) {
            iconResId = R.drawable.zz_moto_induction_charge_60;
        } else if (mPercent <= 80) {
            iconResId = R.drawable.zz_moto_induction_charge_80;
        } else if (mPercent <= 99) {
            iconResId = R.drawable.zz_moto_induction_charge_90;
        } else
            iconResId = R.drawable.zz_moto_induction_charge_100;
        iv.setImageResource(iconResId);
        // The layout is the same one used for the AC unplug toast.
        if (pluggedIn) {
            title.setText (R.string.global_inductive_plug_t);
            content.setText (R.string.global_inductive_plug);
        } else {
            title.setText (R.string.global_inductive_unplug_t);
            content.setText (R.string.global_inductive_unplug);
        }
        toast.setView(customView);
        // Shown longer than the short AC unplug toast.
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

}
