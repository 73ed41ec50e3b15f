/*
 * Static entry point for the analytics SDK. Callers build a SetupBuilder with setup(application),
 * adjust it, then call start(). start validates the builder and hands it to initialize. initialize
 * picks an enabled or disabled client depending on whether AppInfoUtils.isMainProcess reports the
 * main process, stores it in a ClientHolder, and keeps that holder in a static field. Every other
 * public static method reaches the client through getClient, so setup(...).start() must have run
 * first, and start can succeed only once per process.
 */
package com.renvozo.library.analytics;

import android.app.Application;
import android.support.annotation.Nullable;

import com.renvozo.library.analytics.control.ControlCallback;
import com.renvozo.library.analytics.sdk.event.model.BaseEvent;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.util.AppInfoUtils;

import java.security.InvalidParameterException;

public class AnalyticsFacade {
    /**
     * Set only by initialize and null until then; its client is what every public call forwards
     * to.
     */
    private static ClientHolder clientHolder;

    /**
     * Start setup a Analytics-SDK.
     *
     * @param application application.
     * @return SetupBuilder.
     */
    public static SetupBuilder setup(Application application) {
        return new SetupBuilder(application);
    }

    /**
     * Get device id from Analytics-SDK.
     *
     * @return Device-id.
     */
    public static
    @Nullable
    String getDeviceId() {
        return getClient().getDeviceId();
    }

    /**
     * Sets the user account id.
     *
     * @param uid User account id.
     */
    public static void setUid(String uid) {
        getClient().setUid(uid);
    }

    /**
     * Track custom events by key and event-param.
     *
     * @param key    Event key.
     * @param params Event param.
     */
    public static void trackEvent(String key, BaseEvent.Param... params) {
        getClient().trackEvent(new CustomEvent(key, 0, params));
    }

    /**
     * Throws instead of returning null, so any facade call made before start(), or after a
     * supplied holder's client was cleared, fails with UnsupportedOperationException.
     */
    static final ControlCallback getClient() {
        if (clientHolder == null || clientHolder.getClient() == null) {
            throw new UnsupportedOperationException("Please initialize Teemo by calling " +
                    "'Teemo.setup(Application).start()' before this invocation!");
        }
        return clientHolder.getClient();
    }

    /**
     * Refuses a second initialization while a client is held. The client is built before the
     * holder is set, so its constructor runs while getClient would still throw; that constructor
     * registers lifecycle callbacks and the crash handler. A builder without its own holder gets a
     * SimpleClientHolder.
     */
    private static void initialize(SetupBuilder setup) {
        if (clientHolder != null && clientHolder.getClient() != null) {
            throw new UnsupportedOperationException("Teemo should be initialized for once only.");
        }
        long time = System.currentTimeMillis();
        BaseTeemoClient client = AppInfoUtils.isMainProcess(setup.application)
                ? new EnabledAnalyticsClient(setup)
                : new DisabledAnalyticsClient(setup);
        if (setup.clientHolder == null) {
            setup.clientHolder = new ClientHolder.SimpleClientHolder();
        }
        setup.clientHolder.setClient(client);
        clientHolder = setup.clientHolder;
        SdkLog.info("Teemo", "TimeElapsed(%s):%sms", "Teemo.setup", System.currentTimeMillis() - time);
    }

    public static void setChannel(String s) {
        // Routed to the client's setChannel; startTrackPage and stopTrackPage likewise go through the
        // client's methods of the same name.
        getClient().setChannel(s);
    }

    /**
     * Track custom events by key.
     *
     * @param key Event key.
     */
    public static void trackEventNoParams(String key) {
        // The cast makes the null the whole varargs array rather than one null element, so
        // CustomEvent receives params as null.
        trackEvent(key, (BaseEvent.Param[]) null);
    }

    public static void startTrackPage(String pageName) {
        getClient().startTrackPage(pageName);
    }

    public static void stopTrackPage(String pageName) {
        getClient().stopTrackPage(pageName);
    }

    /**
     * 埋点系统-Builder
     */
    public static class SetupBuilder {
        final Application application;
        /**
         * Passed unchanged to the EventRecord used as storage config; setFlags replaces the whole
         * value.
         */
        int flags = 273;
        ClientHolder clientHolder = null;
        IdCallback listener;
        AnalyticsLogLevel consoleLevel = AnalyticsLogLevel.DEFAULT_CONSOLE_LEVEL;
        AnalyticsLogLevel fileLevel = AnalyticsLogLevel.DEFAULT_FILE_LEVEL;
        boolean fileLogEnabled = false;
        boolean consoleLogEnabled = true;

        SetupBuilder(Application application) {
            this.application = application;
        }

        public SetupBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        /**
         * A null listener is allowed. Only EnabledAnalyticsClient wires it, wrapped so that it
         * fires only on actual id changes.
         */
        public SetupBuilder setGidChangedListener(@Nullable IdCallback listener) {
            this.listener = listener;
            return this;
        }

        public SetupBuilder setConsoleLogLevel(AnalyticsLogLevel consoleLevel) {
            this.consoleLevel = consoleLevel;
            return this;
        }

        /**
         * Sets fileLogEnabled. When true, BaseTeemoClient turns on StorageConfig.debugMode and
         * reads extra params from an XML file.
         */
        public SetupBuilder setDebug(boolean fileLogEnabled) {
            this.fileLogEnabled = fileLogEnabled;
            return this;
        }

        /**
         * Checks the application and both log levels before initializing, because the client
         * constructor dereferences all three; a second start throws from initialize.
         */
        public void start() {
            if (application == null) {
                throw new InvalidParameterException("mApplication isn't null.");
            }

            if (consoleLevel == null || fileLevel == null) {
                throw new InvalidParameterException("LogConsoleLevel and LogFileLevel isn't null.");
            }
            AnalyticsFacade.initialize(this);
        }

        public SetupBuilder setFileLogLevel(AnalyticsLogLevel fileLevel) {
            this.fileLevel = fileLevel;
            return this;
        }

        /**
         * Sets consoleLogEnabled, which BaseTeemoClient passes to the SDK builder's
         * setCloudEnabled rather than to logging.
         */
        public SetupBuilder setEnabled(boolean consoleLogEnabled) {
            this.consoleLogEnabled = consoleLogEnabled;
            return this;
        }
    }

}
