/*
 * Drives MainActivity and its Earner fragment under Robolectric against an in-memory
 * FaucetBackend, checking sign-up, sign-in, balance, claim timer, claim, rating and notification.
 * Before each test a backend starts, and the app's HTTPS requests are routed to it through the
 * https.proxyHost and https.proxyPort properties, with its certificate trusted. reachBackend swaps
 * the port so that requests fail. Tests seed state through files in the app's files directory and
 * read results back from those files and from views, idling the main looper after each start and
 * click so that queued work finishes before asserting.
 */
package uk.co.elvinia.freebits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.FaucetBackend;

@RunWith(RobolectricTestRunner.class)
public class EarnerTest {
	private FaucetBackend backend;
	/**
	 * Replaced by each start(), so assertions always read the latest activity.
	 */
	private MainActivity activity;

	@Before
	public void startBackend() throws Exception {
		backend = new FaucetBackend();
		// With the JVM's HTTPS proxy on loopback, the app's backend requests go to the
		// FaucetBackend proxy, whose port reachBackend sets.
		System.setProperty("https.proxyHost", "127.0.0.1");
		// Makes new HttpsURLConnections trust the backend's own certificate, which is issued for
		// the backend's host name.
		HttpsURLConnection.setDefaultSSLSocketFactory(FaucetBackend.tls().getSocketFactory());
		reachBackend(true);
		// each AsyncTask runs at once, so that idling the main looper finishes a whole job
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopBackend() throws Exception {
		// Closes the proxy and server so each test's ports are freed before the next backend
		// starts.
		backend.stop();
	}

	@Test
	public void startShowsEarnerWithSignUpDialog() {
		start();
		assertTrue(activity.findViewById(R.id.satoshi_value).isShown());
		assertTrue(ShadowDialog.getLatestDialog() instanceof Earner.CustomTopicDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signUpNeedsMatchingPasswordsThenSavesUidAndShowsBalance() throws Exception {
		start();
		Dialog signUp = ShadowDialog.getLatestDialog();
		type(signUp, R.id.topic_subject, "alice");
		type(signUp, R.id.topic_main, "secret");
		type(signUp, R.id.repeat_password, "other");
		click(signUp.findViewById(R.id.poster));
		assertEquals("PASSWORDS DONT MATCH", error(signUp));
		assertFalse(file("uid.txt").exists());

		type(signUp, R.id.repeat_password, "secret");
		reachBackend(false);
		click(signUp.findViewById(R.id.poster));
		assertTrue(signUp.isShowing());
		assertEquals("SIGN UP FAILED", error(signUp));
		assertFalse(file("uid.txt").exists());

		reachBackend(true);
		click(signUp.findViewById(R.id.poster));
		// The saved uid must be one the backend knows, since balance unboxes a null for an unknown
		// uid and throws.
		assertEquals(0, backend.balance(read("uid.txt")));
		assertEquals("000000000", text(R.id.satoshi_value));
	}

	@Test
	public void signInSavesNothingOnWrongPasswordThenSavesUidAndVersion() throws Exception {
		// The backend keys accounts by the encrypted name, so the test encrypts it as the app
		// sends it.
		backend.signUp(AESencrypt.encrypt("bob"), "secret");
		start();
		// Cancelling sign-up brings up the sign-in dialog.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_post));
		Dialog signIn = ShadowDialog.getLatestDialog();
		assertTrue(signIn instanceof Earner.LoginDialog);
		type(signIn, R.id.topic_subject, "bob");
		type(signIn, R.id.topic_main, "wrong");
		click(signIn.findViewById(R.id.poster));
		assertFalse(file("uid.txt").exists());
		assertTrue(signIn.isShowing());
		assertEquals("SIGN IN FAILED", error(signIn));

		type(signIn, R.id.topic_main, "secret");
		click(signIn.findViewById(R.id.poster));
		assertEquals(0, backend.balance(read("uid.txt")));
		assertEquals(FaucetBackend.VERSION, read("version.txt"));
		assertEquals("000000000", text(R.id.satoshi_value));
	}

	@Test
	public void balanceShowsAndTimerCountsDownWithinThirtyMinutesOfLastClaim() throws Exception {
		// With the last claim 10 minutes ago and a 30-minute wait, the timer shows 20:00, or 19:59
		// if a second ticks before reading.
		signedIn(10);
		start();
		assertEquals("000000000", text(R.id.satoshi_value));
		assertTrue(text(R.id.textView1).matches("20:00|19:59"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(text(R.id.textView1).matches("19:00|18:59"));
		assertFalse(activity.findViewById(R.id.collector).isShown());

		// a uid that the backend doesn't know gets neither a balance nor a timer
		Files.writeString(file("uid.txt").toPath(), "0");
		// Uid 0 is never issued, as uids count from 1, so the balance request answers without
		// success.
		start();
		assertEquals("", text(R.id.textView1));
		assertFalse(activity.findViewById(R.id.collector).isShown());
	}

	@Test
	public void claimImageAnimatesFiveSecondsAfterStartWhenThirtyMinutesHavePassed() throws Exception {
		// 40 minutes since the last claim is past the 30-minute wait, so a loading view shows
		// first and the claim image replaces it after five seconds.
		signedIn(40);
		start();
		assertTrue(activity.findViewById(R.id.loading).isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ImageView collector = (ImageView) activity.findViewById(R.id.collector);
		assertTrue(collector.isShown());
		assertFalse(activity.findViewById(R.id.loading).isShown());
		assertTrue(((AnimationDrawable) collector.getDrawable()).isRunning());
	}

	@Test
	public void claimSendsNothingOfflineThenAddsFiveHundredSatoshisAndRestartsTimer() throws Exception {
		// Offline, a click only toasts; with the backend down the image stays and the timer stays
		// empty; once reachable, 500 satoshis are added, padded to nine digits as 000000500, and
		// the timer restarts at 30:00.
		String uid = signedIn(40);
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network is what ConnectionDetector reads as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(activity.findViewById(R.id.collector));
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertEquals(0, backend.balance(uid));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Port 1 is closed, so the request fails and JSONParser2 hands back an empty object.
		reachBackend(false);
		click(activity.findViewById(R.id.collector));
		assertTrue(activity.findViewById(R.id.collector).isShown());
		assertEquals("", text(R.id.textView1));

		reachBackend(true);
		click(activity.findViewById(R.id.collector));
		assertEquals("Claimed 500 Satoshis", ShadowToast.getTextOfLatestToast());
		assertEquals(500, backend.balance(uid));
		assertEquals("000000500", text(R.id.satoshi_value));
		assertEquals("000000500", read("toks.txt"));
		assertEquals("30:00", text(R.id.textView1));
	}

	@Test
	public void rateOpensTheAppsMarketPage() {
		// Rating fires a VIEW intent for the app's market page.
		start();
		click(activity.findViewById(R.id.rate_us));
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=uk.co.elvinia.freebits", rate.getDataString());
	}

	@Test
	public void notificationOpensMainActivityWhenCountdownEnds() throws Exception {
		// 29 minutes since the claim leaves one minute on the countdown, so one minute of looper
		// time ends it and posts the notification.
		signedIn(29);
		start();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("Claim your Bitcoin", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(activity.findViewById(R.id.collector).isShown());

		// and when the user has left the app before the next countdown ends
		manager.cancelAll();
		// A second activity is created and destroyed, as when the user leaves; after the next
		// 30-minute countdown exactly one notification is posted.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		assertEquals(1, shadowOf(manager).size());
	}

	// An account at the backend whose uid.txt is saved and whose last claim was the given minutes ago.
	private String signedIn(long minutesSinceClaim) throws Exception {
		String uid = backend.signUp(AESencrypt.encrypt("carol"), "secret");
		Files.writeString(file("uid.txt").toPath(), uid);
		// Claim times are Unix seconds, so 40 minutes ago is the current seconds minus 2400.
		long lastClaim = System.currentTimeMillis() / 1000 - minutesSinceClaim * 60;
		// tms.txt holds the claim time encrypted, in the form the app reads.
		Files.writeString(file("tms.txt").toPath(), AESencrypt.encrypt(Long.toString(lastClaim)));
		return uid;
	}

	// Points the app's addresses at the backend, or at a closed port, as when the backend can't be reached.
	private void reachBackend(boolean reachable) {
		System.setProperty("https.proxyPort", reachable ? Integer.toString(backend.port()) : "1");
	}

	private void start() {
		// setup() takes the activity through its lifecycle to resumed; idling then runs queued
		// main-looper work, and with the inline executor that includes whole AsyncTasks.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(View view) {
		// Idling after the click lets the click's request and UI updates finish before assertions.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private String error(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.error_message)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private File file(String name) {
		// The app's files directory, where the tests write uid.txt and tms.txt and read uid.txt,
		// version.txt and toks.txt.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	private String read(String name) throws Exception {
		// Reads the whole file as UTF-8 with no trimming, so assertions compare exact content.
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}
}
