// Stand-in for JACOB's ActiveXComponent: creates the stand-in control registered for a ProgID.
package com.jacob.activeX;

import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;

import java.util.Map;

public class ActiveXComponent extends Dispatch {
	private static final Map<String, Class<?>> REGISTRY = Map.of(
			"SZCAPKI.SZCAPKICtrl.1", szca.PkiCtrl.class,
			"SZCAPDFSignCom.SZCAPdfSigner.1", szca.PdfSigner.class);

	public ActiveXComponent(String progId) {
		super(create(progId));
		ComThread.created(this);
	}

	private static Object create(String progId) {
		Class<?> type = REGISTRY.get(progId);
		if (type == null) throw new IllegalArgumentException("ProgID not registered: " + progId);
		try {
			return type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public Dispatch getObject() {
		return this;
	}
}
