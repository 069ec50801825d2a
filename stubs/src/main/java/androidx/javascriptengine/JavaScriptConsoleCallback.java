/*
 * Stand-in for androidx.javascriptengine.JavaScriptConsoleCallback (see JavaScriptSandbox): receives
 * what scripts write to console.
 */
package androidx.javascriptengine;

public interface JavaScriptConsoleCallback {

    void onConsoleMessage(ConsoleMessage message);

    final class ConsoleMessage {
        public static final int LEVEL_INFO = 1 << 2;
        public static final int LEVEL_ERROR = 1 << 3;
        public static final int LEVEL_WARNING = 1 << 4;

        private final int level;
        private final String message;

        ConsoleMessage(int level, String message) {
            this.level = level;
            this.message = message;
        }

        /** 1 log, 2 debug, 4 info, 8 error, 16 warn. */
        public int getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }
    }
}
