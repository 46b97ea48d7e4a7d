package mr3.common.metrics

import mr3.api.common.Logger
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.hadoop.yarn.util.ResourceCalculatorProcessTree
import org.apache.tez.common.counters.{FileSystemCounter, TaskCounter, TezCounters}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * Sets the framework counters of counters from what the JVM and the operating system report:
 *   - FileSystemCounter per scheme, from the statistics that Hadoop FileSystems keep for this JVM
 *   - TaskCounter.CPU_MILLISECONDS, PHYSICAL_MEMORY_BYTES, VIRTUAL_MEMORY_BYTES of the process tree
 *     rooted at pid, where a process tree calculator is available (e.g., /proc on Linux)
 *   - TaskCounter.COMMITTED_HEAP_BYTES of this JVM
 * All values are cumulative (or current), so each call overwrites those of the previous call.
 */
private[mr3] class TaskCounterUpdater(counters: TezCounters, conf: Configuration, pid: String) {

  private[this] val processTree: Option[ResourceCalculatorProcessTree] = {
    Option(pid).filter(_.nonEmpty).flatMap { processId =>
      try {
        val clazz = conf.getClass(YarnConfiguration.NM_CONTAINER_MON_PROCESS_TREE, null, classOf[ResourceCalculatorProcessTree])
        val tree = Option(ResourceCalculatorProcessTree.getResourceCalculatorProcessTree(processId, clazz, conf))
        if (tree.isEmpty) {
          TaskCounterUpdater.LOG.info(s"No process tree calculator available for pid $processId")
        }
        tree
      } catch {
        case NonFatal(ex) =>
          TaskCounterUpdater.LOG.warn(s"Failed to create a process tree calculator for pid $processId", ex)
          None
      }
    }
  }

  def updateCounters(): Unit = synchronized {
    updateFileSystemCounters()
    updateResourceCounters()
  }

  private def updateFileSystemCounters(): Unit = {
    // several FileSystem classes may share a scheme, so their statistics are summed by scheme
    val statisticsByScheme = FileSystem.getAllStatistics.asScala.groupBy(_.getScheme)
    statisticsByScheme.foreach { case (scheme, statistics) =>
      val fsScheme = scheme.toUpperCase
      counters.findCounter(fsScheme, FileSystemCounter.BYTES_READ).setValue(statistics.map(_.getBytesRead).sum)
      counters.findCounter(fsScheme, FileSystemCounter.BYTES_WRITTEN).setValue(statistics.map(_.getBytesWritten).sum)
      counters.findCounter(fsScheme, FileSystemCounter.READ_OPS).setValue(statistics.map(_.getReadOps.toLong).sum)
      counters.findCounter(fsScheme, FileSystemCounter.LARGE_READ_OPS).setValue(statistics.map(_.getLargeReadOps.toLong).sum)
      counters.findCounter(fsScheme, FileSystemCounter.WRITE_OPS).setValue(statistics.map(_.getWriteOps.toLong).sum)
    }
  }

  private def updateResourceCounters(): Unit = {
    processTree.foreach { tree =>
      tree.updateProcessTree()
      val cpuTimeMillis = tree.getCumulativeCpuTime
      val physicalMemoryBytes = tree.getRssMemorySize
      val virtualMemoryBytes = tree.getVirtualMemorySize
      if (cpuTimeMillis != ResourceCalculatorProcessTree.UNAVAILABLE) {
        counters.findCounter(TaskCounter.CPU_MILLISECONDS).setValue(cpuTimeMillis)
      }
      if (physicalMemoryBytes != ResourceCalculatorProcessTree.UNAVAILABLE) {
        counters.findCounter(TaskCounter.PHYSICAL_MEMORY_BYTES).setValue(physicalMemoryBytes)
      }
      if (virtualMemoryBytes != ResourceCalculatorProcessTree.UNAVAILABLE) {
        counters.findCounter(TaskCounter.VIRTUAL_MEMORY_BYTES).setValue(virtualMemoryBytes)
      }
    }
    counters.findCounter(TaskCounter.COMMITTED_HEAP_BYTES).setValue(Runtime.getRuntime.totalMemory)
  }
}

private[mr3] object TaskCounterUpdater {
  val LOG = Logger(LoggerFactory.getLogger("common." + TaskCounterUpdater.getClass.getSimpleName))
}
