// Stand-in for the host shop platform's plug-in API, which can't be had here: only what the
// PayPal plug-in and the example host call.
package com.pj.plugin

import com.elneren.bean.CreditCard
import com.pj.bean._

class PluginAdapter(id: String) {
  var name: String = id

  def getId = id

  /**
   * Called by the host once the plug-in's fields are filled.
   */
  def init {}
}

/**
 * What the host's checkout calls on a payment plug-in.
 */
trait PaymentPlugin {
  def authorize(card: CreditCard, ipAddress: String, externalId: String, amount: Money, visitor: Visitor, ship: Address, bill: Address): PaymentResult
  def capture(pending: PendingPayment, amount: Money): PaymentResult
  def cancelAuthorization(pending: PendingPayment): PaymentResult
  def refund(received: ReceivedPayment, amount: Money): PaymentResult
  def startExpressCheckout(amount: Money, returnUrl: String, cancelUrl: String, email: Option[String], shipping: Option[Address]): String
  def getExpressCheckoutUrl(token: String): String
  def getExpressCheckoutDetails(token: String): PaymentResult
  def doExpressCheckout(token: String, payerId: String, amount: Money, externalId: String, shipping: Address): PaymentResult
}
