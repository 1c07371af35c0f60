/*
 * Drives GlobalUnplugService through its receiver under Robolectric and checks which toast
 * reminders it shows for a given charger state and model name. Battery state is faked with sticky
 * ACTION_BATTERY_CHANGED broadcasts. The model name is a temporary file whose path goes in the
 * "globalunplug.model_name" system property. Each test sets the battery state before calling
 * start(). Toasts are checked through their custom view: two text fields and, for the inductive
 * case, a battery icon chosen by charge percentage. AC unplugging shows a short reminder and stops
 * the service. USB shows nothing. An "inductive" model name adds a long plug-in notice and an
 * unplug notice while the service keeps running.
 */
package com.motorola.globalunplug.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.globalunplug.GlobalUnplugReceiver;
import com.motorola.globalunplug.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlobalUnplugServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearModelName() {
        // The property is process-wide, so it is cleared after every test to keep one test's model
        // name from leaking into the next.
        System.clearProperty("globalunplug.model_name");
    }

    /**
     * The file holds the given text plus a newline, so the service's reading of the file must
     * tolerate a trailing line break.
     */
    private void modelName(String text) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), text + "\n");
        System.setProperty("globalunplug.model_name", file.getPath());
    }

    private void battery(int plugged, int level, int scale) {
        // A sticky broadcast stays available after it is sent, so a battery state sent before
        // start() is still seen when the service registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shared across start() calls within one test, so the service is created once and only
     * receives further start commands.
     */
    private ServiceController<GlobalUnplugService> controller;

    /**
     * Starts the service with the intent that the receiver sends, as Android would: created on the
     * first call, started again on each later one.
     */
    private GlobalUnplugService start() {
        new GlobalUnplugReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent intent = shadowOf(app).getNextStartedService();
        if (controller == null) {
            controller = Robolectric.buildService(GlobalUnplugService.class, intent).create();
        }
        // Every call, including the first, delivers the receiver's intent as start id 1, then
        // idles the looper so posted work runs before the assertions.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(int id) {
        // Reads a TextView from the custom layout of the most recent toast, failing if no toast
        // was shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(id)).getText().toString();
    }

    private static int icon() {
        ImageView iv = ShadowToast.getLatestToast().getView().findViewById(R.id.battery_icon);
        // Gives the drawable resource id the icon was created from, so tests compare against
        // R.drawable constants.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void acUnplugShowsReminderAndStops() {
        battery(BatteryManager.BATTERY_PLUGGED_AC, 50, 100);
        GlobalUnplugService service = start();
        battery(0, 50, 100);

        assertEquals(1, ShadowToast.shownToastCount());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        assertEquals(Gravity.TOP, toast.getGravity());
        assertEquals(app.getString(R.string.charger_unplug_t), text(R.id.message));
        assertEquals(app.getString(R.string.charger_unplug), text(R.id.message11));
        // Stopping is checked as well, because a missing stopSelf would leave the service running
        // after the reminder.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void usbUnplugShowsNothing() {
        battery(BatteryManager.BATTERY_PLUGGED_USB, 50, 100);
        GlobalUnplugService service = start();
        battery(0, 50, 100);

        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void inductivePlugInThenUnplug() throws Exception {
        modelName("inductive");
        // A level of 45 on a scale of 50 is 90%, which the assertion at the icon check maps to the
        // 90 icon.
        battery(BatteryManager.BATTERY_PLUGGED_AC, 45, 50);
        GlobalUnplugService service = start();

        assertEquals(1, ShadowToast.shownToastCount());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.TOP, toast.getGravity());
        assertEquals(app.getString(R.string.global_inductive_plug_t), text(R.id.message));
        assertEquals(app.getString(R.string.global_inductive_plug), text(R.id.message11));
        assertEquals(R.drawable.zz_moto_induction_charge_90, icon());

        // A level change while still plugged in must not show another notice, so the count stays
        // at 1.
        battery(BatteryManager.BATTERY_PLUGGED_AC, 46, 50);
        assertEquals(1, ShadowToast.shownToastCount());

        battery(0, 46, 50);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.global_inductive_unplug_t), text(R.id.message));
        assertEquals(app.getString(R.string.global_inductive_unplug), text(R.id.message11));
        // Unlike the AC reminder, the inductive unplug notice leaves the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noInductiveNoticeWithoutTheModelName() throws Exception {
        // Pointing at a file that does not exist must not break start() and must show no notice.
        System.setProperty("globalunplug.model_name", new File(folder.getRoot(), "missing").getPath());
        battery(BatteryManager.BATTERY_PLUGGED_AC, 45, 50);
        start();
        // The second start reuses the created service with a model name other than "inductive",
        // which must also show no notice.
        modelName("usb");
        start();

        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void iconBoundsAndZeroScale() throws Exception {
        modelName("inductive");
        // The level is given on a scale of 100, so it equals the percentage. 10 keeps the 10 icon,
        // 11 moves up to 20, 99 gives 90 and 100 gives 100. The step from 10 to 11 pins the
        // boundary where the icon changes.
        int[][] levelAndIcon = {
                {10, R.drawable.zz_moto_induction_charge_10},
                {11, R.drawable.zz_moto_induction_charge_20},
                {100, R.drawable.zz_moto_induction_charge_100},
                {99, R.drawable.zz_moto_induction_charge_90}};
        for (int[] row : levelAndIcon) {
            battery(BatteryManager.BATTERY_PLUGGED_AC, row[0], 100);
            start();
            assertEquals(row[1], icon());
        }
        // a zero scale keeps the 99% of the last broadcast
        battery(BatteryManager.BATTERY_PLUGGED_AC, 20, 0);
        // The level of 20 is ignored here, because the 90 icon from the 99% row is still expected.
        start();
        assertEquals(R.drawable.zz_moto_induction_charge_90, icon());
    }
}
