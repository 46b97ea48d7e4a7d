/*
 * Singleton worker task event with no data, matched by its object alone.
 */
package mr3.dag

case object WorkerTaskEventKillRequest extends WorkerTaskEvent
