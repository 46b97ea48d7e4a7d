/*
 * Field-less singleton worker task event, so every use shares one instance.
 */
package mr3.dag

case object WorkerTaskEventConcurrentRunRequest extends WorkerTaskEvent
