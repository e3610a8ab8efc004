package com.elneren.paypal

import java.time.Instant
import org.junit.Assert._
import org.junit.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.jdbc.core.JdbcTemplate
import scala.collection.JavaConversions._
import com.elneren.service.AppVariableService
import com.pj.bean.{Order, PaymentException, PaymentResult}
import com.pj.model.OrderQuery
import example.ExampleHost

object PaypalPluginTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive when its last connection closes, so
   * the schema and rows survive from one test to the next.
   */
  lazy val context = ExampleHost.start("jdbc:h2:mem:paypal;DB_CLOSE_DELAY=-1")

  // a second plug-in on the same host whose settings hold a wrong API password, so that PayPal
  // answers every call with a failure that carries no amounts
  lazy val wrongPassword = {
    val host = new AnnotationConfigApplicationContext
    host.setParent(context)
    // The service is registered under the same name as the parent's service, so the child's
    // plug-in is wired with this one. It keeps the real settings and replaces only api.password.
    host.getBeanFactory.registerSingleton("appVariableService", new AppVariableService {
      override def loadProperties(name: String) = super.loadProperties(name).map { p => p.setProperty("api.password", "wrong"); p }
    })
    host.register(classOf[PaypalPlugin])
    host.refresh()
    // init is called by hand after refresh, as ExampleHost.start does for the shared plug-in.
    host.getBean(classOf[PaypalPlugin]).init
    host
  }
}

class PaypalPluginTest {
  val context = PaypalPluginTest.context
  val plugin = context.getBean(classOf[PaypalPlugin])
  val jdbc = context.getBean(classOf[JdbcTemplate])
  val address = "first=Ann last=Lee street=\"1 Main St\" city=Boston region=MA zip=02110 country=US"

  def run(line: String, host: AnnotationConfigApplicationContext = context) = ExampleHost.run(host, line)

  /**
   * Returns null when the job finishes without throwing, so a caller that reads getMessage then
   * fails with a NullPointerException.
   */
  def thrown(job: => Any): Exception = try { job; null } catch { case e: Exception => e }

  def row(table: String, column: String, value: Any) =
    // The value is cast to AnyRef so that Int arguments fit the varargs parameter. queryForMap
    // throws unless exactly one row matches.
    jdbc.queryForMap("select * from " + table + " where " + column + " = ?", value.asInstanceOf[AnyRef])

  def authorize(order: String, card: String, host: AnnotationConfigApplicationContext = context) =
    run("authorize order=" + order + " payment=" + order + " card=" + card + " exp=12/2099 cvv=123 amount=12.34 currency=USD email=ann@example.com " + address, host)

  def authorizationId(order: String) = row("paypal_authorization", "order_external_id", order).get("id")

  @Test def initNeedsProxyPortWithProxyHost {
    System.setProperty("http.proxyHost", "localhost")
    // The finally block clears the property so the other tests, which share this JVM, don't see a
    // proxy host.
    try assertEquals("http.proxyPort must be set when http.proxyHost is set", thrown(plugin.init).getMessage)
    finally System.clearProperty("http.proxyHost")
  }

  @Test def authorizeStoresWhatPaypalAnswered {
    authorize("visa", "4111111111111111")
    val visa = row("paypal_authorization", "order_external_id", "visa")
    // The amount is stored in cents, so 12.34 becomes 1234. AVS is Y because both zip and street
    // are sent, and the CVV 123 matches three or four digits, which gives M.
    assertEquals(List("Success", 1234, "Y", "M"), List("ack", "amount", "avs_code", "cvv2_match").map(visa.get))
    assertTrue(authorize("mastercard", "5105105105105100").contains("ACK=Success"))
    // The number passes the Luhn test, but authorize throws before any result comes back.
    assertEquals("Unknown card type", thrown(authorize("discover", "6011111111111117")).getMessage)
    assertTrue(authorize("declined", "4111111111111112").contains("ACK=Failure"))
    assertEquals("Failure", row("paypal_authorization", "order_external_id", "declined").get("ack"))
    assertTrue(authorize("unpaid", "4111111111111111", PaypalPluginTest.wrongPassword).contains("ACK=Failure"))
  }

