package com.dorlalor.osvv.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dorlalor.osvv.AppTestRunner;
import com.dorlalor.osvv.TestSupport;
import com.dorlalor.osvv.data.MessageDTO;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import vmprovider.ProviderStandIn;

/** JSONManager's session rules, against the provider stand-in. */
@RunWith(AppTestRunner.class)
public class JSONManagerTest {

    private static final String SERVER = "https://voicemail.vmprovider.example";

    private ProviderStandIn provider;

    @Before
    public void setUp() throws Exception {
        provider = TestSupport.provider();
    }

    @Test
    public void anExpiredSessionIsRecreatedOnce() throws Exception {
        final JSONManager json = new JSONManager("5551234567", "1234", "4321", SERVER, "test");
        assertEquals(3, json.getMessagesSince("0").length);

        provider.expireSessions();
        // After expiry the same call still succeeds, because the session is recreated and the call
        // is retried.
        assertEquals(3, json.getMessagesSince("0").length);

        // The new session's login is refused: that answer is the one the caller gets.
        provider.expireSessions();
        provider.user("5551234567:1234").password = "changed";
        assertThrows(InvalidLoginException.class, () -> json.getMessagesSince("0"));
    }

    @Test
    public void anAnswerThatIsNoJSONRPCMeansOffline() {
        JSONManager json = new JSONManager("jsmith@pbx.example", "secret", SERVER + "/elsewhere", "test");
        assertThrows(JSONServerOfflineException.class, json::testConnection);
    }

    @Test
    public void theSevenFractionDigitsOfATimeAreTenMillionthsOfASecond() throws Exception {
        // Seven fraction digits are ten-millionths of a second: .9990000 is 9,990,000 of them, or
        // 0.999 s, so the expected time ends in 999 ms.
        TestSupport.voicemail(provider, "5551234567:1234", "tn-1").receivedAt = "2026-12-01T09:15:00.9990000+0000";
        MessageDTO alice = new JSONManager("5551234567", "1234", "4321", SERVER, "test").getMessagesSince("0")[0];
        assertEquals(Instant.parse("2026-12-01T09:15:00.999Z").toEpochMilli(), alice.getReceivedAt().getTime());
    }
}
