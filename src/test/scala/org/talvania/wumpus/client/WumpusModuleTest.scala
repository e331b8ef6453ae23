/*
 * Checks that WumpusModule merges the given overrides with its defaults and binds each setting
 * under the "wumpus." prefix. The resulting injector must yield a working SynchronousWumpusClient,
 * and building the injector must fail when no ActorSystem is bound.
 */
package org.talvania.wumpus.client

import akka.actor.ActorSystem
import com.google.inject.{ AbstractModule, CreationException, Guice, Key }
import com.google.inject.name.Names
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class WumpusModuleTest {
  @Test def injectorBuildsAClientFromOverridesAndDefaults(): Unit = {
    val server = TestServers.startStandIn()
    val system = ActorSystem("module-test")
    try {
      val overrides = ConfigFactory.parseString(s"port = ${server.boundPort}, timeoutMillis = 5000")
      // The module does not provide the ActorSystem, so a second module binds the test's own.
      val injector = Guice.createInjector(new WumpusModule(overrides), new AbstractModule {
        override def configure(): Unit = bind(classOf[ActorSystem]).toInstance(system)
      })
      def named[T](cls: Class[T], name: String): T = injector.getInstance(Key.get(cls, Names.named(name)))
      // Bound as a constant, the override is converted by Guice to Integer; hostname and
      // normalizeWhitespace are absent from the overrides, so they come from the defaults.
      assertEquals(5000, named(classOf[Integer], "wumpus.timeoutMillis").intValue)
      assertEquals("localhost", named(classOf[String], "wumpus.hostname"))
      assertEquals(false, named(classOf[java.lang.Boolean], "wumpus.normalizeWhitespace"))

      val client = injector.getInstance(classOf[SynchronousWumpusClient])
      val (start, end) = TestServers.hit("fox")
      // @gcl[1] limits the reply to the first "fox" extent.
      assertEquals(Seq(s"$start $end"), client.query("@gcl[1] \"fox\""))
    } finally {
      server.stop()
      Await.result(system.terminate(), 10.seconds)
    }
  }

  @Test def injectorWithoutAnActorSystemFails(): Unit = {
    // Without an ActorSystem binding, Guice reports CreationException while building the injector.
    assertThrows(classOf[CreationException], () => Guice.createInjector(new WumpusModule()))
  }
}
