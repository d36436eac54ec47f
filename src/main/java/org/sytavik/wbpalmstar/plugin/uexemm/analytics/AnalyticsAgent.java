/*
 * Collects usage analytics for an EMM plugin and gates every feature on a per-app status string.
 * startWithAppKey decodes that string through checkAppStatus, optionally checks the app signature,
 * configures the HTTP client certificate and starts or reconfigures one shared AnalyticsThread.
 * Views, events, foreground time and crash logs are recorded into public static lists and maps.
 * getBaseMsg, getError and getStartAuthorizeMsgEx turn that state into semicolon-separated
 * records. Because most state is static, startWithAppKey must run before the recording and report
 * methods so that mContext and s_rootWgt are set; clear stops the thread and drops the context.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.PEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.SignatureUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Only one instance is used through getInstance, but most fields are static and so are shared no
 * matter which instance touches them.
 */
public class AnalyticsAgent {
	private static AnalyticsAgent sAnalyticsAgent;

	/**
	 * Creates the instance lazily without locking; the first caller creates it.
	 */
	public static AnalyticsAgent getInstance() {
		if (sAnalyticsAgent == null) {
			sAnalyticsAgent = new AnalyticsAgent();
		}
		return sAnalyticsAgent;
	}

	/**
	 * Keeps the first non-null plugin instance; once mEMM is set, later calls are ignored.
	 */
	public void setEUExEMMInstance(EUExEMM uexEMMInstance) {
		if (mEMM == null) {
			mEMM = uexEMMInstance;
		}
	}

	public EUExEMM getEUExEMMInstance() {
		return mEMM;
	}

	/**
	 * Calls finishWidget by reflection, first trying the three-argument form with false as the
	 * last argument. If lookup or invocation throws, it falls back to the two-argument form.
	 * Failures of both are logged and swallowed.
	 */
	public void finishWidget(final String inResultInfo, String appId) {
		try {
			LogUtils.i("EMM", "finishWidget " + appId);
			Method finishWidget = mEMM.getClass().getMethod("finishWidget",
					String.class, String.class, boolean.class);
			finishWidget.invoke(mEMM, inResultInfo, appId, false);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.log("finishWidget Exception: " + e.getClass().getName()
					+ " " + e.getMessage());
			try {
				Method finishWidget = mEMM.getClass().getMethod("finishWidget",
						String.class, String.class);
				finishWidget.invoke(mEMM, inResultInfo, appId);
			} catch (Exception e2) {
				e2.printStackTrace();
				LogUtils.log("finishWidget Exception: "
						+ e.getClass().getName() + " " + e2.getMessage());
			}
		}
	}

