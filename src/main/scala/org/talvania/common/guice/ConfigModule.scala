package org.talvania.common.guice

import com.google.inject.AbstractModule
import com.google.inject.name.Names
import com.typesafe.config.{ Config, ConfigFactory, ConfigObject }

import scala.jdk.CollectionConverters._

/** A Guice module set from a Config. The given config overrides the defaults in the classpath
  * resource `configName`. Each top-level setting of the merged config is bound as
  * `@Named("<prefix>.<key>")`: objects as Config, other values as constants, which Guice injects
  * as String, Int, Boolean and the like.
  */
abstract class ConfigModule(config: Config) extends AbstractModule {
  /** @return the classpath resource holding the defaults, if any */
  def configName: Option[String] = None

  /** @return the prefix of every binding name, if any */
  def bindingPrefix: Option[String] = None

  /** Binds what the module adds beside the settings. */
  def configureWithConfig(fullConfig: Config): Unit

  override def configure(): Unit = {
    val defaults = configName.map(ConfigFactory.parseResources(getClass.getClassLoader, _))
    val fullConfig = config.withFallback(defaults.getOrElse(ConfigFactory.empty)).resolve()
    for ((key, value) <- fullConfig.root.asScala) {
      val name = Names.named(bindingPrefix.fold(key)(_ + "." + key))
      value match {
        case obj: ConfigObject => bind(classOf[Config]).annotatedWith(name).toInstance(obj.toConfig)
        case _ => bindConstant().annotatedWith(name).to(value.unwrapped.toString)
      }
    }
    configureWithConfig(fullConfig)
  }
}
