/*
 * Submits the DAGs of LocalThreadJobs and WordCount through the client library, with the
 * DAGAppMaster running as a thread in this JVM and local workers. It checks results, statuses,
 * counters, killing, retries and session queries. The companion object starts one session client
 * before all tests and shuts its master down after them, so tests that submit through it may share
 * the session with other tests' DAGs. waitFor polls a condition and fails after 20 seconds, inside
 * each test's 60-second JUnit timeout. Two tests start their own clients: a second session that
 * they end, and a non-session MR3JobClient.
 */
package mr3.client

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import mr3.api.client._
import mr3.api.common.{MR3Conf, MR3ConfBuilder}
import mr3.example.WordCount
import org.apache.hadoop.yarn.api.records.YarnApplicationState
import org.apache.tez.common.counters.DAGCounter
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._

object LocalThreadJobsTest {
  /**
   * Status polling runs every 100 ms so waits on a DAG end promptly.
   */
  def conf(session: Boolean): MR3Conf = new MR3ConfBuilder(true)
    .set(MR3Conf.MR3_MASTER_MODE, "local-thread")
    .set(MR3Conf.MR3_AM_WORKER_MODE, "local")
    .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, session)
    .set(MR3Conf.MR3_DAG_STATUS_POLLINTERVAL_MS, "100")
    .build

  def newSession(): MR3SessionClient = {
    // No extra resources; start must run before submitting or querying.
    val client = MR3SessionClient("LocalThreadJobsTest", conf(session = true), None, Map.empty, None, Map.empty)
    client.start()
    client
  }

  /**
   * Set by startSession and used by submit and sessionAnswersItsQueries.
   */
  private var shared: MR3SessionClient = _

  @BeforeClass def startSession(): Unit = { shared = newSession() }

  @AfterClass def endSession(): Unit = {
    // Shuts the master down before closing the client.
    shared.shutdownAppMasterToTerminateApplication()
    shared.close()
  }
}

/**
 * The jobs of the client library with the master in the client's JVM (local-thread) and local
 * workers, through MR3SessionClient, DAGClient and MR3JobClient as a caller uses them; all but the
 * ending of a session share one session.
 */
class LocalThreadJobsTest {
  import LocalThreadJobsTest._

  private def submit(dag: mr3.DAGAPI.DAGProto): DAGClient = shared.submitDag(Map.empty, None, dag)

  /**
   * cond is by-name, so it is evaluated again every 20 ms until it holds or the 20 s deadline
   * fails the assertion.
   */
  private def waitFor(what: String)(cond: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 20000
    while (!cond) {
      assertTrue(s"timed out waiting for $what", System.currentTimeMillis < deadline)
      Thread.sleep(20)
    }
  }

  @Test(timeout = 60000)
  def edgesOfEachKindRouteTheRootInputToTheCommittedOutput(): Unit = {
    val out = Files.createTempDirectory("jobs-edges")
    val numbers = (1L to 10L).toList
    val dagClient = submit(LocalThreadJobs.edgeKindsDag(numbers, 3, out.toString))
    // get throws if waitForCompletion returns no status.
    val status = dagClient.waitForCompletion().get
    assertEquals(status.diagnostics.mkString("\n"), DAGState.Succeeded, status.state)
    // Source passes its split on, Square squares, each Sum adds its share times Factor's 3, Total adds the Sums
    assertEquals(List(s"${3 * numbers.map(n => n * n).sum}"), Files.readAllLines(out.resolve("part-0")).asScala.toList)
    // The commit moved every part file out and deleted _temporary.
    assertFalse("committed output left _temporary", Files.exists(out.resolve("_temporary")))
  }

