package org.talvania.common

import org.slf4j.{ Logger, LoggerFactory }

/** Gives a class an slf4j `logger` named after the class. */
trait Logging {
  lazy val logger: Logger = LoggerFactory.getLogger(getClass)
}
