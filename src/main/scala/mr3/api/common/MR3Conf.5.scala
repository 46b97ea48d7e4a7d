package mr3.api.common

import mr3.DAGAPI
import org.apache.hadoop.conf.Configuration
import org.slf4j.LoggerFactory

/**
 * Holds configuration key names and their defaults as constants; a key with no _DEFAULT partner
 * has no default here. The asserts in this body run once, when the object is first touched. They
 * check only these default constants, never values read from a configuration.
 */
object MR3Conf {

  /**
   * For a Scala object, getClass.getSimpleName returns the module class name with a trailing "$",
   * so the logger name is "common.MR3Conf$".
   */
  val LOG = Logger(LoggerFactory.getLogger("common." + MR3Conf.getClass.getSimpleName))

/////

  val MR3_RUNTIME = "mr3.runtime"
  val MR3_RUNTIME_DEFAULT = MR3Constants.MR3_RUNTIME_SPARK

  val MR3_MASTER_MODE = "mr3.master.mode"
  val MR3_MASTER_MODE_DEFAULT = MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD

  val MR3_AM_ACLS_ENABLED = "mr3.am.acls.enabled"
  val MR3_AM_ACLS_ENABLED_DEFAULT = true

  val MR3_AM_VIEW_ACLS = "mr3.am.view-acls"

  val MR3_AM_MODIFY_ACLS = "mr3.am.modify-acls"

  val MR3_AM_DAG_VIEW_ACLS = "mr3.am.dag.view-acls"

  val MR3_AM_DAG_MODIFY_ACLS = "mr3.am.dag.modify-acls"

  val MR3_CLUSTER_ADDITIONAL_CLASSPATH = "mr3.cluster.additional.classpath"

  val MR3_CLUSTER_USE_HADOOP_LIBS = "mr3.cluster.use.hadoop-libs"
  val MR3_CLUSTER_USE_HADOOP_LIBS_DEFAULT = false

  val MR3_AM_MAX_JAVA_HEAP_FRACTION = "mr3.am.max.java.heap.fraction"
  val MR3_AM_MAX_JAVA_HEAP_FRACTION_DEFAULT = 0.8d

  val MR3_CONTAINER_MAX_JAVA_HEAP_FRACTION = "mr3.container.max.java.heap.fraction"
  val MR3_CONTAINER_MAX_JAVA_HEAP_FRACTION_DEFAULT = 0.8d

  val MR3_ASYNC_LOGGING = "mr3.async.logging"
  val MR3_ASYNC_LOGGING_DEFAULT = true

  val MR3_LIB_URIS = "mr3.lib.uris"

  val MR3_AUX_URIS = "mr3.aux.uris"

  val MR3_QUEUE_NAME = "mr3.queue.name"

  val MR3_APPLICATION_TAGS = "mr3.application.tags"

  val MR3_APPLICATION_SCHEDULING_PROPERTIES_MAP = "mr3.application.scheduling.properties.map"

  val MR3_CREDENTIALS_PATH = "mr3.credentials.path"

  val MR3_AM_STAGING_DIR = "mr3.am.staging-dir"
  /**
   * System.getProperty is read once, when the object initializes, so later changes to user.name
   * are not seen. If the property is absent, string concatenation inserts "null" and gives
   * "/tmp/null/mr3/staging".
   */
  val MR3_AM_STAGING_DIR_DEFAULT = "/tmp/" + System.getProperty("user.name") + "/mr3/staging"

  val MR3_AM_STAGING_DIR_CHECK_OWNERSHIP_PERMISSION = "mr3.am.staging.dir.check.ownership.permission"
  val MR3_AM_STAGING_DIR_CHECK_OWNERSHIP_PERMISSION_DEFAULT = true

  val MR3_AM_RESOURCE_MEMORY_MB = "mr3.am.resource.memory.mb"
  val MR3_AM_RESOURCE_MEMORY_MB_DEFAULT = 4096

  val MR3_AM_RESOURCE_CPU_CORES = "mr3.am.resource.cpu.cores"
  val MR3_AM_RESOURCE_CPU_CORES_DEFAULT = 1

  val MR3_AM_MAX_APP_ATTEMPTS = "mr3.am.max.app.attempts"
  val MR3_AM_MAX_APP_ATTEMPTS_DEFAULT = 2

  val MR3_AM_LOG_LEVEL = "mr3.am.log.level"
  val MR3_AM_LOG_LEVEL_DEFAULT = "INFO"

  val MR3_AM_LOCAL_WORKING_DIR = "mr3.am.local.working-dir"
  /**
   * Built the same way as the staging default: one path per JVM user, fixed at object
   * initialization, with "null" in the path if user.name is unset.
   */
  val MR3_AM_LOCAL_WORKING_DIR_DEFAULT = "/tmp/" + System.getProperty("user.name") + "/mr3/working-dir"

  // See mr3/log4j2.properties
  val MR3_AM_LOCAL_LOG_DIR = "mr3.am.local.log-dir"
  /**
   * Same per-user pattern as the working directory, so the log, working and staging defaults for
   * one user all sit under /tmp/<user>/mr3.
   */
  val MR3_AM_LOCAL_LOG_DIR_DEFAULT = "/tmp/" + System.getProperty("user.name") + "/mr3/log-dir"

  val MR3_CANCEL_DELEGATION_TOKENS_ON_COMPLETION = "mr3.cancel.delegation.tokens.on.completion"
  val MR3_CANCEL_DELEGATION_TOKENS_ON_COMPLETION_DEFAULT = true

  val MR3_DAG_STATUS_POLLINTERVAL_MS = "mr3.dag.status.pollinterval.ms"
  val MR3_DAG_STATUS_POLLINTERVAL_MS_DEFAULT = 1000

  val MR3_AM_SESSION_MODE = "mr3.am.session.mode"
  val MR3_AM_SESSION_MODE_DEFAULT = false

  val MR3_SESSION_CLIENT_TIMEOUT_SECS = "mr3.session.client.timeout.secs"
  val MR3_SESSION_CLIENT_TIMEOUT_SECS_DEFAULT = 120

  val MR3_SESSION_DAG_SUBMIT_TIMEOUT_SECS = "mr3.session.dag.submit.timeout.secs"
  val MR3_SESSION_DAG_SUBMIT_TIMEOUT_SECS_DEFAULT = 300

  val MR3_AM_LAUNCH_CMD_OPTS = "mr3.am.launch.cmd-opts"
  /**
   * The trailing space after "true" keeps the two concatenated halves from fusing into one
   * malformed JVM flag. Keep a separator at the join if options are added.
   */
  val MR3_AM_LAUNCH_CMD_OPTS_DEFAULT = "-server -Djava.net.preferIPv4Stack=true " +
    "-Dhadoop.metrics.log.level=WARN -XX:+PrintGCDetails -verbose:gc -XX:+UseNUMA -XX:+UseParallelGC"

  // Overwrite "mr3.am.launch.env" when launching Kubernetes Pods.
  val MR3_AM_LAUNCH_ENV = "mr3.am.launch.env"
  /**
   * This is a plain literal, not an s-interpolated string, so $LD_LIBRARY_PATH and $HADOOP_HOME
   * reach the launch environment unexpanded. Adding an s prefix would make Scala try to resolve
   * them as identifiers.
   */
  val MR3_AM_LAUNCH_ENV_DEFAULT = "LD_LIBRARY_PATH=$LD_LIBRARY_PATH:$HADOOP_HOME/lib/native/"

  val MR3_AM_WORKER_MODE = "mr3.am.worker.mode"
  val MR3_AM_WORKER_MODE_DEFAULT = MR3Constants.MR3_WORKER_MODE_LOCAL
  // "cluster", "local"

  // used only in the session mode
  val MR3_AM_MAX_NUM_CONCURRENT_DAGS = "mr3.am.max.num.concurrent.dags"
  val MR3_AM_MAX_NUM_CONCURRENT_DAGS_DEFAULT = 128

  val MR3_AM_SHUTDOWN_RIGHTAWAY = "mr3.am.shutdown.rightaway"
  val MR3_AM_SHUTDOWN_RIGHTAWAY_DEFAULT = true

  val MR3_AM_SHUTDOWN_SLEEP_MAX_MS = "mr3.am.shutdown.sleep.max.ms"
  val MR3_AM_SHUTDOWN_SLEEP_MAX_MS_DEFAULT = 5000

  val MR3_AM_DELETE_LOCAL_WORKING_DIR = "mr3.am.delete.local.working-dir"
  val MR3_AM_DELETE_LOCAL_WORKING_DIR_DEFAULT = true

  val MR3_AM_TASKCOMMUNICATOR_TYPE = "mr3.am.taskcommunicator.type"
  val MR3_AM_TASKCOMMUNICATOR_TYPE_DEFAULT = MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOBUF

  val MR3_AM_TASKCOMMUNICATOR_THREAD_COUNT = "mr3.am.taskcommunicator.thread.count"
  val MR3_AM_TASKCOMMUNICATOR_THREAD_COUNT_DEFAULT = 30

