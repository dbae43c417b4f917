package app.mapdata;

import android.net.Network;

public final class NetworkState {
    public static final NetworkState UNKNOWN;

    public final Network network;
    public final boolean connected;
    public final boolean validated;

    public NetworkState(Network network, boolean connected, boolean validated) {
        this.network = network;
        this.connected = connected;
        this.validated = validated;
    }

    static {
        // The state when the system cannot tell: counted as connected, but with no network, so
        // refreshNetwork never reports it as newly available.
        UNKNOWN = new NetworkState(null, true, false);
    }

}
