// Stand-in for the library object behind DispatchRunnable's default kind (used as a type only).
package pool;

public class PoolHolder {
}
