package org.talvania.wumpus.client

import akka.actor.ActorSystem
import com.google.inject.{ Inject, Singleton }
import com.typesafe.config.Config
import scala.concurrent.Await
import scala.concurrent.duration.Duration

/** The Synchronous Wumpus Client blocks on all Future return values in WumpusClient. For
  * overall system efficiency, you should strongly prefer WumpusClient when possible.
  */
@Singleton
class SynchronousWumpusClient @Inject() (
    asyncClient: WumpusClient
) {
  /**
   * Infinite, so every call below blocks its thread until the Future completes and never times out
   * at this layer.
   */
  val resultTimeout = Duration.Inf

  /**
   * Builds its own WumpusClient from the given settings instead of taking one from Guice.
   */
  def this(
    hostname: String,
    port: Int,
    numConnections: Int,
    timeoutMillis: Int,
    normalizeWhitespace: Boolean,
    redisConfig: Config
  )(
    implicit
    actorSystem: ActorSystem
  ) = this(
    WumpusClient.instance(
      hostname,
      port,
      numConnections,
      timeoutMillis,
      normalizeWhitespace,
      redisConfig
    )
  )

  // See WumpusClient
  def query(wumpusQuery: String): Seq[String] = {
    Await.result(asyncClient.query(wumpusQuery), resultTimeout)
  }

  // See WumpusClient
  def count(wumpusQuery: String): Long = {
    Await.result(asyncClient.count(wumpusQuery), resultTimeout)
  }

  // See WumpusClient
  def get(wumpusQuery: String, count: Int, context: Int = 0): Seq[String] = {
    Await.result(asyncClient.get(wumpusQuery, count, context), resultTimeout)
  }

  // See WumpusClient
  def pmi(
    phrases: Seq[String],
    corpusSize: Long = 50 * 1000 * 1000 * 1000L,
    smoothing: Int = 0,
    window: Int = 10,
    wildcardStem: Boolean = false
  ): Double = {
    // Await.result rethrows the exception of a failed Future. The default corpusSize is 50 * 1000
    // * 1000 = 50,000,000 as an Int, then times 1000L, giving 50,000,000,000 as a Long.
    Await.result(
      asyncClient.pmi(phrases, corpusSize, smoothing, window, wildcardStem),
      resultTimeout
    )
  }

}
