// A stand-in Kubernetes host for this machine, not part of the product: fabric8's mock API server
// (kubernetes-server-mock, CRUD mode) on loopback with one Node registered in it, and a PodRunner
// that does for the pods created in it what a node does (runs each container's command as a local
// process and reports the pod's status). It writes the settings that point a client at it into
// DIR/k8shost.properties and stays up until killed.
package mr3.k8shost

import java.io.{File, IOException}
import java.net.InetAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.logging.{Level, Logger => JulLogger}

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.fabric8.kubernetes.api.model.{ConfigMapBuilder, NodeBuilder, Quantity}
import io.fabric8.kubernetes.client.{ConfigBuilder, DefaultKubernetesClient, KubernetesClient}
import io.fabric8.kubernetes.client.server.mock.{KubernetesCrudDispatcher, KubernetesMockServer}
import io.fabric8.mockwebserver.{Context, ServerRequest, ServerResponse}
import okhttp3.mockwebserver.{MockResponse, MockWebServer}

import scala.collection.JavaConverters._

object K8sHost {

  val LOOPBACK = "127.0.0.1"
  val NODE_NAME = "k8shost-node"
  val NAMESPACE_DEFAULT = "mr3"
  val MASTER_IMAGE = "k8shost/master"
  val WORKER_IMAGE = "k8shost/worker"
  val CONF_DIR_CONFIGMAP = "k8shost-conf-dir"
  val SETTINGS_FILE = "k8shost.properties"
  // the port of the DAGAppMaster's DAGClientServer in a pod (MR3Constants.KUBERNETES_MASTER_SERVICE_TARGET_PORT):
  // no Service proxy runs here, so a client reaches the master pod on this port of loopback
  val MASTER_TARGET_PORT = 8080

  private val USAGE =
    """usage: K8sHost DIR [--port N] [--namespace NS] [--node-memory-mb N] [--node-cpu-cores N]
      |               [--conf-dir LOCAL_DIR] [--configmap NAME[=LOCAL_DIR]]...
      |  DIR               the host's folder: settings, pod folders, the pods' working and local dirs
      |  --port            the API server's port on 127.0.0.1 (default: any free port)
      |  --namespace       the namespace whose pods and deployments run here (default: mr3)
      |  --node-memory-mb  memory the Node offers (default: 16384)
      |  --node-cpu-cores  cores the Node offers (default: the machine's)
      |  --conf-dir        files for the conf-dir ConfigMap that pods mount (default: none, empty)
      |  --configmap       another ConfigMap to create, from the files of LOCAL_DIR or empty""".stripMargin

  final case class Options(
      dir: File,
      port: Int = 0,
      namespace: String = NAMESPACE_DEFAULT,
      nodeMemoryMb: Int = 16384,
      nodeCpuCores: Int = Runtime.getRuntime.availableProcessors,
      confDir: Option[File] = None,
      configMaps: Seq[(String, Option[File])] = Nil)

  def parse(args: List[String], options: Option[Options]): Options = (args, options) match {
    case (Nil, Some(o)) => o
    case ("--port" :: v :: rest, Some(o)) => parse(rest, Some(o.copy(port = v.toInt)))
    case ("--namespace" :: v :: rest, Some(o)) => parse(rest, Some(o.copy(namespace = v)))
    case ("--node-memory-mb" :: v :: rest, Some(o)) => parse(rest, Some(o.copy(nodeMemoryMb = v.toInt)))
    case ("--node-cpu-cores" :: v :: rest, Some(o)) => parse(rest, Some(o.copy(nodeCpuCores = v.toInt)))
    case ("--conf-dir" :: v :: rest, Some(o)) => parse(rest, Some(o.copy(confDir = Some(new File(v)))))
    case ("--configmap" :: v :: rest, Some(o)) =>
      val configMap = v.split("=", 2) match {
        case Array(name) => (name, None)
        case Array(name, localDir) => (name, Some(new File(localDir)))
      }
      parse(rest, Some(o.copy(configMaps = o.configMaps :+ configMap)))
    case (dir :: rest, None) if !dir.startsWith("--") =>
      parse(rest, Some(Options(new File(dir).getAbsoluteFile.toPath.normalize.toFile)))
    case _ => throw new IllegalArgumentException(USAGE)
  }

