package unnamed

/**
 * Created where an Rx chain is built, before it runs, so that an error raised later on another
 * thread can be reported together with the stack trace of the code that started the work.
 */
class BreadcrumbException : Exception("Breadcrumb of the call that started the work")
