// Stand-in for the naga NIO library: one daemon event thread that runs queued and delayed tasks and
// the socket callbacks of its NIOService.
package naga.eventmachine;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import naga.NIOService;

public class EventMachine {
    private final ScheduledThreadPoolExecutor executor;
    private final NIOService service;

    public EventMachine() throws IOException {
        executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            final Thread thread = new Thread(runnable, "EventMachine");
            thread.setDaemon(true);
            return thread;
        });
        // Delayed tasks die with the machine; tasks already due still run after shutdown.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        service = new NIOService(this::asyncExecute);
    }

    public void start() {
        executor.prestartCoreThread();
    }

    /**
     * Closes every socket (their observers hear connectionBroken on the event thread) and stops the
     * machine. Safe to call from the event thread itself and more than once.
     */
    public void shutdown() {
        synchronized (service) {
            service.close();
            executor.shutdown();
        }
    }

    /**
     * Stops the event thread after the tasks already due; sockets stay open.
     */
    public void stop() {
        executor.shutdown();
    }

    public void asyncExecute(Runnable runnable) {
        try {
            executor.execute(guarded(runnable));
        } catch (RejectedExecutionException ignored) {
            // the machine is stopped: nothing runs any more
        }
    }

    public void executeLater(Runnable runnable, long msDelay) {
        try {
            executor.schedule(guarded(runnable), msDelay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // the machine is stopped: nothing runs any more
        }
    }

    public NIOService getNIOService() {
        return service;
    }

    private static Runnable guarded(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
    }
}
