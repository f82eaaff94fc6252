/*
 * Abstract application base that applies a saved language preference to the app's resources, keeps
 * the device locale for restoring later, and runs start-up work. attachBaseContext runs first and
 * records the original locale and the chosen language. onCreate then publishes the singleton,
 * installs a crash handler that filters some background SQLite failures, and runs the
 * initializers. onConfigurationChanged re-applies the language when the preference no longer
 * matches what was last applied. Subclasses supply the factories that initStorage, getComponent
 * and refresh call.
 */
package com.draravel.edit.activity;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

import unnamed.AppHelper;
import unnamed.Analytics;
import unnamed.FileManager;
import unnamed.AppConfig;
import unnamed.DatabaseHelper;
import unnamed.DebugTools;
import unnamed.ServiceInitializer;
import unnamed.AppComponent;
import unnamed.ComponentInitializer;
import unnamed.LocaleUtils;
import unnamed.ErrorLogger;
import unnamed.Preferences;

public abstract class BaseApplication extends Application {

    /**
     * Locale read from the resources before any saved language is applied. It is used to restore
     * the device language when the preference is cleared.
     */
    public Locale locale;
    /**
     * Handler that was installed before installCrashHandler replaced it; every exception the new
     * handler does not filter out is passed on to it.
     */
    public Thread.UncaughtExceptionHandler exceptionHandler;
    public long mainThreadId;

    public static BaseApplication instance;

    /**
     * Language code last applied from the "language" preference; empty means no override.
     */
    public String language;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        Context context = base;
        // Only the first call records the locale, so a later call cannot replace the device locale
        // with one that is already overridden.
        if (this.locale == null) {
            this.locale = LocaleUtils.currentLocale(context.getResources());
        }

        language = PreferenceManager.getDefaultSharedPreferences(base).getString("language", "");
        if (!TextUtils.isEmpty(language)) {
            // The wrapped context carries the chosen language and becomes the base context below.
            // With an empty preference the original base context is used unchanged.
            context = LocaleUtils.applyLanguage(base, language);
            if (ErrorLogger.DEBUG)
                ErrorLogger.log("Locale change in BaseApplication attachBaseContext(): " + language);
        }
        super.attachBaseContext(context);

    }


    public final DatabaseHelper initStorage() {
        // Any failure while creating the database is logged and turned into a null result, so
        // callers such as prepare never see the exception.
        try {
            return createDatabase(this);

        } catch (Throwable e) {
            ErrorLogger.logError(e);
        }
        return null;
    }

    public final Locale getLocale() {
        return locale;
    }

    public final void installCrashHandler() {
        exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        mainThreadId = Thread.currentThread().getId();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Swallow SQLite crashes raised on threads other than the main thread
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Filtering applies only when the top stack frame's text names the
                // android.database.sqlite package. Other exceptions, and all exceptions on the
                // main thread, fall through to the previous handler.
                if (e != null && t.getId() != mainThreadId) {
                    StackTraceElement[] traces = e.getStackTrace();
                    if (traces != null && traces.length > 0) {
                        try {
                            if (traces[0].toString().contains("android.database.sqlite")) {
                                return;
                            }
                        } catch (Throwable ignored) {

                        }

                    }
                }

                if (exceptionHandler != null)
                    exceptionHandler.uncaughtException(t, e);
            }
        });
    }

    public abstract Preferences createPreferences(boolean editable);
    public abstract DatabaseHelper createDatabase(Context context);
    public abstract AppComponent createAppComponent();
    public abstract FileManager createFileManager();

    /** Opens the app database before the main screen uses it. */
    public void prepare() {
        initStorage();
    }

    public AppComponent getComponent() {
        // Delegates to the factory on every call, so whether callers share one component depends
        // on the subclass.
        return createAppComponent();
    }

    /** Run after the settings may have changed. */
    public void refresh() {
        createFileManager();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final String localeCode = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");

        // Example: language was "de" and the preference is now empty, so the locale captured in
        // attachBaseContext is restored. If the preference is now "fr", French is applied instead.
        // Equal values skip all work.
        if (!TextUtils.equals(language, localeCode)) {
            if (TextUtils.isEmpty(localeCode)) {
                if (getLocale() != null)
                    LocaleUtils.applyLocale(this, getLocale());

            } else {
                LocaleUtils.applyLanguage(this, localeCode);
            }
            language = localeCode;

            if (ErrorLogger.DEBUG)
                ErrorLogger.log("Locale change in BaseApplication onConfigurationChanged(): " + language);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Loads AsyncTask on the main thread so its static initialisation happens there; a
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }

        // Set before the crash handler and initializers run, so code they start can reach the
        // application through getInstance.
        instance = this;

        if (ErrorLogger.DEBUG) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .penaltyLog()
                    .detectLeakedClosableObjects()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedRegistrationObjects()
                    .detectActivityLeaks()
                    .build());

            DebugTools.getInstance().setStrictModeEnabled(false);

        }

        installCrashHandler();

        Analytics.init(this);

        ComponentInitializer.init(this);
        AppHelper.init(this);
        ServiceInitializer.init(this);

        AppConfig.current = AppHelper.createConfig(this);
    }
}
