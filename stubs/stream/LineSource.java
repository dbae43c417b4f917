// Stand-in for okio.BufferedSource.readUtf8LineStrict(limit).
package stream;

import java.io.EOFException;

public interface LineSource {
    /**
     * Declares only EOFException, while okio's readUtf8LineStrict declares IOException.
     */
    String readLine(long limit) throws EOFException;
}
