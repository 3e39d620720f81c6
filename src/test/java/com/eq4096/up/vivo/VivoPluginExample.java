/*
 * Sets up a Robolectric activity and the host's static UP and service.config, taking api_url and
 * vivo_params from system properties with local defaults, before it builds the plug-in, and prints
 * the plug-in's info and its vivo_init flag. With a request property it passes that request to
 * exec with a reply that prints each answer and its ret. For exit_game it then clicks a button in
 * the latest dialog.
 */
package com.eq4096.up.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;

import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the host's part: loads the plug-in in an activity and runs one request. Run with
 * mvn -q test -Dtest=VivoPluginExample -Drequest='{"method":"exit_game"}' -Dexit=confirm
 * and, optionally, -Dapi_url=... -Dvivo_params=...
 */
@RunWith(RobolectricTestRunner.class)
public class VivoPluginExample {
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is live when the
        // plug-in shows dialogs.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        UP.act = act;
        UP.app = (Application) act.getApplicationContext();
        // The config has to be filled before the plug-in is built; the tests show that the
        // constructor reads vivo_params.
        service.config.put("api_url", System.getProperty("api_url", "http://127.0.0.1:8080/"));
        service.config.put("vivo_params",
                System.getProperty("vivo_params", "{\"appid\":\"example-app\",\"cpid\":\"example-cp\"}"));

        VivoPlugin plugin = new VivoPlugin();
        System.out.println("info: " + plugin.getInfo());
        // Prints 1 after set-up with vivo_params, and null when the key is absent, since opt gives
        // null.
        System.out.println("vivo_init: " + service.config.opt("vivo_init"));

        String request = System.getProperty("request");
        // With no request property the run ends after the info, and exec is never called.
        if (request == null) {
            return;
        }
        BiConsumer<String, Integer> reply = (answer, ret) -> System.out.println("answer (ret " + ret + "): " + answer);
        plugin.exec(request, reply);
        if ("exit_game".equals(new JSONObject(request).optString("method"))) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Any exit value other than confirm, a missing one included, clicks cancel.
            boolean confirm = "confirm".equals(System.getProperty("exit", "cancel"));
            dialog.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the work that the click posted to the main looper, so the answer prints before
            // the test returns.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
