/*
 * Runs the client against one shared in-memory search server, started once for the class. It
 * covers raw query replies and syntax errors, Redis caching of counts, passages with context, and
 * PMI. It also covers how a failed status line and a dropped connection become exceptions.
 */
package org.talvania.wumpus.client

import java.io.{ BufferedReader, InputStreamReader, PrintWriter }
import java.net.{ InetAddress, ServerSocket }

import akka.actor.ActorSystem
import org.junit.Assert._
import org.junit.{ AfterClass, BeforeClass, Test }
import org.talvania.wumpus.client.TestServers._
import org.talvania.wumpus.standin.SearchServerStandIn

import scala.concurrent.Await
import scala.concurrent.duration._

object WumpusClientTest {
  /**
   * Null until start runs; set once per class and terminated in stop.
   */
  implicit var system: ActorSystem = _
  var server: SearchServerStandIn = _

  @BeforeClass def start(): Unit = {
    system = ActorSystem("client-test")
    server = startStandIn()
    // Clears every cached count key left in the shared Redis, so counts come from the server
    // rather than from earlier runs.
    redis.keys("@count *").forEach(key => redis.del(key))
  }

  @AfterClass def stop(): Unit = {
    server.stop()
    Await.result(system.terminate(), 10.seconds)
  }

  /**
   * Defaults to the shared server; tests pass another port to reach their own server or socket.
   */
  def syncClient(port: Int = server.boundPort, normalizeWhitespace: Boolean = false) =
    new SynchronousWumpusClient("localhost", port, 1, 3000, normalizeWhitespace, redisConfig)
}

class WumpusClientTest {
  import WumpusClientTest._

  @Test def queryReturnsPayloadAndRefusesBadSyntax(): Unit = {
    val client = WumpusClient.instance("localhost", server.boundPort, 1, 3000, false, redisConfig)
    def query(text: String) = Await.result(client.query(text), 10.seconds)
    // The corpus holds three matches of "dog", so @gcl[5] is expected to give just three "start
    // end" lines, one per match in corpus order.
    val hits = (0 to 2).map(hit("dog", _)).map { case (start, end) => s"$start $end" }
    assertEquals(hits, query("@gcl[5] \"dog\""))
    // An unbalanced parenthesis and an unknown command get different status text from the server,
    // yet both are expected as SyntaxException.
    assertThrows(classOf[SyntaxException], () => query("@count (\"dog\""))
    assertThrows(classOf[SyntaxException], () => query("@frobnicate"))
  }

  @Test def countIsCachedInRedis(): Unit = {
    // A private server, so stopping it below leaves the shared one running for other tests.
    val ownServer = startStandIn()
    val client = syncClient(ownServer.boundPort)
    redis.del("@count \"horses\"")
    assertEquals(2L, client.count("\"horses\""))
    assertEquals("2", redis.get("@count \"horses\""))
    ownServer.stop()
    // The server is gone, so this count of 2 can only come from the Redis entry checked above.
    assertEquals(2L, client.count("\"horses\""))
  }

  @Test def getReturnsPassagesWithContext(): Unit = {
    // Expects four characters on each side of each match, e.g. "own " + "fox" + " jum".
    assertEquals(Seq("own fox jum", "d a fox met"), syncClient().get("\"fox\"", 5, 4))
    assertEquals(Seq("ver the lazy dog. A dog"), syncClient(normalizeWhitespace = true).get("\"lazy dog\"", 1, 8))
    // A negative context width is rejected before any query is sent.
    assertThrows(classOf[IllegalArgumentException], () => syncClient().get("\"fox\"", 1, -1))
  }

  @Test def pmiComparesObservedWithExpected(): Unit = {
    val client = syncClient()
    // fox 2 times, dog 3 times, both within 20 characters once: ln((1/N) / (2/N * 3/N)).
    assertEquals(math.log(50000000000.0 / 6), client.pmi(Seq("fox", "dog"), window = 20), 1e-9)
    // A term absent from the corpus is expected to give exactly 0.0.
    assertEquals(0.0, client.pmi(Seq("fox", "zebra")), 0.0)
    assertThrows(classOf[WumpusException], () => client.pmi(Seq("fox", "  ")))
  }

  @Test def failedStatusAndDroppedConnectionAreErrors(): Unit = {
    // A hand-run server: it greets, answers the first request with status 2, then closes after the
    // second line.
    val socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress)
    new Thread(() => {
      val connection = socket.accept()
      val in = new BufferedReader(new InputStreamReader(connection.getInputStream))
      val out = new PrintWriter(connection.getOutputStream, true)
      out.print("@0-Welcome. (0 ms)\n")
      out.flush()
      in.readLine()
      out.print("@2-Out of memory. (0 ms)\n")
      out.flush()
      in.readLine()
      connection.close()
    }).start()
    val client = syncClient(socket.getLocalPort)
    val unknown = assertThrows(classOf[WumpusException], () => client.query("@count \"fox\""))
    // Status 2 is neither success nor syntax error, so it is expected as "Unknown error" quoting
    // the server's text.
    assertEquals("Unknown error: \"Out of memory.\"", unknown.getMessage)
    val dropped = assertThrows(classOf[WumpusException], () => client.query("@count \"fox\""))
    assertTrue(dropped.getMessage.startsWith("IO error"))
    socket.close()
  }
}
