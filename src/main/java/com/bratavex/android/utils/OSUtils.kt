package com.bratavex.android.utils

import android.os.Build

/** Platform level checks. */
object OSUtils {
    /** Log tags may pass 23 characters from Android 7.1 (API 25) on. */
    @JvmStatic
    val nougatMR1OrHigher: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
}
