package org.sytavik.wbpalmstar.plugin.uexemm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;

/**
 * The plug-in class that the host creates. It registers itself with the agent.
 */
public class EUExEMM {
	private Context m_context;

	public EUExEMM(Context context) {
		m_context = context;
		AnalyticsAgent.getInstance().setEUExEMMInstance(this);
	}

	/**
	 * Finishes the host activity with RESULT_OK and both values as extras.
	 */
	public void finishWidget(String inResultInfo, String appId) {
		if (m_context instanceof Activity) {
			Activity activity = (Activity) m_context;
			Intent intent = new Intent();
			intent.putExtra("resultInfo", inResultInfo);
			intent.putExtra("appId", appId);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}
}
