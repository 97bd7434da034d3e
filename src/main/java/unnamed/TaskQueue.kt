package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs its tasks one after another on one background thread of its own. */
class TaskQueue : Executor {
    private val thread = Executors.newSingleThreadExecutor { r -> Thread(r, "TaskQueue").apply { isDaemon = true } }

    override fun execute(command: Runnable) {
        thread.execute(command)
    }
}
