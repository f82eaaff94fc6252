package com.crashlytics.android.beta;

import android.app.Activity;

import unnamed.cda;

class ActivityLifecycleCheckForUpdatesController$1 extends cda {
    final ActivityLifecycleCheckForUpdatesController controller;

    ActivityLifecycleCheckForUpdatesController$1(ActivityLifecycleCheckForUpdatesController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void onActivityStarted(Activity activity) {

        // Only submits a check when signalExternallyReady returns true, so later activity starts
        // do not queue repeated checks.
        if (controller.signalExternallyReady()) {

            // The update check runs on the supplied executor, keeping it off the thread that
            // delivers activity start callbacks.
            controller.executorService.submit(new Runnable() {

                @Override
                public void run() {

                    controller.checkForUpdates();
                }
            });
        }
    }

}
