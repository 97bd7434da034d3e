package com.bratavex.mirroring.util.connectsdkhelper.ui

import unnamed.BugReportDialog

/**
 * Sending does nothing more, and an email is never required.
 */
internal class FeedbackConfigListener : BugReportDialog.Options {
    override fun onSent() {
    }

    override fun expectsEmail(): Boolean {
        return false
    }
}
