/*
 * Runs an MR3 session whose master and workers are Kubernetes pods on a K8sHost created in a
 * temporary directory, and checks a word count DAG, the refusal of MR3JobClient, and the commands
 * of MasterControlK8s. The companion object's start builds the host, a pod watcher, the settings
 * and the session client once for the whole class, and stop tears them down in reverse order. Each
 * test reaches the master either through that client or by launching MasterControlK8s as a
 * separate JVM through masterControl. masterControl hands that JVM the mr3.k8s settings and the
 * master pod's token key, and returns its printed output for substring checks. All tests share the
 * one host and session set up here.
 */
package mr3.client.control

import java.io.{File, FileInputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Properties

import mr3.DAGAPI
import mr3.api.UserCodeEvent
import mr3.api.client.{DAGState, MR3JobClient, MR3SessionClient}
import mr3.api.common.{MR3Conf, MR3ConfBuilder, MR3Constants, MR3Exception}
import mr3.api.worker.{FrameworkLogicalInput, FrameworkLogicalOutput, Processor, ProcessorDescriptor, RuntimeTaskContext}
import mr3.example.{WordCount, WordCountVertexManager}
import mr3.k8shost.K8sHost
import mr3.api.dag.VertexManagerPluginDescriptor
import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.client.{Watcher, WatcherException}
import org.apache.tez.common.counters.TezCounters
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._

/**
 * Holds the state that every test of the class shares; start sets the fields and the class reads
 * them through its import.
 */
object MasterControlK8sTest {
  private var host: K8sHost.Host = _
  private var settings: Map[String, String] = _
  private var client: MR3SessionClient = _
  /**
   * The watcher's callbacks fill this while tests read it, hence a concurrent set; it keeps every
   * pod name seen in any event, so it still holds pods that have since been deleted.
   */
  private val createdPods = java.util.concurrent.ConcurrentHashMap.newKeySet[String]()

  /**
   * Runs once before all tests; if it fails part way, some fields stay null, which stop checks
   * for.
   */
  @BeforeClass def start(): Unit = {
    host = new K8sHost.Host(K8sHost.parse(List(Files.createTempDirectory("k8shost").toString), None))
    host.start()
    // Registered before client.start() so that the pods the session creates are recorded from
    // their first event.
    host.client.pods.inNamespace(K8sHost.NAMESPACE_DEFAULT).watch(new Watcher[Pod] {
      override def eventReceived(action: Watcher.Action, pod: Pod): Unit = createdPods.add(pod.getMetadata.getName)
      override def onClose(cause: WatcherException): Unit = ()
    })
    val properties = new Properties()
    val in = new FileInputStream(new File(host.dir, K8sHost.SETTINGS_FILE))
    try properties.load(in) finally in.close()
    // Keys from the host's settings file come first, so on a duplicate key the Kubernetes values
    // on the right of ++ win; the additional classpath is this JVM's own class path, which holds
    // classes defined in tests such as SleepProcessor.
    settings = properties.asScala.toMap ++ Map(
      MR3Conf.MR3_MASTER_MODE -> "kubernetes",
      MR3Conf.MR3_AM_WORKER_MODE -> "kubernetes",
      MR3Conf.MR3_CONTAINER_RESOURCESCHEDULER_TYPE -> "kubernetes",
      MR3Conf.MR3_USE_DAEMON_SHUFFLEHANDLER -> "1",
      MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH -> System.getProperty("java.class.path"))
    // Session mode lets the tests submit several DAGs, one after another, to the one master
    // started here.
    val mr3Conf = new MR3ConfBuilder(false).setAll(settings).setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true).build
    client = MR3SessionClient("MasterControlK8sTest", mr3Conf, None, Map.empty, None, Map.empty)
    client.start()
  }

  @AfterClass def stop(): Unit = {
    // The master is asked to end before the client is closed; the finally closes the client even
    // if that request throws.
    if (client != null) try client.shutdownAppMasterToTerminateApplication() finally client.close()
    // The host is stopped before its directory is deleted.
    if (host != null) { host.stop(); org.apache.hadoop.fs.FileUtil.fullyDelete(host.dir) }
  }

  /**
   * Counts only live worker pods: a pod being deleted already carries a deletion timestamp and is
   * left out, so the count falls as soon as deletion begins.
   */
  def workerPods: Int = host.client.pods.inNamespace(K8sHost.NAMESPACE_DEFAULT).list.getItems.asScala
    .count(p => p.getMetadata.getName.startsWith(MR3Constants.KUBERNETES_POD_WORKER_NAME_PREFIX) && p.getMetadata.getDeletionTimestamp == null)
}

