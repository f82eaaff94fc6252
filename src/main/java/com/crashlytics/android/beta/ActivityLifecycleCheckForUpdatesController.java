/*
 * Runs an update check on the given executor each time an activity-start callback fires and
 * signalExternallyReady() returns true.
 */
package com.crashlytics.android.beta;

import android.annotation.TargetApi;
import android.app.Activity;

import java.util.concurrent.ExecutorService;

import unnamed.ccx;
import unnamed.cda;

@TargetApi(14)
class ActivityLifecycleCheckForUpdatesController extends AbstractCheckForUpdatesController {

    final ExecutorService executorService;

    private final cda callbacks = new cda() {

        @Override
        public void onActivityStarted(Activity activity) {

            if (signalExternallyReady()) {

                // Submitting the work returns the start callback without waiting for
                // checkForUpdates().
                executorService.submit(new Runnable() {

                    @Override
                    public void run() {

                        checkForUpdates();
                    }
                });
            }
        }

    };

    public ActivityLifecycleCheckForUpdatesController(ccx lifecycleManager, ExecutorService executorService) {
        this.executorService = executorService;
        // The field is assigned first because the callback reads executorService when it runs.
        lifecycleManager.a(callbacks);
    }

    @Override
    public boolean isActivityLifecycleTriggered() {
        // Always true for this controller.
        return true;
    }
}
