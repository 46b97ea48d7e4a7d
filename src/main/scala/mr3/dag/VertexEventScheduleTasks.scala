/*
 * Vertex event holding an ordered list of tasks, each with location hints.
 */
package mr3.dag

import mr3.api.dag.TaskWithLocationHint

case class VertexEventScheduleTasks(taskWithLocationHints: List[TaskWithLocationHint]) extends VertexEventCore
