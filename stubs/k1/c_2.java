// Stand-in for okio's AsyncTimeout sink / OutputStreamSink (R8 name c_2), as an OutputStream.
package k1;

import java.io.IOException;
import java.io.OutputStream;

public final class c_2 extends OutputStream {
    public final OutputStream out;
    public final t_2 timeout;

    public c_2(t_2 timeout, int kind, c_2 sink) {
        this.out = sink;
        this.timeout = timeout;
    }

    public c_2(OutputStream out, int kind, t_2 timeout) {
        this.out = out;
        this.timeout = timeout;
    }

    /**
     * Writes go straight to out; the timeout is never entered, unlike okio's AsyncTimeout sink.
     */
    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
