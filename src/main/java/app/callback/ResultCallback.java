/*
 * Receives an outcome as request id, result code and untyped payload.
 */
package app.callback;

public interface ResultCallback {
    void onResult(int requestId, int resultCode, Object data);
}
