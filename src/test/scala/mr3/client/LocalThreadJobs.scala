/*
 * Builds the DAG protobufs that LocalThreadJobsTest submits and defines the user components those
 * DAGs name by class. The helpers entity, vertex and edge return builders, and dag writes each
 * edge's id onto its two end vertices before building the DAG. At run time every ValuesProcessor
 * task blocks until each of its Values inputs is marked ready, then computes a list of Long. It
 * either stores the list in a ValuesOutput, which turns it into ValuesEvents on close, or writes
 * it through ResultOutput into the _temporary directory that RenameCommitter empties on commit.
 * Root input numbers travel from NumbersInitializer as NumbersSplits, which SplitsVertexManager
 * turns into SplitEvents for SplitInput.
 */
package mr3.client

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths, StandardCopyOption}

import mr3.DAGAPI
import mr3.api.{DAGAppContext, EdgeRuntime, EventFromInputInitializerToVertexManager, EventFromVertexManagerToLogicalInput, EventToInputInitializer, EventToLogicalInput, UserCodeEvent, UserPayload, WorkerVertexRuntime}
import mr3.api.common.{LogicalInputSourceMetaData, LogicalOutputSourceMetaData}
import mr3.api.dag._
import mr3.api.worker._
import mr3.api.RootInputInitializerManagerRuntime
import mr3.example.{WordCount, WordCountVertexManager}
import org.apache.tez.common.counters.TezCounters

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * The DAGs of LocalThreadJobsTest and the user components they name: numbers travel as
 * ValuesEvents over the edges of each kind, from a root input whose InputInitializer splits them
 * to a leaf output whose OutputCommitter publishes the result.
 */
object LocalThreadJobs {
  /**
   * Name of the one container group that every vertex runs in, and also the counter group under
   * which ValuesProcessor counts VALUES_WRITTEN.
   */
  val group = "Jobs"

  /**
   * The payload string is stored as UTF-8 bytes, which text decodes again on the worker side.
   */
  private def entity(className: String, payload: String) =
    DAGAPI.EntityDescriptorProto.newBuilder.setClassName(className)
      .setUserPayload(DAGAPI.UserPayloadProto.newBuilder.setPayload(com.google.protobuf.ByteString.copyFromUtf8(payload)))

  /**
   * Each vertex asks for 256 MB and one core inside the group's 1024 MB, 2-core containers, and
   * uses WordCountVertexManager unless another manager class is passed.
   */
  private def vertex(name: String, processor: Class[_], payload: String, numTasks: Int, priority: Int,
                     vertexManager: Class[_] = classOf[WordCountVertexManager]) =
    DAGAPI.VertexProto.newBuilder.setName(name)
      .setProcessor(entity(processor.getName, payload))
      .setVertexManagerPlugin(entity(vertexManager.getName, ""))
      .setResource(DAGAPI.ResourceProto.newBuilder.setMemoryMb(256).setVirtualCores(1))
      .setNumTasks(numTasks).setPriority(priority).setContainerGroupName(group)

  /**
   * The id is "src-dest", so ids stay distinct only while each ordered vertex pair has a single
   * edge; every edge carries values from a ValuesOutput to a ValuesInput.
   */
  private def edge(src: String, dest: String, kind: DAGAPI.EdgeDataMovementTypeProto) =
    DAGAPI.EdgeProto.newBuilder.setId(s"$src-$dest").setInputVertexName(src).setOutputVertexName(dest)
      .setDataMovementType(kind)
      .setSrcLogicalOutput(entity(classOf[ValuesOutput].getName, ""))
      .setDestLogicalInput(entity(classOf[ValuesInput].getName, ""))

  private def dag(name: String, conf: Map[String, String], vertices: Seq[DAGAPI.VertexProto.Builder],
                  edges: Seq[DAGAPI.EdgeProto.Builder]): DAGAPI.DAGProto = {
    // find(...).get throws NoSuchElementException when an edge names a vertex missing from
    // vertices.
    edges.foreach { e =>
      vertices.find(_.getName == e.getInputVertexName).get.addOutEdgeIds(e.getId)
      vertices.find(_.getName == e.getOutputVertexName).get.addInEdgeIds(e.getId)
    }
    val dagConf = DAGAPI.ConfigurationProto.newBuilder
    conf.foreach { case (k, v) => dagConf.addConfKeyValues(DAGAPI.KeyValueProto.newBuilder.setKey(k).setValue(v)) }
    val builder = DAGAPI.DAGProto.newBuilder.setName(name).setDagConf(dagConf)
      .addContainerGroups(DAGAPI.ContainerGroupProto.newBuilder.setName(group)
        .setResource(DAGAPI.ResourceProto.newBuilder.setMemoryMb(1024).setVirtualCores(2)))
    // Vertices are added only after the loop above has wired the edge ids, because protobuf's
    // addVertices(builder) builds the builder at the moment of the call.
    vertices.foreach(builder.addVertices)
    edges.foreach(builder.addEdges)
    builder.build
  }

