package mr3.client

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import mr3.api.client.{DAGState, SessionStatus}
import mr3.api.common.{MR3Conf, MR3ConfBuilder}
import mr3.example.WordCount
import mr3.yarnhost.MiniYarnHost
import org.apache.hadoop.yarn.api.records.{FinalApplicationStatus, LocalResource, YarnApplicationState}
import org.apache.hadoop.yarn.server.MiniYARNCluster
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{AfterClass, BeforeClass, Rule, Test}

import scala.collection.JavaConverters._
import scala.util.Try

object YarnSessionTest {
  private var cluster: MiniYARNCluster = _

  @BeforeClass def startCluster(): Unit = {
    // the NodeManager's directories go under the build directory (the parent of test-classes)
    val buildDir = new File(classOf[YarnSessionTest].getProtectionDomain.getCodeSource.getLocation.toURI).getParentFile
    System.setProperty("test.build.data", new File(buildDir, "yarn-test").getPath)
    cluster = MiniYarnHost.start("YarnSessionTest", MiniYarnHost.createConf(8192, 8))
  }

  @AfterClass def stopCluster(): Unit = {
    if (cluster != null) cluster.stop()
  }
}

/**
 * A session whose DAGAppMaster and ContainerWorkers run in the containers of a real
 * ResourceManager and NodeManager (MiniYARNCluster, loopback, local file system).
 */
class YarnSessionTest {

  private val folder = new TemporaryFolder
  @Rule def tmp: TemporaryFolder = folder

  @Test(timeout = 150000)
  def sessionRunsDagInYarnContainersAndEnds(): Unit = {
    val mr3Conf = new MR3ConfBuilder(false).addResource(YarnSessionTest.cluster.getConfig)
      .set(MR3Conf.MR3_MASTER_MODE, "yarn")
      .set(MR3Conf.MR3_AM_WORKER_MODE, "yarn")
      .set(MR3Conf.MR3_CONTAINER_RESOURCESCHEDULER_TYPE, "yarn")
      .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true)
      .set(MR3Conf.MR3_AM_STAGING_DIR, folder.newFolder().getPath)
      .set(MR3Conf.MR3_AM_RESOURCE_MEMORY_MB, "1024")
      .set(MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH, System.getProperty("java.class.path"))
      .build
    val client = new MR3SessionClientImpl("YarnSessionTest", mr3Conf, None,
        Map.empty[String, LocalResource], None, Map.empty[String, LocalResource])
    var ended = false
    try {
      client.start()
      // submitted while the DAGAppMaster may still be starting in its container
      val text = folder.newFile()
      Files.write(text.toPath, "a b a\nc a b\n".getBytes(StandardCharsets.UTF_8))
      val outDir = folder.newFolder()
      val dagClient = client.submitDag(Map.empty, None, WordCount.dag(List(text.getPath), outDir.getPath, 2))
      assertEquals(Some(DAGState.Succeeded), dagClient.waitForCompletion().map(_.state))
      assertEquals(Seq("a\t3", "b\t2", "c\t1"), outDir.listFiles.toSeq.filter(_.getName.startsWith("part-"))
        .flatMap(f => Files.readAllLines(f.toPath).asScala).sorted)

      assertEquals(SessionStatus.Ready, client.getSessionStatus())
      val report = client.getApplicationReport().get
      assertEquals(YarnApplicationState.RUNNING, report.getYarnApplicationState)
      assertTrue(report.getRpcPort > 0)

      client.shutdownAppMasterToTerminateApplication()
      ended = true
      val deadline = System.currentTimeMillis + 30000
      var finalReport = client.getApplicationReport().get
      while (finalReport.getYarnApplicationState == YarnApplicationState.RUNNING && System.currentTimeMillis < deadline) {
        Thread.sleep(200)
        finalReport = client.getApplicationReport().get
      }
      assertEquals(YarnApplicationState.FINISHED, finalReport.getYarnApplicationState)
      assertEquals(FinalApplicationStatus.SUCCEEDED, finalReport.getFinalApplicationStatus)
    } finally {
      if (!ended) Try(client.shutdownAppMasterToTerminateApplication())
      client.close()
    }
  }
}