  // by RMCommunicator
  val MR3_AM_RM_HEARTBEAT_INTERVAL_MS = "mr3.am.rm.heartbeat.interval.ms"
  val MR3_AM_RM_HEARTBEAT_INTERVAL_MS_DEFAULT = 1000

  val MR3_DAG_PRIORITY_SCHEME = "mr3.dag.priority.scheme"
  val MR3_DAG_PRIORITY_SCHEME_DEFAULT = MR3Constants.MR3_DAG_PRIORITY_SCHEME_FIFO

  val MR3_VERTEX_PRIORITY_SCHEME = "mr3.vertex.priority.scheme"
  val MR3_VERTEX_PRIORITY_SCHEME_DEFAULT = MR3Constants.VERTEX_PRIORITY_SCHEME_NORMALIZE

  val MR3_AM_CLIENT_THREAD_COUNT = "mr3.am.client.thread-count"
  val MR3_AM_CLIENT_THREAD_COUNT_DEFAULT = 32

  val MR3_AM_CLIENT_PORT_RANGE = "mr3.am.client.port-range"

  val MR3_HEARTBEAT_TASK_TIMEOUT_MS = "mr3.heartbeat.task.timeout.ms"
  /**
   * 120 * 1000 = 120000 ms (2 minutes), computed as Int.
   */
  val MR3_HEARTBEAT_TASK_TIMEOUT_MS_DEFAULT = 120 * 1000

  // SHOULD BE LARGER THAN HEARTBEAT_TASK_TIMEOUT
  // MR3Worker keeps trying to contact AM until it hears from AM for HEARTBEAT_CONTAINER_TIMEOUT milliseconds
  // during which a task running in MR3Worker might finish, and error messages and final notification to AM are blocked
  // thus HEARTBEAT_CONTAINER_TIMEOUT affects how long AM can keep ContainerWorker objects in memory unnecessarily
  val MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS = "mr3.heartbeat.container.timeout.ms"
  /**
   * 600 * 1000 = 600000 ms (10 minutes), five times the task timeout default.
   */
  val MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS_DEFAULT = 600 * 1000

  // Enforces the ordering stated above, task timeout < container timeout (120000 < 600000), for
  // the defaults only. Scala's assert is elidable, so compiler settings can drop it. A failure
  // throws AssertionError when MR3Conf is first used.
  assert (MR3_HEARTBEAT_TASK_TIMEOUT_MS_DEFAULT < MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS_DEFAULT)

  val MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS = "mr3.task.heartbeat.timeout.check.ms"
  /**
   * 30 * 1000 = 30000 ms. Per the comment below, RUNNING -> TASK_KILLED takes between 120 s and
   * 120 s + 30 s = 150 s with defaults.
   */
  val MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT = 30 * 1000

  val MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS = "mr3.container.heartbeat.timeout.check.ms"
  /**
   * 15 * 1000 = 15000 ms. The assert below requires this to stay under the 30000 ms task check
   * interval, so a container dropped for missing heartbeats is not re-added.
   */
  val MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT = 15 * 1000

  // containers that do not send heartbeats during HEARTBEAT_TASK_TIMEOUT are regarded as hanging even when idle
  // thus we check them every HEARTBEAT_TASK_TIMEOUT_CHECK_MS, which determines how long RUNNING -> TASK_KILLED may take
  // for example, the shortest possible delay is between HEARTBEAT_TASK_TIMEOUT and HEARTBEAT_TASK_TIMEOUT + HEARTBEAT_TASK_TIMEOUT_CHECK_MS

  // idle containers are killed in a short notice if they do not send heartbeats during HEARTBEAT_CONTAINER_TIMEOUT_CHECK_MS
  assert (MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT < MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT)
  // otherwise, after a container is removed due to no heartbeat, it will be added back (if TaskHeartbeatHandler still remembers it)

  val MR3_CONTAINER_IDLE_TIMEOUT_MS = "mr3.container.idle.timeout.ms"
  /**
   * The trailing L makes this a Long: 5 * 60 * 1000 = 300000 ms (5 minutes). Most other
   * millisecond defaults here are Int, so readers must use the matching type.
   */
  val MR3_CONTAINER_IDLE_TIMEOUT_MS_DEFAULT = 5 * 60 * 1000L

  val MR3_AM_NODE_BLACKLISTING_ENABLED = "mr3.am.node-blacklisting.enabled"
  val MR3_AM_NODE_BLACKLISTING_ENABLED_DEFAULT = false

  val MR3_AM_MAX_TASK_FAILURE_PERCENT = "mr3.am.maxtaskfailure.percent"
  val MR3_AM_MAX_TASK_FAILURE_PERCENT_DEFAULT = 5

  val MR3_AM_MAX_SAFE_RESOURCE_PERCENT_BLACKLISTED = "mr3.am.max.safe.resource.percent.blacklisted"
  /**
   * Percent value. The default maximum, 50, sits above the minimum at 180, 10.
   */
  val MR3_AM_MAX_SAFE_RESOURCE_PERCENT_BLACKLISTED_DEFAULT = 50

  val MR3_AM_MIN_SAFE_RESOURCE_PERCENT_BLACKLISTED = "mr3.am.min.safe.resource.percent.blacklisted"
  val MR3_AM_MIN_SAFE_RESOURCE_PERCENT_BLACKLISTED_DEFAULT = 10

  val MR3_DAG_DELETE_LOCAL_DIR = "mr3.dag.delete.local.dir" // not used yet
  val MR3_DAG_DELETE_LOCAL_DIR_DEFAULT = false

  // should be true; it can be false for debugging purpose
  val MR3_DAG_RECOVERY_ENABLED = "mr3.dag.recovery.enabled"
  val MR3_DAG_RECOVERY_ENABLED_DEFAULT = true

  val MR3_AM_MAX_FINISHED_REPORTED_DAGS = "mr3.am.max.finished.reported.dags"
  val MR3_AM_MAX_FINISHED_REPORTED_DAGS_DEFAULT = 10 // does not affect performance at all even if set to a large number

  val MR3_AM_GENERATE_DAG_GRAPH_VIZ = "mr3.am.generate.dag.graph.viz"
  val MR3_AM_GENERATE_DAG_GRAPH_VIZ_DEFAULT = false

  val MR3_AM_LOCAL_RESOURCESCHEDULER_MIN_MEMORY_MB = "mr3.am.local.resourcescheduler.min.memory.mb"
  val MR3_AM_LOCAL_RESOURCESCHEDULER_MIN_MEMORY_MB_DEFAULT = 256

  val MR3_AM_LOCAL_RESOURCESCHEDULER_MAX_MEMORY_MB = "mr3.am.local.resourcescheduler.max.memory.mb"
  /**
   * 4 * 1024 = 4096 MB, sixteen times the 256 MB minimum above.
   */
  val MR3_AM_LOCAL_RESOURCESCHEDULER_MAX_MEMORY_MB_DEFAULT = 4 * 1024

  val MR3_AM_LOCAL_RESOURCESCHEDULER_CPU_CORES = "mr3.am.local.resourcescheduler.max.cpu.cores"
  val MR3_AM_LOCAL_RESOURCESCHEDULER_CPU_CORES_DEFAULT = 16

  // fraction of nativeMemoryMb available to local ContainerWorker
  val MR3_AM_LOCAL_RESOURCESCHEDULER_NATIVE_FRACTION = "mr3.am.local.resourcescheduler.native.fraction"
  /**
   * With 0.0, a local ContainerWorker gets none of nativeMemoryMb by default.
   */
  val MR3_AM_LOCAL_RESOURCESCHEDULER_NATIVE_FRACTION_DEFAULT = 0.0d

  val MR3_AM_RESOURCESCHEDULER_MAX_REQUESTS_PER_TASKSCHEDULER = "mr3.am.resourcescheduler.max.requests.per.taskscheduler"
  val MR3_AM_RESOURCESCHEDULER_MAX_REQUESTS_PER_TASKSCHEDULER_DEFAULT = 10

  // container scheduler scheme
  val MR3_CONTAINER_SCHEDULER_SCHEME = "mr3.container.scheduler.scheme" // by MR3DAGScheduler
  val MR3_CONTAINER_SCHEDULER_SCHEME_DEFAULT = MR3Constants.MR3_CONTAINER_SCHEDULER_SCHEME_NONE
  // "none", "locality", "former-preferred-locality"

  // remove empty TaskScheduler and ContainerScheduler on the fly
  val MR3_CONTAINER_SCHEDULER_REMOVE_EMPTY_KIND = "mr3.container.scheduler.remove.empty.kind"
  val MR3_CONTAINER_SCHEDULER_REMOVE_EMPTY_KIND_DEFAULT = false

  // DAG queue scheme
  val MR3_DAG_QUEUE_SCHEME = "mr3.dag.queue.scheme" // by LeafQueue
  val MR3_DAG_QUEUE_SCHEME_DEFAULT = MR3Constants.MR3_DAG_QUEUE_SCHEME_COMMON
  // "fifo": successive DAGs admitted (if free containers exist) as long as resources for lower-order DAGs are not exhausted
  // "priority": DAGs are ordered by priorities, possibly allocating more tasks than the remaining available slots to high-priority DAGs
  // "round-robin": DAGs in the priority queue takes turn, one task per turn, inside each scheduling iteration

