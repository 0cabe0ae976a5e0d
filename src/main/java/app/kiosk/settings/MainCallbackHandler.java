/*
 * Accepts wakeup callbacks for the main activity but keeps no reference to it.
 */
package app.kiosk.settings;

import app.auth.network.WakeupTask;

import com.gartalin.concept.advantage.container.activity.MainActivity;

public class MainCallbackHandler implements WakeupTask.WakeupCallback {
    public MainCallbackHandler(MainActivity activity) {

    }
}
