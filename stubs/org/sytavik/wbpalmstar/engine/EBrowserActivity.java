// Stands in for the host engine's browser activity.
package org.sytavik.wbpalmstar.engine;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class EBrowserActivity extends Activity {
	private List<EUExEventListener> m_listeners = new ArrayList<EUExEventListener>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EUExUtil.init(this);
	}

	public void registerAppEventListener(EUExEventListener listener) {
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public void unRegisterAppEventListener(EUExEventListener listener) {
		m_listeners.remove(listener);
	}

	/**
	 * Raises an app event to the registered listeners, over a copy: a listener may unregister
	 * itself.
	 */
	public void onAppEvent(int type) {
		for (EUExEventListener listener : new ArrayList<EUExEventListener>(m_listeners)) {
			listener.onEvent(type);
		}
	}
}
