// Stand-in for the service type a ServiceRegistry returns (used as a type only).
package app.registry;

public class RegisteredService {
}
