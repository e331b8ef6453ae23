package org.talvania.wumpus.client

/** Exception raised by the Wumpus client. */
class WumpusException(message: String, cause: Throwable = null) extends Exception(message, cause)
