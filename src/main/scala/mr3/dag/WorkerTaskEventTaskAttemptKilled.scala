package mr3.dag

/**
 * Construction throws AssertionError when killedWhileRunningInContainerWorker is true but
 * killedByTaskCommunicator is false.
 */
case class WorkerTaskEventTaskAttemptKilled(
  taskAttempt: WorkerTaskAttempt,
  hintHosts: Seq[String],
  sendTaskSchedulerEventTaskAttemptFinished: Boolean,
  killedByTaskCommunicator: Boolean,
  killedWhileRunningInContainerWorker: Boolean
) extends WorkerTaskEvent {

  // 'killedWhileRunningInContainerWorker' true and 'killedByTaskCommunicator' false is an invalid combination.
  assert(!killedWhileRunningInContainerWorker || killedByTaskCommunicator)
}
