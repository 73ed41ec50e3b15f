package com.renvozo.library.analytics.sdk.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of the analytics database's events table.
 */
public class EventRecord {
    private final String eventName;
    private final int type;
    private final int subType;
    private final long time;
    private final long duration;
    private final Map<String, String> params;

    private EventRecord(Builder builder) {
        eventName = builder.eventName;
        type = builder.type;
        subType = builder.subType;
        time = builder.time;
        duration = builder.duration;
        params = builder.params;
    }

    public String getEventName() {
        return eventName;
    }

    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public long getTime() {
        return time;
    }

    public long getDuration() {
        return duration;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class Builder {
        private String eventName;
        private int type;
        private int subType;
        private long time;
        private long duration;
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setSubType(int subType) {
            this.subType = subType;
            return this;
        }

        public Builder setTime(long time) {
            this.time = time;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * A null key is skipped; a null value is stored as an empty string.
         */
        public Builder putParam(String key, String value) {
            if (key != null) {
                params.put(key, value == null ? "" : value);
            }
            return this;
        }

        public EventRecord build() {
            return new EventRecord(this);
        }
    }
}
