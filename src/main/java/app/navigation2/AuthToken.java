/*
 * Pairs an authorization token string with the client configuration it was obtained through.
 */
package app.navigation2;

import app.maps.support.HttpClient;

public final class AuthToken {
    public final String value;
    public final HttpClient client;

    public AuthToken(String token, HttpClient config) {
        value = token;
        client = config;
    }
}
