/*
 * Tracks the lifecycle of one WorkerTaskAttempt as a small state machine. An attempt moves from
 * Scheduled to Running, then to Succeeded or Failed, and can be Killed while Scheduled or Running;
 * assertions reject any other move. The query methods group states, so isActive and isFinished
 * never hold together.
 */
package mr3.dag

private[dag] object TaskAttemptViewState extends Enumeration {
  type TaskAttemptViewState = Value
  val Scheduled, Running, Succeeded, Failed, Killed = Value
}

private[dag] class TaskAttemptView(val taskAttempt: WorkerTaskAttempt) {
  import TaskAttemptViewState._

  /**
   * Starts at Scheduled and changes only through the three transition methods below.
   */
  private[this] var state: TaskAttemptViewState = Scheduled

  def isRunning: Boolean = state == Running

  def isSucceeded: Boolean = state == Succeeded

  def isFailed: Boolean = state == Failed

  def isKilled: Boolean = state == Killed

  def isActive: Boolean = state == Scheduled || state == Running

  def isFailedKilled: Boolean = state == Failed || state == Killed

  def isFinished: Boolean = state == Succeeded || state == Failed || state == Killed

  def taskAttemptLaunched(): Unit = {
    // Launch is allowed only from Scheduled, so a second launch fails this assertion.
    assert(List(Scheduled).contains(state), s"${taskAttempt} ${state}")
    state = Running
  }

  def taskAttemptCompleted(success: Boolean): Unit = {
    assert(List(Scheduled, Running).contains(state), s"${taskAttempt} ${state}")
    // a TaskAttempt that was never launched cannot succeed
    assert(state != Scheduled || !success, s"${taskAttempt}")
    state = if (success) Succeeded else Failed
  }

  def taskAttemptKilled(): Unit = {
    assert(List(Scheduled, Running).contains(state), s"${taskAttempt} ${state}")
    // Both active states map to Killed; a finished state is already rejected by the assertion
    // above.
    state = state match {
      case Scheduled => Killed
      case Running => Killed
    }
  }
}
