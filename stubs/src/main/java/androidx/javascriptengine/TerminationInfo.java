/*
 * Stand-in for androidx.javascriptengine.TerminationInfo (see JavaScriptSandbox): why an isolate
 * ended.
 */
package androidx.javascriptengine;

public final class TerminationInfo {

    private final String message;

    TerminationInfo(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "TerminationInfo: " + message;
    }
}
