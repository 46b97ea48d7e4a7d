/*
 * Holds an immutable map of string settings and answers typed lookups on it, with every value
 * passing through ${name} substitution before it is parsed. getOption is the single entry point:
 * it fetches the raw value, substitute rewrites each reference from a system property or another
 * setting, and get, getBoolean, getInt, getLong, getDouble and getStrings parse the result or fall
 * back to a default when the key is absent. The long run of named getters each pairs one MR3Conf
 * key with its MR3Conf default. add never mutates; it returns a new instance in which the added
 * entries win, and toHadoopConf copies the raw entries into a Hadoop Configuration.
 */
package mr3.api.common

import mr3.DAGAPI
import mr3.api.common.MR3ConfImpl._
import mr3.api.util.MR3ConfUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.util.StringUtils

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.collection.immutable.HashMap

/**
 * The map is never changed after construction; every change goes through add, which builds a new
 * instance around a merged map.
 */
private class MR3ConfImpl(private[this] val settings: Map[String,String]) extends MR3Conf {

  // Fails on any null key or value, which getOption and substitute then never have to handle.
  assert(settings.forall(kv => kv._1 != null && kv._2 != null))

  /**
   * When entries repeat a key the later pair wins, because ++ onto a HashMap overwrites:
   * Array(("a","1"), ("a","2")) gives a -> "2". MR3ConfBuilder.build reaches this overload.
   */
  def this(entries: Array[(String,String)]) = {
    this(HashMap.empty[String,String] ++ entries)
  }

  /**
   * Same merge rule as the array overload; for a collection with no defined order, such as a Set
   * holding two pairs with one key, which value wins is not defined either.
   */
  def this(entries: Traversable[(String,String)]) = {
    this(HashMap.empty[String,String] ++ entries)
  }

  /**
   * Gives the stored values exactly as set, with no ${...} substitution, unlike getOption.
   */
  private[mr3] def keyValues: Map[String,String] = settings

  /** this method looks up Java properties, especially those set by -D options */
  def getOption(key: String): Option[String] = {
    // Only a present value is substituted; an absent key gives None, so the defaults that the
    // typed getters pass are returned as they are and are never substituted.
    settings.get(key).map { eval => substitute(eval, 0) }
  }

  // see org.apache.hadoop.conf.Configuration
  @tailrec private def substitute(eval: String, depth: Int): String = {
    // depth counts replacements already made and this check runs before any reference is sought,
    // so a value needing 19 replacements resolves while one needing 20 throws even after its last
    // replacement succeeded; a setting that names itself, such as a=${a}, keeps producing ${a}
    // until this throws.
    if (depth >= MAX_SUBST) {
      throw new IllegalStateException(s"Variable substitution depth too large: ${MAX_SUBST} "+ eval)
    } else {
      // As used below, index SUB_START_IDX holds the start offset of the name inside a ${...}
      // reference, or -1 when findSubVariable finds none, and index SUB_END_IDX holds the end
      // offset, exclusive, ready for substring.
      val varBounds: Array[Int] = MR3ConfUtils.findSubVariable(eval)

      // With no reference left the string is final; the only other exits are an unresolved name
      // and the depth limit.
      if (varBounds(SUB_START_IDX) == -1) {
        eval  // return
      } else {
        // lookup Java properties and then MR3Conf.settings
        val svar = eval.substring(varBounds(SUB_START_IDX), varBounds(SUB_END_IDX))
        var value: String = null

        try {
          // A system property wins over a setting of the same name, so standard JVM properties
          // such as ${user.name} can be referred to from any value.
          value = System.getProperty(svar)
        } catch {
          // A security manager that forbids reading the property only produces a warning, and the
          // lookup falls through to the settings map instead of failing.
          case se: SecurityException =>
            MR3Conf.LOG.warn("Unexpected SecurityException in Configuration", se);
        }

        if (value == null) {
          // The name is read raw from settings rather than through getOption; references inside
          // that value are handled in the next round, because the value is spliced into the string
          // first.
          value = settings.get(svar).getOrElse(null)
        }

        // An unknown name ends substitution: the string comes back with that ${name} still in it,
        // and no other reference in it is tried either.
        if (value == null) {
          eval  // return
        } else {
          // The offsets point at the name, so the two characters of "${" before it and the "}"
          // after it are stepped over to cut out the whole reference. Example: eval "${b}/x" with
          // b -> "/tmp" gives name bounds 2 and 3, dollar 0, afterRightBrace 4 and newEval
          // "/tmp/x"; the next round finds no reference and returns it.
          val dollar = varBounds(SUB_START_IDX) - "${".length()
          val afterRightBrace = varBounds(SUB_END_IDX) + "}".length()

          // substitute
          val newEval = eval.substring(0, dollar) + value + eval.substring(afterRightBrace)

          // loop again
          substitute(newEval, depth + 1)
        }
      }
    }
  }

  /**
   * The default is used only when the key is missing; a key set to an empty string returns ""
   * rather than the default.
   */
  def get(key: String, defaultValue: String): String =
    getOption(key).getOrElse(defaultValue)

  /**
   * A missing key yields "" rather than null, so every getter built on this overload returns a
   * string, never null.
   */
  def get(key: String): String =
    get(key, "")

  def getStrings(key: String, defaultValue: Array[String]): Array[String] = {
    // Hadoop's StringUtils.getStrings splits on commas and gives null for a value with nothing in
    // it, which Option turns into the default; so both "" and an absent key return defaultValue,
    // while "a,b" returns Array("a", "b").
    getOption(key).flatMap { s => Option(StringUtils.getStrings(s)) }.getOrElse(defaultValue)
  }

  def getStrings(key: String): Array[String] =
    // An absent or empty value gives an empty array, never null.
    getStrings(key, Array.empty[String])

  def getBoolean(key: String, defaultValue: Boolean): Boolean = {
    // String.toBoolean accepts only "true" or "false" in any letter case and throws
    // IllegalArgumentException for anything else, such as "" or "yes"; a malformed value is an
    // error, not a fallback to the default.
    getOption(key).map(_.toBoolean).getOrElse(defaultValue)
  }

  def getInt(key: String, defaultValue: Int): Int = {
    // toInt throws NumberFormatException for a malformed value, for surrounding spaces or for a
    // number past the Int range, for example "3000000000"; the default is used only when the key
    // is absent.
    getOption(key).map(_.toInt).getOrElse(defaultValue)
  }

  def getLong(key: String, defaultValue: Long): Long = {
    // Same rule as getInt, over the Long range.
    getOption(key).map(_.toLong).getOrElse(defaultValue)
  }

  def getDouble(key: String, defaultValue: Double): Double = {
    getOption(key).map(_.toDouble).getOrElse(defaultValue)
  }

  /**
   * Built on first use, after which the same Configuration object goes to every caller, so a
   * change one caller makes to it is seen by all; createHadoopConf returns a fresh copy on each
   * call.
   */
  lazy val toHadoopConf: Configuration = createHadoopConf

  def createHadoopConf: Configuration = {
    // Passing false keeps Hadoop's default resources out, so the result holds only these settings.
    val conf = new Configuration(false)
    // The values are copied raw, as keyValues holds them, without getOption's substitution.
    settings.foreach { case (key, value) =>
      conf.set(key, value)
    }
    conf
  }

