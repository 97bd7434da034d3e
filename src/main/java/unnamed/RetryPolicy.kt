package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableSource
import java.util.concurrent.TimeUnit
import io.reactivex.functions.Function as RxFunction

/**
 * For retryWhen: each error resubscribes after the delay, up to maxRetries times; then the retried
 * stream completes without a value.
 */
class RetryPolicy(private val delay: Long, private val unit: TimeUnit, private val maxRetries: Int) :
    RxFunction<Observable<Throwable>, ObservableSource<*>> {

    override fun apply(errors: Observable<Throwable>): ObservableSource<*> =
        errors.take(maxRetries.toLong()).flatMap { Observable.timer(delay, unit) }
}