/** Sleeps for the milliseconds of its payload. */
class SleepProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: mr3.api.UserPayload) extends Processor {
  def initialize(): Unit = ()
  def run(inputs: Map[String, FrameworkLogicalInput], outputs: Map[String, FrameworkLogicalOutput]): Unit =
    // The payload holds the sleep time in milliseconds as text, which sleepDag writes through
    // WordCount.payload; a payload that isn't a whole number makes toLong throw.
    Thread.sleep(WordCount.text(payload).toLong)
  def handleEvents(events: List[UserCodeEvent]): Unit = ()
  def close(): Unit = ()
  /**
   * Interrupting the task thread ends a Thread.sleep in run with an InterruptedException.
   */
  def abort(runtimeTaskThread: Thread): Unit = runtimeTaskThread.interrupt()
  def setupThread(): Unit = ()
  def cleanThread(): Unit = ()
}

/**
 * A session whose DAGAppMaster runs in a master pod and whose ContainerWorkers run in worker pods
 * of the stand-in Kubernetes host, and MasterControlK8s run as a program against that master.
 */
class MasterControlK8sTest {
  import MasterControlK8sTest._

  /**
   * Builds a DAG of one vertex whose numTasks tasks each sleep sleepMs, all in one container group
   * whose workers ask for 1024 MB and one core; for example sleepDag(3, 600000) needs three such
   * workers for ten minutes each. groupConf becomes that group's configuration.
   */
  private def sleepDag(numTasks: Int, sleepMs: Long, group: String = WordCount.group,
      groupConf: Map[String, String] = Map.empty): DAGAPI.DAGProto = {
    val vertex = DAGAPI.VertexProto.newBuilder.setName("Sleep")
      .setProcessor(new ProcessorDescriptor(classOf[SleepProcessor].getName, WordCount.payload(sleepMs.toString)).encode)
      .setVertexManagerPlugin(new VertexManagerPluginDescriptor(classOf[WordCountVertexManager].getName, WordCount.payload("")).encode)
      .setResource(DAGAPI.ResourceProto.newBuilder.setMemoryMb(1024).setVirtualCores(1))
      .setNumTasks(numTasks).setPriority(0).setContainerGroupName(group)
    // Each entry of groupConf becomes one key-value entry; an empty map gives an empty
    // configuration.
    val conf = DAGAPI.ConfigurationProto.newBuilder.addAllConfKeyValues(groupConf.map { case (k, v) =>
      DAGAPI.KeyValueProto.newBuilder.setKey(k).setValue(v).build }.asJava)
    DAGAPI.DAGProto.newBuilder.setName("Sleep").addVertices(vertex).addContainerGroups(DAGAPI.ContainerGroupProto.newBuilder
      .setName(group).setResource(DAGAPI.ResourceProto.newBuilder.setMemoryMb(1024).setVirtualCores(1))
      .setContainerGroupConf(conf)).build
  }