  /**
   * Source (root input split by NumbersInitializer) -1:1-> Square -scatter-gather-> Sum, where
   * Factor -broadcast-> Sum multiplies; Sum -custom (ModuloEdgeManager)-> Total, whose leaf
   * output RenameCommitter publishes as outputDir/part-0: factor * (sum of the squares).
   */
  def edgeKindsDag(numbers: Seq[Long], factor: Long, outputDir: String): DAGAPI.DAGProto = {
    // Source runs two tasks, and its "identity" payload makes SquareProcessor pass values through
    // unchanged; the initializer payload is the numbers joined by commas, e.g. "1,2,3".
    val source = vertex("Source", classOf[SquareProcessor], "identity", 2, 0, classOf[SplitsVertexManager])
      .addRootInputs(DAGAPI.RootInputProto.newBuilder.setName("Numbers")
        .setLogicalInput(entity(classOf[SplitInput].getName, ""))
        .setInputInitializer(entity(classOf[NumbersInitializer].getName, numbers.mkString(","))))
    // Total runs a single task and gets the highest priority; outputDir is both where ResultOutput
    // writes and what RenameCommitter publishes into.
    val total = vertex("Total", classOf[SumProcessor], "", 1, 4)
      .addLeafOutputs(DAGAPI.LeafOutputProto.newBuilder.setName("Result")
        .setLogicalOutput(entity(classOf[ResultOutput].getName, outputDir))
        .setOutputCommitter(entity(classOf[RenameCommitter].getName, outputDir)))
    // Sum has two tasks and Total has one, so ModuloEdgeManager routes Sum task i to Total's input
    // i.
    val custom = edge("Sum", "Total", DAGAPI.EdgeDataMovementTypeProto.CUSTOM)
      .setEdgeManagerPlugin(entity(classOf[ModuloEdgeManager].getName, ""))
    // Worked through for the numbers 1 to 10 and factor 3. The Source tasks get 1,3,5,7,9 and
    // 2,4,6,8,10. The squares split by parity over Square's two physical outputs, giving the Sum
    // tasks 4+16+36+64+100 = 220 and 1+9+25+49+81 = 165. Times 3, these are 660 and 495. Total's
    // arg names no input, so its product is 1 and it writes 1155 = 3 * 385.
    dag("EdgeKinds", Map.empty,
      Seq(source, vertex("Square", classOf[SquareProcessor], "square", 2, 1),
        vertex("Factor", classOf[ConstProcessor], factor.toString, 1, 0),
        vertex("Sum", classOf[SumProcessor], "Factor", 2, 2), total),
      Seq(edge("Source", "Square", DAGAPI.EdgeDataMovementTypeProto.ONE_TO_ONE),
        edge("Square", "Sum", DAGAPI.EdgeDataMovementTypeProto.SCATTER_GATHER),
        edge("Factor", "Sum", DAGAPI.EdgeDataMovementTypeProto.BROADCAST), custom))
  }

  /** One vertex of numTasks tasks of SleepProcessor, each sleeping sleepMs. */
  def sleepDag(name: String, numTasks: Int, sleepMs: Long): DAGAPI.DAGProto =
    // Each task emits the single value sleepMs, so VALUES_WRITTEN ends equal to numTasks.
    dag(name, Map.empty, Seq(vertex("Sleep", classOf[SleepProcessor], sleepMs.toString, numTasks, 0)), Nil)

  /** One vertex of one task of FailingProcessor, with the DAG's settings in conf. */
  def failingDag(message: String, conf: Map[String, String]): DAGAPI.DAGProto =
    // conf becomes the DAG configuration, which is how the test sets the retry settings.
    dag("Failing", conf, Seq(vertex("Fail", classOf[FailingProcessor], message, 1, 0)), Nil)

  /**
   * Decodes a payload the way WordCount does; every string payload in this file is read through
   * it.
   */
  def text(payload: UserPayload): String = WordCount.text(payload)
}

/** Some numbers of a root input, for the task of index taskIndex. */
case class NumbersSplit(taskIndex: Int, values: List[Long]) extends EventFromInputInitializerToVertexManager

