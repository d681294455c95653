/*
 * Keeps one lazily created instance that holds a name-to-string map. setData wraps values in
 * DataTypes, getStringData unwraps them, and removeStringData deletes them.
 */
package com.wr.noc.classes;

import java.util.HashMap;
import java.util.Map;

public class Globals {
	
	private static Globals mInstance = null;
	
	public Map<String,DataTypes> data = new HashMap<String,DataTypes>();
	
	private Globals(){
	}

	/**
	 * Replaces any value already stored under the same name.
	 */
	public void setData(String name, String data){
		DataTypes DataTypes = new DataTypes();
		DataTypes.typeString = data;
		this.data.put(name, DataTypes);
	}
	
	/**
	 * Returns null when the name is absent, and also when the stored value itself is null.
	 */
	public String getStringData(String name){
		
		if (this.data.containsKey(name) == true){
			String tempVal = null;
			DataTypes DataTypes = new DataTypes();
			DataTypes = this.data.get(name);
			tempVal = DataTypes.typeString;
			return tempVal;
			
		} else {
			return null;
		}
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each create an instance.
	 */
	public static synchronized Globals getInstance(){
		if (null == mInstance){
			mInstance = new Globals();
		}
		return mInstance;
	}

	public void removeStringData(String name) {
		this.data.remove(name);
	}
}
