package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Marks where an observable was built: an error it ends with carries that stack as a suppressed
 * exception, so a failure on a worker thread still tells which call asked for the work.
 */
fun <T : Any> Observable<T>.dropBreadcrumb(): Observable<T> {
    val breadcrumb = Throwable("Observable created here")
    return onErrorResumeNext(Function<Throwable, ObservableSource<out T>> { e ->
        e.addSuppressed(breadcrumb)
        Observable.error(e)
    })
}
