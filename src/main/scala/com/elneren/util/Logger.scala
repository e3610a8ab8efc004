package com.elneren.util

import org.apache.commons.logging.{Log, LogFactory}

/**
 * Gives the class that mixes it in a `log` of its own name.
 */
trait Logger {
  @transient lazy val log: Log = LogFactory.getLog(getClass)
}
