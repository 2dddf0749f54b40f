package iotservice.device;

import iotservice.device.setup.SockSetup;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON form of the setup and status classes: every public non-static field under its own
 * name; strings, numbers and booleans as they are, arrays and lists as JSON arrays, other objects
 * as nested objects, null fields left out. Reading sets only the fields present in the JSON.
 * Example: a SockStatus gives {"name":"netp","protocol":"TCP-SERVER","status":"Connected"}.
 */
public class DevJson {

	public static JSONObject toJson(Object o) {
		JSONObject json = new JSONObject();
		try {
			for (Field f : o.getClass().getFields()) {
				Object v = Modifier.isStatic(f.getModifiers()) ? null : f.get(o);
				if (v != null)
					json.put(f.getName(), toValue(v));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	public static Object toValue(Object v) {
		if (v instanceof String || v instanceof Number || v instanceof Boolean)
			return v;
		if (v.getClass().isArray() || v instanceof List) {
			JSONArray arr = new JSONArray();
			int num = (v instanceof List) ? ((List<?>) v).size() : Array.getLength(v);
			for (int i = 0; i < num; i++) {
				Object e = (v instanceof List) ? ((List<?>) v).get(i) : Array.get(v, i);
				arr.put(e == null ? JSONObject.NULL : toValue(e));
			}
			return arr;
		}
		return toJson(v);
	}

	public static <T> T fromJson(JSONObject json, T o) {
		try {
			for (Field f : o.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && json.has(f.getName()))
					f.set(o, fromValue(json.get(f.getName()), f.getType(), f.getGenericType()));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static Object fromValue(Object v, Class<?> t, Type g) throws ReflectiveOperationException {
		if (v == JSONObject.NULL)
			return null;
		if (t == int.class || t == Integer.class)
			return ((Number) v).intValue();
		if (t == double.class || t == Double.class)
			return ((Number) v).doubleValue();
		if (t == long.class)
			return ((Number) v).longValue();
		if (t == boolean.class || t == Boolean.class || t == String.class)
			return v;
		if (t.isArray()) {
			JSONArray arr = (JSONArray) v;
			Object a = Array.newInstance(t.getComponentType(), arr.length());
			for (int i = 0; i < arr.length(); i++)
				Array.set(a, i, fromValue(arr.get(i), t.getComponentType(), t.getComponentType()));
			return a;
		}
		if (List.class.isAssignableFrom(t)) {
			Class<?> et = (Class<?>) ((ParameterizedType) g).getActualTypeArguments()[0];
			JSONArray arr = (JSONArray) v;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < arr.length(); i++)
				list.add(fromValue(arr.get(i), et, et));
			return list;
		}
		// SockSetup alone has no constructor without arguments; its defaults are overwritten here.
		Object o = (t == SockSetup.class) ? new SockSetup("", "") : t.getDeclaredConstructor().newInstance();
		return fromJson((JSONObject) v, o);
	}
}