/**
 * Carries the values of one NumbersSplit to task destTaskIndex of the root input.
 */
case class SplitEvent(destTaskIndex: Int, values: List[Long]) extends EventFromVertexManagerToLogicalInput

/**
 * Holds one physical output's values. ValuesOutput creates it with destInputIndex -1,
 * updateSrcOutputDestInputIndex returns a copy with the routed indices, and ValuesInput keys on
 * destInputIndex.
 */
case class ValuesEvent(srcOutputIndex: Int, destInputIndex: Int, values: List[Long]) extends EventToLogicalInput {
  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput =
    copy(srcOutputIndex = srcOutputIndex, destInputIndex = destInputIndex)
}

/**
 * Splits the comma-separated numbers of its payload round-robin over the tasks of its vertex.
 */
class NumbersInitializer(vertex: WorkerVertexRuntime, input: RootInput, context: DAGAppContext,
                         manager: RootInputInitializerManagerRuntime, payload: UserPayload) extends InputInitializer {
  /**
   * Deals the numbers out by position: with payload "5,6,7" and two tasks, task 0 gets 5 and 7 and
   * task 1 gets 6. There is one split per task, and a task gets an empty split when there are
   * fewer numbers than tasks.
   */
  def initialize(): List[EventFromInputInitializerToVertexManager] = {
    val numbers = LocalThreadJobs.text(payload).split(",").map(_.toLong).toList
    (0 until vertex.getNumTasks).map { i =>
      NumbersSplit(i, numbers.zipWithIndex.filter(_._2 % vertex.getNumTasks == i).map(_._1))
    }.toList
  }
  /**
   * All splits come from initialize, so events and vertex state updates are ignored.
   */
  def handleInputInitializerEvent(events: List[EventToInputInitializer]): Unit = ()
  def onVertexStateUpdated(event: VertexStateUpdateEvent): Unit = ()
}

/**
 * Hands the splits of the root input to its tasks, then schedules as WordCountVertexManager does.
 */
class SplitsVertexManager(vertex: WorkerVertexRuntime, context: DAGAppContext, payload: UserPayload)
    extends WordCountVertexManager(vertex, context, payload) {
  /**
   * The map accepts NumbersSplit only, so any other event type in a root input's list throws a
   * MatchError. Every event, including this one, still reaches super.handle for scheduling.
   */
  override def handle(event: WorkerVertexManagerEvent): Unit = {
    event match {
      case VertexManagerEventRootInputInitialized(inputName, _, events) => runUserCode {
        vertex.sendEventFromVertexManagerToLogicalInput(events.map { case NumbersSplit(i, vs) => SplitEvent(i, vs) }, inputName)
      }
      case _ =>
    }
    super.handle(event)
  }
}

/**
 * Routes output o of Sum task i to task (i mod the number of destination tasks), input i / that
 * number; on demand too if its payload says "on-demand".
 */
class ModuloEdgeManager(edge: EdgeRuntime, payload: UserPayload) extends EdgeManagerPlugin {
  /**
   * Re-read on each call rather than fixed at construction.
   */
  private def numDest = edge.destVertexNumTasks
  def initialize(): Unit = ()
  /**
   * With 5 source tasks and 2 destination tasks, task 0 gets inputs from sources 0, 2 and 4 (3
   * inputs) and task 1 from sources 1 and 3 (2 inputs).
   */
  def getNumDestTaskPhysicalInputs(destTaskIndex: Int): Int =
    (0 until edge.srcVertexNumTasks).count(_ % numDest == destTaskIndex)
  def getNumSrcTaskPhysicalOutputs(srcTaskIndex: Int): Int = 1
  /**
   * A single route per source task: with 2 destination tasks, source 3 goes to task 1, input 1.
   */
  def getRoutingTableForEventToLogicalInput(srcTaskIndex: Int, srcOutputIndex: Int): Iterable[(Int, Iterable[Int])] =
    List((srcTaskIndex % numDest, List(srcTaskIndex / numDest)))
  def supportOnDemand: Boolean = LocalThreadJobs.text(payload) == "on-demand"
  /**
   * Returns the input index only for the destination task the routing table names; for any other
   * task it returns an empty array.
   */
  def getRouteMetaDataForEventToLogicalInput(srcTaskIndex: Int, srcOutputIndex: Int, destTaskIndex: Int): (Int, Array[Int]) =
    (srcOutputIndex, if (srcTaskIndex % numDest == destTaskIndex) Array(srcTaskIndex / numDest) else Array.empty[Int])
  /**
   * Inverts the routing: destination task 1, input 1 with 2 destination tasks gives 1 * 2 + 1 = 3.
   */
  def getSrcTaskIndexForInputReadFailure(destTaskIndex: Int, destInputIndex: Int): Int = destInputIndex * numDest + destTaskIndex
}

