/*
 * Sends card payments and express checkout requests to PayPal's NVP API and records each response
 * in a database. Each public operation builds a parameter map and passes it to contact, which adds
 * the credentials, POSTs the request and decodes the reply into a PaymentResult. The create
 * methods then insert response details through JdbcTemplate, using SQL text looked up by key in
 * sql.properties. Capture, void and refund use the find methods to get the stored authorization by
 * the order's external ID, and refund also gets the capture by authorization id. init must run
 * before anything else, because contact and the inserts read the props and sql it loads.
 */
package com.elneren.paypal

import java.sql.ResultSet
import java.text.SimpleDateFormat
import java.util.{Date, Properties}
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager
import org.apache.commons.httpclient._
import methods.{PostMethod, StringRequestEntity}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.{JdbcTemplate, ResultSetExtractor}
import scala.collection.JavaConversions._
import com.elneren.bean.CreditCard
import com.elneren.service.AppVariableService
import com.elneren.util.Logger
import com.pj.bean._
import com.pj.model.OrderQuery
import com.pj.plugin.{PaymentPlugin, PluginAdapter}
import com.paypal.sdk.core.nvp.{NVPDecoder, NVPEncoder}
import org.springframework.core.io.ClassPathResource

/**
 * Response fields that PayPal returns on every call, shared by Authorization and Capture; the
 * no-argument constructor leaves all five null.
 */
class PaypalResponse(
  val correlationId: String,
  val timestamp: Date,
  val ack: String,
  val version: String,
  val build: String) {
  def this() = this(null, null, null, null, null)
}

/**
 * One authorization row. id is 0 when built from a live response and the database id when read
 * back by findAuthorizationByOrderExternalId; the insert never passes it.
 */
class Authorization(
  val id: Int,
  val orderExternalId: String,
  val txnid: String,
  val amount: Int,
  val avsCode: String,
  val cvv2Match: String,
  correlationId: String,
  timestamp: Date,
  ack: String,
  version: String,
  build: String) extends PaypalResponse(correlationId, timestamp, ack, version, build)

/**
 * One capture row. Like Authorization, id is 0 until the row is read back by
 * findCaptureByAuthorization, and amount and feeAmount use the same separator-stripped integer
 * form.
 */
class Capture(
  val id: Int,
  val txnid: String,
  val amount: Int,
  val feeAmount: Int,
  correlationId: String,
  timestamp: Date,
  ack: String,
  version: String,
  build: String) extends PaypalResponse(correlationId, timestamp, ack, version, build)

/**
 * Builds a Capture from a DoCapture result; createCapture uses it before storing the row.
 */
object Capture {
  /**
   * PayPal's timestamp ends in Z, which the zone pattern X reads as UTC.
   */
  val tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX")
  def apply(r: PaymentResult) = {
    // Strips thousands separators and the decimal point, so "1,234.56" becomes 123456. The result
    // is in minor units only when the value has exactly two decimal places. A missing attribute, as
    // in a failed capture, counts as 0; a non-numeric value makes toInt throw.
    val amt = Option(r.attr("AMT")).map(_.replaceAll(",|\\.", "").toInt).getOrElse(0)
    val feeAmt = Option(r.attr("FEEAMT")).map(_.replaceAll(",|\\.", "").toInt).getOrElse(0)
    // Parsed with tsFormat, so a response whose TIMESTAMP is absent or in another layout fails
    // here before any Capture is built.
    val ts = tsFormat.parse(r.attr("TIMESTAMP"))
    new Capture(0, r.attr("TRANSACTIONID"), amt, feeAmt, r.attr("CORRELATIONID"), ts, r.attr("ACK"), r.attr("VERSION"), r.attr("BUILD"))
  }
}

/**
 * Payment plugin for PayPal. It keeps one HTTP client and two property sets, both filled by init,
 * and they are shared by every call.
 */
class PaypalPlugin extends PluginAdapter("paypal") with PaymentPlugin with Logger {

  /**
   * Same pattern as Capture.tsFormat; it parses TIMESTAMP for authorizations, voids and refunds.
   */
  val tsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX")