  /** MasterControlK8s as a program, with the settings and the key of the client-to-master tokens of the master pod. */
  private def masterControl(args: String*): String = {
    // Takes the first pod whose name has the master prefix; .get throws if there is no master pod.
    val masterPod = host.client.pods.inNamespace(K8sHost.NAMESPACE_DEFAULT).list.getItems.asScala
      .find(_.getMetadata.getName.startsWith(MR3Constants.KUBERNETES_POD_MASTER_NAME_PREFIX)).get
    // The key comes from the environment of the master pod's first container and reaches the child
    // under the same variable name.
    val key = masterPod.getSpec.getContainers.get(0).getEnv.asScala.find(_.getName == "CLIENT_TO_AM_TOKEN_KEY").get.getValue
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    // The child runs on the same java and class path and receives only the settings under mr3.k8s.
    // as system properties; its main class is the Scala object's class name without the trailing
    // dollar sign.
    val command = Seq(java, "-cp", System.getProperty("java.class.path")) ++
      settings.filterKeys(_.startsWith("mr3.k8s.")).map { case (k, v) => s"-D$k=$v" } ++
      Seq(MasterControlK8s.getClass.getName.stripSuffix("$")) ++ args
    // Standard error is merged into standard output so that one stream carries everything; reading
    // that stream to its end before waitFor keeps a full pipe from blocking the child.
    val builder = new ProcessBuilder(command: _*).redirectErrorStream(true)
    builder.environment.put("CLIENT_TO_AM_TOKEN_KEY", key)
    val process = builder.start()
    val output = scala.io.Source.fromInputStream(process.getInputStream, "UTF-8").mkString
    // The exit code is ignored; callers judge a run only by its output.
    process.waitFor()
    output
  }

  /**
   * Passes if expected appears anywhere in the output; on failure the whole output becomes the
   * assertion message.
   */
  private def assertOutput(expected: String, args: String*): Unit = {
    val output = masterControl(args: _*)
    assertTrue(output, output.contains(expected))
  }

  /**
   * Re-evaluates the by-name condition every 200 ms until it holds or the deadline passes. It then
   * checks it once more, so a condition that turns true right at the deadline still passes.
   */
  private def waitFor(what: String, timeoutMs: Long)(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + timeoutMs
    while (!condition && System.currentTimeMillis < deadline) Thread.sleep(200)
    assertTrue(what, condition)
  }

  @Test(timeout = 120000)
  def wordCountDagRunsInMasterAndWorkerPods(): Unit = {
    val dir = Files.createTempDirectory("wordcount-k8s")
    val text = Files.write(dir.resolve("in.txt"), "a b a\nc a b\n".getBytes(StandardCharsets.UTF_8))
    val outDir = Files.createDirectory(dir.resolve("out"))
    // The two input lines hold a three times, b twice and c once, which is what the sorted lines
    // of the part files must show.
    val status = client.submitDag(Map.empty, None, WordCount.dag(List(text.toString), outDir.toString, 2)).waitForCompletion().get
    assertEquals(status.diagnostics.mkString("\n"), DAGState.Succeeded, status.state)
    assertEquals(Seq("a\t3", "b\t2", "c\t1"), outDir.toFile.listFiles.toSeq.filter(_.getName.startsWith("part-"))
      .flatMap(f => Files.readAllLines(f.toPath).asScala).sorted)
    // Checks the watcher's record, so a worker pod that has already been deleted still counts.
    assertTrue(createdPods.toString, createdPods.asScala.exists(_.startsWith(MR3Constants.KUBERNETES_POD_WORKER_NAME_PREFIX)))
  }

  @Test(timeout = 60000)
  def jobClientIsRefusedForAMasterPod(): Unit = {
    // Built with the same settings but without session mode; submitDag must fail with an
    // MR3Exception whose cause mentions Kubernetes.
    val jobClient = MR3JobClient("MasterControlK8sTest", new MR3ConfBuilder(false).setAll(settings).build)
    jobClient.start()
    try {
      jobClient.submitDag(Map.empty, None, sleepDag(1, 0))
      fail("MR3JobClient.submitDag() on Kubernetes")
    } catch {
      case e: MR3Exception => assertTrue(e.getCause.getMessage, e.getCause.getMessage.contains("For Kubernetes"))
    } finally jobClient.close()
  }

