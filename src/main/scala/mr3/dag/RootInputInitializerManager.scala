/*
 * Runs the initializers for a vertex's root inputs. It creates one InputInitializerRunner per root
 * input that has an initializer descriptor, then starts all of them on the application execution
 * context. Incoming initializer events go to the runner named by each event's destination input,
 * and acknowledgements report when every runner is complete. Registration requests made before the
 * runner map exists are buffered and replayed at the end of construction.
 */
package mr3.dag

import mr3.AppContext
import mr3.api.RootInputInitializerManagerRuntime
import mr3.api.TaskAttemptID
import mr3.api.dag.VertexStateUpdate

import scala.collection.mutable
import scala.util.Try
import mr3.api.EventFromInputInitializerToVertexManager
import mr3.api.EventToInputInitializer
import mr3.api.common.RuntimeTaskSourceMetaData
import mr3.common.Message

import scala.concurrent.{Future, ExecutionContextExecutorService}

private[dag] class RootInputInitializerManager(vertex: WorkerVertex, appContext: AppContext) extends RootInputInitializerManagerRuntime {

  /**
   * Stays false while the runner map is being built, so registrations arriving then are queued
   * instead of looking up a map that is not assigned yet.
   */
  private[this] var inputInitializerCreated: Boolean = false

  private[this] val requestsForVertexStateUpdates: mutable.ListBuffer[(String, String, Set[VertexStateUpdate])]
    = mutable.ListBuffer.empty[(String, String, Set[VertexStateUpdate])]

  // from root input name to InputInitializerRunner
  private[this] val inputInitializerRunners: Map[String, InputInitializerRunner] = {
    assert(vertex.rootInputDescriptors.values.exists(_.initializerDescriptor.isDefined))
    val dagAppContext = vertex.dag.dagAppContext
    // Root inputs without an initializer descriptor get no runner, so the map's keys are only the
    // inputs that need initialization.
    vertex.rootInputDescriptors.values.filter(_.initializerDescriptor.isDefined).map { rootInput =>
      (rootInput.name, new InputInitializerRunner(vertex, rootInput, dagAppContext, this))
    }.toMap
  }

  // constructor start

  assert(inputInitializerRunners.nonEmpty)

  inputInitializerCreated = true

  // resend register requests collected while the runners were being created
  requestsForVertexStateUpdates.toList.foreach { case (inputName, vertexName, updates) =>
    registerForVertexStateUpdates(inputName, vertexName, updates)
  }
  // Once replayed, the buffer is emptied; later registrations see the flag set and go straight to
  // the notifier.
  requestsForVertexStateUpdates.clear()

  private[this] var inputInitializers: List[Future[Try[List[EventFromInputInitializerToVertexManager]]]] = _

  private[this] var stopped = false

  // constructor end

  def runInputInitializers(): Unit = {
    // Each call produces one future per runner; the field stays unset until this method runs.
    inputInitializers = inputInitializerRunners.values.toList.map { case runner =>
      runner.runInputInitializer(amExecutionContext)
    }
    assert(inputInitializers.nonEmpty, vertex.vertexId)
  }

  private def amExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  def handleInputInitializerMessages(srcTaskAttemptId: TaskAttemptID,
                                     msgs: List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]]): Unit = {
    assert(msgs.nonEmpty, vertex.vertexId)
    assert(msgs.forall(msg => msg.event.destVertexName == vertex.seedName), vertex.vertexId)
    assert(!stopped, vertex.vertexId)

    // Grouping by destination input gives each runner its messages in one call. For example,
    // messages for inputs a, b, a give runner a two messages and runner b one.
    msgs.groupBy(msg => msg.event.destInputName).foreach { case (inputName, newMsgs) =>
      assert(inputInitializerRunners.isDefinedAt(inputName))
      inputInitializerRunners(inputName).handleInputInitializerMessages(srcTaskAttemptId, newMsgs)
    }
  }

  /**
   * The caller may only acknowledge an input whose runner is already complete. With two runners,
   * the first acknowledgement returns false unless the other has also finished.
   */
  def acknowledgeRootInputInitialized(inputName: String): Boolean = {
    assert(!stopped, vertex.vertexId)
    assert(inputInitializerRunners(inputName).isComplete.get, vertex.vertexId)

    // return True if all root inputs have been initialized
    inputInitializerRunners.values.forall(_.isComplete.get())
  }

  def shutdown(): Unit = {
    assert(!stopped, vertex.vertexId)
    // nothing to do because there is no long-running thread
    stopped = true
  }

  //
  // implementation of RootInputInitializerManagerRuntime
  //

  // If this manager has not created its InputInitializerRunners yet, just remember requests and return immediately
  override def registerForVertexStateUpdates(inputName: String,
                                             vertexName: String,
                                             updates: Set[VertexStateUpdate]): Unit = {
    if (!inputInitializerCreated) {
      requestsForVertexStateUpdates += ((inputName, vertexName, updates))
    } else {
      // After construction, a registration must name an input that has a runner and is still
      // incomplete.
      assert(inputInitializerRunners.isDefinedAt(inputName), s"${vertex.vertexId} $inputName")
      assert(!inputInitializerRunners(inputName).isComplete.get(), s"${vertex.vertexId} $inputName")

      InputInitializerRunner.LOG.info("registerForVertexStateUpdates(): " + vertex + "/" + inputName + ", " +
        vertexName + "/" + updates)

      // the runner of the input listens for state updates of vertex vertexName
      vertex.dag.stateUpdateNotifier.registerForVertexStateUpdates(
        vertexName, updates, inputInitializerRunners(inputName))
    }
  }
}
