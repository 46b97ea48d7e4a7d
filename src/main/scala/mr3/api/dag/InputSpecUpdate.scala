/*
 * Describes how many physical inputs each task of a vertex reads, and which parallelism that
 * description fits. The three variants give one count for all tasks, a per-task array, or a
 * function bounded by a task count.
 */
package mr3.api.dag

sealed trait InputSpecUpdate {
  def getNumPhysicalInputsForTask(taskIndex: Int): Int
  def isValidParallelism(parallelism: Int): Boolean
}

object InputSpecUpdate {
  /**
   * The default gives every task one physical input and accepts any parallelism.
   */
  val defaultInputSpecUpdate: InputSpecUpdate = new InputSpecUpdateCommonToAllTasks(1)
}

class InputSpecUpdateCommonToAllTasks(numPhysicalInputs: Int) extends InputSpecUpdate {
  override def getNumPhysicalInputsForTask(taskIndex: Int) = numPhysicalInputs

  override def isValidParallelism(parallelism: Int) = true
}

class InputSpecUpdateForIndividualTasks(numPhysicalInputsMap: Array[Int]) extends InputSpecUpdate {
  override def getNumPhysicalInputsForTask(taskIndex: Int) = numPhysicalInputsMap(taskIndex)

  /**
   * An array of length 3 accepts only parallelism 3.
   */
  override def isValidParallelism(parallelism: Int) = (parallelism == numPhysicalInputsMap.size)
}

class InputSpecUpdateFun(numTasks: Int, numPhysicalInputsFun: Int => Int) extends InputSpecUpdate {
  override def getNumPhysicalInputsForTask(taskIndex: Int) = {
    assert(taskIndex < numTasks, s"${taskIndex} ${numTasks}")
    numPhysicalInputsFun(taskIndex)
  }

  override def isValidParallelism(parallelism: Int) = (parallelism == numTasks)
}
