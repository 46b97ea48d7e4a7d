/*
 * Fetches ContainerCommands for one container worker by polling a TaskCommunicatorClient until a
 * command needs action. An empty ContainerCommandStayIdle makes it wait on waitCond for
 * waitDuration and poll again. reconfigure, called from another thread, updates needMoreTask,
 * idleness and sleepTaskMemoryMb under waitCond. It can also wake the waiting poller early. Time
 * spent idle is summed so that an idle timeout is reported once per idle period, and kill or
 * cancel flags short-circuit polling and set killWhenFinished.
 */
package mr3.worker

import java.util.concurrent.atomic.AtomicBoolean

import mr3.api.TaskAttemptID
import mr3.api.common.{Logger, MR3Conf, MR3Exception}
import mr3.communicator._
import org.slf4j.LoggerFactory

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.language.postfixOps

private[worker] object ContainerReporter {
  val LOG = Logger(LoggerFactory.getLogger(classOf[ContainerReporter].getSimpleName))
}

private[worker] class ContainerWorkerDetachedException(containerIdStr: String) extends MR3Exception(s"Not registered to TaskCommunicator: $containerIdStr")

private[worker] class ContainerReporter(taskCommunicatorClient: TaskCommunicatorClient,
                                        containerIdStr: String,
                                        containerCancelRequested: AtomicBoolean,
                                        killWhenFinished: AtomicBoolean,
                                        mr3Conf: MR3Conf,
                                        containerKillRequested: AtomicBoolean) {

  import ContainerReporter.LOG

  private[this] val getCommandInterval: Duration = mr3Conf.getContainerGetCommandInterval millis
  private[this] val busyWaitInterval: Duration = mr3Conf.getContainerBusyWaitInterval millis
  /**
   * A negative configured timeout is clamped to 0 before conversion, since postfix millis binds
   * after max.
   */
  private[this] val containerIdleTimeout: Duration = mr3Conf.getContainerIdleTimeout max 0L millis

  /**
   * Incremented before each call to the communicator, so the first request carries 1.
   */
  private[this] var requestId = 0L   // only accessed by ContainerReporter

  val waitCond = new Object()
  private[this] var needMoreTask: Boolean = _
  private[this] var isContainerWorkerIdle: Boolean = _
  private[this] var cumulativeIdleTime: Duration = 0.millis
  private[this] var sentIdleTimeout: Boolean = _
  private[this] var waitDuration: Duration = 0.millis
  private[this] var sleepTaskMemoryMb: Int = 0
  // Fields start false, so this sets needMoreTask and isContainerWorkerIdle to true and
  // waitDuration to busyWaitInterval.
  waitCond synchronized { reconfigure(true, true, 0) }

  @throws[InterruptedException]
  @throws[MR3Exception]
  def getContainerCommand(): ContainerCommand = {
    LOG.debug("Fetching ContainerCommand")
    val containerCommand = getContainerCommandFromTaskCommunicator()
    LOG.info(s"$containerIdStr: Fetched a new ContainerCommand $containerCommand")
    containerCommand
  }

  @tailrec
  @throws[InterruptedException]
  @throws[MR3Exception]
  private def getContainerCommandFromTaskCommunicator(): ContainerCommand = {
    // Kill is checked before cancel; getAndSet consumes a cancel request, so it is honoured once.
    if (containerKillRequested.get) {
      LOG.warn("killRequested == true, detaching ContainerWorker from DAGAppMaster")
      setKillWhenFinished()
      ContainerCommandKill(restart = false, detached = false)
    } else if (containerCancelRequested.getAndSet(false)) {
      LOG.warn("cancelRequested == true, skip calling TaskCommunicator")
      setKillWhenFinished()
      ContainerCommandKillWhenFinished(restart = false)
    } else {
      requestId += 1L
      // Snapshot under the lock; idleTimeout is true only while the timeout has not yet been sent,
      // e.g. with timeout 0 it becomes true after the first idle wait.
      val (currentNeedMoreTask, currentIsContainerWorkerIdle, idleTimeout) = waitCond synchronized {
        (needMoreTask, isContainerWorkerIdle, !sentIdleTimeout && cumulativeIdleTime > containerIdleTimeout)
      }
      // Once killWhenFinished is set, the container never asks for more tasks.
      val finalNeedMoreTask = currentNeedMoreTask && !killWhenFinished.get
      assert(!finalNeedMoreTask || !killWhenFinished.get)

      val command = taskCommunicatorClient.getContainerCommand(containerIdStr, requestId, idleTimeout, finalNeedMoreTask, killWhenFinished.get, sleepTaskMemoryMb)

      // Marked only after the call returns, so a throwing call leaves the timeout to be resent on
      // the next poll.
      if (idleTimeout) {
        waitCond synchronized { sentIdleTimeout = true }
      }

      command match {
        // Only a StayIdle with every collection empty loops; one carrying work falls through to
        // the last case and is returned.
        case ContainerCommandStayIdle(dagsDeparted, dagsToDeleteLocalDir, vertexIdsFinished, vertexIdsDestComplete, credentials) if !dagsDeparted.nonEmpty &&
          !dagsToDeleteLocalDir.nonEmpty && !vertexIdsFinished.nonEmpty && !vertexIdsDestComplete.nonEmpty && !credentials.nonEmpty =>
          // nothing to do: wait, then ask again
          waitCond synchronized {
            // The full waitDuration is counted before waiting, even if notifyAll cuts the wait
            // short.
            if (isContainerWorkerIdle) {
              cumulativeIdleTime += waitDuration
            }
            waitCond.wait(waitDuration.toMillis)
          }
          // Each round re-checks the kill and cancel flags before polling again.
          getContainerCommandFromTaskCommunicator()
        case ContainerCommandKillWhenFinished(_) =>
          // DAGAppMaster signals that the ContainerWorker should be killed when there is no running tasks
          setKillWhenFinished()
          command
        case ContainerCommandKill(_, detached) =>
          // A detached kill means this container is no longer registered, so it ends polling with
          // an exception instead of a command.
          if (detached) {
            throw new ContainerWorkerDetachedException(containerIdStr)
          } else {
            setKillWhenFinished()
            command
          }
        case _ => command
      }
    }
  }

  private def setKillWhenFinished(): Unit = {
    LOG.info("Setting killWhenFinished to true")
    killWhenFinished.set(true)
  }

  @throws[MR3Exception]
  def notifyTaskLaunchFailed(taskAttemptId: TaskAttemptID): Boolean = {
    taskCommunicatorClient.notifyTaskLaunchFailed(containerIdStr, taskAttemptId)
  }

  /**
   * Records new state under waitCond and returns nothing. Leaving idleness resets the idle time
   * and the sent-timeout flag. Entering idleness starts from zero.
   */
  def reconfigure(newNeedMoreTask: Boolean,
                  newIsContainerWorkerIdle: Boolean,
                  newSleepTaskMemoryMb: Int): Unit = {
    val (containerWorkerIdleChanged, needMoreTaskChanged, sleepTaskMemoryMbChanged) = waitCond synchronized {
      val containerWorkerIdleChanged = if (isContainerWorkerIdle != newIsContainerWorkerIdle) {
        isContainerWorkerIdle = newIsContainerWorkerIdle
        if (!isContainerWorkerIdle) {
          cumulativeIdleTime = 0.millis
          sentIdleTimeout = false
        }
        // Holds because idle time grows only while idle and is reset whenever idleness ends.
        assert(cumulativeIdleTime == 0.millis && !sentIdleTimeout)
        true
      } else {
        false
      }
      val needMoreTaskChanged = if (needMoreTask != newNeedMoreTask) {
        needMoreTask = newNeedMoreTask
        // waitDuration changes only when needMoreTask changes: busyWaitInterval while tasks are
        // wanted, else getCommandInterval.
        waitDuration = if (needMoreTask) busyWaitInterval else getCommandInterval
        true
      } else {
        false
      }
      val sleepTaskMemoryMbChanged = if (sleepTaskMemoryMb != newSleepTaskMemoryMb) {
        sleepTaskMemoryMb = newSleepTaskMemoryMb
        true
      } else {
        false
      }
      // Wakes a poller sleeping in a StayIdle wait so that it reports the new demand or memory
      // value at once.
      if (newNeedMoreTask || sleepTaskMemoryMbChanged) {
        waitCond.notifyAll()
      }
      (containerWorkerIdleChanged, needMoreTaskChanged, sleepTaskMemoryMbChanged)
    }

    if (containerWorkerIdleChanged || needMoreTaskChanged || sleepTaskMemoryMbChanged) {
      LOG.info(s"ContainerReporter updated: $newNeedMoreTask, $newIsContainerWorkerIdle, $sleepTaskMemoryMbChanged")
    }
  }
}
