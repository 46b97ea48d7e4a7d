/*
 * Task events, split into daemon and worker kinds under TaskTaskAttemptEvent.
 */
package mr3.dag

trait TaskEvent extends TaskTaskAttemptEvent

trait DaemonTaskEvent extends TaskEvent

trait WorkerTaskEvent extends TaskEvent
