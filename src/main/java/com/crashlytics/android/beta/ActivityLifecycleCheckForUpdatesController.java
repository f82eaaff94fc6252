package com.crashlytics.android.beta;

import android.annotation.TargetApi;

import java.util.concurrent.ExecutorService;

import unnamed.ccx;
import unnamed.cda;

/**
 * API level 14 is where Activity lifecycle callbacks exist, which this controller relies on.
 */
@TargetApi(14)
class ActivityLifecycleCheckForUpdatesController extends AbstractCheckForUpdatesController {

    final ExecutorService executorService;

    private final cda callbacks = new ActivityLifecycleCheckForUpdatesController$1(this);

    public ActivityLifecycleCheckForUpdatesController(ccx lifecycleManager, ExecutorService executorService) {
        this.executorService = executorService;
        // Registering in the constructor means activity starts are observed from creation on,
        // before any other setup.
        lifecycleManager.a(callbacks);
    }

    @Override
    public boolean isActivityLifecycleTriggered() {
        return true;
    }
}
