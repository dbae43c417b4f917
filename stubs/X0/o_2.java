// Stand-in for okhttp3.Handshake (R8 name o_2).
package X0;

import java.util.List;

public final class o_2 {
    public final E_2 tlsVersion;
    public final i_2 cipherSuite;
    public final List localCertificates;
    /**
     * The certificate lambda is stored as given and never called here; okhttp's Handshake calls it
     * lazily for peerCertificates.
     */
    public final n peerCertificates;

    public o_2(E_2 tlsVersion, i_2 cipherSuite, List localCertificates, n peerCertificates) {
        this.tlsVersion = tlsVersion;
        this.cipherSuite = cipherSuite;
        this.localCertificates = localCertificates;
        this.peerCertificates = peerCertificates;
    }
}
