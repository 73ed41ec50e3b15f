package com.renvozo.library.analytics;

import com.renvozo.library.analytics.control.ControlCallback;

/**
 * Lets a caller supply where the active client is kept; AnalyticsFacade creates a
 * SimpleClientHolder when none is given.
 */
public interface ClientHolder {
    ControlCallback getClient();

    void setClient(ControlCallback client);

    class SimpleClientHolder implements ClientHolder {
        protected ControlCallback client;

        @Override
        public ControlCallback getClient() {
            return client;
        }

        @Override
        public void setClient(ControlCallback client) {
            this.client = client;
        }
    }
}