  // TaskAttempt queue scheme
  val MR3_TASKATTEMPT_QUEUE_SCHEME = "mr3.taskattempt.queue.scheme" // by TaskScheduler
  val MR3_TASKATTEMPT_QUEUE_SCHEME_DEFAULT = MR3Constants.MR3_TASKATTEMPT_QUEUE_SCHEME_OPT

  // setting for MR3SparkDelayedTaskScheduler
  val MR3_SPARK_DELAY_SCHEDULING_INTERVAL_MS = "mr3.spark.delay.scheduling.interval.ms"
  val MR3_SPARK_DELAY_SCHEDULING_INTERVAL_MS_DEFAULT = 1000

/////

  // NOT USED (hive.container.stop.cross.dag.reuse)
  val MR3_CONTAINER_STOP_CROSS_DAG_REUSE = "mr3.container.stop.cross.dag.reuse"
  val MR3_CONTAINER_STOP_CROSS_DAG_REUSE_DEFAULT = true

  // applied in MR3DAGAppMaster to determine whether MR3DAGSchedulerLocal or MR3DAGSchedulerYarn is instantiated
  // see MultiResourceScheduler.init()
  val MR3_CONTAINER_REUSE = "mr3.container.reuse"
  val MR3_CONTAINER_REUSE_DEFAULT = false

  val MR3_CONTAINER_RESOURCESCHEDULER_TYPE = "mr3.container.resourcescheduler.type"
  val MR3_CONTAINER_RESOURCESCHEDULER_TYPE_DEFAULT = MR3Constants.MR3_RESOURCESCHEDULER_LOCAL
  // "local", "yarn"

  val MR3_CONTAINER_COMBINE_TASKATTEMPTS = "mr3.container.combine.taskattempts"
  val MR3_CONTAINER_COMBINE_TASKATTEMPTS_DEFAULT = true

  val MR3_CONTAINER_MIX_TASKATTEMPTS = "mr3.container.mix.taskattempts"
  val MR3_CONTAINER_MIX_TASKATTEMPTS_DEFAULT = true

  val MR3_CONTAINER_MAX_NUM_WORKERS = "mr3.container.max.num.workers"
  /**
   * Int.MaxValue leaves the worker count effectively uncapped unless it is configured.
   */
  val MR3_CONTAINER_MAX_NUM_WORKERS_DEFAULT = Int.MaxValue

  // See mr3/container-log4j2.properties
  val MR3_CONTAINER_LOG_LEVEL = "mr3.container.log.level"
  val MR3_CONTAINER_LOG_LEVEL_DEFAULT = "INFO"

  val MR3_USE_DAEMON_SHUFFLEHANDLER = "mr3.use.daemon.shufflehandler"
  val MR3_USE_DAEMON_SHUFFLEHANDLER_DEFAULT = 0 // 0: not use; 1: use; 2: use and launch ShuffleHandler as needed

  // daemon processes of MR3 (DaemonContainerLauncher)
  // (pod-name used with kubectl, pod-ip used with CreateShuffleHandlerRequest)
  val MR3_DAEMON_SHUFFLE_SERVICE_ID = "mr3.daemon.shuffle.service-id"

  val MR3_DAEMON_SHUFFLE_PORT = "mr3.daemon.shuffle.port"

  // override following tez.am.launch/task.launch/11/12 specified by used, which are set automatically anyway
  val MR3_CONTAINER_LAUNCH_CMD_OPTS = "mr3.container.launch.cmd-opts" // not actually used (see MR3Runner, which sets tez.{am|task}.launch.cmd-opts)
  val MR3_CONTAINER_LAUNCH_CMD_OPTS_DEFAULT = "-server -Djava.net.preferIPv4Stack=true " +
    "-Dhadoop.metrics.log.level=WARN -XX:+PrintGCDetails -verbose:gc -XX:+UseNUMA -XX:+UseParallelGC"

  // Overwrite "mr3.am.launch.env" when launching Kubernetes Pods.
  val MR3_CONTAINER_LAUNCH_ENV = "mr3.container.launch.env" // not actually used (see MR3Runner, which sets tez.{am|task}.launch.env)
  val MR3_CONTAINER_LAUNCH_ENV_DEFAULT = "LD_LIBRARY_PATH=$LD_LIBRARY_PATH:$HADOOP_HOME/lib/native/"

  val MR3_CONTAINER_KILL_POLICY = "mr3.container.kill.policy"
  val MR3_CONTAINER_KILL_POLICY_DEFAULT = MR3Constants.MR3_CONTAINER_KILL_WAIT_WORKERVERTEX

  // We run a DAG only when cluster resource is equal to or larger than the following.
  // Otherwise, DAGAppMaster.serviceStart() throws ServiceStateChangeRequestEvent(STOPPED).
  // This setting is ignored if AM Pod is deployed via the new scheme of Hive-MR3
  // (in which case HiveServer2 waits for all MR3Workers to be ready).

  val MR3_AM_MIN_CLUSTER_RESOURCE_MEMORY_MB = "mr3.am.min.cluster.resource.memory.mb"
  /**
   * 40 * 1024 = 40960 MB (40 GB). Together with the 160 cores below, this is the minimum cluster
   * size described above.
   */
  val MR3_AM_MIN_CLUSTER_RESOURCE_MEMORY_MB_DEFAULT = 40 * 1024

  val MR3_AM_MIN_CLUSTER_RESOURCE_CPU_CORES = "mr3.am.min.cluster.resource.cpu.cores"
  val MR3_AM_MIN_CLUSTER_RESOURCE_CPU_CORES_DEFAULT = 160

  val MR3_AM_TASK_MAX_FAILED_ATTEMPTS = "mr3.am.task.max.failed.attempts"
  val MR3_AM_TASK_MAX_FAILED_ATTEMPTS_DEFAULT = 3

  // TaskAttempts that succeeded on faulty machines are rerun only when the number of failed attempts is greater than
  // or equal to the specified,value (instead of rerunning Vertex)
  val MR3_AM_TASK_RERUN_INVALIDATE_THRESHOLD_COUNT = "mr3.am.task.rerun.invalidate.threshold.count"
  val MR3_AM_TASK_RERUN_INVALIDATE_THRESHOLD_COUNT_DEFAULT = 1

  // list of comma-separated Tez error enums, none of which triggers a task failure
  val MR3_AM_TASK_NO_RETRY_ERRORS = "mr3.am.task.no.retry.errors"
  val MR3_AM_TASK_NO_RETRY_ERRORS_DEFAULT = ""

  // if true, a task retries upon org.apache.tez.dag.api.TaskAttemptEndReason.EXECUTOR_BUSY
  val MR3_AM_TASK_RETRY_ON_FATAL_ERROR = "mr3.am.task.retry.on.fatal.error"
  val MR3_AM_TASK_RETRY_ON_FATAL_ERROR_DEFAULT = false

  // if true, sends DataMovementEvent as soon as each TaskAttempt completes for a Vertex
  val MR3_AM_NOTIFY_DESTINATION_VERTEX_COMPLETE = "mr3.am.notify.destination.vertex.complete"
  val MR3_AM_NOTIFY_DESTINATION_VERTEX_COMPLETE_DEFAULT = false

  // Callled by VertexImpl.setupOutput API {call MROutputCommitter.commitOutput()},
  // by VertexImpl.commitVertexOutputs() API {call OutputCommitter.commitOutput()}.
  // Called by VertexImpl.progress API {call MRTask.initialize(), close()}
  // NOTE: should be always true. This config is never used.
  val MR3_AM_COMMIT_ALL_OUTPUTS_ON_DAG_SUCCESS = "mr3.am.commit-all-outputs-on-dag-success"
  val MR3_AM_COMMIT_ALL_OUTPUTS_ON_DAG_SUCCESS_DEFAULT = true

  // if true, MR3Client checks the class org.apache.tez.dag.app.dag.impl.DAGImpl in DAGPlan to see if it is the default DAGImpl
  val MR3_AM_PERMIT_CUSTOM_USER_CLASS = "mr3.am.permit.custom.user.class"
  val MR3_AM_PERMIT_CUSTOM_USER_CLASS_DEFAULT = false

  // concurrent run of TaskAttempts for speculative execution
  val MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT = "mr3.am.task.concurrent.run.threshold.percent"
  /**
   * 100 percent is the value the existing comment ties to never launching a speculative
   * TaskAttempt; lower it to enable concurrent runs.
   */
  val MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT_DEFAULT = 100 // never runs the speculative TaskAttempt

  // wait for at least MIN_THRESHOLD_MS milliseconds before speculative execution
  val MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS = "mr3.am.task.concurrent.run.min.threshold.ms"
  /**
   * 10000 ms, so a speculative attempt waits at least 10 s.
   */
  val MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS_DEFAULT = 10000

  val MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER = "mr3.am.task.concurrent.run.multiplier"
  val MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER_DEFAULT = 2.0