  def add(keyValues: Seq[(String,String)]): MR3Conf = {
    // Pairs in keyValues override existing keys, and a key repeated inside keyValues keeps its
    // last value; this instance is left unchanged.
    new MR3ConfImpl(settings ++ keyValues)
  }

  def add(confProto: DAGAPI.ConfigurationProto): MR3Conf = {
    // toList keeps the proto's order, so a key repeated in the proto keeps its last value, and
    // proto values override this instance's on shared keys, as in the Seq overload.
    val keyValues = confProto.getConfKeyValuesList.asScala.toList.map { kv => kv.getKey -> kv.getValue }
    new MR3ConfImpl(settings ++ keyValues)
  }

  ////

  def getRuntime: String =
    // Each getter from here on reads one MR3Conf key through get, getBoolean, getInt, getLong,
    // getDouble, getStrings or getOption and inherits its rules: substitution first, the MR3Conf
    // default only for an absent key, and an exception for a malformed value.
    get(MR3Conf.MR3_RUNTIME, MR3Conf.MR3_RUNTIME_DEFAULT)

  def getMasterMode: String =
    get(MR3Conf.MR3_MASTER_MODE, MR3Conf.MR3_MASTER_MODE_DEFAULT)

  def getAmAclsEnabled: Boolean =
    getBoolean(MR3Conf.MR3_AM_ACLS_ENABLED, MR3Conf.MR3_AM_ACLS_ENABLED_DEFAULT)

  def getClusterAdditionalClasspath: String =
    // No default is passed, so an unset classpath comes back as "", never null.
    get(MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH)

  def getClusterUseHadoopLibs: Boolean =
    getBoolean(MR3Conf.MR3_CLUSTER_USE_HADOOP_LIBS, MR3Conf.MR3_CLUSTER_USE_HADOOP_LIBS_DEFAULT)

  def getAmMaxJavaHeapFraction: Double =
    // Read as a Double with no bound check here, so a value outside 0 to 1 passes through
    // unchanged; the container fraction below behaves the same.
    getDouble(MR3Conf.MR3_AM_MAX_JAVA_HEAP_FRACTION, MR3Conf.MR3_AM_MAX_JAVA_HEAP_FRACTION_DEFAULT)

  def getContainerMaxJavaHeapFraction: Double =
    getDouble(MR3Conf.MR3_CONTAINER_MAX_JAVA_HEAP_FRACTION, MR3Conf.MR3_CONTAINER_MAX_JAVA_HEAP_FRACTION_DEFAULT)

  def getAsyncLogging: Boolean =
    getBoolean(MR3Conf.MR3_ASYNC_LOGGING, MR3Conf.MR3_ASYNC_LOGGING_DEFAULT)

  def getLibUris: Array[String] =
    // Comma-separated entries; an absent or empty key gives an empty array through the no-default
    // getStrings overload, and the aux URIs work the same way.
    getStrings(MR3Conf.MR3_LIB_URIS)

  def getAuxUris: Array[String] =
    getStrings(MR3Conf.MR3_AUX_URIS)

  def getQueueName: Option[String] =
    // Unlike the string getters, these keep absence visible: None when the key is missing, the
    // substituted value otherwise; the tags, scheduling-properties and credentials getters below
    // follow the same rule.
    getOption(MR3Conf.MR3_QUEUE_NAME)

  def getApplicationTags: Option[String] =
    getOption(MR3Conf.MR3_APPLICATION_TAGS)

  def getApplicationSchedulingPropertiesMap: Option[String] =
    getOption(MR3Conf.MR3_APPLICATION_SCHEDULING_PROPERTIES_MAP)

  def getCredentialsPath: Option[String] =
    getOption(MR3Conf.MR3_CREDENTIALS_PATH)

  def getAmStagingDir: String =
    get(MR3Conf.MR3_AM_STAGING_DIR, MR3Conf.MR3_AM_STAGING_DIR_DEFAULT)

  def getAmStagingDirCheckOwnershipPermission: Boolean =
    getBoolean(MR3Conf.MR3_AM_STAGING_DIR_CHECK_OWNERSHIP_PERMISSION, MR3Conf.MR3_AM_STAGING_DIR_CHECK_OWNERSHIP_PERMISSION_DEFAULT)

  def getAmResourceMemoryMb: Int =
    // Memory in MB and a core count, parsed as Int with no check that either is positive.
    getInt(MR3Conf.MR3_AM_RESOURCE_MEMORY_MB, MR3Conf.MR3_AM_RESOURCE_MEMORY_MB_DEFAULT)

  def getAmResourceCpuCores: Int =
    getInt(MR3Conf.MR3_AM_RESOURCE_CPU_CORES, MR3Conf.MR3_AM_RESOURCE_CPU_CORES_DEFAULT)

  def getAmMaxAppAttempts: Int =
    // A plain count, used as given.
    getInt(MR3Conf.MR3_AM_MAX_APP_ATTEMPTS, MR3Conf.MR3_AM_MAX_APP_ATTEMPTS_DEFAULT)

  def getAmLogLevel: String =
    get(MR3Conf.MR3_AM_LOG_LEVEL, MR3Conf.MR3_AM_LOG_LEVEL_DEFAULT)

  def getAmLocalWorkingDir: String =
    get(MR3Conf.MR3_AM_LOCAL_WORKING_DIR, MR3Conf.MR3_AM_LOCAL_WORKING_DIR_DEFAULT)

  def getAmLocalLogDir: String =
    get(MR3Conf.MR3_AM_LOCAL_LOG_DIR, MR3Conf.MR3_AM_LOCAL_LOG_DIR_DEFAULT)

  def getCancelDelegationTokenOnCompletion: Boolean =
    getBoolean(MR3Conf.MR3_CANCEL_DELEGATION_TOKENS_ON_COMPLETION, MR3Conf.MR3_CANCEL_DELEGATION_TOKENS_ON_COMPLETION_DEFAULT)

  def getDagStatusPollInterval: Int =
    // The unit appears only in the key name, milliseconds here; the getter returns the number as
    // configured and does not convert it.
    getInt(MR3Conf.MR3_DAG_STATUS_POLLINTERVAL_MS, MR3Conf.MR3_DAG_STATUS_POLLINTERVAL_MS_DEFAULT)

  def getAmSessionMode: Boolean =
    getBoolean(MR3Conf.MR3_AM_SESSION_MODE, MR3Conf.MR3_AM_SESSION_MODE_DEFAULT)

  def getSessionClientTimeout: Int =
    // Seconds, as the key name says, returned unconverted; the DAG submit timeout below is the
    // same.
    getInt(MR3Conf.MR3_SESSION_CLIENT_TIMEOUT_SECS, MR3Conf.MR3_SESSION_CLIENT_TIMEOUT_SECS_DEFAULT)

  def getSessionDagSubmitTimeout: Int =
    getInt(MR3Conf.MR3_SESSION_DAG_SUBMIT_TIMEOUT_SECS, MR3Conf.MR3_SESSION_DAG_SUBMIT_TIMEOUT_SECS_DEFAULT)