/**
 * Keeps the files of the tasks in outputDir/_temporary until the vertex commits, then moves them
 * into outputDir.
 */
class RenameCommitter(vertex: WorkerVertexRuntime, output: LeafOutput, context: DAGAppContext, payload: UserPayload)
    extends OutputCommitter {
  private[this] val dir = Paths.get(LocalThreadJobs.text(payload))
  /**
   * Must run before any ResultOutput.write, which writes into _temporary.
   */
  def setupOutput(): Unit = Files.createDirectories(dir.resolve("_temporary"))
  def commitOutput(): Unit = {
    // toList finishes listing before any file moves. ATOMIC_MOVE throws if the move cannot be
    // atomic, and moved files keep their names, so part-0 lands directly in outputDir.
    Files.list(dir.resolve("_temporary")).iterator.asScala.toList.foreach { f =>
      Files.move(f, dir.resolve(f.getFileName), StandardCopyOption.ATOMIC_MOVE)
    }
    // Files.delete needs an empty directory, which the moves above leave.
    Files.delete(dir.resolve("_temporary"))
  }
  /**
   * On abort the task files stay in _temporary.
   */
  def abortOutput(): Unit = ()
}

/** Values of one input of a task, ready once every physical input has sent its ValuesEvent. */
trait Values extends RunLogicalInput { def values: List[Long] }

class SplitInput(context: RuntimeTaskContext, counters: TezCounters, spec: InputSpec, index: Int,
                 metaData: LogicalInputSourceMetaData, payload: UserPayload) extends LogicalInput with Values {
  val name: String = spec.srcVertexName
  /**
   * Volatile because handleEvents sets it and the processor's thread reads it.
   */
  @volatile var values: List[Long] = Nil
  def start(): Unit = ()
  def initialize(): List[UserCodeEvent] = Nil
  def handleEvents(events: List[UserCodeEvent]): Unit = events.foreach {
    // The input is marked ready on its first SplitEvent; a later one replaces the values.
    case SplitEvent(_, vs) => values = vs; context.runtimeTask.setLogicalInputReady(name)
    case e => throw new IllegalArgumentException(s"Unexpected event: $e")
  }
  def close(): List[UserCodeEvent] = Nil
}

class ValuesInput(context: RuntimeTaskContext, counters: TezCounters, spec: InputSpec, index: Int,
                  metaData: LogicalInputSourceMetaData, payload: UserPayload) extends LogicalInput with Values {
  val name: String = spec.srcVertexName
  /**
   * Maps destination input index to the values that arrived on it.
   */
  private[this] val received = mutable.Map.empty[Int, List[Long]]
  /**
   * Concatenates in input-index order: {1 -> [9], 0 -> [4, 16]} gives [4, 16, 9].
   */
  def values: List[Long] = synchronized { received.toList.sortBy(_._1).flatMap(_._2) }
  def start(): Unit = ()
  def initialize(): List[UserCodeEvent] = Nil
  /**
   * Locks the same monitor as values, so a read never sees the map mid-update. A repeated index
   * overwrites its entry, and readiness is signaled once distinct indices reach the physical input
   * count, and again on any later event.
   */
  def handleEvents(events: List[UserCodeEvent]): Unit = synchronized {
    events.foreach {
      case ValuesEvent(_, destInputIndex, vs) => received(destInputIndex) = vs
      case e => throw new IllegalArgumentException(s"Unexpected event: $e")
    }
    if (received.size == spec.numDestTaskPhysicalInputs) context.runtimeTask.setLogicalInputReady(name)
  }
  def close(): List[UserCodeEvent] = Nil
}

/** Sends value v to physical output (v mod the number of outputs). */
class ValuesOutput(context: RuntimeTaskContext, counters: TezCounters, spec: OutputSpec, index: Int,
                   metaData: LogicalOutputSourceMetaData, payload: UserPayload) extends LogicalOutput {
  /**
   * Set by ValuesProcessor.run before close turns it into events.
   */
  @volatile var values: List[Long] = Nil
  def initialize(): List[UserCodeEvent] = Nil
  def handleEvents(events: List[UserCodeEvent]): Unit = ()
  /**
   * Value v goes to output v % n: with n = 2, [1, 4, 9] gives [4] on output 0 and [1, 9] on output
   * 1. A negative value with a nonzero remainder matches no output.
   */
  def close(): List[UserCodeEvent] = (0 until spec.numSrcTaskPhysicalOutputs).map { p =>
    ValuesEvent(p, -1, values.filter(_ % spec.numSrcTaskPhysicalOutputs == p))
  }.toList
}

