// Stand-in for PayPal's NVP API server, which can't be reached here: HTTPS on loopback port 443
// with the self-signed key in stubs/paypal-stub.p12. It checks the credentials against
// paypal.properties and answers the seven methods that the plug-in sends, from the request and
// from what it was told before, kept in memory.
package example

import java.io.FileInputStream
import java.net.{InetAddress, InetSocketAddress}
import java.security.KeyStore
import java.time.{Instant, YearMonth}
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpsConfigurator, HttpsServer}
import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.io.Source
import scala.util.Try
import com.elneren.service.AppVariableService
import com.paypal.sdk.core.nvp.{NVPDecoder, NVPEncoder}

object NvpServer {
  val keyStore = "stubs/paypal-stub.p12"
  val keyStorePassword = "changeit"

  private val settings = new AppVariableService().loadProperties("paypal.properties").get
  // "open", "captured" or "voided", by the authorization's transaction id
  private val authorizations = mutable.Map[String, String]()
  private val captures = mutable.Map[String, Captured]()
  // what SetExpressCheckout was told, by token
  private val checkouts = mutable.Map[String, Map[String, String]]()

  class Captured(val amount: BigDecimal, val fee: BigDecimal, var refunded: BigDecimal)

  lazy val server: HttpsServer = {
    val password = keyStorePassword.toCharArray
    val keys = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(keyStore)
    try keys.load(in, password) finally in.close()
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keys, password)
    val tls = SSLContext.getInstance("TLS")
    tls.init(keyManagers.getKeyManagers, null, null)