  def getAmLaunchCmdOpts: String =
    get(MR3Conf.MR3_AM_LAUNCH_CMD_OPTS, MR3Conf.MR3_AM_LAUNCH_CMD_OPTS_DEFAULT)

  def getAmLaunchEnv: String =
    get(MR3Conf.MR3_AM_LAUNCH_ENV, MR3Conf.MR3_AM_LAUNCH_ENV_DEFAULT)

  def getAmWorkerMode: String =
    get(MR3Conf.MR3_AM_WORKER_MODE, MR3Conf.MR3_AM_WORKER_MODE_DEFAULT)

  def getAmMaxNumConcurrentDags: Int =
    // An Int count with no lower bound enforced here.
    getInt(MR3Conf.MR3_AM_MAX_NUM_CONCURRENT_DAGS, MR3Conf.MR3_AM_MAX_NUM_CONCURRENT_DAGS_DEFAULT)

  def getAmShutdownRightaway: Boolean =
    getBoolean(MR3Conf.MR3_AM_SHUTDOWN_RIGHTAWAY, MR3Conf.MR3_AM_SHUTDOWN_RIGHTAWAY_DEFAULT)

  def getAmShutdownSleepMax: Int =
    // Milliseconds, per the key name.
    getInt(MR3Conf.MR3_AM_SHUTDOWN_SLEEP_MAX_MS, MR3Conf.MR3_AM_SHUTDOWN_SLEEP_MAX_MS_DEFAULT)

  def getAmDeleteLocalWorkingDir: Boolean =
    getBoolean(MR3Conf.MR3_AM_DELETE_LOCAL_WORKING_DIR, MR3Conf.MR3_AM_DELETE_LOCAL_WORKING_DIR_DEFAULT)

  def getTaskCommunicatorType: String =
    // Returned as a free string; no check against a fixed set of types is made here.
    get(MR3Conf.MR3_AM_TASKCOMMUNICATOR_TYPE, MR3Conf.MR3_AM_TASKCOMMUNICATOR_TYPE_DEFAULT)

  def getTaskCommunicatorThreadCount: Int =
    getInt(MR3Conf.MR3_AM_TASKCOMMUNICATOR_THREAD_COUNT, MR3Conf.MR3_AM_TASKCOMMUNICATOR_THREAD_COUNT_DEFAULT)

  def getAmRmHeartbeatInterval: Int =
    // Milliseconds, per the key name; the heartbeat timeouts and check periods below are likewise
    // millisecond counts.
    getInt(MR3Conf.MR3_AM_RM_HEARTBEAT_INTERVAL_MS, MR3Conf.MR3_AM_RM_HEARTBEAT_INTERVAL_MS_DEFAULT)

  def getDagPriorityScheme: String =
    get(MR3Conf.MR3_DAG_PRIORITY_SCHEME, MR3Conf.MR3_DAG_PRIORITY_SCHEME_DEFAULT)

  def getVertexPriorityScheme: String =
    get(MR3Conf.MR3_VERTEX_PRIORITY_SCHEME, MR3Conf.MR3_VERTEX_PRIORITY_SCHEME_DEFAULT)

  def getAmClientThreadCount: Int =
    getInt(MR3Conf.MR3_AM_CLIENT_THREAD_COUNT, MR3Conf.MR3_AM_CLIENT_THREAD_COUNT_DEFAULT)

  def getHeartbeatTaskTimeout: Int =
    getInt(MR3Conf.MR3_HEARTBEAT_TASK_TIMEOUT_MS, MR3Conf.MR3_HEARTBEAT_TASK_TIMEOUT_MS_DEFAULT)

  def getHeartbeatContainerTimeout: Int =
    getInt(MR3Conf.MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS, MR3Conf.MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS_DEFAULT)

  def getTaskHeartbeatTimeoutCheck: Int =
    getInt(MR3Conf.MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS, MR3Conf.MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT)

  def getContainerHeartbeatTimeoutCheck: Int =
    getInt(MR3Conf.MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS, MR3Conf.MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT)

  def getContainerIdleTimeout: Long =
    // A Long rather than an Int, so an idle timeout past the Int range still parses instead of
    // throwing NumberFormatException.
    getLong(MR3Conf.MR3_CONTAINER_IDLE_TIMEOUT_MS, MR3Conf.MR3_CONTAINER_IDLE_TIMEOUT_MS_DEFAULT)

  def getNodeBlacklistingEnabled: Boolean =
    getBoolean(MR3Conf.MR3_AM_NODE_BLACKLISTING_ENABLED, MR3Conf.MR3_AM_NODE_BLACKLISTING_ENABLED_DEFAULT)

  def getMaxTaskFailurePercent: Int =
    // A percentage read as Int; nothing here keeps it within 0 to 100.
    getInt(MR3Conf.MR3_AM_MAX_TASK_FAILURE_PERCENT, MR3Conf.MR3_AM_MAX_TASK_FAILURE_PERCENT_DEFAULT)

  def getMaxSafeResourcePercentBlacklisted: Int =
    getInt(MR3Conf.MR3_AM_MAX_SAFE_RESOURCE_PERCENT_BLACKLISTED, MR3Conf.MR3_AM_MAX_SAFE_RESOURCE_PERCENT_BLACKLISTED_DEFAULT)

  def getMinSafeResourcePercentBlacklisted: Int =
    // The minimum and the maximum above are read independently of each other; no ordering between
    // them is enforced here.
    getInt(MR3Conf.MR3_AM_MIN_SAFE_RESOURCE_PERCENT_BLACKLISTED, MR3Conf.MR3_AM_MIN_SAFE_RESOURCE_PERCENT_BLACKLISTED_DEFAULT)

  def getDagDeleteLocalDir: Boolean =
    getBoolean(MR3Conf.MR3_DAG_DELETE_LOCAL_DIR, MR3Conf.MR3_DAG_DELETE_LOCAL_DIR_DEFAULT)

  def getDagRecoveryEnabled: Boolean =
    getBoolean(MR3Conf.MR3_DAG_RECOVERY_ENABLED, MR3Conf.MR3_DAG_RECOVERY_ENABLED_DEFAULT)

  def getMaxFinishedReportedDags: Int =
    // A count of finished DAGs, parsed as Int.
    getInt(MR3Conf.MR3_AM_MAX_FINISHED_REPORTED_DAGS, MR3Conf.MR3_AM_MAX_FINISHED_REPORTED_DAGS_DEFAULT)

  def getGenerateDagGraphViz: Boolean =
    getBoolean(MR3Conf.MR3_AM_GENERATE_DAG_GRAPH_VIZ, MR3Conf.MR3_AM_GENERATE_DAG_GRAPH_VIZ_DEFAULT)

  def getAmLocalResourceSchedulerMinMemoryMb: Int =
    // Megabytes, read independently of the maximum below, so their order is not checked here.
    getInt(MR3Conf.MR3_AM_LOCAL_RESOURCESCHEDULER_MIN_MEMORY_MB, MR3Conf.MR3_AM_LOCAL_RESOURCESCHEDULER_MIN_MEMORY_MB_DEFAULT)

