// Stand-in for the runtime that MR3Runtime loads by class name for the default mr3.runtime. The
// runtime is a separate module that cannot be had; this class does its work through the project's
// own API: it builds the user components that a DAG names in its descriptors, turns UserCodeEvents
// into UserCodeEventProtos and back, and answers the local-directory members from their arguments.
//
// A class named by a descriptor is built through its public constructor that takes the arguments of
// the member creating it, in the same order, with the UserPayload of the descriptor last, e.g. a
// Processor through (RuntimeTaskContext, TezCounters, UserPayload) and a worker VertexManager
// through (WorkerVertexRuntime, DAGAppContext, UserPayload). The plugin of a daemon VertexManager is
// built by mr3.api.dag.DaemonVertexManager itself. Events of user code travel as their class name
// and their Java-serialized bytes, so they must be Serializable.
package mr3.spark

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, IOException, ObjectInputStream, ObjectOutputStream, ObjectStreamClass}
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import com.google.protobuf.ByteString
import mr3.MessageAPI
import mr3.MessageAPI.UserCodeEventProto.EventType
import mr3.api._
import mr3.api.common.{LogicalInputSourceMetaData, LogicalOutputSourceMetaData, Logger, MR3Conf, MR3UncheckedException}
import mr3.api.dag._
import mr3.api.worker._
import mr3.common.{AsyncHandling, ReflectionUtils}
import mr3.dag.TaskAttemptEventInputReadError
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContextExecutorService

/**
 * Sent to the LogicalInputs that read the outputs of a source task attempt whose output is
 * invalidated; version is the attempt number of that output.
 */
case class InputFailedEvent(srcOutputIndex: Int, destInputIndex: Int, version: Int) extends EventToLogicalInput {
  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput =
    copy(srcOutputIndex = srcOutputIndex, destInputIndex = destInputIndex)
}

/**
 * Output of a task attempt for one physical output, tagged with the attempt number (version), so
 * that a failed read of it invalidates exactly this attempt's output.
 */
case class TaskAttemptOutputEvent(srcOutputIndex: Int, destInputIndex: Int, version: Int, payload: Array[Byte])
    extends EventToLogicalInput {
  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput =
    copy(srcOutputIndex = srcOutputIndex, destInputIndex = destInputIndex)
}

case object DaemonTaskAttemptStopRequestEvent extends EventToProcessor

case class DaemonTaskAttemptDagJoiningEvent(dagId: DAGID) extends EventToProcessor

case class DaemonTaskAttemptDagLeavingEvent(dagId: DAGID) extends EventToProcessor

object SparkRuntimeEnv {
  val LOG = Logger(LoggerFactory.getLogger(classOf[SparkRuntimeEnv].getSimpleName))

  // under each local directory: runtime/<DAG id>/<container id>/<vertex id>
  val runtimeSubDir = "runtime"

  def containerDagDir(localDir: String, dagIdId: Int, containerId: String): Path =
    new Path(new Path(new Path(localDir, runtimeSubDir), dagIdId.toString), containerId)

  def vertexDir(localDir: String, dagIdId: Int, containerId: String, vertexIdId: Int): Path =
    new Path(containerDagDir(localDir, dagIdId, containerId), vertexIdId.toString)
}

class SparkRuntimeEnv extends RuntimeEnv {
  import SparkRuntimeEnv._

  private def create[T](className: String, args: (Class[_], AnyRef)*): T =
    ReflectionUtils.createClazzInstance[T](className, args.map(_._1).toArray, args.map(_._2).toArray)

  private def localFs(conf: Configuration): FileSystem = FileSystem.getLocal(conf)

  @throws[IOException]
  def initializeLocalDirs(mr3Conf: MR3Conf, localDirs: Array[String]): Unit = {
    val fs = localFs(mr3Conf.toHadoopConf)
    localDirs.foreach { localDir =>
      val dir = new Path(localDir, runtimeSubDir)
      if (!fs.mkdirs(dir)) {
        throw new IOException(s"Cannot create local directory $dir")
      }
    }
  }

