import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpFetcher against the score server replacement on loopback, named through stubs/hosts.
 */
public class HttpFetcherTest {
    private static final int PORT = 18080;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameDriver.startScoreServer(PORT);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor(5, TimeUnit.SECONDS);
    }

    private static String request(int port, String hash) {
        return HttpFetcher.fetchUrl("http://scores.example:" + port + "/?0&0&1&0&" + hash);
    }

    @Test
    public void aStatus200GivesTheBody() {
        assertEquals("0&&999999&&999999&&999999&&999999&&999999",
                request(PORT, Integer.toString("0010".hashCode())));
    }

    @Test
    public void anotherStatusGivesNull() {
        assertNull(request(PORT, "1"));
    }

    @Test
    public void noServerGivesNull() {
        assertNull(request(PORT + 1, Integer.toString("0010".hashCode())));
    }
}