  @Test def captureStoresTheFeeUnderTheAuthorization {
    authorize("capture", "4111111111111111")
    assertTrue(run("capture payment=capture amount=12.34 currency=USD").contains("ACK=Success"))
    assertEquals(66, row("paypal_capture", "authorization_id", authorizationId("capture")).get("fee_amount"))
    // Two authorizations share the order id "retried": the first fails the Luhn test and the
    // second succeeds. The capture must still succeed with the failed row also present.
    authorize("retried", "4111111111111112")
    authorize("retried", "4111111111111111")
    assertTrue(run("capture payment=retried amount=12.34 currency=USD").contains("ACK=Success"))
    // The order is known to the host but has no authorization, so capture throws a
    // PaymentException.
    context.getBean(classOf[OrderQuery]).register("unauthorized", new Order("unauthorized"))
    assertTrue(thrown(run("capture payment=unauthorized amount=1 currency=USD")).isInstanceOf[PaymentException])
  }

  @Test def cancelAuthorizationStoresARowUnderTheAuthorization {
    authorize("cancel", "4111111111111111")
    assertTrue(run("cancel payment=cancel").contains("ACK=Success"))
    assertEquals("Success", row("paypal_canceled_authorization", "authorization_id", authorizationId("cancel")).get("ack"))
  }

  @Test def refundStoresARowUnderTheCapture {
    authorize("refund", "4111111111111111")
    // Refunding before any capture throws.
    assertTrue(thrown(run("refund payment=refund amount=5 currency=USD")).getMessage.startsWith("No capture for authorization"))
    // A failed capture made through the wrong-password host comes first, so the refund has to land
    // under the successful capture.
    assertTrue(run("capture payment=refund amount=12.34 currency=USD", PaypalPluginTest.wrongPassword).contains("ACK=Failure"))
    val captured = run("capture payment=refund amount=12.34 currency=USD")
    assertTrue(run("refund payment=refund amount=5 currency=USD").contains("ACK=Success"))
    // The capture row is found by the transaction id parsed from the successful capture's answer,
    // not by the authorization, which now has two captures.
    val captureId = row("paypal_capture", "txn_id", "TRANSACTIONID=(\\w+)".r.findFirstMatchIn(captured).get.group(1)).get("id")
    assertEquals(500, row("paypal_refund", "capture_id", captureId).get("amount"))
    assertTrue(run("refund payment=refund amount=50 currency=USD").contains("ACK=Failure"))
  }

  @Test def expressCheckoutPaysWhatTheBuyerApproved {
    // The express job answers with the token and the redirect URL, separated by one space.
    val Array(token, url) = run("express amount=20 currency=USD return=https://shop.example/ok cancelUrl=https://shop.example/no email=ann@example.com " + address).split(" ")
    assertEquals("https://localhost/cgi-bin/webscr?cmd=_express-checkout&token=" + token, url)
    val payer = plugin.getExpressCheckoutDetails(token).attr("PAYERID")
    assertNotNull(payer)
    assertTrue(run("pay token=" + token + " payer=" + payer + " order=express payment=express amount=20 currency=USD " + address).contains("ACK=Success"))
    val auth = row("paypal_authorization", "order_external_id", "express")
    // 20 is stored as 2000 cents. An express payment has no AVS or CVV2 result, so those columns
    // stay null.
    assertEquals(List(2000, null, null), List("amount", "avs_code", "cvv2_match").map(auth.get))
    assertTrue(thrown(plugin.getExpressCheckoutDetails("EC-UNKNOWN")).isInstanceOf[PaymentException])
  }

  @Test def captureReadsPaypalTimestampAsUtc {
    val result = new PaymentResult
    result.setAttrs(Map("AMT" -> "1.00", "FEEAMT" -> "0.33", "TIMESTAMP" -> "2026-01-01T00:00:00Z"))
    // A TIMESTAMP ending in Z must give the same instant whatever the JVM's default zone is.
    assertEquals(Instant.parse("2026-01-01T00:00:00Z"), Capture(result).timestamp.toInstant)
  }
}
