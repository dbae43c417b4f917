// Stand-in for the Kotlin lambda singleton (R8 name K_2) that lifecycle's ViewModelInitializer stores.
package androidx.lifecycle;

import functions.ResultDelivery;

public final class K_2 implements ResultDelivery {
    public static final K_2 a = new K_2();

    @Override
    public Object invoke(Object extras) {
        return null;
    }
}
