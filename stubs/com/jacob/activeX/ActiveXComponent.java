// Stand-in for JACOB's ActiveXComponent: creates the stand-in control registered for a ProgID.
package com.jacob.activeX;

import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;

import java.util.Map;
import java.util.function.Supplier;

public class ActiveXComponent extends Dispatch {
	private static final Map<String, Supplier<Object>> REGISTRY = Map.of(
			"SZCAPKI.SZCAPKICtrl.1", szca.PkiCtrl::new,
			"SZCAPDFSignCom.SZCAPdfSigner.1", szca.PdfSigner::new);

	public ActiveXComponent(String progId) {
		// Unlike JACOB, creates a plain Java object; only REGISTRY's two ProgIDs work.
		super(create(progId));
		ComThread.created(this);
	}

	private static Object create(String progId) {
		Supplier<Object> control = REGISTRY.get(progId);
		if (control == null) throw new IllegalArgumentException("ProgID not registered: " + progId);
		return control.get();
	}

	public Dispatch getObject() {
		return this;
	}
}
