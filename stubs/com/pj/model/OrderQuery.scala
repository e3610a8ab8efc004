// Stand-in for the host shop platform's order look-up, which can't be had here: it answers from
// the orders that the host registered with it.
package com.pj.model

import java.util.concurrent.ConcurrentHashMap
import com.pj.bean.Order

class OrderQuery {
  private val orders = new ConcurrentHashMap[String, Order]

  def register(paymentId: String, order: Order) { orders.put(paymentId, order) }

  def findOrderByPayment(paymentId: String): Order = orders.get(paymentId)
}