  val MR3_AM_TASK_CONCURRENT_RUN_ENABLE_ROOT_VERTEX = "mr3.am.task.concurrent.run.enable.root.vertex"
  val MR3_AM_TASK_CONCURRENT_RUN_ENABLE_ROOT_VERTEX_DEFAULT = false

  // ContainerWorkerMaster sends GetTaskCommand to AM every GET_COMMAND_INTERVAL_MS milliseconds
  // ContainerWorkerMaster sends GetTaskCommand to AM for immediate task execution (not counting WaitForTaskCommand)
  val MR3_CONTAINER_GET_COMMAND_INTERVAL_MS = "mr3.container.get.command.interval.ms"
  /**
   * 2000 ms. The assert below keeps it under the 600000 ms container heartbeat timeout, so a
   * worker polls many times within one timeout window.
   */
  val MR3_CONTAINER_GET_COMMAND_INTERVAL_MS_DEFAULT = 2000

  // ContainerWorkerMaster sends GetTaskCommand to AM via RequestTaskProto when ContainerWorker is in RUNNING_IDLE state
  // Setting to a large number reduces the number of RequestTaskProto (which is extremely frequent)
  // but may lead to ignoring subsequent TaskRunnerCallable in queue

  assert (MR3_CONTAINER_GET_COMMAND_INTERVAL_MS_DEFAULT < MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS_DEFAULT)

  // 100 for very small DAGs but 500 for real experiments
  val MR3_CONTAINER_BUSY_WAIT_INTERVAL_MS = "mr3.container.busy.wait.interval.ms"
  val MR3_CONTAINER_BUSY_WAIT_INTERVAL_MS_DEFAULT = 100

  // do not set to small values; otherwise, task fails with ReadErrorShuffleData error
  val MR3_TASK_AM_HEARTBEAT_INTERVAL_MS = "mr3.task.am.heartbeat.interval.ms"
  val MR3_TASK_AM_HEARTBEAT_INTERVAL_MS_DEFAULT = 250

  // send occasional updates to AM, at least, during DataOuput-merge and DataInput-merge
  // 5000 for very small DAGs but 15000 for real experiments
  val MR3_TASK_AM_HEARTBEAT_DURATION_INTERVAL_MS = "mr3.task.am.heartbeat.duration.interval.ms"
  val MR3_TASK_AM_HEARTBEAT_DURATION_INTERVAL_MS_DEFAULT = 15000

  // send updates to AM every HEARTBEAT_COUNTER_INTERVAL_MS
  val MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS = "mr3.task.am.heartbeat.counter.interval.ms"
  val MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS_DEFAULT = 60000

  // Counter updates every 60000 ms must come before the 120000 ms task timeout, so the default
  // allows two updates per timeout window. Like the other asserts, this checks defaults only.
  assert (MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS_DEFAULT < MR3_HEARTBEAT_TASK_TIMEOUT_MS_DEFAULT)

  val MR3_TASK_MAX_EVENTS_PER_HEARTBEAT = "mr3.task.max.events.per.heartbeat"
  val MR3_TASK_MAX_EVENTS_PER_HEARTBEAT_DEFAULT = 500

  val MR3_CONTAINER_THREAD_KEEP_ALIVE_TIME_MS = "mr3.container.thread.keep.alive.time.ms"
  /**
   * 4000 ms. The trailing comment suggests a smaller value for ContainerWorker to terminate
   * sooner.
   */
  val MR3_CONTAINER_THREAD_KEEP_ALIVE_TIME_MS_DEFAULT = 4000 // set to smaller value to terminate ContainerWorker sooner and increate keepalive

  // when 1 TezChild runs in in a Container, 1 Waiting takes 200 milliseconds
  // when * TezChild's run in a Container, 1 Waiting takes * x 200 milliseconds
  // so we should take this into account in order to wait exactly for the specified amount of time
  val MR3_CONTAINER_COMMAND_NUM_WAITS_IN_RESERVED = "mr3.container.command.num.waits.in.reserved"
  val MR3_CONTAINER_COMMAND_NUM_WAITS_IN_RESERVED_DEFAULT = 180 // 1 minute

  // use both reserve limit in Waiting and GET_COMMAND_INTERVAL
  val MR3_CONTAINER_COMMAND_NUM_WAITS_TO_KILL = "mr3.container.command.num.waits.to.kill"
  val MR3_CONTAINER_COMMAND_NUM_WAITS_TO_KILL_DEFAULT = 6 // with GET_COMMAND_INTERVAL: 9 secs/2 = 4.5 seconds

  val MR3_CONTAINER_USE_TERMINATION_CHECKER = "mr3.container.use.termination.checker"
  val MR3_CONTAINER_USE_TERMINATION_CHECKER_DEFAULT = true

  val MR3_CONTAINER_TERMINATE_ON_FATAL_ERROR = "mr3.container.terminate.on.fatal.error"
  val MR3_CONTAINER_TERMINATE_ON_FATAL_ERROR_DEFAULT = false
    // it may help replacing problematic Pods, but takes too long to replace the entire fleet of MR3Workers in MR3Session
    // set to true only if running a single DAG using MR3DAGSchedulerLocal

  val MR3_CONTAINER_TERMINATION_CHECKER_TIMEOUT_MS = "mr3.container.termination.checker.timeout.ms"
  /**
   * 300000 ms (5 minutes).
   */
  val MR3_CONTAINER_TERMINATION_CHECKER_TIMEOUT_MS_DEFAULT = 300000

  // to test fault-tolerance (currently works only with MR3DAGSchedulerLocal)
  val MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS = "mr3.container.task.failure.num.sleeps"
  val MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS_DEFAULT = 0

  val MR3_CONTAINER_TASK_FAILURE_SLEEP_PERIOD_SECS = "mr3.container.task.failure.sleep.period.secs"
  val MR3_CONTAINER_TASK_FAILURE_SLEEP_PERIOD_SECS_DEFAULT = 15

  val MR3_CONTAINER_RUNTIME_AUTO_START_INPUT = "mr3.container.runtime.auto.start.input"
  val MR3_CONTAINER_RUNTIME_AUTO_START_INPUT_DEFAULT = false

  // a workaround for the mysterious bug (a new DFSClient never finishes RPC to NameNode)
  val MR3_CONTAINER_CLOSE_FILESYSTEM_UGI = "mr3.container.close.filesystem.ugi"
  val MR3_CONTAINER_CLOSE_FILESYSTEM_UGI_DEFAULT = false

  val MR3_CONTAINER_USE_FRAMEWORK_COUNTERS = "mr3.container.use.framework.counters"
  val MR3_CONTAINER_USE_FRAMEWORK_COUNTERS_DEFAULT = false
  // before the AM responds to GetCountersRequest, the client will retry (total 53 seconds wait. should override ipc.client.connect.max.retries.on.timeouts)
  // sometimes AM Web UI cannot show DAG counters, due to non-scalable implementation in Tez-ui

  val MR3_CONTAINER_LOCALIZE_PYTHON_RESOURCE_WORKING_DIR_UNSAFE = "mr3.container.localize.python.working.dir.unsafe"
  val MR3_CONTAINER_LOCALIZE_PYTHON_RESOURCE_WORKING_DIR_UNSAFE_DEFAULT = false

  val MR3_CONTAINER_USE_AM_CREDENTIALS_FOR_DAEMON = "mr3.container.use.am.credentials.for.daemon"
  val MR3_CONTAINER_USE_AM_CREDENTIALS_FOR_DAEMON_DEFAULT = true

  val MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_COMMIT_RATIO = "mr3.container.elastic.execution.memory.commit.ratio"
  /**
   * A ratio of 1.0 by default.
   */
  val MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_COMMIT_RATIO_DEFAULT = 1.0d

  // MR3CheckMemoryUsageTracker for checking memory usage of container every second
  val MR3_MEMORY_USAGE_CHECK_SCHEME = "mr3.memory.usage.check.scheme"
  val MR3_MEMORY_USAGE_CHECK_SCHEME_DEFAULT = MR3Constants.MEMORY_USAGE_CHECK_SCHEME_NONE
  // "none", "check-heap-used-post-gc"

  // window time (seconds) during which we keep track of GenerateHeapMemoryUsageEvents
  val MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS = "mr3.memory.usage.check.window.length.secs"
  /**
   * The window (600 s) divided by the event interval at 436 (10 s) gives 60 CheckMemoryUsageEvent
   * intervals per window.
   */
  val MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS_DEFAULT = 600

  // interval (seconds) to generate CheckMemoryUsageEvent's
  val MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS = "mr3.check.memory.usage.event.interval.secs"
  val MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS_DEFAULT = 10

  ////////// auto-scaling

  val MR3_ENABLE_AUTO_SCALING = "mr3.enable.auto.scaling"
  val MR3_ENABLE_AUTO_SCALING_DEFAULT = false

  // if AM detects resource sim >= 80% (default), it tries increasing resource by numDecrementHosts
  // (if >= 90%, numNodes < maxNumNodes, and sufficent time passed), percentage to scale in: 80% (default), 50%, 10%
  val MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT = "mr3.auto.scale.out.threshold.percent"
  /**
   * Percent. The default scale-out threshold, 80, sits above the scale-in threshold at 449, 50.
   */
  val MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT_DEFAULT = 80