class ResultOutput(context: RuntimeTaskContext, counters: TezCounters, spec: OutputSpec, index: Int,
                   metaData: LogicalOutputSourceMetaData, payload: UserPayload) extends LogicalOutput {
  /**
   * Writes outputDir/_temporary/part-<task id>, replacing any file of that name.
   */
  def write(values: List[Long]): Unit =
    Files.write(Paths.get(LocalThreadJobs.text(payload), "_temporary", s"part-${context.taskAttemptId.taskId.id}"),
      values.mkString("\n").getBytes(StandardCharsets.UTF_8))
  def initialize(): List[UserCodeEvent] = Nil
  def handleEvents(events: List[UserCodeEvent]): Unit = ()
  def close(): List[UserCodeEvent] = Nil
}

/** Waits for all inputs, then hands compute(values of each input) to every output. */
abstract class ValuesProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload) extends Processor {
  /**
   * The payload as a string, whose meaning each subclass chooses.
   */
  protected val arg: String = LocalThreadJobs.text(payload)
  protected def compute(inputs: Map[String, List[Long]]): List[Long]

  def run(inputs: Map[String, FrameworkLogicalInput], outputs: Map[String, FrameworkLogicalOutput]): Unit = {
    // Only Values inputs are waited for and computed on, keyed by name, e.g. Sum's inputs are
    // keyed by "Square" and "Factor".
    val values = inputs.values.collect { case v: Values => v }.toList
    context.runtimeTask.waitForAllInputsReady(values, -1L)
    val result = compute(values.map(v => (v.name, v.values)).toMap)
    // Counts the size of the result, so a task returning one value adds 1.
    counters.findCounter(LocalThreadJobs.group, "VALUES_WRITTEN").increment(result.size)
    // Any output that is neither a ValuesOutput nor a ResultOutput throws a MatchError.
    outputs.values.foreach {
      case o: ValuesOutput => o.values = result
      case o: ResultOutput => o.write(result)
    }
  }

  def initialize(): Unit = ()
  def handleEvents(events: List[UserCodeEvent]): Unit = ()
  def close(): Unit = ()
  /**
   * The interrupt breaks the task thread out of its wait or its sleep.
   */
  def abort(runtimeTaskThread: Thread): Unit = runtimeTaskThread.interrupt()
  def setupThread(): Unit = ()
  def cleanThread(): Unit = ()
}

class SquareProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload)
    extends ValuesProcessor(context, counters, payload) {
  def compute(inputs: Map[String, List[Long]]): List[Long] =
    // Flattens all inputs; only the payload "square" squares, and any other payload passes values
    // unchanged.
    inputs.values.flatten.map(v => if (arg == "square") v * v else v).toList
}

class ConstProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload)
    extends ValuesProcessor(context, counters, payload) {
  /**
   * Ignores its inputs: payload "3" yields List(3).
   */
  def compute(inputs: Map[String, List[Long]]): List[Long] = List(arg.toLong)
}

/** The sum of the values of its inputs, times the product of the values of the input named in the payload. */
class SumProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload)
    extends ValuesProcessor(context, counters, payload) {
  def compute(inputs: Map[String, List[Long]]): List[Long] =
    // With arg "Factor", inputs Square [4, 16] and Factor [3] give (4 + 16) * 3 = 60. If arg names
    // no input, the product of Nil is 1, so the result is just the sum.
    List((inputs - arg).values.flatten.sum * inputs.getOrElse(arg, Nil).product)
}

class SleepProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload)
    extends ValuesProcessor(context, counters, payload) {
  /**
   * The value emitted is the sleep length; if abort interrupts the sleep, it throws
   * InterruptedException.
   */
  def compute(inputs: Map[String, List[Long]]): List[Long] = { Thread.sleep(arg.toLong); List(arg.toLong) }
}

class FailingProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload)
    extends ValuesProcessor(context, counters, payload) {
  /**
   * The payload becomes the exception message, which the test looks for in the DAG diagnostics.
   */
  def compute(inputs: Map[String, List[Long]]): List[Long] = throw new IllegalStateException(arg)
}
