/*
 * Wraps one parsed plist node. key holds the node's tag, "array" or "dict", and keyValue holds
 * either a HashMap of children or a single value. Array elements are stored under keys "item0",
 * "item1" and so on, which objectForIndex looks up, while dict entries keep their plist keys.
 * Typed getters read through objectForKey or objectForIndex and convert the result. They return 0,
 * false or null instead of throwing when a value is absent or of the wrong type. Setters write
 * into the HashMap and do nothing when keyValue is anything else.
 */
package com.renvozo.core.parse;

import android.graphics.Color;


import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MteDict<T> {
    public T        keyValue    = null;
    /**
     * Compared with "array" and "dict" by objectForIndex and type(); the empty default matches
     * neither.
     */
    public String   key         = "";

    public static enum DICT_TYPE {
        TYPE_ARRAY, TYPE_DICT
    };

    /**
     * Leaves keyValue null, so lookups return null and setters store nothing until keyValue is
     * given a HashMap.
     */
    public MteDict()
    {

    }

    public MteDict(String k, T kv)
    {
        key = k;
        keyValue = kv;
    }

    /*
     * 获得布尔值
     * @param index
     *            索引
     * @return 布尔值
     */
    public boolean booleanValueForIndex(int index) {
        boolean bl = false;
        try {
            Object obj = objectForIndex(index);
            if (obj != null) {
                // A Boolean is returned as is. Any other value counts as true only if its integer
                // form is above zero, so "0.7" truncates to 0 and gives false, while 3 gives true.
                if (obj instanceof Boolean) {
                    bl = (Boolean) obj;
                } else {
                    int value = intValueForIndex(index);
                    if (value > 0) {
                        bl = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return bl;
    }

    public boolean booleanValueForKey(String key) {
        boolean bl = false;
        try {
            Object obj = objectForKey(key);
            if (obj != null) {
                if (obj instanceof Boolean) {
                    bl = (Boolean) obj;
                } else {
                    int value = intValueForKey(key);
                    if (value > 0) {
                        bl = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return bl;
    }

    /*
     * 获得颜色值
     * @param key
     *            键值
     * @return 颜色值
     */
    public int colorValueForKey(String key) {
        try {
            String temp = stringValueForKey(key);
            // A null or unparsable string makes parseColor throw; the exception is swallowed and 0
            // is returned.
            return Color.parseColor(temp);
        } catch (Exception e) {
        }
        return 0;
    }

    public Date dateValueForKey(String key) {
        Date value = null;
        try {
            Object obj = objectForKey(key);
            // Only a Date object qualifies; text is not parsed here, since the parser already
            // turns date elements into Date objects.
            if (obj != null && obj instanceof Date) {
                value = (Date) obj;
            }
        } catch (Exception e) {
        }

        return value;
    }

    /*
     * 获得MteDict类型
     * @param key
     *            键值
     * @return MteDict类型值
     */
    @SuppressWarnings("rawtypes")
    public MteDict dictForKey(String key) {
        try {
            Object tempObj = objectForKey(key);
            // Returns a nested array or dict node, or null when the value is a scalar or absent.
            if (tempObj instanceof MteDict) {
                return (MteDict) tempObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public float floatValueForIndex(int index) {
        try {
            Object value = objectForIndex(index);
            if (value != null) {
                float fv = 0;
                // Float, Integer and numeric String values convert, and the parser keeps real
                // elements as strings, so they are parsed here. Any other type, such as Boolean or
                // Date, gives 0, as does a string that fails to parse.
                if (value instanceof Float) {
                    fv = (Float) value;
                } else if (value instanceof Integer) {
                    fv = ((Integer) value).floatValue();
                } else if (value instanceof String) {
                    fv = Float.parseFloat((String) value);
                } else {
                    return fv;
                }
                return fv;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public float floatValueForKey(String key) {
        try {
            Object value = objectForKey(key);
            if (value != null) {
                float fv = 0;
                // Same conversions as floatValueForIndex, looked up by key.
                if (value instanceof Float) {
                    fv = (Float) value;
                } else if (value instanceof Integer) {
                    fv = ((Integer) value).floatValue();
                } else if (value instanceof String) {
                    fv = Float.parseFloat((String) value);
                } else {
                    return fv;
                }
                return fv;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public int intValueForIndex(int index) {
        try {
            // The cast truncates toward zero: "2.9" gives 2 and "-2.9" gives -2.
            return (int) floatValueForIndex(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /*
     * 获得Integer类型值
     * @param key
     *            键值
     * @return Integer类型值
     */
    public int intValueForKey(String key) {
        try {
            return (int) floatValueForKey(key);
        } catch (Exception e) {
        }
        return 0;
    }

    public Object objectForIndex(int index) {
        Object obj = null;
        // Array elements are read by the key "item" plus the index, matching how the parser names
        // them. A negative index builds a key such as "item-1" that the parser never writes, so
        // the result is null.
        if (this.key.equals("array")) {
            if (keyValue != null && keyValue instanceof HashMap && index < size()) {
                @SuppressWarnings("rawtypes")
                HashMap map = (HashMap) keyValue;
                obj = map.get(MtePlistParser.TAG_ITEM + index);
            }
        } else if (this.key.equals("dict")) {
            if (keyValue != null && keyValue instanceof HashMap && index < size()) {
                @SuppressWarnings("rawtypes")
                HashMap map = (HashMap) keyValue;
                @SuppressWarnings("rawtypes")
                Set s = map.entrySet();
                @SuppressWarnings("rawtypes")
                Iterator iter = s.iterator();
                int i = 0;
                while (iter.hasNext()) {
                    @SuppressWarnings("rawtypes")
                    Map.Entry e2 = (Map.Entry) iter.next();
                    Object curObj = e2.getValue();
                    if (index == i) {
                        obj = curObj;
                        break;
                    }
                    i++;
                }
            }
        }
        return obj;
    }

    public Object objectForKey(String key) {
        Object obj = null;
        try {
            if (keyValue != null && keyValue instanceof HashMap) {
                @SuppressWarnings("rawtypes")
                HashMap map = (HashMap) keyValue;
                obj = map.get(key);
            } else {
                // For a non-map value, the value itself is returned only when it equals the
                // requested key. A null keyValue throws here, and the catch turns that into null.
                if (keyValue.equals(key)) {
                    obj = keyValue;
                }
            }
        } catch (Exception e) {
        }
        return obj;
    }

    public void setBooleanValueForKey(boolean value, String key) {
        Boolean b = new Boolean(value);
        setObjectForKey(b, key);
    }

    public void setFloatValueForKey(float value, String key) {
        Float f = new Float(value);
        setObjectForKey(f, key);
    }

    /*
     * 设置Integer类型值
     * @param value
     *            数值
     * @param key
     *            键值
     */
    public void setIntValueForKey(int value, String key) {
        Integer iv = new Integer(value);
        setObjectForKey(iv, key);
    }

    /*
     * 设置Object类型值
     * @param value
     *            数值
     * @param key
     *            键值
     */
    public void setObjectForKey(Object value, String key) {
        // Values are stored only when keyValue is a HashMap; on a scalar or empty node the call
        // does nothing.
        if (keyValue != null) {
            @SuppressWarnings("rawtypes")
            HashMap temp = null;
            try {
                if (keyValue instanceof HashMap) {
                    temp = (HashMap) keyValue;
                    temp.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 设置String类型值
     * @param value
     *            数值
     * @param key
     *            键值
     */
    public void setStringValueForKey(String value, String key) {
        setObjectForKey(value, key);
    }

    /*
     * 获得键值表内键值数量
     * @return 键值数量
     */
    public int size() {
        int result = 0;
        if (keyValue != null) {
            if (keyValue instanceof HashMap) {
                @SuppressWarnings("rawtypes")
                HashMap temp = (HashMap) keyValue;
                result = temp.size();
            } else {
                // A single non-map value counts as one entry; a null keyValue counts as zero.
                result = 1;
            }
        }
        return result;
    }

    public String stringValueForIndex(int index) {
        try {
            Object obj = objectForIndex(index);

            // A non-String value makes the cast throw, which is caught and returned as null.
            return (String) obj;
        } catch (Exception e) {
        }
        return null;
    }

    /*
     * 获得String类型值
     * @param key
     *            键值
     * @return String类型值
     */
    public String stringValueForKey(String key) {
        try {
            Object obj = objectForKey(key);
            return (String) obj;
        } catch (Exception e) {
        }
        return null;
    }

    public DICT_TYPE type() {
        // Any key other than "dict", including the empty default, reports TYPE_ARRAY.
        if (key.equals(MtePlistParser.TAG_ARRAY))
            return DICT_TYPE.TYPE_ARRAY;
        else if (key.equals(MtePlistParser.TAG_DICT))
            return DICT_TYPE.TYPE_DICT;
        return DICT_TYPE.TYPE_ARRAY;
    }
}
