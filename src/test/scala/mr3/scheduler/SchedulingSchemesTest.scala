package mr3.scheduler

import java.net.{ServerSocket, URL}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.concurrent.{ConcurrentLinkedQueue, CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicBoolean

import mr3.DAGAPI
import mr3.api.{DAGAppContext, UserCodeEvent, UserPayload, WorkerVertexRuntime}
import mr3.api.client.{DAGClient, DAGState, DAGStatus, MR3SessionClient}
import mr3.api.common.{MR3Conf, MR3ConfBuilder}
import mr3.api.dag._
import mr3.api.worker._
import mr3.example.{WordCount, WordCountVertexManager}
import org.apache.tez.common.counters.TezCounters
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.io.Source

object SchedulingSchemesTest {
  // <DAG name><task index> of every task of OrderProcessor, in the order the tasks start
  val started = new ConcurrentLinkedQueue[String]()
  // when holdFirst is set, the first task to start waits for release, so that the tasks of the
  // DAGs submitted meanwhile are all queued when the next one is taken
  val holdFirst = new AtomicBoolean(false)
  @volatile var firstStarted = new CountDownLatch(1)
  @volatile var release = new CountDownLatch(1)

  def reset(hold: Boolean): Unit = {
    started.clear()
    firstStarted = new CountDownLatch(1)
    release = new CountDownLatch(1)
    holdFirst.set(hold)
  }

  val unknownHost = "no-such-host.invalid"
}

/**
 * Records its DAG name (the payload) and task index when it starts.
 */
class OrderProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload) extends Processor {
  import SchedulingSchemesTest._

  def initialize(): Unit = ()

  def run(inputs: Map[String, FrameworkLogicalInput], outputs: Map[String, FrameworkLogicalOutput]): Unit = {
    started.add(WordCount.text(payload) + context.taskAttemptId.taskId.id)
    if (holdFirst.getAndSet(false)) {
      firstStarted.countDown()
      release.await(30, TimeUnit.SECONDS)
    }
  }

  def handleEvents(events: List[UserCodeEvent]): Unit = ()
  def close(): Unit = ()
  def abort(runtimeTaskThread: Thread): Unit = runtimeTaskThread.interrupt()
  def setupThread(): Unit = ()
  def cleanThread(): Unit = ()
}

/**
 * Schedules the first half of the tasks with a location hint on a host that has no container
 * (any host allowed), and the rest with none.
 */
class UnknownHostVertexManager(protected val vertex: WorkerVertexRuntime, context: DAGAppContext, payload: UserPayload)
    extends VertexManager[WorkerVertexManagerEvent] {
  val name = s"UnknownHostVertexManager[${vertex.seedName}]"

  def initialize(): Unit = ()
  def startHandler(): Unit = ()
  def stopHandler(): Unit = ()
  def flushEvents(): Unit = ()

  def handle(event: WorkerVertexManagerEvent): Unit = runUserCode {
    event match {
      case _: VertexManagerEventOnVertexReady =>
        val hint = TaskLocationHintHostRack(Seq(SchedulingSchemesTest.unknownHost), Nil, anyHost = true)
        vertex.scheduleTasksWithLocationHints((0 until vertex.getNumTasks).map { i =>
          TaskWithLocationHint(i, if (i < vertex.getNumTasks / 2) Some(hint) else None)
        }.toList)
      case _ =>
    }
  }
}

class SchedulingSchemesTest {
  import SchedulingSchemesTest._

  private def withSession[T](settings: (String, String)*)(body: MR3SessionClient => T): T = {
    val mr3Conf = new MR3ConfBuilder(true)
      .set(MR3Conf.MR3_MASTER_MODE, "local-thread")
      .set(MR3Conf.MR3_AM_WORKER_MODE, "local")
      .set(MR3Conf.MR3_AM_SESSION_MODE, "true")
      .setAll(settings).build
    val client = MR3SessionClient("SchedulingSchemesTest", mr3Conf, None, Map.empty, None, Map.empty)
    client.start()
    try body(client) finally {
      client.shutdownAppMasterToTerminateApplication()
      client.close()
    }
  }

  private def waitFor(dagClient: DAGClient): DAGStatus = {
    val deadline = System.currentTimeMillis + 60000
    var status = dagClient.getDagStatusWait(false, 1000)
    while (!status.exists(s => DAGState.isFinished(s.state)) && System.currentTimeMillis < deadline) {
      status = dagClient.getDagStatusWait(false, 1000)
    }
    assertTrue(s"DAG not finished: $status", status.exists(s => DAGState.isFinished(s.state)))
    status.get
  }

