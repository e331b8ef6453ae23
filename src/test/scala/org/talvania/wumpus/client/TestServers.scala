package org.talvania.wumpus.client

import java.net.ServerSocket
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.file.{ Files, Paths }

import com.typesafe.config.{ Config, ConfigFactory }
import org.talvania.wumpus.standin.SearchServerStandIn
import redis.clients.jedis.RedisClient

/** The shipped corpus, a stand-in serving it, and the Redis that .ci/run starts. */
object TestServers {
  val corpus: String = new String(Files.readAllBytes(Paths.get("stubs/corpus.txt")), ISO_8859_1)

  val redisConfig: Config = ConfigFactory.empty

  lazy val redis: RedisClient = RedisClient.create("localhost", 6379)

  def startStandIn(port: Int = 0): SearchServerStandIn = new SearchServerStandIn(corpus, port)

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  /** The offsets of the nth match of text in the corpus, as the server gives them. */
  def hit(text: String, nth: Int = 0): (Int, Int) = {
    val start = Iterator.iterate(corpus.indexOf(text))(i => corpus.indexOf(text, i + 1)).drop(nth).next()
    (start, start + text.length - 1)
  }
}
