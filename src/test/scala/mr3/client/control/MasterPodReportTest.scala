/*
 * Starts its own host and session, because closing the master here must not touch the session of
 * any other test. The test submits a DAG whose task fails and waits until the session is Ready
 * again. It then closes the master with closeDagAppMaster of MasterControlK8s, run as a separate
 * JVM, and expects the application report to show FINISHED with final status FAILED.
 */
package mr3.client.control

import java.io.{File, FileInputStream}
import java.nio.file.Files
import java.util.Properties

import mr3.api.client.{MR3SessionClient, SessionStatus}
import mr3.api.common.{MR3Conf, MR3ConfBuilder}
import mr3.client.LocalThreadJobs
import mr3.k8shost.K8sHost
import org.apache.hadoop.yarn.api.records.{FinalApplicationStatus, YarnApplicationState}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class MasterPodReportTest {

  /**
   * Polls every 200 ms for at most 60 seconds, then checks the condition once more.
   */
  private def waitFor(what: String)(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 60000
    while (!condition && System.currentTimeMillis < deadline) Thread.sleep(200)
    assertTrue(what, condition)
  }

  // A master pod on a host of its own is closed by MasterControlK8s while its failed DAG is not yet
  // reported to the client, so the master ends Failed and its pod in phase Failed.
  @Test(timeout = 180000)
  def aMasterPodThatEndsFailedIsReportedFailed(): Unit = {
    val host = new K8sHost.Host(K8sHost.parse(List(Files.createTempDirectory("k8shost").toString), None))
    host.start()
    try {
      val properties = new Properties()
      val in = new FileInputStream(new File(host.dir, K8sHost.SETTINGS_FILE))
      try properties.load(in) finally in.close()
      val settings = properties.asScala.toMap ++ Map(MR3Conf.MR3_MASTER_MODE -> "kubernetes",
        MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH -> System.getProperty("java.class.path"))
      val client = MR3SessionClient("MasterPodReportTest",
        new MR3ConfBuilder(false).setAll(settings).setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true).build,
        None, Map.empty, None, Map.empty)
      client.start()
      try {
        val appId = client.getApplicationId.toString
        client.submitDag(Map.empty, None, LocalThreadJobs.failingDag("no luck", Map(MR3Conf.MR3_AM_TASK_MAX_FAILED_ATTEMPTS -> "1")))
        // The session returning to Ready is taken as the sign that the DAG has ended.
        waitFor("the DAG ends")(client.getSessionStatus == SessionStatus.Ready)
        val command = Seq(new File(System.getProperty("java.home"), "bin/java").getPath, "-cp", System.getProperty("java.class.path")) ++
          settings.filterKeys(_.startsWith("mr3.k8s.")).map { case (k, v) => s"-D$k=$v" } ++
          Seq(MasterControlK8s.getClass.getName.stripSuffix("$"), "closeDagAppMaster", appId)
        // inheritIO sends the child's output to this JVM's console; the child must exit with code
        // 0.
        val builder = new ProcessBuilder(command: _*).inheritIO()
        // Unlike in MasterControlK8sTest, the variable holds a fixed value here instead of a key
        // read from the master pod.
        builder.environment.put("CLIENT_TO_AM_TOKEN_KEY", "any")
        assertEquals(0, builder.start().waitFor())
        // exists stays false while no report is available, so waitFor keeps polling.
        waitFor("the master pod ends")(client.getApplicationReport().exists(_.getYarnApplicationState == YarnApplicationState.FINISHED))
        assertEquals(FinalApplicationStatus.FAILED, client.getApplicationReport().get.getFinalApplicationStatus)
      } finally client.close()
    } finally { host.stop(); org.apache.hadoop.fs.FileUtil.fullyDelete(host.dir) }
  }
}
