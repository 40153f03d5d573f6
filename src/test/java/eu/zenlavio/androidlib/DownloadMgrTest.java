/*
 * Runs DownloadMgr's XML queue against a local HTTP server. The server records each path it serves
 * and holds /first until the test releases it, so later requests stay queued. It answers /missing
 * with 404 and otherwise returns the path wrapped in xml tags. Callbacks append to a shared list,
 * and the tests pump the main looper while waiting so callbacks posted there can run.
 */
package eu.zenlavio.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadMgrTest
{
	/**
	 * Synchronized because server pool threads and download threads append while the test thread
	 * reads.
	 */
	private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** The server holds /first until this is counted down */
	private final CountDownLatch releaseFirst = new CountDownLatch(1);
	private HttpServer server;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool thread can block on /first without stopping the server from handling other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			served.add(path);
			if (path.equals("/missing"))
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			try
			{
				if (path.equals("/first")) releaseFirst.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			byte[] body = ("<xml>" + path + "</xml>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		// Releases any handler still waiting on /first before the server stops.
		releaseFirst.countDown();
		server.stop(0);
	}

	private URL url(String path) throws Exception
	{
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	private DownloadMgr.DownloadMgrCallbackXML callback(final String name)
	{
		return new DownloadMgr.DownloadMgrCallbackXML()
		{
			public void afterDownloadAsyncPostprocess(byte[] byteArray)
			{
				events.add(name + " got " + new String(byteArray, StandardCharsets.UTF_8));
			}

			public void onSuccess()
			{
				events.add(name + " success");
			}

			public void onFail()
			{
				events.add(name + " fail");
			}
		};
	}

	private static void runMainUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Gives up after 500 rounds of 10 ms, about five seconds, and then fails on the assert.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void queuedDownloadsRunOneAtATimeInQueueOrder() throws Exception
	{
		DownloadMgr mgr = DownloadMgr.getXMLInstance();

		mgr.asyncDownloadXML(url("/first"), callback("first"));
		mgr.asyncDownloadXML(url("/last"), callback("last"));
		// Same URL twice: /last is fetched once and both callbacks get its body, as the event list
		// below expects.
		mgr.asyncDownloadXML(url("/last"), callback("again"));
		// Queued after the others but placed at the front, so /next runs right after /first.
		mgr.asyncDownloadXMLAsFirst(url("/next"), callback("next"));
		// After 200 ms only /first has been requested, showing that queued downloads wait for the
		// running one.
		Thread.sleep(200);
		assertEquals(Arrays.asList("/first"), served);
		releaseFirst.countDown();

		// Eight events: got and success for first and for next, then two of each for the two
		// callbacks of /last.
		runMainUntil(() -> events.size() == 8);
		assertEquals(Arrays.asList("/first", "/next", "/last"), served);
		assertEquals(Arrays.asList("first got <xml>/first</xml>", "first success",
				"next got <xml>/next</xml>", "next success",
				"last got <xml>/last</xml>", "again got <xml>/last</xml>", "last success", "again success"), events);
	}

	@Test
	public void failedDownloadCallsOnFail() throws Exception
	{
		DownloadMgr.getXMLInstance().asyncDownloadXML(url("/missing"), callback("missing"));

		runMainUntil(() -> !events.isEmpty());
		// A 404 gives only onFail, with no postprocess call.
		assertEquals(Arrays.asList("missing fail"), events);
	}
}
