/*
 * Starts the stub server, registers app signing and builds an HttpClient as the picker does; the
 * test sends one oversized region request, then feeds statuses straight to failure to check the
 * client code, error code, retry delay and block time each maps to.
 */
package app.maps.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppSigning;
import testsupport.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpClient client;

    @Before
    public void setUp() {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppSigning.register(context);
        // As PlacePickerActivity creates it.
        String serviceUrl = SdkUtils.readMetaDataString(context, "cn.zalleno.maps.SERVICE_URL", "https://maps.example");
        String datasetId = SdkUtils.readMetaDataString(context, "cn.zalleno.maps.DATASET_ID", "town");
        client = new HttpClient(serviceUrl, datasetId, SdkUtils.obtainCachedClient(context, serviceUrl, datasetId), null);
    }

    /** Runs handler through send and waits for the main-thread delivery: {result, error}. */
    private Object[] sendAndWait(ApiHandler handler) throws InterruptedException {
        // The third slot stays null until the callback runs, then records whether it ran on the
        // main looper.
        Object[] delivered = new Object[3];
        client.send(handler, (result, error) -> {
            delivered[0] = result;
            delivered[1] = error;
            delivered[2] = Looper.myLooper() == Looper.getMainLooper();
        });
        long deadline = System.currentTimeMillis() + 15000L;
        // Real sleeps let the network thread work; idling the main looper runs the posted
        // delivery.
        while (delivered[2] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails both on timeout, when the slot is still null, and on delivery off the main thread.
        assertEquals(Boolean.TRUE, delivered[2]);
        return delivered;
    }

    @Test
    public void httpErrorsMapToClientCodes() throws Exception {
        // A bounding box of 0.3 by 0.3 degrees is answered with 413 by the stub.
        Object[] tooLarge = sendAndWait(request -> client.request("maps/region",
                Collections.singletonMap("bbox", "99.9,21.5,100.2,21.8"), null, request));
        ApiException error = (ApiException) tooLarge[1];
        assertEquals(2003, error.code);
        assertEquals("VIEWPORT_TOO_LARGE", error.errorCode);
        assertEquals(413, error.statusCode);

        // failure maps a status without any request: 401 with INVALID_API_KEY gives 2002.
        assertEquals(2002, client.failure(401, "{\"errorCode\":\"INVALID_API_KEY\"}", null).code);
        // The third argument "30" becomes 30000 ms and also blocks the client identity about 30 s
        // ahead; the check allows 1 s for elapsed time.
        ApiException busy = client.failure(429, "", "30");
        assertEquals(2005, busy.code);
        assertEquals(30000L, busy.retryAfterMillis);
        assertTrue(client.identity.blockedUntil > System.currentTimeMillis() + 29000L);
        // A non-JSON body falls back to the generic HTTP_ERROR code and a message of "HTTP " plus
        // the status.
        ApiException down = client.failure(502, "<html>", null);
        assertEquals(2005, down.code);
        assertEquals("HTTP_ERROR", down.errorCode);
        assertEquals("HTTP 502", down.getMessage());
    }
}