  @Test(timeout = 60000)
  def runningDagIsWatchedUntilItEnds(): Unit = {
    // Two 1500 ms tasks stay running long enough for the status calls below.
    val dagClient = submit(LocalThreadJobs.sleepDag("Watched", 2, 1500))
    waitFor("a running vertex") { dagClient.getVertexStatus("Sleep", true).exists(_.state == VertexState.Running) }
    // 0: the status at once, without waiting for the DAG to end (the first call may take the
    // notice that the DAG runs)
    val start = System.currentTimeMillis
    dagClient.getDagStatusWait(false, 0)
    val running = dagClient.getDagStatusWait(true, 0).get
    // Under a second shows that a wait of 0 does not block until the DAG ends.
    assertTrue(System.currentTimeMillis - start < 1000)
    assertEquals(DAGState.Running, running.state)
    assertEquals(2, running.progress.numTasks)
    assertEquals(0, running.progress.numSucceededTasks)
    assertTrue(running.counters.isDefined)
    // An unknown vertex name gives None, not an exception.
    assertEquals(None, dagClient.getVertexStatus("NoSuchVertex", false))

    // -1: waits until the DAG ends (or returns once as it starts running)
    var end = dagClient.getDagStatusWait(true, -1).get
    // A second wait covers the case where the first returned as the DAG started.
    if (!end.isFinished) end = dagClient.getDagStatusWait(true, -1).get
    assertEquals(DAGState.Succeeded, end.state)
    assertEquals(Progress(2, 2, 2, 0, 0, 0, 0), end.progress)
    assertEquals(2L, end.numSucceedTaskAttempts)
    assertEquals(2L, end.counters.get.findCounter(DAGCounter.NUM_SUCCEEDED_TASK_ATTEMPTS).getValue)
    // Each SleepProcessor task adds 1, and there are 2 tasks.
    assertEquals(2L, end.counters.get.findCounter(LocalThreadJobs.group, "VALUES_WRITTEN").getValue)
    assertEquals(Some(end.state), dagClient.waitForCompletion().map(_.state))
    assertEquals(VertexState.Succeeded, end.vertexStatusMap("Sleep").state)
  }

  @Test(timeout = 60000)
  def runningDagIsKilled(): Unit = {
    // 30 s tasks are still running when the kill arrives.
    val dagClient = submit(LocalThreadJobs.sleepDag("Killed", 2, 30000))
    waitFor("a running task") { dagClient.getDagStatus(false).exists(_.progress.numScheduledTasks > 0) }
    // tryKillDag reports that the request was accepted.
    assertTrue(dagClient.tryKillDag())
    val status = dagClient.waitForCompletion().get
    assertEquals(DAGState.Killed, status.state)
    assertEquals(0, status.progress.numSucceededTasks)
  }

  @Test(timeout = 60000)
  def failingTaskIsRetriedAsTheSettingsSayThenTheDagFailsWithItsMessage(): Unit = {
    // Each run submits a fresh one-task DAG and checks that it fails with the processor's message.
    def run(settings: (String, String)*): DAGStatus = {
      val status = submit(LocalThreadJobs.failingDag("no luck today", settings.toMap)).waitForCompletion().get
      assertEquals(DAGState.Failed, status.state)
      assertTrue(status.diagnostics.mkString("\n"), status.diagnostics.exists(_.contains("no luck today")))
      status
    }
    // Two allowed attempts both fail, so 2 failed attempts are counted.
    assertEquals(2L, run(MR3Conf.MR3_AM_TASK_MAX_FAILED_ATTEMPTS -> "2").numFailedTaskAttempts)
    // an error named in mr3.am.task.no.retry.errors is not retried
    assertEquals(1L, run(MR3Conf.MR3_AM_TASK_NO_RETRY_ERRORS -> "bad luck, no luck").numFailedTaskAttempts)
  }

