// Stand-in for okio's AsyncTimeout source / InputStreamSource (R8 name d_2), as an InputStream.
package k1;

import java.io.IOException;
import java.io.InputStream;

public final class d_2 extends InputStream {
    public final InputStream in;
    public final t_2 timeout;

    public d_2(t_2 timeout, int kind, d_2 source) {
        this.in = source;
        this.timeout = timeout;
    }

    public d_2(InputStream in, int kind, t_2 timeout) {
        this.in = in;
        this.timeout = timeout;
    }

    /**
     * Reads go straight to in; the timeout is never entered, unlike okio's AsyncTimeout source.
     */
    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