    val s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 443), 0)
    s.setHttpsConfigurator(new HttpsConfigurator(tls))
    s.createContext("/nvp", new HttpHandler {
      def handle(exchange: HttpExchange) {
        val decoder = new NVPDecoder
        decoder.decode(Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString)
        val encoder = new NVPEncoder
        for ((n, v) <- answer(decoder.getMap.toMap)) encoder.add(n, v)
        val body = encoder.encode.getBytes("UTF-8")
        exchange.sendResponseHeaders(200, body.length)
        exchange.getResponseBody.write(body)
        exchange.close()
      }
    })
    s.start()
    s
  }

  private def answer(q: Map[String, String]): Seq[(String, String)] = {
    def amount(name: String) = Try(BigDecimal(q(name))).getOrElse(BigDecimal(0))
    def open(name: String) = q.get(name).flatMap(authorizations.get) == Some("open")
    def ok(pairs: (String, String)*) = ("ACK" -> "Success") +: pairs
    def failure(code: String, message: String, pairs: (String, String)*) =
      Seq("ACK" -> "Failure", "L_ERRORCODE0" -> code, "L_LONGMESSAGE0" -> message) ++ pairs

    val credentials = Seq("USER" -> "api.username", "PWD" -> "api.password", "SIGNATURE" -> "api.signature")
    val pairs = if (credentials.exists { case (n, key) => q.get(n) != Option(settings.getProperty(key)) }) {
      failure("10002", "Security header is not valid")
    } else q.getOrElse("METHOD", "") match {
      case "DoDirectPayment" => {
        val number = q.getOrElse("ACCT", "")
        val total = "AMT" -> two(amount("AMT"))
        val typeFits = q.get("CREDITCARDTYPE") match {
          case Some("Visa") => number.startsWith("4")
          case Some("MasterCard") => number.matches("5[1-5].*")
          case _ => false
        }
        val expiry = Try(YearMonth.parse(q("EXPDATE"), DateTimeFormatter.ofPattern("MMuuuu"))).toOption
        // Approval rests only on the Luhn test, the Visa or MasterCard prefix and an expiry not
        // before the current UTC month. The real service asks the card's issuer, so numbers that
        // pass here can be declined there.
        if (!luhn(number) || !typeFits) failure("10759", "Credit card number or type is not valid", total)
        else if (expiry.forall(_.isBefore(YearMonth.now(java.time.ZoneOffset.UTC)))) failure("10508", "Expiration date is not valid", total)
        else {
          val id = newId
          authorizations(id) = "open"
          // The AVS and CVV2 results only reflect whether ZIP, STREET and CVV2 are present or well
          // formed, while the real service compares them with the issuer's records.
          val zip = q.get("ZIP").exists(_.nonEmpty)
          val street = q.get("STREET").exists(_.nonEmpty)
          ok("TRANSACTIONID" -> id, total, "AVSCODE" -> (if (zip && street) "Y" else if (zip) "Z" else if (street) "A" else "N"),
            "CVV2MATCH" -> (if (q.getOrElse("CVV2", "").matches("\\d{3,4}")) "M" else "N"))
        }
      }
      case "DoCapture" if open("AUTHORIZATIONID") => {
        val id = newId
        val total = amount("AMT")
        // The fee is a fixed 2.9% plus 0.30 whatever the currency or account, unlike PayPal, whose
        // fees depend on the account and region.
        val fee = (total * BigDecimal("0.029") + BigDecimal("0.30")).setScale(2, BigDecimal.RoundingMode.HALF_UP)
        authorizations(q("AUTHORIZATIONID")) = "captured"
        captures(id) = new Captured(total, fee, 0)
        ok("TRANSACTIONID" -> id, "AMT" -> two(total), "FEEAMT" -> two(fee))
      }
      case "DoVoid" if open("AUTHORIZATIONID") => {
        authorizations(q("AUTHORIZATIONID")) = "voided"
        ok("AUTHORIZATIONID" -> q("AUTHORIZATIONID"))
      }
      case "DoCapture" | "DoVoid" => failure("10609", "Authorization is not open")
      case "RefundTransaction" => q.get("TRANSACTIONID").flatMap(captures.get) match {
        case Some(c) if amount("AMT") > 0 && amount("AMT") <= c.amount - c.refunded => {
          val refunded = amount("AMT")
          c.refunded += refunded
          ok("REFUNDTRANSACTIONID" -> newId, "GROSSREFUNDAMT" -> two(refunded), "FEEREFUNDAMT" -> two(c.fee * refunded / c.amount))
        }
        case _ => failure("10009", "Transaction refused")
      }
      case "SetExpressCheckout" if amount("PAYMENTREQUEST_0_AMT") > 0 => {
        val token = "EC-" + newId
        checkouts(token) = q.filterKeys(n => n == "EMAIL" || n.startsWith("PAYMENTREQUEST_0_")) + ("PAYERID" -> newId)
        ok("TOKEN" -> token)
      }
      case "SetExpressCheckout" => failure("10401", "Order total is missing")
      case "GetExpressCheckoutDetails" if q.get("TOKEN").exists(checkouts.contains) => {
        ok(("TOKEN" -> q("TOKEN")) +: checkouts(q("TOKEN")).toSeq: _*)
      }
      case "DoExpressCheckoutPayment" if q.get("TOKEN").flatMap(checkouts.get).exists(_.get("PAYERID") == q.get("PAYERID")) => {
        checkouts -= q("TOKEN")
        val id = newId
        authorizations(id) = "open"
        ok("TOKEN" -> q("TOKEN"), "PAYMENTINFO_0_TRANSACTIONID" -> id, "PAYMENTINFO_0_AMT" -> two(amount("PAYMENTREQUEST_0_AMT")))
      }
      case "GetExpressCheckoutDetails" | "DoExpressCheckoutPayment" => failure("10410", "Invalid token")
      case method => failure("81002", "Unknown method: " + method)
    }
    pairs ++ Seq("TIMESTAMP" -> DateTimeFormatter.ISO_INSTANT.format(Instant.now.truncatedTo(ChronoUnit.SECONDS)),
      "CORRELATIONID" -> newId.take(13), "VERSION" -> q.getOrElse("VERSION", ""), "BUILD" -> "1")
  }

  private def newId = UUID.randomUUID.toString.replace("-", "").take(17).toUpperCase

  private def two(amount: BigDecimal) = amount.setScale(2, BigDecimal.RoundingMode.HALF_UP).bigDecimal.toPlainString

  // the Luhn check digit test
  private def luhn(number: String) = number.matches("\\d{12,19}") && number.reverse.map(_.asDigit).zipWithIndex.map {
    case (d, i) => if (i % 2 == 0) d else if (d > 4) d * 2 - 9 else d * 2
  }.sum % 10 == 0
}
