package net.belnetec.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SdkMainTest extends SdkTestCase {
    @Test
    public void initStartsTheSdk() {
        assertTrue(SdkMain.inited());
        assertEquals(API_KEY, SdkMain.getApiToken());
    }
}
