// A stand-in for what a Kubernetes node (its kubelet and container runtime) and the Deployment
// controller do, not part of the product. It watches the pods and deployments of one namespace of
// the mock API server: for a deployment it creates the pod of its template; for a pod it binds the
// pod to the one Node, places its volumes, starts each container's command and args as a local
// process with the pod's env, and reports the pod's status (Pending, Running with the loopback
// address as pod and host IP, then Succeeded or Failed with the exit codes). Deleting the pod ends
// its processes; deleting a deployment deletes its pods.
//
// There are no images and no container file systems: every container runs on this machine's file
// system. A path under the host's folder (DIR) is used as it stands, so a pod sees the same files
// there as its env and settings name; any other path a pod mounts or works in is placed under the
// pod's own folder DIR/pods/NAMESPACE/POD-UID/root. A container without a workingDir starts in the
// working directory of its image (the host's two images) or else in the pod's own folder. Where
// InClusterApi is had (as root), the pod's processes run in namespaces of their own (see there).
package mr3.k8shost

import java.io.{File, IOException}
import java.lang.ProcessBuilder.Redirect
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, LinkOption, Path, StandardCopyOption}
import java.time.Instant
import java.util.{Base64, UUID}
import java.util.concurrent.{ConcurrentHashMap, Executors, ThreadFactory, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.UnaryOperator

import io.fabric8.kubernetes.api.model._
import io.fabric8.kubernetes.api.model.apps.Deployment
import io.fabric8.kubernetes.client.{KubernetesClient, Watch, Watcher, WatcherException}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.control.NonFatal

object PodRunner {
  private val LOG = LoggerFactory.getLogger("k8shost.PodRunner")

  // what the container's image would give it: the rest of this machine's environment stays out
  private val IMAGE_ENV_NAMES = Seq("PATH", "HOME", "LANG", "LC_ALL", "TZ", "JAVA_HOME")

  private val TERMINATION_GRACE_PERIOD_SECONDS_DEFAULT = 30L

  private def now: String = Instant.now.toString

  /** Kubernetes' expansion of $(NAME) in env values, command and args: $$ stands for $. */
  def expand(input: String, env: collection.Map[String, String]): String = {
    val out = new StringBuilder
    var i = 0
    while (i < input.length) {
      val c = input.charAt(i)
      if (c == '$' && i + 1 < input.length && input.charAt(i + 1) == '$') {
        out += '$'
        i += 2
      } else if (c == '$' && i + 1 < input.length && input.charAt(i + 1) == '(' && input.indexOf(')', i + 2) > 0) {
        val end = input.indexOf(')', i + 2)
        val name = input.substring(i + 2, end)
        out ++= env.getOrElse(name, input.substring(i, end + 1))
        i = end + 1
      } else {
        out += c
        i += 1
      }
    }
    out.toString
  }
}

/**
 * A process and its descendants through Java 9's ProcessHandle, called by reflection because the
 * project compiles against Java 8's API.
 */
private object ProcessTree {
  private val handleClass = Class.forName("java.lang.ProcessHandle")

  private def call(handle: AnyRef, method: String): AnyRef = handleClass.getMethod(method).invoke(handle)

  def handles(process: Process): List[AnyRef] = {
    val root = classOf[Process].getMethod("toHandle").invoke(process)
    val descendants = call(root, "descendants").asInstanceOf[java.util.stream.Stream[AnyRef]]
    root :: descendants.iterator.asScala.toList
  }

  def pid(process: Process): Long = call(handles(process).head, "pid").asInstanceOf[java.lang.Long]

  def destroy(handle: AnyRef, force: Boolean): Unit = call(handle, if (force) "destroyForcibly" else "destroy")

  def isAlive(handle: AnyRef): Boolean = call(handle, "isAlive").asInstanceOf[java.lang.Boolean]
}

class PodRunner(
    client: KubernetesClient,
    namespace: String,
    nodeName: String,
    hostIp: String,
    apiServerPort: Int,
    hostDir: File,
    imageWorkingDirs: Map[String, File],
    inClusterApi: Option[InClusterApi]) {

  import PodRunner._

  private[this] val hostPath: Path = hostDir.toPath.toAbsolutePath.normalize

  // pod uid -> the pod's run
  private[this] val runs = new ConcurrentHashMap[String, PodRun]()
  // uids of the deployments whose pod is made
  private[this] val deployments = ConcurrentHashMap.newKeySet[String]()

  private[this] val threads = Executors.newCachedThreadPool(new ThreadFactory {
    private val count = new AtomicInteger()
    override def newThread(r: Runnable): Thread = {
      val t = new Thread(r, s"PodRunner-${count.incrementAndGet()}")
      t.setDaemon(true)
      t
    }
  })

  private[this] var watches: Seq[Watch] = Nil

  def start(): Unit = synchronized {
    watches = Seq(
      client.pods.inNamespace(namespace).watch(new Watcher[Pod] {
        override def eventReceived(action: Watcher.Action, pod: Pod): Unit = action match {
          case Watcher.Action.ADDED => podAdded(pod)
          case Watcher.Action.DELETED => podDeleted(pod)
          case _ =>
        }
        override def onClose(cause: WatcherException): Unit =
          if (cause != null) LOG.warn("Watch on pods closed", cause)
      }),
      client.apps.deployments.inNamespace(namespace).watch(new Watcher[Deployment] {
        override def eventReceived(action: Watcher.Action, deployment: Deployment): Unit = action match {
          case Watcher.Action.ADDED => threads.execute(() => deploymentAdded(deployment))
          case Watcher.Action.DELETED => threads.execute(() => deploymentDeleted(deployment))
          case _ =>
        }
        override def onClose(cause: WatcherException): Unit =
          if (cause != null) LOG.warn("Watch on deployments closed", cause)
      }))
    // those made before the watches started
    client.pods.inNamespace(namespace).list.getItems.asScala.foreach(podAdded)
    client.apps.deployments.inNamespace(namespace).list.getItems.asScala.foreach(deploymentAdded)
  }

  /** Ends every pod's processes, as a node that shuts down. */
  def stop(): Unit = synchronized {
    watches.foreach { w => try w.close() catch { case NonFatal(e) => LOG.warn("Closing a watch failed", e) } }
    watches = Nil
    val all = runs.values.asScala.toList
    runs.clear()
    all.foreach(_.kill(5L))
    threads.shutdownNow()
  }

  private def podAdded(pod: Pod): Unit = {
    val phase = Option(pod.getStatus).flatMap(s => Option(s.getPhase)).getOrElse("Pending")
    // Every Pending pod is bound to the one Node and run at once: unlike the scheduler, this
    // checks no resource requests against the Node's allocatable and ignores node selectors,
    // affinity and taints.
    if (phase == "Pending") {
      val run = new PodRun(pod)
      if (runs.putIfAbsent(run.uid, run) == null) threads.execute(run)
    }
  }

  private def podDeleted(pod: Pod): Unit = {
    Option(runs.remove(pod.getMetadata.getUid)).foreach { run =>
      // The grace period comes only from the spec; a real kubelet uses the pod's
      // deletionGracePeriodSeconds, which a delete request may set shorter.
      val grace = Option(pod.getSpec.getTerminationGracePeriodSeconds).map(_.longValue)
        .getOrElse(TERMINATION_GRACE_PERIOD_SECONDS_DEFAULT)
      threads.execute(() => run.kill(grace))
    }
  }

  private def ownedPods(deployment: Deployment): Seq[Pod] = {
    val uid = deployment.getMetadata.getUid
    client.pods.inNamespace(namespace).list.getItems.asScala.filter { pod =>
      Option(pod.getMetadata.getOwnerReferences).exists(_.asScala.exists(_.getUid == uid))
    }
  }

  // the Deployment controller's part for one replica (the project's deployments have one)
  private def deploymentAdded(deployment: Deployment): Unit = try {
    val meta = deployment.getMetadata
    // No ReplicaSet is made: the pod's owner is the Deployment itself and replicas and strategy
    // are not read; a pod that ends or is deleted is not replaced, since the uid stays in
    // deployments.
    if (deployments.add(meta.getUid) && ownedPods(deployment).isEmpty) {
      val template = deployment.getSpec.getTemplate
      val suffix = UUID.randomUUID.toString.replace("-", "")
      val podMeta = new ObjectMetaBuilder(Option(template.getMetadata).getOrElse(new ObjectMeta))
        .withName(s"${meta.getName}-${suffix.take(10)}-${suffix.substring(10, 15)}")
        .withNamespace(namespace)
        .withOwnerReferences(new OwnerReferenceBuilder()
          .withApiVersion("apps/v1").withKind("Deployment").withName(meta.getName).withUid(meta.getUid)
          .withController(true).build())
        .build()
      val pod = new PodBuilder().withMetadata(podMeta).withSpec(template.getSpec).build()
      client.pods.inNamespace(namespace).create(pod)
      LOG.info(s"Deployment ${meta.getName}: created pod ${podMeta.getName}")
    }
  } catch {
    case NonFatal(e) => LOG.error(s"Creating the pod of deployment ${deployment.getMetadata.getName} failed", e)
  }

  private def deploymentDeleted(deployment: Deployment): Unit = try {
    deployments.remove(deployment.getMetadata.getUid)
    ownedPods(deployment).foreach { pod =>
      client.pods.inNamespace(namespace).withName(pod.getMetadata.getName).delete()
      LOG.info(s"Deployment ${deployment.getMetadata.getName}: deleted pod ${pod.getMetadata.getName}")
    }
  } catch {
    case NonFatal(e) => LOG.error(s"Deleting the pods of deployment ${deployment.getMetadata.getName} failed", e)
  }

  /** What a volume gives the mounts that name it. */
  private sealed trait VolumeData
  private final case class FileSet(files: Map[String, Array[Byte]]) extends VolumeData  // configMap, secret
  private case object EmptyDir extends VolumeData
  private final case class HostDir(dir: File, create: Boolean) extends VolumeData  // hostPath, claim

  private final class PodRun(pod: Pod) extends Runnable {
    val name: String = pod.getMetadata.getName
    val uid: String = pod.getMetadata.getUid
    private val spec: PodSpec = pod.getSpec
    private val podDir = new File(hostDir, s"pods/$namespace/$name-${uid.take(8)}")
    private val rootDir = new File(podDir, "root")
    private val hostname = Option(spec.getHostname).getOrElse(name.takeRight(63))

    @volatile private var killed = false
    private val processes = mutable.ListBuffer.empty[Process]

    override def run(): Unit = {
      try {
        podDir.mkdirs()
        setStatus { b =>
          b.editOrNewSpec().withNodeName(nodeName).endSpec()
            .editOrNewStatus().withPhase("Pending").withHostIP(hostIp).withStartTime(now)
              .withConditions(condition("PodScheduled")).endStatus()
        }
        val volumes = waitForVolumes()
        // init containers one after another, each to its end; the first that fails fails the pod
        val initFailed = Option(spec.getInitContainers).map(_.asScala.toList).getOrElse(Nil).exists { c =>
          !killed && {
            val exit = start(c, volumes).waitFor()
            LOG.info(s"Pod $name: init container ${c.getName} exited with $exit")
            exit != 0
          }
        }
        if (initFailed) {
          setStatus { b => b.editOrNewStatus().withPhase("Failed").withReason("Init:Error").endStatus() }
        } else if (!killed) {
          runContainers(volumes)
        }
      } catch {
        case NonFatal(e) if !killed =>
          LOG.error(s"Pod $name failed to start", e)
          processes.synchronized { processes.toList }.foreach(_.destroyForcibly())
          setStatus { b => b.editOrNewStatus().withPhase("Failed").withReason("StartError").withMessage(e.toString).endStatus() }
        case NonFatal(_) | _: InterruptedException =>
          LOG.info(s"Pod $name deleted while starting")
      }
    }

    private def runContainers(volumes: Map[String, VolumeData]): Unit = {
      val containers = spec.getContainers.asScala.toList
      val started = now
      val running = containers.map { c => (c, start(c, volumes)) }
      // The pod is marked Ready as soon as its processes start: readiness, liveness and startup
      // probes are not run, unlike on a kubelet.
      setStatus { b =>
        b.editOrNewStatus().withPhase("Running").withPodIP(hostIp).withPodIPs(new PodIP(hostIp))
          .withConditions(condition("PodScheduled"), condition("Initialized"), condition("ContainersReady"), condition("Ready"))
          .withContainerStatuses(containers.map { c =>
            containerStatus(c).withReady(true).withStarted(true)
              .withNewState().withNewRunning(started).endState().build()
          }.asJava)
          .endStatus()
      }
      LOG.info(s"Pod $name running: ${containers.map(_.getName).mkString(", ")}")
      val exits = running.map { case (c, process) => (c, process.waitFor(), now) }
      if (!killed) {
        LOG.info(s"Pod $name ended: ${exits.map { case (c, exit, _) => s"${c.getName}=$exit" }.mkString(", ")}")
        // Exited containers are never restarted, whatever the restartPolicy, so a pod with policy
        // Always still ends Succeeded or Failed here, which a real node would not report for it.
        val phase = if (exits.forall(_._2 == 0)) "Succeeded" else "Failed"
        setStatus { b =>
          b.editOrNewStatus().withPhase(phase)
            .withConditions(condition("PodScheduled"), condition("Initialized"))
            .withContainerStatuses(exits.map { case (c, exit, finished) =>
              containerStatus(c).withReady(false).withStarted(false)
                .withNewState().withNewTerminated()
                  .withExitCode(exit).withReason(if (exit == 0) "Completed" else "Error")
                  .withStartedAt(started).withFinishedAt(finished)
                .endTerminated().endState().build()
            }.asJava)
            .endStatus()
        }
      }
    }

    private def condition(kind: String): PodCondition =
      new PodConditionBuilder().withType(kind).withStatus("True").withLastTransitionTime(now).build()

    private def containerStatus(c: Container): ContainerStatusBuilder =
      // No image is pulled, so the image ID is empty and the restart count stays 0.
      new ContainerStatusBuilder().withName(c.getName).withImage(c.getImage).withImageID("")
        .withContainerID(s"k8shost://$uid/${c.getName}").withRestartCount(0)

    /** Patches the pod as long as it is this run's (a pod of the same name may follow it). */
    private def setStatus(change: PodBuilder => PodBuilder): Unit = {
      if (!killed) try {
        client.pods.inNamespace(namespace).withName(name).edit(new UnaryOperator[Pod] {
          override def apply(current: Pod): Pod =
            if (current.getMetadata.getUid == uid) change(new PodBuilder(current)).build() else current
        })
      } catch {
        case NonFatal(e) => LOG.warn(s"Updating pod $name failed (deleted?): $e")
      }
    }

    /** The kubelet waits for missing ConfigMaps and Secrets; the pod stays Pending meanwhile. */
    private def waitForVolumes(): Map[String, VolumeData] = {
      val volumes = Option(spec.getVolumes).map(_.asScala.toList).getOrElse(Nil)
      var result: Option[Map[String, VolumeData]] = None
      var logged = false
      while (result.isEmpty && !killed) {
        val data = volumes.map { v => v.getName -> volumeData(v) }
        if (data.forall(_._2.isDefined)) {
          result = Some(data.map { case (n, d) => n -> d.get }.toMap)
        } else {
          if (!logged) {
            LOG.info(s"Pod $name waits for volumes: ${data.filter(_._2.isEmpty).map(_._1).mkString(", ")}")
            logged = true
          }
          Thread.sleep(1000L)
        }
      }
      result.getOrElse(Map.empty)
    }

    private def volumeData(v: Volume): Option[VolumeData] = {
      def keyed(data: Map[String, Array[Byte]], items: java.util.List[KeyToPath]): Map[String, Array[Byte]] =
        if (items == null || items.isEmpty) data
        else items.asScala.flatMap { item => data.get(item.getKey).map(item.getPath -> _) }.toMap

      if (v.getConfigMap != null) {
        val source = v.getConfigMap
        Option(client.configMaps.inNamespace(namespace).withName(source.getName).get) match {
          case Some(cm) =>
            val text = Option(cm.getData).map(_.asScala.toMap).getOrElse(Map.empty).mapValues(_.getBytes(UTF_8))
            val binary = Option(cm.getBinaryData).map(_.asScala.toMap).getOrElse(Map.empty)
              .mapValues(Base64.getDecoder.decode(_))
            Some(FileSet(keyed(text ++ binary, source.getItems)))
          case None if source.getOptional == java.lang.Boolean.TRUE => Some(FileSet(Map.empty))
          case None => None
        }
      } else if (v.getSecret != null) {
        val source = v.getSecret
        Option(client.secrets.inNamespace(namespace).withName(source.getSecretName).get) match {
          case Some(secret) =>
            val data = Option(secret.getData).map(_.asScala.toMap).getOrElse(Map.empty)
              .mapValues(Base64.getDecoder.decode(_))
            val stringData = Option(secret.getStringData).map(_.asScala.toMap).getOrElse(Map.empty)
              .mapValues(_.getBytes(UTF_8))
            Some(FileSet(keyed(data ++ stringData, source.getItems)))
          case None if source.getOptional == java.lang.Boolean.TRUE => Some(FileSet(Map.empty))
          case None => None
        }
      } else if (v.getEmptyDir != null) {
        Some(EmptyDir)
      } else if (v.getHostPath != null) {
        val kind = Option(v.getHostPath.getType).getOrElse("")
        Some(HostDir(new File(v.getHostPath.getPath), create = kind == "DirectoryOrCreate" || kind == ""))
      } else if (v.getPersistentVolumeClaim != null) {
        // a claim is bound to a folder of the host that outlives the pod
        Some(HostDir(new File(hostDir, s"volumes/${v.getPersistentVolumeClaim.getClaimName}"), create = true))
      } else {
        throw new IOException(s"Volume ${v.getName}: kind not supported by this stand-in")
      }
    }

    /** Where a path of the pod is on this machine. */
    private def local(path: String): File = {
      val p = new File(path).toPath.normalize
      if (p.isAbsolute && p.startsWith(hostPath)) p.toFile else new File(rootDir, p.toString)
    }

    private def mount(m: VolumeMount, data: VolumeData): Unit = {
      val target = local(m.getMountPath)
      val subPath = Option(m.getSubPath).filter(_.nonEmpty)
      data match {
        // Files are copied once when the container starts, and neither defaultMode nor item modes
        // are applied; the kubelet mounts these volumes read-only and refreshes them, apart from
        // subPath mounts, when the ConfigMap or Secret changes.
        case FileSet(files) =>
          subPath match {
            case Some(sub) => files.get(sub) match {
              case Some(bytes) => write(target, bytes)
              case None => target.mkdirs()
            }
            case None =>
              target.mkdirs()
              files.foreach { case (file, bytes) => write(new File(target, file), bytes) }
          }
        case EmptyDir =>
          target.mkdirs()
        case HostDir(dir, create) =>
          val source = subPath.map(new File(dir, _)).getOrElse(dir)
          if (create) source.mkdirs()
          if (!source.exists) throw new IOException(s"Volume ${m.getName}: $source does not exist")
          if (source.getCanonicalFile != target.getAbsoluteFile.toPath.normalize.toFile) {
            val link = target.toPath
            if (Files.isSymbolicLink(link)) Files.delete(link)
            if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
              target.getParentFile.mkdirs()
              // A host folder is placed by a symbolic link, not a bind mount, so a process that
              // resolves the path sees the host folder's own path.
              Files.createSymbolicLink(link, source.getCanonicalFile.toPath)
            } else {
              LOG.warn(s"Pod $name: $target exists, so volume ${m.getName} is not placed there")
            }
          }
      }
    }

    // pods that mount the same file write the same bytes: replace it whole, never in place
    private def write(target: File, bytes: Array[Byte]): Unit = {
      target.getParentFile.mkdirs()
      val temp = Files.createTempFile(target.getParentFile.toPath, s".${target.getName}", ".tmp")
      Files.write(temp, bytes)
      Files.move(temp, target.toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private def fieldValue(fieldPath: String): String = {
      val Keyed = """metadata\.(labels|annotations)\['(.*)'\]""".r
      val meta = pod.getMetadata
      fieldPath match {
        case "metadata.name" => name
        case "metadata.namespace" => namespace
        case "metadata.uid" => uid
        case "spec.nodeName" => nodeName
        case "spec.serviceAccountName" => Option(spec.getServiceAccountName).getOrElse("default")
        case "status.hostIP" | "status.podIP" | "status.podIPs" => hostIp
        case Keyed("labels", key) => Option(meta.getLabels).flatMap(m => Option(m.get(key))).getOrElse("")
        case Keyed("annotations", key) => Option(meta.getAnnotations).flatMap(m => Option(m.get(key))).getOrElse("")
        case other => throw new IOException(s"fieldRef $other not supported by this stand-in")
      }
    }

    private def keyValue(kind: String, source: String, key: String, optional: java.lang.Boolean): Option[String] = {
      val value = kind match {
        case "configMap" =>
          Option(client.configMaps.inNamespace(namespace).withName(source).get).flatMap(cm => Option(cm.getData).flatMap(d => Option(d.get(key))))
        case "secret" =>
          Option(client.secrets.inNamespace(namespace).withName(source).get).flatMap(s => Option(s.getData).flatMap(d => Option(d.get(key))))
            .map(v => new String(Base64.getDecoder.decode(v), UTF_8))
      }
      if (value.isEmpty && optional != java.lang.Boolean.TRUE) throw new IOException(s"$kind $source has no key $key")
      value
    }

    private def environment(c: Container): mutable.LinkedHashMap[String, String] = {
      val env = mutable.LinkedHashMap.empty[String, String]
      IMAGE_ENV_NAMES.foreach { n => Option(System.getenv(n)).foreach(env(n) = _) }
      env("HOSTNAME") = hostname
      // Only these two Service variables are set; a real kubelet, with service links on by
      // default, also sets KUBERNETES_PORT and the variables of every Service in the namespace.
      env("KUBERNETES_SERVICE_HOST") = hostIp
      env("KUBERNETES_SERVICE_PORT") = inClusterApi.map(_ => InClusterApi.PORT).getOrElse(apiServerPort).toString
      Option(c.getEnvFrom).map(_.asScala).getOrElse(Nil).foreach { from =>
        val prefix = Option(from.getPrefix).getOrElse("")
        if (from.getConfigMapRef != null) {
          Option(client.configMaps.inNamespace(namespace).withName(from.getConfigMapRef.getName).get)
            .flatMap(cm => Option(cm.getData)).foreach(_.asScala.foreach { case (k, v) => env(prefix + k) = v })
        }
        if (from.getSecretRef != null) {
          Option(client.secrets.inNamespace(namespace).withName(from.getSecretRef.getName).get)
            .flatMap(s => Option(s.getData))
            .foreach(_.asScala.foreach { case (k, v) => env(prefix + k) = new String(Base64.getDecoder.decode(v), UTF_8) })
        }
      }
      Option(c.getEnv).map(_.asScala).getOrElse(Nil).foreach { e =>
        val from = e.getValueFrom
        val value: Option[String] =
          if (from == null) Some(expand(Option(e.getValue).getOrElse(""), env))
          else if (from.getFieldRef != null) Some(fieldValue(from.getFieldRef.getFieldPath))
          else if (from.getConfigMapKeyRef != null) {
            val ref = from.getConfigMapKeyRef
            keyValue("configMap", ref.getName, ref.getKey, ref.getOptional)
          } else if (from.getSecretKeyRef != null) {
            val ref = from.getSecretKeyRef
            keyValue("secret", ref.getName, ref.getKey, ref.getOptional)
          } else throw new IOException(s"env ${e.getName}: valueFrom not supported by this stand-in")
        value.foreach(env(e.getName) = _)
      }
      env
    }

    private def start(c: Container, volumes: Map[String, VolumeData]): Process = {
      Option(c.getVolumeMounts).map(_.asScala).getOrElse(Nil).foreach { m =>
        mount(m, volumes.getOrElse(m.getName, throw new IOException(s"Volume ${m.getName} not in the pod")))
      }
      val env = environment(c)
      val command = Option(c.getCommand).map(_.asScala.toList).getOrElse(Nil)
      if (command.isEmpty) {
        throw new IOException(s"Container ${c.getName}: no command (this stand-in runs no image's entrypoint)")
      }
      val argv = (command ++ Option(c.getArgs).map(_.asScala.toList).getOrElse(Nil)).map(expand(_, env))
      val workingDir = Option(c.getWorkingDir).filter(_.nonEmpty).map(local)
        .orElse(imageWorkingDirs.get(c.getImage)).getOrElse(podDir)
      workingDir.mkdirs()
      val podArgv = inClusterApi.map(_.podArgv(pod, podDir, hostname, namespace, argv)).getOrElse(argv)
      // Output goes to files in the pod's folder instead of the container logs that kubectl logs
      // reads, and resource limits and securityContext are not applied.
      val builder = new ProcessBuilder(podArgv.asJava).directory(workingDir)
        .redirectOutput(Redirect.appendTo(new File(podDir, s"${c.getName}.stdout")))
        .redirectError(Redirect.appendTo(new File(podDir, s"${c.getName}.stderr")))
      builder.environment.clear()
      builder.environment.putAll(env.asJava)
      processes.synchronized {
        if (killed) throw new InterruptedException(s"Pod $name deleted")
        val process = builder.start()
        processes += process
        LOG.info(s"Pod $name: container ${c.getName} started as process ${ProcessTree.pid(process)} in $workingDir")
        process
      }
    }

    /** Ends the pod's processes and theirs: TERM, then KILL after the grace period. */
    def kill(graceSeconds: Long): Unit = {
      val all = processes.synchronized {
        killed = true
        processes.toList
      }
      val handles = all.flatMap(ProcessTree.handles)
      // preStop hooks are not run before TERM, unlike on the kubelet.
      handles.foreach(ProcessTree.destroy(_, force = false))
      val deadline = System.nanoTime + TimeUnit.SECONDS.toNanos(graceSeconds)
      handles.foreach { h =>
        while (ProcessTree.isAlive(h) && System.nanoTime < deadline) Thread.sleep(100L)
        if (ProcessTree.isAlive(h)) ProcessTree.destroy(h, force = true)
      }
      LOG.info(s"Pod $name deleted: ${all.size} process(es) ended")
    }
  }
}
