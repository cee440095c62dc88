/*
 * Copies untyped objects into typed List and Map instances and always returns a new collection. A
 * null input, or an input of the wrong container type, gives an empty result. list silently drops
 * elements of the wrong type, while map throws AssertionError on a mistyped key or value. listMap
 * keeps only the Map elements and converts each one through map.
 */
package co.zenletor.leonis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LCast {
	public static <L> List<L> list(Object input, Class<L> listClass) {
		ArrayList<L> output = new ArrayList<L>();
		if(input == null) {
			return output;
		}
		if(input instanceof List) {
			for(Object object:(List)input) {
				// Elements of other types are dropped and nulls are kept, e.g. ["a", 1, null] with
				// String.class gives ["a", null].
				if(object == null || listClass.isAssignableFrom(object.getClass())) {
					L item = listClass.cast(object);
					output.add(item);
				}
			}
		} else {
			return output;
		}
		return output;
	}
	public static <M, K, V> List<Map<K, V>> listMap(Object input, Class<K> keyClass, Class<V> valueClass) {
		ArrayList<Map<K, V>> output = new ArrayList<Map<K, V>>();
		if(input == null) {
			return output;
		}
		if(input instanceof List) {
			for(Object object:(List)input) {
				// Non-map elements are skipped; a map entry of the wrong type makes map throw.
				if(object instanceof Map) {
					Map<K, V> item = LCast.map(object, keyClass, valueClass);
					if(item != null) {
						output.add(item);
					}
				}
			}
		} else {
			return output;
		}
		return output;
	}	
	public static <K, V> Map<K, V> map(Object input, Class<K> keyClass, Class<V> valueClass) {
		HashMap<K, V> output = new HashMap<K, V>();
		if(input == null) {
			return output;
		}
		if(input instanceof Map) {
				// Iterates over a snapshot of the keys. Null keys and values pass the checks,
				// while {"a": 1} read as <String, String> throws on the value 1.
				for(Object key:((Map)input).keySet().toArray()) {
					//null checks start.
					if(key != null && keyClass.isAssignableFrom(key.getClass()) == false) {
						throw new AssertionError("Cannot cast to HashMap<" + keyClass.getSimpleName() + ", " + valueClass.getSimpleName() + ">" + ", " + "key " + key + " is not a " + keyClass.getSimpleName() );
					}
					Object value = ((Map)input).get(key);
					if(value != null && valueClass.isAssignableFrom(value.getClass()) == false) {
						throw new AssertionError("Cannot cast to HashMap<" + keyClass.getSimpleName() + ", " + valueClass.getSimpleName() + ">" + ", " + "value " + value + " is not a " + valueClass.getSimpleName() );
					}
					//null checks end.
					K keyInstance = keyClass.cast(key);
					V valueInstance = valueClass.cast(value);

					output.put(keyInstance, valueInstance);
				}
		} else {
			return output;
		}
		return output;
	}

}
