/*
 * Drives the installer screen and AsyncDownloadOperation end to end under Robolectric. A local
 * server answers only the full game data URL and sends 100000 patterned bytes in 8 KiB chunks. It
 * holds everything after the first chunk until sendRest is counted down, so tests can pause,
 * cancel or finish mid-download, and status and sendLength switch it to a 404 or to a response
 * without a length. Download events reach the activity through the main looper, so each test pumps
 * that looper until a screen text, a log line or finishing shows the step happened.
 */
package eu.zenlavio.ttrucks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrador.downloader.AsyncDownloadOperation;
import com.talrador.installer.InstallerBaseActivity;
import com.talrador.unityLauncher.UnityLauncherActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The installer as the manifest launches it. Its download URL is the app's own: the JVM's proxy
 * setting points it at a server on 127.0.0.1 that the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest
{
	/**
	 * The server matches this in full, since a request sent through the proxy carries the absolute
	 * URL.
	 */
	private static final String GAME_DATA_URL = "http://downloads.example/gamedata/PocketTrucks10200_gameData.apk";

	private final byte[] gameData = new byte[100000];
	/**
	 * Counts every request, so tests can show that no download, or no second download, took place.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/** The server sends the first 8 KiB, then waits for this before the rest */
	private final CountDownLatch sendRest = new CountDownLatch(1);
	/**
	 * Volatile because the server thread reads what the test thread sets.
	 */
	private volatile int status = 200;
	private volatile boolean sendLength = true;
	private HttpServer server;

	@Before
	public void startServer() throws Exception
	{
		// A pattern rather than zeros, so a file with misplaced or missing bytes fails the array
		// compare.
		for (int i = 0; i < gameData.length; i++) gameData[i] = (byte) (i * 31);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Any other URL, or a status other than 200, gets a 404 with no body.
			if (!exchange.getRequestURI().toString().equals(GAME_DATA_URL) || status != 200)
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// With length 0 the JDK server sends the body chunked, with no Content-Length header.
			exchange.sendResponseHeaders(200, sendLength ? gameData.length : 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(gameData, 0, 8192);
				out.flush();
				// The rest follows in 8 KiB chunks 5 ms apart: 100000 bytes make 12 full chunks
				// and a last one of 1696 bytes, so several progress updates can be observed.
				sendRest.await(10, TimeUnit.SECONDS);
				for (int off = 8192; off < gameData.length; off += 8192)
				{
					out.write(gameData, off, Math.min(8192, gameData.length - off));
					out.flush();
					Thread.sleep(5);
				}
			}
			catch (Exception e)
			{
				// the installer cancelled and closed the connection
			}
		});
		server.start();
		// Plain HTTP requests from this JVM, including the installer's fixed URL, go through the
		// local server; stopServer clears the properties again.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer()
	{
		// Releases a handler still waiting, so stopping does not leave it blocked.
		sendRest.countDown();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void runMainUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about ten seconds.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static boolean logged(String tag, String message)
	{
		// Robolectric keeps log lines per tag, and a match needs the whole message.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
	}

	private static String message(InstallerActivity installer)
	{
		return ((TextView) installer.findViewById(R.id.installerMsgTxtView)).getText().toString();
	}

	private static void assertFirstScreen(InstallerActivity installer)
	{
		assertEquals(installer.getString(R.string.installer_download_allow), message(installer));
		assertEquals(View.VISIBLE, installer.findViewById(R.id.installerBtnOk).getVisibility());
		assertEquals(View.GONE, installer.findViewById(R.id.installerProgressBar).getVisibility());
		assertEquals(View.GONE, installer.findViewById(R.id.installerBtnCancel).getVisibility());
	}

	private static String alertMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses start with storage mounted; the server holds all but the first 8 KiB */
	private ActivityController<InstallerActivity> startDownload() throws InterruptedException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<InstallerActivity> controller = Robolectric.buildActivity(InstallerActivity.class).setup();
		InstallerActivity installer = controller.get();
		installer.findViewById(R.id.installerBtnOk).performClick();
		// The click shows the progress text at 0.0% at once; the wait below lasts until the first
		// 8 KiB is reported, while the rest is still held.
		assertEquals(installer.getString(R.string.installer_download_progress) + "\n0.0%", message(installer));
		runMainUntil(() -> !message(installer).endsWith("\n0.0%"));
		return controller;
	}

	private InstallerActivity downloadGameData() throws InterruptedException
	{
		InstallerActivity installer = startDownload().get();
		sendRest.countDown();
		// The installer finishing marks the end of the download and the switch to the game.
		runMainUntil(installer::isFinishing);
		return installer;
	}

	private static void assertGameStarted(InstallerActivity installer) throws Exception
	{
		Intent started = shadowOf(installer).getNextStartedActivity();
		assertEquals(UnityLauncherActivity.class.getName(), started.getComponent().getClassName());
		UnityLauncherActivity game = Robolectric.buildActivity(UnityLauncherActivity.class, started).create().get();
		// The game activity's code path is the downloaded file, and the game logs loading that
		// same path.
		assertEquals(InstallerBaseActivity.GAME_DATA_LOCAL_PATH, game.getPackageCodePath());
		assertTrue(logged("Unity", "loading game data: " + InstallerBaseActivity.GAME_DATA_LOCAL_PATH));
	}

	@Test
	public void launcherShowsTheInstallerScreen()
	{
		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();

		assertFirstScreen(installer);
	}

	@Test
	public void downloadWritesTheGameDataThenStartsTheGame() throws Exception
	{
		InstallerActivity installer = downloadGameData();

		assertEquals(installer.getString(R.string.installer_download_progress) + "\n100.0%", message(installer));
		// The written file must equal the served bytes exactly.
		assertArrayEquals(gameData, Files.readAllBytes(Paths.get(InstallerBaseActivity.GAME_DATA_LOCAL_PATH)));
		assertGameStarted(installer);
	}

	@Test
	public void withoutExternalStorageTheInstallerAlertsAndDoesNotDownload() throws Exception
	{
		// Unlike startDownload, this test does not set the storage state to mounted before the
		// click.
		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();

		installer.findViewById(R.id.installerBtnOk).performClick();
		// Gives a download that should not have started time to reach the server before requests
		// is checked.
		Thread.sleep(100);

		assertEquals(installer.getString(R.string.installer_externalStorage_error), alertMessage());
		assertEquals(0, requests.get());
	}

	@Test
	public void cancelStopsTheDownloadAndResetsTheScreen() throws Exception
	{
		InstallerActivity installer = startDownload().get();
		Thread main = Thread.currentThread();
		// cancel blocks the main thread until the download thread has ended
		new Thread(() -> {
			while (main.getState() != Thread.State.WAITING) Thread.yield();
			// The test thread enters WAITING inside the cancel click; only then is the rest of the
			// data released, so the download thread can end and cancel can return.
			sendRest.countDown();
		}).start();

		installer.findViewById(R.id.installerBtnCancel).performClick();

		// The reset screen shows as soon as cancel returns; the canceled callback still has to
		// come through the looper.
		assertFirstScreen(installer);
		runMainUntil(() -> logged("Installer", "onDownloadCanceled() called!"));
		// A canceled download must not start the game.
		assertFalse(installer.isFinishing());
	}

	@Test
	public void cancelWhilePausedStopsTheDownload() throws Exception
	{
		ActivityController<InstallerActivity> controller = startDownload();
		// Pausing the activity pauses the download; once the rest is released, the download thread
		// reports the pause.
		controller.pause();
		sendRest.countDown();
		runMainUntil(() -> logged("Installer", "onDownloadPaused() called!"));
		Thread main = Thread.currentThread();
		CountDownLatch cancelReturned = new CountDownLatch(1);
		// ends a cancel that would otherwise wait for ever, so the test fails instead of hanging
		new Thread(() -> {
			try { if (!cancelReturned.await(5, TimeUnit.SECONDS)) main.interrupt(); } catch (InterruptedException e) { }
		}).start();

		controller.get().findViewById(R.id.installerBtnCancel).performClick();
		// Marks that cancel returned, so the watchdog does nothing.
		cancelReturned.countDown();

		runMainUntil(() -> logged("Installer", "onDownloadCanceled() called!"));
	}

	@Test
	public void downloadWithoutContentLengthStillStartsTheGame() throws Exception
	{
		sendLength = false;
		// the progress shown stays 0.0% until the end, so the whole file is sent at once
		sendRest.countDown();
		InstallerActivity installer = downloadGameData();

		assertEquals(installer.getString(R.string.installer_download_progress) + "\n100.0%", message(installer));
		assertArrayEquals(gameData, Files.readAllBytes(Paths.get(InstallerBaseActivity.GAME_DATA_LOCAL_PATH)));
	}

	@Test
	public void failedDownloadAlertsAndItsButtonResetsTheScreen() throws Exception
	{
		// The server answers 404 to the install request.
		status = 404;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();

		installer.findViewById(R.id.installerBtnOk).performClick();
		runMainUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(installer.getString(R.string.installer_download_failed), alertMessage());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog button's handler before the screen is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFirstScreen(installer);
	}

	@Test
	public void backgroundPausesTheDownloadAndForegroundResumesIt() throws Exception
	{
		ActivityController<InstallerActivity> controller = startDownload();

		controller.pause();
		sendRest.countDown();
		runMainUntil(() -> logged("Installer", "onDownloadPaused() called!"));
		// A short wait shows the download stays paused while the activity is in the background.
		Thread.sleep(200);
		assertFalse(logged("Installer", "onDownloadResumed() called!"));
		controller.resume();

		runMainUntil(() -> logged("Installer", "onDownloadResumed() called!"));
		// After the resume, the download runs to the end and the installer finishes.
		runMainUntil(controller.get()::isFinishing);
	}

	@Test
	public void resumeBeforeTheDownloadWaitsIsNotLost() throws Exception
	{
		// All data is available at once, because this test is about the order of pause and resume.
		sendRest.countDown();
		CountDownLatch finished = new CountDownLatch(1);
		AsyncDownloadOperation[] download = new AsyncDownloadOperation[1];
		// the download's own thread pauses on its first progress report and resumes on its pause report
		Handler handler = new Handler(Looper.getMainLooper())
		{
			private boolean paused;

			// Overriding sendMessageAtTime sees each message on the sending thread, before any
			// looper, and returns true without queueing it.
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis)
			{
				// The first progress message, code 1, pauses the download, and the pause report,
				// code 4, resumes it at once. resumeDownload can therefore arrive before the
				// download actually waits, and it must not be lost.
				if (msg.what == 1 && !paused) { paused = true; download[0].pauseDownload(); }
				if (msg.what == 4) download[0].resumeDownload();
				// Code 0 is the finished message, the same code InstallerBaseActivity treats as
				// done.
				if (msg.what == 0) finished.countDown();
				return true;
			}
		};
		// A temp file, so this test does not touch the installer's path.
		File file = File.createTempFile("gameData", ".apk");
		download[0] = new AsyncDownloadOperation()
		{
			{
				fileUrl = GAME_DATA_URL;
				downloadPath = file.getPath();
				eventsHandler = handler;
			}
		};

		download[0].startDownload();

		// Finishing within ten seconds shows the early resume took effect.
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		assertArrayEquals(gameData, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void installedGameDataStartsTheGameWithoutDownload() throws Exception
	{
		downloadGameData();
		// The request count after the first install; the second launch must not add to it.
		int downloads = requests.get();

		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();

		// The second installer finishes at once because the installed flag and the file from the
		// first download are both present.
		assertTrue(installer.isFinishing());
		assertGameStarted(installer);
		assertEquals(downloads, requests.get());
	}
}
