// Stand-in for JACOB's ComThread: releases the COM objects the calling thread created.
package com.jacob.com;

import java.util.ArrayList;
import java.util.List;

public class ComThread {
	private static final ThreadLocal<List<Dispatch>> CREATED = ThreadLocal.withInitial(ArrayList::new);

	public static void created(Dispatch dispatch) {
		CREATED.get().add(dispatch);
	}

	public static void Release() {
		for (Dispatch dispatch : CREATED.get()) dispatch.released = true;
		CREATED.get().clear();
	}
}
