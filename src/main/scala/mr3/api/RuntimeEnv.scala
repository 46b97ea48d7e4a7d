/*
 * Defines the pluggable runtime contract. RuntimeEnv is the factory that supplies runtime-specific
 * edge managers, input initializers, vertex managers, committers, container and task environments,
 * logical inputs and outputs, and processors, and it converts user-code events to and from
 * protobuf. The companion object names the protobuf types by role and holds a shared empty event.
 * The remaining traits are the views of a vertex, DAG application context, root-input manager and
 * edge that RuntimeEnv's factory methods receive. Through them, plugin code can query task counts
 * and edge properties, send events, or reconfigure a vertex.
 */
package mr3.api

import java.nio.ByteBuffer

import mr3.api.common.{LogicalInputSourceMetaData, LogicalOutputSourceMetaData, MR3Conf}
import mr3.api.dag._
import mr3.api.worker.{ContainerWorkerEnv, GroupInputSpec, InputSpec, LogicalInput, LogicalOutput, MergedLogicalInput, OutputSpec, Processor, RuntimeTaskContext, RuntimeTaskEnv, TaskRunnerContext, TaskSpec}
import mr3.MessageAPI
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.records.{ApplicationAttemptId, Resource}
import org.apache.tez.common.counters.TezCounters

import scala.concurrent.ExecutionContextExecutorService

/**
 * Aliases that name protobuf message types by their role in routing, so signatures read as route
 * events, attempt IDs and task specs.
 */
object RuntimeEnv {
  type RouteEvent = MessageAPI.UserCodeEventProto
  type TaskAttemptID = MessageAPI.IDProto
  type TaskSpec = mr3.api.TaskSpecAPI.TaskSpecProto

  /**
   * A single prebuilt proto whose only set field is the EMPTY_USER_CODE_EVENT type; it can be
   * shared because protobuf messages are immutable once built.
   */
  val emptyUserCodeEvent: RouteEvent =
    MessageAPI.UserCodeEventProto.newBuilder
      .setEventType(MessageAPI.UserCodeEventProto.EventType.EMPTY_USER_CODE_EVENT).build
}

/**
 * Implemented once per runtime and created reflectively by MR3Runtime. Implementers supply every
 * abstract member, while the concrete write, read, encodeEvent and decodeEvent are built on
 * encodeProto and decodeProto.
 */
trait RuntimeEnv {
  @throws[java.io.IOException]
  def initializeLocalDirs(mr3Conf: MR3Conf, localDirs: Array[String]): Unit

  def getServiceConsumerMetaData(credentials: Credentials, conf: Configuration): Map[String, ByteBuffer]

  def getLocalPathsToCheckDelete(localDirs: Array[String], dagIdId: Int, conf: Configuration): (Array[Path], Array[Path])

  def getVertexLocalPathToDelete(localDirs: Array[String], dagIdId: Int, containerId: String, vertexIdId: Int, conf: Configuration): Array[Path]

  def getEnvForServiceProviderMetaDataInLocalWorkerMode(conf: Configuration): Map[String, String]

  @throws[java.io.IOException]
  def updateEnvForServiceProviderMetaData(containerEnv: java.util.Map[String, String], isInKubernetes: Boolean, mr3Conf: MR3Conf): Unit

  def getEdgeManagerPlugin(edge: EdgeRuntime, descriptor: EdgeManagerPluginDescriptor): EdgeManagerPlugin

  def getInputInitializer(vertex: WorkerVertexRuntime,
                          input: RootInput,
                          runContext: DAGAppContext,
                          rootInputInitializerManager: RootInputInitializerManagerRuntime): InputInitializer

