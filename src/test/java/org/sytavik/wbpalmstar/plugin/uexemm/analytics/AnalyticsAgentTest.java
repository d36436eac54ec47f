/*
 * Tests the analytics agent end to end under Robolectric. Each test builds a host activity and a
 * local ReportServer, starts the agent, and checks one of these: the POST bodies the server
 * received, the agent's static flags, dialogs on the main looper, or shared preferences. The agent
 * keeps its state in static fields, so a static block records each non-final static field's
 * starting value, and tearDown restores these values after stopping the threads and the server.
 * Resource qualifiers pick the settings per test, and crashes are read from the file named by
 * LOGCAT_FILE.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

import emmserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAgentTest {
	private static final String APP_ID = "emm-demo";
	private static final String CERTIFICATE = "src/test/assets/widget/wgtRes/clientCertificate.p12";
	/**
	 * A crash line without its package; tests append a package name so the line does or doesn't
	 * match the app.
	 */
	private static final String CRASH = "E/AndroidRuntime( 42): java.lang.IllegalStateException at ";
	/**
	 * Starting values of AnalyticsAgent's mutable static fields, captured once when the class
	 * loads.
	 */
	private static final Map<Field, Object> s_defaults = new HashMap<Field, Object>();
	private ReportServer m_server;
	private EBrowserActivity m_activity;
	private WWidgetData m_data = new WWidgetData();
	private AnalyticsAgent m_agent = AnalyticsAgent.getInstance();

	static {
		for (Field field : AnalyticsAgent.class.getDeclaredFields()) {
			// Final fields are skipped, since reflection can't set them back.
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				try {
					s_defaults.put(field, field.get(null));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		m_activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		m_server = new ReportServer(m_activity);
		m_data.m_appId = APP_ID;
		m_data.m_ver = "1.0";
		m_data.m_channelCode = "ch";
		m_data.m_widgetName = "demo";
		// Empties the log, so a crash written by an earlier test is not reported.
		writeLog("");
	}

	/**
	 * Stops both threads and puts the agent's static state back to its defaults.
	 */
	@After
	public void tearDown() throws Exception {
		// Read before clear, so the join still has the thread even if clear resets the field.
		Thread thread = AnalyticsAgent.analyticsThread;
		m_agent.clear();
		if (thread != null) {
			thread.join(15000);
		}
		m_server.stop();
		for (Map.Entry<Field, Object> entry : s_defaults.entrySet()) {
			// Collection and map defaults are the same live objects the agent filled, so they are
			// emptied before being put back.
			if (entry.getValue() instanceof Collection) {
				((Collection<?>) entry.getValue()).clear();
			} else if (entry.getValue() instanceof Map) {
				((Map<?, ?>) entry.getValue()).clear();
			}
			entry.getKey().set(null, entry.getValue());
		}
		// This map is declared on AnalyticsThread, outside the agent fields restored above.
		AnalyticsThread.sEventMap.clear();
	}

	private void start(boolean isAutoReport) {
		m_agent.startWithAppKey("key", m_data, m_activity, isAutoReport);
	}

	private void startAndWaitForStartReport(boolean isAutoReport) throws Exception {
		start(isAutoReport);
		// Waiting for the thread to block after the 4;appId line arrives means its first pass,
		// including any record send, is over.
		assertNotNull(m_server.waitFor("\n4;" + APP_ID));
		waitForReportThread();
	}

	/**
	 * Waits until the report thread has done its pass and waits for the next wake.
	 */
	private static void waitForReportThread() throws Exception {
		// Polls every 50 ms for up to 15 seconds; WAITING means the thread sits in wait() between
		// passes.
		for (int i = 0; i < 300 && AnalyticsAgent.analyticsThread.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(50);
		}
	}

	private static void writeLog(String text) throws Exception {
		FileWriter log = new FileWriter(System.getenv("LOGCAT_FILE"));
		log.write(text);
		log.close();
	}

	/**
	 * getError over a log of that line, which must be empty when it returns.
	 */
	private String errorFor(String line) throws Exception {
		writeLog("12-16 10:00:00.000 " + line + "\n");
		String error = m_agent.getError();
		// getError must empty the log, so each crash is reported once.
		assertEquals(0, new File(System.getenv("LOGCAT_FILE")).length());
		return error;
	}

	/**
	 * Moves the agent's active time back, as if the app had been active that long.
	 */
	private void shiftActiveTime(long ms) throws Exception {
		Field field = AnalyticsAgent.class.getDeclaredField("m_appBecomeActiveTime");
		field.setAccessible(true);
		// Subtracting from the stored start makes the next background call count that many extra
		// milliseconds without sleeping.
		field.setLong(m_agent, field.getLong(m_agent) - ms);
	}

	@Test
	public void finishWidgetFinishesTheHostActivityWithTheResult() {
		new EUExEMM(m_activity);
		// The agent must reach the EUExEMM registered by its constructor, which finishes the
		// activity with RESULT_OK and both extras.
		m_agent.finishWidget("done", APP_ID);
		assertTrue(m_activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(m_activity).getResultCode());
		assertEquals("done", shadowOf(m_activity).getResultIntent().getStringExtra("resultInfo"));
		assertEquals(APP_ID, shadowOf(m_activity).getResultIntent().getStringExtra("appId"));
	}

	@Test
	public void repeatStartRepointsTheThreadAndSendsANewStartReport() throws Exception {
		startAndWaitForStartReport(true);
		AnalyticsThread thread = AnalyticsAgent.analyticsThread;
		m_server.m_posts.clear();
		m_activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		// A second start with a new activity must reuse the running thread and repoint its
		// context, then send the start report again after setAppBecomeActive.
		start(true);
		m_agent.setAppBecomeActive();
		assertNotNull(m_server.waitFor("\n4;" + APP_ID + ";demo;1.0;ch;"));
		assertSame(thread, AnalyticsAgent.analyticsThread);
		assertSame(m_activity, thread.m_activity);
	}

	@Test
	@Config(qualifiers = "de")
	public void settingsMoveEachFlagOnlyWithTheirOwnAppId() {
		// Under the de settings a foreign app id must leave widgetStatus true and isCertificate
		// false.
		AnalyticsAgent.checkAppStatus(m_activity, "another-app");
		assertTrue(AnalyticsAgent.widgetStatus);
		assertFalse(AnalyticsAgent.isCertificate);
		// With the matching id, each flag takes the value asserted below.
		AnalyticsAgent.checkAppStatus(m_activity, APP_ID);
		assertTrue(AnalyticsAgent.startReport);
		assertFalse(AnalyticsAgent.widgetStatus || AnalyticsAgent.widgetUpdate
				|| AnalyticsAgent.widgetParam || AnalyticsAgent.widgetPush
				|| AnalyticsAgent.widgetAnalytics || AnalyticsAgent.isForceConnected
				|| AnalyticsAgent.isCheckAppSign);
		assertTrue(AnalyticsAgent.mam && AnalyticsAgent.checkRoot && AnalyticsAgent.isCertificate
				&& AnalyticsAgent.isUpdateWidget && AnalyticsAgent.mdmStatus
				&& AnalyticsAgent.mcmStatus);
	}

	@Test
	@Config(qualifiers = "nl")
	public void field0OffStartsNothing() {
		// Under the nl settings start does nothing: startReport stays false and no report thread
		// is made.
		start(true);
		assertFalse(AnalyticsAgent.startReport);
		assertNull(AnalyticsAgent.analyticsThread);
	}

	/**
	 * When the signature check fails, start must show an alert and create no report thread.
	 */
	private void assertSignatureBlocksStart() {
		start(true);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertNull(AnalyticsAgent.analyticsThread);
	}

	@Test
	@Config(qualifiers = "fr")
	public void missingAppSignBlocksStart() {
		assertSignatureBlocksStart();
	}

	@Test
	@Config(qualifiers = "fr-rCA")
	public void wrongAppSignBlocksStart() {
		assertSignatureBlocksStart();
	}

	/**
	 * Starts, then posts over https to a server that asks for a client certificate, and returns
	 * the name the client presented, null where the post failed.
	 */
	private String startAndPresentCertificate() throws Exception {
		// These trust store properties let the default HTTPS stack accept the test server, whose
		// certificate is in the same PKCS12 file.
		System.setProperty("javax.net.ssl.trustStore", CERTIFICATE);
		System.setProperty("javax.net.ssl.trustStorePassword", "emm-cert-pass");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		start(true);
		char[] psw = "emm-cert-pass".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(CERTIFICATE), psw);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, psw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Requiring client auth makes the handshake fail unless the post presents the key store's
		// certificate.
		server.setNeedClientAuth(true);
		final String[] presented = new String[1];
		Thread thread = new Thread() {
			@Override
			public void run() {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads the request headers up to the blank line, then the single body byte
					// posted below.
					while (!in.readLine().isEmpty()) {
					}
					in.read();
					presented[0] = ((X509Certificate) socket.getSession().getPeerCertificates()[0])
							.getSubjectX500Principal().getName();
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (Exception e) {
				}
			}
		};
		thread.start();
		boolean sent = AnalyticsHttpClient.post("https://127.0.0.1:" + server.getLocalPort(), "x");
		thread.join(15000);
		server.close();
		// A failed post returns null, so a missing certificate never reads as a name.
		return sent ? presented[0] : null;
	}

	@Test
	@Config(qualifiers = "es")
	public void certificateFromTheAssetsIsPresented() throws Exception {
		assertEquals("CN=emm-client", startAndPresentCertificate());
	}

	@Test
	@Config(qualifiers = "de")
	public void certificateFromTheFilesIsPresentedWhenTheWidgetIsUpdated() throws Exception {
		// Before the file is copied into the app's files, the post is expected to fail.
		assertNull(startAndPresentCertificate());
		File file = new File(m_activity.getFilesDir(), "widget/wgtRes/clientCertificate.p12");
		file.getParentFile().mkdirs();
		Files.copy(new File(CERTIFICATE).toPath(), file.toPath());
		assertEquals("CN=emm-client", startAndPresentCertificate());
	}

	@Test
	public void clearEndsTheReportThreadAndTheTimer() throws Exception {
		start(true);
		AnalyticsThread thread = AnalyticsAgent.analyticsThread;
		AlterAnalyTime timer = AlterAnalyTime.getInstance();
		m_agent.clear();
		thread.join(15000);
		// clear must stop both threads; the join timeouts keep a hang from blocking the suite.
		timer.join(5000);
		assertFalse(thread.isAlive() || timer.isAlive());
	}

	@Test
	public void onlineTimeAddsWholeSeconds() throws Exception {
		start(true);
		m_agent.initAppOnlineTime();
		// The app is active for 2.6 s and then 1.6 s. Each stretch adds whole seconds, 2 plus 1,
		// so 3 is stored, not the 4 that 4.2 s would give.
		shiftActiveTime(2600);
		m_agent.setAppBecomeBackground();
		m_agent.setAppBecomeActive();
		shiftActiveTime(1600);
		m_agent.setAppBecomeBackground();
		assertEquals(3, m_activity.getSharedPreferences("app", 0).getLong("appTotalTime", 0));
	}

	@Test
	public void viewsAreReportedAndAnEndWithoutNameIsDropped() throws Exception {
		start(true);
		// A start view with a null parent is reported with application as its parent. An end view
		// with an empty name is dropped, so no line starts with 1;;.
		m_agent.setStartView(null, "main", 0, 1);
		m_agent.setEndView("", 2);
		m_agent.setEndView("main", 3);
		String post = m_server.waitFor("\n1;main;3;");
		assertTrue(post.contains("\n1;application;main;"));
		assertFalse(post.contains("\n1;;"));
	}

	@Test
	public void eventsAreReported() throws Exception {
		start(true);
		AnalyticsAgent.setEvent(APP_ID, "buy", Collections.singletonMap("item", "book"));
		// Plain events arrive as 2;name;… lines with the attributes as key:value in brackets.
		assertTrue(m_server.waitFor("\n2;buy;").contains(";[item:book]\n"));
	}

	@Test
	public void timedEventsReportWholeSecondsAndAnEndWithoutBeginDoesNothing() throws Exception {
		start(true);
		// An end without a begin must not create an entry.
		AnalyticsAgent.endEvent(APP_ID, "play", "lvl");
		assertTrue(AnalyticsThread.sEventMap.isEmpty());
		AnalyticsAgent.beginEvent(APP_ID, "play", "lvl", Collections.singletonMap("a", "b"));
		// Backdating the begin by 3.5 s gives 3 whole seconds; the key joins name and label as
		// play;lvl.
		AnalyticsAgent.sEventMap.get(APP_ID).get("play;lvl").m_beginTime -= 3500;
		AnalyticsAgent.endEvent(APP_ID, "play", "lvl");
		assertNotNull(m_server.waitFor("\n3;play;lvl;1;3;[a:b]\n"));
	}

	@Test
	public void errorReportSwitchIsSaved() {
		start(true);
		// Error reports are on by default; switching them off makes getError return null.
		assertTrue(m_agent.getErrorReportStatus());
		AnalyticsAgent.setErrorReport(false);
		assertFalse(m_agent.getErrorReportStatus());
		assertNull(m_agent.getError());
	}

	@Test
	public void crashInTheLogIsReported() throws Exception {
		writeLog("12-16 10:00:00.000 " + CRASH + m_activity.getPackageName() + "\n");
		start(true);
		// The crash record carries the log line's time, preceded by a dash, as -12-16 10:00:00.
		assertTrue(m_server.waitFor("\n5;").contains("-12-16 10:00:00;"));
	}

	@Test
	public void getErrorTakesOnlyAnExceptionOfThePackageAndClearsTheLog() throws Exception {
		// getError needs the agent's context, which is set directly here because the agent is not
		// started.
		AnalyticsAgent.mContext = m_activity;
		String pkg = m_activity.getPackageName();
		// Other packages and lines without an exception give an empty string; a matching crash
		// gives a 5; record.
		assertEquals("", errorFor(CRASH + "other.App"));
		assertEquals("", errorFor("E/AndroidRuntime( 42): shutting down " + pkg));
		assertTrue(errorFor(CRASH + pkg).startsWith("5;"));
	}

	@Test
	public void baseMessageIsTheStartReportWithoutMam() throws Exception {
		// With mam off the thread posts getBaseMsg, which has app where the authorize message has
		// the widget name.
		AnalyticsAgent.mam = false;
		start(true);
		String post = m_server.waitFor("\n4;" + APP_ID + ";app;1.0;ch;");
		assertTrue(post.contains(";f8c9a05d89f8e9051f65bba592e2838b;0;"));
	}

	@Test
	public void authorizeMessageNamesTheWidgetAndTheReportAddress() {
		start(true);
		String message = AnalyticsAgent.getStartAuthorizeMsgEx(m_activity, m_data);
		assertTrue(message.startsWith("4;" + APP_ID + ";demo;1.0;ch;"));
		assertTrue(message.contains(";http://127.0.0.1:18080/report/" + APP_ID + ";"));
	}

	@Test
	public void appEvent3ShowsTheProgressDialogUntilTheStartReportIsSent() throws Exception {
		// Status 500 keeps the start report from succeeding, so the dialog raised by app event 3
		// stays up.
		m_server.m_status = 500;
		start(true);
		m_activity.onAppEvent(3);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		m_server.m_status = 200;
		m_server.m_posts.clear();
		// Once the server accepts the start report the dialog is dismissed; after the flag is
		// reset, a later event 3 must raise no new dialog.
		m_agent.setAppBecomeActive();
		assertNotNull(m_server.waitFor("\n4;"));
		waitForReportThread();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		AnalyticsAgent.analyticsThread.strategyStartReport = false;
		m_activity.onAppEvent(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusedRecordsStayForTheNextTry() throws Exception {
		startAndWaitForStartReport(true);
		// A 500 on the records post must keep them: the same 2;buy; line reaches the server again
		// once it answers 200, and the show list is then empty.
		m_server.m_status = 500;
		AnalyticsAgent.setEvent(APP_ID, "buy", null);
		assertNotNull(m_server.waitFor("\n2;buy;"));
		m_server.m_posts.clear();
		m_server.m_status = 200;
		m_agent.setAppBecomeActive();
		assertNotNull(m_server.waitFor("\n2;buy;"));
		waitForReportThread();
		assertTrue(AnalyticsAgent.sShowViewListMap.get(APP_ID).isEmpty());
	}

	@Test
	public void withoutAutoReportRecordsWaitForTheNextStart() throws Exception {
		startAndWaitForStartReport(false);
		AnalyticsAgent.setEvent(APP_ID, "buy", null);
		// Five seconds exceed the timer's 3-second shortest delay, so no post here means the
		// records were held back.
		Thread.sleep(5000);
		assertFalse(m_server.m_posts.toString().contains("\n2;buy;"));
		// A new start followed by setAppBecomeActive sends the held record.
		start(false);
		m_agent.setAppBecomeActive();
		assertNotNull(m_server.waitFor("\n2;buy;"));
	}
}
