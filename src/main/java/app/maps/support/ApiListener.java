package app.maps.support;

/** Receives one call's result on the main thread; error is null on success. */
public interface ApiListener {
    void onResult(Object result, ApiException error);
}