  @Test(timeout = 150000)
  def masterControlKillsAcknowledgesAndUpdatesTheMaster(): Unit = {
    val appId = client.getApplicationId.toString
    // a limit of 1 GB leaves room for one worker pod of 1 GB; raising it lets the others start
    assertOutput(s"Sent a request to update the resource limit for $appId: 1 16", "updateResourceLimit", appId, "1", "16")
    // Each of the three tasks sleeps 600000 ms and holds its worker until the DAG is killed, so
    // the worker pod count follows only the resource limit.
    val dagClient = client.submitDag(Map.empty, None, sleepDag(3, 600000))
    // The first space-separated token of the last entry from getAllDags is taken as the new DAG's
    // id.
    val dagId = client.getAllDags().last.split(" ").head
    waitFor("a worker pod runs", 60000)(workerPods == 1)
    // Counting again after three more seconds shows that the limit holds back the other two
    // workers, rather than their being slow to start.
    Thread.sleep(3000)
    assertEquals(1, workerPods)
    // The raised limit leaves room for all three 1024 MB workers.
    assertOutput(s"Sent a request to update the resource limit for $appId: 16 16", "updateResourceLimit", appId, "16", "16")
    waitFor("three worker pods run", 60000)(workerPods == 3)

    assertOutput(dagId, "getRunningDags", appId)
    assertOutput(s"Sent a request to kill DAG $dagId", "killDag", appId, dagId)
    // A kill sent from the separate process must show up in the state that the session client
    // sees.
    assertEquals(DAGState.Killed, dagClient.waitForCompletion().get.state)

    // a finished DAG that its client has not acknowledged stays listed until acknowledged
    client.submitDag(Map.empty, None, sleepDag(1, 0))
    val dagId2 = client.getAllDags().last.split(" ").head
    // Each poll launches a new JVM through masterControl, so polls come further apart than the 200
    // ms pause.
    waitFor("DAG finishes", 60000)(masterControl("getRunningDags", appId).contains("No running DAGs"))
    assertOutput(dagId2, "getDags", appId)
    assertOutput(s"Acknowledged the completion of DAG $dagId2", "ackDagFinished", appId, dagId2)
    // After the acknowledgement, getDags lists neither running nor finished DAGs.
    assertOutput(s"No running/finished DAGs in $appId", "getDags", appId)

    // updateAutoScaling reaches only the task schedulers of open container groups: here one with
    // autoscaling that keeps its idle worker for later DAGs, as its minimum of 1 host holds it
    val scaled = client.submitDag(Map.empty, None, sleepDag(1, 0, "Scaled", Map(
      MR3Conf.MR3_CONTAINER_REUSE -> "true", MR3Conf.MR3_CONTAINER_STOP_CROSS_DAG_REUSE -> "false",
      MR3Conf.MR3_ENABLE_AUTO_SCALING -> "true", MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME -> MR3Constants.MEMORY_USAGE_CHECK_SCHEME_MAXIMUM,
      MR3Conf.MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS -> "1", MR3Conf.MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS -> "1",
      MR3Conf.MR3_AUTO_SCALE_IN_DELAY_AFTER_SCALE_OUT_SECS -> "0")))
    assertEquals(DAGState.Succeeded, scaled.waitForCompletion().get.state)
    // Workers of the default group go away once idle, while the one worker of group Scaled stays.
    waitFor("only the worker pod of the open group stays", 60000)(workerPods == 1)
    Thread.sleep(3000)
    // Counting again after three seconds shows that the worker is kept, not merely slow to leave.
    assertEquals(1, workerPods)
    // a minimum of 0 hosts lets the idle group scale in to no worker
    assertOutput("Sent a request to update autoscaling", "updateAutoScaling", appId, "80", "20", "0", "1")
    waitFor("the idle worker pod is scaled in", 60000)(workerPods == 0)
    // killDag without a DAG id prints the usage text.
    assertOutput("Usage:", "killDag", appId)
  }
}
