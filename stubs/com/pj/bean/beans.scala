// Stand-in for the host shop platform's beans, which can't be had here: only what the PayPal
// plug-in and the example host call.
package com.pj.bean

import java.math.{BigDecimal, RoundingMode}
import java.util.Currency
import scala.beans.BeanProperty

class Money(@BeanProperty val amount: BigDecimal, @BeanProperty val currency: Currency) {
  /**
   * The same money with as many decimals as the currency has.
   */
  def scale = new Money(amount.setScale(currency.getDefaultFractionDigits, RoundingMode.HALF_UP), currency)
}

class Visitor(@BeanProperty val email: String, @BeanProperty val firstName: String, @BeanProperty val lastName: String)

class Country(@BeanProperty val code: String)

class Region(@BeanProperty val abbreviation: String)

class Address(
  @BeanProperty val firstName: String,
  @BeanProperty val lastName: String,
  @BeanProperty val addressLine1: String,
  @BeanProperty val addressLine2: String,
  @BeanProperty val city: String,
  @BeanProperty val region: Region,
  @BeanProperty val regionName: String,
  @BeanProperty val postalCode: String,
  @BeanProperty val country: Country)

class PendingPayment(@BeanProperty val paymentId: String)

class ReceivedPayment(@BeanProperty val paymentId: String)

class Order(@BeanProperty val externalId: String)

class PaymentResult {
  private var attrs: java.util.Map[String, String] = new java.util.HashMap
  private var success = false
  private var error = false
  private var message: String = _

  def setAttrs(a: java.util.Map[String, String]) { attrs = a }
  def attr(name: String) = attrs.get(name)
  def isSuccess = success
  def setSuccess(s: Boolean) { success = s }
  def setError(e: Boolean) { error = e }
  def setMessage(m: String) { message = m }

  override def toString = "PaymentResult(success=" + success + ", error=" + error + ", message=" + message + ", " + attrs + ")"
}

class PaymentException(message: String) extends Exception(message)