  /**
   * The mock stores an object as it is posted; the API server gives a new pod the status of a pod
   * not yet scheduled, which the project reads from the first watch event on.
   */
  final class PodStatusDispatcher extends KubernetesCrudDispatcher {
    private val mapper = new ObjectMapper()

    override def handleCreate(path: String, body: String): MockResponse = {
      val json = mapper.readTree(body)
      val isPod = json.isObject && json.path("kind").asText == "Pod"
      if (isPod && json.path("status").path("phase").asText.isEmpty) {
        json.asInstanceOf[ObjectNode].putObject("status").put("phase", "Pending")
        super.handleCreate(path, mapper.writeValueAsString(json))
      } else {
        super.handleCreate(path, body)
      }
    }
  }

  final class Host(val options: Options) {
    val dir: File = options.dir
    val server: KubernetesMockServer = new KubernetesMockServer(new Context(), new MockWebServer(),
      new java.util.HashMap[ServerRequest, java.util.Queue[ServerResponse]](), new PodStatusDispatcher(), false)
    var client: KubernetesClient = _
    var runner: PodRunner = _
    var inClusterApi: Option[InClusterApi] = None

    /**
     * The mock serves plain HTTP with no authentication, where a real API server serves HTTPS and
     * checks credentials.
     */
    def apiServerUrl: String = s"http://$LOOPBACK:${server.getPort}"

    def start(): Unit = {
      dir.mkdirs()
      // MockWebServer logs every request at INFO through java.util.logging
      JulLogger.getLogger(classOf[MockWebServer].getName).setLevel(Level.WARNING)
      server.init(InetAddress.getByName(LOOPBACK), options.port)
      client = new DefaultKubernetesClient(new ConfigBuilder()
        .withMasterUrl(apiServerUrl).withNamespace(options.namespace).build())

      registerNode()
      createConfigMap(CONF_DIR_CONFIGMAP, options.confDir)
      options.configMaps.foreach { case (name, localDir) => createConfigMap(name, localDir) }

      val imageWorkingDirs = Map(
        MASTER_IMAGE -> new File(dir, "master/work-dir"),
        WORKER_IMAGE -> new File(dir, "worker/work-dir"))
      inClusterApi = InClusterApi.start(dir, LOOPBACK, server.getPort)
      runner = new PodRunner(client, options.namespace, NODE_NAME, LOOPBACK, server.getPort, dir, imageWorkingDirs,
        inClusterApi)
      runner.start()
      writeSettings(imageWorkingDirs)
      new File(dir, "worker/tmp").mkdirs()  // the workers' java.io.tmpdir
    }

    def stop(): Unit = {
      if (runner != null) runner.stop()
      inClusterApi.foreach(_.stop())
      if (client != null) client.close()
      server.destroy()
    }

    private def registerNode(): Unit = {
      val resources = Map(
        "memory" -> new Quantity(options.nodeMemoryMb.toString, "Mi"),
        "cpu" -> new Quantity(options.nodeCpuCores.toString, ""),
        "pods" -> new Quantity("110", "")).asJava
      val node = new NodeBuilder()
        .withNewMetadata()
          .withName(NODE_NAME)
          .addToLabels("kubernetes.io/hostname", NODE_NAME)
          .addToLabels("kubernetes.io/os", "linux")
        .endMetadata()
        .withNewStatus()
          .withCapacity(resources)
          .withAllocatable(resources)
          .addNewCondition().withType("Ready").withStatus("True").withReason("KubeletReady").endCondition()
          .addNewAddress().withType("InternalIP").withAddress(LOOPBACK).endAddress()
          .addNewAddress().withType("Hostname").withAddress(NODE_NAME).endAddress()
        .endStatus()
        .build()
      // The Node is created once with a fixed Ready condition, capacity and allocatable; unlike a
      // real kubelet, nothing renews its status or heartbeat afterwards.
      client.nodes.create(node)
    }

