package mr3.worker

import java.util.concurrent.TimeUnit

import mr3.api.worker.{GroupInputSpec, InputSpec, RunLogicalInput}
import mr3.api.common.MR3UncheckedException
import mr3.common.Utils

import scala.collection.mutable
import scala.util.control.ControlThrowable

/** Used for tracking inputs are ready.
  *
  * '''This class is thread-safe.'''
  */
private[worker] class InputReadyTracker(inputSpecs: List[InputSpec], groupInputSpecs: List[GroupInputSpec],
                                        runtimeTask: RuntimeTask) {
  import RuntimeTask._

  private[this] val waitCond = Utils.createWaitCond()

  // updated by setLogicalInputReady() and setMergedLogicalInputReady(), all inputs initially not ready
  private[this] val runLogicalInputsReady: mutable.HashMap[String,Boolean] = {
    val m = mutable.HashMap.empty[String, Boolean]
    // Input and group names share one key space, so a name listed twice maps to a single entry.
    m ++= inputSpecs.map(x => (x.srcVertexName, false))
    m ++= groupInputSpecs.map(x => (x.groupName, false))
  }

  private[this] var aborted: Boolean = false

  /** Notifies a LogicalInput that it is ready.
    *
    * Notify a MergedLogicalInput for each of the corresponding GroupInputs that a constituent
    * LogicalInput is ready.
    */
  def setLogicalInputReady(inputName: String): Unit = {
    LOG.info(s"setLogicalInputReady(): ${inputName}")

    // put returns the previous value, so None means the name was never registered.
    val prevReady: Option[Boolean] = waitCond.lock {
      runLogicalInputsReady.put(inputName, true)
    }
    require(prevReady.nonEmpty, s"LogicalInput ${inputName} unknown")
    // Only the first false-to-true transition notifies groups and wakes waiters, so repeated calls
    // do nothing more.
    if (!prevReady.get) {
      val logicalInput = runtimeTask.getLogicalInput(inputName).get
      groupInputSpecs
        .filter(_.vertexNames.contains(inputName))
        .foreach { gis =>
          try {
            LOG.info("setComponentLogicalInputReady() " + gis)
            runtimeTask.getMergedLogicalInput(gis.groupName).get.setComponentLogicalInputReady(logicalInput)
          } catch {
            case th: Throwable =>
              // A ControlThrowable is not expected here, so it must not be wrapped like an error.
              assert (!th.isInstanceOf[ControlThrowable])
              throw new MR3UncheckedException("InputReadyTracker.setLogicalInputReady(): " + inputName, th)
          }
        }
      waitCond.signalAll()
    }
  }

  /** Notifies a MergedLogicalInput that it is ready.
    *
    */
  def setMergedLogicalInputReady(groupName: String): Unit = {
    LOG.info(s"setMergedLogicalInputReady(): ${groupName}")

    val prevReady: Option[Boolean] = waitCond.lock {
      runLogicalInputsReady.put(groupName, true)
    }
    require(prevReady.nonEmpty, s"MergedLogicalInput ${groupName} unknown")
    if (!prevReady.get) {
      waitCond.signalAll()
    }
  }

  /** Blocks until we find a RunLogicalInput that is ready from a given list of RunLogicalInputs.
    *
    * Since we do not keep track of RunLogicalInput, we wait for a notification from either setLogicalInputReady()
    * or setMergedLogicalInputReady().
    *
    * @return None if timeout is detected
    */
  @throws[InterruptedException]
  def waitForAnyInputReady(runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long = -1L): Option[RunLogicalInput] = {
    LOG.info(s"waitForAnyInputReady(): runLogicalInputs = ${runLogicalInputs.map(_.name)}")

    var notFailed = true
    var runLogicalInput: Option[RunLogicalInput] = None
    waitCond.lock {
      var done: Boolean = false
      while (!aborted && !done) {
        // A name missing from the map makes this lookup throw NoSuchElementException.
        runLogicalInput = runLogicalInputs.find(li => runLogicalInputsReady(li.name))
        if (notFailed && runLogicalInput.isEmpty)
          // A negative timeout, the default, waits with no limit.
          if (timeoutMillis >= 0) {
            // The timeout applies to each wait on its own: with 1000 ms, a wake-up for an
            // unrelated input at 900 ms starts another full 1000 ms wait.
            notFailed = waitCond.awaitInLock(timeoutMillis, TimeUnit.MILLISECONDS)
          } else {
            waitCond.awaitInLock()
          }
        else
          done = true
      }
      // Abort wins over a result, so this throws even if a ready input was found.
      if (aborted)
        throw new InterruptedException("waitForAnyInputReady() aborted")
    }
    LOG.debug(s"waitForAnyInputReady(${runLogicalInputs.map(_.name)}) returns ${runLogicalInput.map(_.name)}")
    runLogicalInput
  }

  /** Blocks until we find that all RunLogicalInputs from a given list are ready.
    *
    * How do we check timeout? If timeout is detected, it is necessary to know
    * which RunLogicalInput does not respond in time, but this information is
    * not available in InputReadyTracker.
    *
    * @return false if timeout is detected
    */
  @throws[InterruptedException]
  def waitForAllInputsReady(runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long = -1L): Boolean = {
    LOG.info(s"waitForAllInputsReady(): runLogicalInputs = ${runLogicalInputs.map(_.name)}")

    var notFailed = true
    waitCond.lock {
      // An empty list returns true at once without waiting.
      while (!aborted && notFailed && runLogicalInputs.map(_.name).exists(!runLogicalInputsReady(_))) {
        if (timeoutMillis >= 0) {
          notFailed = waitCond.awaitInLock(timeoutMillis, TimeUnit.MILLISECONDS)
        } else {
          waitCond.awaitInLock()
        }
      }
      if (aborted)
        throw new InterruptedException("waitForAllInputsReady() aborted")
    }
    LOG.debug(s"waitForAllInputsReady(${runLogicalInputs.map(_.name)}) returns ${notFailed}")
    notFailed
  }

  /**
   * aborted is never reset, so this call and all later waits throw InterruptedException.
   */
  def abort() {
    waitCond.lock {
      aborted = true
      waitCond.signalAllInLock()
    }
  }
}
