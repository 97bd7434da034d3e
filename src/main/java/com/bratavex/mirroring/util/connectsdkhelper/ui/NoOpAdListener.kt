package com.bratavex.mirroring.util.connectsdkhelper.ui

import unnamed.BugReportDialog

/**
 * Dismissing does nothing, and an email is never required.
 */
private class NoOpAdListener : BugReportDialog.Options {
    override fun dismiss() {
    }

    override fun isEmailRequired(): Boolean {
        return false
    }
}