    /** Like kubectl create configmap NAME --from-file=LOCAL_DIR: one key a regular file. */
    private def createConfigMap(name: String, localDir: Option[File]): Unit = {
      val files = localDir.map { d =>
        Option(d.listFiles).getOrElse(throw new IOException(s"Not a directory: $d")).toSeq.filter(_.isFile)
      }.getOrElse(Nil)
      // Every file goes into data as UTF-8 text, whereas kubectl create configmap puts a file that
      // is not valid UTF-8 into binaryData.
      val data = files.map { f => f.getName -> new String(Files.readAllBytes(f.toPath), UTF_8) }.toMap
      client.configMaps.inNamespace(options.namespace).createOrReplace(
        new ConfigMapBuilder().withNewMetadata().withName(name).endMetadata().withData(data.asJava).build())
    }

    private def writeSettings(imageWorkingDirs: Map[String, File]): Unit = {
      val javaCommand = new File(System.getProperty("java.home"), "bin/java").getPath
      val user = System.getProperty("user.name")
      val settings = Seq(
        "mr3.k8s.api.server.url" -> apiServerUrl,
        "mr3.k8s.namespace" -> options.namespace,
        "mr3.k8s.service.account.use.token.ca.cert.path" -> "false",
        "mr3.k8s.am.service.host" -> LOOPBACK,
        "mr3.k8s.am.service.port" -> MASTER_TARGET_PORT.toString,
        "mr3.k8s.pod.master.serviceaccount" -> "default",
        "mr3.k8s.pod.worker.serviceaccount" -> "default",
        "mr3.k8s.pod.master.image" -> MASTER_IMAGE,
        "mr3.k8s.pod.worker.image" -> WORKER_IMAGE,
        "mr3.k8s.pod.master.user" -> user,
        "mr3.k8s.pod.worker.user" -> user,
        "mr3.k8s.master.command" -> javaCommand,
        "mr3.k8s.worker.command" -> javaCommand,
        "mr3.k8s.master.working.dir" -> imageWorkingDirs(MASTER_IMAGE).getPath,
        "mr3.k8s.worker.working.dir" -> imageWorkingDirs(WORKER_IMAGE).getPath,
        "mr3.k8s.pod.master.emptydirs" -> new File(dir, "master/local-dir").getPath,
        "mr3.k8s.pod.worker.emptydirs" -> new File(dir, "worker/local-dir").getPath,
        "mr3.k8s.java.io.tmpdir" -> new File(dir, "worker/tmp").getPath,
        "mr3.k8s.conf.dir.configmap" -> CONF_DIR_CONFIGMAP,
        "mr3.k8s.conf.dir.mount.dir" -> new File(dir, "conf-dir").getPath)
      val lines = s"# Settings for the stand-in Kubernetes host at $apiServerUrl" +:
        settings.sortBy(_._1).map { case (k, v) => s"$k=${v.replace("\\", "\\\\")}" }
      Files.write(new File(dir, SETTINGS_FILE).toPath, lines.mkString("", "\n", "\n").getBytes(UTF_8))
    }
  }

  def main(args: Array[String]): Unit = {
    val options = try {
      parse(args.toList, None)
    } catch {
      case e: IllegalArgumentException =>
        System.err.println(e.getMessage)
        sys.exit(2)
    }
    val host = new Host(options)
    sys.addShutdownHook { host.stop() }
    host.start()
    println(s"K8sHost: API server ${host.apiServerUrl}, namespace ${options.namespace}, " +
      s"settings in ${new File(options.dir, SETTINGS_FILE)}")
    println(
      if (host.inClusterApi.isDefined) "K8sHost: pods reach the API server at https://kubernetes.default.svc"
      else "K8sHost: pods do not reach the API server at https://kubernetes.default.svc " +
        "(this needs root, unshare, and port 443 of 127.0.0.1 free)")
    new CountDownLatch(1).await()
  }
}
