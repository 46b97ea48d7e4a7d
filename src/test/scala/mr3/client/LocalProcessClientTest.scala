/*
 * Runs the master as a separate java process with local workers, submits a small WordCount DAG and
 * checks its output, status and the end of the master through the client API and a direct
 * DAGClientRPC. Each test takes its conf from conf(), which puts the staging, working and log dirs
 * in a fresh temporary folder and gives the master the classpath of the test JVM. The session test
 * also sets up an HTTP sink for timeline posts and a Prometheus port. The other two check that
 * repeated submissions keep working and that the master of a job client ends after its one DAG.
 */
package mr3.client

import java.io.File
import java.net.{InetSocketAddress, ServerSocket, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import mr3.api.client.{DAGState, MR3SessionClient, SessionStatus, VertexState}
import mr3.api.common.{MR3Conf, MR3ConfBuilder, MR3Exception}
import mr3.example.WordCount
import org.apache.hadoop.yarn.api.records.{ApplicationId, LocalResource, YarnApplicationState}
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.io.Source
import scala.util.Try

/**
 * The master as a child java process (mr3.master.mode=local-process), reached over the
 * DAGClientHandlerProtocol RPC on loopback.
 */
class LocalProcessClientTest {

  private val folder = new TemporaryFolder
  /**
   * JUnit needs a public rule, and a Scala val is a private field with an accessor, so the rule is
   * exposed through this method.
   */
  @Rule def tmp: TemporaryFolder = folder

  private def conf(session: Boolean, settings: (String, String)*): MR3Conf = {
    val base = folder.newFolder().getPath
    val builder = new MR3ConfBuilder(true)
      .set(MR3Conf.MR3_MASTER_MODE, "local-process")
      .set(MR3Conf.MR3_AM_WORKER_MODE, "local")
      .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, session)
      .set(MR3Conf.MR3_AM_STAGING_DIR, base + "/staging")
      .set(MR3Conf.MR3_AM_LOCAL_WORKING_DIR, base + "/work")
      .set(MR3Conf.MR3_AM_LOCAL_LOG_DIR, base + "/log")
      .set(MR3Conf.MR3_AM_RESOURCE_MEMORY_MB, "1024")
      .set(MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH, System.getProperty("java.class.path"))
    // setAll runs after the fixed settings, so a caller can override any of them.
    builder.setAll(settings).build()
  }

  private def wordCountDag(outDir: File) = {
    val text = folder.newFile()
    // The text has a three times, b twice and c once, matching the "a\t3", "b\t2", "c\t1" that
    // counts returns.
    Files.write(text.toPath, "a b a\nc a b\n".getBytes(StandardCharsets.UTF_8))
    WordCount.dag(List(text.getPath), outDir.getPath, 2)
  }

  private def counts(outDir: File): Seq[String] =
    // All part- files are merged and sorted, so the result depends neither on how many output
    // files there are nor on their order.
    outDir.listFiles.toSeq.filter(_.getName.startsWith("part-"))
      .flatMap(f => Files.readAllLines(f.toPath).asScala).sorted

  private def waitUntilEnded(client: FrameworkClient, appId: ApplicationId): YarnApplicationState = {
    // Polls every 100 ms for up to 30 s while the state is RUNNING and returns the last state
    // seen, so a master still running at the deadline yields RUNNING and fails the caller's
    // assertion.
    val deadline = System.currentTimeMillis + 30000
    var state = client.getApplicationReport(appId).getYarnApplicationState
    while (state == YarnApplicationState.RUNNING && System.currentTimeMillis < deadline) {
      Thread.sleep(100)
      state = client.getApplicationReport(appId).getYarnApplicationState
    }
    state
  }

  /**
   * Only an MR3Exception whose message contains the given text passes; a call that returns
   * normally fails the test.
   */
  private def expectMR3Exception(message: String)(call: => Unit): Unit = {
    try {
      call
      fail(s"expected MR3Exception: $message")
    } catch {
      case ex: MR3Exception => assertTrue(ex.getMessage, ex.getMessage.contains(message))
    }
  }

  @Test(timeout = 120000)
  def sessionAnswersOverRpcRunsDagAndEnds(): Unit = {
    // a sink where the master's TimelineClient posts its history events
    val posts = ArrayBuffer.empty[String]
    // Port 0 takes any free port. The handler appends under the lock because server threads write
    // posts while the test thread reads them, and it answers each post with an empty error list.
    val timeline = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    timeline.createContext("/", (exchange: HttpExchange) => {
      posts.synchronized { posts += Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString }
      val reply = "{\"errors\":[]}".getBytes(StandardCharsets.UTF_8)
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, reply.length)
      exchange.getResponseBody.write(reply)
      exchange.close()
    })
    timeline.start()
    // Binding port 0 and closing the socket yields a free port number for the master's Prometheus
    // server.
    val prometheusPort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val mr3Conf = conf(session = true,
      MR3Conf.MR3_PROMETHEUS_ENABLE_METRICS -> "true",
      MR3Conf.MR3_PROMETHEUS_HTTPSERVER_PORT -> prometheusPort.toString,
      MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME -> "average",
      MR3Conf.MR3_APP_HISTORY_LOGGING_ENABLED -> "true",
      "yarn.timeline-service.enabled" -> "true",
      "yarn.timeline-service.webapp.address" -> s"127.0.0.1:${timeline.getAddress.getPort}")

    // The anonymous subclass adds framework so the test can reach frameworkClient, which
    // waitUntilEnded and DAGClientRPC need.
    val client = new MR3SessionClientImpl("LocalProcessClientTest", mr3Conf, None,
        Map.empty[String, LocalResource], None, Map.empty[String, LocalResource]) {
      def framework: FrameworkClient = frameworkClient
    }
    // Set once shutdown has been asked for, so finally asks again only if the test stopped
    // earlier, with Try discarding any error of that call.
    var ended = false
    try {
      client.start()
      val appId = client.getApplicationId
      assertEquals(SessionStatus.Ready, client.getSessionStatus())
      val report = client.getApplicationReport().get
      assertEquals(YarnApplicationState.RUNNING, report.getYarnApplicationState)
      assertTrue(report.getRpcPort > 0)
      // A fresh session has run nothing yet: no ContainerWorkers of 1024 MB and no DAGs.
      assertEquals(0, client.getNumContainerWorkers(1024))
      assertEquals(Nil, client.getAllDags())

      val outDir = folder.newFolder()
      val dagClient = client.submitDag(Map.empty, None, wordCountDag(outDir))
      // the master forgets a DAG once the client has seen it finish: ask for a vertex before that
      assertTrue(dagClient.getVertexStatus("Summation", false).isDefined)
      val finalStatus = dagClient.waitForCompletion()
      assertEquals(Some(DAGState.Succeeded), finalStatus.map(_.state))
      assertEquals(Seq("a\t3", "b\t2", "c\t1"), counts(outDir))
      assertEquals(Some(VertexState.Succeeded), finalStatus.map(_.vertexStatusMap("Summation").state))
      // the master logs at mr3.am.log.level (INFO) to its stdout, also through its own logger
      val masterLog = new File(mr3Conf.getAmLocalLogDir(), s"$appId/stdout")
      assertTrue(Source.fromFile(masterLog).getLines.exists(_.contains("INFO DAGAppMaster: submitDag() called")))

      // After one DAG the Prometheus text output holds the DAG counter at 1.0.
      val metrics = Source.fromURL(new URL(s"http://127.0.0.1:$prometheusPort/metrics")).mkString
      assertTrue(metrics, metrics.split("\n").contains("mr3_spark_dags_total 1.0"))

      // an unknown DAG id: a status query answers Killed with the reason, a kill fails the call
      val rpc = new DAGClientRPC(appId, mr3Conf, client.framework)
      rpc.setupProxy()
      // Index 99 names no DAG of this session.
      val unknown = mr3.common.DAGID.newInstance(appId, 99).toString
      val status = rpc.getDagStatus(Some(unknown), false)
      assertEquals(DAGState.Killed, status.state)
      assertTrue(status.diagnostics.toString, status.diagnostics.exists(_.contains("Unknown DAGID")))
      assertEquals(VertexState.Killed, rpc.getVertexStatus(Some(unknown), "Summation", false).state)
      expectMR3Exception("DAGClientRPC failure") { rpc.tryKillDag(Some(unknown)) }
      assertEquals(SessionStatus.Ready, rpc.getSessionStatus())

      client.shutdownAppMasterToTerminateApplication()
      ended = true
      assertEquals(YarnApplicationState.FINISHED, waitUntilEnded(client.framework, appId))
      // With history logging and the timeline service on, the master posts its events to the sink,
      // and one of the posts must mention MR3_APPLICATION.
      assertTrue(posts.synchronized { posts.exists(_.contains("\"MR3_APPLICATION\"")) })
      // a closed master: the open proxy fails, then no new proxy is made for a finished master
      expectMR3Exception("DAGClientRPC failure") { rpc.getSessionStatus() }
      expectMR3Exception("DAGAppMaster in state FINISHED") { rpc.getAllDags() }
      rpc.close()
    } finally {
      if (!ended) Try(client.shutdownAppMasterToTerminateApplication())
      client.close()
      timeline.stop(0)
    }
  }

  // a second finished status on the same DAGClient sends no second acknowledgement, whose failure
  // would stop the session's shared proxy under the next submitDag
  @Test(timeout = 120000)
  def eachDagIsAcknowledgedOnceAndTheNextSubmitSucceeds(): Unit = {
    // A poll interval of 100 ms keeps ten rounds short. Each round asks for the status again after
    // waitForCompletion, which must not make the next submitDag fail.
    val client = MR3SessionClient("LocalProcessClientTest",
      conf(session = true, MR3Conf.MR3_DAG_STATUS_POLLINTERVAL_MS -> "100"), None, Map.empty, None, Map.empty)
    try {
      client.start()
      for (round <- 1 to 10) {
        val dagClient = client.submitDag(Map.empty, None, wordCountDag(folder.newFolder()))
        assertEquals(s"round $round", Some(DAGState.Succeeded), dagClient.waitForCompletion().map(_.state))
        assertEquals(Some(DAGState.Succeeded), dagClient.getDagStatus(false).map(_.state))
      }
      Thread.sleep(500)    // the last acknowledgement
      // Once every DAG has been acknowledged the master keeps none of them.
      assertEquals(Nil, client.getAllDags())
    } finally {
      Try(client.shutdownAppMasterToTerminateApplication())
      client.close()
    }
  }

  @Test(timeout = 120000)
  def jobClientRunsOneDagAndItsMasterEnds(): Unit = {
    // With session mode off the client runs a single DAG, after which the master ends without a
    // shutdown request.
    val client = new MR3JobClientImpl("LocalProcessClientTest", conf(session = false)) {
      def framework: FrameworkClient = frameworkClient
    }
    try {
      client.start()
      val outDir = folder.newFolder()
      val dagClient = client.submitDag(Map.empty, None, wordCountDag(outDir))
      assertEquals(Some(DAGState.Succeeded), dagClient.waitForCompletion().map(_.state))
      assertEquals(Seq("a\t3", "b\t2", "c\t1"), counts(outDir))
      // The master has ended on its own. Its DAGClient still answers with the final state, and
      // shutdownAppMaster and close both return true afterwards.
      assertEquals(YarnApplicationState.FINISHED, waitUntilEnded(client.framework, dagClient.appId))
      assertEquals(Some(DAGState.Succeeded), dagClient.getDagStatus(false).map(_.state))
      assertTrue(dagClient.shutdownAppMaster())
      assertTrue(dagClient.close())
    } finally {
      client.close()
    }
  }
}
