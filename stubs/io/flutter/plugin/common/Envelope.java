// Stand-in for the envelopes of Flutter's StandardMethodCodec: a reply or event is either a
// success carrying a result, or an error with code, message and details; null means not implemented
// (for a reply) or end of stream (for an event).
package io.flutter.plugin.common;

final class Envelope {
    final boolean success;
    final Object result;
    final String errorCode;
    final String errorMessage;
    final Object errorDetails;

    private Envelope(boolean success, Object result, String errorCode, String errorMessage, Object errorDetails) {
        this.success = success;
        this.result = result;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    static Envelope success(Object result) {
        return new Envelope(true, result, null, null, null);
    }

    /**
     * Takes no stack trace, unlike StandardMethodCodec's error envelope, which can carry one after
     * the details.
     */
    static Envelope error(String errorCode, String errorMessage, Object errorDetails) {
        return new Envelope(false, null, errorCode, errorMessage, errorDetails);
    }

    @Override
    public String toString() {
        return success ? "success(" + result + ")" : "error(" + errorCode + ", " + errorMessage + ", " + errorDetails + ")";
    }
}
