package game.conquest.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Posts through ConquestActivity to the game-server stand-in at conquest.example. */
@RunWith(RobolectricTestRunner.class)
public class PresenceMessageTest {
    private final ConquestActivity activity =
            Robolectric.buildActivity(ConquestActivity.class).setup().get();
    private HttpsServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Polls until the request is done, for at most ten seconds. */
    private String reply() throws InterruptedException {
        // The sleep runs in the update clause, only after a poll that gave null; 1000 polls of 10
        // ms bound the wait near ten seconds.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            final String reply = activity.presenceMessage("");
            if (reply != null) return reply;
        }
        throw new AssertionError("no reply");
    }

    @Test
    public void presenceMessageGetsTheServersReply() throws Exception {
        // The handler blocks on this future to hold the reply back while the test polls; the
        // timeout releases it if the test stops early.
        final var replying =
                new CompletableFuture<Void>().completeOnTimeout(null, 10, TimeUnit.SECONDS);
        server = ConquestServer.start(exchange -> {
            replying.join();
            ConquestServer.reply(exchange);
        });
        assertNull(activity.presenceMessage("hello"));
        assertNull(activity.presenceMessage(""));
        replying.complete(null);
        assertEquals("received hello", reply());
    }

    @Test
    public void noRequestUnreachableRedirectedOrOversizedGiveEmpty() throws Exception {
        // With no request started, the poll answers "" at once.
        assertEquals("", activity.presenceMessage(""));
        assertNull(activity.presenceMessage("hello"));
        assertEquals("", reply());
        server = ConquestServer.start(exchange -> {
            exchange.getResponseHeaders().set("Location", "/conquest/v1");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // A 302 response makes duelRequest throw IOException.
        assertThrows(IOException.class, () -> activity.duelRequest("hello"));
        // Stopped first, since the next server binds the same address.
        server.stop(0);
        server = ConquestServer.start(ConquestServer::reply);
        // Sized so that "received " plus the message is exactly 1,048,576 bytes, which is still
        // returned; one byte more gives "".
        activity.presenceMessage("m".repeat(1_048_576 - "received ".length()));
        assertEquals(1_048_576, reply().length());
        activity.presenceMessage("m".repeat(1_048_577 - "received ".length()));
        assertEquals("", reply());
    }
}
