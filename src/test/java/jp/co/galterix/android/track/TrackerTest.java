/*
 * Runs Tracker against a local HttpServer on an ephemeral port that records each request's URI and
 * User-Agent into a queue and can hold replies until a latch opens. Each test builds a fresh
 * server, BaseAdManager and Tracker, then compares the queued request lines, in arrival order,
 * with the expected tracking URLs. The tests expect track() to be refused before start() and after
 * stop(). They expect each event to carry the previous screen as _pre_xtrack and sending not to
 * block the caller. Offline events are expected to go unsent but still count as the previous
 * screen, and stop() must still deliver queued events.
 */
package jp.co.galterix.android.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.galterix.android.BaseAdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tracker の開始・送信・終了を 127.0.0.1 上の記録用サーバで確かめる
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	/** 受け取ったリクエスト (URI と User-Agent) */
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	/** これが下りるまでサーバは応答を保留する */
	private volatile CountDownLatch reply = new CountDownLatch(0);

	private HttpServer server;

	private Context context;

	private BaseAdManager manager;

	private Tracker tracker;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			try {
				// The default latch has count zero, so replies go out at once unless a test swaps
				// in a closed one; the timeout keeps a forgotten latch from stalling the server.
				reply.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// A length of -1 sends the response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		context = RuntimeEnvironment.getApplication();
		manager = new BaseAdManager(context, "my app", "x1", "http://127.0.0.1:" + server.getAddress().getPort());
		tracker = new Tracker(manager);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** 次のリクエストを待って、このインストールの xuniq、期待するクエリと User-Agent で届いたか確かめる */
	private void assertRequest(String query) throws InterruptedException {
		// URLEncoder turns the space in "my app" into +, and poll returns null after 20 seconds,
		// which then fails the comparison.
		assertEquals("/p/track?_app=my+app&_xtid=x1&_xuniq=" + manager.getXuniq() + query + " " + manager.getUserAgent(),
				requests.poll(20, TimeUnit.SECONDS));
	}

	private void assertTrackRejected() {
		try {
			tracker.track("top", "open");
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void getTrackingUrlEncodesEveryValue() {
		// A null previous screen becomes an empty value, & becomes %26, and the non-ASCII event is
		// UTF-8 percent-encoded.
		assertEquals("/p/track?_app=my+app&_xtid=x1&_xuniq=" + manager.getXuniq()
				+ "&_xtrack=cart%26pay&_pre_xtrack=&_tevent=%E5%AE%8C%E4%BA%86",
				tracker.getTrackingUrl("x1", "cart&pay", null, "完了"));
	}

	@Test
	public void startTakesXtidAndRestartKeepsTracking() throws Exception {
		assertTrackRejected();
		tracker.start();
		assertEquals("x1", tracker.getXtid());
		tracker.start();
		tracker.track("top", "open");
		assertRequest("&_xtrack=top&_pre_xtrack=&_tevent=open");
	}

	@Test
	public void trackSendsInOrderAndSkipsOffline() throws Exception {
		// another manager of this install gives the same id
		assertEquals(new BaseAdManager(context, "my app", "x1", "").getXuniq(), manager.getXuniq());
		// A closed latch makes the server hold the first request, so the next track() call runs
		// while a send is still pending.
		reply = new CountDownLatch(1);
		tracker.start();
		tracker.track("top", "open");
		assertRequest("&_xtrack=top&_pre_xtrack=&_tevent=open");
		// the server holds that request: track() returns at once, not after it
		long begin = System.nanoTime();
		tracker.track("cart", "view");
		assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(5));
		reply.countDown();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the pay event must produce no request, yet the later
		// _pre_xtrack=pay shows it still became the previous screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		tracker.track("pay", "tap");
		shadowOf(cm).setActiveNetworkInfo(online);
		tracker.track("done", "view");
		assertRequest("&_xtrack=cart&_pre_xtrack=top&_tevent=view");
		assertRequest("&_xtrack=done&_pre_xtrack=pay&_tevent=view");
	}

	@Test
	public void stopSendsQueuedEventsAndEndsSession() throws Exception {
		tracker.start();
		tracker.track("top", "open");
		tracker.track("cart", "view");
		tracker.stop();
		// The xtid is expected to be cleared at once, while the queued events are asserted only
		// afterwards.
		assertNull(tracker.getXtid());
		assertTrackRejected();
		assertRequest("&_xtrack=top&_pre_xtrack=&_tevent=open");
		assertRequest("&_xtrack=cart&_pre_xtrack=top&_tevent=view");
	}
}
