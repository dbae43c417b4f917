package cn.zalleno.mapsdk.internal;

/** The upload server asked for a login (401/403); the queued road stays "login-required". */
public final class LoginRequiredException extends Exception {
    public LoginRequiredException(String message) {
        super(message);
    }
}
