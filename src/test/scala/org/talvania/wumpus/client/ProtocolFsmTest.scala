/*
 * Checks that a client created while nothing listens on its port fails with a timeout, then starts
 * answering once a server comes up on that same port. It also checks that its queries end up
 * spread over two connections.
 */
package org.talvania.wumpus.client

import akka.actor.ActorSystem
import org.junit.Assert._
import org.junit.Test
import org.talvania.wumpus.client.TestServers._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class ProtocolFsmTest {
  @Test def connectionsRetryUntilTheServerIsUpAndShareQueries(): Unit = {
    implicit val system: ActorSystem = ActorSystem("fsm-test")
    // freePort closes its probing socket before returning, so nothing listens here until
    // startStandIn, and the first query cannot reach a server.
    val port = freePort()
    val client = new SynchronousWumpusClient("localhost", port, 2, 1000, false, redisConfig)
    val timedOut = assertThrows(classOf[WumpusException], () => client.query("@count fox"))
    assertTrue(timedOut.getMessage.startsWith("Timed out"))

    val server = startStandIn(port)
    try {
      // Queries go on arriving while the actors wait to retry; each actor still retries in 5 s.
      val deadline = 12.seconds.fromNow
      // Re-issues the query until one succeeds; the 12 s deadline bounds the loop, so a server
      // that never answers makes the assertions below fail rather than hang the test.
      while (Try(client.query("@count fox")).isFailure && deadline.hasTimeLeft()) {}
      assertEquals(Seq("2"), client.query("@count fox"))
      assertEquals(Seq("2"), client.query("@count fox"))
      // askedBy holds each distinct socket that sent a request, so 2 means two separate
      // connections were used.
      assertEquals(2, server.askedBy.size)
    } finally {
      server.stop()
      Await.result(system.terminate(), 10.seconds)
    }
  }
}
