// Stand-in for kotlin.jvm.functions.Function1.
package functions;

public interface ResultDelivery {
    Object invoke(Object value);
}
