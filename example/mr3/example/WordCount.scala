/*
 * Runs a word count as a two-vertex DAG on an MR3 session: run builds the DAG with dag, submits
 * it, waits for it, then reads back the part files. Each Tokenizer task reads its share of the
 * files through LinesInput and counts words into WordCountsOutput, which splits them by word hash
 * and, on close, emits one WordCountsEvent per Summation task. On each Summation task,
 * WordCountsInput collects those events and marks itself ready once it has one per physical input.
 * SummationProcessor then writes the merged counts through CountsFileOutput.
 * WordCountVertexManager schedules the tasks of a vertex only after every task of its source
 * vertices has completed.
 */
package mr3.example

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}

import mr3.DAGAPI
import mr3.api.{EventToLogicalInput, UserCodeEvent, UserPayload, WorkerVertexRuntime, DAGAppContext}
import mr3.api.client.{DAGStatus, MR3SessionClient}
import mr3.api.common.{LogicalInputSourceMetaData, LogicalOutputSourceMetaData, MR3Conf, MR3ConfBuilder}
import mr3.api.dag.{TaskWithLocationHint, VertexManager, VertexManagerEventOnVertexReady, VertexManagerEventSourceTaskCompleted, VertexManagerPluginDescriptor, WorkerVertexManagerEvent}
import mr3.api.worker._
import org.apache.tez.common.counters.TezCounters

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Counts the words in the text files named on the command line with a DAG of two vertices:
 * Tokenizer (a task per share of the files) sends partial counts over a scatter-gather edge to
 * Summation, whose tasks add them up and write their words to part files. The master mode is
 * mr3.master.mode (local-thread unless set as a system property).
 */
object WordCount {
  /**
   * Serves as both the container group name of the DAG and the counter group of WORDS_READ and
   * DISTINCT_WORDS.
   */
  val group = "WordCount"

  def main(args: Array[String]): Unit = {
    require(args.nonEmpty, "Usage: WordCount <text file>...")
    // Relative file names are resolved against the client's working directory before they enter
    // the Tokenizer payload, and the part files go to a new temporary directory.
    val (status, counts) = run(args.map(new File(_).getAbsolutePath).toList, Files.createTempDirectory("wordcount"))
    println(s"DAG ${status.state}")
    status.counters.foreach { counters =>
      // Prints one line per counter, in the form group.counter = value.
      counters.asScala.foreach { g => g.asScala.foreach { c => println(s"  ${g.getDisplayName}.${c.getDisplayName} = ${c.getValue}") } }
    }
    status.diagnostics.foreach(println)
    counts.foreach { case (word, count) => println(s"$word\t$count") }
  }

  /**
   * Both vertices get numTasks tasks. The result pairs the final DAG status with every word and
   * count from the part files.
   */
  def run(files: List[String], outputDir: Path, numTasks: Int = 2): (DAGStatus, Seq[(String, Long)]) = {
    val mr3Conf = new MR3ConfBuilder(true)
      .setIfAbsent(MR3Conf.MR3_MASTER_MODE, "local-thread")
      .setIfAbsent(MR3Conf.MR3_AM_WORKER_MODE, "local")
      .set(MR3Conf.MR3_AM_SESSION_MODE, "true")
      .build
    val client = MR3SessionClient("WordCount", mr3Conf, None, Map.empty, None, Map.empty)
    client.start()
    try {
      val dagClient = client.submitDag(Map.empty, None, dag(files, outputDir.toString, numTasks))
      // waitForCompletion yields an Option, and get throws if it holds no status.
      val status = dagClient.waitForCompletion().get
      dagClient.close()
      // Each line must split on a tab into exactly two fields, or the pattern throws MatchError. A
      // word lands in only one partition, so the parts share no words, and sorting across files
      // yields one entry per word.
      val counts = outputDir.toFile.listFiles.toSeq.filter(_.getName.startsWith("part-")).flatMap { file =>
        Files.readAllLines(file.toPath).asScala.map { line => val Array(w, c) = line.split("\t"); (w, c.toLong) }
      }.sortBy(_._1)
      (status, counts)
    } finally {
      // Runs even when submission or waiting throws, so the session's DAGAppMaster is shut down
      // and the client closed in every case.
      client.shutdownAppMasterToTerminateApplication()
      client.close()
    }
  }

