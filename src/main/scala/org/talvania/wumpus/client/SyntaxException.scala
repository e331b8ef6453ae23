/*
 * Defines an exception type that extends WumpusException and carries only a message string.
 */
package org.talvania.wumpus.client

class SyntaxException(message: String) extends WumpusException(message)