  @Autowired
  private var appVariableService: AppVariableService = _

  @Autowired
  private var orderQuery: OrderQuery = _

  @Autowired
  private var jdbcTemplate: JdbcTemplate = _
  /**
   * API host, credentials, version and express checkout settings; stays null if init finds no
   * properties file.
   */
  private var props: Properties = _
  /**
   * Named SQL statements, loaded from the classpath by init whether or not props was found.
   */
  private var sql: Properties = _

  /**
   * One client for all calls; init points its host configuration at the configured host over HTTPS
   * on port 443, so every PostMethod only needs the "/nvp" path.
   */
  private val httpClient: HttpClient = new HttpClient(new MultiThreadedHttpConnectionManager())

  name = "PayPal"

  override def init {
    // The file name is the plugin id plus ".properties". If no such file is found, props stays
    // null and later calls that read it fail.
    appVariableService.loadProperties(getId +".properties") match {
      case Some(p) => {
        props = p
        httpClient.getHostConfiguration.setHost(props.getProperty("host"), 443, "https")
        val proxyHost = System.getProperty("http.proxyHost")
        // A missing system property counts as 0, and a value that is not a number makes parseInt
        // throw here.
        val proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "0"))

        if (proxyHost != null && !proxyHost.isEmpty) {
          // A proxy host without a port is reported through error before setProxy runs.
          if (proxyPort == 0) {
            error("http.proxyPort must be set when http.proxyHost is set")
          }

          httpClient.getHostConfiguration.setProxy(proxyHost, proxyPort)
        }
      }
      case None => {
        log.warn("No properties found for " + getId + ".properties")
        log.warn("This plugin is not properly configured")
      }
    }

    // Loaded even when configuration failed, so the SQL keys are present for every later insert or
    // query.
    sql = new Properties
    val cpr = new ClassPathResource("com/elneren/paypal/sql.properties")
    val is = cpr.getInputStream()
    sql.load(is)
    is.close()
  }

  /**
   * Sends a DoDirectPayment authorization for a card, stores the response as an Authorization, and
   * returns the raw result without checking ACK.
   */
  def authorize(card: CreditCard, ipAddress: String, externalId: String, amount: Money, visitor: Visitor, ship: Address, bill: Address): PaymentResult = {
    // EXPDATE is MMYYYY, so month 3 of 2025 becomes "032025". Free-text fields are cut to the
    // lengths given to truncate. Through truncate, a null email, name, street, city or postal code
    // throws.
    val params = scala.collection.mutable.Map(
      "PAYMENTACTION" -> "Authorization",
      "CREDITCARDTYPE" -> cardTypeFromNumber(card.number),
      "ACCT" -> card.number, "EXPDATE" -> ("%02d%04d" format (card.exprMonth, card.exprYear)), "CVV2" -> card.cvv2,
      "EMAIL" -> truncate(visitor.getEmail, 127),
      "FIRSTNAME" -> truncate(visitor.getFirstName, 25), "LASTNAME" -> truncate(visitor.getLastName, 25),
      "STREET" -> truncate(ship.getAddressLine1, 100),
      "CITY" -> truncate(ship.getCity, 40),
      "COUNTRYCODE" -> ship.getCountry.getCode,
      "ZIP" -> truncate(ship.getPostalCode, 20), "AMT" -> amount.scale.getAmount.toPlainString,
      "CURRENCYCODE" -> amount.getCurrency.getCurrencyCode, "IPADDRESS" -> ipAddress, "INVNUM" -> externalId)

    // A region with an abbreviation sends that abbreviation; otherwise the free-text region name
    // is sent, cut to 40 characters.
    if (ship.getRegion == null) params.put("STATE", truncate(ship.getRegionName, 40)) else params.put("STATE", ship.getRegion.getAbbreviation)

    if (ship.getAddressLine2 != null) {
      params.put("STREET2", truncate(ship.getAddressLine2, 100))
    }

    val result = contact("DoDirectPayment", params)

    // Same stripping as Capture.apply: "10.00" becomes 1000, and a missing AMT counts as 0.
    val amt = Option(result.attr("AMT")).map(_.replaceAll(",|\\.", "").toInt).getOrElse(0)
    val ts = tsFormat.parse(result.attr("TIMESTAMP"))

    val a = new Authorization(0, externalId, result.attr("TRANSACTIONID"), amt, result.attr("AVSCODE"),
      result.attr("CVV2MATCH"), result.attr("CORRELATIONID"), ts, result.attr("ACK"), result.attr("VERSION"),
      result.attr("BUILD"))
    // The authorization is stored whatever ACK says. capture, cancelAuthorization and refund later
    // find the successful one by this externalId.
    createAuthorization(a)
    result
  }

  /**
   * Captures the full authorized payment for the order behind the pending payment. The response is
   * stored against auth.id and returned whatever ACK says; with no authorization for the order, it
   * throws before PayPal is contacted.
   */
  def capture(pending: PendingPayment, amount: Money): PaymentResult = {
    val o = orderQuery.findOrderByPayment(pending.getPaymentId)

    findAuthorizationByOrderExternalId(o.getExternalId) match {
      case Some(auth) => {
        val params = scala.collection.mutable.Map(
          "AUTHORIZATIONID" -> auth.txnid, "AMT" -> amount.scale.getAmount.toPlainString,
          "CURRENCYCODE" -> amount.getCurrency.getCurrencyCode, "COMPLETETYPE" -> "COMPLETE",
          "INVNUM" -> o.getExternalId)

        val result = contact("DoCapture", params)
        createCapture(result, auth.id)
        result
      }
      case None => throw new PaymentException("Unknown order external ID: " + o.getExternalId)
    }
  }

  /**
   * Voids the order's authorization through DoVoid, using the authorization's transaction id. The
   * response is recorded and returned whatever ACK says.
   */
  def cancelAuthorization(pending: PendingPayment): PaymentResult = {
    val o = orderQuery.findOrderByPayment(pending.getPaymentId)

    findAuthorizationByOrderExternalId(o.getExternalId) match {
      case Some(auth) => {
        val params = scala.collection.mutable.Map("AUTHORIZATIONID" -> auth.txnid)
        val result = contact("DoVoid", params)
        createCanceledAuthorization(result, auth.id)
        result
      }
      case None => throw new PaymentException("Unknown order external ID: " + o.getExternalId)
    }

  }

  /**
   * Refunds the given amount against the capture's transaction id, always sent as a Partial
   * refund. The code needs an authorization for the order and a capture for that authorization,
   * and throws if either one is missing.
   */
  def refund(received: ReceivedPayment, amount: Money): PaymentResult = {
    val o = orderQuery.findOrderByPayment(received.getPaymentId)

    findAuthorizationByOrderExternalId(o.getExternalId) match {
      case Some(auth) => {
        findCaptureByAuthorization(auth.id) match {
          case Some(capture) => {
            val params = scala.collection.mutable.Map("TRANSACTIONID" -> capture.txnid,
              "AMT" -> amount.scale.getAmount.toPlainString, "CURRENCYCODE" -> amount.getCurrency.getCurrencyCode,
              "REFUNDTYPE" -> "Partial")
            val result = contact("RefundTransaction", params)
            createRefund(result, capture.id)
            result
          }
          case None => throw new PaymentException("No capture for authorization: " + auth.id)
        }
      }
      case None => throw new PaymentException("No authorization for order external ID: " + o.getExternalId)
    }
  }

  /**
   * Starts express checkout and returns the TOKEN from PayPal. A failed ACK throws with the whole
   * result's text. Shipping fields go through as given, without the truncation that authorize
   * applies.
   */
  def startExpressCheckout(amount: Money, returnUrl: String, cancelUrl: String, email: Option[String], shipping: Option[Address]): String = {
    val params = scala.collection.mutable.Map("PAYMENTACTION" -> "Authorization", "RETURNURL" -> returnUrl,
      "CANCELURL" -> cancelUrl, "PAYMENTREQUEST_0_AMT" -> amount.scale.getAmount.toPlainString,
      "PAYMENTREQUEST_0_CURRENCYCODE" -> amount.getCurrency.getCurrencyCode)

    email match {
      case Some(e) => {
        params.put("EMAIL", e)
      }
      // No email leaves the map unchanged.
      case None => Unit
    }

    shipping match {
      case Some(a) => {
        params.put("ADDROVERRIDE", "1")
        // The ship-to name joins first and last name with one space, so "Ann" and "Lee" become
        // "Ann Lee".
        params.put("PAYMENTREQUEST_0_SHIPTONAME", a.firstName + " " + a.lastName)
        params.put("PAYMENTREQUEST_0_SHIPTOSTREET", a.addressLine1)
        params.put("PAYMENTREQUEST_0_SHIPTOCITY", a.city)
        params.put("PAYMENTREQUEST_0_SHIPTOZIP", a.postalCode)
        params.put("PAYMENTREQUEST_0_SHIPTOCOUNTRYCODE", a.country.getCode)

        if (a.addressLine2 != null) params.put("PAYMENTREQUEST_0_SHIPTOSTREET2", a.addressLine2)
        if (a.region == null) params.put("PAYMENTREQUEST_0_SHIPTOSTATE", a.regionName) else params.put("PAYMENTREQUEST_0_SHIPTOSTATE", a.region.getAbbreviation)
      }
      case None => Unit
    }

    val result = contact("SetExpressCheckout", params)

    if (result.isSuccess) {
      result.attr("TOKEN")
    }
    else {
      throw new PaymentException(result.toString)
    }
  }

  /**
   * Appends the token unencoded to the configured URL, so the URL "U" and token "T" give
   * "U?cmd=_express-checkout&token=T".
   */
  def getExpressCheckoutUrl(token: String): String = {
    props.getProperty("expressCheckout.url") + "?cmd=_express-checkout&token=" + token
  }

  /**
   * Looks up the buyer and checkout state for a token; any ACK other than Success or
   * SuccessWithWarning becomes a PaymentException.
   */
  def getExpressCheckoutDetails(token: String): PaymentResult = {
    val result = contact("GetExpressCheckoutDetails", scala.collection.mutable.Map("TOKEN" -> token))

    if (result.isSuccess) result else throw new PaymentException(result.toString)
  }

  /**
   * Completes express checkout as an authorization. Only a successful response is stored as an
   * Authorization, keyed by externalId for later capture or refund; a failure throws and stores
   * nothing.
   */
  def doExpressCheckout(token: String, payerId: String, amount: Money, externalId: String, shipping: Address): PaymentResult = {
    val params = scala.collection.mutable.Map("TOKEN" -> token,
      "PAYERID" -> payerId,
      "PAYMENTREQUEST_0_PAYMENTACTION" -> "Authorization", "PAYMENTREQUEST_0_PAYMENTREQUESTID" -> "0",
      "PAYMENTREQUEST_0_SHIPTONAME" -> (shipping.firstName + " " + shipping.lastName),
      "PAYMENTREQUEST_0_SHIPTOSTREET" -> shipping.addressLine1,
      "PAYMENTREQUEST_0_SHIPTOCITY" -> shipping.city,
      "PAYMENTREQUEST_0_SHIPTOCOUNTRYCODE" -> shipping.getCountry.getCode,
      "PAYMENTREQUEST_0_SHIPTOZIP" -> truncate(shipping.getPostalCode, 20),
      "PAYMENTREQUEST_0_AMT" -> amount.scale.getAmount.toPlainString,
      "PAYMENTREQUEST_0_CURRENCYCODE" -> amount.getCurrency.getCurrencyCode,
      "PAYMENTREQUEST_0_SOFTDESCRIPTOR" -> props.getProperty("cc.statement.description")
    )

    if (shipping.addressLine2 != null) params.put("PAYMENTREQUEST_0_SHIPTOSTREET2", shipping.addressLine2)
    if (shipping.getRegion == null) {
      params.put("PAYMENTREQUEST_0_SHIPTOSTATE", truncate(shipping.getRegionName, 40))
    } else {
      params.put("PAYMENTREQUEST_0_SHIPTOSTATE", shipping.getRegion.getAbbreviation)
    }

    val result = contact("DoExpressCheckoutPayment", params)

    if (result.isSuccess) {
      // Amount comes from the first payment's PAYMENTINFO_0_AMT, stripped as in Capture.apply, so
      // "25.00" becomes 2500.
      val amt = result.attr("PAYMENTINFO_0_AMT").replaceAll(",|\\.", "").toInt
      val ts = tsFormat.parse(result.attr("TIMESTAMP"))

      // Express checkout gives no AVS or CVV2 result, so both are stored as null.
      val a = new Authorization(0, externalId, result.attr("PAYMENTINFO_0_TRANSACTIONID"), amt, null, null,
        result.attr("CORRELATIONID"), ts, result.attr("ACK"), result.attr("VERSION"), result.attr("BUILD"))
      createAuthorization(a)
      result
    }
    else {
      throw new PaymentException(result.toString)
    }
  }

  /**
   * Sends one NVP call and turns the reply into a PaymentResult. METHOD, the credentials and
   * VERSION are added first, then the caller's params, all encoded as a single form body.
   */
  private def contact(op: String, params: scala.collection.mutable.Map[String, String]): PaymentResult = {
    val post = new PostMethod("/nvp")
    val encoder = new NVPEncoder

    encoder.add("METHOD", op)
    encoder.add("USER", props.getProperty("api.username"))
    encoder.add("PWD", props.getProperty("api.password"))
    encoder.add("SIGNATURE", props.getProperty("api.signature"))
    encoder.add("VERSION", props.getProperty("api.version"))

    params.foreach { e =>
      encoder.add(e._1, e._2)
    }

    // the encoded request carries API credentials and card data, so only the operation is logged
    if (log.isDebugEnabled) log.debug("POSTing: " + op)

    // The body is sent as UTF-8 text.
    post.setRequestEntity(new StringRequestEntity(encoder.encode, "text/html", "UTF-8"))

    val responseCode = httpClient.executeMethod(post)

    // Any status other than 200 releases the connection and throws before the body is read, so no
    // PaymentResult is built.
    if (responseCode != HttpStatus.SC_OK) {
      post.releaseConnection
      throw new PaymentException("Bad HTTP response code: " + responseCode)
    }

    val body = post.getResponseBodyAsString

    if (log.isDebugEnabled) log.debug("Received: " + body)

    val decoder = new NVPDecoder
    decoder.decode(body)
    // The decoder's map is cast so that the ACK lookup and setAttrs get string values.
    val responseParams = decoder.getMap.asInstanceOf[java.util.Map[String, String]]

    val result = new PaymentResult
    result.setAttrs(responseParams)
    // Success and SuccessWithWarning set success, and the three failure values set error. Any
    // other ACK, including a missing one, matches no case and throws a MatchError.
    responseParams.get("ACK") match {
      case "Success" | "SuccessWithWarning" => result.setSuccess(true)
      case "PartialSuccess" | "Failure" | "FailureWithWarning" => result.setError(true)
    }

    // The message is the raw ACK value, for example "SuccessWithWarning".
    result.setMessage(responseParams.get("ACK"))
    result
  }

  private def createAuthorization(a: Authorization) {
    if (log.isDebugEnabled) log.debug("Creating authorization: " + a.orderExternalId)

    // The arguments follow the placeholder order of insert.authorization. Int values are boxed to
    // Integer because update takes Object arguments.
    jdbcTemplate.update(sql.getProperty("insert.authorization"), a.correlationId, a.timestamp, a.ack, a.version,
      a.build, a.orderExternalId, a.txnid, a.amount.asInstanceOf[Integer], a.avsCode, a.cvv2Match)
  }

  /**
   * Records a capture linked to its authorization's database id; amounts come through
   * Capture.apply.
   */
  private def createCapture(result: PaymentResult, authId: Int) {
    val c = Capture(result)
    jdbcTemplate.update(sql.getProperty("insert.capture"), c.correlationId, c.timestamp, c.ack, c.version, c.build,
      authId.asInstanceOf[Integer], c.txnid, c.amount.asInstanceOf[Integer], c.feeAmount.asInstanceOf[Integer])
  }

  /**
   * Stores only the void's response fields and the authorization id it belongs to.
   */
  private def createCanceledAuthorization(result: PaymentResult, authId: Int) {
    val ts = tsFormat.parse(result.attr("TIMESTAMP"))
    jdbcTemplate.update(sql.getProperty("insert.canceledAuthorization"), result.attr("CORRELATIONID"), ts, result.attr("ACK"),
      result.attr("VERSION"), result.attr("BUILD"), authId.asInstanceOf[Integer])
  }

  private def createRefund(result: PaymentResult, captureId: Int) {
    // GROSSREFUNDAMT and FEEREFUNDAMT go through the same stripping, with a missing value counting
    // as 0; "5.00" becomes 500.
    val amt = Option(result.attr("GROSSREFUNDAMT")).map(_.replaceAll(",|\\.", "").toInt).getOrElse(0)
    val feeAmt = Option(result.attr("FEEREFUNDAMT")).map(_.replaceAll(",|\\.", "").toInt).getOrElse(0)
    val ts = tsFormat.parse(result.attr("TIMESTAMP"))

    // The refund's own transaction id is stored along with the id of the capture it reverses.
    jdbcTemplate.update(sql.getProperty("insert.refund"), result.attr("CORRELATIONID"), ts, result.attr("ACK"),
      result.attr("VERSION"), result.attr("BUILD"), captureId.asInstanceOf[Integer], result.attr("REFUNDTRANSACTIONID"),
      amt.asInstanceOf[Integer], feeAmt.asInstanceOf[Integer])
  }

  /**
   * Reads only the first row the query returns. Which authorization that is depends on the
   * ordering in the named query; an empty result gives None.
   */
  private def findAuthorizationByOrderExternalId(externalId: String): Option[Authorization] = {
    jdbcTemplate.query(sql.getProperty("query.findAuthorizationByOrderExternalId"), new ResultSetExtractor[Option[Authorization]] {
      def extractData(rs: ResultSet) = {
        if (rs.next) {
          Some(new Authorization(id=rs.getInt("id"), orderExternalId=rs.getString("order_external_id"),
            txnid=rs.getString("txn_id"), amount=rs.getInt("amount"), avsCode=rs.getString("avs_code"),
            cvv2Match=rs.getString("cvv2_match"), correlationId=rs.getString("correlation_id"),
            timestamp=rs.getDate("timestamp"), ack=rs.getString("ack"), version=rs.getString("version"),
            build=rs.getString("build")))
        }
        else {
          None
        }
      }
    }, externalId)
  }

  /**
   * Like findAuthorizationByOrderExternalId, only the first row is used. authId is boxed to Object
   * so that it can be passed as the query argument.
   */
  private def findCaptureByAuthorization(authId: Int): Option[Capture] = {
    jdbcTemplate.query(sql.getProperty("query.findCaptureByAuthorization"), new ResultSetExtractor[Option[Capture]] {
      def extractData(rs: ResultSet) = {
        if (rs.next) {
          Some(new Capture(id=rs.getInt("id"), txnid=rs.getString("txn_id"), amount=rs.getInt("amount"),
            feeAmount=rs.getInt("fee_amount"), correlationId=rs.getString("correlation_id"),
            timestamp=rs.getDate("timestamp"), ack=rs.getString("ack"), version=rs.getString("version"),
            build=rs.getString("build")))
        }
        else {
          None
        }
      }
    }, authId.asInstanceOf[Object])
  }

  // truncates s to at most max characters
  private def truncate(s: String, max: Int) = if (s.length > max) s.substring(0, max) else s
  /**
   * Picks the card type from the leading digits, so "4111…" gives Visa, "5500…" gives MasterCard,
   * and "5000…" or "3…" reach error. An empty number throws from substring.
   */
  private def cardTypeFromNumber(n: String): String = {
    n.substring(0, 1) match {
      case "5" => {
        n.substring(0, 2) match {
          case "51" | "52" | "53" | "54" | "55" => "MasterCard"
          case _ => error("Unknown card type")
        }
      }
      case "4" => "Visa"
      case _ => error("Unknown card type")
    }
  }
}
