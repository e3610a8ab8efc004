// Replacement for the NVP encoder and decoder of PayPal's old Java SDK, which no registry serves:
// URL-encoded NAME=value pairs joined by &.
package com.paypal.sdk.core.nvp

import java.net.{URLDecoder, URLEncoder}

class NVPEncoder {
  private val pairs = new StringBuilder

  def add(name: String, value: String) {
    if (pairs.nonEmpty) pairs.append('&')
    pairs.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"))
  }

  def encode: String = pairs.toString
}

class NVPDecoder {
  private val map = new java.util.LinkedHashMap[String, String]

  def decode(s: String) {
    for (pair <- s.split("&") if pair.nonEmpty) {
      val i = pair.indexOf('=')
      val (n, v) = if (i < 0) (pair, "") else (pair.substring(0, i), pair.substring(i + 1))
      map.put(URLDecoder.decode(n, "UTF-8"), URLDecoder.decode(v, "UTF-8"))
    }
  }

  def getMap: java.util.Map[String, String] = map
}
