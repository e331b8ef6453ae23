/*
 * Builds a client through Guice from a hostname and port. For the given phrases it prints each
 * count, passages around the first phrase, the PMI of all of them, and the raw reply to a @gcl
 * query.
 */
package org.talvania.wumpus.example

import akka.actor.ActorSystem
import com.google.inject.{ AbstractModule, Guice }
import com.typesafe.config.ConfigFactory
import org.talvania.wumpus.client.{ SynchronousWumpusClient, WumpusModule }

import scala.concurrent.Await
import scala.concurrent.duration._

/** Example: prints what a search server computes for the phrases given on the command line.
  * Arguments: hostname, port, then one or more phrases.
  */
object WumpusExample {
  def main(args: Array[String]): Unit = {
    // Fewer than two arguments raise MatchError, and with no phrase the later phrases.head throws.
    val Array(hostname, port, phrases @ _*) = args
    val system = ActorSystem("wumpus-example")
    try {
      // The hostname is quoted so any characters in it parse as one string; the port goes in bare
      // so it parses as a number.
      val overrides = ConfigFactory.parseString(s"""hostname = "$hostname", port = $port""")
      val injector = Guice.createInjector(new WumpusModule(overrides), new AbstractModule {
        override def configure(): Unit = bind(classOf[ActorSystem]).toInstance(system)
      })
      val client = injector.getInstance(classOf[SynchronousWumpusClient])

      // Each phrase is wrapped in double quotes so it is sent as a phrase query, e.g. fox becomes
      // "fox".
      for (phrase <- phrases) println(s"count of \"$phrase\": ${client.count(s""""$phrase"""")}")
      println(s"passages around \"${phrases.head}\":")
      client.get(s""""${phrases.head}"""", 3, 20).foreach(passage => println(s"  [$passage]"))
      println(s"pmi of ${phrases.mkString(", ")}: ${client.pmi(phrases)}")
      val gcl = s"""@gcl[3] "${phrases.head}""""
      println(s"raw reply to $gcl: ${client.query(gcl).mkString(" | ")}")
    } finally {
      // Terminating in finally lets the JVM exit even when a query throws.
      Await.result(system.terminate(), 30.seconds)
    }
  }
}
