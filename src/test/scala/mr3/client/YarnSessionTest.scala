/*
 * Runs sessions against a MiniYARNCluster started once for the class, so the DAGAppMaster and
 * ContainerWorkers run in YARN containers. Tests check a WordCount result, the master's stdout
 * log, the application's final state and the MasterControlYarn commands. The companion starts the
 * cluster and writes a client yarn-site.xml into confDir. newClient builds each client's MR3Conf
 * from the cluster's configuration, and masterControl runs one command with confDir on the context
 * class path, returning what it printed. Each test starts its own session and ends it, either
 * through the client or through closeDagAppMaster.
 */
package mr3.client

import java.io.{ByteArrayOutputStream, File}
import java.net.URLClassLoader
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import mr3.api.client.{DAGState, SessionStatus}
import mr3.api.common.{MR3Conf, MR3ConfBuilder, MR3Constants}
import mr3.client.control.MasterControlYarn
import mr3.example.WordCount
import mr3.yarnhost.MiniYarnHost
import org.apache.hadoop.yarn.api.records.{ContainerId, FinalApplicationStatus, LocalResource, YarnApplicationState}
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.hadoop.yarn.server.MiniYARNCluster
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{AfterClass, BeforeClass, Rule, Test}

import scala.collection.JavaConverters._
import scala.util.Try

object YarnSessionTest {
  /**
   * Set by startCluster; stays null if starting failed, which stopCluster checks.
   */
  private var cluster: MiniYARNCluster = _
  // MasterControlYarn reads the ResourceManager's address from yarn-site.xml on the class path
  private var confDir: File = _

  @BeforeClass def startCluster(): Unit = {
    // the NodeManager's directories go under the build directory (the parent of test-classes)
    val buildDir = new File(classOf[YarnSessionTest].getProtectionDomain.getCodeSource.getLocation.toURI).getParentFile
    // Must be set before the cluster starts, which places its directories under it; confDir below
    // goes under the same directory.
    System.setProperty("test.build.data", new File(buildDir, "yarn-test").getPath)
    cluster = MiniYarnHost.start("YarnSessionTest", MiniYarnHost.createConf(8192, 8))
    confDir = new File(System.getProperty("test.build.data"), "yarn-conf")
    // Writes the client configuration that masterControl puts on the class path.
    MiniYarnHost.writeClientConf(cluster, confDir)
  }

  @AfterClass def stopCluster(): Unit = {
    if (cluster != null) cluster.stop()
  }
}

/**
 * A session whose DAGAppMaster and ContainerWorkers run in the containers of a real
 * ResourceManager and NodeManager (MiniYARNCluster, loopback, local file system). The two tests
 * use the task communicator types protowritable and writable (protobuf, the default, runs with
 * workers in pods in MasterControlK8sTest).
 */
class YarnSessionTest {

  private val folder = new TemporaryFolder
  /**
   * JUnit requires a rule to be a public field or method, and a Scala val compiles to a private
   * field, so the rule is exposed through this method; each test gets a fresh folder that is
   * deleted afterwards.
   */
  @Rule def tmp: TemporaryFolder = folder

