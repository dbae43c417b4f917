// Stand-in for an okhttp event type (R8 name x_2), used as a type only.
package X0;

public class x_2 {
}
