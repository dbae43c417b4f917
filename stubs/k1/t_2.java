// Stand-in for okio.SocketAsyncTimeout (R8 name t_2).
package k1;

import java.net.Socket;

public final class t_2 {
    public final Socket a;

    public t_2(Socket socket) {
        this.a = socket;
    }
}
