// Stand-in for JACOB's Variant: holds a control's return value.
package com.jacob.com;

public class Variant {
	private final Object value;

	Variant(Object value) {
		this.value = value;
	}

	public int getInt() {
		return (Integer) value;
	}

	public String getString() {
		return (String) value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
