package com.elneren.service

import java.util.Properties

class AppVariableService {

  /**
   * Loads the named properties file from the classpath; None when there is no such file.
   */
  def loadProperties(name: String): Option[Properties] = {
    Option(getClass.getClassLoader.getResourceAsStream(name)).map { is =>
      val p = new Properties
      try p.load(is) finally is.close()
      p
    }
  }
}
