/*
 * Gathers string settings from XML resources, Hadoop Configuration objects, Java system properties
 * and direct calls into one concurrent map, then freezes them into an MR3ConfImpl with build. Each
 * set overwrites the key's earlier value, so the order of calls decides which source wins, while
 * setIfAbsent keeps the first value.
 */
package mr3.api.common

import java.util.concurrent.ConcurrentHashMap

import org.apache.hadoop.conf.Configuration

import scala.collection.JavaConverters._

/** (loadDefaults? true) loads MR3_SITE_XML plus Java properties that start with "mr3." */
class MR3ConfBuilder(loadDefaults: Boolean) {

  private val settings = new ConcurrentHashMap[String,String]()

  // starts with the contents of MR3_SITE_XML
  if (loadDefaults) {
    // The site file goes in first, so a system property with the same mr3. key then overrides it.
    addResource(MR3Constants.MR3_SITE_XML)
    val systemProperties = System.getProperties.stringPropertyNames.asScala.map { key =>
      key -> System.getProperty(key)
    }.toMap
    systemProperties.filter(_._1 startsWith "mr3.").foreach { case (key, value) =>
      set(key, value)
    }
  }

  def addResource(xml: String): MR3ConfBuilder = {
    val conf = new Configuration(false)
    conf.addResource(xml)
    setAll(conf.asScala.map { kv => (kv.getKey, kv.getValue) })
    this
  }

  def addResource(conf: Configuration): MR3ConfBuilder = {
    setAll(conf.asScala.map { kv => (kv.getKey, kv.getValue) })
    this
  }

  def setAll(settings: Iterable[(String,String)]): MR3ConfBuilder = {
    settings.foreach { case (k, v) => set(k, v) }
    this
  }

  def setBoolean(key: String, value: Boolean) = set(key, value.toString)
  def setInt(key: String, value: Int) = set(key, value.toString)
  def setLong(key: String, value: Long) = set(key, value.toString)

  def set(key: String, value: String): MR3ConfBuilder = {
    assert(key != null)
    // A null value is skipped and any earlier value stays, since ConcurrentHashMap rejects nulls.
    if (value != null) {
      settings.put(key, value)
    }
    this
  }

  def setIfAbsent(key: String, value: String): MR3ConfBuilder = {
    assert(key != null && value != null, s"${key} ${value}")
    settings.putIfAbsent(key, value)
    this
  }

  def build(): MR3Conf = {
    // The entries are copied out here, so later calls on the builder leave an already built
    // MR3Conf unchanged.
    val entries = settings.entrySet().asScala.map { kv => (kv.getKey, kv.getValue) }.toArray
    new MR3ConfImpl(entries)
  }
}