  val MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT = "mr3.auto.scale.in.threshold.percent"
  val MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT_DEFAULT = 50

  // although MR3 forbids scaling below 80% of initialDagResourceCalculateNumNodes,
  // user may decrease this value to parity between initialDagResourceCalculateNumNodes and maxNumNodes
  val MR3_AUTO_SCALE_IN_MIN_HOSTS = "mr3.auto.scale.in.min.hosts"
  val MR3_AUTO_SCALE_IN_MIN_HOSTS_DEFAULT = 1 // AM makes a sanity check when computing 80% of initialDagResourceCalculateNumNodes

  // grace period over which MR3 does not make a scale-out: 300 (default), 60, 0
  // half of grace period when the cluster is relatively busy
  val MR3_AUTO_SCALE_OUT_GRACE_PERIOD_SECS = "mr3.auto.scale.out.grace.period.secs"
  /**
   * 5 * 60 = 300 s, matching the "300 (default)" in the comment above.
   */
  val MR3_AUTO_SCALE_OUT_GRACE_PERIOD_SECS_DEFAULT = 5*60

  // grace period over which MR3 does not make a scale-in: 60 (default), 15, 5, -1 (for immediate scale-out)
  val MR3_AUTO_SCALE_IN_DELAY_AFTER_SCALE_OUT_SECS = "mr3.auto.scale.in.delay.after.scale.out.secs"
  /**
   * Seconds; the comment above lists -1 as a permitted value.
   */
  val MR3_AUTO_SCALE_IN_DELAY_AFTER_SCALE_OUT_SECS_DEFAULT = 60

  // AM does not attempt auto-scale-in during scale-in grace period
  // grace period is set on individual hosts
  val MR3_AUTO_SCALE_IN_GRACE_PERIOD_SECS = "mr3.auto.scale.in.grace.period.secs"
  /**
   * 300 s, applied per host as stated above.
   */
  val MR3_AUTO_SCALE_IN_GRACE_PERIOD_SECS_DEFAULT = 300

  // if true, scale-in takes place only when the last DAG in AM finishes
  val MR3_AUTO_SCALE_IN_WAIT_DAG_FINISHED = "mr3.auto.scale.in.wait.dag.finished"
  val MR3_AUTO_SCALE_IN_WAIT_DAG_FINISHED_DEFAULT = true

  val MR3_AUTO_SCALE_OUT_NUM_INITIAL_CONTAINERS = "mr3.auto.scale.out.num.initial.containers"
  val MR3_AUTO_SCALE_OUT_NUM_INITIAL_CONTAINERS_DEFAULT = 0

  val MR3_AUTO_SCALE_OUT_NUM_INCREMENT_CONTAINERS = "mr3.auto.scale.out.num.increment.containers"
  val MR3_AUTO_SCALE_OUT_NUM_INCREMENT_CONTAINERS_DEFAULT = 0

  val MR3_AUTO_SCALE_IN_NUM_DECREMENT_HOSTS = "mr3.auto.scale.in.num.decrement.hosts"
  val MR3_AUTO_SCALE_IN_NUM_DECREMENT_HOSTS_DEFAULT = 0

  ////////// prometheus; caution: turn some of them on when running multiple D-DAGs using a single MR3 Session

  // whether to enable metrics of MR3 AM ("proc-role" label is "master")
  val MR3_PROMETHEUS_ENABLE_METRICS = "mr3.prometheus.enable.metrics"
  val MR3_PROMETHEUS_ENABLE_METRICS_DEFAULT = false

  // whether to enable metrics of JVM of MR3 AM; used only if MR3_PROMETHEUS_ENABLE_METRICS is turned on
  val MR3_PROMETHEUS_ENABLE_JVM_METRICS = "mr3.prometheus.enable.jvm.metrics"
  val MR3_PROMETHEUS_ENABLE_JVM_METRICS_DEFAULT = false

  val MR3_PROMETHEUS_HTTPSERVER_PORT = "mr3.prometheus.httpserver.port"
  /**
   * The AM metrics port is fixed at 9890, unlike the worker port below, which defaults to 0.
   */
  val MR3_PROMETHEUS_HTTPSERVER_PORT_DEFAULT = 9890

  // whether to enable metrics of MR3 Workers ("proc-role" label is "worker")
  val MR3_PROMETHEUS_WORKER_ENABLE_METRICS = "mr3.prometheus.worker.enable.metrics"
  val MR3_PROMETHEUS_WORKER_ENABLE_METRICS_DEFAULT = false

  // whether to enable metrics of JVM of MR3 Workers; used only if MR3_PROMETHEUS_WORKER_ENABLE_METRICS is turned on
  val MR3_PROMETHEUS_WORKER_ENABLE_JVM_METRICS = "mr3.prometheus.worker.enable.jvm.metrics"
  val MR3_PROMETHEUS_WORKER_ENABLE_JVM_METRICS_DEFAULT = false

  val MR3_PROMETHEUS_WORKER_HTTPSERVER_PORT = "mr3.prometheus.worker.httpserver.port"
  val MR3_PROMETHEUS_WORKER_HTTPSERVER_PORT_DEFAULT = 0 // let MR3 decide on port number to avoid conflict if multiple workers are on the same node

  ////////// security options
  // we are using hadoop.security.authentication in core-site.xml to check whether Kerberos authentication is used or not

  // yarn.resourcemanager.principal
  // ignored if MR3_AM_MODE_DEFAULT is not "yarn" ("kubernetes" or "local")
  val MR3_PRINCIPAL = "mr3.principal"
  val MR3_PRINCIPAL_DEFAULT = ""

  // yarn.resourcemanager.keytab
  // ignored if MR3_AM_MODE_DEFAULT is not "yarn" ("kubernetes" or "local")
  val MR3_KEYTAB = "mr3.keytab"
  val MR3_KEYTAB_DEFAULT = ""

  // a task for renewing delegation tokens wakes up at the multiple of (FRACTION * main.token.max-lifetime);
  // should be smaller than hive.cluster.delegation.token.renew-interval (default 86400000) or
  // mapreduce.hs.delegation.token.renew-interval
  val MR3_TOKEN_RENEWAL_FRACTION = "mr3.token.renewal.fraction"
  /**
   * The renewal task wakes at multiples of 0.75 * max-lifetime. For example, a max-lifetime of
   * 86400000 ms (24 h) gives wake-ups every 64800000 ms (18 h).
   */
  val MR3_TOKEN_RENEWAL_FRACTION_DEFAULT = 0.75d

  val MR3_TOKEN_RENEWAL_RETRY_INTERVAL_MS = "mr3.token.renewal.retry.interval.ms"
  /**
   * The trailing L makes this a Long: 60 * 60 * 1000 = 3600000 ms.
   */
  val MR3_TOKEN_RENEWAL_RETRY_INTERVAL_MS_DEFAULT = 60 * 60 * 1000L // one hour ("renewal.period" in StartAppMasterRequestProto)

  // properties in StartAppMasterRequestProto
  val MR3_TOKEN_RENEWAL_NUM_CREDENTIALS_FILES = "mr3.token.renewal.num.credentials.files"
  val MR3_TOKEN_RENEWAL_NUM_CREDENTIALS_FILES_DEFAULT = 5

  val MR3_TOKEN_RENEWAL_HDFS_ENABLED = "mr3.token.renewal.hdfs.enabled"
  val MR3_TOKEN_RENEWAL_HDFS_ENABLED_DEFAULT = false

  val MR3_TOKEN_RENEWAL_HIVE_ENABLED = "mr3.token.renewal.hive.enabled"
  val MR3_TOKEN_RENEWAL_HIVE_ENABLED_DEFAULT = false

  // Hive has its own setting for obtaining/renewing tokens (see HiveConf.ConfVars.HIVE_CLUSTER_DELEGATION_TOKEN_STORE_CLS)
  // BUT WE USE OUR OWN MECHANISM
  // should include Namenode for dfs.namenode.kerberos.principal.pattern
  val MR3_AM_TOKEN_RENEWAL_PATHS = "mr3.am.token.renewal.paths"

  val MR3_TOKEN_RENEWAL_PASS_CREDENTIALS_VIA_MEMORY = "mr3.token.renewal.pass.credentials.via.memory"
  val MR3_TOKEN_RENEWAL_PASS_CREDENTIALS_VIA_MEMORY_DEFAULT = true

  ////////// history loggers; by default, all history loggers are turned off

  val MR3_APP_HISTORY_LOGGING_ENABLED = "mr3.app.history.logging.enabled"
  val MR3_APP_HISTORY_LOGGING_ENABLED_DEFAULT = false

  val MR3_DAG_HISTORY_LOGGING_ENABLED = "mr3.dag.history.logging.enabled"
  val MR3_DAG_HISTORY_LOGGING_ENABLED_DEFAULT = false

  // by TaskAttemptFinishedEvent() (which TaskAttempt succeeded)
  // LARGE VOLUME!!!
  val MR3_TASK_HISTORY_LOGGING_ENABLED = "mr3.task.history.logging.enabled"
  val MR3_TASK_HISTORY_LOGGING_ENABLED_DEFAULT = false

