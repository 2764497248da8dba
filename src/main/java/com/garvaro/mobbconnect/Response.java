package com.garvaro.mobbconnect;

import android.graphics.Bitmap;
import android.util.Log;

import com.garvaro.dto.AbstractEntity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps either a bitmap or a JSON object, and the other one stays null.
 */
public class Response {
	
	
	private Bitmap bitmap;
	
	public Response(Bitmap bitmap) {
		super();
		this.bitmap = bitmap;
	}

	private JSONObject jsonResult;
	private final static String methodName = "getJsonFieldName";

	public Response(JSONObject json) {
		jsonResult = json;
	}

	/**
	 * Parses the JSON array named by the class's static getJsonFieldName
	 * into entities of that class
	 * 
	 * @param entityClass
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public <T> List<T> parseJSON(Class entityClass) {
		// Returns null when there is no JSON or on any reflection or JSON failure. The class needs
		// a public static no-argument getJsonFieldName returning the key of the array to parse.
		List<AbstractEntity> results = null;
		try {
			if (this.getJsonResult() != null && entityClass.getClass().isInstance(AbstractEntity.class)) {
				Method jsonFieldName = entityClass.getMethod(methodName);

				String jsonField = (String) jsonFieldName.invoke(null);
				JSONArray jsonArray = jsonResult.getJSONArray(jsonField);
				results = deserializeArray(entityClass, jsonArray);
			}
		} catch (NoSuchMethodException e) {
			Log.e("Response","There is no getJsonFieldName in given class");
		} catch (JSONException e) {
			Log.e("JSONParse", "json is not well-formed");
		} catch (IllegalAccessException e) {
			Log.e("JSONParse", e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e("JSONParse", e.getMessage());
		}

		return (List<T>) (List) results;
	}

	
	/**
	 * Simple method to return array of Abstract entities
	 * 
	 * @param resultArray
	 * @return
	 */
	@SuppressWarnings({ "rawtypes" })
	public List<AbstractEntity> deserializeArray(Class entityClass, JSONArray resultArray) {
		List<AbstractEntity> results = new ArrayList<AbstractEntity>();
		Map<AbstractEntity, List<String>> map = deserializeArrayWithFields(entityClass, resultArray);
		// result equals to deserialized Abstract entities
		for (Map.Entry<AbstractEntity, List<String>> entry : map.entrySet()) {
			results.add(entry.getKey());
		}

		return results;
	}

	/**
	 * With this method we are getting a map in which each abstract entity is
	 * binded with the List<String> of Fieldnames that are binded
	 * 
	 * @param resultArray
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<AbstractEntity, List<String>> deserializeArrayWithFields(Class c, JSONArray resultArray) {
		// Collects the fields of the class and all its superclasses. The class needs a public
		// no-argument constructor.
		List<Field> fields = new ArrayList<Field>();
		fields = getAllFields(fields, c);

		// this list of fields will have all fields of given abstract entity
		Map<AbstractEntity, List<String>> map = new LinkedHashMap<AbstractEntity, List<String>>();

		// LinkedHashMap keeps entities in array order, and entities that compare equal replace one
		// another.
		try {
			JSONObject entityJson;
			Object object;

			for (int b = 0, count = resultArray.length(); b < count; b++) {
				object = c.newInstance();
				entityJson = resultArray.getJSONObject(b);
				List<String> boundFields = new ArrayList<String>();
				for (Field field : fields) {
					// Static fields and keys that are absent or JSON null are skipped, so those
					// fields keep their defaults.
					if (!Modifier.isStatic(field.getModifiers()) && entityJson.has(field.getName())
							&& !entityJson.isNull(field.getName())) {
						field.setAccessible(true);
						if (field.getType().equals(Integer.class)) {
							field.set(object, entityJson.getInt(field.getName()));
						} else if (field.getType().equals(Double.class)) {
							field.set(object, entityJson.getDouble(field.getName()));
						} else if(field.getType().equals(List.class)){
							
							// List fields get the raw elements, such as JSONObject or String, not
							// entities.
							JSONArray array = entityJson.getJSONArray(field.getName());
							List arrList = new ArrayList();
							for(int i = 0;i<array.length();i++)
								arrList.add(array.get(i));
							field.set(object, arrList);
						}else {
							// Any other type gets the raw JSON value, so a type mismatch throws
							// IllegalArgumentException.
							field.set(object, entityJson.get(field.getName()));
						}
						boundFields.add(field.getName());
					}
				}

				// for creating instance of class we are putting to map an
				// object as a key map and list of its fields as a value
				map.put((AbstractEntity) object, boundFields);
			}
		} catch (JSONException json) {
			// A failure ends parsing. Entities put before it are kept, and the current one is
			// dropped.
			Log.e("JSONParse", "json is not well-formed");
		} catch (IllegalAccessException access) {
			Log.e("JSONParse", access.getMessage());
		} catch (IllegalArgumentException arg) {
			Log.e("Response", arg.getMessage());
		} catch (InstantiationException in) {
			Log.e("Response", "Couldn't instantiate instance of "+c.toString());
		}
		return map;
	}

	public JSONObject getJsonResult() {
		return jsonResult;
	}

	public void setJsonResult(JSONObject jsonResult) {
		this.jsonResult = jsonResult;
	}

	@SuppressWarnings("rawtypes")
	private List<Field> getAllFields(List<Field> fields, Class<?> type) {
		// Subclass fields come first, then those of each superclass in turn.
		for (Field field : type.getDeclaredFields()) {
			fields.add(field);
		}

		if (type.getSuperclass() != null) {
			fields = getAllFields(fields, type.getSuperclass());
		}

		return fields;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
