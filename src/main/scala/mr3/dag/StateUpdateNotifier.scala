/*
 * Routes one DAG's vertex and task state-update events to registered listeners, and replays each
 * vertex's earlier events to listeners that register late. Registration requests and live updates
 * both pass through handle(), which works under one of two locks: vertexLock guards the vertex
 * listener map and vertex event history, and taskLock guards the task listener map and the task
 * attempt history. Histories grow by prepending and are never trimmed, so replay reverses them to
 * restore arrival order. Listener callbacks run while the matching lock is held.
 */
package mr3.dag

import org.slf4j.LoggerFactory
import scala.concurrent.ExecutionContextExecutorService

import mr3.api.common.{EventHandler, Logger}
import mr3.api.{TaskAttemptID, VertexID}
import mr3.api.dag._

import scala.collection.mutable

private[dag] object StateUpdateNotifier {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[StateUpdateNotifier].getSimpleName))
}

private[dag] abstract class StateUpdateNotifier(dag: DAG) extends EventHandler[StateUpdateEvent] {
  val name = s"DAG${dag.dagId.id}-StateUpdateNotifier"

  /**
   * Defaults to the DAG's own execution context; subclasses may override it.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService = dag.executionContext

  /**
   * Keyed by (vertex, update kind), so a listener registered for several kinds appears under each
   * key; the empty-set default makes lookups of unknown keys yield no listeners instead of
   * throwing.
   */
  private[this] val vertexListenersMap: mutable.Map[(VertexID, VertexStateUpdate), Set[VertexStateUpdateListener]] =
    mutable.Map.empty[(VertexID, VertexStateUpdate), Set[VertexStateUpdateListener]].withDefaultValue(Set.empty)
  
  private[this] val taskListenersMap: mutable.Map[VertexID, Set[TaskStateUpdateListener]] =
    mutable.Map.empty[VertexID, Set[TaskStateUpdateListener]].withDefaultValue(Set.empty)
  
  /**
   * Newest event first, because each record is prepended.
   */
  private[this] val prevVertexStateUpdateEventsMap: mutable.Map[VertexID, List[VertexStateUpdateEvent]] =
    mutable.Map.empty[VertexID, List[VertexStateUpdateEvent]].withDefaultValue(Nil)

  /**
   * Attempt IDs from every task update event per vertex, newest first.
   */
  private[this] val prevTaskStateUpdateEventsMap: mutable.Map[VertexID, List[TaskAttemptID]] =
    mutable.Map.empty[VertexID, List[TaskAttemptID]].withDefaultValue(Nil)

  /**
   * Two locks, so vertex traffic and task traffic never wait on each other.
   */
  private[this] val vertexLock = new Object
  private[this] val taskLock = new Object

  //////////////////////////////////////////////////////////////////////
  // private methods
  //
  // called from handle() while holding vertexLock or taskLock

  private def registerVertexUpdateListener(vertexId: VertexID, updates: Set[VertexStateUpdate], listener: VertexStateUpdateListener): Unit = {
    updates.foreach { update =>
      val currentListeners = vertexListenersMap((vertexId, update))
      // Registering the same listener twice for the same vertex and update kind trips this
      // assertion when assertions are enabled.
      assert(!currentListeners.contains(listener))
      vertexListenersMap.update((vertexId, update), currentListeners + listener)
    }
  }
  
  private def registerTaskUpdateListener(vertexId: VertexID, listener: TaskStateUpdateListener): Unit = {
    val currentListeners = taskListenersMap(vertexId)
    assert(!currentListeners.contains(listener))
    taskListenersMap.update(vertexId, currentListeners + listener)
  }
  
  //////////////////////////////////////////////////////////////////////
  // public methods

  def registerForTaskStateUpdates(vertexId: VertexID, listener: TaskStateUpdateListener): Unit = {
    handle(StateUpdateEventNewTaskListener(vertexId, listener))
  }

  def unregisterForVertexStateUpdates(vertexId: VertexID, listener: VertexStateUpdateListener): Unit = vertexLock.synchronized {
    // Only keys whose vertex matches lose the listener; the retain step then drops keys left with
    // no listeners.
    vertexListenersMap.transform {
      case (key, listeners) =>
        key match {
          case (vID, _) if vID == vertexId =>
            if (listeners contains listener) listeners - listener else listeners
          case _ =>
            listeners
        }
    }
    vertexListenersMap retain { case (_, listeners) => listeners.nonEmpty }
  }

  /**
   * Removes the listener from every vertex at once.
   */
  def unregisterAllVertexesForTaskStateUpdates(listener: TaskStateUpdateListener): Unit = taskLock.synchronized {
    taskListenersMap.transform {
      case (v, listeners) =>
        if (listeners contains listener) listeners - listener else listeners
    }
    taskListenersMap retain { case (_, listeners) => listeners.nonEmpty }
  }

  def unregisterVertexesForTaskStateUpdates(vertexNames: Set[String], listener: TaskStateUpdateListener): Unit = {
    // Names are resolved before the lock is taken, so the lookup does not hold taskLock.
    val vertexIDs = vertexNames map { vertexName => dag.getVertex(vertexName).vertexId }
    taskLock.synchronized {
      taskListenersMap.transform {
        case (vID, listeners) =>
          if ((vertexIDs contains vID) && (listeners contains listener)) listeners - listener else listeners
      }
      taskListenersMap retain { case (_, listeners) => listeners.nonEmpty }
    }
  }

  def registerForVertexStateUpdates(vertexName: String, updates: Set[VertexStateUpdate], listener: VertexStateUpdateListener): Unit = {
    handle(StateUpdateEventNewVertexListener(vertexName, updates, listener))
  }

  //////////////////////////////////////////////////////////////////////
  // implements EventHandler[StateUpdateEvent]

  override def handle(event: StateUpdateEvent): Unit = {
    event match {

      // Registration and replay share one lock hold, so an event arriving concurrently is either
      // replayed or delivered live, never both or neither. Example: events A then B stored as B ::
      // A :: Nil replay as A, B, keeping only those whose update is in the requested set.
      case StateUpdateEventNewVertexListener(vertexName, updates, listener) => {
        val vertexID = dag.getVertex(vertexName).vertexId
        // since we are going to send all previous events for vertexID,
        // should synchronize the following block
        vertexLock.synchronized {
          registerVertexUpdateListener(vertexID, updates, listener) // add to vertexListenersMap
          // scan events in the chronological order
          prevVertexStateUpdateEventsMap(vertexID).reverse
            .filter(prevEvent => updates contains prevEvent.update)
            .foreach(prevEvent => listener.onVertexStateUpdated(prevEvent))
        }
      }

      // Same pattern as vertex listeners, but every stored attempt is replayed without filtering.
      case StateUpdateEventNewTaskListener(vertexID, listener) => {
        // since we are going to send all previous events for vertexID,
        // should synchronize the following block
        taskLock.synchronized {
          registerTaskUpdateListener(vertexID, listener) // add to taskListenersMap
          // scan events in the chronological order
          prevTaskStateUpdateEventsMap(vertexID).reverse.foreach { prevEvent =>
            listener.onTaskStateSuccess(prevEvent)
          }
        }
      }

      case event: VertexStateUpdateEvent => {
        val vertexID = dag.getVertex(event.vertexName).vertexId
        vertexLock.synchronized {
          // The event is stored before listeners run, so a listener registering afterwards still
          // receives it through replay.
          prevVertexStateUpdateEventsMap.update(vertexID, event :: prevVertexStateUpdateEventsMap(vertexID))
          // do not remove entries from prevVertexStateUpdateEventsMap
          for (listener <- vertexListenersMap((vertexID, event.update))) {
            listener.onVertexStateUpdated(event)
            // we do not call unregisterForVertexStateUpdates(), but the caller can
          }
        }
      }

      case taskEvent: TaskStateUpdateEvent => {
        val taskAttemptId = taskEvent.taskAttemptId
        // The vertex comes from the attempt's task ID, so no name lookup is needed here.
        val vertexID = taskAttemptId.taskId.vertexId
        taskLock.synchronized {
          prevTaskStateUpdateEventsMap.update(vertexID, taskAttemptId :: prevTaskStateUpdateEventsMap(vertexID))
          // do not remove entries from prevTaskStateUpdateEventsMap
          for (listener <- taskListenersMap(vertexID)) {
            listener.onTaskStateSuccess(taskAttemptId)
          }
        }
      }
      
    }
  }
}

// notified of each successful task attempt in a vertex
private[dag] trait TaskStateUpdateListener {
  /**
   * Receives only the attempt ID, not the event itself.
   */
  def onTaskStateSuccess(event: TaskAttemptID): Unit
}
