package app.maps.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;

import org.json.JSONObject;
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
        Object[] delivered = new Object[3];
        client.send(handler, (result, error) -> {
            delivered[0] = result;
            delivered[1] = error;
            delivered[2] = Looper.myLooper() == Looper.getMainLooper();
        });
        long deadline = System.currentTimeMillis() + 15000L;
        while (delivered[2] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, delivered[2]);
        return delivered;
    }

    @Test
    public void getPostAndHttpErrorAgainstStubServer() throws Exception {
        Object[] bootstrap = sendAndWait(request -> client.request("bootstrap", Collections.emptyMap(), null, request));
        assertNull(bootstrap[1]);
        assertTrue(((JSONObject) bootstrap[0]).getJSONArray("capabilities").toString().contains("navigation"));
        assertTrue(client.expiresAtMillis() > System.currentTimeMillis());

        JSONObject route = (JSONObject) client.execute(request -> client.post("navigation/driving", Collections.emptyMap(),
                new JSONObject()
                        .put("origin", new JSONObject().put("latitude", 21.67623).put("longitude", 100.02228))
                        .put("destination", new JSONObject().put("latitude", 21.67750).put("longitude", 100.02400))
                        .put("version", client.execute(request)).put("policy", "TIME").put("routingVersion", 1)
                        .put("guidanceVersion", 2), request));
        assertEquals("WGS84", route.getString("coordinateSystem"));
        assertTrue(route.getJSONArray("path").length() >= 2);

        Object[] tooLarge = sendAndWait(request -> client.request("maps/region",
                Collections.singletonMap("bbox", "99.9,21.5,100.2,21.8"), null, request));
        ApiException error = (ApiException) tooLarge[1];
        assertEquals(2003, error.code);
        assertEquals("VIEWPORT_TOO_LARGE", error.errorCode);
        assertEquals(413, error.statusCode);
    }
}