  ////////// counters to represent FileSystem statistics

  val MR3_COUNTERS_MAX = "tez.counters.max"
  /**
   * At most 1200 counters, across at most 500 groups (566).
   */
  val MR3_COUNTERS_MAX_DEFAULT = 1200

  val MR3_COUNTERS_MAX_GROUPS = "tez.counters.max.groups"
  val MR3_COUNTERS_MAX_GROUPS_DEFAULT = 500

  val MR3_COUNTERS_COUNTER_NAME_MAX_LENGTH = "tez.counters.counter-name.max-length"
  /**
   * Length limits are in characters: 64 for counter names and 256 for group names (572).
   */
  val MR3_COUNTERS_COUNTER_NAME_MAX_LENGTH_DEFAULT = 64

  val MR3_COUNTERS_GROUP_NAME_MAX_LENGTH = "tez.counters.group-name.max-length"
  val MR3_COUNTERS_GROUP_NAME_MAX_LENGTH_DEFAULT = 256

/////

  val MR3_KUBERNETES_API_SERVER_URL = "mr3.k8s.api.server.url" // unused
  val MR3_KUBERNETES_API_SERVER_URL_DEFAULT = MR3Constants.KUBERNETES_MASTER_INTERNAL_URL

  val MR3_KUBERNETES_CLIENT_CONFIG_FILE = "mr3.k8s.client.config.file" // unused

  val MR3_KUBERNETES_SERVICE_ACCOUNT_USE_TOKEN_CA_CERT_PATH = "mr3.k8s.service.account.use.token.ca.cert.path"
  val MR3_KUBERNETES_SERVICE_ACCOUNT_USE_TOKEN_CA_CERT_PATH_DEFAULT = true

  val MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH = "mr3.k8s.service.account.token.path"
  /**
   * The standard path where Kubernetes mounts the Pod's service account token.
   */
  val MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH_DEFAULT = "/var/run/secrets/kubernetes.io/serviceaccount/token"

  val MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH = "mr3.k8s.service.account.token.ca.cert.path"
  /**
   * The standard path of the service account CA certificate, in the same mounted directory as the
   * token.
   */
  val MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH_DEFAULT = "/var/run/secrets/kubernetes.io/serviceaccount/ca.crt"

  val MR3_KUBERNETES_NAMESPACE = "mr3.k8s.namespace"
  val MR3_KUBERNETES_NAMESPACE_DEFAULT = "mr3"

  val MR3_KUBERNETES_AM_SERVICE_HOST = "mr3.k8s.am.service.host"

  val MR3_KUBERNETES_AM_SERVICE_PORT = "mr3.k8s.am.service.port"
  val MR3_KUBERNETES_AM_SERVICE_PORT_DEFAULT = MR3Constants.KUBERNETES_MASTER_SERVICE_PORT

  // how often we check for node status
  val MR3_KUBERNETES_NODES_POLLING_INTERVAL_MS = "mr3.k8s.nodes.polling.interval.ms"
  /**
   * 60 * 1000 = 60000 ms between node checks.
   */
  val MR3_KUBERNETES_NODES_POLLING_INTERVAL_MS_DEFAULT = 60 * 1000

  // how often we check for pod status
  val MR3_KUBERNETES_PODS_POLLING_INTERVAL_MS = "mr3.k8s.pods.polling.interval.ms"
  /**
   * 15 * 1000 = 15000 ms between pod checks, four times as often as node checks.
   */
  val MR3_KUBERNETES_PODS_POLLING_INTERVAL_MS_DEFAULT = 15 * 1000

  // how long we wait for a pod to be ready after it has been created
  val MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS = "mr3.k8s.pod.creation.timeout.ms"
  /**
   * 30 * 1000 = 30000 ms to wait for a new pod to be ready.
   */
  val MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS_DEFAULT = 30 * 1000

  val MR3_KUBERNETES_POD_IMAGE_PULL_POLICY = "mr3.k8s.pod.image.pull.policy"
  /**
   * A Kubernetes imagePullPolicy value: "Always", "IfNotPresent" or "Never".
   */
  val MR3_KUBERNETES_POD_IMAGE_PULL_POLICY_DEFAULT = "IfNotPresent"

  val MR3_KUBERNETES_POD_IMAGE_PULL_SECRETS = "mr3.k8s.pod.image.pull.secrets"

  val MR3_KUBERNETES_POD_MASTER_SERVICE_ACCOUNT = "mr3.k8s.pod.master.serviceaccount"

  val MR3_KUBERNETES_POD_WORKER_SERVICE_ACCOUNT = "mr3.k8s.pod.worker.serviceaccount"

  val MR3_KUBERNETES_POD_MASTER_IMAGE = "mr3.k8s.pod.master.image"

  // in the new scheme, HiveConf.ConfVars.MR3_AM_USER_NAME, which is always set to "mr3"
  val MR3_KUBERNETES_POD_MASTER_USER = "mr3.k8s.pod.master.user"

  // directories mounted as emptyDir (reserved empty sets EmptyDirVolumeSource to the default value {})
  val MR3_KUBERNETES_POD_MASTER_EMPTYDIRS = "mr3.k8s.pod.master.emptydirs"

  val MR3_KUBERNETES_POD_MASTER_HOSTPATHS = "mr3.k8s.pod.master.hostpaths"

  val MR3_KUBERNETES_POD_MASTER_NODE_SELECTOR = "mr3.k8s.pod.master.node.selector"

  val MR3_KUBERNETES_POD_MASTER_TOLERATION_SPECS = "mr3.k8s.pod.master.toleration.specs"

  val MR3_KUBERNETES_MASTER_WORKING_DIR = "mr3.k8s.master.working.dir"

  val MR3_KUBERNETES_MASTER_COMMAND = "mr3.k8s.master.command"
  val MR3_KUBERNETES_MASTER_COMMAND_DEFAULT = "/usr/bin/java"

  val MR3_KUBERNETES_MASTER_POD_AFFINITY_MATCH_LABEL = "mr3.k8s.master.pod.affinity.match.label"

  val MR3_KUBERNETES_MASTER_POD_ADDITIONAL_LABELS = "mr3.k8s.master.pod.additional.labels"

  // limitCores = multiplier * requestCores for instance in MR3ContainerLauncher
  val MR3_KUBERNETES_MASTER_POD_CPU_LIMIT_MULTIPLIER = "mr3.k8s.master.pod.cpu.limit.multiplier"
  /**
   * For example, 2 requested cores with 1.0 gives a limit of 2. With 1.5, the limit is 3.
   */
  val MR3_KUBERNETES_MASTER_POD_CPU_LIMIT_MULTIPLIER_DEFAULT = 1.0d

  val MR3_KUBERNETES_POD_WORKER_IMAGE = "mr3.k8s.pod.worker.image"

  // in the new scheme, HiveConf.ConfVars.MR3_AM_USER_NAME, which is always set to "mr3"
  val MR3_KUBERNETES_POD_WORKER_USER = "mr3.k8s.pod.worker.user"

  val MR3_KUBERNETES_POD_WORKER_EMPTYDIRS = "mr3.k8s.pod.worker.emptydirs" // directories mounted as emptyDir (reserved empty sets EmptyDirVolumeSource to the default value {})

  val MR3_KUBERNETES_POD_WORKER_HOSTPATHS = "mr3.k8s.pod.worker.hostpaths" // used if MR3_USE_DAEMON_SHUFFLEHANDLER is set to 0

  val MR3_KUBERNETES_POD_WORKER_ADDITIONAL_HOSTPATHS = "mr3.k8s.pod.worker.additional.hostpaths" // used in addition to MR3_KUBERNETES_POD_WORKER_HOSTPATHS

  val MR3_KUBERNETES_POD_WORKER_NODE_SELECTOR = "mr3.k8s.pod.worker.node.selector"

  val MR3_KUBERNETES_POD_WORKER_TOLERATION_SPECS = "mr3.k8s.pod.worker.toleration.specs"

  val MR3_KUBERNETES_POD_WORKER_NODE_AFFINITY_SPECS = "mr3.k8s.pod.worker.node.affinity.specs"

  val MR3_KUBERNETES_WORKER_WORKING_DIR = "mr3.k8s.worker.working.dir"

  val MR3_KUBERNETES_JAVA_IO_TMP_DIR = "mr3.k8s.java.io.tmpdir"
  val MR3_KUBERNETES_JAVA_IO_TMP_DIR_DEFAULT = "/tmp"

  val MR3_KUBERNETES_WORKER_COMMAND = "mr3.k8s.worker.command"
  val MR3_KUBERNETES_WORKER_COMMAND_DEFAULT = "/usr/bin/java"

  val MR3_KUBERNETES_WORKER_TOTAL_MAX_MEMORY_GB = "mr3.k8s.worker.total.max.memory.gb"
  /**
   * 1024 * 1024 = 1048576 GB, as the trailing comment notes. Int arithmetic, well within range.
   */
  val MR3_KUBERNETES_WORKER_TOTAL_MAX_MEMORY_GB_DEFAULT = 1024 * 1024 // matter in terms of canScaleOut() only when running a single DAG on K8s: 1PB = 1048576GB

