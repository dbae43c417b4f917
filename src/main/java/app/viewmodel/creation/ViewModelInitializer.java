/*
 * Pairs a class with the shared static value K_2.a, storing them in fields a and b.
 */
package app.viewmodel.creation;

import functions.ResultDelivery;

import androidx.lifecycle.K_2;

public final class ViewModelInitializer {
    public final Class a;
    public final ResultDelivery b;

    public ViewModelInitializer(Class cls) {
        K_2 initializer = K_2.a;
        this.a = cls;
        this.b = initializer;
    }
}
