/*
 * Callback that receives one LocationFix, which may be an error fix.
 */
package app.location;

public interface FixListener {
    void onFix(LocationFix fix);
}