  val MR3_KUBERNETES_WORKER_TOTAL_MAX_CPU_CORES = "mr3.k8s.worker.total.max.cpu.cores"
  /**
   * 1024 * 1024 = 1048576 cores, effectively no cap by default.
   */
  val MR3_KUBERNETES_WORKER_TOTAL_MAX_CPU_CORES_DEFAULT = 1024 * 1024

  // when allocating K8sContainer in K8sContainerLauncher
  val MR3_KUBERNETES_POD_CPU_CORES_MAX_MULTIPLER = "mr3.k8s.pod.cpu.cores.max.multiplier"
  /**
   * 1.0 by default, so the multiplier leaves the value unchanged unless configured.
   */
  val MR3_KUBERNETES_POD_CPU_CORES_MAX_MULTIPLER_DEFAULT = 1.0d

  // when allocating K8sContainer in K8sContainerLauncher
  val MR3_KUBERNETES_POD_MEMORY_MAX_MULTIPLER = "mr3.k8s.pod.memory.max.multiplier"
  /**
   * Same as the CPU multiplier: 1.0 by default.
   */
  val MR3_KUBERNETES_POD_MEMORY_MAX_MULTIPLER_DEFAULT = 1.0d

  val MR3_KUBERNETES_CONF_DIR_CONFIGMAP = "mr3.k8s.conf.dir.configmap"

  val MR3_KUBERNETES_CONF_DIR_MOUNT_DIR = "mr3.k8s.conf.dir.mount.dir"

  val MR3_KUBERNETES_KEYTAB_SECRET = "mr3.k8s.keytab.secret"

  val MR3_KUBERNETES_WORKER_SECRET = "mr3.k8s.worker.secret"

  val MR3_KUBERNETES_KEYTAB_MOUNT_DIR = "mr3.k8s.keytab.mount.dir"

  val MR3_KUBERNETES_KEYTAB_MOUNT_FILE = "mr3.k8s.keytab.mount.file"

  val MR3_KUBERNETES_MOUNT_KEYTAB_SECRET = "mr3.k8s.mount.keytab.secret" // unused

  val MR3_KUBERNETES_MOUNT_KEYTAB_SECRET_DEFAULT = false // unused

  val MR3_KUBERNETES_MOUNT_WORKER_SECRET = "mr3.k8s.mount.worker.secret" // unused

  val MR3_KUBERNETES_MOUNT_WORKER_SECRET_DEFAULT = false // unused

  val MR3_KUBERNETES_HOST_ALIASES = "mr3.k8s.host.aliases"

  val MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS = "mr3.k8s.shuffle.process.ports"
  /**
   * Kept as a String, not an Int.
   */
  val MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS_DEFAULT = "15551"

  val MR3_KUBERNETES_SHUFFLEHANDLER_PROCESS_MEMORY_MB = "mr3.k8s.shufflehandler.process.memory.mb"
  val MR3_KUBERNETES_SHUFFLEHANDLER_PROCESS_MEMORY_MB_DEFAULT = 1024 // unused

  // initial delay for probe to be initiated after Pod starts running
  // following recommendations to set initialDelaySeconds to a large value
  val MR3_KUBERNETES_READINESS_PROBE_INITIAL_DELAY_SECS = "mr3.k8s.readiness.probe.initial.delay.secs"
  /**
   * Kubernetes initialDelaySeconds for the readiness probe: 10 s after the container starts.
   */
  val MR3_KUBERNETES_READINESS_PROBE_INITIAL_DELAY_SECS_DEFAULT = 10

  // how often (in seconds) to perform probe after initialDelaySeconds
  // by default 10, minimum 1
  // we want Pod status to be updated as soon as possible
  val MR3_KUBERNETES_READINESS_PROBE_PERIOD_SECS = "mr3.k8s.readiness.probe.period.secs"
  /**
   * Kubernetes periodSeconds must be at least 1. With 10 s delay and 20 s period, the first two
   * probes happen at about 10 s and 30 s.
   */
  val MR3_KUBERNETES_READINESS_PROBE_PERIOD_SECS_DEFAULT = 20 // up to 20 seconds to detect initial resource

  // same as readiness probe, by default 10, minimum 1 (0 is not allowed)
  val MR3_KUBERNETES_LIVENESS_PROBE_INITIAL_DELAY_SECS = "mr3.k8s.liveness.probe.initial.delay.secs"
  /**
   * Kubernetes initialDelaySeconds for liveness, 20 s, twice the readiness delay.
   */
  val MR3_KUBERNETES_LIVENESS_PROBE_INITIAL_DELAY_SECS_DEFAULT = 20 // FIXME: should be an increasing function of the number of executors?

  val MR3_KUBERNETES_LIVENESS_PROBE_PERIOD_SECS = "mr3.k8s.liveness.probe.period.secs"
  /**
   * 40 s, twice the readiness period, so liveness is probed half as often as readiness.
   */
  val MR3_KUBERNETES_LIVENESS_PROBE_PERIOD_SECS_DEFAULT = 40

  val MR3_KUBERNETES_MASTER_PERSISTENTVOUMECLAIM_MOUNTS = "mr3.k8s.master.persistentvolumeclaim.mounts"

  val MR3_KUBERNETES_WORKER_PERSISTENTVOUMECLAIM_MOUNTS = "mr3.k8s.worker.persistentvolumeclaim.mounts"

  val MR3_KUBERNETES_POD_WORKER_SECURITY_CONTEXT_SYSCTLS = "mr3.k8s.pod.worker.security.context.sysctls"

  // init container for initializing sysctl parameters
  val MR3_KUBERNETES_POD_WORKER_INIT_CONTAINER_COMMAND = "mr3.k8s.pod.worker.init.container.command"

  val MR3_KUBERNETES_POD_WORKER_INIT_CONTAINER_IMAGE = "mr3.k8s.pod.worker.init.container.image"

  val MR3_KUBERNETES_MASTER_LOCAL_DIR_PERSISTENTVOLUMES = "mr3.k8s.master.local.dir.persistentvolumes"

  val MR3_KUBERNETES_WORKER_LOCAL_DIR_PERSISTENTVOLUMES = "mr3.k8s.worker.local.dir.persistentvolumes"

  val MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGECLASS = "mr3.k8s.local.dir.persistentvolume.storageclass"

  val MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGE = "mr3.k8s.local.dir.persistentvolume.storage"

/////

  val MR3_RESOURCE_CALCULATOR_PROCESS_TREE_CLASS = "mr3.resource.calculator.process-tree.class"

}

/**
 * Settings read through typed getters. MR3ConfBuilder builds one, and MR3ConfImpl holds the values.
 */