  def payload(s: String): UserPayload = new UserPayload(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)), 0)

  /**
   * Copies from the buffer's current position to its limit with a relative get, which advances the
   * position of the buffer that getPayload returns.
   */
  def text(payload: UserPayload): String = {
    val buffer = payload.getPayload
    val bytes = new Array[Byte](buffer.remaining)
    buffer.get(bytes)
    new String(bytes, StandardCharsets.UTF_8)
  }

  /**
   * The input and output names fixed here are the keys the processors look up: "Lines" for the
   * root input, "Counts" for the leaf output, and the opposite vertex's name for each end of the
   * edge. The edge id must match both addOutEdgeIds and addInEdgeIds.
   */
  def dag(files: List[String], outputDir: String, numTasks: Int): DAGAPI.DAGProto = {
    val resource = DAGAPI.ResourceProto.newBuilder.setMemoryMb(256).setVirtualCores(1)
    // Both vertices share this manager. Tokenizer has no in-edges, so it counts 0 source tasks and
    // is scheduled as soon as it is ready.
    val vertexManager = new VertexManagerPluginDescriptor(classOf[WordCountVertexManager].getName, payload("")).encode
    val tokenizer = DAGAPI.VertexProto.newBuilder
      .setName("Tokenizer")
      .setProcessor(new ProcessorDescriptor(classOf[TokenizerProcessor].getName, payload("")).encode)
      .setVertexManagerPlugin(vertexManager)
      .setResource(resource).setNumTasks(numTasks).setPriority(0).setContainerGroupName(group)
      .addRootInputs(DAGAPI.RootInputProto.newBuilder.setName("Lines")
        .setLogicalInput(new LogicalInputDescriptor(classOf[LinesInput].getName, payload(files.mkString("\n"))).encode))
      .addOutEdgeIds("Tokenizer-Summation")
    val summation = DAGAPI.VertexProto.newBuilder
      .setName("Summation")
      .setProcessor(new ProcessorDescriptor(classOf[SummationProcessor].getName, payload("")).encode)
      .setVertexManagerPlugin(vertexManager)
      .setResource(resource).setNumTasks(numTasks).setPriority(1).setContainerGroupName(group)
      .addInEdgeIds("Tokenizer-Summation")
      .addLeafOutputs(DAGAPI.LeafOutputProto.newBuilder.setName("Counts")
        .setLogicalOutput(new LogicalOutputDescriptor(classOf[CountsFileOutput].getName, payload(outputDir)).encode))
    val edge = DAGAPI.EdgeProto.newBuilder
      .setId("Tokenizer-Summation").setInputVertexName("Tokenizer").setOutputVertexName("Summation")
      .setDataMovementType(DAGAPI.EdgeDataMovementTypeProto.SCATTER_GATHER)
      .setSrcLogicalOutput(new LogicalOutputDescriptor(classOf[WordCountsOutput].getName, payload("")).encode)
      .setDestLogicalInput(new LogicalInputDescriptor(classOf[WordCountsInput].getName, payload("")).encode)
    val containerGroup = DAGAPI.ContainerGroupProto.newBuilder
      .setName(group).setResource(DAGAPI.ResourceProto.newBuilder.setMemoryMb(1024).setVirtualCores(2))
    DAGAPI.DAGProto.newBuilder.setName("WordCount")
      .addVertices(tokenizer).addVertices(summation).addEdges(edge).addContainerGroups(containerGroup)
      .build
  }
}

/**
 * The counts of the words of one partition from one Tokenizer task.
 */
case class WordCountsEvent(srcOutputIndex: Int, destInputIndex: Int, counts: Map[String, Long]) extends EventToLogicalInput {
  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput =
    copy(srcOutputIndex = srcOutputIndex, destInputIndex = destInputIndex)
}

/**
 * Schedules all tasks of its vertex once every task of the source vertices has completed.
 */
