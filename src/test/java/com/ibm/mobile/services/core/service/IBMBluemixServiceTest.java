package com.ibm.mobile.services.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.mobile.services.core.BluemixTestBase;
import com.ibm.mobile.services.core.internal.IBMMutableHttpRequestImpl;

import java.net.URL;

import org.junit.Test;

public class IBMBluemixServiceTest extends BluemixTestBase {

    /**
     * A caller's service: its version comes from the service.properties beside it, its parameters
     * from the test app's dev_config.json.
     */
    public static class SampleService extends IBMBluemixService {

        @Override
        public boolean shouldRewriteDomain() {
            return false;
        }
    }

    @Test
    public void serviceTakesItsConfigurationAndNamesItselfOnRequests() throws Exception {
        initialize();
        SampleService service = new SampleService();
        assertEquals("2.0.0", service.getVersion());
        assertEquals("test", service.params.getString("region"));

        IBMMutableHttpRequestImpl request = new IBMMutableHttpRequestImpl(service);
        request.setUrl(new URL(route + "/service"));
        await(request.sendRequest());
        assertEquals(SampleService.class.getName(), lastHeaders.getFirst("IBM-SDK-Service-Name"));
        assertEquals("2.0.0", lastHeaders.getFirst("IBM-SDK-Service-Version"));
        assertFalse(lastHeaders.containsKey("X-Rewrite-Domain"));
    }
}
