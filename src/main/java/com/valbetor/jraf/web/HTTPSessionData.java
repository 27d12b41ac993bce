/*
 * A Map that forwards every operation to an internal HashMap, so its entries live only in memory.
 * After deserialization the map starts empty again.
 */
package com.valbetor.jraf.web;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session data map that delegates to an internal HashMap.
 */

public class HTTPSessionData implements Map, Serializable {
	protected static Log log = LogFactory.getLog(HTTPSessionData.class);

	private static final long serialVersionUID = -632252184849388661L;
	public static final String ScopeGlobal = "bimis";
	/**
	 * Transient, so default serialization skips it. Only the constructor and readObject create it.
	 */
	protected transient Map sdata = null;

	public HTTPSessionData() {
		sdata = new HashMap();
	}

	/**
	 * Restores the serializable fields first, then replaces the map with an empty one, because its
	 * entries were never written.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		sdata = new HashMap();
	}

	public void clear() {
		sdata.clear();
	}

	public boolean containsKey(Object key) {
		return sdata.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return sdata.containsValue(value);
	}

	/**
	 * entrySet, keySet and values return the inner HashMap's views, so removing entries through
	 * them changes this map.
	 */
	public Set entrySet() {
		return sdata.entrySet();
	}

	public Object get(Object key) {
		return sdata.get(key);
	}

	public boolean isEmpty() {
		return sdata.isEmpty();
	}

	public Set keySet() {
		return sdata.keySet();
	}

	public Object put(Object key, Object value) {
		return sdata.put(key, value);
	}

	public void putAll(Map map) {
		sdata.putAll(map);
	}

	public Object remove(Object key) {
		return sdata.remove(key);
	}

	public int size() {
		return sdata.size();
	}

	public Collection values() {

		return sdata.values();
	}

}