class WordCountVertexManager(protected val vertex: WorkerVertexRuntime, context: DAGAppContext, payload: UserPayload)
    extends VertexManager[WorkerVertexManagerEvent] {
  /**
   * completedSourceTasks keys on (source vertex, task index), so a completion reported twice is
   * counted once.
   */
  val name = s"WordCountVertexManager[${vertex.seedName}]"
  private[this] var ready = false
  private[this] var scheduled = false
  private[this] val completedSourceTasks = mutable.Set.empty[(String, Int)]

  def initialize(): Unit = ()
  def startHandler(): Unit = ()
  def stopHandler(): Unit = ()
  def flushEvents(): Unit = ()

  def handle(event: WorkerVertexManagerEvent): Unit = synchronized {
    runUserCode {
      event match {
        case VertexManagerEventOnVertexReady(completed) =>
          ready = true
          // Source tasks that finished before the vertex became ready arrive in this event, not as
          // separate completions.
          completed.foreach { case (src, ids) => ids.foreach { id => completedSourceTasks += ((src, id.taskId.id)) } }
        case VertexManagerEventSourceTaskCompleted(src, id) =>
          completedSourceTasks += ((src, id.taskId.id))
        case _ =>
      }
      // With 2 Tokenizer tasks, Summation waits for 2 distinct completions.
      val numSourceTasks = vertex.getInputVertexEdgeProperties.keys.toList.map(context.getVertexNumTasks).sum
      // The scheduled flag ensures all tasks are scheduled only once, even if events keep arriving
      // after the count is reached.
      if (ready && !scheduled && completedSourceTasks.size == numSourceTasks) {
        scheduled = true
        vertex.scheduleTasksWithLocationHints((0 until vertex.getNumTasks).map(TaskWithLocationHint(_, None)).toList)
      }
    }
  }
}

/**
 * The lines of the files of one Tokenizer task: file i goes to task (i mod number of tasks).
 */
class LinesInput(context: RuntimeTaskContext, counters: TezCounters, spec: InputSpec, index: Int,
                 metaData: LogicalInputSourceMetaData, payload: UserPayload) extends LogicalInput {
  /**
   * File i goes to task i mod numTasks. With files a, b, c and 2 tasks, task 0 reads a and c and
   * task 1 reads b. Each file is read whole when the iterator reaches it.
   */
  def lines: Iterator[String] = {
    val taskIndex = context.taskAttemptId.taskId.id
    val numTasks = context.taskSpec.vertexCommonTaskSpec.numTasks
    val files = WordCount.text(payload).split("\n").toList.zipWithIndex.filter(_._2 % numTasks == taskIndex).map(_._1)
    files.iterator.flatMap { f => Files.readAllLines(Paths.get(f)).asScala }
  }

  def start(): Unit = ()
  def initialize(): List[UserCodeEvent] = Nil
  /**
   * Throws if any event arrives.
   */
  def handleEvents(events: List[UserCodeEvent]): Unit = require(events.isEmpty, s"LinesInput gets no events: $events")
  def close(): List[UserCodeEvent] = Nil
}

/**
 * Splits the lines into words and counts them, partitioned by word over the Summation tasks.
 */
class TokenizerProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload) extends Processor {
  def initialize(): Unit = ()

  def run(inputs: Map[String, FrameworkLogicalInput], outputs: Map[String, FrameworkLogicalOutput]): Unit = {
    // The casts throw ClassCastException if the descriptors in dag name other classes.
    val output = outputs("Summation").asInstanceOf[WordCountsOutput]
    // Words are runs of letters, digits and apostrophes, lowercased. "Don't stop—now!" gives
    // don't, stop and now. A leading separator yields an empty token, which the nonEmpty filter
    // drops.
    for (line <- inputs("Lines").asInstanceOf[LinesInput].lines; word <- line.toLowerCase.split("[^\\p{L}\\p{N}']+") if word.nonEmpty) {
      output.add(word)
      counters.findCounter(WordCount.group, "WORDS_READ").increment(1)
    }
  }

  def handleEvents(events: List[UserCodeEvent]): Unit = ()
  def close(): Unit = ()
  def abort(runtimeTaskThread: Thread): Unit = runtimeTaskThread.interrupt()
  def setupThread(): Unit = ()
  def cleanThread(): Unit = ()
}

/**
 * Sends one WordCountsEvent for each Summation task when it closes.
 */
