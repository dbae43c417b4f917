package app.mapdata;

import android.net.Network;

public final class NetworkState {
    public static final NetworkState DISCONNECTED;

    public final Network network;
    public final boolean connected;
    public final boolean validated;

    public NetworkState(Network network, boolean connected, boolean validated) {
        this.network = network;
        this.connected = connected;
        this.validated = validated;
    }

    static {
        // This state has no network, so refreshNetwork never reports it as newly available.
        DISCONNECTED = new NetworkState(null, true, false);
    }

}
