package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Executors whose threads carry a name ("webvideo-1", ...), so they can be told apart in traces.
 */
object ThreadPools {

    /**
     * Runs up to maxThreads tasks at once and queues the rest. Idle threads end after keepAlive,
     * down to coreThreads.
     */
    @JvmStatic
    fun create(coreThreads: Int, maxThreads: Int, keepAlive: Long, unit: TimeUnit, name: String): ExecutorService {
        val executor = ThreadPoolExecutor(maxThreads, maxThreads, keepAlive, unit, LinkedBlockingQueue(), namedThreads(name))
        executor.allowCoreThreadTimeOut(coreThreads < maxThreads)
        return executor
    }

    /**
     * One thread, so tasks run one after another in the order they were given.
     */
    @JvmStatic
    fun create(name: String): ExecutorService {
        return create(0, 1, 30L, TimeUnit.SECONDS, name)
    }

    private fun namedThreads(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { runnable -> Thread(runnable, name + "-" + count.incrementAndGet()) }
    }
}