  // This runtime uses no auxiliary service of a NodeManager, so it hands none any data and adds no
  // environment variables for one.
  def getServiceConsumerMetaData(credentials: Credentials, conf: Configuration): Map[String, ByteBuffer] = Map.empty

  def getEnvForServiceProviderMetaDataInLocalWorkerMode(conf: Configuration): Map[String, String] = Map.empty

  @throws[IOException]
  def updateEnvForServiceProviderMetaData(containerEnv: java.util.Map[String, String], isInKubernetes: Boolean, mr3Conf: MR3Conf): Unit = {}

  def getLocalPathsToCheckDelete(localDirs: Array[String], dagIdId: Int, conf: Configuration): (Array[Path], Array[Path]) =
    throw new UnsupportedOperationException("getLocalPathsToCheckDelete")

  def getVertexLocalPathToDelete(localDirs: Array[String], dagIdId: Int, containerId: String, vertexIdId: Int, conf: Configuration): Array[Path] = {
    val fs = localFs(conf)
    localDirs.map { vertexDir(_, dagIdId, containerId, vertexIdId) }.filter(fs.exists)
  }

  def getEdgeManagerPlugin(edge: EdgeRuntime, descriptor: EdgeManagerPluginDescriptor): EdgeManagerPlugin =
    create[EdgeManagerPlugin](descriptor.className,
      classOf[EdgeRuntime] -> edge, classOf[UserPayload] -> descriptor.userPayload)

  def getInputInitializer(vertex: WorkerVertexRuntime,
                          input: RootInput,
                          runContext: DAGAppContext,
                          rootInputInitializerManager: RootInputInitializerManagerRuntime): InputInitializer = {
    val descriptor = input.initializerDescriptor.get
    create[InputInitializer](descriptor.className,
      classOf[WorkerVertexRuntime] -> vertex, classOf[RootInput] -> input, classOf[DAGAppContext] -> runContext,
      classOf[RootInputInitializerManagerRuntime] -> rootInputInitializerManager,
      classOf[UserPayload] -> descriptor.userPayload)
  }

