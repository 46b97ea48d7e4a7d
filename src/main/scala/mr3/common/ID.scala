package mr3.common

import java.text.NumberFormat
import java.util.concurrent.ConcurrentHashMap

import mr3.MessageAPI
import mr3.api
import org.apache.hadoop.yarn.api.records.ApplicationId

/**
 * The implementations of the ID types of mr3.api. The string forms follow YARN's ApplicationId:
 *   DAGID          dag_<cluster timestamp>_<application id, 4+ digits>_<DAG id>
 *   VertexID       vertex_<...>_<DAG id>_<vertex id, 2+ digits>
 *   TaskID         task_<...>_<DAG id>_<vertex id>_<task id, 6+ digits>
 *   TaskAttemptID  attempt_<...>_<DAG id>_<vertex id>_<task id>_<attempt id>
 * e.g. attempt_1600000000000_0001_3_02_000015_0. IDs are equal when their components are equal.
 */
private[common] case class DAGIDImpl(applicationId: ApplicationId, id: Int) extends api.DAGID {
  def appIdStr: String = applicationId.toString

  override def toString: String = DAGID.prefix + "_" + DAGID.suffix(this)
}

private[common] case class VertexIDImpl(dagId: api.DAGID, id: Int) extends api.VertexID {
  override def toString: String = VertexID.prefix + "_" + VertexID.suffix(this)
}

private[common] case class TaskIDImpl(vertexId: api.VertexID, id: Int) extends api.TaskID {
  override def toString: String = TaskID.prefix + "_" + TaskID.suffix(this)
}

private[common] case class TaskAttemptIDImpl(taskId: api.TaskID, id: Int) extends api.TaskAttemptID {
  override def toString: String = TaskAttemptID.prefix + "_" + TaskID.suffix(taskId) + "_" + id
}

/**
 * Keeps one instance of each ID in use, grouped by the DAG that the ID belongs to, so that an ID
 * decoded many times (e.g., from every heartbeat) is shared instead of copied. The IDs of a DAG are
 * dropped with clear(dagId) when the DAG no longer needs them; an ID created after that is an equal
 * but new instance.
 */
private[common] class IDCache[T <: AnyRef] {
  private[this] val cache = new ConcurrentHashMap[api.DAGID, ConcurrentHashMap[T, T]]

  def intern(dagId: api.DAGID, newId: T): T = {
    val dagCache = cache.computeIfAbsent(dagId, _ => new ConcurrentHashMap[T, T])
    val prevId = dagCache.putIfAbsent(newId, newId)
    if (prevId == null) newId else prevId
  }

  def remove(dagId: api.DAGID, id: T): Unit = {
    val dagCache = cache.get(dagId)
    if (dagCache != null) {
      dagCache.remove(id)
    }
  }

  def clear(dagId: api.DAGID): Unit = {
    cache.remove(dagId)
  }
}

private[mr3] object DAGID {
  val prefix = "dag"

  // NumberFormat is not thread-safe, so each thread has its own
  val appIdNumberFormat: ThreadLocal[NumberFormat] = new ThreadLocal[NumberFormat] {
    override def initialValue(): NumberFormat = createNumberFormat(4)
  }

  val numberFormat: ThreadLocal[NumberFormat] = new ThreadLocal[NumberFormat] {
    override def initialValue(): NumberFormat = createNumberFormat(1)
  }

  private[common] def createNumberFormat(minimumIntegerDigits: Int): NumberFormat = {
    val format = NumberFormat.getInstance(java.util.Locale.US)
    format.setGroupingUsed(false)
    format.setParseIntegerOnly(true)
    format.setMinimumIntegerDigits(minimumIntegerDigits)
    format
  }

  // the part of the string form after the prefix, which the IDs below a DAG extend
  private[common] def suffix(dagId: api.DAGID): String =
    dagId.applicationId.getClusterTimestamp + "_" + appIdNumberFormat.get.format(dagId.applicationId.getId) + "_" +
      numberFormat.get.format(dagId.id)

  private[this] val cache = new ConcurrentHashMap[api.DAGID, api.DAGID]

  def newInstance(applicationId: ApplicationId, id: Int): api.DAGID = {
    val newDagId = DAGIDImpl(applicationId, id)
    val prevDagId = cache.putIfAbsent(newDagId, newDagId)
    if (prevDagId == null) newDagId else prevDagId
  }

  /**
   * Inverse of toString, e.g. "dag_1600000000000_0001_3". A string of another form throws
   * IllegalArgumentException.
   */
  def fromString(dagIdStr: String): api.DAGID = {
    val splits = dagIdStr.split("_")
    require(splits.length == 4 && splits(0) == prefix, s"Invalid DAGID: $dagIdStr")
    try {
      val clusterTimestamp = splits(1).toLong
      val appId = appIdNumberFormat.get.parse(splits(2)).intValue
      val id = numberFormat.get.parse(splits(3)).intValue
      newInstance(ApplicationId.newInstance(clusterTimestamp, appId), id)
    } catch {
      case ex @ (_: NumberFormatException | _: java.text.ParseException) =>
        throw new IllegalArgumentException(s"Invalid DAGID: $dagIdStr", ex)
    }
  }

  def clearCacheWithDagId(dagId: api.DAGID): Unit = {
    cache.remove(dagId)
  }
}

