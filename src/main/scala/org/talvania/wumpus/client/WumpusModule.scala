package org.talvania.wumpus.client

import akka.actor.{ ActorRef, ActorSystem }
import akka.util.Timeout
import org.talvania.common.cache.JsonQueryCache
import org.talvania.common.guice.ConfigModule

import com.google.inject.Provides
import com.google.inject.name.Named
import com.typesafe.config.{ Config, ConfigFactory }
import scala.concurrent.duration._
import spray.json.DefaultJsonProtocol._

/** Configures and provides a [[org.talvania.wumpus.client.WumpusClient]] with
  * Guice bindings.
  *
  * Provides:
  *    WumpusClient: Configured to interface with a Wumpus server
  *    SynchronousWumpusClient: Blocking version of WumpusClient
  */
class WumpusModule(config: Config = ConfigFactory.empty)
    extends ConfigModule(config) {

  /** @return name of the configuration file.
    */
  override def configName: Option[String] = Some("wumpus.conf")

  override def bindingPrefix: Option[String] = Some("wumpus")

  override def configureWithConfig(fullConfig: Config) {
    // Guice fails when the injector is built if no ActorSystem is bound, rather than later when
    // provideProtocolActors needs its implicit ActorSystem.
    requireBinding(classOf[ActorSystem])
  }

  /** @return provides a [[org.talvania.common.cache.JsonQueryCache]] built from the "redis-overrides"
    *          configuration.
    */
  @Provides @Named("wumpus.cache") def provideCache(
    @Named("wumpus.redis-overrides") redisConfig: Config
  ): JsonQueryCache[Long] = JsonQueryCache.fromConfig(redisConfig)

  /** @return the protocol actors for the client
    */
  @Provides @Named("wumpus.protocolActors") def provideProtocolActors(
    @Named("wumpus.hostname") hostname: String,
    @Named("wumpus.port") port: Int,
    @Named("wumpus.numConnections") numConnections: Int
  )(
    implicit
    actorSystem: ActorSystem
  ): IndexedSeq[ActorRef] = WumpusClient.buildProtocolActors(hostname, port, numConnections)

  /** @return queryTimeout for WumpusClient
    */
  @Provides @Named("wumpus.queryTimeout") def provideQueryTimeout(
    @Named("wumpus.timeoutMillis") timeoutMillis: Int
  ): Timeout = Timeout(timeoutMillis.millis)

}
