/*
 * Returns the receiver's class name as a log tag, trimmed to 23 characters when OSUtils reports a
 * release before Nougat MR1.
 */
package unnamed

import com.bratavex.android.utils.OSUtils

fun Any.getLogTag(): String {
    return if (javaClass.isAnonymousClass) javaClass.name.let {
        if (it.length > 23 && !OSUtils.nougatMR1OrHigher
        ) it.substring(it.length - 23, it.length) else it
    } else javaClass.simpleName.let {
        if (it.length > 23 && !OSUtils.nougatMR1OrHigher
        ) it.substring(0, 23) else it
    }
}