	/**
	 * Copies the key, widget data and context into static fields and writes the key into
	 * wData.m_appkey before anything else. It returns early when checkAppStatus switched
	 * startReport off, or when signature checking is on and fails, in which case a blocking dialog
	 * is shown.
	 */
	public void startWithAppKey(String inAppKey, WWidgetData wData,
			Context inActivity, boolean isAutoReport) {
		LogUtils.i("EMM", "startWithAppKey");
		s_rootWgt = wData;
		s_appKey = inAppKey;
		s_rootWgt.m_appkey = s_appKey;
		s_appId = wData.m_appId;
		mContext = inActivity;
		boolean isCorrect = false;
		checkAppStatus(inActivity, wData.m_appId);
		if (!startReport) {
			LogUtils.i("EMM", "EMM off");
			return;
		} else {
			if (isCheckAppSign) {
				isCorrect = false;
				// The app_sign resource is hex, decrypted with the package name as key and
				// compared with the running app's identifier; any null on the way leaves isCorrect
				// false.
				String appSign = EUExUtil.getString("app_sign");
				LogUtils.d("sign: " + appSign);
				if (null != appSign) {
					byte[] appSignBytes = HexConverter
							.HexStringToBinary(appSign);
					String appSignDecrypted = new String(
							PEncryption.os_decrypt(appSignBytes,
									appSignBytes.length,
									inActivity.getPackageName()));
					LogUtils.d("de sign: " + appSignDecrypted);
					String curAppSign = SignatureUtils
							.getCurrentAppIdentifier(inActivity);
					LogUtils.d("cur sign: " + curAppSign);
					if (null != curAppSign && null != appSignDecrypted) {
						if (curAppSign.equals(appSignDecrypted)) {
							isCorrect = true;
						}
					}
				}
				if (!isCorrect) {
					signatureError(inActivity);
					return;
				}
			}
			if (isCertificate) {
				LogUtils.i("EMMCertificate", "need certificate");
				// The certificate is read from the bundled assets unless isUpdateWidget is set, in
				// which case it is read from the same relative path under the app's files
				// directory.
				String cPath = "file:///android_asset/widget/wgtRes/clientCertificate.p12";
				if (isUpdateWidget) {
					cPath = inActivity.getFilesDir().getPath()
							+ "/widget/wgtRes/clientCertificate.p12";
				}
				AnalyticsHttpClient.setCertificate(isCertificate,
						EUtil.getCertificatePsw(inActivity, s_appId), cPath,
						inActivity);
			} else {
				AnalyticsHttpClient.setCertificate(isCertificate, null, null,
						null);
			}
			// Set only once, so later starts keep the first start time that getBaseMsg reports.
			if (m_appStartTime == null) {
				m_appStartTime = SystemTime.getNowTime();
			}
			// The first call creates and starts the thread. Later calls reuse it: they point it at
			// the new context, reset m_strategy to -1 and clear strategyStartReport so the
			// reporting strategy is decided again.
			if (analyticsThread == null) {
				AlterAnalyTime.getInstance().start();
				analyticsThread = new AnalyticsThread(inActivity, this, mam,
						s_rootWgt, isAutoReport);
				m_strategy = -1;
				analyticsThread.start();
			} else {
				analyticsThread.m_activity = inActivity;
				m_strategy = -1;
				analyticsThread.strategyStartReport = false;
				analyticsThread.setIsAutoReport(isAutoReport);
			}
			// Only EBrowserActivity hosts get the listener, which removes itself after event type
			// 3.
			if (inActivity instanceof EBrowserActivity) {
				EBrowserActivity mBrwActyInstance = (EBrowserActivity) inActivity;
				mBrwActyInstance.registerAppEventListener(eventListener);
			}
		}
	}