  def getAmLocalResourceSchedulerMaxMemoryMb: Int =
    getInt(MR3Conf.MR3_AM_LOCAL_RESOURCESCHEDULER_MAX_MEMORY_MB, MR3Conf.MR3_AM_LOCAL_RESOURCESCHEDULER_MAX_MEMORY_MB_DEFAULT)

  def getAmLocalResourceSchedulerCpuCores: Int =
    getInt(MR3Conf.MR3_AM_LOCAL_RESOURCESCHEDULER_CPU_CORES, MR3Conf.MR3_AM_LOCAL_RESOURCESCHEDULER_CPU_CORES_DEFAULT)

  def getAmLocalResourceSchedulerNativeFraction: Double =
    // A fraction parsed as Double, not bounded here.
    getDouble(MR3Conf.MR3_AM_LOCAL_RESOURCESCHEDULER_NATIVE_FRACTION, MR3Conf.MR3_AM_LOCAL_RESOURCESCHEDULER_NATIVE_FRACTION_DEFAULT)

  def getResourceSchedulerMaxRequestsPerTaskScheduler: Int =
    getInt(MR3Conf.MR3_AM_RESOURCESCHEDULER_MAX_REQUESTS_PER_TASKSCHEDULER, MR3Conf.MR3_AM_RESOURCESCHEDULER_MAX_REQUESTS_PER_TASKSCHEDULER_DEFAULT)

  def getContainerSchedulerScheme: String =
    // Returned as a free string; the scheme names are interpreted elsewhere.
    get(MR3Conf.MR3_CONTAINER_SCHEDULER_SCHEME, MR3Conf.MR3_CONTAINER_SCHEDULER_SCHEME_DEFAULT)

