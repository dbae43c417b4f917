/*
 * API executor bound to one HttpClient; it adds nothing to ApiExecutor beyond this constructor.
 */
package app.navigation2;

import app.maps.support.ApiExecutor;
import app.maps.support.HttpClient;

public final class NavigationRequest extends ApiExecutor {
    public NavigationRequest(HttpClient config) {
        super(config);
    }
}