	/**
	 * Posts to the main looper because the dialog must be built on the UI thread. The dialog can't
	 * be cancelled, and its only button kills the process, so the app can't continue past a
	 * signature mismatch.
	 */
	private final void signatureError(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				AlertDialog.Builder dia = new AlertDialog.Builder(context);
				dia.setTitle("警告");
				dia.setMessage(EResources.display_app_sign_error_msg);
				dia.setCancelable(false);
				dia.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
				dia.create();
				dia.show();
			}
		});
	}

	/**
	 * The hex "appstatus" resource is decrypted with appId as key and split on commas into
	 * positional flags. If field 0 is "0", reporting is switched off and no other field is read.
	 * Otherwise fields 1–5 and 12 clear flags that default to true when they are "0", and fields
	 * 6–11 and 13 set flags when they are "1". No field resets a flag back, so values persist
	 * across calls. A string with fewer than 14 fields throws an index exception; the catch logs
	 * it, and flags already set keep their values.
	 */
	public static void checkAppStatus(Context inActivity, String appId) {
		try {
			String appstatus = ResoureFinder.getInstance().getString(
					inActivity, "appstatus");
			LogUtils.i(TAG, "appstatusStr: " + appstatus);
			byte[] appstatusToByte = HexConverter.HexStringToBinary(appstatus);
			String appstatusDecrypt = new String(PEncryption.os_decrypt(
					appstatusToByte, appstatusToByte.length, appId));
			LogUtils.d("appstatusDecrypt: " + appstatusDecrypt);
			String[] appstatuss = appstatusDecrypt.split(",");
			if (appstatuss == null || appstatuss.length == 0) {
				return;
			}
			if ("0".equals(appstatuss[0])) {
				startReport = false;
			} else {
				if ("0".equals(appstatuss[1])) {
					widgetStatus = false;
				}
				if ("0".equals(appstatuss[2])) {
					widgetUpdate = false;
				}
				if ("0".equals(appstatuss[3])) {
					widgetParam = false;
				}				
				if ("0".equals(appstatuss[4])) {
					widgetPush = false;
				}
				if ("0".equals(appstatuss[5])) {
					widgetAnalytics = false;
				}

				if ("1".equals(appstatuss[6])) {
					mam = true;
				}
				if ("1".equals(appstatuss[7])) {
					checkRoot = true;
				}
				if ("1".equals(appstatuss[8])) {
					LogUtils.i("EMMCertificate", "isCertificate: true");
					isCertificate = true;
				}
				if ("1".equals(appstatuss[9])) {
					isUpdateWidget = true;
				}
				if ("1".equals(appstatuss[10])) {
					mdmStatus = true;
				}
				if ("1".equals(appstatuss[11])) {
					mcmStatus = true;
				}
				if ("0".equals(appstatuss[12])) {
					LogUtils.i("EMMForce", "isForceConnected: false");
					isForceConnected = false;
				}
				if ("1".equals(appstatuss[13])) {
					isCheckAppSign = true;
				}
			}
		} catch (Exception e) {
			Log.w("EMMStatus", e.getMessage(), e);
		}
	}

	/**
	 * Asks the thread to finish and then interrupts it. Nulling the thread and mContext makes the
	 * next startWithAppKey create a fresh thread. AlterAnalyTime.finish runs even when no thread
	 * exists.
	 */
	public void clear() {
		if (analyticsThread != null) {
			try {
				analyticsThread.finish();
				analyticsThread.interrupt();
				analyticsThread = null;
				mContext = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		AlterAnalyTime.finish();
	}

	/**
	 * Sets the active time only if it is still zero, so the first call wins; setAppBecomeActive
	 * overwrites it every time.
	 */
	public void initAppOnlineTime() {
		if (startReport) {
			AlterAnalyTime.getInstance().fastAnalytics();
			if (m_appBecomeActiveTime == 0) {
				m_appBecomeActiveTime = System.currentTimeMillis();
			}
			Log.d(TAG,
					"initAppOnlineTime==" + m_appBecomeActiveTime);
		}

	}

	public void setAppBecomeActive() {
		if (startReport) {
			AlterAnalyTime.getInstance().fastAnalytics();
			m_appBecomeActiveTime = System.currentTimeMillis();
			Log.i(TAG, "setAppBecomeActive=="
					+ m_appBecomeActiveTime);
		}
	}

	/**
	 * Adds the whole seconds since the last active time to the running total. For example, active
	 * at 10,000 ms and background at 75,500 ms adds 65. The total is persisted as "appTotalTime"
	 * only when mContext is set, but the in-memory total grows either way.
	 */
	public void setAppBecomeBackground() {
		if (startReport) {
			AlterAnalyTime.getInstance().fastAnalytics();
			m_currentAppTime += (System.currentTimeMillis() - m_appBecomeActiveTime) / 1000;
			if (mContext != null) {
				SharedPreferences preferences = mContext.getSharedPreferences(
						"app", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("appTotalTime", m_currentAppTime);
				editor.commit();
				Log.i(TAG,
						"setAppBecomeBackground m_currentAppTime  =="
								+ m_currentAppTime);
			}
		}
	}

	/**
	 * Builds a five-field record: opener, name, timestamp, startType and windowType. An empty
	 * opener becomes "application" and an empty name falls back to the opener. For example, opener
	 * null and name "" give ["application", "application", now, ...]. The add is synchronized
	 * because the list is static and shared.
	 */
	public void setStartView(String opener, String name, int startType,
			int windowType) {
		if (startReport) {
			AlterAnalyTime.getInstance().fastAnalytics();
			String[] view = new String[5];
			view[0] = (!TextUtils.isEmpty(opener) ? opener : "application");
			view[1] = (!TextUtils.isEmpty(name) ? name : view[0]);
			view[2] = SystemTime.getNowTime();
			view[3] = String.valueOf(startType);
			view[4] = String.valueOf(windowType);
			LogUtils.d(TAG, "setStartView == " + opener + "=="
					+ name);
			synchronized (startViewList) {
				startViewList.add(view);
			}
		}

	}

	/**
	 * End views with an empty name are dropped. Each kept one is stored as [name, endType,
	 * timestamp] under the list's lock.
	 */
	public void setEndView(String name, int endType) {
		if (startReport) {
			if (!TextUtils.isEmpty(name)) {
				AlterAnalyTime.getInstance().fastAnalytics();
				String[] view = new String[3];
				view[0] = name;
				view[1] = String.valueOf(endType);
				view[2] = SystemTime.getNowTime();
				LogUtils.d(TAG, "setEndView == " + name);
				synchronized (endViewList) {
					endViewList.add(view);
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static void setEvent(String appId, String inEventID, Map inAttriDict) {
		if (startReport) {
			AlterAnalyTime.getInstance().fastAnalytics();
			ArrayList<String> m_showViewList = sShowViewListMap.get(appId);
			if (m_showViewList == null) {
				m_showViewList = new ArrayList<String>();
				sShowViewListMap.put(appId, m_showViewList);
			}

			synchronized (m_showViewList) {
				m_showViewList.add("2;" + inEventID + ";"
						+ SystemTime.getNowTime() + ";["
						+ AnalyticsUtility.getMapToString(inAttriDict) + "]");
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static void beginEvent(String appId, String inEventID, String inKey,
			Map inAttriDict) {
		if (startReport) {
			HashMap<String, Event> m_eventMap = sEventMap.get(appId);
			if (m_eventMap == null) {
				m_eventMap = new HashMap<String, Event>();
				sEventMap.put(appId, m_eventMap);
			}
			Event event = m_eventMap.get(inEventID + ";" + inKey);
			if (event == null) {
				event = new Event();
				m_eventMap.put(inEventID + ";" + inKey, event);
			}
			event.m_type = 3;
			event.m_beginTime = System.currentTimeMillis();
			event.m_clickNum += 1L;
			event.m_dict = AnalyticsUtility.getMapToString(inAttriDict);
		}
	}

	/**
	 * Does nothing unless a matching beginEvent ran for this app. Duration is whole seconds since
	 * the latest begin; for example, begin at 1,000 ms and end at 4,999 ms store 3. The per-app
	 * map is then published into AnalyticsThread.sEventMap under appId.
	 */
	public static void endEvent(String appId, String inEventID, String inKey) {
		if (startReport) {
			AlterAnalyTime.getInstance().fastAnalytics();
			HashMap<String, Event> m_eventMap = sEventMap.get(appId);
			if (m_eventMap != null) {
				Event event = m_eventMap.get(inEventID + ";" + inKey);
				if (event != null) {
					synchronized (m_eventMap) {
						event.m_totalTime = ((System.currentTimeMillis() - event.m_beginTime) / 1000L);
						m_eventMap.put(inEventID + ";" + inKey, event);
						AnalyticsThread.sEventMap.put(appId, m_eventMap);
					}
				}
			}
		}
	}

	/**
	 * Stores the flag both in memory and in the "app" preferences. It dereferences the static
	 * mContext, so startWithAppKey must have run first.
	 */
	public static void setErrorReport(boolean isTrue) {
		if (startReport) {
			isErrorReport = isTrue;
			SharedPreferences preferences = mContext.getSharedPreferences(
					"app", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("errorReport", isTrue);
			editor.commit();
		}
	}

	/**
	 * Dumps AndroidRuntime error lines from logcat for this package and returns a type-5 crash
	 * record. It returns null when error reporting is off. It returns "" when no qualifying crash
	 * is found or when anything throws, because the catch is empty. Afterwards "logcat -c" clears
	 * the log so the same crash is not reported by the next call.
	 */
	public String getError() {
		if (getErrorReportStatus()) {
			String result = "";
			try {
				String pkgName = mContext.getPackageName();
				String parsedStr = "", errorTime = null, str;
				boolean hasException = false, namesPackage = false;

				ArrayList<String> params = new ArrayList<String>();
				params.add("logcat");
				params.add("-d");
				params.add("-v");
				params.add("time");
				params.add("-s");
				params.add("AndroidRuntime:E");
				params.add("-p");
				params.add(pkgName);
				Process proc = Runtime.getRuntime().exec(
						params.toArray(new String[params.size()]));
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(proc.getInputStream()), 1024);
				Time now = new Time();
				now.setToNow();
				String line = reader.readLine();
				while (line != null) {
					// Keeps a line only when the marker is absent or at position 0.
					if (line.indexOf("------- beginning") <= 0) {
						// With "-v time", lines look like "MM-DD HH:MM:SS.mmm E/AndroidRuntime(
						// pid): msg". The first such line sets errorTime to the current year, a
						// dash, and the text before the first '.'. Each such line is then cut to
						// the text after the first ")" plus one character.
						if (line.indexOf("):") > 0) {
							int index = line.indexOf(")");
							if (errorTime == null) {
								int dot = line.substring(0, index).indexOf(".");
								errorTime = now.year + "-"
										+ line.substring(0, dot);
							}
							line = line.substring(index + 2);
						}
						if (line.indexOf("thread attach failed") < 0) {
							parsedStr = parsedStr + line + '\n';
						}
						if (!hasException) {
							str = line.toLowerCase();
							if (str.indexOf("exception") >= 0)
								hasException = true;
						}
						if (!namesPackage && line.indexOf(pkgName) >= 0)
							namesPackage = true;
					}
					line = reader.readLine();
				}
				proc.waitFor();
				proc.destroy();
				// Reports only when the text is non-empty, contains "exception" in any case, and
				// mentions the package name. This filters out runtime errors unrelated to this
				// app.
				if (parsedStr.length() > 0 && hasException && namesPackage) {
					PackageManager pm = mContext.getPackageManager();
					try {
						PackageInfo pinfo = pm.getPackageInfo(
								mContext.getPackageName(),
								PackageManager.GET_CONFIGURATIONS);
						// Record layout: 5;time;versionName;model;Android release;{collected
						// lines}.
						result = "5;" + errorTime + ";" + pinfo.versionName
								+ ";" + Build.MODEL + ";" + "Android "
								+ Build.VERSION.RELEASE + ";" + "{" + parsedStr
								+ "}";
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				proc = Runtime.getRuntime().exec("logcat -c");
				proc.waitFor();
				proc.destroy();
			} catch (Exception e) {
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * A stored "errorReport" preference overrides the in-memory default; without a context,
	 * reporting counts as off.
	 */
	public boolean getErrorReportStatus() {
		if (mContext != null) {
			SharedPreferences preferences = mContext.getSharedPreferences(
					"app", Context.MODE_PRIVATE);
			return preferences.getBoolean("errorReport", isErrorReport);
		} else {
			return false;
		}
	}

	/**
	 * Builds a type-4 record with these fields: appId, app name/version, channel, device model,
	 * OS, device id, resolution, operator, network, first start time, MD5 of appId and appKey,
	 * stored total foreground seconds, MAC and serial. It returns null before mContext is set and
	 * also relies on s_rootWgt from startWithAppKey.
	 */
	public String getBaseMsg() {
		if (mContext == null) {
			return null;
		}
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		SharedPreferences preferences = mContext.getSharedPreferences(
				"app", Context.MODE_PRIVATE);
		return "4;" + s_appId + ";"
				+ EMMUtility.getAppNameVer(mContext, "app", s_rootWgt.m_ver)
				+ ";" + s_rootWgt.m_channelCode + ";" + Build.MODEL + ";"
				+ "Android " + Build.VERSION.RELEASE + ";"
				+ telephonyManager.getDeviceId() + ";"
				+ DeviceInfo.getDeviceResolution(mContext) + ";"
				+ DeviceInfo.getMobileOperatorName(mContext) + ";"
				+ NetworkUtils.getNetName(mContext) + ";" + m_appStartTime
				+ ";" + EMMUtility.getAppIdAppKeyMD5(s_appId, s_appKey) + ";"
				+ preferences.getLong("appTotalTime", 0) + ";"
				+ DeviceInfo.getMacAddress(mContext) + ";"
				+ DeviceInfo.getSerialNumber();
	}

	/**
	 * Builds the same kind of type-4 record from the given widget data and context, using the
	 * current time instead of the start time. It appends the device token, manufacturer, report
	 * address and app identifier. Preferences and the app identifier are read through the static
	 * mContext, so startWithAppKey must have set it.
	 */
	public static String getStartAuthorizeMsgEx(Context ctx, WWidgetData data) {
		TelephonyManager telephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		SharedPreferences preferences = mContext.getSharedPreferences(
				"app", Context.MODE_PRIVATE);
		StringBuilder reportData = new StringBuilder();
		reportData.append(4).append(";").append(data.m_appId).append(";")
				.append(data.m_widgetName).append(";").append(data.m_ver)
				.append(";").append(data.m_channelCode).append(";")
				.append(Build.MODEL).append(";").append("Android ")
				.append(Build.VERSION.RELEASE).append(";")
				.append(telephonyManager.getDeviceId()).append(";")
				.append(DeviceInfo.getDeviceResolution(ctx)).append(";")
				.append(DeviceInfo.getMobileOperatorName(ctx)).append(";")
				.append(NetworkUtils.getNetName(ctx)).append(";")
				.append(SystemTime.getNowTime()).append(";")
				.append(EMMUtility.getAppIdAppKeyMD5(data.m_appId, data.m_appkey))
				.append(";")
				.append(preferences.getLong("appTotalTime", 0)).append(";")
				.append(DeviceInfo.getMacAddress(ctx)).append(";")
				.append(DeviceInfo.getSerialNumber()).append(";")
				.append(EMMUtility.getDeviceToken(ctx, "app")).append(";")
				.append(EMMUtility.getManufacturerName()).append(";")
				.append(AnalyticsUtility.getReportAddress(ctx, data.m_appId))
				.append(";")
				.append(SignatureUtils.getCurrentAppIdentifier(mContext));

		return reportData.toString();
	}

	/**
	 * The single background reporter; it is null until the first startWithAppKey and reset by
	 * clear.
	 */
	public static AnalyticsThread analyticsThread = null;
	/**
	 * Context from the latest startWithAppKey, used by the static methods; clear sets it to null.
	 */
	public static Context mContext;
	public int m_status = -1;
	private static final String TAG = "EMMAnalysis";
	private static boolean isErrorReport = true;
	/**
	 * Event records from setEvent, one list per appId.
	 */
	public static HashMap<String, ArrayList<String>> sShowViewListMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Duration events per appId, keyed by "eventId;key".
	 */
	public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();
	private String m_appStartTime;
	private long m_appBecomeActiveTime;
	private long m_currentAppTime;
	/**
	 * Each entry is a five-element array from setStartView; writers synchronize on the list
	 * itself.
	 */
	public static List<String[]> startViewList = new ArrayList<String[]>();
	public static List<String[]> endViewList = new ArrayList<String[]>();
	public static String s_appId;
	public static String s_appKey;
	/**
	 * Master switch read by every recorder; checkAppStatus clears it when status field 0 is "0".
	 */
	public static boolean startReport = true;
	public static boolean widgetStatus = true;
	public static boolean widgetPush = true;
	public static boolean widgetParam = true;
	public static boolean widgetUpdate = true;
	public static boolean widgetAnalytics = true;
	/**
	 * Reset to -1 on every startWithAppKey.
	 */
	public int m_strategy;
	public static boolean mam = true;
	public static boolean checkRoot = false;
	public static boolean isCertificate = false;
	public static boolean isUpdateWidget = false;
	public static boolean mdmStatus = false;
	public static boolean mcmStatus = false;
	public static boolean isForceConnected = true;
	public static boolean isCheckAppSign = false;
	private EUExEMM mEMM;
	public String certificatePsw = null;
	public static WWidgetData s_rootWgt;
	/**
	 * Returns false for every event type; it unregisters itself only when type 3 arrives while a
	 * thread exists.
	 */
	EUExEventListener eventListener = new EUExEventListener() {
		@Override
		public boolean onEvent(int type) {
			// on app event type 3, show the progress dialog and stop listening
			if (3 == type) {
				if (analyticsThread != null) {
					analyticsThread.initProgressDialog();
					if (mContext instanceof EBrowserActivity) {
						EBrowserActivity mBrwActyInstance = (EBrowserActivity) mContext;
						mBrwActyInstance.unRegisterAppEventListener(eventListener);
					}
				}
			}
			return false;
		}
	};
}
