/*
 * Reflection helpers for filling configuration objects. findField locates a field by
 * case-insensitive name, and callSetter invokes a public method, reporting a missing one with a
 * sentinel.
 */
package com.renvozo.libmtsns.framwork.parser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 配置解析用到的反射工具。
 */
public class ReflectionUtils {
	/** callSetter 找不到方法时的返回值 */
	private static final Object SETTER_MISSING = new Object();

	/** 在对象的类及其父类中查找字段，字段名不区分大小写（配置属性名首字母大写） */
	public static Field findField(Object target, String name) {
		if (target == null || name == null) return null;
		// Subclasses are searched before superclasses, and Object is skipped. For example,
		// "AppKey" on a PlatformWeixinConfig finds appKey declared in PlatformConfig.
		for (Class<?> cls = target.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				if (field.getName().equalsIgnoreCase(name)) return field;
			}
		}
		return null;
	}

	/**
	 * 调用 setter
	 *
	 * @return 方法的返回值；找不到方法时返回一个标记对象，用 isSetterMissing 判断
	 */
	public static Object callSetter(Object target, String methodName, Class<?>[] types, Object[] args) {
		Method method;
		try {
			method = target.getClass().getMethod(methodName, types);
		} catch (NoSuchMethodException e) {
			// The sentinel keeps a missing method apart from a void setter, whose invoke result is
			// null.
			return SETTER_MISSING;
		}
		try {
			return method.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new ConfigParser.ConfigException(methodName + ": " + e.getMessage());
		} catch (InvocationTargetException e) {
			throw new ConfigParser.ConfigException(methodName + ": " + e.getTargetException());
		}
	}

	public static boolean isSetterMissing(Object result) {
		return result == SETTER_MISSING;
	}
}
