package mr3.common.metrics

import java.lang.management.ManagementFactory

import org.apache.tez.common.counters.{TaskCounter, TezCounters}

import scala.collection.JavaConverters._

/**
 * Adds to TaskCounter.GC_TIME_MILLIS of counters the time spent in garbage collection since the
 * previous call, as the JVM's garbage collector beans report it. GC time before this object was
 * created is not counted.
 */
private[mr3] class GCTimeUpdater(counters: TezCounters) {

  private[this] var lastElapsedGcMillis: Long = getElapsedGcMillis

  /**
   * Sums the accumulated collection time of every collector; a collector that reports -1 (undefined)
   * adds nothing.
   */
  private def getElapsedGcMillis: Long = {
    ManagementFactory.getGarbageCollectorMXBeans.asScala.map { bean =>
      bean.getCollectionTime.max(0L)
    }.sum
  }

  def updateGcCounter(): Unit = synchronized {
    val elapsedGcMillis = getElapsedGcMillis
    val delta = elapsedGcMillis - lastElapsedGcMillis
    lastElapsedGcMillis = elapsedGcMillis
    counters.findCounter(TaskCounter.GC_TIME_MILLIS).increment(delta)
  }
}
