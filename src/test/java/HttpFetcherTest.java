/*
 * Runs HttpFetcher.fetchUrl against the score server process on a fixed port and against a
 * hand-written socket server, checking that it returns a body only for a complete 200 reply and
 * null otherwise. The shared server starts once before all tests and is destroyed after them. The
 * cut-short test and the no-server test use the two ports just above it, so they never reach that
 * process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
        // Waits up to five seconds for the process to exit, so its port is released before another
        // test class binds it.
        server.waitFor(5, TimeUnit.SECONDS);
    }

    private static String request(int port, String hash) {
        // The four query fields 0, 0, 1, 0 are followed by the hash the caller supplies; the tests
        // pass the hash of "0010", those fields joined, for a reply the server accepts.
        return HttpFetcher.fetchUrl("http://scores.example:" + port + "/?0&0&1&0&" + hash);
    }

    @Test
    public void aStatus200GivesTheBody() {
        assertEquals("0&&999999&&999999&&999999&&999999&&999999",
                request(PORT, Integer.toString("0010".hashCode())));
    }

    @Test
    public void anotherStatusGivesNull() {
        // With a hash of 1 the server replies with a status other than 200, and fetchUrl yields no
        // body.
        assertNull(request(PORT, "1"));
    }

    @Test
    public void aBodyCutShortByAnErrorGivesNull() throws Exception {
        // A backlog of one on loopback, on a port two above the shared server, used by this test
        // alone.
        try (ServerSocket listener = new ServerSocket(PORT + 2, 1, InetAddress.getLoopbackAddress())) {
            Thread cut = new Thread(() -> {
                try (Socket client = listener.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads the request headers up to their blank line before answering, so the
                    // reply does not race the request.
                    while (!request.readLine().isEmpty()) {
                    }
                    // The header promises 100 body bytes but only four follow, so the reader is
                    // still waiting when the connection drops.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0&AB".getBytes());
                    // Sleeps so the fetcher has read the headers and the partial body before the
                    // reset arrives.
                    Thread.sleep(300);
                    // closed with no linger time, the connection is reset
                    client.setSoLinger(true, 0);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            cut.start();
            assertNull(HttpFetcher.fetchUrl("http://scores.example:" + (PORT + 2) + "/"));
            // Waits for the server thread to finish before the listener closes at the end of the
            // try block.
            cut.join();
        }
    }

    @Test
    public void noServerGivesNull() {
        // Nothing listens on PORT + 1, so the connection is refused and fetchUrl returns null
        // rather than throwing.
        assertNull(request(PORT + 1, Integer.toString("0010".hashCode())));
    }
}