  // one vertex V of numTasks OrderProcessor tasks in ContainerGroup G of a single 256MB task
  private def orderDag(name: String, jobPriority: Int, numTasks: Int, vertexManager: String): DAGAPI.DAGProto = {
    val resource = DAGAPI.ResourceProto.newBuilder.setMemoryMb(256).setVirtualCores(1)
    val vertex = DAGAPI.VertexProto.newBuilder.setName("V")
      .setProcessor(new ProcessorDescriptor(classOf[OrderProcessor].getName, WordCount.payload(name)).encode)
      .setVertexManagerPlugin(new VertexManagerPluginDescriptor(vertexManager, WordCount.payload("")).encode)
      .setResource(resource).setNumTasks(numTasks).setPriority(0).setContainerGroupName("G")
    DAGAPI.DAGProto.newBuilder.setName(name).setJobPriority(jobPriority).addVertices(vertex)
      .addContainerGroups(DAGAPI.ContainerGroupProto.newBuilder.setName("G").setResource(resource))
      .build
  }

  @Test(timeout = 120000) def twoConcurrentDagsSucceedUnderEachSchedulingSetting(): Unit = {
    val dir = Files.createTempDirectory("scheduling")
    val input = Files.write(dir.resolve("in.txt"), "b a b\nc a b\n".getBytes(StandardCharsets.UTF_8)).toString
    val settingGroups = Seq(
      Seq(MR3Conf.MR3_CONTAINER_SCHEDULER_SCHEME -> "fifo", MR3Conf.MR3_DAG_QUEUE_SCHEME -> "common",
        MR3Conf.MR3_TASKATTEMPT_QUEUE_SCHEME -> "simple", MR3Conf.MR3_DAG_PRIORITY_SCHEME -> "fifo",
        MR3Conf.MR3_CONTAINER_REUSE -> "false"),
      Seq(MR3Conf.MR3_CONTAINER_SCHEDULER_SCHEME -> "fair", MR3Conf.MR3_DAG_QUEUE_SCHEME -> "individual",
        MR3Conf.MR3_TASKATTEMPT_QUEUE_SCHEME -> "opt", MR3Conf.MR3_DAG_PRIORITY_SCHEME -> "concurrent",
        MR3Conf.MR3_CONTAINER_REUSE -> "true"),
      Seq(MR3Conf.MR3_CONTAINER_SCHEDULER_SCHEME -> "none", MR3Conf.MR3_DAG_QUEUE_SCHEME -> "individual",
        MR3Conf.MR3_TASKATTEMPT_QUEUE_SCHEME -> "simple", MR3Conf.MR3_DAG_PRIORITY_SCHEME -> "fifo",
        MR3Conf.MR3_CONTAINER_REUSE -> "true", MR3Conf.MR3_CONTAINER_STOP_CROSS_DAG_REUSE -> "false",
        MR3Conf.MR3_CONTAINER_MIX_TASKATTEMPTS -> "false"))
    settingGroups.zipWithIndex.foreach { case (settings, i) =>
      withSession(settings: _*) { client =>
        val outDirs: Seq[Path] = (0 until 2).map(j => Files.createDirectory(dir.resolve(s"out-$i-$j")))
        val dagClients = outDirs.map(out => client.submitDag(Map.empty, None, WordCount.dag(List(input), out.toString, 2)))
        dagClients.zip(outDirs).foreach { case (dagClient, out) =>
          val status = waitFor(dagClient)
          assertEquals(s"$settings ${status.diagnostics}", DAGState.Succeeded, status.state)
          val counts = out.toFile.listFiles.toSeq.filter(_.getName.startsWith("part-"))
            .flatMap(f => Files.readAllLines(f.toPath).asScala).sorted
          assertEquals(settings.toString, Seq("a\t2", "b\t3", "c\t1"), counts)
        }
      }
    }
  }

