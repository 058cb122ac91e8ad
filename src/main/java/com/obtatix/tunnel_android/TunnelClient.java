/*
 * Carries IP packets between a local VPN service and remote tunnel servers over encrypted
 * sessions. start() launches three threads: one closes old direct sessions and builds new ones, a
 * heartbeat retries direct sessions every 30 seconds, and a main loop connects the default server
 * session, brings the VPN up once, and reconnects 3 seconds after that session closes. Packets
 * from the service reach onPacketReceived, which prefers a direct session whose subnet key matches
 * the destination and otherwise uses the server session. SessionReader threads pass decrypted
 * inbound packets back to the service. Every loop ends once stop() clears running.
 */
package com.obtatix.tunnel_android;

import android.util.Log;

import com.obtatix.tunnel_android.lib.IpPacketParser;
import com.obtatix.tunnel_android.lib.NetworkUtil;
import com.obtatix.tunnel_android.models.Address;
import com.obtatix.tunnel_android.models.DirectRoute;
import com.obtatix.tunnel_android.models.NetworkInfo;
import com.obtatix.tunnel_android.models.Route;
import com.obtatix.tunnel_android.models.Tuple;
import com.obtatix.tunnel_android.services.TunnelService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TunnelClient {
    private static final String TAG = "TunnelClient";
    private final TunnelService tunnelService;
    /**
     * Set after the first successful setupVpn, so later reconnects of the server session reuse the
     * VPN that is already running.
     */
    private boolean startVPN = false;
    /**
     * Volatile because the main, heartbeat and reader threads read it while stop() writes it from
     * another thread.
     */
    private volatile boolean running = true;
    /**
     * The main loop replaces this with a new instance on every connect attempt; onPacketReceived
     * writes to whichever instance is current.
     */
    private TunnelSession tunnelSession;
    private TunnelClientCallback callback;
    private int clusterID;
    /**
     * Keys are shared with directSessionMap, so the session built for a route is stored under the
     * same subnet key.
     */
    private Map<String, DirectRoute> directRouteMap;
    /**
     * Concurrent because the direct and heartbeat threads add sessions while onPacketReceived
     * iterates over the map.
     */
    private Map<String, TunnelSession> directSessionMap = new ConcurrentHashMap<>();
    private NetworkInfo networkInfo;
    private String token;

    public TunnelClient() {
        this.tunnelService = new TunnelService();
        // Registers onPacketReceived as the service's handler, so every packet the service emits
        // is routed through this client.
        this.tunnelService.onMsg(this::onPacketReceived);
    }

    public interface TunnelClientCallback {
        void onConnected();

        void onReconnect();

        void onDisconnected();

        void onError(Exception e);
    }

    public void setCallback(TunnelClientCallback callback) {
        this.callback = callback;
    }

    public void setClusterID(int clusterID) {
        this.clusterID = clusterID;
    }

    public void setDirectRouteMap(Map<String, DirectRoute> directRouteMap) {
        this.directRouteMap = directRouteMap;
    }

    public void setDirectSessionMap(Map<String, TunnelSession> directSessionMap) {
        this.directSessionMap = directSessionMap;
    }

    public void setNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setStartVPN(boolean startVPN) {
        this.startVPN = startVPN;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTunnelSession(TunnelSession tunnelSession) {
        this.tunnelSession = tunnelSession;
    }

    /**
     * Does nothing until the route map, token and network info are all set. The first pass
     * rebuilds sessions that exist but are closed. The second pass opens sessions for route keys
     * that have none yet. A failed Connect is only logged, so that key stays closed or absent and
     * the next heartbeat retries it.
     */
    private void tryEstablishDirectSession() {
        if (directRouteMap == null || token == null || networkInfo == null)
            return;

        // 遍历 directRouteMap 创建直连会话
        Set<String> directRouteKeys = directRouteMap.keySet();
        // This is a live view of the concurrent map, not a snapshot, so the contains check in the
        // second loop sees the map as it is at that moment.
        Set<String> directSessionKeys = directSessionMap.keySet();


        for (Map.Entry<String, TunnelSession> directSessionEntry : directSessionMap.entrySet()) {
            String key = directSessionEntry.getKey();
            TunnelSession directSession = directSessionEntry.getValue();
            // Sessions that are still open are left alone; only closed ones are rebuilt.
            if (!directSession.isClose())
                continue;

            DirectRoute directRoute = directRouteMap.get(key);
            // If the route behind a closed session has been removed, that session stays in the
            // map, closed, and is not rebuilt.
            if(directRoute == null)
                continue;

            Log.i(TAG,"直连会话 " + key + " 已关闭，尝试重新连接。。。。。");
            TunnelSession session = new TunnelSession(
                    directRoute.getCipher(),
                    directRoute.getIp(),
                    directRoute.getPort(),
                    this.token,
                    this.networkInfo.getIp(),
                    this.clusterID
            );

            try {
                session.Connect();
                Log.i(TAG,"建立直连会话成功 " + key);
                // Puts the new session under the same key, which drops the closed one. Each
                // session that connects gets its own reader thread feeding the service.
                directSessionMap.put(key, session);
                SessionReader sessionReader = new SessionReader(key, session, tunnelService);
                sessionReader.start();
            } catch (Exception e) {
                Log.e(TAG,"建立直连会话失败 " + key, e);
            }
        }

        // 新增加的路由添加
        for (String key : directRouteKeys) {
            // Keys that already have a session, open or closed, are skipped here because the first
            // loop handles them.
            if (directSessionKeys.contains(key))
                continue;

            DirectRoute directRoute = directRouteMap.get(key);
            if(directRoute == null)
                continue;

            Log.i(TAG,"开始建立直连会话 " + key);
            TunnelSession session = new TunnelSession(
                    directRoute.getCipher(),
                    directRoute.getIp(),
                    directRoute.getPort(),
                    this.token,
                    this.networkInfo.getIp(),
                    this.clusterID
            );
            // 建立直连会话成功后，存储到 directSessionMap 中
            try {
                session.Connect();
                Log.i(TAG,"建立直连会话成功 " + key);
                directSessionMap.put(key, session);
                SessionReader sessionReader = new SessionReader(key, session, tunnelService);
                sessionReader.start();
            } catch (Exception e) {
                Log.e(TAG,"建立直连会话失败 " + key, e);
            }
        }
    }

    /**
     * Only the first length bytes of data are forwarded, as a copy. The second element of the
     * parse result is used as the destination IP. If parsing returns null, the packet goes
     * straight to the server session.
     */
    public void onPacketReceived(byte[] data, int length) {
        Tuple<String, String> parseResult = IpPacketParser.parsePacket(data, length);
        if (parseResult != null) {
            String dstIP = parseResult.getSecond();
            TunnelSession sendTunnel = null;
            // Every entry is scanned and the last matching key wins. With overlapping subnets, the
            // choice therefore follows map iteration order, not prefix length.
            for (Map.Entry<String, TunnelSession> directSessionEntry : directSessionMap.entrySet()) {
                String key = directSessionEntry.getKey();
                TunnelSession session = directSessionEntry.getValue();
                if (NetworkUtil.isIPInSubnet(dstIP, key)) {
                    sendTunnel = session;
                }
            }

            // If the write to a direct session fails, it is logged and the packet falls through to
            // the server session instead of being lost. The direct session is not closed here.
            if (sendTunnel != null && !sendTunnel.isClose()) {
                try {
                    sendTunnel.write(Arrays.copyOfRange(data, 0, length));
                    return;
                } catch (IOException e) {
                    Log.w(TAG, "write to direct session fail");
                }
            }
        }
        if (tunnelSession != null) {
            try {
                tunnelSession.write(Arrays.copyOfRange(data, 0, length));
            } catch (IOException e) {
                Log.w(TAG, "write to server fail");
                // Closing the server session ends checkAlive in the main loop, which then
                // reconnects.
                tunnelSession.close();
            }
        } else {
            Log.w(TAG, "onPacketReceived: default is null or closed");
        }
    }

    /**
     * Stores the parameters, adds the gateway's own subnet to networkInfo's route list, and starts
     * the three worker threads. It returns immediately.
     */
    public void start(String cipher, String serverIp, int serverPort, String token, int clusterID, NetworkInfo networkInfo, Map<String, DirectRoute> directRouteMap) {
        this.directRouteMap = directRouteMap;
        this.token = token;
        this.clusterID = clusterID;
        this.networkInfo = networkInfo;

        // 补充路由
        String gateway = networkInfo.getGateway();
        String myNetAddress = gateway.substring(0, gateway.lastIndexOf('.') + 1) + "0";
        String myNet = myNetAddress + "/" + this.networkInfo.getMask();
        this.networkInfo.getRoutes().add(myNet);

        // 直连线程
        Thread directThread = new Thread(() -> {
            // Closes sessions left over from an earlier start before new ones are built.
            this.directSessionMap.forEach((k, v) -> {
                v.close();
            });
            this.directSessionMap.clear();
            if (directRouteMap != null) {
                tryEstablishDirectSession();
            }
        });
        directThread.start();
        // 心跳线程，30s后执行，每30s重试建立直连
        Thread heartbeatThread = new Thread(() -> {
            // The direct thread makes the first attempt, so the heartbeat waits 30 seconds before
            // its first retry.
            try {
                TimeUnit.SECONDS.sleep(30);
            } catch (Exception e) {
                // 被中断时不停止重试
            }
            // Failures are caught inside the loop, so one bad attempt never ends the retries; only
            // clearing running does.
            while (running) {
                try {
                    tryEstablishDirectSession();
                } catch (Exception e) {
                    Log.e(TAG, "创建直连会话失败", e);
                } finally {
                    try {
                        TimeUnit.SECONDS.sleep(30);
                    } catch (Exception e) {
                        // 被中断时不停止重试
                    }
                }
            }
        });
        heartbeatThread.start();


        Thread mainThread = new Thread(() -> {
            while (running) {
                // A new session is built on every pass because Connect sets up the connection only
                // on that object.
                tunnelSession = new TunnelSession(cipher, serverIp, serverPort, token, networkInfo.getIp(), clusterID);
                try {
                    Log.d(TAG,"connecting to server " + serverIp + ":" + serverPort);
                    tunnelSession.Connect();
                    Log.d(TAG,"connect to server success");

                    // The VPN is set up only after the first successful connect. If setup throws,
                    // startVPN stays false and the next pass tries again.
                    if (!startVPN) {
                        Log.d(TAG, "setting up vpn");
                        setupVpn(networkInfo);
                        Log.d(TAG, "start vpn ok, routes " + networkInfo.getRoutes() + " address " + networkInfo.getIp() + " dns " + networkInfo.getDns());
                        startVPN = true;
                    }

                    if (callback != null) {
                        callback.onConnected();
                    }

                    // The reader forwards inbound packets while checkAlive blocks this thread
                    // until the session closes or running is cleared.
                    SessionReader reader = new SessionReader("TunnelSession", tunnelSession, tunnelService);
                    reader.start();
                    checkAlive();
                    // Closing here also covers the case where checkAlive returned only because
                    // running was cleared.
                    tunnelSession.close();

                    if (callback != null && running) {
                        callback.onReconnect();
                        Log.d(TAG, "reconnecting");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error starting VPN", e);
                    // If Connect failed, the session's fields are still null, so this close does
                    // nothing.
                    tunnelSession.close();
                }
                try {
                    // Waits 3 seconds between connect attempts. An interrupt only cuts the wait
                    // short.
                    TimeUnit.SECONDS.sleep(3);
                } catch (InterruptedException e) {
                    continue;
                }
            }
        });
        mainThread.start();
    }

    /**
     * Polls the current server session every 10 seconds. It returns when the session reports
     * closed or when running is cleared.
     */
    private void checkAlive() {
        while (running) {
            if (!tunnelSession.isClose()) {
                Log.d(TAG,"session is alive");
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                    Log.d(TAG, "thread sleep fail " + e.getMessage());
                }
                continue;
            }
            Log.w(TAG,"session is close");
            break;
        }
    }


    /**
     * Turns each "address/prefix" route string into a Route. Entries without exactly one slash are
     * skipped. A prefix that is not a number throws NumberFormatException, which the main loop
     * catches, closing the session and retrying.
     */
    private void setupVpn(NetworkInfo networkInfo) {
        List<Route> routes = new ArrayList<>();
        for (int i = 0; i < networkInfo.getRoutes().size(); i++) {
            String[] parts = networkInfo.getRoutes().get(i).split("/");
            if (parts.length == 2) {
                routes.add(new Route(parts[0], Integer.parseInt(parts[1])));
            }
        }

        Address address = new Address(networkInfo.getIp(), networkInfo.getMask());
        tunnelService.startVpn(routes, address, networkInfo.getDns());
    }

    public void stop() {
        // Clearing running first makes every worker loop exit at its next check. Closing the
        // sessions also ends reads that are blocked.
        running = false;
        try {
            Log.d(TAG, "stop...");
            if (tunnelSession != null) {
                tunnelSession.close();
            }
            // The direct sessions are closed but stay in the map; the next start clears it.
            directSessionMap.forEach((k, v) -> v.close());
            tunnelService.stopVpn();
            if (callback != null) {
                callback.onDisconnected();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping VPN", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * One reader thread per session. It stops when running is cleared, when read returns null, or
     * when read throws. In the last case it also closes the session, so isClose reports it and the
     * heartbeat or main loop can rebuild it.
     */
    private class SessionReader extends Thread {
        private final String name;
        private final TunnelSession session;
        private final TunnelService service;

        private SessionReader(String name, TunnelSession session, TunnelService service) {
            this.name = name;
            this.session = session;
            this.service = service;
        }


        @Override
        public void run() {
            while (running) {
                try {
                    byte[] data = session.read();
                    if (data != null) {
                        service.sendMsg(data, data.length);
                    } else {
                        Log.w(TAG, "read from session fail");
                        break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "read data error", e);
                    session.close();
                    break;
                }
            }
            Log.i(TAG, "reader " + name + " finish");
        }
    }
}
