/*
 * Immutable pair of strings set once by the constructor and read through two getters; it has no
 * setters.
 */
package com.draveno.to;

/**
 * One display row of a property list: a localized label and its value (which may be null or
 * empty).
 */
public class PropertyTO {
	private String mPropertyName;
	private String mPropertyValue;

	public PropertyTO(String propertyName, String propertyValue) {
		mPropertyName = propertyName;
		mPropertyValue = propertyValue;
	}

	public String getPropertyName() {
		return mPropertyName;
	}

	public String getPropertyValue() {
		return mPropertyValue;
	}
}
