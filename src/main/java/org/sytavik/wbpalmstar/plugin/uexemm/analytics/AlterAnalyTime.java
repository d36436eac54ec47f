package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * The timer that paces reports: looks once a second and wakes the report thread when a report is
 * due.
 */
public class AlterAnalyTime extends Thread {
	private static AlterAnalyTime sInstance;
	private volatile boolean m_running = true;
	private long m_nextTime = System.currentTimeMillis() + 60000L;

	/**
	 * Made on the first call, and again after finish.
	 */
	public static synchronized AlterAnalyTime getInstance() {
		if (sInstance == null) {
			sInstance = new AlterAnalyTime();
		}
		return sInstance;
	}

	/**
	 * New data was recorded: the next report comes at most 3 seconds from now.
	 */
	public synchronized void fastAnalytics() {
		m_nextTime = Math.min(m_nextTime, System.currentTimeMillis() + 3000L);
	}

	@Override
	public void run() {
		while (m_running) {
			try {
				sleep(1000L);
			} catch (InterruptedException e) {
			}
			synchronized (this) {
				if (!m_running || System.currentTimeMillis() < m_nextTime) {
					continue;
				}
				m_nextTime = System.currentTimeMillis() + 60000L;
			}
			AnalyticsThread thread = AnalyticsAgent.analyticsThread;
			if (thread != null) {
				thread.wake();
			}
		}
	}

	public static synchronized void finish() {
		if (sInstance != null) {
			sInstance.m_running = false;
			sInstance.interrupt();
			sInstance = null;
		}
	}
}
