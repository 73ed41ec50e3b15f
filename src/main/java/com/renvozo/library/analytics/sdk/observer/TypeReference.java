/*
 * Keeps observers of one interface in a copy-on-write list and, on the first getNotifier call,
 * builds one proxy of that interface that passes each call on to them. The interface is read by
 * reflection from the type argument of the anonymous subclass. Adding and notifying may run on
 * different threads: each notification walks the list as it stood when that call began.
 */
package com.renvozo.library.analytics.sdk.observer;

import com.renvozo.library.analytics.sdk.log.SdkLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry created as an anonymous subclass, e.g. {@code new TypeReference<StateObserver>() {}},
 * so the observer interface can be read from the generic superclass. The notifier is a dynamic
 * proxy of that interface that calls every observer in the order they were added; an observer
 * that throws is logged and the others still get the call.
 */
public abstract class TypeReference<T> implements ObserverRegistry<T> {
    /**
     * Copy-on-write, so the proxy can iterate while another thread adds; an observer added during
     * a notification gets the next call, not the current one.
     */
    private final List<T> observers = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the double-checked lock in getNotifier publishes a fully built proxy to other
     * threads.
     */
    private volatile T notifier;

    protected TypeReference() {
    }

    @Override
    public void add(T observer) {
        // Null observers are dropped here, so the fan-out loop never invokes a method on null.
        if (observer != null) {
            observers.add(observer);
        }
    }

    @Override
    public int size() {
        return observers.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getNotifier() {
        // Double-checked locking: at most one proxy is built per registry, and later calls skip
        // the lock.
        if (notifier == null) {
            synchronized (this) {
                if (notifier == null) {
                    Class<?> type = resolveType();
                    notifier = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Fanout());
                }
            }
        }
        return notifier;
    }

    private Class<?> resolveType() {
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            // Only a direct anonymous subclass works: for a subclass of a subclass the generic
            // superclass is the intermediate class, which may not be parameterized, and
            // resolveType then throws IllegalStateException. A parameterized interface such as
            // List<String> resolves to its raw List.
            Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType) {
                arg = ((ParameterizedType) arg).getRawType();
            }
            if (arg instanceof Class && ((Class<?>) arg).isInterface()) {
                return (Class<?>) arg;
            }
        }
        throw new IllegalStateException("TypeReference needs an interface type argument: " + superType);
    }

    private class Fanout implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Methods declared on Object are answered by the proxy itself and never reach
            // observers: equals is identity, hashCode is the identity hash, and anything else
            // returns a text listing the observers.
            if (method.getDeclaringClass() == Object.class) {
                String name = method.getName();
                if ("equals".equals(name)) {
                    return proxy == args[0];
                } else if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                return "Notifier" + observers;
            }
            for (T observer : observers) {
                try {
                    method.invoke(observer, args);
                } catch (InvocationTargetException e) {
                    SdkLog.error("TypeReference", "Observer %s failed in %s: %s", observer, method.getName(), e.getCause());
                }
            }
            // Observer return values are dropped; a caller of the notifier always gets null.
            return null;
        }
    }
}
