/*
 * Walks an app through the P2PManager singleton under Robolectric. It inits with a key and secret
 * and installs a DNS resolver. It then registers per-URL listeners and an anti-theft generator,
 * loads a VOD URL and drives seek, pause and resume. Next it loads an rtmp URL that reports
 * through the shared error listener, and finally unloads and uninits. Listeners are keyed by URL,
 * so each is set with the same string later passed to loadVodUrl.
 */
package com.renvavan.p2p.sdk;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, run under Robolectric as the Android host: mvn -B test -Dtest=P2PExample.
 * The native client is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PExample {

  @Test
  public void run() {
    Context app = RuntimeEnvironment.getApplication();
    P2PManager p2p = P2PManager.getInstance();
    // init returns a boolean; with a null key it returns false.
    System.out.println("init: " + p2p.init(app, "example-key", "example-secret"));
    System.out.println("version: " + p2p.getVersion());

    // a resolver of the app's own; documentation addresses, nothing is contacted
    p2p.setDnsResolver(host -> new String[] {"192.0.2.10", "192.0.2.11"});

    String url = "http://video.example.com/movie/index.m3u8";
    p2p.setStateListener(url, (event, progress, reserved, extra) ->
        System.out.println("state listener: event " + event + ", progress " + progress + ", duration " + reserved));
    OnErrorListener errors = (error, msg) -> System.out.println("error listener: " + error + ", " + msg);
    p2p.setErrorListener(url, errors);
    p2p.setBufferTimeListener(url, () -> 3000);
    p2p.setOnBitrateListener(url, () -> 1500);
    p2p.setOnDurationListener(url, () -> 600000);
    // The generator wraps each origin in an entry that appends a token and carries a Referer
    // header.
    p2p.setAntiTheftChain(url, originUrl -> new SecurityUrlEntry(originUrl) {
      @Override
      public String genSecurityUrlByRule(String origin) {
        return origin + "?token=example-token";
      }
    }.addHeaders("Referer", "http://app.example.com/"));

    // Prints the URL the player should open, here a localhost address built from the origin's host
    // and path.
    System.out.println("play: " + p2p.loadVodUrl(url, 1000));
    p2p.setCurrentVodUrl(url);
    p2p.seek(url, 42f);
    p2p.pause(url);
    p2p.resume(url);

    // For this URL the load hands back the origin unchanged and raises an error on the listener
    // set below.
    String other = "rtmp://video.example.com/live/stream";
    p2p.setErrorListener(other, errors);
    System.out.println("play: " + p2p.loadVodUrl(other, 1000));

    // Unloading drops the URL's listeners before uninit clears the rest.
    p2p.unloadVodUrl(url);
    p2p.uninit();
  }
}
