package testsupport;

/**
 * Starts the stub server for https://maps.example (stubs/server/TownServer) once per JVM. It is
 * loaded by the system class loader, outside Robolectric's sandbox, so every test class shares it.
 */
public final class StubServer {
    private StubServer() {
    }

    public static void start() {
        call("ensureStarted");
    }

    /** Takes the server away, as when the phone loses the service; start brings it back. */
    public static void stop() {
        call("stop");
    }

    private static void call(String method) {
        try {
            Class.forName("server.TownServer", true, ClassLoader.getSystemClassLoader()).getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stub server did not " + method, e.getCause() == null ? e : e.getCause());
        }
    }
}
