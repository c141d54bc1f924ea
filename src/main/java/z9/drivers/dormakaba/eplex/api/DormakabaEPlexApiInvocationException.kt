/*
 * Checked exception that wraps a failed call to the ePlex API.
 */
package z9.drivers.dormakaba.eplex.api

class DormakabaEPlexApiInvocationException : Exception  {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
