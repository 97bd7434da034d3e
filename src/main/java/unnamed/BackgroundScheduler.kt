package unnamed

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

/** An Rx scheduler with one daemon thread of its own: its jobs run one after another, off the main thread. */
class BackgroundScheduler : Scheduler() {
    private val delegate: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "background-scheduler").apply { isDaemon = true }
    })

    override fun createWorker(): Worker = delegate.createWorker()
}
