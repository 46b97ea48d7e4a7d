package mr3.api.client

import mr3.client.DAGClientHandlerProtocolRPC.ProgressProto

/**
  * Progress represents the number of Tasks and TaskAttempts in different states.
  *
  * @param numTasks              Number of tasks
  * @param numScheduledTasks     Number of tasks that have been scheduled.
  * @param numSucceededTasks     Number of tasks that have succeeded.
  * @param numFailedTasks        Number of tasks that failed.
  * @param numKilledTasks        Number of tasks that were killed.
  * @param numFailedTaskAttempts Number of attempts that failed.
  * @param numKilledTaskAttempts Number of attempts that were killed.
  */
case class Progress(numTasks: Int, numScheduledTasks: Int, numSucceededTasks: Int,
                    numFailedTasks: Int, numKilledTasks: Int,
                    numFailedTaskAttempts: Int, numKilledTaskAttempts: Int) {

  /**
   * Adds each count field by field, and Int addition wraps on overflow. For example,
   * Progress(3,2,1,0,0,1,0) + Progress(2,2,2,0,0,0,1) gives Progress(5,4,3,0,0,1,1).
   */
  def +(that: Progress): Progress = Progress(
    this.numTasks + that.numTasks,
    this.numScheduledTasks + that.numScheduledTasks,
    this.numSucceededTasks + that.numSucceededTasks,
    this.numFailedTasks + that.numFailedTasks,
    this.numKilledTasks + that.numKilledTasks,
    this.numFailedTaskAttempts + that.numFailedTaskAttempts,
    this.numKilledTaskAttempts + that.numKilledTaskAttempts)
}

private[mr3] object Progress {

  /**
   * All zeros, which is the identity for +, so it is the starting value when summing several
   * Progress values.
   */
  val default = Progress(0, 0, 0, 0, 0, 0, 0)

  def encode(progress: Progress): ProgressProto =
    ProgressProto.newBuilder().setNumTasks(progress.numTasks)
      .setNumScheduledTasks(progress.numScheduledTasks).setNumSucceededTasks(progress.numSucceededTasks)
      .setNumFailedTasks(progress.numFailedTasks).setNumKilledTasks(progress.numKilledTasks)
      .setNumFailedTaskAttempts(progress.numFailedTaskAttempts)
      .setNumKilledTaskAttempts(progress.numKilledTaskAttempts).build()

  /**
   * Inverse of encode. Fields not set in the proto read as the protobuf default 0.
   */
  def decode(proto: ProgressProto): Progress =
    Progress(proto.getNumTasks, proto.getNumScheduledTasks, proto.getNumSucceededTasks,
      proto.getNumFailedTasks, proto.getNumKilledTasks, proto.getNumFailedTaskAttempts,
      proto.getNumKilledTaskAttempts)
}
