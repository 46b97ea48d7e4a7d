/*
 * Checks how MR3ConfBuilder resolves settings: built-in defaults, a site file read when the
 * builder flag is true, system properties over the site file, builder set over both, ${...}
 * expansion, malformed values that fail only when read, and add returning a new conf. withProperty
 * sets a JVM system property only for the length of one block.
 */
package mr3.api.common

import org.junit.Assert._
import org.junit.Test

class MR3ConfTest {

  private def withProperty[T](key: String, value: String)(body: => T): T = {
    System.setProperty(key, value)
    // Clearing in finally keeps a failing body from leaving the property behind for later tests in
    // the same JVM.
    try body finally System.clearProperty(key)
  }

  @Test def defaultsApplyWhenNothingIsSet(): Unit = {
    // With false no site file is read, so each getter returns its default, and a key never set
    // reads as the empty string.
    val conf = new MR3ConfBuilder(false).build()
    assertEquals(MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD, conf.getMasterMode)
    assertEquals(MR3Conf.MR3_AM_RESOURCE_MEMORY_MB_DEFAULT, conf.getAmResourceMemoryMb)
    assertEquals(None, conf.getApplicationTags)
    assertEquals("", conf.get("mr3.no.such.key"))
  }

  @Test def siteFileIsReadAndSystemPropertyWins(): Unit = {
    // The site file read here gives "site-tag" and 3 attempts.
    val fromSite = new MR3ConfBuilder(true).build()
    assertEquals(Some("site-tag"), fromSite.getApplicationTags)
    assertEquals(3, fromSite.getAmMaxAppAttempts)
    withProperty("mr3.application.tags", "property-tag") {
      assertEquals(Some("property-tag"), new MR3ConfBuilder(true).build().getApplicationTags)
    }
    // a later set in the builder overrides both
    assertEquals(Some("set-tag"), new MR3ConfBuilder(true).set("mr3.application.tags", "set-tag").build().getApplicationTags)
  }

  @Test def variablesExpandFromPropertiesFirstThenSettings(): Unit = {
    val conf = new MR3ConfBuilder(true).build()
    // conf is built before the property is set, yet get sees property-user, so variables are
    // expanded when a value is read, not when the conf is built.
    assertEquals("/tmp/site-user/staging", conf.getAmStagingDir)
    withProperty("mr3.test.user", "property-user") {
      assertEquals("/tmp/property-user/staging", conf.getAmStagingDir)
    }
    // A variable that resolves to nothing stays as literal text, while a self reference raises
    // IllegalStateException.
    val unknown = new MR3ConfBuilder(false).set("a", "x${unknown}y").build()
    assertEquals("x${unknown}y", unknown.get("a"))
    val cycle = new MR3ConfBuilder(false).set("a", "${a}").build()
    try { cycle.get("a"); fail("a self reference must fail") } catch { case _: IllegalStateException => }
  }

  @Test def badValuesFailWhenRead(): Unit = {
    // build accepts malformed values; only the typed getters reject them.
    val conf = new MR3ConfBuilder(false)
      .set(MR3Conf.MR3_AM_MAX_APP_ATTEMPTS, "many").set(MR3Conf.MR3_AM_SESSION_MODE, "yes").build()
    try { conf.getAmMaxAppAttempts; fail("not a number") } catch { case _: NumberFormatException => }
    try { conf.getAmSessionMode; fail("not a boolean") } catch { case _: IllegalArgumentException => }
  }

  @Test def addKeepsTheOriginalAndLaterEntriesWin(): Unit = {
    val conf = new MR3ConfBuilder(false).set("k", "1").build()
    // The original conf keeps "1", and among duplicate keys the later entry, "3", wins.
    val added = conf.add(Seq("k" -> "2", "k" -> "3"))
    assertEquals("1", conf.get("k"))
    assertEquals("3", added.get("k"))
  }
}
