// The example host, the start: it does the host shop platform's part for the PayPal plug-in and
// no more. It starts the PayPal NVP stand-in, runs the shipped schema on H2, lets Spring fill the
// plug-in's fields, calls init, then runs one job a line from standard input.
package example

import java.util.Currency
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.core.io.ClassPathResource
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DriverManagerDataSource
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator
import scala.io.Source
import com.elneren.bean.CreditCard
import com.elneren.paypal.PaypalPlugin
import com.elneren.service.AppVariableService
import com.pj.bean._
import com.pj.model.OrderQuery
import com.pj.plugin.PaymentPlugin

object ExampleHost {

  /**
   * Starts the stand-in server, wires the plug-in on the H2 database at url and calls its init.
   */
  def start(url: String): AnnotationConfigApplicationContext = {
    NvpServer.server
    val data = new DriverManagerDataSource(url)
    new ResourceDatabasePopulator(new ClassPathResource("com/elneren/paypal/schema.sql")).execute(data)
    val context = new AnnotationConfigApplicationContext
    context.getBeanFactory.registerSingleton("jdbcTemplate", new JdbcTemplate(data))
    context.register(classOf[AppVariableService], classOf[OrderQuery], classOf[PaypalPlugin])
    context.refresh()
    context.getBean(classOf[PaypalPlugin]).init
    context
  }

  def main(args: Array[String]) {
    val context = start("jdbc:h2:./target/paypal")
    for (line <- Source.stdin.getLines if line.trim.nonEmpty) {
      try println(run(context, line))
      catch { case e: Exception => println("error: " + e.getMessage) }
    }
    NvpServer.server.stop(0)
  }

  /**
   * Runs one job, as in "capture payment=p1 amount=12.34 currency=USD"; a value may stand in
   * double quotes to hold spaces.
   */
  def run(context: AnnotationConfigApplicationContext, line: String): String = {
    val plugin: PaymentPlugin = context.getBean(classOf[PaypalPlugin])
    val a = """(\w+)=(?:"([^"]*)"|(\S*))""".r.findAllMatchIn(line).map(m => m.group(1) -> Option(m.group(2)).getOrElse(m.group(3))).toMap
    def money = new Money(new java.math.BigDecimal(a("amount")), Currency.getInstance(a("currency")))
    def address = new Address(a("first"), a("last"), a("street"), a.get("street2").orNull, a("city"),
      a.get("region").map(new Region(_)).orNull, a.get("regionName").orNull, a("zip"), new Country(a("country")))
    def register() { context.getBean(classOf[OrderQuery]).register(a("payment"), new Order(a("order"))) }

    line.trim.split("\\s+")(0) match {
      case "authorize" => {
        register()
        val Array(month, year) = a("exp").split("/")
        plugin.authorize(new CreditCard(a("card"), month.toInt, year.toInt, a("cvv")), "127.0.0.1", a("order"), money,
          new Visitor(a("email"), a("first"), a("last")), address, address).toString
      }
      case "capture" => plugin.capture(new PendingPayment(a("payment")), money).toString
      case "cancel" => plugin.cancelAuthorization(new PendingPayment(a("payment"))).toString
      case "refund" => plugin.refund(new ReceivedPayment(a("payment")), money).toString
      case "express" => {
        val token = plugin.startExpressCheckout(money, a("return"), a("cancelUrl"), a.get("email"), a.get("street").map(s => address))
        token + " " + plugin.getExpressCheckoutUrl(token)
      }
      case "details" => plugin.getExpressCheckoutDetails(a("token")).toString
      case "pay" => {
        register()
        plugin.doExpressCheckout(a("token"), a("payer"), money, a("order"), address).toString
      }
      case job => throw new IllegalArgumentException("Unknown job: " + job)
    }
  }
}
