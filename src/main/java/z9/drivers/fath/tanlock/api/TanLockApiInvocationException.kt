/*
 * Exception wrapping a failed call's cause, with an optional message; the API class throws it for
 * transport and parse failures.
 */
package z9.drivers.fath.tanlock.api

class TanLockApiInvocationException :
    Exception  {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
