/*
 * Declares setup, commit and abort hooks for an output, each of which may throw.
 */
package mr3.api.dag

trait OutputCommitter {
  @throws[Exception]
  def setupOutput(): Unit

  @throws[Exception]
  def commitOutput(): Unit

  @throws[Exception]
  def abortOutput(): Unit
}
