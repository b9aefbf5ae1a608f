package uk.callevo.holly.shell

/**
 * A refused pass request: carries the [status] code alongside the message.
 */
class PassRefusal(val status: Int, message: String) : Exception(message)