  def getWorkerVertexManager(vertex: WorkerVertexRuntime,
                             runContext: DAGAppContext,
                             pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[WorkerVertexManagerEvent] =
    create[VertexManager[WorkerVertexManagerEvent]](pluginDescriptor.className,
      classOf[WorkerVertexRuntime] -> vertex, classOf[DAGAppContext] -> runContext,
      classOf[UserPayload] -> pluginDescriptor.userPayload)

  def getDaemonVertexManager(vertex: DaemonVertexRuntime,
                             runContext: DAGAppContext,
                             pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[DaemonVertexManagerEvent] =
    new DaemonVertexManager(vertex, pluginDescriptor) with AsyncHandling[DaemonVertexManagerEvent]

  def getOutputCommitter(vertex: WorkerVertexRuntime,
                         output: LeafOutput,
                         runContext: DAGAppContext): OutputCommitter = {
    val descriptor = output.committerDescriptor.get
    create[OutputCommitter](descriptor.className,
      classOf[WorkerVertexRuntime] -> vertex, classOf[LeafOutput] -> output, classOf[DAGAppContext] -> runContext,
      classOf[UserPayload] -> descriptor.userPayload)
  }

  def createContainerWorkerEnv(mr3Conf: MR3Conf,
                               credentials: Credentials,
                               containerEnv: java.util.Map[String, String],
                               runExecutionContext: ExecutionContextExecutorService,
                               isInKubernetes: Boolean,
                               instanceId: Int): ContainerWorkerEnv =
    new SparkContainerWorkerEnv(
      containerEnv.get(ApplicationConstants.Environment.CONTAINER_ID.name),
      Option(containerEnv.get(ApplicationConstants.Environment.LOCAL_DIRS.name)).map(_.split(",").map(_.trim).filter(_.nonEmpty)).getOrElse(Array.empty),
      mr3Conf.toHadoopConf, isInKubernetes)

  def createRuntimeTaskEnv(taskRunnerContext: TaskRunnerContext,
                           taskSpec: TaskSpec,
                           taskAttemptId: TaskAttemptID,
                           taskUgi: UserGroupInformation,
                           handlerExecutionContext: ExecutionContextExecutorService): RuntimeTaskEnv =
    new SparkRuntimeTaskEnv(taskRunnerContext.containerWorkerEnv.asInstanceOf[SparkContainerWorkerEnv],
      taskAttemptId.dagId.id, taskAttemptId.vertexId.id, taskAttemptId.toString)

  def getLogicalInput(runtimeTaskContext: RuntimeTaskContext,
                      inputCounters: TezCounters,
                      inputSpec: InputSpec, inputIndex: Int,
                      metaData: LogicalInputSourceMetaData): LogicalInput =
    create[LogicalInput](inputSpec.inputDescriptor.className,
      classOf[RuntimeTaskContext] -> runtimeTaskContext, classOf[TezCounters] -> inputCounters,
      classOf[InputSpec] -> inputSpec, Integer.TYPE -> Int.box(inputIndex),
      classOf[LogicalInputSourceMetaData] -> metaData, classOf[UserPayload] -> inputSpec.inputDescriptor.userPayload)

  def getLogicalOutput(runtimeTaskContext: RuntimeTaskContext,
                       outputCounters: TezCounters,
                       outputSpec: OutputSpec,
                       outputIndex: Int,
                       srcMetaData: LogicalOutputSourceMetaData): LogicalOutput =
    create[LogicalOutput](outputSpec.outputDescriptor.className,
      classOf[RuntimeTaskContext] -> runtimeTaskContext, classOf[TezCounters] -> outputCounters,
      classOf[OutputSpec] -> outputSpec, Integer.TYPE -> Int.box(outputIndex),
      classOf[LogicalOutputSourceMetaData] -> srcMetaData, classOf[UserPayload] -> outputSpec.outputDescriptor.userPayload)

  def getMergedLogicalInput(runtimeTaskContext: RuntimeTaskContext,
                            groupInputSpec: GroupInputSpec,
                            componentLogicalInputs: List[LogicalInput]): MergedLogicalInput =
    create[MergedLogicalInput](groupInputSpec.mergedInputDescriptor.className,
      classOf[RuntimeTaskContext] -> runtimeTaskContext, classOf[GroupInputSpec] -> groupInputSpec,
      classOf[List[_]] -> componentLogicalInputs, classOf[UserPayload] -> groupInputSpec.mergedInputDescriptor.userPayload)

  def getProcessor(runtimeTaskContext: RuntimeTaskContext, vertexCounters: TezCounters): Processor = {
    val descriptor = runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor
    create[Processor](descriptor.className,
      classOf[RuntimeTaskContext] -> runtimeTaskContext, classOf[TezCounters] -> vertexCounters,
      classOf[UserPayload] -> descriptor.userPayload)
  }

  def daemonTaskAttemptStopRequestEvent: EventToProcessor = DaemonTaskAttemptStopRequestEvent

  def daemonTaskAttemptDagJoiningEvent(dagId: DAGID): EventToProcessor = DaemonTaskAttemptDagJoiningEvent(dagId)

  def daemonTaskAttemptDagLeavingEvent(dagId: DAGID): EventToProcessor = DaemonTaskAttemptDagLeavingEvent(dagId)

  // the InputFailedEvent covers every physical output of the source task from index 0, which the
  // route metadata of the caller expands to each output
  def getInputFailedEvent(version: Int): RuntimeEnv.RouteEvent = encodeProto(InputFailedEvent(0, 0, version))

  def isTaskAttemptOutput(routeEvent: RuntimeEnv.RouteEvent, expectedVersion: Int): Boolean =
    routeEvent.getEventType == EventType.TASK_ATTEMPT_OUTPUT && routeEvent.getVersion == expectedVersion

  def encodeProto(event: UserCodeEvent): MessageAPI.UserCodeEventProto = {
    val builder = MessageAPI.UserCodeEventProto.newBuilder
    event match {
      case EmptyUserCodeEvent =>
        builder.setEventType(EventType.EMPTY_USER_CODE_EVENT)
      case InputFailedEvent(srcOutputIndex, destInputIndex, version) =>
        builder.setEventType(EventType.INPUT_FAILED)
          .setSrcOutputIndex(srcOutputIndex).setDestInputIndex(destInputIndex).setVersion(version)
      case TaskAttemptOutputEvent(srcOutputIndex, destInputIndex, version, payload) =>
        builder.setEventType(EventType.TASK_ATTEMPT_OUTPUT)
          .setSrcOutputIndex(srcOutputIndex).setDestInputIndex(destInputIndex).setVersion(version)
          .setPayload(ByteString.copyFrom(payload))
      case TaskAttemptEventInputReadError(inputName, destInputIndex, version, diagnostics) =>
        builder.setEventType(EventType.TASK_ATTEMPT_INPUT_READ_ERROR)
          .setInputName(inputName).setDestInputIndex(destInputIndex).setVersion(version)
          .setDiagnostics(diagnostics)
      case DaemonTaskAttemptStopRequestEvent =>
        builder.setEventType(EventType.DAEMON_TASK_ATTEMPT_STOP_REQUEST)
      case DaemonTaskAttemptDagJoiningEvent(dagId) =>
        builder.setEventType(EventType.DAEMON_TASK_ATTEMPT_DAG_JOINING).setDagId(dagId.toString)
      case DaemonTaskAttemptDagLeavingEvent(dagId) =>
        builder.setEventType(EventType.DAEMON_TASK_ATTEMPT_DAG_LEAVING).setDagId(dagId.toString)
      case _ =>
        val bytes = new ByteArrayOutputStream()
        val out = new ObjectOutputStream(bytes)
        out.writeObject(event)
        out.close()
        builder.setEventType(EventType.USER_EVENT)
          .setClassName(event.getClass.getName).setPayload(ByteString.copyFrom(bytes.toByteArray))
    }
    builder.build
  }

  def decodeProto(proto: MessageAPI.UserCodeEventProto): UserCodeEvent = {
    proto.getEventType match {
      case EventType.EMPTY_USER_CODE_EVENT =>
        EmptyUserCodeEvent
      case EventType.INPUT_FAILED =>
        InputFailedEvent(proto.getSrcOutputIndex, proto.getDestInputIndex, proto.getVersion)
      case EventType.TASK_ATTEMPT_OUTPUT =>
        TaskAttemptOutputEvent(proto.getSrcOutputIndex, proto.getDestInputIndex, proto.getVersion, proto.getPayload.toByteArray)
      case EventType.TASK_ATTEMPT_INPUT_READ_ERROR =>
        TaskAttemptEventInputReadError(proto.getInputName, proto.getDestInputIndex, proto.getVersion, proto.getDiagnostics)
      case EventType.DAEMON_TASK_ATTEMPT_STOP_REQUEST =>
        DaemonTaskAttemptStopRequestEvent
      case EventType.DAEMON_TASK_ATTEMPT_DAG_JOINING =>
        DaemonTaskAttemptDagJoiningEvent(mr3.common.DAGID.fromString(proto.getDagId))
      case EventType.DAEMON_TASK_ATTEMPT_DAG_LEAVING =>
        DaemonTaskAttemptDagLeavingEvent(mr3.common.DAGID.fromString(proto.getDagId))
      case EventType.USER_EVENT =>
        // the class is loaded as the DAG's components are, through the context class loader
        val clazz = ReflectionUtils.getClazz(proto.getClassName)
        val in = new ObjectInputStream(new ByteArrayInputStream(proto.getPayload.toByteArray)) {
          override def resolveClass(desc: ObjectStreamClass): Class[_] =
            try {
              Class.forName(desc.getName, false, clazz.getClassLoader)
            } catch {
              case _: ClassNotFoundException => super.resolveClass(desc)
            }
        }
        try {
          clazz.cast(in.readObject()).asInstanceOf[UserCodeEvent]
        } finally {
          in.close()
        }
    }
  }

  def getShuffleHandlerSpec(conf: Configuration): (String, String, String, UserPayload) =
    throw new MR3UncheckedException("This runtime moves data in events and runs no ShuffleHandler")
}

/**
 * Creates the directories that the tasks of each vertex use in this container, keeps the task
 * attempts that have them open, and deletes the directories when their DAG leaves the container.
 */
class SparkContainerWorkerEnv(val containerId: String, localDirs: Array[String], conf: Configuration,
                              val isInKubernetes: Boolean) extends ContainerWorkerEnv {
  import SparkRuntimeEnv._

  // (DAG id, vertex id) -> the task attempts that have the vertex directories open
  private[this] val vertexTasks = new ConcurrentHashMap[(Int, Int), java.util.Set[String]]()

  private[spark] def openTask(dagIdId: Int, vertexIdId: Int, taskAttemptIdStr: String): Array[Path] = {
    vertexTasks.computeIfAbsent((dagIdId, vertexIdId), _ => ConcurrentHashMap.newKeySet[String]()).add(taskAttemptIdStr)
    val fs = FileSystem.getLocal(conf)
    localDirs.map { localDir =>
      val dir = vertexDir(localDir, dagIdId, containerId, vertexIdId)
      fs.mkdirs(dir)
      dir
    }
  }

  private[spark] def closeTask(dagIdId: Int, vertexIdId: Int, taskAttemptIdStr: String): Unit =
    Option(vertexTasks.get((dagIdId, vertexIdId))).foreach(_.remove(taskAttemptIdStr))

  def shutdown(): Unit = {
    vertexTasks.keySet.asScala.map(_._1).toSet.foreach(shutdownDag)
  }

  def shutdownDag(dagIdId: Int): Unit = {
    vertexTasks.keySet.asScala.filter(_._1 == dagIdId).toList.foreach { case (_, vertexIdId) => shutdownVertex(dagIdId, vertexIdId) }
    val fs = FileSystem.getLocal(conf)
    localDirs.foreach { localDir =>
      val dir = containerDagDir(localDir, dagIdId, containerId)
      if (fs.exists(dir)) {
        fs.delete(dir, true)
        LOG.info(s"Deleted $dir")
      }
    }
  }

  def shutdownVertex(dagIdId: Int, vertexIdId: Int): Unit = {
    val open = vertexTasks.remove((dagIdId, vertexIdId))
    if (open != null && !open.isEmpty) {
      LOG.warn(s"Vertex $vertexIdId of DAG $dagIdId finished with task attempts still open in $containerId: $open")
    }
  }
}

/**
 * Gives a task attempt the directories of its vertex in this container while it runs.
 */
class SparkRuntimeTaskEnv(containerWorkerEnv: SparkContainerWorkerEnv, dagIdId: Int, vertexIdId: Int,
                          taskAttemptIdStr: String) extends RuntimeTaskEnv {
  @volatile var vertexLocalDirs: Array[Path] = Array.empty

  def initialize(): Unit = {
    vertexLocalDirs = containerWorkerEnv.openTask(dagIdId, vertexIdId, taskAttemptIdStr)
  }

  def close(): Unit = {
    containerWorkerEnv.closeTask(dagIdId, vertexIdId, taskAttemptIdStr)
  }
}
