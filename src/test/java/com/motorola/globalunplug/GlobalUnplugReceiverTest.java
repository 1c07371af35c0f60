/*
 * Checks that a power-connected broadcast reaches the app's receiver and makes it start a service.
 * The test asserts the started intent's action and that the package manager resolves that intent
 * to GlobalUnplugService.
 */
package com.motorola.globalunplug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.motorola.globalunplug.service.GlobalUnplugService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalUnplugReceiverTest {

    @Test
    public void powerConnectedStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The broadcast is delivered on the main looper, so the receiver has not run until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.motorola.globalunplug.START_SERVICE", started.getAction());
        // Resolving the intent through the package manager shows that the manifest routes this
        // action to the service, whether or not the intent names its class.
        assertEquals(GlobalUnplugService.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
    }
}
