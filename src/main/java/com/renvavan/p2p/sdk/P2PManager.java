/*
 * Connects Java callers to a native P2P playback engine: a caller loads an origin URL, the call
 * blocks until native code reports a P2P URL or the wait runs out, and the caller gets back either
 * the P2P URL or the origin URL. A static map keyed by trimmed origin URL holds one callback
 * bundle per URL, and that bundle is also the monitor for the load handshake. Native code calls
 * the static methods to raise events and errors, to fetch buffer time, bitrate, duration and
 * security URLs, and to signal that a load is complete. A second map stamps loaded URLs with boot
 * time so the oldest is evicted at a cap, and a third tracks hosts for HTTP DNS lookups that run
 * on background threads, rerun on network change or on native request, with results pushed to
 * native code. init has to load the library and start native code first; most wrappers catch
 * UnsatisfiedLinkError and only log it.
 */
package com.renvavan.p2p.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PManager {
  private static final String TAG = "P2PManager";
  /**
   * Created lazily by getInstance and shared by the static native callbacks.
   */
  private static P2PManager mInstance = null;

  private Context mContext;
  /**
   * Last pair of local DNS servers sent to native code; is_host_exist compares new servers against
   * both so an unchanged pair is not sent again.
   */
  private String mDnsHost = null;//local dns host
  private String mBakDnsHost = null;//local dns host backup

  /*define the httpdns field */
  private static HostResolver mDnsResolver;

  /**
   * Set only after the library loads, so a repeated init skips System.loadLibrary.
   */
  private boolean mLoadsdk = false;
  /**
   * True between a successful init and uninit; onNativeError checks it before unloading a URL on
   * disconnect.
   */
  private boolean initialized = false;
  /* define the timeout field */
  private int mLoadTimeOut = 0;

  /**
   * Trimmed URL from the latest loadVodUrl, used by the no-argument unloadVodUrl.
   */
  private static String mOriginUrl;
  /**
   * onNativeEvent forwards state events only for the URL that matches this one after trimming,
   * ignoring case.
   */
  private static String mCurrentPlayUrl;
  /**
   * Cap on sLoadUrlMap; checkLoadCount evicts once the size reaches it.
   */
  private static int mMaxLoadUrlCount = 5;
  /**
   * Trimmed origin URL mapped to the boot time of its last successful load, stored as a decimal
   * string.
   */
  private static final ConcurrentHashMap<String, String> sLoadUrlMap = new ConcurrentHashMap();

  private static final ConcurrentHashMap<String, PlayListeners> sListenersMap = new ConcurrentHashMap<String, PlayListeners>();

  /**
   * Used as a set of hosts: the value is always the marker "1", and a host is removed when its
   * lookup returns no addresses.
   */
  private static final ConcurrentHashMap<String, String> sDnsResultMap = new ConcurrentHashMap<String, String>();

  /**
   * Non-null only between initReceiver and releaseReceiver.
   */
  private NetworkChangeReceiver sReceiver = null;

  /**
   * @param host
   * @return true if the host was not known yet
   */
  private boolean addHost(final String host) {
    if (sDnsResultMap.containsKey(host)) {
      return false;
    }
    // Only keys are ever read; the value is a marker.
    sDnsResultMap.put(host, "1");
    return true;
  }

  private Context getLocalContext() {
    return this.mContext;
  }

  /**
   * Resolves one host off the calling thread while holding the class lock, so lookups run one at a
   * time and the resolver cannot be swapped mid-lookup. Null entries are skipped and the rest
   * become {"ip":[...]}; for example, two results with one null give an array of one entry, count
   * 1, which is passed to native code. If every entry is null, the host leaves sDnsResultMap so
   * the next loadVodUrl for it starts a new lookup.
   */
  private class HttpDnsTask implements Runnable {
    private String host;

    public HttpDnsTask(final String dns_host) {
      this.host = dns_host;
    }

    @Override
    public void run() {
      try {
        synchronized (P2PManager.class) {
          if (this.host != null && mDnsResolver != null) {
            Log.d(TAG, "http dns host :" + this.host);
            String[] ips = mDnsResolver.resolveHosts(host);
            JSONObject ip_object = new JSONObject();
            int ip_count = 0;
            JSONArray ip_list = new JSONArray();
            for (int i = 0; i < ips.length; i++) {
              if (ips[i] == null) continue;
              Log.d(TAG, "the ip index:" + i + " ; string : " + ips[i]);
              ip_list.put(ips[i]);
              ip_count++;
            }
            ip_object.put("ip", ip_list);
            String ip_result = ip_object.toString();
            Log.d(TAG, "the ip_result :" + ip_result);
            if (ip_count > 0) {
              setHttpDnsRes(this.host, ip_result);
            } else {
              sDnsResultMap.remove(this.host);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * re-run http dns for every known host
   */
  private void reHttpDnsByNetChange() {
    // Iterating the concurrent map does not throw while running tasks remove hosts. One thread
    // starts per host, and each waits for the class lock, so the lookups still run in sequence.
    for (ConcurrentHashMap.Entry<String, String> entry : sDnsResultMap.entrySet()) {
      String host = entry.getKey();
      if (null != host) {
        Log.d(TAG, "http dns trigger by network change");
        new Thread(new HttpDnsTask(host)).start();
      }
    }
  }

  /**
   * Per-URL bundle of callbacks plus the load handshake: state 0 means waiting and 1 means done,
   * set either by onLoadedComplete with a P2P URL or by a fatal native error. loadVodUrl waits on
   * this object, and the native callbacks set state and call notify under the same lock. A timeout
   * of 0 means native code reported none.
   */
  private class PlayListeners {
    private OnStateListener stateListener;
    private OnErrorListener errorListener;
    private OnBufferTimeListener bufferTimeListener;
    private OnBitrateListener bitrateListener;
    private ISecurityUrlGenerator securityUrlGenerator;
    private TimeSource durationProvider;
    private String p2pUrl;
    private int state;
    private int timeout;

    public PlayListeners() {
      stateListener = null;
      errorListener = null;
      bufferTimeListener = null;
      bitrateListener = null;
      securityUrlGenerator = null;
      durationProvider = null;
      p2pUrl = null;
      state = 0;
      timeout = 0;
    }

    public void setP2pUrl(final String p2pUrl) {
      this.p2pUrl = p2pUrl;
    }

    public String getP2pUrl() {
      return p2pUrl;
    }

    public int getTimeout() {
      return timeout;
    }

    public void setState(int state) {
      this.state = state;
    }

    public void setTimeout(int time) {
      timeout = time;
    }

    public int getState() {
      return state;
    }

    public void setStateListener(OnStateListener listener) {
      stateListener = listener;
    }

    public void setErrorListener(OnErrorListener listener) {
      errorListener = listener;
    }

    public void setBufferTimeListener(OnBufferTimeListener listener) {
      bufferTimeListener = listener;
    }

    public void setBitrateListener(OnBitrateListener listener) {
      bitrateListener = listener;
    }

    public void setSecurityUrlGenerator(ISecurityUrlGenerator generator) {
      securityUrlGenerator = generator;
    }

    public void setDurationProvider(TimeSource provider) {
      durationProvider = provider;
    }

    public OnStateListener getStateListener() {
      return stateListener;
    }

    public OnErrorListener getErrorListener() {
      return errorListener;
    }

    public OnBufferTimeListener getBufferTimeListener() {
      return bufferTimeListener;
    }

    public OnBitrateListener getBitrateListener() {
      return bitrateListener;
    }

    public ISecurityUrlGenerator getSecurityUrlGenerator() {
      return securityUrlGenerator;
    }

    public TimeSource getDurationProvider() {
      return durationProvider;
    }
  }

  public static P2PManager getInstance() {
    if (mInstance == null) {
      synchronized (P2PManager.class) {
        if (mInstance == null) {
          mInstance = new P2PManager();
        }
      }
    }
    return mInstance;
  }

  /**
   * Registers at most once. On each Wi-Fi or mobile change, the listener first refreshes the local
   * DNS servers and then asks native code to retrigger HTTP DNS with status 1 (Wi-Fi) or 2
   * (mobile).
   */
  private void initReceiver(Context context) {
    if (sReceiver == null) {
      sReceiver = new NetworkChangeReceiver();
      sReceiver.setConnectionListener(new NetworkChangeReceiver.ConnectionChangeListener() {
        @Override
        public void onConnectionChanged(final int status) {
          Log.d(TAG, "the connection had changed");
          // getDnsServerIP relies on ConnectivityManager.getActiveNetwork, which exists only from
          // API 23.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getDnsServerIP(mContext);
          }
          doEdgeHttpDns(status);
        }
      });
      sReceiver.register(context);
    }
  }

  /**
   * @param host
   * @return boolean
   */
  private boolean is_host_exist(final String host) {
    // A null host never matches, so this returns false for it.
    if (host != null && mDnsHost != null && host.equals(mDnsHost)) {
      return true;
    }
    if (host != null && mBakDnsHost != null && host.equals(mBakDnsHost)) {
      return true;
    }
    return false;
  }

  /**
   * @param context
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  private void getDnsServerIP(Context context) {
    try {
      String host = null;
      String back_host = null;
      boolean found_host_exist = true;
      boolean found_bak_host_exist = true;
      int found = 0;
      ConnectivityManager conn =
              (ConnectivityManager) context.getApplicationContext().
                      getSystemService(Context.CONNECTIVITY_SERVICE);

      LinkProperties linkProperties = conn.getLinkProperties(conn.getActiveNetwork());
      List<InetAddress> dnsServiceList = linkProperties.getDnsServers();
      for (InetAddress dnsService : dnsServiceList) {
        String dns_host = dnsService.getHostAddress();
        Log.d(TAG, "the local dns host is : " + dns_host);
        //IPV6 string contains :
        if (dns_host.contains(":")) {
          continue;
        }
        if (dns_host.equals("114.114.114.114")) {
          continue;
        }
        Log.d(TAG, "the local dns host" + dns_host + "is valid");
        if (found == 0) {
          host = dns_host;
        }
        if (found == 1) {
          back_host = dns_host;
        }
        // Entries after the second are only counted and are never used.
        found++;
      }
      if (host != null) {
        found_host_exist = is_host_exist(host);
      }
      if (back_host != null) {
        found_bak_host_exist = is_host_exist(back_host);
      }
      if (!found_host_exist || !found_bak_host_exist) {
        Log.d(TAG, "the local dns host " + host + "  , bak_host :  " + back_host);
        setDnsLocalServer(host, back_host);
        mDnsHost = host;
        mBakDnsHost = back_host;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * @param context
   * @return json with up to two local dns servers, or null
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  private String getLocalDnsServerIP(Context context) {
    try {
      int found = 0;
      ConnectivityManager conn =
              (ConnectivityManager) context.getApplicationContext().
                      getSystemService(Context.CONNECTIVITY_SERVICE);

      LinkProperties linkProperties = conn.getLinkProperties(conn.getActiveNetwork());
      List<InetAddress> dnsServiceList = linkProperties.getDnsServers();
      JSONObject ip_object = new JSONObject();
      int ip_count = 0;
      JSONArray ip_list = new JSONArray();
      for (InetAddress dnsService : dnsServiceList) {
        String dns_host = dnsService.getHostAddress();
        Log.d(TAG, "getLocalDnsServerIP the local dns host is : " + dns_host);
        // The check sits at the top of the loop, so a third address is fetched and logged before
        // the loop stops.
        if (found == 2) {
          break;
        }
        //IPV6 string contains :
        if (dns_host.contains(":")) {
          continue;
        }
        if (dns_host.equals("114.114.114.114")) {
          continue;
        }
        if (dns_host.equals("8.8.8.8")) {
          continue;
        }
        Log.d(TAG, "getLocalDnsServerIP add the local host index :" + found + " ; string : " + dns_host);
        ip_list.put(dns_host);
        ip_count++;
        found++;
      }
      ip_object.put("ip", ip_list);
      String ip_result = ip_object.toString();
      Log.d(TAG, "getLocalDnsServerIP the ip_result :" + ip_result);
      if (ip_count > 0) {
        return ip_result;
      }
      return null;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Clearing the field lets a later init register a fresh receiver.
   */
  private void releaseReceiver() {
    if (sReceiver != null) {
      sReceiver.unregister();
      sReceiver.setConnectionListener(null);
      sReceiver = null;
    }
  }

  /**
   * Listens for CONNECTIVITY_ACTION through the application context it stores, and unregisters
   * from that same context.
   */
  public static class NetworkChangeReceiver extends BroadcastReceiver {
    public interface ConnectionChangeListener {
      public void onConnectionChanged(int status);
    }

    private ConnectionChangeListener listener = null;
    private Context context = null;

    public synchronized void register(Context con) {
      // A null context leaves the receiver unregistered and the stored context unchanged.
      if (con == null) return;

      this.context = con.getApplicationContext();
      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      this.context.registerReceiver(this, filter);
    }

    public synchronized void unregister() {
      // The null check makes a second unregister a no-op, which avoids the
      // IllegalArgumentException that unregisterReceiver throws for a receiver that is not
      // registered.
      if (context != null) {
        context.unregisterReceiver(this);
        context = null;
      }
    }

    public synchronized void setConnectionListener(ConnectionChangeListener listener) {
      this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Uses the context stored at register rather than the parameter. It reports only Wi-Fi as 1
      // and mobile as 2; with no active network or another network type, no callback fires.
      ConnectivityManager conn =
              (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conn.getActiveNetworkInfo();
      if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI
              || netInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
        int status = 0;
        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          status = 1;
        } else {
          status = 2;
        }
        if (listener != null) {
          listener.onConnectionChanged(status);
        }
      }
    }
  }

  /**
   * event callback from native, forwarded to the state listener of the current url
   * @param PlayUrl
   * @param event
   * @param progress
   * @param reserved2
   */
  public static void onNativeEvent(String PlayUrl, int event,
                                   int buffer_time,
                                   int net_speed,
                                   long progress,
                                   int bitrate,
                                   long reserved1,
                                   long reserved2,
                                   long reserved3,
                                   long reserved4,
                                   int reserved5,
                                   long reserved6) {
    // PlayUrl is looked up exactly as given, without trimming, but compared to the current URL
    // after trimming and ignoring case. Only event, progress and reserved2 reach the listener; the
    // other arguments are dropped.
    PlayListeners ls = sListenersMap.get(PlayUrl);
    if (ls != null && (!TextUtils.isEmpty(mCurrentPlayUrl))) {
      if (mCurrentPlayUrl.trim().equalsIgnoreCase(PlayUrl.trim())) {
        OnStateListener sl = ls.getStateListener();
        if (sl != null) {
          sl.onState(event, progress, reserved2, null);
        }
      }
    }
  }

  /**
   * Called from native code. It returns null below API 23, and also returns null before init has
   * stored a context.
   */
  public static String getLocalDnsHost() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Log.d(TAG, "call getLocalDnsHost from native");
      return P2PManager.getInstance().getLocalDnsServerIP(P2PManager.getInstance().getLocalContext());
    } else {
      return null;
    }
  }

  /**
   * report the error to the java
   * @param PlayUrl
   * @param error
   * @param reserved1
   */
  public static void onNativeError(String PlayUrl, int error, int reserved1) {
    // A null URL is native code's request to rerun HTTP DNS for every known host.
    if (PlayUrl == null) {
      Log.d(TAG, "do http dns");
      P2PManager.getInstance().reHttpDnsByNetChange();
      return;
    }

    // After init, a disconnect unloads the URL with mode 1 and drops its bundle without calling
    // the error listener.
    if (P2PManager.getInstance().initialized && error == P2PState.ERROR_P2P_CONN_DISCONNECTED)
    {
      P2PManager.getInstance().unloadVodUrlInternal(PlayUrl);
      return;
    }

    PlayListeners ls = sListenersMap.get(PlayUrl);
    if (ls != null) {
      OnErrorListener el = ls.getErrorListener();
      if (el != null) {
        Log.d(TAG, "the error code = " + error);
        // These three codes end loadVodUrl's wait early by setting state 1 while the P2P URL is
        // still null, so loadVodUrl returns the origin URL and unloads it. This is inside the
        // error-listener check, so without an error listener the wait runs until its timeout.
        switch (error) {
          case P2PState.ERROR_P2P_INIT_FAILED:
          case P2PState.ERROR_P2P_URL_EXECPTION:
          case P2PState.ERROR_P2P_OOM: {
            synchronized (ls) {
              Log.d(TAG, "onNativeError error code = " + error);
              ls.setState(1);
              ls.notify();
            }
          }
          break;
          default:
            break;
        }
        // For a CDN failure the listener gets reserved1 as a decimal string, for example 7 becomes
        // "7"; every other code gets null.
        if (error == P2PState.ERROR_P2P_CDN_FAIL) {
          el.onError(error, String.valueOf(reserved1));
        } else {
          el.onError(error, null);
        }

      }
    }
  }

  /**
   * @param PlayUrl
   * @return buffer time from the listener, or -1
   */
  public static long getBufferTime(String PlayUrl) {
    // Exact lookup with no trimming; -1 means there is no bundle or no listener.
    PlayListeners ls = sListenersMap.get(PlayUrl);
    if (ls != null) {
      OnBufferTimeListener bl = ls.getBufferTimeListener();
      if (bl != null) {
        return bl.onBufferTime();
      }
    }
    // default return -1
    return -1;
  }

  /**
   * @param PlayUrl
   * @return bitrate
   */
  public static long getBitrate(String PlayUrl) {
    // Same lookup rule and -1 default as getBufferTime.
    PlayListeners ls = sListenersMap.get(PlayUrl);
    if (ls != null) {
      OnBitrateListener bl = ls.getBitrateListener();
      if (bl != null) {
        return bl.onBitrate();
      }
    }
    // default return -1
    return -1;
  }

  /**
   * @param PlayUrl
   * @return duration from the duration provider, or -1
   */
  public static long getDuration(String PlayUrl) {
    // Same lookup rule and -1 default, read from the registered TimeSource.
    PlayListeners ls = sListenersMap.get(PlayUrl);
    if (ls != null) {
      TimeSource duration = ls.getDurationProvider();
      if (duration != null) {
        return duration.getTimeMillis();
      }
    }
    return -1;
  }

  /**
   * @param p2pUrl
   * @param originUrl
   * @param timeout
   */
  public static void onLoadedComplete(String p2pUrl, String originUrl, int timeout) {
    // Completes the handshake with loadVodUrl: it stores the P2P URL, sets state 1 and wakes the
    // waiter, all under the bundle's lock. A positive timeout is kept, and loadVodUrl copies it
    // into mLoadTimeOut. If the URL was already unloaded and has no bundle, the result is dropped.
    Log.d(TAG, "onLoadedComplete from jni originurl = " + originUrl + " , p2purl = " + p2pUrl);
    PlayListeners ls = sListenersMap.get(originUrl);
    if (ls != null) {
      synchronized (ls) {
        Log.d(TAG, "onLoadedComplete originurl = " + originUrl + " , p2purl = " + p2pUrl);
        ls.setP2pUrl(p2pUrl);
        ls.setState(1);
        if (timeout > 0) {
          ls.setTimeout(timeout);
        }
        ls.notify();
      }
    }
  }

  /**
   * @param resolver
   */
  public void setDnsResolver(HostResolver resolver) {
    // Takes the same lock as HttpDnsTask, so replacing the resolver waits for a running lookup to
    // finish.
    synchronized (P2PManager.class) {
      mDnsResolver = resolver;
    }
  }

  /**
   * @param listener
   */
  public void setStateListener(String originUrl, OnStateListener listener) {
    // Each setter creates the bundle if it is absent, so listeners can be set before loadVodUrl;
    // the URL is trimmed, and a null URL throws from getPlayListeners.
    PlayListeners pl = getPlayListeners(originUrl);
    if (pl != null) {
      pl.setStateListener(listener);
    }
  }

  /**
   * @param listener
   */
  public void setErrorListener(String originUrl, OnErrorListener listener) {
    PlayListeners pl = getPlayListeners(originUrl);
    if (pl != null) {
      pl.setErrorListener(listener);
    }
  }

  /**
   * @param listener
   */
  public void setBufferTimeListener(String originUrl, OnBufferTimeListener listener) {
    PlayListeners pl = getPlayListeners(originUrl);
    if (pl != null) {
      pl.setBufferTimeListener(listener);
    }
  }

  /**
   * @param listener
   */
  public void setOnBitrateListener(String originUrl, OnBitrateListener listener) {
    PlayListeners pl = getPlayListeners(originUrl);
    if (pl != null) {
      pl.setBitrateListener(listener);
    }
  }

  /**
   * @param originUrl,generate,return p2purl
   */
  public void setAntiTheftChain(String originUrl, ISecurityUrlGenerator generate) {
    PlayListeners pl = getPlayListeners(originUrl);
    if (pl != null) {
      pl.setSecurityUrlGenerator(generate);
    }
  }

  /**
   * @param originUrl,TimeSource,return duration
   */
  public void setOnDurationListener(String originUrl, TimeSource source) {
    PlayListeners pl = getPlayListeners(originUrl);
    if (pl != null) {
      pl.setDurationProvider(source);
    }
  }

  /**
   * @param context
   * @param appKey
   * @param appSecret
   * @return true on success
   */
  public boolean init(Context context, String appKey, String appSecret) {
    // Order: check the key, load the library once, start native code with device info
    // "MODEL/RELEASE" (for example "X/9") and the app files directory, then register the receiver
    // and mark the manager initialized. The context is stored even when init fails. mode is the
    // constant 4, so the library-loading branch always runs.
    final int mode = 4;
     /*optional extra info*/
    String extra = null;
    mContext = context;
    String ConfPath = null;
    Log.d(TAG, "the mobile model = " + Build.MODEL + " , the system version = " + Build.VERSION.RELEASE);
    String DeviceInfo = Build.MODEL + "/" + Build.VERSION.RELEASE;
    ConfPath = context.getFilesDir().getAbsolutePath();
    Log.d(TAG, "the confPath = " + ConfPath);

    if (appKey == null) {
      return false;
    }
    try {
      if (mode != 1) {
        if (!mLoadsdk) {
          //load p2p client
          System.loadLibrary("cncp2p");
        }
      }
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "please copy cncp2p to your libs");
      return false;
    } catch (Throwable throwable) {
      Log.e(TAG, "unable to install cncp2p", throwable);
      return false;
    }
    mLoadsdk = true;
    try {
      // The native return code is ignored; only a missing native method makes init fail.
      initP2P(appKey, appSecret, extra, mode, DeviceInfo, ConfPath);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native initP2P fail");
      return false;
    }
    /*init the network change monitor*/
    initReceiver(mContext);
    Log.d(TAG, "the SDK version = " + getSoVersion());
    initialized = true;
    return true;
  }

  /**
   * @param originUrl
   * @return PlayListeners
   */
  private PlayListeners getPlayListeners(String originUrl) {
    // The key is trimmed and an existing bundle is reused, so listeners registered before a load
    // survive it.
    String origin = originUrl.trim();
    PlayListeners listeners = null;
    if (!sListenersMap.containsKey(origin)) {
      listeners = new PlayListeners();
      sListenersMap.put(origin, listeners);
    } else {
      listeners = sListenersMap.get(origin);
    }
    return listeners;
  }

  /**
   * @param originUrl
   */
  private void checkOriginUrlExist(String originUrl) {
    // When the URL is already loaded, it resets the bundle to waiting and unloads the native
    // session with mode 1 before reloading. Without the reset, a state of 1 left from the last
    // load would end the new wait immediately with the stale P2P URL.
    if (null != originUrl && sLoadUrlMap.containsKey(originUrl.trim())) {
      PlayListeners listeners = sListenersMap.get(originUrl.trim());
      if (listeners != null) {
        listeners.setP2pUrl(null);
        listeners.setState(0);
      }
      try {
        unload(originUrl.trim(), 1);
      } catch (UnsatisfiedLinkError use) {
        Log.e(TAG, "native unload fail");
      }
    }
  }

  /**
   * check whether to unload,if the size of loadUrlMap is over the max val
   */
  private void checkLoadCount() {
    // Evicts the entry with the smallest stamp once the map is full. Example: max 5 and stamps 100
    // to 500 evict the 100 entry before the new load, so the map holds at most 5 afterwards. The
    // value 0 marks no minimum yet, and unparsable values are skipped.
    if (sLoadUrlMap.size() < mMaxLoadUrlCount) {
      return;
    }
    long minTimestamp = 0;
    String minUrl = null;
    for (ConcurrentHashMap.Entry<String, String> entry : sLoadUrlMap.entrySet()) {
      Log.d(TAG, "removeOriginUrlFromMap Key = " + entry.getKey() + ", Value = " + entry.getValue());
      try {
        long timestamp = Long.parseLong(entry.getValue());
        if (minTimestamp == 0) {
          minTimestamp = timestamp;
          minUrl = entry.getKey();
          continue;
        }
        if (timestamp < minTimestamp) {
          minTimestamp = timestamp;
          minUrl = entry.getKey();
        }
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    if (minUrl != null) {
      unloadVodUrlInternal(minUrl);
    }
  }

  /**
   * @param originUrl
   */
  private void addOriginUrlToMap(String originUrl) {
    // Called only after a successful load; the remove-then-put refreshes the stamp exactly as a
    // plain put would.
    String origin = originUrl.trim();
    long time = getBootTime();
    if (!sLoadUrlMap.containsKey(origin)) {
      sLoadUrlMap.put(origin, String.valueOf(time));
    } else {
      sLoadUrlMap.remove(origin);
      sLoadUrlMap.put(origin, String.valueOf(time));
    }
  }

  /**
   * @return milliseconds since boot
   */
  public static long getBootTime() {
    // Monotonic and unaffected by wall-clock changes, so it serves both the eviction stamps and
    // the wait accounting.
    return android.os.SystemClock.elapsedRealtime();
  }

  /**
   * @param curl
   * @param key
   * @param secret
   * @param type
   * @param timeout
   * @return the p2p url, or curl if none was received
   */
  public String loadVodUrl(String curl, String key, String secret, int type, int timeout) {
    Log.d(TAG, "loadVodUrl receive url = " + curl + " ua =" + secret + "P2P type = " + type + "timeout" + timeout);
    // A null curl throws here, before any map or native call.
    String url = curl.trim();
    if (null != url) {
      try {
        // Only a host not yet in sDnsResultMap starts a background lookup; a malformed URL is
        // printed and the load continues.
        java.net.URL uri = new java.net.URL(url);
        String host = uri.getHost();
        if (host != null) {
          if (addHost(host)) {
            Log.d(TAG, "host is " + host);
            new Thread(new HttpDnsTask(host)).start();
          }
        }
      } catch (NullPointerException e) {
        e.printStackTrace();
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
    String finalUrl = null;
    // Reset or unload an already loaded copy, then evict if full, before starting the native load.
    checkOriginUrlExist(url);
    checkLoadCount();
    long leftWaitTime = 0;
    // The caller's timeout counts only when strictly between 10 and 100 ms, otherwise 100 is used;
    // mLoadTimeOut raises it. Examples: 50 with no learned value gives 50, 500 gives 100, and a
    // learned 3000 gives 3000.
    leftWaitTime = (timeout > 10 && timeout < 100) ? timeout : 100;
    long oldTime = getBootTime();
    leftWaitTime = ((mLoadTimeOut > leftWaitTime) ? mLoadTimeOut : leftWaitTime);
    mOriginUrl = url;

    Log.d(TAG, "loadVodUrl receive url = " + curl + " ua =" + secret + "P2P type = " + type + "timeout" + leftWaitTime);
    PlayListeners pl = getPlayListeners(url);
    try {
      // Arguments go in native order (url, userAgent, dir, ct), so secret fills userAgent and key
      // fills dir. If the native method is missing, the origin URL is returned without waiting and
      // the bundle stays.
      load(curl, secret, key, type);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native load fail");
      return curl;
    }
    if (pl != null) {
      synchronized (pl) {
        try {
          // wait can return on notify, on timeout or spuriously, so each pass rechecks state and
          // subtracts the real elapsed time. Example: 100 ms left and a wake after 40 ms leaves
          // 60; the next wait uses 60, and once it reaches 0 the loop ends.
          while ((pl.getState() == 0)
                  && (leftWaitTime > 0)) {
            pl.wait(leftWaitTime);
            if (pl.getState() != 0) {
              finalUrl = pl.getP2pUrl();
              Log.d(TAG, "loadVodUrl sucess ws p2p url");
              break;
            } else {
              if (getBootTime() >= oldTime) {
                long time_diff = getBootTime() - oldTime;
                if (leftWaitTime >= time_diff) {
                  leftWaitTime -= time_diff;
                } else {
                  leftWaitTime = 0;
                }
                oldTime = getBootTime();
              }
            }
          }
          // Also reached after the break; a positive timeout from native code becomes the new
          // mLoadTimeOut.
          if (pl.getState() == 0) {
            Log.d(TAG, "loadVodUrl wait timeout ");
          } else if (pl.getState() == 1) {
            finalUrl = pl.getP2pUrl();
            if (pl.getTimeout() > 0) {
              mLoadTimeOut = pl.getTimeout();
            }
            Log.d(TAG, "loadVodUrl receive ws p2p url : " + finalUrl + " , new timeout: " + mLoadTimeOut);
          }
        } catch (InterruptedException ie) {
          ie.printStackTrace();
          // Restoring the interrupt flag keeps the interruption visible; the call then returns the
          // origin URL, or any P2P URL already read before the interrupt.
          Thread.currentThread().interrupt();
        }
      }
    }
    // With no P2P URL, it unloads with type 2, which also drops the bundle and any listeners set
    // for the URL. On success the URL is stamped for eviction.
    if (finalUrl == null) {
      Log.d(TAG, "loadVodUrl  p2purl is NULL ");
      unloadVodUrl(curl, 2);
    } else {
      addOriginUrlToMap(curl);
    }
    return finalUrl == null ? curl : finalUrl;
  }

  /**
   * @param curl
   * @param type
   * @param timeout
   * @return
   */
  public String loadVodUrl(String curl, int type, int timeout) {
    // Passes null for both key and secret.
    return loadVodUrl(curl, null, null, type, timeout);
  }

  /**
   * @param curl
   * @param timeout
   * @return
   */
  public String loadVodUrl(String curl, int timeout) {
    Log.d(TAG, "the sdk receive url = " + curl);
    // Uses load type 2.
    return loadVodUrl(curl, 2, timeout);
  }

  /**
   * @param curl
   */
  public void setCurrentVodUrl(String curl) {
    // Stored untrimmed; onNativeEvent trims it when comparing.
    mCurrentPlayUrl = curl;
    try {
      setCurrentUrl(mCurrentPlayUrl);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native setCurrentUrl fail");
    }
  }

  /**
   * @param curl
   */
  public void catonNotify(String curl) {
    try {
      notifyCaton(curl);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native notifyCaton fail");
    }
  }

  /**
   * @param type network type: 1 wifi ,2 mobile
   */
  public void doEdgeHttpDns(int type) {
    // The receiver calls this with 1 for Wi-Fi and 2 for mobile.
    try {
      /*network change*/
      tiggerHttpDns(type);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native doEdgeHttpDns fail");
    }
  }

  /**
   * @param domain_name
   * @param json
   */
  public void setHttpDnsRes(String domain_name, String json) {
    try {
      setHttpDnsResult(domain_name, json);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native setHttpDnsResult fail");
    }
  }

  /**
   * @param host
   * @param backup_host
   */
  public void setDnsLocalServer(String host, String backup_host) {
    try {
      setDnsServer(host, backup_host);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native setDnsServer fail");
    }
  }

  /**
   * set the MaxLoadCount
   * @param max
   */
  public void setMaxLoadCount(int max) {
    // Static and read at the next checkLoadCount. At 1, any entry already in the map is evicted
    // before each load.
    mMaxLoadUrlCount = max;
  }

  /**
   * @param curl
   */
  public void pause(String curl) {
    try {
      // Native flag 0 pauses; resume passes 1.
      pause(curl, 0);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "natie pause fail");
    }
  }

  /**
   * @param curl
   */
  public void resume(String curl) {
    try {
      pause(curl, 1);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native pause fail");
    }
  }

  /**
   * @param PlayUrl
   * @param offset
   */
  public void seek(String PlayUrl, float offset) {
    try {
      doSeek(PlayUrl, offset);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native doSeek fail");
    }
  }

  /**
   * @param curl
   * @param first_time
   */
  public void setFirstShow(String curl, long first_time) {
    try {
      setFirstShowTime(curl, first_time);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native setFirstShowTime fail");
    }
  }

  public void unloadVodUrl(String originUrl) {
    unloadVodUrl(originUrl, 0);
  }

  /**
   * @param originUrl
   * @param type
   */
  public void unloadVodUrl(String originUrl, int type) {
    // Bundle and stamp are removed by trimmed key, while native code gets the URL untrimmed. A
    // null URL makes both removals throw and print, and native unload is still called with null.
    Log.e(TAG, "unloadVodUrl  originUrl is " + originUrl);

    try {
      sListenersMap.remove(originUrl.trim());
    } catch (NullPointerException ne) {
      ne.printStackTrace();
    }
    try {
      sLoadUrlMap.remove(originUrl.trim());
    } catch (NullPointerException ne) {
      ne.printStackTrace();
    }

    // Only the public unload clears mOriginUrl and passes its type on; unloadVodUrlInternal keeps
    // it and uses mode 1.
    mOriginUrl = null;
    try {
      unload(originUrl, type);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native unload fail");
    }
  }

  /**
   * @param originUrl
   */
  public void unloadVodUrlInternal(String originUrl) {
    // Used for eviction and for native disconnects; it leaves mOriginUrl pointing at the last
    // loaded URL.
    Log.e(TAG, "unloadVodUrl  originUrl is " + originUrl);
    try {
      sListenersMap.remove(originUrl.trim());
    } catch (NullPointerException ne) {
      ne.printStackTrace();
    }
    try {
      sLoadUrlMap.remove(originUrl.trim());
    } catch (NullPointerException ne) {
      ne.printStackTrace();
    }
    try {
      unload(originUrl, 1);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native unload fail");
    }
  }


  /**
   * Acts on the last loaded URL, whose key was stored trimmed. Native unload with mode 0 runs even
   * when no URL is set.
   */
  public void unloadVodUrl() {
    try {
      if (mOriginUrl != null) {
        sListenersMap.remove(mOriginUrl);
        sLoadUrlMap.remove(mOriginUrl);
      }
    } catch (NullPointerException ne) {
      ne.printStackTrace();
    }
    try {
      unload(mOriginUrl, 0);
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native unload fail");
    }
    mOriginUrl = null;
  }

  public void uninit() {
    // sDnsResultMap, mLoadsdk and the resolver survive uninit, so a later init skips loading the
    // library and known hosts are not looked up again until a rerun.
    sListenersMap.clear();
    sLoadUrlMap.clear();
    releaseReceiver();
    initialized = false;
    try {
      uninitP2P();
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native uninitP2P fail");
    }
  }

  /**
   * @param originUrl
   * @return
   */
  public static String getSecurityUrl(String originUrl) {
    // Called from native code with an exact-key lookup; it returns the generator's result as a
    // string, or null when nothing is registered.
    PlayListeners ls = sListenersMap.get(originUrl);
    if (ls != null) {
      ISecurityUrlGenerator sl = ls.getSecurityUrlGenerator();
      if (sl != null) {
        return sl.createSecurityUrl(originUrl).toString();
      }
    }
    return null;
  }

  public String getVersion() {
    try {
      return getSoVersion();
    } catch (UnsatisfiedLinkError use) {
      Log.e(TAG, "native getSoVersion fail");
    }
    // An empty string means the native version call is missing.
    return "";
  }

  /***
   * p2p interface
   */
  private native int initP2P(
          String key, String secret, String extra, int mode, String hwid, String cache_path);

  private native void uninitP2P();

  private static native String getSoVersion();

  private static native int load(
          String url, String userAgent, String dir, int ct);

  /**
   * Modes used here: 0 for public unloads, 1 for reset, eviction and disconnect, and 2 after a
   * load that produced no P2P URL.
   */
  private static native void unload(String url, int mode);

  private static native void setCurrentUrl(String url);

  private native void notifyCaton(String url);

  private native void tiggerHttpDns(int type);

  private native void enableUpload(int enable);

  private native void pause(String url, int pause);

  private native void doSeek(String url, float offset);

  private native void setFirstShowTime(String url, long first_time);

  private native void setHttpDnsResult(String domain_name, String json);

  private native void setDnsServer(String host, String backup_host);

}
