package org.talvania.common.cache

import com.typesafe.config.{ Config, ConfigFactory }
import redis.clients.jedis.{ RedisClient, UnifiedJedis }
import spray.json._

/** A cache of query results in Redis, keyed by the query text, with the values stored as JSON.
  * It can be used by many threads at once.
  */
class JsonQueryCache[V: JsonFormat](redis: UnifiedJedis) {
  def get(key: String): Option[V] = Option(redis.get(key)).map(_.parseJson.convertTo[V])

  def put(key: String, value: V): Unit = redis.set(key, value.toJson.compactPrint)
}

object JsonQueryCache {
  val Defaults: Config = ConfigFactory.parseString("host = localhost, port = 6379")

  /** @param config Redis settings: `host` and `port`; an empty config means localhost:6379 */
  def fromConfig[V: JsonFormat](config: Config): JsonQueryCache[V] = {
    val redisConfig = config.withFallback(Defaults)
    new JsonQueryCache[V](RedisClient.create(redisConfig.getString("host"), redisConfig.getInt("port")))
  }
}