trait MR3Conf {
  private[mr3] def keyValues: Map[String,String]
  def getOption(key: String): Option[String]
  def get(key: String, defaultValue: String): String
  def get(key: String): String
  def getStrings(key: String, defaultValue: Array[String]): Array[String]
  def getStrings(key: String): Array[String]
  def getBoolean(key: String, defaultValue: Boolean): Boolean
  def getInt(key: String, defaultValue: Int): Int
  def getLong(key: String, defaultValue: Long): Long
  def toHadoopConf(): Configuration
  def createHadoopConf(): Configuration
  def add(keyValues: Seq[(String,String)]): MR3Conf
  def add(confProto: DAGAPI.ConfigurationProto): MR3Conf
  def getRuntime(): String
  def getMasterMode(): String
  def getAmAclsEnabled(): Boolean
  def getClusterAdditionalClasspath(): String
  def getClusterUseHadoopLibs(): Boolean
  def getAmMaxJavaHeapFraction(): Double
  def getContainerMaxJavaHeapFraction(): Double
  def getAsyncLogging(): Boolean
  def getLibUris(): Array[String]
  def getAuxUris(): Array[String]
  def getQueueName(): Option[String]
  def getApplicationTags(): Option[String]
  def getApplicationSchedulingPropertiesMap(): Option[String]
  def getCredentialsPath(): Option[String]
  def getAmStagingDir(): String
  def getAmStagingDirCheckOwnershipPermission(): Boolean
  def getAmResourceMemoryMb(): Int
  def getAmResourceCpuCores(): Int
  def getAmMaxAppAttempts(): Int
  def getAmLogLevel(): String
  def getAmLocalWorkingDir(): String
  def getAmLocalLogDir(): String
  def getCancelDelegationTokenOnCompletion(): Boolean
  def getDagStatusPollInterval(): Int
  def getAmSessionMode(): Boolean
  def getSessionClientTimeout(): Int
  def getAmLaunchCmdOpts(): String
  def getAmLaunchEnv(): String
  def getAmWorkerMode(): String
  def getAmMaxNumConcurrentDags(): Int
  def getAmShutdownRightaway(): Boolean
  def getAmShutdownSleepMax(): Int
  def getAmDeleteLocalWorkingDir(): Boolean
  def getTaskCommunicatorType(): String
  def getTaskCommunicatorThreadCount(): Int
  def getAmRmHeartbeatInterval(): Int
  def getDagPriorityScheme(): String
  def getVertexPriorityScheme(): String
  def getAmClientThreadCount(): Int
  def getHeartbeatTaskTimeout(): Int
  def getHeartbeatContainerTimeout(): Int
  def getTaskHeartbeatTimeoutCheck(): Int
  def getContainerHeartbeatTimeoutCheck(): Int
  def getContainerIdleTimeout(): Long
  def getNodeBlacklistingEnabled(): Boolean
  def getMaxTaskFailurePercent(): Int
  def getMaxSafeResourcePercentBlacklisted(): Int
  def getMinSafeResourcePercentBlacklisted(): Int
  def getDagDeleteLocalDir(): Boolean
  def getDagRecoveryEnabled(): Boolean
  def getMaxFinishedReportedDags(): Int
  def getGenerateDagGraphViz(): Boolean
  def getAmLocalResourceSchedulerMinMemoryMb(): Int
  def getAmLocalResourceSchedulerMaxMemoryMb(): Int
  def getAmLocalResourceSchedulerCpuCores(): Int
  def getAmLocalResourceSchedulerNativeFraction(): Double
  def getResourceSchedulerMaxRequestsPerTaskScheduler(): Int
  def getContainerSchedulerScheme(): String
  def getContainerSchedulerRemoveEmptyKind(): Boolean
  def getDagQueueScheme(): String
  def getTaskAttemptQueueScheme(): String
  def getSparkDelaySchedulingInterval(): Int
  def getContainerStopCrossDagReuse(): Boolean
  def getContainerReuse(): Boolean
  def getContainerResourceSchedulerType(): String
  def getContainerCombineTaskAttempts(): Boolean
  def getContainerMixTaskAttempts(): Boolean
  def getContainerMaxNumWorkers(): Int
  def getContainerLaunchCmdOpts(): String
  def getContainerLaunchEnv(): String
  def getContainerKillPolicy(): String
  def getAmMinClusterResourceMemoryMb(): Int
  def getAmMinClusterResourceCpuCores(): Int
  def getTaskMaxFailedAttempts(): Int
  def getTaskRerunInvalidateThresholdCount(): Int
  def getTaskNoRetryErrors(): String
  def getTaskRetryOnFatalError(): Boolean
  def getCommitAllOutputsOnDagSuccess(): Boolean
  def getAmPermitCustomUserClass(): Boolean
  def getTaskConcurrentRunThresholdPercent(): Int
  def getTaskConcurrentRunMinThreshold(): Int
  def getTaskConcurrentRunMultiplier(): Double
  def getTaskConcurrentRunEnableRootVertex(): Boolean
  def getContainerGetCommandInterval(): Int
  def getContainerBusyWaitInterval(): Int
  def getTaskAmHeartbeatInterval(): Int
  def getTaskAmHeartbeatDurationInterval(): Int
  def getTaskAmHeartbeatCounterInterval(): Int
  def getTaskMaxEventsPerHeartbeat(): Int
  def getContainerThreadKeepAliveTime(): Int
  def getContainerCommandNumWaitsInReserved(): Int
  def getContainerCommandNumWaitsToKill(): Int
  def getContainerUseTerminationChecker(): Boolean
  def getContainerTerminateOnFatalError(): Boolean
  def getContainerTerminationCheckerTimeout(): Int
  def getContainerTaskFailureNumSleeps(): Int
  def getContainerTaskFailureSleepPeriod(): Int
  def getContainerRuntimeAutoStartInput(): Boolean
  def getContainerCloseFileSystemUgi(): Boolean
  def getContainerUseFrameworkCounters(): Boolean
  def getContainerLocalizePythonResourceWorkingDirUnsafe(): Boolean
  def getContainerElasticExecutionMemoryCommitRatio(): Double
  def getMemoryUsageCheckScheme(): String
  def getMemoryUsageCheckWindowLength(): Int
  def getCheckMemoryUsageEventInterval(): Int
  def getEnableAutoScaling(): Boolean
  def getAutoScaleOutThresholdPercent(): Int
  def getAutoScaleInThresholdPercent(): Int
  def getAutoScaleInMinHosts(): Int
  def getAutoScaleOutGracePeriod(): Int
  def getAutoScaleInDelayAfterScaleOut(): Int
  def getAutoScaleInGracePeriod(): Int
  def getAutoScaleInWaitDagFinished(): Boolean
  def getAutoScaleOutNumInitialContainers(): Int
  def getAutoScaleOutNumIncrementContainers(): Int
  def getAutoScaleInNumDecrementHosts(): Int
  def getPrometheusEnableMetrics(): Boolean
  def getPrometheusEnableJvmMetrics(): Boolean
  def getPrometheusHttpServerPort(): Int
  def getPrometheusWorkerEnableMetrics(): Boolean
  def getPrometheusWorkerEnableJvmMetrics(): Boolean
  def getPrometheusWorkerHttpServerPort(): Int
  def getPrincipal(): String
  def getKeytab(): String
  def getTokenRenewalFraction(): Double
  def getTokenRenewalRetryInterval(): Long
  def getTokenRenewalNumCredentialsFile(): Int
  def getTokenRenewalHdfsEnabled(): Boolean
  def getTokenRenewalHiveEnabled(): Boolean
  def getTokenRenewalEnabled(): Boolean
  def getAmTokenRenewalPaths(): String
  def getTokenRenewalPassCredentialsViaMemory(): Boolean
  def getAppHistoryLoggingEnabled(): Boolean
  def getDagHistoryLoggingEnabled(): Boolean
  def getTaskHistoryLoggingEnabled(): Boolean
  def getHistoryLoggingEnabled(): Boolean
  def getK8sApiServerUrl(): String
  def getK8sClientConfigFile(): String
  def getK8sServiceAccountUseTokenCaCertPath(): Boolean
  def getK8sServiceAccountTokenPath(): String
  def getK8sServiceAccountCaCertPath(): String
  def getK8sNamespace(): String
  def getK8sAmServiceHost(): String
  def getK8sAmServicePort(): Int
  def getK8sNodesPollingInterval(): Int
  def getK8sPodsPollingInterval(): Int
  def getK8sPodCreationTimeout(): Int
  def getK8sPodImagePullPolicy(): String
  def getK8sPodImagePullSecrets(): String
  def getK8sPodMasterServiceAccount(): String
  def getK8sPodWorkerServiceAccount(): String
  def getK8sPodMasterImage(): String
  def getK8sPodMasterUser(): String
  def getK8sPodMasterEmptyDirs(): String
  def getK8sPodMasterHostPaths(): String
  def getK8sPodMasterNodeSelector(): String
  def getK8sPodMasterTolerationSpecs(): String
  def getK8sMasterWorkingDir(): String
  def getK8sMasterCommand(): String
  def getK8sMasterPodAffinityMatchLabel(): String
  def getK8sMasterPodAdditionalLabels(): String
  def getK8sMasterPodCpuLimitMultiplier(): Double
  def getK8sPodWorkerImage(): String
  def getK8sPodWorkerUser(): String
  def getK8sPodWorkerEmptyDirs(): String
  def getK8sPodWorkerHostPaths(): String
  def getK8sPodWorkerAdditionalHostPaths(): String
  def getK8sPodWorkerNodeSelector(): String
  def getK8sPodWorkerTolerationSpecs(): String
  def getK8sPodWorkerNodeAffinitySpecs(): String
  def getK8sWorkerWorkingDir(): String
  def getK8sJavaIoTmpDir(): String
  def getK8sWorkerCommand(): String
  def getK8sWorkerTotalMaxMemoryGb(): Int
  def getK8sWorkerTotalMaxCpuCores(): Int
  def getK8sPodCpuCoresMaxMultiplier(): Double
  def getK8sPodMemoryMaxMultiplier(): Double
  def getK8sConfDirConfigMap(): String
  def getK8sConfDirMountDir(): String
  def getK8sKeytabSecret(): String
  def getK8sWorkerSecret(): String
  def getK8sKeytabMountDir(): String
  def getK8sKeytabMountFile(): String
  def getK8sMountKeytabSecret(): Boolean
  def getK8sMountWorkerSecret(): Boolean
  def getK8sHostAliases(): String
  def getK8sShuffleProcessPorts(): String
  def getK8sShuffleHandlerProcessMemoryMb(): Int
  def getK8sReadinessProbeInitialDelay(): Int
  def getK8sReadinessProbePeriod(): Int
  def getK8sLivenessProbeInitialDelay(): Int
  def getK8sLivenessProbePeriod(): Int
  def getK8sMasterPersistentVolumeClaimMounts(): String
  def getK8sWorkerPersistentVolumeClaimMounts(): String
  def getK8sPodWorkerSecurityContextSysctls(): String
  def getK8sPodWorkerInitContainerCommand(): String
  def getK8sPodWorkerInitContainerImage(): String
  def getK8sMasterLocalDirPersistentVolumes(): String
  def getK8sWorkerLocalDirPersistentVolumes(): String
  def getK8sLocalDirPersistentVolumeStorageClass(): String
  def getK8sLocalDirPersistentVolumeStorage(): String
}
