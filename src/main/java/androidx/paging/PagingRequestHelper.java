/*
 * Tracks three things for each request type: whether a request is running, the last failed request
 * and its error. All of it is guarded by one lock and indexed by the enum ordinal. runIfNotRunning
 * marks a type as running and starts the request. The request's Callback calls recordResult, which
 * clears the running flag and keeps the request for retry only on failure. Each change builds a
 * StatusReport inside the lock and hands it to listeners outside it, so a listener can call back
 * into the helper without holding the lock.
 */
package androidx.paging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Keeps at most one running request per RequestType for a BoundaryCallback. A request runs on the
 * thread that calls runIfNotRunning; it reports its end through its Callback from any thread. A
 * failed request is kept until retryAllFailed runs it again on the given executor. Listeners hear
 * a StatusReport on the thread where the status changed.
 */
public class PagingRequestHelper {
    private final Object lock = new Object();
    private final Executor retryExecutor;
    /**
     * The three arrays have one slot per RequestType, and the slot index is type.ordinal(), so
     * INITIAL, BEFORE and AFTER use 0, 1 and 2.
     */
    private final boolean[] running = new boolean[RequestType.values().length];
    private final Request[] failedRequests = new Request[RequestType.values().length];
    private final Throwable[] errors = new Throwable[RequestType.values().length];
    /**
     * Iteration in dispatchReport walks a snapshot, so listeners can be added from any thread,
     * even during a dispatch, without taking the lock.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public PagingRequestHelper(Executor retryExecutor) {
        this.retryExecutor = retryExecutor;
    }

    public boolean addListener(Listener listener) {
        return listeners.add(listener);
    }

    /**
     * Returns false and drops the request while one of the same type is running. Otherwise the
     * request starts now, replacing any failed request of its type.
     */
    public boolean runIfNotRunning(RequestType type, Request request) {
        StatusReport report;
        synchronized (lock) {
            int index = type.ordinal();
            if (running[index]) {
                return false;
            }
            running[index] = true;
            // Starting a type clears its earlier failure, so the next report no longer shows an
            // error for it.
            failedRequests[index] = null;
            errors[index] = null;
            report = createReport();
        }
        // Dispatched before run, so listeners see the running state before any end report, even
        // when the request calls its callback synchronously inside run.
        dispatchReport(report);
        // Called outside the lock, so a slow run does not hold up other types or listeners.
        request.run(new Request.Callback(this, type, request));
        return true;
    }

    /**
     * Queues every failed request on the executor; returns whether there was any.
     */
    public boolean retryAllFailed() {
        // Parallel lists: the i-th type belongs to the i-th request.
        final List<RequestType> types = new ArrayList<>();
        final List<Request> requests = new ArrayList<>();
        synchronized (lock) {
            for (RequestType type : RequestType.values()) {
                Request request = failedRequests[type.ordinal()];
                if (request != null) {
                    types.add(type);
                    requests.add(request);
                    // Cleared inside the lock, so a second retryAllFailed before the executor runs
                    // does not queue the same request twice.
                    failedRequests[type.ordinal()] = null;
                }
            }
        }
        for (int i = 0; i < requests.size(); i++) {
            final RequestType type = types.get(i);
            final Request request = requests.get(i);
            // The retry goes through runIfNotRunning on the executor's thread, so the request is
            // started there rather than on the caller's.
            retryExecutor.execute(() -> runIfNotRunning(type, request));
        }
        return !requests.isEmpty();
    }

    private void recordResult(RequestType type, Request request, Throwable error) {
        StatusReport report;
        synchronized (lock) {
            int index = type.ordinal();
            running[index] = false;
            // Success leaves nothing to retry, and failure keeps the request. Example: AFTER fails
            // with e, so failedRequests[2] is the request, errors[2] is e, the report's hasError
            // is true and getErrorFor(AFTER) returns e.
            failedRequests[index] = error == null ? null : request;
            errors[index] = error;
            report = createReport();
        }
        dispatchReport(report);
    }

    private StatusReport createReport() {
        // Shallow copies: the report owns its arrays, but the Throwable objects are shared with
        // the helper.
        return new StatusReport(running.clone(), errors.clone());
    }

    private void dispatchReport(StatusReport report) {
        for (Listener listener : listeners) {
            listener.onStatusChange(report);
        }
    }

    public enum RequestType {
        INITIAL,
        BEFORE,
        AFTER
    }

    public interface Request {
        void run(Callback callback);

        /**
         * Handed to a running request; exactly one of its methods is to be called when the
         * request ends.
         */
        final class Callback {
            private final PagingRequestHelper helper;
            private final RequestType type;
            private final Request request;

            /**
             * Package-private, so only the helper creates callbacks, each bound to one type and
             * one request.
             */
            Callback(PagingRequestHelper helper, RequestType type, Request request) {
                this.helper = helper;
                this.type = type;
                this.request = request;
            }

            public void recordSuccess() {
                helper.recordResult(type, request, null);
            }

            public void recordFailure(Throwable throwable) {
                helper.recordResult(type, request, throwable);
            }
        }
    }

    public interface Listener {
        void onStatusChange(StatusReport report);
    }

    /**
     * The state of every RequestType at one moment; later changes do not alter it.
     */
    public static final class StatusReport {
        private final boolean[] running;
        private final Throwable[] errors;

        StatusReport(boolean[] running, Throwable[] errors) {
            this.running = running;
            this.errors = errors;
        }

        /**
         * True when any type is running at the moment of the report.
         */
        public boolean hasRunning() {
            for (boolean r : running) {
                if (r) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasError() {
            for (Throwable e : errors) {
                if (e != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Null when that type has no recorded error, which is also the case after it has succeeded
         * or started again.
         */
        public Throwable getErrorFor(RequestType type) {
            return errors[type.ordinal()];
        }
    }
}
