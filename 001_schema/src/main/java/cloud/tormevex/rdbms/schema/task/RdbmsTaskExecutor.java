/*
 * Runs database tasks on a fixed pool of background threads. Each task is logged when queued,
 * started, finished or failed.
 */
package cloud.tormevex.rdbms.schema.task;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A background task executor used for database interactions.
 */
@Named
public class RdbmsTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(RdbmsTaskExecutor.class);
    // Overridable through the "<class name>.THREAD_COUNT" system property
    private final int THREAD_COUNT = Integer.getInteger(RdbmsTaskExecutor.class.getName() + ".THREAD_COUNT", 2);
    /**
     * The %d is the factory's thread counter, so the default two threads are named
     * rdbms-schema-task-0 and rdbms-schema-task-1.
     */
    private static final String THREAD_NAME = "rdbms-schema-task-%d";
    private final ExecutorService executorService = Executors.newFixedThreadPool(
            THREAD_COUNT,
            new ThreadFactoryBuilder().setNameFormat(THREAD_NAME).build());

    public <T> Future<T> submit(Callable<T> rdbmsTask) {
        log.debug("{} QUEUED", rdbmsTask);
        // The wrapper only adds logging, and the task's result or exception still reaches the
        // returned Future.
        return executorService.submit(() -> {
            log.info("{} STARTED", rdbmsTask);
            try {
                T result = rdbmsTask.call();
                log.info("{} FINISHED", rdbmsTask);
                return result;
            } catch (Throwable t) {
                log.error("{} FAILED", rdbmsTask, t);
                // The rethrow makes Future.get report the failure as an ExecutionException instead
                // of swallowing it after logging.
                throw t;
            }
        });
    }

    @PreDestroy
    private void preDestroy() {
        // Already queued tasks still run, new submissions are rejected, and this call does not
        // wait for the tasks to end.
        executorService.shutdown();
    }

}
