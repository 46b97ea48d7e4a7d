/*
 * Holds fixed build metadata as constants in one object; its toString reports all ten fields as
 * name-value pairs in declaration order.
 */
package mr3

case object BuildInfo {
  val name = "core"
  val version = "1.0"
  val scalaVersion = "2.12.15"
  val sbtVersion = "0.13.13"
  val minor = "1.5"
  val licensee = "Public"
  val capacityInGbOnK8s = 1024L
  val expiry = 1893424219377L
  val builtAtString = "2022-10-07 07:38:05.358"
  val builtAtMillis = 1665128285358L
  /**
   * Built once when the object initializes, with arguments matching the ten placeholders one for
   * one, in order.
   */
  override val toString: String = {
    "name: %s, version: %s, scalaVersion: %s, sbtVersion: %s, minor: %s, licensee: %s, capacityInGbOnK8s: %s, expiry: %s, builtAtString: %s, builtAtMillis: %s" format (
      name, version, scalaVersion, sbtVersion, minor, licensee, capacityInGbOnK8s, expiry, builtAtString, builtAtMillis
    )
  }
}
