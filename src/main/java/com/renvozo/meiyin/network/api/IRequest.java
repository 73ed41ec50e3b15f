/*
 * Contract for request objects, plus shared constants: the GET and POST method values and negative
 * error codes for failures raised on the client, which are kept apart from HTTP status codes and
 * server codes.
 */
package com.renvozo.meiyin.network.api;

import android.support.annotation.AnyThread;
import android.support.annotation.WorkerThread;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public interface IRequest<T> {
    /**
     * These are negative so they do not collide with HTTP status codes.
     */
    int CONNECTION_ERROR = -100;
    int ENTITY_TYPE_ERROR = -101;
    int GET = 1;
    int PARSE_ERROR = -102;
    int POST = 2;

    void cancel();

    @AnyThread
    void execute(OnDataChangeListener<T> onDataChangeListener);

    @WorkerThread
    void executeSync(OnDataChangeListener<T> onDataChangeListener);

    Map<String, String> getCommonHeaders();

    Map<String, String> getCommonParams();

    /**
     * A marker kept only in source, for constructor arguments that carry GET or POST.
     */
    @Retention(RetentionPolicy.SOURCE)
    public static @interface Method {
    }
}
