/*
 * Helpers for an MR3 client. They build YARN local-resource records from a file's status, copy a
 * Hadoop Configuration or an MR3Conf into a ConfigurationProto of key/value pairs, split partition
 * sizes across a fixed number of reducer groups, and parse application id strings. The methods
 * share only the logger, so they can be called in any order.
 */
package mr3.api.common

import java.io.IOException

import mr3.DAGAPI.{ConfigurationProto, KeyValueProto}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.yarn.api.records.{ApplicationId, LocalResource, LocalResourceType, LocalResourceVisibility, URL}
import org.apache.hadoop.yarn.util.Records
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.collection.JavaConverters._

object Utils {
  val LOG = Logger(LoggerFactory.getLogger(s"api.common.${Utils.getClass.getSimpleName}"))

  @throws[IOException]
  def createLocalResource(fs: FileSystem, path: Path,
    lrType: LocalResourceType, lrVisibility: LocalResourceVisibility): LocalResource = {
    val localResource = Records.newRecord(classOf[LocalResource])
    val fileStatus = fs.getFileStatus(path)
    // The path is resolved through the file system, so the URL names the fully qualified location.
    // Size and timestamp come from the same status call.
    localResource.setResource(URL.fromPath(
      fs.resolvePath(fileStatus.getPath)))
    localResource.setSize(fileStatus.getLen)
    localResource.setTimestamp(fileStatus.getModificationTime)
    localResource.setType(lrType)
    localResource.setVisibility(lrVisibility)
    localResource
  }

  def createConfProto(conf: Configuration): ConfigurationProto = {
    val protoBuilder = ConfigurationProto.newBuilder

    for (kvPair <- conf.asScala) {
      val key = kvPair.getKey
      // The value is read again with get instead of being taken from the iterated pair, and keys
      // whose get returns null are left out.
      val value = conf.get(key)
      if (value != null) {
        val kvProto = KeyValueProto.newBuilder.setKey(key).setValue(value)
        protoBuilder.addConfKeyValues(kvProto)
      }
    }

    protoBuilder.build
  }

  def createMr3ConfProto(mr3Conf: MR3Conf): ConfigurationProto = {
    val protoBuilder = ConfigurationProto.newBuilder

    for ((key, value) <- mr3Conf.keyValues) {
      val kvProto = KeyValueProto.newBuilder.setKey(key).setValue(value)
      protoBuilder.addConfKeyValues(kvProto)
    }

    protoBuilder.build
  }

  /**
   * Returns the group of each partition (mapping) and the partitions in each group (indexes).
   * Stats must have more entries than parallelism, none negative, and a positive sum, or require
   * throws.
   */
  def distributeStats(stats: Array[Int], parallelism: Int): (Array[Int], Array[Array[Int]]) = {
    import scala.collection.mutable.{Set => MutableSet}
    var currentSum = stats.sum

    require(stats.length > parallelism && parallelism > 0,
      s"parallelism = $parallelism, stats[] = ${stats.toSeq}")
    require(stats.forall(_ >= 0),
      s"negative element in stats[] = ${stats.toSeq}")
    require(currentSum > 0,
      s"currentSum = $currentSum, stats[] = ${stats.toSeq}")

    LOG.debug(s"distributeStats(): stats[] = ${stats.toSeq}")

    // assert: 0 <= stats(i) (= s) <= currentSum (= s') for all i

    val statIndexes: Array[(Int, Int)] = Array.tabulate(stats.size) { i => (stats(i), i) }
    // sort in a reverse order by stat
    scala.util.Sorting.quickSort(statIndexes)(Ordering.by[(Int, Int), Int](-_._1))

    val indexSets = Array.tabulate(parallelism) { _ => MutableSet[Int]() }

    // phase 1
    var currentRead = 0
    var currentWrite = 0
    // A partition gets a group of its own while it is larger than an even share of the remaining
    // sum over the remaining groups. For stats [10,1,1,1] and parallelism 2, 10 > 13/2 takes group
    // 0. Then 1 > 3/1 fails, so phase 1 stops.
    while (statIndexes(currentRead)._1 > currentSum / (indexSets.size - currentWrite)) {
      // allocate a new partition to a new Reducer
      // add it to indexSets(currentWrite)
      // invariant: all partitions subsequently examined cannot be larger than this partition
      //   b/c this partition is currently the largest and will be allocated to indexSets(currentWrite)
      val (stat, index) = statIndexes(currentRead)
      LOG.info(s"allocating partition $index of statInMB $stat to reducer $currentRead")
      indexSets(currentWrite) += index
      currentRead += 1
      currentWrite += 1
      currentSum -= stat
    }

    assert(currentRead < stats.size)
    assert(currentWrite < indexSets.size)
    assert(stats.size - currentRead > indexSets.size - currentWrite)

    // phase 2
    val queue = mutable.PriorityQueue[(Int, Int)]()(Ordering.by(-_._2))   // sort by statSum
    // Groups left after phase 1 start with sum 0. The queue orders by negated sum, so dequeue
    // returns the lightest group.
    queue ++= Range(currentWrite, indexSets.size).map((_, 0))   // (index, statSum)
    while (currentRead < stats.size) {
      val (stat, index) = statIndexes(currentRead)
      val (minIndex, minStatSum) = queue.dequeue()
      indexSets(minIndex) += index
      // The added 1 counts each partition, so zero-sized partitions still rotate across groups
      // instead of piling onto one. Continuing the example, indexes 1, 2 and 3 all land in group
      // 1, giving mapping [0,1,1,1].
      queue += ((minIndex, minStatSum + stat + 1))
      currentRead += 1
    }

    val indexes = indexSets map { _.toArray }

    // build a reverse mapping
    val mapping = Array.ofDim[Int](stats.size)
    var write = 0
    while (write < indexes.size) {
      indexes(write).foreach { x => mapping(x) = write }
      write += 1
    }
    assert(stats.indices forall { i => indexes(mapping(i)) contains i })

    // check that indexes is a permutation of 0,1,2,...,stats.size-1
    val sorted = indexes.flatten.sorted
    assert(sorted.length == stats.length && stats.indices.forall( i => sorted(i) == i ))

    LOG.debug(s"indexes[][] = " + (0 until parallelism).map{ i => s"${indexes(i).toSeq}, ${indexes(i).map(x => stats(x)).sum}"})

    (mapping, indexes)
  }

  def getAppId(appId: String): ApplicationId = {
    // Exactly three underscore-separated fields are required. "application_1_5" gives timestamp 1
    // and id 5, and a non-numeric field throws NumberFormatException.
    val appIdSplits = appId.split('_')
    require(appIdSplits.size == 3, s"AppId $appId is ill-formed.")

    val clusterTimestamp = appIdSplits(1).toLong
    val id = appIdSplits(2).toInt
    ApplicationId.newInstance(clusterTimestamp, id)
  }
}
