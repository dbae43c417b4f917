/*
 * Runs one of two API requests with an empty parameter map on the given client, chosen by kind: 0
 * requests "bootstrap" and any other value requests "authorization". The result of request is
 * returned as is.
 */
package app.navigation2;

import app.maps.support.ApiHandler;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.Collections;

public final class InitRequest implements ApiHandler {
    public final int kind;
    public final HttpClient config;

    public InitRequest(HttpClient config, int kind) {
        this.kind = kind;
        this.config = config;
    }

    @Override
    public final Object fetchInfo(ApiRequest request) {
        HttpClient instance = this.config;
        switch (this.kind) {
                case 0:
                        NavigationForegroundService activeService = NavigationForegroundService.activeService;
                return instance.request("bootstrap", Collections.emptyMap(), null, request);default:
                return instance.request("authorization", Collections.emptyMap(), null, request);}
    }
}
