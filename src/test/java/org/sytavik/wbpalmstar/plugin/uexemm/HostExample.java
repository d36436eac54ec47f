/*
 * Plays a whole host session under Robolectric against a local report server. It creates the
 * plug-in and starts the agent with auto-report. It then records views, a plain event, a timed
 * event and background time. Finally it waits until the server has received a crash line and a
 * view line, then clears the agent and finishes the widget.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import java.io.FileWriter;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

import emmserver.ReportServer;

/**
 * Does the host's part: loads the plug-in, starts the agent and records what an app does. Run
 * with mvn -B test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		ReportServer server = new ReportServer(activity);
		new EUExEMM(activity);
		WWidgetData data = new WWidgetData();
		data.m_appId = "emm-demo";
		data.m_ver = "1.0";
		data.m_channelCode = "demo-channel";
		data.m_widgetName = "demo";
		// The app's last run crashed: its log holds the crash.
		FileWriter log = new FileWriter(System.getenv("LOGCAT_FILE"));
		log.write("12-16 10:00:00.000 E/AndroidRuntime( 42): java.lang.IllegalStateException: demo\n"
				+ "12-16 10:00:00.000 E/AndroidRuntime( 42): \tat org.sytavik.wbpalmstar.plugin.uexemm.Demo.run(Demo.java:1)\n");
		log.close();
		AnalyticsAgent agent = AnalyticsAgent.getInstance();
		agent.startWithAppKey("demo-key", data, activity, true);
		activity.onAppEvent(3);
		agent.setAppBecomeActive();
		agent.setStartView("root", "main", 0, 1);
		agent.setStartView("main", "detail", 1, 1);
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("item", "book");
		AnalyticsAgent.setEvent("emm-demo", "buy", attributes);
		AnalyticsAgent.beginEvent("emm-demo", "play", "level1", attributes);
		AnalyticsAgent.endEvent("emm-demo", "play", "level1");
		agent.setEndView("detail", 0);
		agent.setAppBecomeBackground();
		// Waits for a crash record (5;) and then for the end-view line for detail.
		server.waitFor("\n5;");
		server.waitFor("\n1;detail;");
		// clear ends the report thread and the timer, so neither outlives the run.
		agent.clear();
		agent.finishWidget("done", "emm-demo");
		server.stop();
	}
}