private[mr3] object VertexID {
  val prefix = "vertex"

  val numberFormat: ThreadLocal[NumberFormat] = new ThreadLocal[NumberFormat] {
    override def initialValue(): NumberFormat = DAGID.createNumberFormat(2)
  }

  private[common] def suffix(vertexId: api.VertexID): String =
    DAGID.suffix(vertexId.dagId) + "_" + numberFormat.get.format(vertexId.id)

  private[this] val cache = new IDCache[api.VertexID]

  def newInstance(dagId: api.DAGID, id: Int): api.VertexID =
    cache.intern(dagId, VertexIDImpl(dagId, id))

  def clearCacheWithDagId(dagId: api.DAGID): Unit =
    cache.clear(dagId)
}

private[mr3] object TaskID {
  val prefix = "task"

  val numberFormat: ThreadLocal[NumberFormat] = new ThreadLocal[NumberFormat] {
    override def initialValue(): NumberFormat = DAGID.createNumberFormat(6)
  }

  private[common] def suffix(taskId: api.TaskID): String =
    VertexID.suffix(taskId.vertexId) + "_" + numberFormat.get.format(taskId.id)

  private[this] val cache = new IDCache[api.TaskID]

  def newInstance(vertexId: api.VertexID, id: Int): api.TaskID =
    cache.intern(vertexId.dagId, TaskIDImpl(vertexId, id))

  def clearCacheWithDagId(dagId: api.DAGID): Unit =
    cache.clear(dagId)
}

private[mr3] object TaskAttemptID {
  val prefix = "attempt"

  private[this] val cache = new IDCache[api.TaskAttemptID]

  def newInstance(taskId: api.TaskID, id: Int): api.TaskAttemptID =
    cache.intern(taskId.dagId, TaskAttemptIDImpl(taskId, id))

  /**
   * Drops the shared instance of taskAttemptId, e.g. when it turns out to be unknown; decoding the
   * same ID later gives a new instance.
   */
  def invalidate(taskAttemptId: api.TaskAttemptID): Unit =
    cache.remove(taskAttemptId.dagId, taskAttemptId)

  def clearCacheWithDagId(dagId: api.DAGID): Unit =
    cache.clear(dagId)

  def encode(taskAttemptId: api.TaskAttemptID): MessageAPI.IDProto = {
    val applicationId = taskAttemptId.dagId.applicationId
    MessageAPI.IDProto.newBuilder()
      .setClusterTimestamp(applicationId.getClusterTimestamp)
      .setApplicationId(applicationId.getId)
      .setDagId(taskAttemptId.dagId.id)
      .setVertexId(taskAttemptId.vertexId.id)
      .setTaskId(taskAttemptId.taskId.id)
      .setTaskAttemptId(taskAttemptId.id)
      .build()
  }

  /**
   * Inverse of encode. The IDs of the DAG, Vertex and Task that the result belongs to are shared
   * instances as well.
   */
  def decode(proto: MessageAPI.IDProto): api.TaskAttemptID = {
    val applicationId = ApplicationId.newInstance(proto.getClusterTimestamp, proto.getApplicationId)
    val dagId = DAGID.newInstance(applicationId, proto.getDagId)
    val vertexId = VertexID.newInstance(dagId, proto.getVertexId)
    val taskId = TaskID.newInstance(vertexId, proto.getTaskId)
    newInstance(taskId, proto.getTaskAttemptId)
  }
}
