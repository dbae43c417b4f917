package testsupport;

/**
 * Starts the stub server for https://maps.example (stubs/server/TownServer) once per JVM. It is
 * loaded by the system class loader, outside Robolectric's sandbox, so every test class shares it.
 */
public final class StubServer {
    private StubServer() {
    }

    public static void start() {
        try {
            Class.forName("server.TownServer", true, ClassLoader.getSystemClassLoader()).getMethod("ensureStarted").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stub server did not start", e.getCause() == null ? e : e.getCause());
        }
    }
}