  def getWorkerVertexManager(vertex: WorkerVertexRuntime,
                             runContext: DAGAppContext,
                             pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[WorkerVertexManagerEvent]

  def getDaemonVertexManager(vertex: DaemonVertexRuntime,
                             runContext: DAGAppContext,
                             pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[DaemonVertexManagerEvent]

  def getOutputCommitter(vertex: WorkerVertexRuntime,
                         output: LeafOutput,
                         runContext: DAGAppContext): OutputCommitter

  def createContainerWorkerEnv(mr3Conf: MR3Conf,
                               credentials: Credentials,
                               containerEnv: java.util.Map[String, String],
                               runExecutionContext: ExecutionContextExecutorService,
                               isInKubernetes: Boolean,
                               instanceId: Int): ContainerWorkerEnv

  def createRuntimeTaskEnv(taskRunnerContext: TaskRunnerContext,
                           taskSpec: TaskSpec,
                           taskAttemptId: TaskAttemptID,
                           taskUgi: UserGroupInformation,
                           handlerExecutionContext: ExecutionContextExecutorService
                          ): RuntimeTaskEnv

  def getLogicalInput(runtimeTaskContext: RuntimeTaskContext,
                      inputCounters: TezCounters,
                      inputSpec: InputSpec, inputIndex: Int,
                      metaData: LogicalInputSourceMetaData): LogicalInput

  def getLogicalOutput(runtimeTaskContext: RuntimeTaskContext,
                       outputCounters: TezCounters,
                       outputSpec: OutputSpec,
                       outputIndex: Int,
                       srcMetaData: LogicalOutputSourceMetaData): LogicalOutput

  /**
   * Takes component inputs that are already constructed, so every input of a group must exist
   * before the group is merged.
   */
  def getMergedLogicalInput(runtimeTaskContext: RuntimeTaskContext,
                            groupInputSpec: GroupInputSpec,
                            componentLogicalInputs: List[LogicalInput]): MergedLogicalInput

  def getProcessor(runtimeTaskContext: RuntimeTaskContext, vertexCounters: TezCounters): Processor

  /**
   * Runtime-supplied processor events for daemon task attempts: one requests a stop, and the other
   * two mark a DAG joining or leaving, identified by its DAGID.
   */
  def daemonTaskAttemptStopRequestEvent: EventToProcessor

  def daemonTaskAttemptDagJoiningEvent(dagId: DAGID): EventToProcessor

  def daemonTaskAttemptDagLeavingEvent(dagId: DAGID): EventToProcessor

  def getInputFailedEvent(version: Int): RuntimeEnv.RouteEvent

  def isTaskAttemptOutput(routeEvent: RuntimeEnv.RouteEvent, expectedVersion: Int): Boolean

  def encodeProto(event: UserCodeEvent): MessageAPI.UserCodeEventProto

  def decodeProto(proto: MessageAPI.UserCodeEventProto): UserCodeEvent

  /**
   * Frames an event as a 4-byte big-endian length followed by the serialized proto; read expects
   * exactly this layout. Example: a 10-byte proto is written as 0x0000000A and then the 10 bytes,
   * 14 bytes in all.
   */
  @throws[java.io.IOException]
  final def write(out: java.io.DataOutput, event: UserCodeEvent): Unit = {
    val bytes =
      encodeProto(event).toByteArray
    out.writeInt(bytes.length)
    out.write(bytes)
  }

  /**
   * Reverses write: it reads the length and then the payload, and readFully throws EOFException if
   * the stream ends before that many bytes arrive.
   */
  @throws[java.io.IOException]
  final def read(in: java.io.DataInput): UserCodeEvent = {
    val size: Int = in.readInt
    // A negative length from a corrupt stream makes this allocation throw
    // NegativeArraySizeException. A zero length yields an empty array, which parseFrom turns into
    // a proto with only default fields.
    val bytes = new Array[Byte](size)
    in.readFully(bytes)
    decodeProto(MessageAPI.UserCodeEventProto.parseFrom(bytes))
  }

  /**
   * These two delegate to encodeProto and decodeProto unless an implementation overrides them.
   * Write and read are final, so they always use encodeProto and decodeProto directly.
   */
  def encodeEvent(event: UserCodeEvent): MessageAPI.UserCodeEventProto = encodeProto(event)

  def decodeEvent(proto: MessageAPI.UserCodeEventProto): UserCodeEvent = decodeProto(proto)

  def getShuffleHandlerSpec(conf: Configuration): (String, String, String, UserPayload)
}

/**
 * Sealed, so direct subtypes must be declared in this file, which declares WorkerVertexRuntime and
 * DaemonVertexRuntime. Members here are shared by both vertex kinds.
 */
sealed trait VertexRuntime {
  def seedName: String
  def dagUgi: UserGroupInformation
  def dagExecutionContext: ExecutionContextExecutorService

  def sendEventFromVertexManagerToVertexManager(events: Iterable[EventToVertexManager]): Unit

  def sendEventFromVertexManagerToProcessor(events: Iterable[EventToProcessor]): Unit

  def notifyVertexManagerUserCodeError(cause: java.lang.Exception): Unit
}

/**
 * Cluster-wide and DAG-wide lookups passed as runContext to getInputInitializer, the
 * vertex-manager factories and getOutputCommitter.
 */
trait DAGAppContext {
  def clusterTotalResource: Resource
  def numClusterNodes: Int
  def appAttemptId: ApplicationAttemptId

  def getVertexNumTasks(vertexName: String): Int
  def getVertexStatistics(vertexName: String): Map[String, (Long, Long)]
}

/**
 * Passed to getInputInitializer; it lets the initializer registered under inputName subscribe to
 * the given state updates of the named vertex.
 */
trait RootInputInitializerManagerRuntime {

  def registerForVertexStateUpdates(inputName: String,
                                    vertexName: String,
                                    updates: Set[VertexStateUpdate]): Unit
}

/**
 * Vertex view passed to getInputInitializer, getWorkerVertexManager and getOutputCommitter. It
 * exposes task counts, root inputs, edge properties, and the calls that reconfigure parallelism,
 * schedule tasks and route events to tasks.
 */
trait WorkerVertexRuntime extends VertexRuntime {
  def vertexId: VertexID
  def taskResource: mr3.common.Utils.MR3Resource

  def getNumTasks: Int
  def getInitialNumTasksInDefined: Int
  def dagInputExecutionContext: ExecutionContextExecutorService

  def rootInputDescriptors: Map[String, RootInput]
  def groupInputSpecs: List[GroupInputSpec]

  def dagId: DAGID
  def dagName: String
  def dagConf: MR3Conf

  def getInputVertexEdgeProperties: Map[String, EdgeProperty]
  def getOutputVertexEdgeProperties: Map[String, EdgeProperty]

  def registerForVertexStateUpdates(vertexName: String,
                                    updates: Set[VertexStateUpdate],
                                    listener: VertexStateUpdateListener): Unit

  /**
   * The four reconfigure variants all take a parallelism and an optional location hint. They
   * differ only in the extra maps: source edge properties, input spec updates, both of these, or
   * source edge-manager descriptors with root input spec updates. Each may throw
   * AMEdgeManagerException.
   */
  @throws[common.AMEdgeManagerException]
  def reconfigureVertexWithSourceEdgePropertyInputSpecUpdate(parallelism: Int,
                                                             vertexLocationHint: Option[VertexLocationHint],
                                                             sourceEdgeProperties: Map[String, EdgeProperty],
                                                             newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit

  @throws[common.AMEdgeManagerException]
  def reconfigureVertexWithSourceEdgeProperty(parallelism: Int,
                                              vertexLocationHint: Option[VertexLocationHint],
                                              sourceEdgeProperties: Map[String, EdgeProperty]): Unit

  @throws[common.AMEdgeManagerException]
  def reconfigureVertexWithInputSpecUpdate(parallelism: Int,
                                           vertexLocationHint: Option[VertexLocationHint],
                                           newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit

  @throws[common.AMEdgeManagerException]
  def reconfigureVertexWithSourceEdgeManagerPluginDescriptor(parallelism: Int,
                                                             vertexLocationHint: Option[VertexLocationHint],
                                                             sourceEdgeManagers: Map[String, EdgeManagerPluginDescriptor],
                                                             newRootInputSpecUpdates: Map[String, InputSpecUpdate]): Unit

  def scheduleTasksWithLocationHints(taskWithLocationHints: List[TaskWithLocationHint]): Unit

  def setVertexLocationHint(vertexLocationHint: VertexLocationHint): Unit

  /**
   * Each event carries its own destTaskIndex, so one call can reach several tasks, while inputName
   * is shared by all events in the call.
   */
  def sendEventFromVertexManagerToLogicalInput(events: Iterable[EventFromVertexManagerToLogicalInput],
                                               inputName: String): Unit

  /**
   * Unlike sendEventFromVertexManagerToProcessor, which takes no task index, this sends every
   * event to the single task at taskIndex.
   */
  def sendEventToProcessor(events: Iterable[EventToProcessor], taskIndex: Int): Unit

  def addCounters(tezCounters: TezCounters): Unit

  def canReduceParallelism: Boolean

  def hasOneToOneOutputEdge: Boolean

  def containerLocationProvider: mr3.scheduler.ContainerLocationProvider
}

/**
 * Vertex view for daemon vertices, passed to getDaemonVertexManager. Beyond the shared members it
 * adds only a reset variant of the processor-event send.
 */
trait DaemonVertexRuntime extends VertexRuntime {

  def sendEventFromVertexManagerToProcessorReset(events: Iterable[EventToProcessor]): Unit
}

/**
 * Passed with a descriptor to getEdgeManagerPlugin. It gives the plugin the vertex names and task
 * counts at both ends of the edge, plus the destination's initial task count and group input
 * specs.
 */
trait EdgeRuntime {
  def srcVertexName: String
  def destVertexName: String

  def srcVertexNumTasks: Int
  def destVertexNumTasks: Int
  def destVertexInitialNumTasksInDefined: Int
  def destVertexGroupInputSpecs: List[GroupInputSpec]

  def dagUgi: UserGroupInformation
}
