package app.maps.support;

/**
 * The blocking work of one map-service call. It runs on the client's worker thread and may issue
 * sub-requests bound to the request; its result goes to the ApiListener.
 */
public interface ApiHandler {
    Object fetchInfo(ApiRequest request) throws Exception;
}
