/*
 * Supplies a container with a fixed number of daemon tasks, then polls for a completion-marker
 * file on the local file system before telling the container to finish. Each getContainerCommand
 * call hands out one run-task command until numShuffleHandlers have been sent. After that, each
 * call sleeps, checks the marker, and answers either stay-idle or kill-when-finished.
 * getContainerCommand and handleHeartbeat synchronize on the instance, sharing the sent-task
 * counter and the marker flag. Commit and restart requests throw.
 */
package mr3.worker

import java.security.PrivilegedExceptionAction

import mr3.api.common.{MR3UncheckedException, Utils}
import mr3.api.{TaskAttemptID, UserPayload}
import mr3.api.worker.{ProcessorDescriptor, TaskSpec, VertexCommonTaskSpec}
import mr3.communicator._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.security.{Credentials, UserGroupInformation}

import scala.concurrent.duration._
import scala.util.control.NonFatal

private[worker] class DaemonTaskTaskCommunicatorClient(conf: Configuration,
                                             taskCommunicatorClientUgi: UserGroupInformation,
                                             credentials: Credentials,
                                             completionMarker: Path,
                                             appIdStr: String,
                                             dagName: String,
                                             vertexName: String,
                                             userName: String,
                                             className: String,
                                             userPayload: UserPayload,
                                             numShuffleHandlers: Int) extends mr3.communicator.TaskCommunicatorClient {

  /**
   * Each getContainerCommand call made after all daemon tasks are sent blocks for this long before
   * checking the marker.
   */
  private[this] val sleepCheckCompletionMarker = 15.seconds
  /**
   * One idle reply, with empty lists and no value, is reused for every call that finds no marker.
   */
  private[this] val containerCommandStayIdle = ContainerCommandStayIdle(List.empty, List.empty, List.empty, List.empty, None)

  /**
   * Counts the run-task commands handed out so far; it also sets each task's name suffix and
   * vertex index.
   */
  private[this] var numSentDaemonTask: Int = 0
  private[this] var foundCompletionMarker: Boolean = false

  private def getContainerCommandRunTask: ContainerCommandRunTask = {
    // The name suffix is 1-based, so the first task is named vertexName_1 and the second
    // vertexName_2.
    val vertexCommonTaskSpec = VertexCommonTaskSpec(dagName, s"${vertexName}_${numSentDaemonTask+1}", 1,
      new ProcessorDescriptor(className, userPayload), List.empty)
    val taskSpec = TaskSpec(vertexCommonTaskSpec, List.empty, List.empty, None)

    val applicationId = Utils.getAppId(appIdStr)
    val dagId = mr3.common.DAGID.newInstance(applicationId, 0)
    // Vertex indices start at 100 and increase with each task sent (100, 101, ...), so every
    // daemon task gets a distinct attempt ID even though the DAG, task and attempt indices are all
    // 0.
    val vertexId = mr3.common.VertexID.newInstance(dagId, 100 + numSentDaemonTask)
    val taskId = mr3.common.TaskID.newInstance(vertexId, 0)
    val taskAttemptId = mr3.common.TaskAttemptID.newInstance(taskId, 0)

    ContainerCommandRunTask((taskSpec, null), taskAttemptId, Map.empty, credentials,
      0, true, userName)
  }

  private def getHeartbeatReply(heartbeat: Heartbeat): HeartbeatReply = {
    // Echoes the heartbeat's request, proto and event IDs and carries no events.
    HeartbeatReply(heartbeat.requestId, heartbeat.fromProtoId, heartbeat.fromEventId, false, List.empty, List.empty)
  }

  //////////////////////////// Start of TaskCommunicatorClient ///////////////////////////

  override def ugi: UserGroupInformation = taskCommunicatorClientUgi

  override def stop(): Unit = {}

  override def getContainerCommand(containerIdStr: String, requestId: Long, idleTimeout: Boolean, needMoreTask: Boolean,
                                   stopNewTaskKillWaitingTask: Boolean, sleepTaskMemoryMb: Int): ContainerCommand = {
    // This lock is shared with handleHeartbeat, and the sleep below happens while holding it, so
    // heartbeats wait out the sleep.
    synchronized {
      // With numShuffleHandlers = 2, the first two calls return run tasks and the third call
      // starts the marker checks; a value of zero or less sends no task.
      if (numSentDaemonTask < numShuffleHandlers) {
        val runTask: ContainerCommandRunTask = getContainerCommandRunTask
        ContainerWorker.LOG.warn(s"Sending ContainerCommandRunTask: ${runTask.taskSpec._1}, ${runTask.taskAttemptId}")
        numSentDaemonTask += 1
        runTask
      } else {
        val existsCompletionMarker: Boolean = sleepThenCheckExistsCompletionMarker()
        // The flag is sticky: once set, every later call returns kill, whatever the latest check
        // reports.
        if (existsCompletionMarker || foundCompletionMarker) {
          foundCompletionMarker = true
          ContainerWorker.LOG.warn(s"Requesting to terminate DaemonTask: ${className}, ${existsCompletionMarker}")
          ContainerCommandKillWhenFinished(false)
        } else {
          containerCommandStayIdle
        }
      }
    }
  }

  // an error while checking counts as finding the completion marker
  private def sleepThenCheckExistsCompletionMarker(): Boolean = {
    try {
      Thread.sleep(sleepCheckCompletionMarker.toMillis)
      // The local-file-system lookup runs as the client's user.
      taskCommunicatorClientUgi.doAs(new PrivilegedExceptionAction[Boolean] {
        override def run(): Boolean = {
          val localFs = FileSystem.getLocal(conf)
          localFs.exists(completionMarker)
        }
      })
    } catch {
      case NonFatal(e) => 
        ContainerWorker.LOG.warn(s"Error while checking the completion marker: ${completionMarker}", e)
        true
      // NonFatal does not match InterruptedException, so this separate case is needed to turn an
      // interrupted sleep into a found marker.
      case e: InterruptedException =>
        ContainerWorker.LOG.warn(s"Interrupted while checking the completion marker: ${completionMarker}", e)
        true
    }
  }

  override def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    throw new MR3UncheckedException("Not to be called from DaemonTask")
  }

  /**
   * After logging, it reports the failure as not handled by returning false.
   */
  override def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    ContainerWorker.LOG.error(s"Failed to launch DaemonTask: ${className}")
    false
  }

  override def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    synchronized {
      // Heartbeats are told to terminate only after getContainerCommand has recorded the marker.
      if (foundCompletionMarker) {
        HeartbeatReply.terminate(heartbeat)
      } else {
        getHeartbeatReply(heartbeat)
      }
    }
  }

  override def notifyReadyToRestart(containerIdStr: String): Boolean = {
    throw new MR3UncheckedException("Not to be called from DaemonTask")
  }
}
