// Part of the replacement server: a stand-in for the app's back-end servers, which cannot be had
// here. A handler answers the requests for one host (or host prefix) of the dispatch table.
package replacement;

public interface Handler {
    void handle(Exchange exchange) throws Exception;
}
