/**
 * Receives what a UrlFetcher got: the whole body of the response, or onError when the fetch
 * failed.
 */
public interface ResponseHandler {
    void onResponse(String response);

    void onError();
}
