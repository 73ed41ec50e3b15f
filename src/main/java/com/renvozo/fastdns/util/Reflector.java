/*
 * Wraps reflective access to the fields and methods of an object or class. A Reflector holds a
 * target and its class. The inner MethodInvoker and FieldAccessor each look up a declared member
 * on that class once at construction and make it accessible before each use. Every reflective
 * failure is rethrown as IllegalArgumentException with the original exception as cause.
 */
package com.renvozo.fastdns.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 实现反射模块
 *
 */
public class Reflector {

    /**
     * Null for class-level reflectors, so invoking methods and accessing fields then work only on
     * static members.
     */
    private Object target;
    private Class clazz;

    /**
     * At least one argument is required. With a target, its runtime class is used and the clazz
     * argument is ignored.
     */
    public Reflector(Object target, Class clazz) {
        if(target == null && clazz == null) {
            throw new IllegalArgumentException("Obj and clazz must not be null!");
        }
        this.target = target;
        this.clazz = target != null ? target.getClass() : clazz;
    }

    /**
     * Class.forName initializes the class, and a missing class surfaces as
     * IllegalArgumentException.
     */
    public static Reflector forClass(String classname) {
        Class clazz = null;
        try {
            clazz = Class.forName(classname);
            return new Reflector(null, clazz);
        } catch (Exception exp) {
            throw new IllegalArgumentException(exp);
        }
    }

    public static Reflector forClass(Class<?> clazz) {
        return new Reflector(null, clazz);
    }

    public static Reflector forObject(Object target) {
        return new Reflector(target, null);
    }
/**
     * Constructs an method accessor for the given method.
     *
     */
    public class MethodInvoker {
        /**
         * Found with getDeclaredMethod, so only methods declared on the wrapped class itself
         * match, not inherited ones, and parameter types must match exactly. As a non-static inner
         * class, it uses the enclosing reflector's target and class.
         */
        private final Method method;

        public MethodInvoker(String name, Class<?>[] args) {
            try {
                method = clazz.getDeclaredMethod(name, args);
            } catch (Exception exp) {
                throw new IllegalArgumentException(exp);
            }
        }

        public void makeAccessible() {
            method.setAccessible(true);
        }

        /**
         * Invokes the method on the target object.
         *
         */
        public Object invoke(Object... params) {
            // Reflective exceptions, including an exception thrown by the method itself and
            // wrapped in InvocationTargetException, become IllegalArgumentException.
            try {
                makeAccessible();
                return method.invoke(target, params);
            } catch (Exception exp) {
                throw new IllegalArgumentException(exp);
            }
        }
    }

    /**
     * Constructs an field accessor for the given field.
     *
     */
    public class FieldAccessor {
        private final Field field;

        /**
         * As with methods, only fields declared on the wrapped class itself are found.
         */
        public FieldAccessor(String name) {
            try {
                field = clazz.getDeclaredField(name);
            } catch (Exception exp) {
                throw new IllegalArgumentException(exp);
            }
        }

        public void makeAccessible() {
            field.setAccessible(true);
        }

        public void setValue(Object value) {
            try {
                makeAccessible();
                field.set(target, value);
            } catch (Exception exp) {
                throw new IllegalArgumentException(exp);
            }
        }

        /**
         * Retrieves the value of the field from the target object.
         *
         */
        @SuppressWarnings("unchecked")
        public <T> T getValue() {
            try {
                makeAccessible();
                // The cast is unchecked, so a wrong T fails later where the value is used, not
                // here.
                return (T) field.get(target);
            } catch (Exception exp) {
                throw new IllegalArgumentException(exp);
            }
        }

        /**
         * Retrieves the value and wrap with a reflector
         */
        public Reflector wrapValue() {
            try {
                makeAccessible();
                // A null field value makes forObject throw; that exception is caught and rethrown
                // as IllegalArgumentException.
                return Reflector.forObject(field.get(target));
            } catch (Exception exp) {
                throw new IllegalArgumentException(exp);
            }
        }
    }

    public class MethodFinder {
        private final String methodName;

        public MethodFinder(String methodName) {
            this.methodName = methodName;
        }

        /**
         * Retrieves a method by matching name and arguments.
         *
         */
        public MethodInvoker withParameterTypes(Class<?>[] params) {
            // Same as method(name, params); the name is fixed when the finder is created.
            return new MethodInvoker(methodName, params);
        }
    }

    public MethodInvoker method(String name, Class<?>[] paramTypes) {
        return new MethodInvoker(name, paramTypes);
    }

    public FieldAccessor field(String name) {
        return new FieldAccessor(name);
    }

    public MethodFinder methodFinder(String name) {
        return new MethodFinder(name);
    }
}
