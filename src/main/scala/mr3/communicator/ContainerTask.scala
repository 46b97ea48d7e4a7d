package mr3.communicator

import mr3.MR3Runtime
import mr3.api.common.ToProcessorMetaData
import mr3.common.Message
import mr3.container.ContainerID
import mr3.dag.{DaemonTaskAttempt, TaskAttempt}

/**
 * A TaskAttempt registered to the ContainerState of the container containerId, with the local
 * resources that the container has not localized yet.
 *
 * It remembers the last heartbeat answered, so that a heartbeat resent by TaskReporter (because its
 * reply was lost) receives the same reply and its messages are not dispatched twice.
 */
private[mr3] class ContainerTask(val taskAttempt: TaskAttempt,
                                 val newLocalResources: Map[String, LocalResourceMetaData],
                                 val containerId: ContainerID) {

  // guarded by this
  private[this] var lastRequestId: Long = Heartbeat.initialHeartbeatRequestId
  private[this] var lastHeartbeatReply: Option[HeartbeatReply] = None

  /**
   * Returns (reply, sendEvents, resendReply):
   *   - a new heartbeat (requestId == lastRequestId + 1) is answered with the next messages of the
   *     Task, and its messages should be dispatched (sendEvents == true);
   *   - a resent heartbeat (requestId == lastRequestId) is answered with the previous reply
   *     (resendReply == true), and its messages have already been dispatched;
   *   - any other heartbeat is out of sync, and the reply asks the TaskAttempt to terminate.
   */
  def getHeartbeatReply(heartbeat: Heartbeat): (HeartbeatReply, Boolean, Boolean) = synchronized {
    val requestId = heartbeat.requestId
    if (requestId == lastRequestId + 1) {
      val (routeMessages, nextFromProtoId, eventMessages, nextFromEventId) =
        taskAttempt.task.getMessages(heartbeat.fromProtoId, heartbeat.fromEventId, heartbeat.maxEventsToGet)
      val stopRequest = taskAttempt match {
        case daemonTaskAttempt: DaemonTaskAttempt if daemonTaskAttempt.getClearStopRequested() =>
          List(Message(MR3Runtime.env.daemonTaskAttemptStopRequestEvent, ToProcessorMetaData))
        case _ => Nil
      }
      val reply = HeartbeatReply(requestId, nextFromProtoId, nextFromEventId, false,
        routeMessages.toList, eventMessages.toList ++ stopRequest)
      lastRequestId = requestId
      lastHeartbeatReply = Some(reply)
      (reply, true, false)
    } else if (requestId == lastRequestId && lastHeartbeatReply.isDefined) {
      TaskCommunicator.LOG.warn(s"Resending HeartbeatReply: ${taskAttempt.taskAttemptId} $requestId")
      (lastHeartbeatReply.get, false, true)
    } else {
      TaskCommunicator.LOG.error(s"Heartbeat out of sync: ${taskAttempt.taskAttemptId} " +
        s"requestId = $requestId, lastRequestId = $lastRequestId")
      (HeartbeatReply.terminate(heartbeat), false, false)
    }
  }
}
