/*
 * Builds platform configuration objects from an XML file by reflection. loadPlatformConfigs picks
 * the file from the static configPath, or the bundled ShareSDK.xml asset when it is empty, then
 * walks the XML with a pull parser. It hands every start tag to parseElement. parseElement maps
 * the tag and its Name attribute to a class under the package path, creates an instance, and
 * copies each attribute into it through a setter, with primitive values converted by convertValue.
 * Missing classes, fields or setters raise ConfigException, while I/O and parse errors are only
 * printed, so a partial list can come back.
 */
package com.renvozo.libmtsns.framwork.parser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.libmtsns.framwork.platform.PlatformConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 配置解析器
 *
 */
public class ConfigParser {

	/**
	 * Source of the XML: empty means the ShareSDK.xml asset, a "file:" prefix means a local file,
	 * and anything else is an asset name.
	 */
	private static String configPath;

	public static PlatformConfig parseElement(String lPackName, XmlPullParser lParser) {
		String lRootTag = lParser.getName();

		Logger.debug("START_TAG name:" + lRootTag);

		// ShareInfo节点不是用来初始化平台的参数的
		if (lRootTag.equals("ShareInfo")) return null;
		// The count includes the Name attribute, so a tag needs at least one attribute besides
		// Name to produce a config.
		int lCount = lParser.getAttributeCount();

		if (1 >= lCount) return null;// 该平台没有自定义参数

		// 得到平台的类的全路径
		String lClassPath = lPackName + "." + lRootTag + "." + lParser.getAttributeValue(null, "Name");

		Logger.debug("classPath:" + lClassPath);
		try {
			// 得到平台的类
			Class<?> lClass = Class.forName(lClassPath);
			try {

				// 创建平台的实例
				PlatformConfig lConfig = (PlatformConfig) lClass.newInstance();

				// 遍历字段和值
				for (int i = 0; i < lCount; i++) {
					// Every attribute, Name included, must match a field and a "set" +
					// attribute-name method spelled exactly as in the XML; for example Name needs
					// setName.
					String lFieldValue, lFieldName;
					lFieldValue = lParser.getAttributeValue(i);
					Object lValue = lFieldValue;
					lFieldName = lParser.getAttributeName(i);
					String lMethodName = "set" + lFieldName;

					// 反射该字段，每个字段都要有对应的setter
					Field lField = ReflectionUtils.findField(lConfig, lFieldName);
					if (null == lField) {
						throw new ConfigException("The class:" + lClassPath + " has not exist the field-->" + lFieldName);
					}

					// Only primitive fields are converted; any other field type gets the raw
					// attribute string.
					Class<?> lFieldType = lField.getType();

					// 字段的类型，需要将原先字符串类型的值转换成对应类型的值
					if (lFieldType.isPrimitive()) {
						lValue = convertValue(lFieldValue, lFieldType);
					}

					// 为实例的字段赋上值
					if (ReflectionUtils.isSetterMissing(ReflectionUtils.callSetter(lConfig, lMethodName,
							new Class<?>[] { lFieldType }, new Object[] { lValue }))) {
						throw new ConfigException("The class:" + lClassPath + " has not exist the method-->" + lMethodName);
					}
				}
				return lConfig;

			} catch (InstantiationException e) {
				e.printStackTrace();
				Log.e("SnsXmlParser", e.getMessage());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Log.e("SnsXmlParser", e.getMessage());
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// An unknown class stops the whole load, because ConfigException is unchecked and
			// loadPlatformConfigs does not catch it.
			throw new ConfigException(e.getMessage() + " class not found");
		}
		return null;
	}

	public static Object convertValue(String value, Class<?> to) {
		Logger.debug("value:" + value + " type:" + to.getSimpleName());
		try {
			// For boolean, char or unparseable text this returns null, and parseElement then
			// passes that null to the setter.
			if (to.equals(int.class)) { return Integer.valueOf(value); }
			if (to.equals(float.class)) { return Float.valueOf(value); }
			if (to.equals(long.class)) { return Long.valueOf(value); }
			if (to.equals(double.class)) { return Double.valueOf(value); }
			if (to.equals(byte.class)) { return Byte.valueOf(value); }
			if (to.equals(short.class)) { return Short.valueOf(value); }
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 加载平台的参数配置文件
	 */
	public static List<PlatformConfig> loadPlatformConfigs(Context context) {
		List<PlatformConfig> lConfigs = new ArrayList<PlatformConfig>();
		// A null context yields an empty list rather than an exception.
		if (null == context) return lConfigs;

		// 获取平台类所在的包路径
		String lPackName = PackageNames.getPackagePath();
		if (TextUtils.isEmpty(lPackName)) throw new ConfigException("The Package Path is not set valid should xxx.xx.framework.i");
		Logger.debug("lPackName:" + lPackName);

		try {
			XmlPullParser lParser = XmlPullParserFactory.newInstance().newPullParser();
			InputStream lIs = null;
			try {
				// 打开配置文件，默认是assets目录下的ShareSDK.xml
				if (TextUtils.isEmpty(configPath)) {
					lIs = context.getAssets().open("ShareSDK.xml");
				}
				else {
					// 如果配置文件地址是以file:开头的，说明是本地文件路径
					if (configPath.startsWith("file:")) {
						String path = Uri.parse(configPath).getPath();
						lIs = new FileInputStream(path);
					}
					else {
						// 否则是assets中的文件
						lIs = context.getAssets().open(configPath);
					}
				}

				lParser.setInput(lIs, "UTF-8");

				// 获取当前事件
				int event = lParser.getEventType();

				// 是否结束
				while (event != XmlPullParser.END_DOCUMENT) {

					Logger.debug("eventType:" + event);

					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					// Nested tags reach parseElement too; only tags with extra attributes and a
					// resolvable class add an entry.
					case XmlPullParser.START_TAG:

						// 生成平台的参数配置实例
						PlatformConfig lConfig = parseElement(lPackName, lParser);

						// 加入迭代集合中
						if (null != lConfig) lConfigs.add(lConfig);
						break;
					}

					event = lParser.next();
				}

			} catch (IOException e) {
			    e.printStackTrace();
			} finally {
				// The stream is closed even when parsing throws, and a failure to close is only
				// printed.
				if (null != lIs) {
					try {
						lIs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (XmlPullParserException e) {
		    e.printStackTrace();
		}
		return lConfigs;
	}

	public static class ConfigException extends RuntimeException {

		private static final long serialVersionUID = -7325572783098897364L;

		public ConfigException(String msg) {
			super(msg);
		}
	}
}