  // Two DAGs share ContainerGroup G (reuse across DAGs) and a single container: A (job priority 1)
  // takes it first and holds it until B (job priority 0) is queued, so the order of the other
  // tasks is the order of the queues.
  @Test(timeout = 120000) def dagPriorityAndQueueSchemesOrderTheTasksOfConcurrentDags(): Unit = {
    val cases = Seq(
      (Seq(MR3Conf.MR3_DAG_QUEUE_SCHEME -> "common", MR3Conf.MR3_DAG_PRIORITY_SCHEME -> "fifo",
        MR3Conf.MR3_TASKATTEMPT_QUEUE_SCHEME -> "simple", MR3Conf.MR3_CONTAINER_SCHEDULER_SCHEME -> "fifo"),
        "A0,A1,A2,B0,B1,B2"),    // A was submitted first
      (Seq(MR3Conf.MR3_DAG_QUEUE_SCHEME -> "common", MR3Conf.MR3_DAG_PRIORITY_SCHEME -> "concurrent",
        MR3Conf.MR3_TASKATTEMPT_QUEUE_SCHEME -> "opt", MR3Conf.MR3_CONTAINER_SCHEDULER_SCHEME -> "none"),
        "A0,B0,B1,B2,A1,A2"),    // B has the higher job priority
      (Seq(MR3Conf.MR3_DAG_QUEUE_SCHEME -> "individual", MR3Conf.MR3_DAG_PRIORITY_SCHEME -> "fifo",
        MR3Conf.MR3_TASKATTEMPT_QUEUE_SCHEME -> "opt", MR3Conf.MR3_CONTAINER_SCHEDULER_SCHEME -> "fair"),
        "A0,B0,A1,B1,A2,B2"))    // the queue of the DAG with less memory in use goes first
    cases.foreach { case (settings, expected) =>
      reset(hold = true)
      withSession(settings ++ Seq(MR3Conf.MR3_AM_LOCAL_RESOURCESCHEDULER_MAX_MEMORY_MB -> "256",
          MR3Conf.MR3_CONTAINER_REUSE -> "true", MR3Conf.MR3_CONTAINER_STOP_CROSS_DAG_REUSE -> "false"): _*) { client =>
        val a = client.submitDag(Map.empty, None, orderDag("A", 1, 3, classOf[WordCountVertexManager].getName))
        assertTrue(firstStarted.await(30, TimeUnit.SECONDS))
        val b = client.submitDag(Map.empty, None, orderDag("B", 0, 3, classOf[WordCountVertexManager].getName))
        val deadline = System.currentTimeMillis + 30000
        while (b.getDagStatus(false).forall(_.progress.numScheduledTasks < 3) && System.currentTimeMillis < deadline) {
          Thread.sleep(50)
        }
        Thread.sleep(200)    // the TaskScheduler takes the launch requests of B
        release.countDown()
        assertEquals(settings.toString, DAGState.Succeeded, waitFor(a).state)
        assertEquals(settings.toString, DAGState.Succeeded, waitFor(b).state)
        assertEquals(settings.toString, expected, started.asScala.mkString(","))
      }
    }
  }

  @Test(timeout = 120000) def aDagWithoutVerticesSucceedsUnderTheLeavesPriorityScheme(): Unit = {
    withSession(MR3Conf.MR3_VERTEX_PRIORITY_SCHEME -> "leaves") { client =>
      val status = waitFor(client.submitDag(Map.empty, None, DAGAPI.DAGProto.newBuilder.setName("Empty").build))
      assertEquals(s"${status.diagnostics}", DAGState.Succeeded, status.state)
    }
  }

  // With delay scheduling off, the opt queue of each DAG takes every task at once, also those whose
  // location hint names only a host without a container.
  @Test(timeout = 120000) def tasksHintedAtUnknownHostRunInIndividualOptQueuesWithoutDelayScheduling(): Unit = {
    reset(hold = false)
    withSession(MR3Conf.MR3_DAG_QUEUE_SCHEME -> "individual", MR3Conf.MR3_TASKATTEMPT_QUEUE_SCHEME -> "opt",
        MR3Conf.MR3_SPARK_DELAY_SCHEDULING_INTERVAL_MS -> "0", MR3Conf.MR3_CONTAINER_REUSE -> "true") { client =>
      val dagClient = client.submitDag(Map.empty, None, orderDag("A", 0, 4, classOf[UnknownHostVertexManager].getName))
      assertEquals(DAGState.Succeeded, waitFor(dagClient).state)
      assertEquals(Set("A0", "A1", "A2", "A3"), started.asScala.toSet)
    }
  }

  // Prometheus (once in this JVM): after the ContainerGroups of A1 and A2 have finished, /metrics
  // shows only the series of B's group, which is still running, though the TaskScheduler of each
  // finished group checks its memory usage until it stops (about a second later).
  @Test(timeout = 120000) def theSeriesOfAFinishedContainerGroupStayRemoved(): Unit = {
    reset(hold = false)
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    withSession(MR3Conf.MR3_PROMETHEUS_ENABLE_METRICS -> "true", MR3Conf.MR3_PROMETHEUS_HTTPSERVER_PORT -> port.toString,
        MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME -> "average", MR3Conf.MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS -> "1") { client =>
      val vertexManager = classOf[WordCountVertexManager].getName
      for (a <- Seq("A1", "A2"))
        assertEquals(DAGState.Succeeded, waitFor(client.submitDag(Map.empty, None, orderDag(a, 0, 2, vertexManager))).state)
      reset(hold = true)
      val b = client.submitDag(Map.empty, None, orderDag("B", 0, 2, vertexManager))
      assertTrue(firstStarted.await(30, TimeUnit.SECONDS))
      Thread.sleep(3000)    // memory checks of B's group, and of A2's until its TaskScheduler stops
      val metrics = Source.fromURL(new URL(s"http://127.0.0.1:$port/metrics")).mkString.split("\n")
      release.countDown()
      assertEquals(DAGState.Succeeded, waitFor(b).state)
      assertEquals(metrics.filter(_.startsWith("mr3_spark_containers{")).mkString("\n"),
        1, metrics.count(_.startsWith("mr3_spark_containers{")))
      assertTrue(metrics.contains("mr3_spark_dags 1.0") && metrics.contains("mr3_spark_dags_total 3.0"))
    }
  }
}