  def getContainerSchedulerRemoveEmptyKind: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_SCHEDULER_REMOVE_EMPTY_KIND, MR3Conf.MR3_CONTAINER_SCHEDULER_REMOVE_EMPTY_KIND_DEFAULT)

  def getDagQueueScheme: String =
    get(MR3Conf.MR3_DAG_QUEUE_SCHEME, MR3Conf.MR3_DAG_QUEUE_SCHEME_DEFAULT)

  def getTaskAttemptQueueScheme: String =
    get(MR3Conf.MR3_TASKATTEMPT_QUEUE_SCHEME, MR3Conf.MR3_TASKATTEMPT_QUEUE_SCHEME_DEFAULT)

  def getSparkDelaySchedulingInterval: Int =
    // Milliseconds, per the key name.
    getInt(MR3Conf.MR3_SPARK_DELAY_SCHEDULING_INTERVAL_MS, MR3Conf.MR3_SPARK_DELAY_SCHEDULING_INTERVAL_MS_DEFAULT)

  def getContainerStopCrossDagReuse: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_STOP_CROSS_DAG_REUSE, MR3Conf.MR3_CONTAINER_STOP_CROSS_DAG_REUSE_DEFAULT)

  def getContainerReuse: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_REUSE, MR3Conf.MR3_CONTAINER_REUSE_DEFAULT)

  def getContainerResourceSchedulerType: String =
    get(MR3Conf.MR3_CONTAINER_RESOURCESCHEDULER_TYPE, MR3Conf.MR3_CONTAINER_RESOURCESCHEDULER_TYPE_DEFAULT)

  def getContainerCombineTaskAttempts: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_COMBINE_TASKATTEMPTS, MR3Conf.MR3_CONTAINER_COMBINE_TASKATTEMPTS_DEFAULT)

  def getContainerMixTaskAttempts: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_MIX_TASKATTEMPTS, MR3Conf.MR3_CONTAINER_MIX_TASKATTEMPTS_DEFAULT)

  def getContainerMaxNumWorkers: Int =
    // An Int count with no bounds applied here.
    getInt(MR3Conf.MR3_CONTAINER_MAX_NUM_WORKERS, MR3Conf.MR3_CONTAINER_MAX_NUM_WORKERS_DEFAULT)

  def getContainerLogLevel: String =
    get(MR3Conf.MR3_CONTAINER_LOG_LEVEL, MR3Conf.MR3_CONTAINER_LOG_LEVEL_DEFAULT)

  def getContainerLaunchCmdOpts: String =
    get(MR3Conf.MR3_CONTAINER_LAUNCH_CMD_OPTS, MR3Conf.MR3_CONTAINER_LAUNCH_CMD_OPTS_DEFAULT)

  def getContainerLaunchEnv: String =
    get(MR3Conf.MR3_CONTAINER_LAUNCH_ENV, MR3Conf.MR3_CONTAINER_LAUNCH_ENV_DEFAULT)

  def getContainerKillPolicy: String =
    // Returned as configured, with only the MR3Conf default in place of an absent key.
    get(MR3Conf.MR3_CONTAINER_KILL_POLICY, MR3Conf.MR3_CONTAINER_KILL_POLICY_DEFAULT)

  def getAmMinClusterResourceMemoryMb: Int =
    getInt(MR3Conf.MR3_AM_MIN_CLUSTER_RESOURCE_MEMORY_MB, MR3Conf.MR3_AM_MIN_CLUSTER_RESOURCE_MEMORY_MB_DEFAULT)

  def getAmMinClusterResourceCpuCores: Int =
    getInt(MR3Conf.MR3_AM_MIN_CLUSTER_RESOURCE_CPU_CORES, MR3Conf.MR3_AM_MIN_CLUSTER_RESOURCE_CPU_CORES_DEFAULT)

  def getTaskMaxFailedAttempts: Int =
    getInt(MR3Conf.MR3_AM_TASK_MAX_FAILED_ATTEMPTS, MR3Conf.MR3_AM_TASK_MAX_FAILED_ATTEMPTS_DEFAULT)

  def getTaskRerunInvalidateThresholdCount: Int =
    getInt(MR3Conf.MR3_AM_TASK_RERUN_INVALIDATE_THRESHOLD_COUNT, MR3Conf.MR3_AM_TASK_RERUN_INVALIDATE_THRESHOLD_COUNT_DEFAULT)

  def getTaskNoRetryErrors: String =
    // Returned as one string; it is not split here.
    get(MR3Conf.MR3_AM_TASK_NO_RETRY_ERRORS, MR3Conf.MR3_AM_TASK_NO_RETRY_ERRORS_DEFAULT)

  def getTaskRetryOnFatalError: Boolean =
    getBoolean(MR3Conf.MR3_AM_TASK_RETRY_ON_FATAL_ERROR, MR3Conf.MR3_AM_TASK_RETRY_ON_FATAL_ERROR_DEFAULT)

  def getNotifyDestinationVertexComplete: Boolean =
    getBoolean(MR3Conf.MR3_AM_NOTIFY_DESTINATION_VERTEX_COMPLETE, MR3Conf.MR3_AM_NOTIFY_DESTINATION_VERTEX_COMPLETE_DEFAULT)

  def getCommitAllOutputsOnDagSuccess: Boolean =
    getBoolean(MR3Conf.MR3_AM_COMMIT_ALL_OUTPUTS_ON_DAG_SUCCESS, MR3Conf.MR3_AM_COMMIT_ALL_OUTPUTS_ON_DAG_SUCCESS_DEFAULT)

  def getAmPermitCustomUserClass: Boolean =
    getBoolean(MR3Conf.MR3_AM_PERMIT_CUSTOM_USER_CLASS, MR3Conf.MR3_AM_PERMIT_CUSTOM_USER_CLASS_DEFAULT)

  def getTaskConcurrentRunThresholdPercent: Int =
    // A percentage as Int, then a millisecond threshold and a Double multiplier below, each read
    // on its own with no cross-check.
    getInt(MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT, MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT_DEFAULT)

  def getTaskConcurrentRunMinThreshold: Int =
    getInt(MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS, MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS_DEFAULT)

  def getTaskConcurrentRunMultiplier: Double =
    getDouble(MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER, MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER_DEFAULT)

  def getTaskConcurrentRunEnableRootVertex: Boolean =
    getBoolean(MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_ENABLE_ROOT_VERTEX, MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_ENABLE_ROOT_VERTEX_DEFAULT)

  def getContainerGetCommandInterval: Int =
    // Milliseconds, per the key name; the busy-wait and heartbeat intervals below are read the
    // same way.
    getInt(MR3Conf.MR3_CONTAINER_GET_COMMAND_INTERVAL_MS, MR3Conf.MR3_CONTAINER_GET_COMMAND_INTERVAL_MS_DEFAULT)

  def getContainerBusyWaitInterval: Int =
    getInt(MR3Conf.MR3_CONTAINER_BUSY_WAIT_INTERVAL_MS, MR3Conf.MR3_CONTAINER_BUSY_WAIT_INTERVAL_MS_DEFAULT)

  def getTaskAmHeartbeatInterval: Int =
    getInt(MR3Conf.MR3_TASK_AM_HEARTBEAT_INTERVAL_MS, MR3Conf.MR3_TASK_AM_HEARTBEAT_INTERVAL_MS_DEFAULT)

  def getTaskAmHeartbeatDurationInterval: Int =
    getInt(MR3Conf.MR3_TASK_AM_HEARTBEAT_DURATION_INTERVAL_MS, MR3Conf.MR3_TASK_AM_HEARTBEAT_DURATION_INTERVAL_MS_DEFAULT)

  def getTaskAmHeartbeatCounterInterval: Int =
    getInt(MR3Conf.MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS, MR3Conf.MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS_DEFAULT)

  def getTaskMaxEventsPerHeartbeat: Int =
    // A per-heartbeat event count, parsed as Int.
    getInt(MR3Conf.MR3_TASK_MAX_EVENTS_PER_HEARTBEAT, MR3Conf.MR3_TASK_MAX_EVENTS_PER_HEARTBEAT_DEFAULT)

  def getContainerThreadKeepAliveTime: Int =
    getInt(MR3Conf.MR3_CONTAINER_THREAD_KEEP_ALIVE_TIME_MS, MR3Conf.MR3_CONTAINER_THREAD_KEEP_ALIVE_TIME_MS_DEFAULT)

  def getContainerCommandNumWaitsInReserved: Int =
    // Counts of waits, parsed as Int; the two limits are not compared here.
    getInt(MR3Conf.MR3_CONTAINER_COMMAND_NUM_WAITS_IN_RESERVED, MR3Conf.MR3_CONTAINER_COMMAND_NUM_WAITS_IN_RESERVED_DEFAULT)

  def getContainerCommandNumWaitsToKill: Int =
    getInt(MR3Conf.MR3_CONTAINER_COMMAND_NUM_WAITS_TO_KILL, MR3Conf.MR3_CONTAINER_COMMAND_NUM_WAITS_TO_KILL_DEFAULT)

  def getContainerUseTerminationChecker: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_USE_TERMINATION_CHECKER, MR3Conf.MR3_CONTAINER_USE_TERMINATION_CHECKER_DEFAULT)

  def getContainerTerminateOnFatalError: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_TERMINATE_ON_FATAL_ERROR, MR3Conf.MR3_CONTAINER_TERMINATE_ON_FATAL_ERROR_DEFAULT)

  def getContainerTerminationCheckerTimeout: Int =
    // Milliseconds, per the key name.
    getInt(MR3Conf.MR3_CONTAINER_TERMINATION_CHECKER_TIMEOUT_MS, MR3Conf.MR3_CONTAINER_TERMINATION_CHECKER_TIMEOUT_MS_DEFAULT)

  def getContainerTaskFailureNumSleeps: Int =
    getInt(MR3Conf.MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS, MR3Conf.MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS_DEFAULT)

  def getContainerTaskFailureSleepPeriod: Int =
    // Seconds, per the key name, paired with the sleep count above.
    getInt(MR3Conf.MR3_CONTAINER_TASK_FAILURE_SLEEP_PERIOD_SECS, MR3Conf.MR3_CONTAINER_TASK_FAILURE_SLEEP_PERIOD_SECS_DEFAULT)

  def getContainerRuntimeAutoStartInput: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_RUNTIME_AUTO_START_INPUT, MR3Conf.MR3_CONTAINER_RUNTIME_AUTO_START_INPUT_DEFAULT)

  def getContainerCloseFileSystemUgi: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_CLOSE_FILESYSTEM_UGI, MR3Conf.MR3_CONTAINER_CLOSE_FILESYSTEM_UGI_DEFAULT)

  def getContainerUseFrameworkCounters: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_USE_FRAMEWORK_COUNTERS, MR3Conf.MR3_CONTAINER_USE_FRAMEWORK_COUNTERS_DEFAULT)

  def getContainerLocalizePythonResourceWorkingDirUnsafe: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_LOCALIZE_PYTHON_RESOURCE_WORKING_DIR_UNSAFE, MR3Conf.MR3_CONTAINER_LOCALIZE_PYTHON_RESOURCE_WORKING_DIR_UNSAFE_DEFAULT)

  def getContainerUseAmCredentialsForDaemon: Boolean =
    getBoolean(MR3Conf.MR3_CONTAINER_USE_AM_CREDENTIALS_FOR_DAEMON, MR3Conf.MR3_CONTAINER_USE_AM_CREDENTIALS_FOR_DAEMON_DEFAULT)

  def getContainerElasticExecutionMemoryCommitRatio: Double =
    // A ratio parsed as Double with no bound check.
    getDouble(MR3Conf.MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_COMMIT_RATIO, MR3Conf.MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_COMMIT_RATIO_DEFAULT)

  def getMemoryUsageCheckScheme: String =
    get(MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME, MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME_DEFAULT)

  def getMemoryUsageCheckWindowLength: Int =
    // Seconds, as the key names say, for both the window length and the event interval.
    getInt(MR3Conf.MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS, MR3Conf.MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS_DEFAULT)

  def getCheckMemoryUsageEventInterval: Int =
    getInt(MR3Conf.MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS, MR3Conf.MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS_DEFAULT)

  def getEnableAutoScaling: Boolean =
    getBoolean(MR3Conf.MR3_ENABLE_AUTO_SCALING, MR3Conf.MR3_ENABLE_AUTO_SCALING_DEFAULT)

  def getAutoScaleOutThresholdPercent: Int =
    // The scale-out and scale-in percentages are read independently; nothing here checks how they
    // relate.
    getInt(MR3Conf.MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT, MR3Conf.MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT_DEFAULT)

  def getAutoScaleInThresholdPercent: Int =
    getInt(MR3Conf.MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT, MR3Conf.MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT_DEFAULT)

  def getAutoScaleInMinHosts: Int =
    getInt(MR3Conf.MR3_AUTO_SCALE_IN_MIN_HOSTS, MR3Conf.MR3_AUTO_SCALE_IN_MIN_HOSTS_DEFAULT)

  def getAutoScaleOutGracePeriod: Int =
    // Seconds, per the key names of this and the next two getters.
    getInt(MR3Conf.MR3_AUTO_SCALE_OUT_GRACE_PERIOD_SECS, MR3Conf.MR3_AUTO_SCALE_OUT_GRACE_PERIOD_SECS_DEFAULT)

  def getAutoScaleInDelayAfterScaleOut: Int =
    getInt(MR3Conf.MR3_AUTO_SCALE_IN_DELAY_AFTER_SCALE_OUT_SECS, MR3Conf.MR3_AUTO_SCALE_IN_DELAY_AFTER_SCALE_OUT_SECS_DEFAULT)

  def getAutoScaleInGracePeriod: Int =
    getInt(MR3Conf.MR3_AUTO_SCALE_IN_GRACE_PERIOD_SECS, MR3Conf.MR3_AUTO_SCALE_IN_GRACE_PERIOD_SECS_DEFAULT)

  def getAutoScaleInWaitDagFinished: Boolean =
    getBoolean(MR3Conf.MR3_AUTO_SCALE_IN_WAIT_DAG_FINISHED, MR3Conf.MR3_AUTO_SCALE_IN_WAIT_DAG_FINISHED_DEFAULT)

  def getAutoScaleOutNumInitialContainers: Int =
    // Container and host counts as Int, with no lower bound applied.
    getInt(MR3Conf.MR3_AUTO_SCALE_OUT_NUM_INITIAL_CONTAINERS, MR3Conf.MR3_AUTO_SCALE_OUT_NUM_INITIAL_CONTAINERS_DEFAULT)

  def getAutoScaleOutNumIncrementContainers: Int =
    getInt(MR3Conf.MR3_AUTO_SCALE_OUT_NUM_INCREMENT_CONTAINERS, MR3Conf.MR3_AUTO_SCALE_OUT_NUM_INCREMENT_CONTAINERS_DEFAULT)

  def getAutoScaleInNumDecrementHosts: Int =
    getInt(MR3Conf.MR3_AUTO_SCALE_IN_NUM_DECREMENT_HOSTS, MR3Conf.MR3_AUTO_SCALE_IN_NUM_DECREMENT_HOSTS_DEFAULT)

  def getPrometheusEnableMetrics: Boolean =
    getBoolean(MR3Conf.MR3_PROMETHEUS_ENABLE_METRICS, MR3Conf.MR3_PROMETHEUS_ENABLE_METRICS_DEFAULT)

  def getPrometheusEnableJvmMetrics: Boolean =
    getBoolean(MR3Conf.MR3_PROMETHEUS_ENABLE_JVM_METRICS, MR3Conf.MR3_PROMETHEUS_ENABLE_JVM_METRICS_DEFAULT)

  def getPrometheusHttpServerPort: Int =
    // The port is an Int with no range check; the worker port below is the same.
    getInt(MR3Conf.MR3_PROMETHEUS_HTTPSERVER_PORT, MR3Conf.MR3_PROMETHEUS_HTTPSERVER_PORT_DEFAULT)

  def getPrometheusWorkerEnableMetrics: Boolean =
    getBoolean(MR3Conf.MR3_PROMETHEUS_WORKER_ENABLE_METRICS, MR3Conf.MR3_PROMETHEUS_WORKER_ENABLE_METRICS_DEFAULT)

  def getPrometheusWorkerEnableJvmMetrics: Boolean =
    getBoolean(MR3Conf.MR3_PROMETHEUS_WORKER_ENABLE_JVM_METRICS, MR3Conf.MR3_PROMETHEUS_WORKER_ENABLE_JVM_METRICS_DEFAULT)

  def getPrometheusWorkerHttpServerPort: Int =
    getInt(MR3Conf.MR3_PROMETHEUS_WORKER_HTTPSERVER_PORT, MR3Conf.MR3_PROMETHEUS_WORKER_HTTPSERVER_PORT_DEFAULT)

  def getPrincipal: String =
    // Returns the MR3Conf default when unset, so the result is never null.
    get(MR3Conf.MR3_PRINCIPAL, MR3Conf.MR3_PRINCIPAL_DEFAULT)

  def getKeytab: String =
    get(MR3Conf.MR3_KEYTAB, MR3Conf.MR3_KEYTAB_DEFAULT)

  def getTokenRenewalFraction: Double =
    // A fraction parsed as Double, not bounded here.
    getDouble(MR3Conf.MR3_TOKEN_RENEWAL_FRACTION, MR3Conf.MR3_TOKEN_RENEWAL_FRACTION_DEFAULT)

  def getTokenRenewalRetryInterval: Long =
    // Milliseconds as a Long, per the key name.
    getLong(MR3Conf.MR3_TOKEN_RENEWAL_RETRY_INTERVAL_MS, MR3Conf.MR3_TOKEN_RENEWAL_RETRY_INTERVAL_MS_DEFAULT)

  def getTokenRenewalNumCredentialsFile: Int =
    // A file count, parsed as Int.
    getInt(MR3Conf.MR3_TOKEN_RENEWAL_NUM_CREDENTIALS_FILES, MR3Conf.MR3_TOKEN_RENEWAL_NUM_CREDENTIALS_FILES_DEFAULT)

  def getTokenRenewalHdfsEnabled: Boolean =
    getBoolean(MR3Conf.MR3_TOKEN_RENEWAL_HDFS_ENABLED, MR3Conf.MR3_TOKEN_RENEWAL_HDFS_ENABLED_DEFAULT)

  def getTokenRenewalHiveEnabled: Boolean =
    getBoolean(MR3Conf.MR3_TOKEN_RENEWAL_HIVE_ENABLED, MR3Conf.MR3_TOKEN_RENEWAL_HIVE_ENABLED_DEFAULT)

  // token renewal runs when it is enabled for any kind of token
  def getTokenRenewalEnabled: Boolean =
    // Each flag falls back to its own default, so the result is false only when both resolve to
    // false.
    getTokenRenewalHdfsEnabled || getTokenRenewalHiveEnabled

  def getAmTokenRenewalPaths: String =
    // No default, so an unset value gives "".
    get(MR3Conf.MR3_AM_TOKEN_RENEWAL_PATHS)

  def getTokenRenewalPassCredentialsViaMemory: Boolean =
    getBoolean(MR3Conf.MR3_TOKEN_RENEWAL_PASS_CREDENTIALS_VIA_MEMORY, MR3Conf.MR3_TOKEN_RENEWAL_PASS_CREDENTIALS_VIA_MEMORY_DEFAULT)

  def getAppHistoryLoggingEnabled: Boolean =
    getBoolean(MR3Conf.MR3_APP_HISTORY_LOGGING_ENABLED, MR3Conf.MR3_APP_HISTORY_LOGGING_ENABLED_DEFAULT)

  def getDagHistoryLoggingEnabled: Boolean =
    getBoolean(MR3Conf.MR3_DAG_HISTORY_LOGGING_ENABLED, MR3Conf.MR3_DAG_HISTORY_LOGGING_ENABLED_DEFAULT)

  def getTaskHistoryLoggingEnabled: Boolean =
    getBoolean(MR3Conf.MR3_TASK_HISTORY_LOGGING_ENABLED, MR3Conf.MR3_TASK_HISTORY_LOGGING_ENABLED_DEFAULT)

  // task history logging counts only under DAG history logging
  def getHistoryLoggingEnabled: Boolean =
    // Only the app and DAG flags decide the result; getTaskHistoryLoggingEnabled is read on its
    // own and does not enter it.
    getAppHistoryLoggingEnabled || getDagHistoryLoggingEnabled

  ////

  def getK8sApiServerUrl: String =
    // The MR3_KUBERNETES_ getters start here; those without a default, such as the client config
    // file, return "" when unset, so an empty string rather than null marks a missing value.
    get(MR3Conf.MR3_KUBERNETES_API_SERVER_URL, MR3Conf.MR3_KUBERNETES_API_SERVER_URL_DEFAULT)

  def getK8sClientConfigFile: String =
    get(MR3Conf.MR3_KUBERNETES_CLIENT_CONFIG_FILE)

  def getK8sServiceAccountUseTokenCaCertPath: Boolean =
    getBoolean(MR3Conf.MR3_KUBERNETES_SERVICE_ACCOUNT_USE_TOKEN_CA_CERT_PATH, MR3Conf.MR3_KUBERNETES_SERVICE_ACCOUNT_USE_TOKEN_CA_CERT_PATH_DEFAULT)

  def getK8sServiceAccountTokenPath: String =
    get(MR3Conf.MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH, MR3Conf.MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH_DEFAULT)

  def getK8sServiceAccountCaCertPath: String =
    get(MR3Conf.MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH, MR3Conf.MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH_DEFAULT)

  def getK8sNamespace: String =
    get(MR3Conf.MR3_KUBERNETES_NAMESPACE, MR3Conf.MR3_KUBERNETES_NAMESPACE_DEFAULT)

  def getK8sAmServiceHost: String =
    get(MR3Conf.MR3_KUBERNETES_AM_SERVICE_HOST)

  def getK8sAmServicePort: Int =
    // An Int port with an MR3Conf default and no range check.
    getInt(MR3Conf.MR3_KUBERNETES_AM_SERVICE_PORT, MR3Conf.MR3_KUBERNETES_AM_SERVICE_PORT_DEFAULT)

  def getK8sNodesPollingInterval: Int =
    // Milliseconds, per the key name, as are the pod polling interval and creation timeout below.
    getInt(MR3Conf.MR3_KUBERNETES_NODES_POLLING_INTERVAL_MS, MR3Conf.MR3_KUBERNETES_NODES_POLLING_INTERVAL_MS_DEFAULT)

  def getK8sPodsPollingInterval: Int =
    getInt(MR3Conf.MR3_KUBERNETES_PODS_POLLING_INTERVAL_MS, MR3Conf.MR3_KUBERNETES_PODS_POLLING_INTERVAL_MS_DEFAULT)

  def getK8sPodCreationTimeout: Int =
    getInt(MR3Conf.MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS, MR3Conf.MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS_DEFAULT)

  def getK8sPodImagePullPolicy: String =
    get(MR3Conf.MR3_KUBERNETES_POD_IMAGE_PULL_POLICY, MR3Conf.MR3_KUBERNETES_POD_IMAGE_PULL_POLICY_DEFAULT)

  def getK8sPodImagePullSecrets: String =
    // Returned as one raw string; any splitting of several names is not done here.
    get(MR3Conf.MR3_KUBERNETES_POD_IMAGE_PULL_SECRETS)

  def getK8sPodMasterServiceAccount: String =
    get(MR3Conf.MR3_KUBERNETES_POD_MASTER_SERVICE_ACCOUNT)

  def getK8sPodWorkerServiceAccount: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_SERVICE_ACCOUNT)

  def getK8sPodMasterImage: String =
    get(MR3Conf.MR3_KUBERNETES_POD_MASTER_IMAGE)

  def getK8sPodMasterUser: String =
    get(MR3Conf.MR3_KUBERNETES_POD_MASTER_USER)

  def getK8sPodMasterEmptyDirs: String =
    get(MR3Conf.MR3_KUBERNETES_POD_MASTER_EMPTYDIRS)

  def getK8sPodMasterHostPaths: String =
    get(MR3Conf.MR3_KUBERNETES_POD_MASTER_HOSTPATHS)

  def getK8sPodMasterNodeSelector: String =
    get(MR3Conf.MR3_KUBERNETES_POD_MASTER_NODE_SELECTOR)

  def getK8sPodMasterTolerationSpecs: String =
    get(MR3Conf.MR3_KUBERNETES_POD_MASTER_TOLERATION_SPECS)

  def getK8sMasterWorkingDir: String =
    get(MR3Conf.MR3_KUBERNETES_MASTER_WORKING_DIR)

  def getK8sMasterCommand: String =
    // Falls back to the MR3Conf default when unset, unlike the master image, user and directory
    // getters around it.
    get(MR3Conf.MR3_KUBERNETES_MASTER_COMMAND, MR3Conf.MR3_KUBERNETES_MASTER_COMMAND_DEFAULT)

  def getK8sMasterPodAffinityMatchLabel: String =
    get(MR3Conf.MR3_KUBERNETES_MASTER_POD_AFFINITY_MATCH_LABEL)

  def getK8sMasterPodAdditionalLabels: String =
    get(MR3Conf.MR3_KUBERNETES_MASTER_POD_ADDITIONAL_LABELS)

  def getK8sMasterPodCpuLimitMultiplier: Double =
    // A Double multiplier with no bound check here.
    getDouble(MR3Conf.MR3_KUBERNETES_MASTER_POD_CPU_LIMIT_MULTIPLIER, MR3Conf.MR3_KUBERNETES_MASTER_POD_CPU_LIMIT_MULTIPLIER_DEFAULT)

  def getK8sPodWorkerImage: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_IMAGE)

  def getK8sPodWorkerUser: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_USER)

  def getK8sPodWorkerEmptyDirs: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_EMPTYDIRS)

  def getK8sPodWorkerHostPaths: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_HOSTPATHS)

  def getK8sPodWorkerAdditionalHostPaths: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_ADDITIONAL_HOSTPATHS)

  def getK8sPodWorkerNodeSelector: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_NODE_SELECTOR)

  def getK8sPodWorkerTolerationSpecs: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_TOLERATION_SPECS)

  def getK8sPodWorkerNodeAffinitySpecs: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_NODE_AFFINITY_SPECS)

  def getK8sWorkerWorkingDir: String =
    get(MR3Conf.MR3_KUBERNETES_WORKER_WORKING_DIR)

  def getK8sJavaIoTmpDir: String =
    // Uses the MR3Conf default when unset, so the result is never "" unless that default is "".
    get(MR3Conf.MR3_KUBERNETES_JAVA_IO_TMP_DIR, MR3Conf.MR3_KUBERNETES_JAVA_IO_TMP_DIR_DEFAULT)

  def getK8sWorkerCommand: String =
    get(MR3Conf.MR3_KUBERNETES_WORKER_COMMAND, MR3Conf.MR3_KUBERNETES_WORKER_COMMAND_DEFAULT)

  def getK8sWorkerTotalMaxMemoryGb: Int =
    // Whole gigabytes and a core count, both as Int.
    getInt(MR3Conf.MR3_KUBERNETES_WORKER_TOTAL_MAX_MEMORY_GB, MR3Conf.MR3_KUBERNETES_WORKER_TOTAL_MAX_MEMORY_GB_DEFAULT)

  def getK8sWorkerTotalMaxCpuCores: Int =
    getInt(MR3Conf.MR3_KUBERNETES_WORKER_TOTAL_MAX_CPU_CORES, MR3Conf.MR3_KUBERNETES_WORKER_TOTAL_MAX_CPU_CORES_DEFAULT)

  def getK8sPodCpuCoresMaxMultiplier: Double =
    // Double multipliers for cores and memory, read independently and not bounded here.
    getDouble(MR3Conf.MR3_KUBERNETES_POD_CPU_CORES_MAX_MULTIPLER, MR3Conf.MR3_KUBERNETES_POD_CPU_CORES_MAX_MULTIPLER_DEFAULT)

  def getK8sPodMemoryMaxMultiplier: Double =
    getDouble(MR3Conf.MR3_KUBERNETES_POD_MEMORY_MAX_MULTIPLER, MR3Conf.MR3_KUBERNETES_POD_MEMORY_MAX_MULTIPLER_DEFAULT)

  def getK8sConfDirConfigMap: String =
    get(MR3Conf.MR3_KUBERNETES_CONF_DIR_CONFIGMAP)

  def getK8sConfDirMountDir: String =
    get(MR3Conf.MR3_KUBERNETES_CONF_DIR_MOUNT_DIR)

  def getK8sKeytabSecret: String =
    // Both secret getters return "" when unset, since no default is passed.
    get(MR3Conf.MR3_KUBERNETES_KEYTAB_SECRET)

  def getK8sWorkerSecret: String =
    get(MR3Conf.MR3_KUBERNETES_WORKER_SECRET)

  def getK8sKeytabMountDir: String =
    get(MR3Conf.MR3_KUBERNETES_KEYTAB_MOUNT_DIR)

  def getK8sKeytabMountFile: String =
    get(MR3Conf.MR3_KUBERNETES_KEYTAB_MOUNT_FILE)

  def getK8sMountKeytabSecret: Boolean =
    // Flags read with MR3Conf defaults, separate from the secret names above.
    getBoolean(MR3Conf.MR3_KUBERNETES_MOUNT_KEYTAB_SECRET, MR3Conf.MR3_KUBERNETES_MOUNT_KEYTAB_SECRET_DEFAULT)

  def getK8sMountWorkerSecret: Boolean =
    getBoolean(MR3Conf.MR3_KUBERNETES_MOUNT_WORKER_SECRET, MR3Conf.MR3_KUBERNETES_MOUNT_WORKER_SECRET_DEFAULT)

  def getK8sHostAliases: String =
    get(MR3Conf.MR3_KUBERNETES_HOST_ALIASES)

  def getK8sShuffleProcessPorts: String =
    // Returned as one string with an MR3Conf default; it is not parsed into ports here.
    get(MR3Conf.MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS, MR3Conf.MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS_DEFAULT)

  def getK8sShuffleHandlerProcessMemoryMb: Int =
    // Megabytes as an Int.
    getInt(MR3Conf.MR3_KUBERNETES_SHUFFLEHANDLER_PROCESS_MEMORY_MB, MR3Conf.MR3_KUBERNETES_SHUFFLEHANDLER_PROCESS_MEMORY_MB_DEFAULT)

  def getK8sReadinessProbeInitialDelay: Int =
    // Seconds, per the key name, as are the other probe delays and periods below.
    getInt(MR3Conf.MR3_KUBERNETES_READINESS_PROBE_INITIAL_DELAY_SECS, MR3Conf.MR3_KUBERNETES_READINESS_PROBE_INITIAL_DELAY_SECS_DEFAULT)

  def getK8sReadinessProbePeriod: Int =
    getInt(MR3Conf.MR3_KUBERNETES_READINESS_PROBE_PERIOD_SECS, MR3Conf.MR3_KUBERNETES_READINESS_PROBE_PERIOD_SECS_DEFAULT)

  def getK8sLivenessProbeInitialDelay: Int =
    getInt(MR3Conf.MR3_KUBERNETES_LIVENESS_PROBE_INITIAL_DELAY_SECS, MR3Conf.MR3_KUBERNETES_LIVENESS_PROBE_INITIAL_DELAY_SECS_DEFAULT)

  def getK8sLivenessProbePeriod: Int =
    getInt(MR3Conf.MR3_KUBERNETES_LIVENESS_PROBE_PERIOD_SECS, MR3Conf.MR3_KUBERNETES_LIVENESS_PROBE_PERIOD_SECS_DEFAULT)

  def getK8sMasterPersistentVolumeClaimMounts: String =
    // Raw mount specifications; an unset key gives "".
    get(MR3Conf.MR3_KUBERNETES_MASTER_PERSISTENTVOUMECLAIM_MOUNTS)

  def getK8sWorkerPersistentVolumeClaimMounts: String =
    get(MR3Conf.MR3_KUBERNETES_WORKER_PERSISTENTVOUMECLAIM_MOUNTS)

  def getK8sPodWorkerSecurityContextSysctls: String =
    // Returned as a raw string; an unset key gives "".
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_SECURITY_CONTEXT_SYSCTLS)

  def getK8sPodWorkerInitContainerCommand: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_INIT_CONTAINER_COMMAND)

  def getK8sPodWorkerInitContainerImage: String =
    get(MR3Conf.MR3_KUBERNETES_POD_WORKER_INIT_CONTAINER_IMAGE)

  def getK8sMasterLocalDirPersistentVolumes: String =
    // Raw strings for the master and worker local-dir volumes; an unset key gives "".
    get(MR3Conf.MR3_KUBERNETES_MASTER_LOCAL_DIR_PERSISTENTVOLUMES)

  def getK8sWorkerLocalDirPersistentVolumes: String =
    get(MR3Conf.MR3_KUBERNETES_WORKER_LOCAL_DIR_PERSISTENTVOLUMES)

  def getK8sLocalDirPersistentVolumeStorageClass: String =
    get(MR3Conf.MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGECLASS)

  def getK8sLocalDirPersistentVolumeStorage: String =
    // The storage amount is kept as a string and is not parsed here.
    get(MR3Conf.MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGE)
}

/**
 * Constants shared with substitute: the replacement depth limit and the two positions in the
 * bounds array that findSubVariable returns.
 */
private[common] object MR3ConfImpl {
  // see org.apache.hadoop.conf.Configuration
  val MAX_SUBST = 20
  /**
   * Index 0 holds the name's start offset, or -1 when there is none, and index 1, defined as the
   * next slot, holds its exclusive end offset.
   */
  val SUB_START_IDX = 0
  val SUB_END_IDX = SUB_START_IDX + 1
}
