/*
 * Checks how ApiClient reports a reply that an ArrayCallback cannot read as a JSON array. The
 * request for movies_filters must end in onError with a Volley ParseError rather than in
 * onSuccess.
 */
package com.britetro.cobratv;

import static org.junit.Assert.assertTrue;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.britetro.cobratv.network.ApiClient;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void aReplyOfTheOtherKindReachesOnError() throws Exception {
        TestSupport.startServer();
        // Whichever callback fires stores its argument here, so the wait below ends on either
        // outcome and the assertion can tell which one it was.
        AtomicReference<Object> outcome = new AtomicReference<>();
        ApiClient.getInstance().request(new JSONObject().put("mode", "movies_filters"), new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                outcome.set(jsonArray);
            }

            @Override
            public void onError(VolleyError error) {
                outcome.set(error);
            }
        });
        TestSupport.idleUntil(() -> outcome.get() != null);
        assertTrue(outcome.get() instanceof ParseError);
    }
}
