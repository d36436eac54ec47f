package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * A timed event: its type, latest begin, clicks, whole seconds and attributes.
 */
public class Event {
	public int m_type;
	public long m_beginTime;
	public long m_clickNum;
	public long m_totalTime;
	public String m_dict;
}
