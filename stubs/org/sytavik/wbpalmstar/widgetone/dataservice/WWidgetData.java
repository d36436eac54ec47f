// Stands in for the host engine's widget data.
package org.sytavik.wbpalmstar.widgetone.dataservice;

public class WWidgetData {
	public String m_appId;
	public String m_appkey;
	public String m_ver;
	public String m_channelCode;
	public String m_widgetName;
}