  @Test(timeout = 60000)
  def sessionAnswersItsQueries(): Unit = {
    // Ready means no DAG is running; DAGs of other tests in the shared session may still be
    // running.
    waitFor("no running DAG") { shared.getSessionStatus() == SessionStatus.Ready }
    val report = shared.getApplicationReport().get
    assertEquals(shared.getApplicationId, report.getApplicationId)
    assertEquals(YarnApplicationState.RUNNING, report.getYarnApplicationState)
    val dagClient = submit(LocalThreadJobs.sleepDag("Listed", 1, 1500))
    waitFor("a ContainerWorker") { shared.getNumContainerWorkers(1024) > 0 }
    assertEquals(SessionStatus.Running, shared.getSessionStatus())
    // a ContainerWorker of 1024MB (the DAG's ContainerGroup) runs two tasks of 512MB
    assertEquals(2 * shared.getNumContainerWorkers(1024), shared.getNumContainerWorkers(512))
    val dags = shared.getAllDags()
    // Entries are "<id> <name>"; this keeps the id of the DAG named Listed.
    val listed = dags.find(_.endsWith(" Listed")).map(_.split(" ").head)
    assertTrue(dags.toString, listed.isDefined)
    dagClient.waitForCompletion()
    waitFor("Ready") { shared.getSessionStatus() == SessionStatus.Ready }
    // a finished DAG is listed until its DAGClient acknowledges it
    waitFor("acknowledged") { !shared.getAllDags().contains(listed.get) }
  }

  @Test(timeout = 60000)
  def sessionEndsAndCannotBeShared(): Unit = {
    // A separate session, so ending it leaves the shared one running.
    val client = newSession()
    val appId = client.getApplicationId
    try {
      val dagClient = client.submitDag(Map.empty, None, LocalThreadJobs.sleepDag("Short", 1, 10))
      assertEquals(Some(DAGState.Succeeded), dagClient.waitForCompletion().map(_.state))
      // in a session, a DAGClient neither closes nor shuts down the master
      assertFalse(dagClient.close())
      assertFalse(dagClient.shutdownAppMaster())
      assertEquals(SessionStatus.Ready, client.getSessionStatus())

      // the master lives in this client's JVM: a second client cannot join its session
      val second = MR3SessionClient("second", conf(session = true), None, Map.empty, None, Map.empty)
      try {
        second.connect(appId)
        fail("connect() to a local-thread session")
      } catch {
        // The expected refusal; any other exception fails the test.
        case _: IllegalArgumentException =>
      }
      second.close()
    } finally {
      // Shuts the master down even when an assertion above fails.
      client.shutdownAppMasterToTerminateApplication()
    }
    assertEquals(YarnApplicationState.FINISHED, client.getApplicationReport().get.getYarnApplicationState)
    client.close()
    // After close the client refuses queries with IllegalArgumentException.
    try {
      client.getSessionStatus()
      fail("getSessionStatus() after close()")
    } catch {
      case _: IllegalArgumentException =>
    }
  }

  @Test(timeout = 60000)
  def jobClientRunsOneDagThenItsMasterEnds(): Unit = {
    val dir = Files.createTempDirectory("jobs-jobclient")
    // "b" appears three times and "a" and "c" once each, as the expected counts below show.
    val text = Files.write(dir.resolve("in.txt"), "b a b\nc b\n".getBytes(StandardCharsets.UTF_8))
    val out = Files.createDirectory(dir.resolve("out"))
    val client = MR3JobClient("LocalThreadJobsTest", conf(session = false))
    client.start()
    try {
      val dagClient = client.submitDag(Map.empty, None, WordCount.dag(List(text.toString), out.toString, 2))
      assertEquals(Some(DAGState.Succeeded), dagClient.waitForCompletion().map(_.state))
      // Only the part- files hold counts; sorting makes the order of files and lines irrelevant.
      val counts = out.toFile.listFiles.toList.filter(_.getName.startsWith("part-"))
        .flatMap(f => Files.readAllLines(f.toPath).asScala).sorted
      assertEquals(List("a\t1", "b\t3", "c\t1"), counts)
      // Without a session, the master ends by itself after its single DAG.
      waitFor("the master to end") {
        dagClient.getApplicationReport().exists(_.getYarnApplicationState == YarnApplicationState.FINISHED)
      }
      // Unlike in a session, both calls return true here.
      assertTrue(dagClient.shutdownAppMaster())
      assertTrue(dagClient.close())
    } finally {
      client.close()
    }
  }
}
