/*
 * Drives PagingRequestHelper through one cycle with plain list adds as its executor, its listener
 * and its requests. Requests only keep their callbacks, the executor only queues runnables and the
 * listener keeps every report. The test then ends requests by hand and runs the retry when it
 * chooses, checking the newest report after each step.
 */
package androidx.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.paging.PagingRequestHelper.RequestType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** At most one running request a type; a failed one is kept until retried on the executor. */
public class PagingRequestHelperTest {

    @Test
    public void runningFailedAndRetriedRequestsAreReported() {
        List<Runnable> retries = new ArrayList<>();
        PagingRequestHelper helper = new PagingRequestHelper(retries::add);
        List<PagingRequestHelper.StatusReport> reports = new ArrayList<>();
        helper.addListener(reports::add);
        List<PagingRequestHelper.Request.Callback> running = new ArrayList<>();

        // A request here just keeps its callback, so it runs until the test records a result;
        // AFTER is another type and starts even though INITIAL is running.
        assertTrue(helper.runIfNotRunning(RequestType.INITIAL, running::add));
        assertFalse(helper.runIfNotRunning(RequestType.INITIAL, running::add));
        assertTrue(helper.runIfNotRunning(RequestType.AFTER, running::add));
        assertEquals(2, running.size());
        assertTrue(reports.get(reports.size() - 1).hasRunning());

        running.get(0).recordSuccess();
        IllegalStateException error = new IllegalStateException("offline");
        running.get(1).recordFailure(error);
        PagingRequestHelper.StatusReport failed = reports.get(reports.size() - 1);
        assertFalse(failed.hasRunning());
        assertTrue(failed.hasError());
        assertNull(failed.getErrorFor(RequestType.INITIAL));
        assertSame(error, failed.getErrorFor(RequestType.AFTER));

        // Only the failed request runs again, on the executor; a report keeps its moment.
        assertTrue(helper.retryAllFailed());
        // False the second time because the first call left no failed request.
        assertFalse(helper.retryAllFailed());
        assertEquals(1, retries.size());
        retries.get(0).run();
        assertEquals(3, running.size());
        assertTrue(reports.get(reports.size() - 1).hasRunning());
        assertFalse(reports.get(reports.size() - 1).hasError());
        assertTrue(failed.hasError());
        // The retried request's callback is the third in running; its success leaves nothing
        // running.
        running.get(2).recordSuccess();
        assertFalse(reports.get(reports.size() - 1).hasRunning());
    }
}