  private def newClient(taskCommunicatorType: String): MR3SessionClientImpl = {
    // Takes the cluster's configuration, gives each client its own staging directory, and passes
    // this JVM's class path so the containers can load the test and example classes.
    val mr3Conf = new MR3ConfBuilder(false).addResource(YarnSessionTest.cluster.getConfig)
      .set(MR3Conf.MR3_MASTER_MODE, "yarn")
      .set(MR3Conf.MR3_AM_WORKER_MODE, "yarn")
      .set(MR3Conf.MR3_CONTAINER_RESOURCESCHEDULER_TYPE, "yarn")
      .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true)
      .set(MR3Conf.MR3_AM_STAGING_DIR, folder.newFolder().getPath)
      .set(MR3Conf.MR3_AM_RESOURCE_MEMORY_MB, "1024")
      .set(MR3Conf.MR3_AM_TASKCOMMUNICATOR_TYPE, taskCommunicatorType)
      .set(MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH, System.getProperty("java.class.path"))
      .build
    new MR3SessionClientImpl("YarnSessionTest", mr3Conf, None,
        Map.empty[String, LocalResource], None, Map.empty[String, LocalResource])
  }

  // runs a MasterControlYarn command as its main joins it, with the cluster's yarn-site.xml on the
  // class path; returns what it prints, and throws what it throws
  private def masterControl(cmd: String, opts: String*): String = {
    val out = new ByteArrayOutputStream
    val thread = Thread.currentThread
    val loader = thread.getContextClassLoader
    // The new loader adds confDir's URL, with the current loader as its parent.
    thread.setContextClassLoader(new URLClassLoader(Array(YarnSessionTest.confDir.toURI.toURL), loader))
    // Console.withOut captures what the command prints through Scala's Console; Try holds any
    // exception, including a MatchError for an unknown cmd.
    val result = try Try(Console.withOut(out) {
      cmd match {
        case "getDags" => MasterControlYarn.getDags(opts.toArray)
        case "getRunningDags" => MasterControlYarn.getRunningDags(opts.toArray)
        case "killDag" => MasterControlYarn.killDag(opts.toArray)
        case "ackDagFinished" => MasterControlYarn.acknowledgeDagFinished(opts.toArray)
        case "stopContainerWorkers" => MasterControlYarn.stopContainerWorkers(opts.toArray)
        case "closeDagAppMaster" => MasterControlYarn.closeDagAppMaster(opts.toArray)
      }
    }) finally thread.setContextClassLoader(loader)
    val printed = out.toString(StandardCharsets.UTF_8.name)
    // Rethrows the command's failure only after its output has been collected.
    result.get
    printed
  }

  @Test(timeout = 150000)
  def sessionRunsDagInYarnContainersAndEnds(): Unit = {
    val client = newClient(MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOWRITABLE)
    // Set once shutdown is sent, so finally sends it only when the test failed before that.
    var ended = false
    try {
      client.start()
      // submitted while the DAGAppMaster may still be starting in its container
      val text = folder.newFile()
      Files.write(text.toPath, "a b a\nc a b\n".getBytes(StandardCharsets.UTF_8))
      val outDir = folder.newFolder()
      val dagClient = client.submitDag(Map.empty, None, WordCount.dag(List(text.getPath), outDir.getPath, 2))
      assertEquals(Some(DAGState.Succeeded), dagClient.waitForCompletion().map(_.state))
      // For "a b a\nc a b" the counts are a 3, b 2 and c 1.
      assertEquals(Seq("a\t3", "b\t2", "c\t1"), outDir.listFiles.toSeq.filter(_.getName.startsWith("part-"))
        .flatMap(f => Files.readAllLines(f.toPath).asScala).sorted)

      assertEquals(SessionStatus.Ready, client.getSessionStatus())
      val report = client.getApplicationReport().get
      assertEquals(YarnApplicationState.RUNNING, report.getYarnApplicationState)
      assertTrue(report.getRpcPort > 0)
      // the master's console is its container's stdout, with its INFO lines
      val nmLogDir = YarnSessionTest.cluster.getNodeManager(0).getConfig.get(YarnConfiguration.NM_LOG_DIRS).split(",").head
      // In YARN, container 1 of an application attempt runs the ApplicationMaster, so this is the
      // master's stdout under the first NodeManager's log directory.
      val masterLog = new File(nmLogDir, s"${report.getApplicationId}/${ContainerId.newContainerId(report.getCurrentApplicationAttemptId, 1)}/stdout")
      assertTrue(Files.readAllLines(masterLog.toPath).asScala.exists(_.contains("INFO DAGAppMaster: submitDag() called")))

      client.shutdownAppMasterToTerminateApplication()
      ended = true
      // Polls every 200 ms for up to 30 s until YARN leaves RUNNING.
      val deadline = System.currentTimeMillis + 30000
      var finalReport = client.getApplicationReport().get
      while (finalReport.getYarnApplicationState == YarnApplicationState.RUNNING && System.currentTimeMillis < deadline) {
        Thread.sleep(200)
        finalReport = client.getApplicationReport().get
      }
      assertEquals(YarnApplicationState.FINISHED, finalReport.getYarnApplicationState)
      assertEquals(FinalApplicationStatus.SUCCEEDED, finalReport.getFinalApplicationStatus)
    } finally {
      // Try discards any failure here so that close still runs.
      if (!ended) Try(client.shutdownAppMasterToTerminateApplication())
      client.close()
    }
  }

  @Test(timeout = 150000)
  def masterControlYarnActsOnTheRunningMaster(): Unit = {
    val client = newClient(MR3Constants.MR3_TASKCOMMUNICATORTYPE_WRITABLE)
    try {
      client.start()
      val appId = client.getApplicationId.toString
      val text = folder.newFile()
      Files.write(text.toPath, "a b a\n".getBytes(StandardCharsets.UTF_8))
      val dagClient1 = client.submitDag(Map.empty, None, WordCount.dag(List(text.getPath), folder.newFolder().getPath, 2))
      val dagClient2 = client.submitDag(Map.empty, None, WordCount.dag(List(text.getPath), folder.newFolder().getPath, 2))
      // The pattern throws a MatchError unless exactly two DAGs are listed, which holds because
      // this session is new.
      val Seq(dagId1, dagId2) = client.getAllDags().map(_.split(" ").head).sorted

      // Sorting the printed lines makes the check independent of the order the two DAGs are listed
      // in; the expected text is written in that sorted order.
      assertEquals(s"Lists of running DAGs in $appId:\n$dagId1 WordCount\n$dagId2 WordCount\n",
        masterControl("getRunningDags", appId).split("\n").sorted.mkString("", "\n", "\n"))
      assertEquals(s"Sent a request to kill DAG $dagId1.\n", masterControl("killDag", appId, dagId1))
      assertEquals(Some(DAGState.Killed), dagClient1.waitForCompletion().map(_.state))
      // the other DAG runs on; once its end is acknowledged it leaves the master's lists
      while (masterControl("getRunningDags", appId) != s"No running DAGs in $appId\n") Thread.sleep(500)
      // Waits until the killed DAG has left the client's list and only dagId2 remains.
      while (client.getAllDags() != List(dagId2)) Thread.sleep(200)
      assertEquals(s"Lists of running/finished DAGs in $appId:\n$dagId2\n", masterControl("getDags", appId))
      assertEquals(s"Acknowledged the completion of DAG $dagId2.\n", masterControl("ackDagFinished", appId, dagId2))
      // Acknowledging dagId2 emptied the lists.
      assertEquals(s"No running/finished DAGs in $appId\n", masterControl("getDags", appId))
      // a wrong argument count prints the usage and is refused
      assertTrue(Try(masterControl("killDag", appId)).failed.get.isInstanceOf[IllegalArgumentException])

      // a second client joins the running session
      val second = newClient(MR3Conf.MR3_AM_TASKCOMMUNICATOR_TYPE_DEFAULT)
      try {
        second.connect(client.getApplicationId)
        assertEquals(SessionStatus.Ready, second.getSessionStatus())
        assertEquals(YarnApplicationState.RUNNING, second.getApplicationReport().get.getYarnApplicationState)
      } finally second.close()

      assertEquals(s"Sent a request to stop all ContainerWorkers for $appId\n", masterControl("stopContainerWorkers", appId))
      // Closing the master ends the application, which the loop below waits for.
      assertEquals(s"Sent a request to close DAGAppMaster for $appId\n", masterControl("closeDagAppMaster", appId))
      val deadline = System.currentTimeMillis + 30000
      var report = client.getApplicationReport().get
      while (report.getYarnApplicationState == YarnApplicationState.RUNNING && System.currentTimeMillis < deadline) {
        Thread.sleep(200)
        report = client.getApplicationReport().get
      }
      assertEquals(YarnApplicationState.FINISHED, report.getYarnApplicationState)
    } finally {
      // Only closes the client; closeDagAppMaster ended the master.
      client.close()
    }
  }
}
