/*
 * Defines the events a vertex manager receives, grouped under a sealed root into worker events and
 * daemon events. The user-code event extends both groups, so a match on either kind can handle it.
 */
package mr3.api.dag

import mr3.api._
import mr3.api.worker.LogicalInputDescriptor

/**
 * Being sealed, its direct subtypes must all be in this file, but the unsealed worker trait can
 * still be extended elsewhere.
 */
sealed trait VertexManagerEvent

// Worker VertexManagerEvents
trait WorkerVertexManagerEvent extends VertexManagerEvent

case class VertexManagerEventOnVertexReady(
  completedSourceTasksMap: Map[String, List[TaskAttemptID]]) extends WorkerVertexManagerEvent

case class VertexManagerEventSourceTaskCompleted(srcVertexName: String, taskAttemptId: TaskAttemptID) extends WorkerVertexManagerEvent

/**
 * Carries the events for one initialized root input together with that input's name and
 * descriptor.
 */
case class VertexManagerEventRootInputInitialized(
  inputName: String, 
  inputDescriptor: LogicalInputDescriptor, 
  events: List[EventFromInputInitializerToVertexManager]) extends WorkerVertexManagerEvent

// Daemon VertexManagerEvents
sealed trait DaemonVertexManagerEvent extends VertexManagerEvent

case class VertexManagerEventUserCodeEventReceived(
  vmUserCodeEvents: Iterable[EventToVertexManager],
  srcTaskAttemptId: Option[(String, TaskAttemptID)]) 
  extends WorkerVertexManagerEvent with DaemonVertexManagerEvent
  // srcTaskAttemptId contains information on the task that sent user events (may be None)
