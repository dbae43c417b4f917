package cn.zalleno.mapsdk.internal;

import java.util.concurrent.ConcurrentHashMap;

/** Process-wide upload sessions, keyed by server. */
public final class UploadSessions {
    public static final ConcurrentHashMap sessions = new ConcurrentHashMap();
}
