/*
 * Identifier traits forming a chain: a task attempt belongs to a task, a task to a vertex, and a
 * vertex to a DAG. Derived accessors walk upward through it.
 */
package mr3.api

import mr3.MessageAPI
import org.apache.hadoop.yarn.api.records.ApplicationId

trait TaskID {
  def vertexId: VertexID
  def id: Int

  def dagId: DAGID = vertexId.dagId
}

trait TaskAttemptID {
  def taskId: TaskID
  def id: Int

  def vertexId: VertexID = taskId.vertexId
  def dagId: DAGID = taskId.vertexId.dagId

  private[mr3] def encode: MessageAPI.IDProto = mr3.common.TaskAttemptID.encode(this)
}

trait DAGID {
  def applicationId: ApplicationId
  def id: Int

  def appIdStr: String
}

trait VertexID {
  def dagId: DAGID
  def id: Int
}
