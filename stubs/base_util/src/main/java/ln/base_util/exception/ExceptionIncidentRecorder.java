package ln.base_util.exception;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExceptionIncidentRecorder of the maker's base library ln.base_util: while enabled,
 * records each exception that ends a thread uncaught.
 */
public final class ExceptionIncidentRecorder {
    private static final ExceptionIncidentRecorder INSTANCE = new ExceptionIncidentRecorder();

    private final List<ExceptionIncident> incidents = new ArrayList<>();
    private volatile boolean enabled;

    /**
     * Joins the default handler of uncaught exceptions, handing each exception on to the handler
     * that was there before, or printing it as the JVM does when there was none.
     */
    private ExceptionIncidentRecorder() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (enabled) {
                synchronized (incidents) {
                    incidents.add(new ExceptionIncident(throwable.getClass().getName(), throwable.getMessage(), Instant.now()));
                }
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            } else {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                throwable.printStackTrace(System.err);
            }
        });
    }

    public static ExceptionIncidentRecorder getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Hands over the incidents recorded since the previous call.
     */
    public List<ExceptionIncident> getExceptionIncidents() {
        synchronized (incidents) {
            final List<ExceptionIncident> recorded = new ArrayList<>(incidents);
            incidents.clear();
            return recorded;
        }
    }

    /**
     * One exception that ended a thread.
     */
    public static final class ExceptionIncident {
        private final String klass;
        private final String message;
        private final Instant timestamp;

        ExceptionIncident(String klass, String message, Instant timestamp) {
            this.klass = klass;
            this.message = message;
            this.timestamp = timestamp;
        }

        public String getKlass() {
            return klass;
        }

        public String getMessage() {
            return message;
        }

        public Instant getTimestamp() {
            return timestamp;
        }
    }
}
