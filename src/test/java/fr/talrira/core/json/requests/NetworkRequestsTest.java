/*
 * Tests the HTTP layer through Online.DATA.requestItem. Every request passes a Creator, whose
 * success and failure events carry the request id and a status and are posted on Events.DATA. The
 * test registers itself on that bus and collects those events in results, and resultOf waits until
 * the one for a given id has arrived. The server's request log shows which requests really went
 * out, separating cache hits from network calls.
 */
package fr.talrira.core.json.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.talrira.AppTestBase;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The HTTP layer, through the content requests of Online as the app makes them. */
public class NetworkRequestsTest extends AppTestBase {
    /**
     * Status 200 marks success, 0 a failure with no status, and any other value the server's
     * status.
     */
    public static final class Result implements Events.Event {
        final int requestId;
        final Item.Detailed item;
        final int status;

        Result(int requestId, Item.Detailed item, int status) {
            this.requestId = requestId;
            this.item = item;
            this.status = status;
        }
    }

    public static final class Creator implements Requests.ItemEventCreator<Item.Detailed>, Requests.ExtendedEventCreator<Item.Detailed> {
        @Override
        public <D extends Item.Detailed> Events.Event success(int requestId, D item) {
            return new Result(requestId, item, 200);
        }

        @Override
        public Events.Event failure(int requestId) {
            return new Result(requestId, null, 0);
        }

        @Override
        public Events.Event failure(int requestId, int status) {
            return new Result(requestId, null, status);
        }
    }

    /**
     * Results are appended from event delivery while the polls stream over the list, so a
     * copy-on-write list avoids a ConcurrentModificationException.
     */
    public final List<Result> results = new CopyOnWriteArrayList<>();

    public void onEvent(Result result) {
        results.add(result);
    }

    @Before
    public void listen() {
        launch();
        // Registered after launch, so only requests the test makes itself are awaited here.
        Events.DATA.register(this);
    }

    private Result resultOf(int requestId) {
        waitUntil("the result of request " + requestId, () -> results.stream().anyMatch(r -> r.requestId == requestId));
        // If one request id has more than one result, the first one received is returned.
        return results.stream().filter(r -> r.requestId == requestId).findFirst().get();
    }

    private long requestsTo(String path) {
        return server.requests().stream().filter(r -> r.path.endsWith(path)).count();
    }

    @Test
    public void anItemIsAskedOnceThenServedFromTheCache() {
        final Result first = resultOf(Online.DATA.requestItem("demo", null, "/hebergements", new Creator()));
        assertEquals("Hébergements", first.item.getName());
        assertEquals(5, ((Listing.Detailed) first.item).getCount());

        final Result second = resultOf(Online.DATA.requestItem("demo", null, "/hebergements", new Creator()));
        assertEquals("Hébergements", second.item.getName());
        // One network request for two results means the second came from the cache.
        assertEquals(1, requestsTo("/android/hebergements"));
    }

    @Test
    public void aServerErrorGivesItsStatusAndACancelledRequestNothing() {
        server.setFailure("/demo/en/android/restaurants", 503);
        assertEquals(503, resultOf(Online.DATA.requestItem("demo", null, "/restaurants", new Creator())).status);

        final int cancelled = Online.DATA.requestItem("demo", null, "/agenda", new Creator());
        Online.DATA.cancelRequest(cancelled);
        // Waits for a later request's result, which gives the cancelled one time to post a result
        // if it were going to.
        resultOf(Online.DATA.requestItem("demo", null, "/decouvrir", new Creator()));
        waitUntil("the cancelled request to reach the server", () -> requestsTo("/android/agenda") == 1);
        // The cancelled request still reaches the server, but it must post no result.
        assertTrue(results.stream().noneMatch(r -> r.requestId == cancelled));
    }
}
