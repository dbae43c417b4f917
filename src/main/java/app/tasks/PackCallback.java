/*
 * Receives pack loading outcomes: an indexed serializable result, or an error signal.
 */
package app.tasks;

import java.io.Serializable;

public interface PackCallback {
    void onPackResult(int index, Serializable data);
    void onPackError();
}
