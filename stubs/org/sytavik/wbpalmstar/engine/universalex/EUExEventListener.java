// Stands in for the host engine's app-event listener.
package org.sytavik.wbpalmstar.engine.universalex;

public interface EUExEventListener {
	boolean onEvent(int type);
}