class WordCountsOutput(context: RuntimeTaskContext, counters: TezCounters, spec: OutputSpec, index: Int,
                       metaData: LogicalOutputSourceMetaData, payload: UserPayload) extends LogicalOutput {
  /**
   * One map per physical output, that is, per Summation task.
   */
  private[this] val partitions = Array.fill(spec.numSrcTaskPhysicalOutputs)(mutable.Map.empty[String, Long])

  def add(word: String): Unit = {
    // Masking off the sign bit keeps the index non-negative. A hash of -7 becomes 2147483641,
    // which goes to partition 1 of 2. Every Tokenizer task picks the same partition for a given
    // word.
    val partition = partitions((word.hashCode & Int.MaxValue) % partitions.length)
    partition(word) = partition.getOrElse(word, 0L) + 1
  }

  def initialize(): List[UserCodeEvent] = Nil
  def handleEvents(events: List[UserCodeEvent]): Unit = ()
  def close(): List[UserCodeEvent] =
    // An event is sent even for an empty partition, so each Summation task receives exactly one
    // event from every Tokenizer task.
    partitions.zipWithIndex.map { case (counts, p) => WordCountsEvent(p, -1, counts.toMap) }.toList
}

/**
 * Collects the WordCountsEvents from all Tokenizer tasks, then tells the task it is ready.
 */
class WordCountsInput(context: RuntimeTaskContext, counters: TezCounters, spec: InputSpec, index: Int,
                      metaData: LogicalInputSourceMetaData, payload: UserPayload) extends LogicalInput with RunLogicalInput {
  val name: String = spec.srcVertexName
  /**
   * Keyed by destInputIndex, so a repeated event for the same index replaces the earlier map
   * instead of being counted twice.
   */
  private[this] val received = mutable.Map.empty[Int, Map[String, Long]]

  def counts: Map[String, Long] = synchronized {
    // Recomputed on each call. {a→2, b→1} and {a→3} merge to {a→5, b→1}.
    received.values.flatten.groupBy(_._1).map { case (w, cs) => (w, cs.map(_._2).sum) }
  }

  def start(): Unit = ()
  def initialize(): List[UserCodeEvent] = Nil

  def handleEvents(events: List[UserCodeEvent]): Unit = synchronized {
    events.foreach {
      case WordCountsEvent(_, destInputIndex, counts) => received(destInputIndex) = counts
      case e => throw new IllegalArgumentException(s"Unexpected event: $e")
    }
    // Readiness requires distinct indices, one per physical input, before SummationProcessor may
    // read counts.
    if (received.size == spec.numDestTaskPhysicalInputs) {
      context.runtimeTask.setLogicalInputReady(name)
    }
  }

  def close(): List[UserCodeEvent] = Nil
}

/**
 * Adds up the counts of its words and writes them.
 */
class SummationProcessor(context: RuntimeTaskContext, counters: TezCounters, payload: UserPayload) extends Processor {
  def initialize(): Unit = ()

  def run(inputs: Map[String, FrameworkLogicalInput], outputs: Map[String, FrameworkLogicalOutput]): Unit = {
    val input = inputs("Tokenizer").asInstanceOf[WordCountsInput]
    // Blocks until WordCountsInput has called setLogicalInputReady.
    context.runtimeTask.waitForAllInputsReady(List(input), -1L)
    outputs("Counts").asInstanceOf[CountsFileOutput].write(input.counts)
    // Adds the number of distinct words in this task's partition.
    counters.findCounter(WordCount.group, "DISTINCT_WORDS").increment(input.counts.size)
  }

  def handleEvents(events: List[UserCodeEvent]): Unit = ()
  def close(): Unit = ()
  def abort(runtimeTaskThread: Thread): Unit = runtimeTaskThread.interrupt()
  def setupThread(): Unit = ()
  def cleanThread(): Unit = ()
}

/**
 * Writes the counts of one Summation task to part-<task index> in the directory of its payload.
 */
class CountsFileOutput(context: RuntimeTaskContext, counters: TezCounters, spec: OutputSpec, index: Int,
                       metaData: LogicalOutputSourceMetaData, payload: UserPayload) extends LogicalOutput {
  def write(counts: Map[String, Long]): Unit = {
    // The file is named after the task index, so each Summation task writes its own part file in
    // the payload's directory.
    val file = Paths.get(WordCount.text(payload), s"part-${context.taskAttemptId.taskId.id}")
    // Lines are ordered by word. Files.write creates the file or truncates an existing one.
    Files.write(file, counts.toSeq.sorted.map { case (w, c) => s"$w\t$c" }.asJava, StandardCharsets.UTF_8)
  }

  def initialize(): List[UserCodeEvent] = Nil
  def handleEvents(events: List[UserCodeEvent]): Unit = ()
  def close(): List[UserCodeEvent] = Nil
}
