// Stand-in for JACOB's Dispatch: late binding by method name on a stand-in control.
package com.jacob.com;

import java.lang.reflect.Method;

public class Dispatch {
	private final Object control;
	boolean released;

	protected Dispatch(Object control) {
		this.control = control;
	}

	public static Variant call(Dispatch dispatch, String name, Object... args) {
		if (dispatch.released) throw new IllegalStateException("COM object released: " + name);
		for (Method method : dispatch.control.getClass().getMethods()) {
			if (!method.getName().equals(name)) continue;
			try {
				return new Variant(method.invoke(dispatch.control, args));
			} catch (ReflectiveOperationException e) {
				// Control exceptions become IllegalStateException here; JACOB raises
				// ComFailException for failed calls.
				throw new IllegalStateException(name + " failed", e);
			}
		}
		throw new IllegalArgumentException("Unknown method: " + name);
	}
}
