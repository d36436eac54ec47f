/*
 * Runs the report loop. Until the start report is accepted, each pass posts it: the authorize
 * message when mam is set, otherwise the agent's base message. After that, a pass posts all
 * pending records only while auto-report is on. Records come from static lists and maps on
 * AnalyticsAgent and from sEventMap, and after a 200 only what was copied into the body is
 * removed. Between passes the thread waits until wake is called, which the timer does when a
 * report is due.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The report thread: sends the start report, then the records, at once and at each wake.
 */
public class AnalyticsThread extends Thread {
	public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();
	public Context m_activity;
	public volatile boolean strategyStartReport = false;
	private AnalyticsAgent m_agent;
	private boolean m_mam;
	private WWidgetData m_rootWgt;
	private volatile boolean m_isAutoReport;
	private volatile boolean m_running = true;
	/**
	 * Set by wake and cleared after the wait, so a wake that arrives during a pass is not lost.
	 */
	private boolean m_woken;
	// A crash record read from the log and not yet taken by the server.
	private String m_error;
	private ProgressDialog m_progressDialog;
	private Handler m_mainHandler = new Handler(Looper.getMainLooper());

	public AnalyticsThread(Context activity, AnalyticsAgent agent, boolean mam,
			WWidgetData rootWgt, boolean isAutoReport) {
		m_activity = activity;
		m_agent = agent;
		m_mam = mam;
		m_rootWgt = rootWgt;
		m_isAutoReport = isAutoReport;
	}

	public void setIsAutoReport(boolean isAutoReport) {
		m_isAutoReport = isAutoReport;
	}

	/**
	 * Called by the timer when a report is due.
	 */
	public synchronized void wake() {
		m_woken = true;
		notifyAll();
	}

	public void finish() {
		m_running = false;
		wake();
		dismissProgressDialog();
	}

	@Override
	public void run() {
		while (m_running) {
			try {
				// The flag is set before the records go out, so every later pass takes the
				// auto-report branch.
				if (!strategyStartReport) {
					String msg = m_mam ? AnalyticsAgent.getStartAuthorizeMsgEx(
							m_activity, m_rootWgt) : m_agent.getBaseMsg();
					if (AnalyticsHttpClient.post(getAddress(), msg)) {
						strategyStartReport = true;
						dismissProgressDialog();
						sendRecords();
					}
				} else if (m_isAutoReport) {
					sendRecords();
				}
			} catch (Exception e) {
				LogUtils.log("report failed: " + e);
			}
			synchronized (this) {
				// Loops because wait can return early or on interrupt; finish ends it by clearing
				// m_running before waking.
				while (m_running && !m_woken) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				m_woken = false;
			}
		}
	}

	private String getAddress() {
		return AnalyticsUtility.getReportAddress(m_activity, m_rootWgt.m_appId);
	}

	/**
	 * One POST of all records, a line each. What was sent is removed once the server answers 200.
	 */
	private void sendRecords() {
		StringBuilder body = new StringBuilder();
		// Each count is taken while the list is locked, so removeFirst later drops exactly the
		// records in the body. Example: 2 start views are sent, 1 more is added during the POST,
		// and 1 remains.
		int starts = appendViews(body, AnalyticsAgent.startViewList);
		int ends = appendViews(body, AnalyticsAgent.endViewList);
		List<ArrayList<String>> shows = new ArrayList<ArrayList<String>>(
				AnalyticsAgent.sShowViewListMap.values());
		int[] shown = new int[shows.size()];
		for (int i = 0; i < shown.length; i++) {
			synchronized (shows.get(i)) {
				shown[i] = shows.get(i).size();
				for (String record : shows.get(i)) {
					body.append(record).append('\n');
				}
			}
		}
		List<HashMap<String, Event>> maps = new ArrayList<HashMap<String, Event>>(
				sEventMap.values());
		List<List<String>> keys = new ArrayList<List<String>>();
		for (HashMap<String, Event> map : maps) {
			synchronized (map) {
				// Keys are copied per map so that only keys present when the body was built are
				// removed, including any event updated under such a key during the POST.
				keys.add(new ArrayList<String>(map.keySet()));
				for (Map.Entry<String, Event> entry : map.entrySet()) {
					Event event = entry.getValue();
					// Event lines read 3;key;clicks;seconds;[attributes], for example
					// 3;play;lvl;1;3;[a:b].
					body.append("3;").append(entry.getKey()).append(";")
							.append(event.m_clickNum).append(";")
							.append(event.m_totalTime).append(";[")
							.append(event.m_dict).append("]\n");
				}
			}
		}
		// A crash record is kept across failed posts; a new one is fetched only after the server
		// took the last one.
		if (TextUtils.isEmpty(m_error)) {
			m_error = m_agent.getError();
		}
		if (!TextUtils.isEmpty(m_error)) {
			body.append(m_error).append('\n');
		}
		// An empty body is not posted, and on failure nothing is removed, so the whole set goes
		// again on the next pass.
		if (body.length() == 0 || !AnalyticsHttpClient.post(getAddress(), body.toString())) {
			return;
		}
		m_error = null;
		removeFirst(AnalyticsAgent.startViewList, starts);
		removeFirst(AnalyticsAgent.endViewList, ends);
		for (int i = 0; i < shown.length; i++) {
			removeFirst(shows.get(i), shown[i]);
		}
		for (int i = 0; i < maps.size(); i++) {
			synchronized (maps.get(i)) {
				maps.get(i).keySet().removeAll(keys.get(i));
			}
		}
	}

	private static int appendViews(StringBuilder body, List<String[]> views) {
		synchronized (views) {
			for (String[] view : views) {
				body.append("1;").append(TextUtils.join(";", view)).append('\n');
			}
			return views.size();
		}
	}

	private static void removeFirst(List<?> list, int count) {
		synchronized (list) {
			list.subList(0, count).clear();
		}
	}

	/**
	 * Shows a progress dialog that can't be cancelled until the start report is sent.
	 */
	public void initProgressDialog() {
		m_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// This runs on the main thread, so no dialog appears once finish has run or the
				// start report was accepted.
				if (m_running && !strategyStartReport && m_progressDialog == null) {
					m_progressDialog = new ProgressDialog(m_activity);
					m_progressDialog.setCancelable(false);
					m_progressDialog.show();
				}
			}
		});
	}

	private void dismissProgressDialog() {
		m_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (m_progressDialog != null) {
					m_progressDialog.dismiss();
					m_progressDialog = null;
				}
			}
		});
	}
}
