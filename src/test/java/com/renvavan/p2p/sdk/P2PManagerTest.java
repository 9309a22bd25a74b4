/*
 * Each test runs between an init in setUp and an uninit in tearDown. tearDown also puts back the
 * load limit and the DNS resolver, because the singleton keeps them. Results are read back through
 * the static getters, which return -1 or null once a URL's entries are gone, so those values show
 * when a call has dropped a URL's listeners. Resolver calls are pushed to a queue and polled with
 * timeouts rather than read at once.
 */
package com.renvavan.p2p.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * P2PManager as an app calls it, with the stand-in in stubs/ as native. Tests call the static
 * callbacks directly where they play native's part. The singleton and its maps outlive each test,
 * so every test uses hosts of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {

  private final P2PManager p2p = P2PManager.getInstance();
  private Context app;
  /** hosts that the test's resolver was asked for, in order */
  private final BlockingQueue<String> resolved = new LinkedBlockingQueue<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    assertTrue(p2p.init(app, "key", "secret"));
  }

  @After
  public void tearDown() {
    p2p.uninit();
    // Five is the limit the other tests expect; without this, the limit of two from
    // loadLimitUnloadsTheOldest would carry over.
    p2p.setMaxLoadCount(5);
    p2p.setDnsResolver(null);
  }

  @Test
  public void initAndUninit() {
    assertFalse(p2p.getVersion().isEmpty());
    assertFalse(p2p.init(app, null, "secret"));
    String url = "http://init.example.com/a.m3u8";
    p2p.setBufferTimeListener(url, () -> 1);
    p2p.uninit();
    // After uninit the listener is gone, so the getter falls back to -1.
    assertEquals(-1, P2PManager.getBufferTime(url));
    assertTrue(p2p.init(app, "key", "secret"));
  }

  @Test
  public void loadReturnsP2pUrlOrOriginalOnError() throws Exception {
    String url = "http://load.example.com/a.m3u8";
    // The P2P URL is localhost:8089 followed by the origin's host and path.
    assertEquals("http://localhost:8089/load.example.com/a.m3u8", p2p.loadVodUrl(url, 1000));

    String bad = "rtmp://load.example.com/live";
    BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
    p2p.setErrorListener(bad, (error, msg) -> errors.add(error));
    assertEquals(bad, p2p.loadVodUrl(bad, 1000));
    // With an error listener set, the failed load returns the origin and reports
    // ERROR_P2P_URL_EXECPTION.
    assertEquals(Integer.valueOf(P2PState.ERROR_P2P_URL_EXECPTION), errors.poll(5, TimeUnit.SECONDS));

    // no error listener: the wait runs out only as SystemClock moves
    Thread clock = new Thread(() -> {
      try {
        while (true) {
          // Each tick moves the Robolectric clock a second, so the load's 1000 ms wait ends after
          // about one tick.
          ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
          Thread.sleep(20);
        }
      } catch (InterruptedException done) {
        // the load returned
      }
    });
    clock.start();
    try {
      assertEquals(bad, p2p.loadVodUrl(bad, 1000));
    } finally {
      // The interrupt wakes the sleep with InterruptedException, which ends the loop.
      clock.interrupt();
    }
  }

  @Test
  public void loadLimitUnloadsTheOldest() {
    // With a limit of two, the third load must unload one earlier URL.
    p2p.setMaxLoadCount(2);
    String[] urls = {"http://limit.example.com/1", "http://limit.example.com/2", "http://limit.example.com/3"};
    for (String url : urls) {
      p2p.setBufferTimeListener(url, () -> 1);
      assertNotEquals(url, p2p.loadVodUrl(url, 1000));
      // The 10 ms steps give each load a distinct time, so "oldest" is well defined.
      ShadowSystemClock.advanceBy(Duration.ofMillis(10));
    }
    // The first URL was unloaded, so its listener is gone; the later two keep theirs.
    assertEquals(-1, P2PManager.getBufferTime(urls[0]));
    assertEquals(1, P2PManager.getBufferTime(urls[1]));
    assertEquals(1, P2PManager.getBufferTime(urls[2]));
  }

  @Test
  public void unloadDropsListeners() {
    String url = "http://unload.example.com/a.m3u8";
    p2p.setBufferTimeListener(url, () -> 1);
    p2p.unloadVodUrl(url);
    assertEquals(-1, P2PManager.getBufferTime(url));

    // the last loaded URL
    String last = "http://unload.example.com/b.m3u8";
    p2p.setBufferTimeListener(last, () -> 1);
    p2p.loadVodUrl(last, 1000);
    // With no argument, the last loaded URL is unloaded, here the one loaded just above.
    p2p.unloadVodUrl();
    assertEquals(-1, P2PManager.getBufferTime(last));
  }

  @Test
  public void stateReachesOnlyTheCurrentUrl() {
    String url = "http://state.example.com/a.m3u8";
    String other = "http://state.example.com/b.m3u8";
    List<Integer> events = new ArrayList<>();
    p2p.setStateListener(url, (event, progress, reserved, extra) -> events.add(event));
    p2p.setStateListener(other, (event, progress, reserved, extra) -> events.add(-event));
    // Padding and upper case still match url, so url's listener sees event 7 while other's never
    // sees -8.
    p2p.setCurrentVodUrl(" " + url.toUpperCase() + " ");
    P2PManager.onNativeEvent(url, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    P2PManager.onNativeEvent(other, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    assertEquals(Collections.singletonList(7), events);
  }

  @Test
  public void errorsReachTheListener() {
    String url = "http://error.example.com/a.m3u8";
    List<String> got = new ArrayList<>();
    p2p.setErrorListener(url, (error, msg) -> got.add(error + ":" + msg));
    p2p.setBufferTimeListener(url, () -> 1);
    P2PManager.onNativeError(url, P2PState.ERROR_P2P_CDN_FAIL, 42);
    P2PManager.onNativeError(url, P2PState.ERROR_P2P_DNS_FAILED, 42);
    P2PManager.onNativeError(url, P2PState.ERROR_P2P_CONN_DISCONNECTED, 42);
    // Three native errors give only two listener calls, and afterwards the buffer-time listener is
    // gone, so these errors also drop the URL's entries.
    assertEquals(Arrays.asList("1009:42", "1004:null"), got);
    assertEquals(-1, P2PManager.getBufferTime(url));
  }

  @Test
  public void playerFiguresComeFromListeners() {
    String url = "http://figures.example.com/a.m3u8";
    assertEquals(-1, P2PManager.getBufferTime(url));
    assertEquals(-1, P2PManager.getBitrate(url));
    assertEquals(-1, P2PManager.getDuration(url));
    p2p.setBufferTimeListener(url, () -> 1);
    // the same URL with spaces around it names the same entry
    p2p.setBufferTimeListener(" " + url + " ", () -> 2);
    p2p.setOnBitrateListener(url, () -> 3);
    p2p.setOnDurationListener(url, () -> 4);
    // The padded URL replaced the first listener, so 2 is read, not 1.
    assertEquals(2, P2PManager.getBufferTime(url));
    assertEquals(3, P2PManager.getBitrate(url));
    assertEquals(4, P2PManager.getDuration(url));
  }

  @Test
  public void securityUrlIsTheGeneratorsEntryAsJson() throws Exception {
    String url = "http://secure.example.com/a.m3u8";
    assertNull(P2PManager.getSecurityUrl(url));
    p2p.setAntiTheftChain(url, origin -> new SecurityUrlEntry(origin, "POST") {
      @Override
      public String genSecurityUrlByRule(String originUrl) {
        return originUrl + "?token=t";
      }
    }.addHeaders("Referer", "r"));
    // The entry is serialized as JSON with url, method and a headers array of key/value objects.
    JSONObject json = new JSONObject(P2PManager.getSecurityUrl(url));
    assertEquals(url + "?token=t", json.getString("url"));
    assertEquals("POST", json.getString("method"));
    JSONObject header = json.getJSONArray("headers").getJSONObject(0);
    assertEquals("Referer", header.getString("key"));
    assertEquals("r", header.getString("value"));
  }

  @Test
  public void seekReachesNative() {
    String url = "http://seek.example.com/a.m3u8";
    List<Long> progress = new ArrayList<>();
    p2p.setStateListener(url, (event, at, reserved, extra) -> progress.add(at));
    p2p.setCurrentVodUrl(url);
    p2p.seek(url, 42f);
    // The listener sees progress 0 first, then the seek position 42f as the long 42.
    assertEquals(Arrays.asList(0L, 42L), progress);
  }

  @Test
  public void httpDnsResolvesAHostOnceUnlessItFoundNothing() throws Exception {
    p2p.setDnsResolver(host -> {
      resolved.add(host);
      // A host starting with "empty" gets an array holding only null, which counts as finding
      // nothing.
      return host.startsWith("empty") ? new String[] {null} : new String[] {"192.0.2.1"};
    });
    p2p.loadVodUrl("http://dns.example.com/a.m3u8", 1000);
    p2p.loadVodUrl("http://dns.example.com/b.m3u8", 1000);
    assertEquals("dns.example.com", resolved.poll(5, TimeUnit.SECONDS));
    // The second load on the same host asks the resolver nothing, since the host is already
    // resolved.
    assertNull(resolved.poll(300, TimeUnit.MILLISECONDS));

    p2p.loadVodUrl("http://empty.example.com/a.m3u8", 1000);
    assertEquals("empty.example.com", resolved.poll(5, TimeUnit.SECONDS));
    // Entering this block only after the lookup releases the lock puts the next load after the
    // host is forgotten.
    synchronized (P2PManager.class) {
      // the lookup holds this lock until it has forgotten the host
    }
    p2p.loadVodUrl("http://empty.example.com/b.m3u8", 1000);
    // The empty host is resolved again because the first lookup found nothing.
    assertEquals("empty.example.com", resolved.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void localDnsHostSkipsIpv6AndPublicServers() throws Exception {
    setDnsServers("2001:db8::1", "114.114.114.114", "8.8.8.8", "192.0.2.1", "198.51.100.1", "203.0.113.1");
    // The IPv6 server and the two public servers are skipped, and of the three left only the first
    // two appear.
    assertEquals("{\"ip\":[\"192.0.2.1\",\"198.51.100.1\"]}", P2PManager.getLocalDnsHost());
    setDnsServers("2001:db8::1", "114.114.114.114", "8.8.8.8");
    // When nothing is left after skipping, the result is null, not an empty list.
    assertNull(P2PManager.getLocalDnsHost());
  }

  @Test
  public void networkChangeHandsOnDnsServersAndResolvesHostsAgain() throws Exception {
    p2p.setDnsResolver(host -> {
      resolved.add(host);
      return new String[] {"192.0.2.1"};
    });
    p2p.loadVodUrl("http://network.example.com/a.m3u8", 1000);
    assertEquals("network.example.com", resolved.poll(5, TimeUnit.SECONDS));
    setDnsServers("114.114.114.114", "203.0.113.7", "198.51.100.7", "192.0.2.7");

    // CONNECTIVITY_ACTION is what makes the manager re-read DNS servers and re-resolve hosts.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Idling the main looper delivers the broadcast before the checks below.
    shadowOf(Looper.getMainLooper()).idle();

    // The first two servers left after skipping become the main and backup DNS hosts.
    assertEquals("203.0.113.7", stored("mDnsHost"));
    assertEquals("198.51.100.7", stored("mBakDnsHost"));
    String host;
    // Other hosts may be resolved too, so they are drained until network.example.com comes again
    // or a poll times out with null.
    do {
      host = resolved.poll(5, TimeUnit.SECONDS);
    } while (host != null && !host.equals("network.example.com"));
    assertEquals("network.example.com", host);
  }

  /**
   * Gives the active network a LinkProperties listing these servers in order, which is where the
   * DNS servers are read from.
   */
  private void setDnsServers(String... servers) throws Exception {
    ConnectivityManager conn = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    LinkProperties lp = new LinkProperties();
    for (String server : servers) {
      lp.addDnsServer(InetAddress.getByName(server));
    }
    shadowOf(conn).setLinkProperties(conn.getActiveNetwork(), lp);
  }

  /**
   * Reads a private String field of the singleton by reflection, since the stored DNS hosts have
   * no getter.
   */
  private String stored(String field) throws Exception {
    Field f = P2PManager.class.getDeclaredField(field);
    f.setAccessible(true);
    return (String) f.get(p2p);
  }
}
