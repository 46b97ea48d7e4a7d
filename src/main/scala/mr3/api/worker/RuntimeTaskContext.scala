/*
 * Declares what a running task is given: one case class bundling its spec, attempt id, environment
 * and two callback interfaces, and one carrying settings from the task runner such as
 * configuration, user name, local directories and heap bytes. The two traits only declare methods,
 * for input readiness, progress and size counts, and for user-code events, commit checks and
 * failure reporting.
 */
package mr3.api.worker

import java.util

import mr3.api.{TaskAttemptID, UserCodeEvent}
import mr3.api.common.{MR3Conf, RuntimeTaskSourceMetaData}

case class RuntimeTaskContext (
  taskRunnerContext: TaskRunnerContext,
  taskSpec: TaskSpec,
  taskAttemptId: TaskAttemptID,
  taskRunner: TaskRunnerUmbilical,
  runtimeTask: RuntimeTaskUmbilical,
  runtimeTaskEnv: RuntimeTaskEnv)

case class TaskRunnerContext (
  mr3Conf: MR3Conf,
  appAttemptNumber: Int,
  jobUserName: String,
  localDirs: Array[String],
  taskHeapMemoryBytes: Long,
  containerEnv: util.Map[String, String],
  containerWorkerEnv: ContainerWorkerEnv,
  estimateNumExecutorsInProcess: Int)

trait RuntimeTaskUmbilical {
  def setLogicalInputReady(inputName: String)
  def setMergedLogicalInputReady(groupName: String)

  // blocking operation
  @throws[InterruptedException]
  def waitForAnyInputReady(runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long): Option[RunLogicalInput]

  // blocking operation
  @throws[InterruptedException]
  def waitForAllInputsReady(runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long): Boolean

  def setProgress(progress: Float)

  def setDataSize(vertexName: String, dataSize: Long)
  def setNumItems(vertexName: String, numItems: Long)
}

trait TaskRunnerUmbilical {
  def addUserCodeMessages(events: List[UserCodeEvent], eventMetaData: RuntimeTaskSourceMetaData)
  def setSignaledFatalError()

  @throws[java.io.IOException]
  def canCommit(): Boolean

  def reportFailure(ex: Exception)
  /**
   * Unlike reportFailure, takes a text payload and an explicit fatal flag instead of an Exception.
   */
  def reportFailureWithPayload(payload: String, isFatal: Boolean)
  def killSelf(ex: Exception)

  def signalFatalError(th: Throwable, msg: String)
}
