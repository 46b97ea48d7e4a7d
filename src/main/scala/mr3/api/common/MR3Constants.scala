package mr3.api.common

import org.apache.hadoop.fs.permission.FsPermission

object MR3Constants {

  val MR3_RUNTIME_TEZ: String = "tez"
  val MR3_RUNTIME_SPARK: String = "spark"

  val MR3_SITE_XML: String = "mr3-site.xml"
  val MR3_APPLICATION_TYPE: String = "mr3"
  val MR3_ARCHIVE_LOCAL_RESOURCE_NAME: String = "mr3lib"
  val MR3_CLIENT_VERSION_ENV: String = "MR3_CLIENT_VERSION"
  val MR3_CLIENT_VERSION_ENV_DEFAULT: String = "default"
  val MR3_ROOT_LOGGER_NAME: String = "mr3.root.logger"

  /** Environmental variable for Application Master and containers.
    */
  val MR3_CONTAINER_LOG_PARAMS: String = "MR3_CONTAINER_LOG_PARAMS"
  val MR3_CONTAINER_LOG_PARAMS_SEPARATOR: String = ";"

  /**
    * local-thread mode: DAGAppMaster runs as a thread from client; runs only on a single node
    * local-process mode: DAGAppMaster runs as a process from client; runs only on a single node
    * yarn mode: DAGAppMaster runs as a process on any node; Workers run on any node
    * kubernetes mode: DAGAppMaster runs as a process on any node (or outside a pod); Workers run on any node
    */
  val MR3_MASTER_MODE_LOCAL_THREAD: String = "local-thread"
  val MR3_MASTER_MODE_LOCAL_PROCESS: String = "local-process"
  val MR3_MASTER_MODE_YARN: String = "yarn"
  val MR3_MASTER_MODE_KUBERNETES: String = "kubernetes"
  val MR3_MASTER_MODES: Seq[String] = Seq(MR3_MASTER_MODE_LOCAL_THREAD, MR3_MASTER_MODE_LOCAL_PROCESS,
    MR3_MASTER_MODE_YARN, MR3_MASTER_MODE_KUBERNETES)

  /** Used by Application Master **/
  val MR3_WORKER_MODE_LOCAL: String = "local"
  val MR3_WORKER_MODE_YARN: String = "yarn"
  val MR3_WORKER_MODE_KUBERNETES: String = "kubernetes"
  val MR3_WORKER_MODES: Seq[String] =  Seq(MR3_WORKER_MODE_LOCAL, MR3_WORKER_MODE_YARN, MR3_WORKER_MODE_KUBERNETES)

  val MR3_APPLICATION_MASTER_CLASS: String = "mr3.master.DAGAppMaster"

  val MR3_SESSION_MODE_CLI_OPTION: String = "session"

  val MR3_CONTAINER_LOG4J_CONFIG_FILE: String = "mr3-container-log4j2.properties"
  val MR3_CONTAINER_LOGGER_NAME: String = "file"

  /**
   * The option ends with "=", so a directory path is appended directly with no space between them.
   */
  val MR3_JAVA_IO_TMPDIR_OPT: String = "-Djava.io.tmpdir="
  val MR3_SYSTEM_STAGING_SUB_DIR: String = ".mr3"
  val MR3_LOCAL_SUB_DIR: String = "local-dir"

  val MR3_BINARY_CONF_PB_FILE_NAME: String = "mr3-conf.pb"
  val MR3_AM_LOCAL_RESOURCES_PB_FILE_NAME: String = "am-local-resources.pb"
  val MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME: String = "session-local-resources.pb"
  val MR3_DAG_PB_FILE_NAME: String = "mr3-dag.pb"

  val MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME: String = "token-renewal.keytab"
  val MR3_TOKEN_RENEWAL_CREDENTIALS_FILE_NAME: String = "token-renewal.credentials"

  /** Used in local-process mode. */
  val MR3_MASTER_LOCAL_PROCESS_HOST_PORT_FILE_NAME: String = "am.host-port"

  val MR3_RECOVERY_DIR: String = "recovery"
  val MR3_RECOVERY_DAG_PREFIX: String = "dag"
  /**
   * All four recovery file names derive from this prefix, e.g. "dag.submitted". Changing the
   * prefix renames all of them together.
   */
  val MR3_RECOVERY_DAG_SUBMITTED_FILE_NAME: String = MR3_RECOVERY_DAG_PREFIX + ".submitted"
  val MR3_RECOVERY_DAG_SUMMARY_FILE_NAME: String = MR3_RECOVERY_DAG_PREFIX + ".summary"
  val MR3_RECOVERY_DAG_REPORTED_FILE_NAME: String = MR3_RECOVERY_DAG_PREFIX + ".reported"
  val MR3_RECOVERY_DAG_RETRIED_FILE_NAME: String = MR3_RECOVERY_DAG_PREFIX + ".retried"

  /**
   * BigInt("700", 8) reads the digits as octal: 7*64 = 448, which is rwx for the owner and nothing
   * for group or others. The value fits in a Short, so toShort keeps it unchanged.
   */
  val MR3_AM_DIR_PERMISSION: FsPermission = FsPermission.createImmutable(BigInt("700", 8).toShort)     // used for both HDFS and local
  /**
   * Octal "644" is 6*64 + 4*8 + 4 = 420: read-write for the owner, read-only for group and others.
   */
  val MR3_AM_FILE_PERMISSION: FsPermission = FsPermission.createImmutable(BigInt("644", 8).toShort)    // used for both HDFS and local
  /**
   * This is kept as the unparsed octal digit string, so it must change together with
   * MR3_AM_FILE_PERMISSION.
   */
  val MR3_AM_LOCAL_FILE_PERMISSION: String = "644"

  val MR3_AM_SECURITY_SERVICE_AUTHORIZATION_TASK = "security.job.task.protocol.acl"
  val MR3_AM_SECURITY_SERVICE_AUTHORIZATION_CLIENT = "security.job.client.protocol.acl"

  val MR3_CONTAINER_SCHEDULER_SCHEME_FIFO: String = "fifo"
  val MR3_CONTAINER_SCHEDULER_SCHEME_FAIR: String = "fair"
  val MR3_CONTAINER_SCHEDULER_SCHEME_NONE: String = "none"

  /**
   * "yarn" and "kubernetes" also appear as master and worker modes, and "local" as a worker mode.
   * An equal string does not mean the value belongs to the same group.
   */
  val MR3_RESOURCESCHEDULER_LOCAL: String = "local"
  val MR3_RESOURCESCHEDULER_YARN: String = "yarn"
  val MR3_RESOURCESCHEDULER_KUBERNETES: String = "kubernetes"
  val MR3_RESOURCESCHEDULERS: Seq[String] = Seq(MR3_RESOURCESCHEDULER_LOCAL,
    MR3_RESOURCESCHEDULER_YARN, MR3_RESOURCESCHEDULER_KUBERNETES)

  val MR3_TASKCOMMUNICATORTYPE_PROTOBUF: String = "protobuf"
  val MR3_TASKCOMMUNICATORTYPE_PROTOWRITABLE: String = "protowritable"
  val MR3_TASKCOMMUNICATORTYPE_WRITABLE: String = "writable"
  val MR3_TASKCOMMUNICATORTYPE_DIRECT: String = "direct"

  val MR3_CONTAINER_KILL_WAIT_WORKERVERTEX: String = "container.kill.wait.workervertex"
  val MR3_CONTAINER_KILL_NOWAIT: String = "container.kill.nowait"

  val MR3_DAG_QUEUE_SCHEME_COMMON: String = "common"
  val MR3_DAG_QUEUE_SCHEME_INDIVIDUAL: String = "individual"

  val MR3_TASKATTEMPT_QUEUE_SCHEME_SIMPLE: String = "simple"
  val MR3_TASKATTEMPT_QUEUE_SCHEME_OPT: String = "opt"

  /**
   * "fifo" has the same value as MR3_CONTAINER_SCHEDULER_SCHEME_FIFO but belongs to a different
   * setting. Compare values against the constant of the matching group.
   */
  val MR3_DAG_PRIORITY_SCHEME_FIFO: String = "fifo"
  val MR3_DAG_PRIORITY_SCHEME_CONCURRENT: String = "concurrent"
  val MR3_DAG_PRIORITY_SCHEMES: Seq[String] = Seq(MR3_DAG_PRIORITY_SCHEME_FIFO, MR3_DAG_PRIORITY_SCHEME_CONCURRENT)

  /**
   * This is the in-cluster DNS name of the API server, so it resolves only from inside a Pod.
   */
  val KUBERNETES_MASTER_INTERNAL_URL: String = "https://kubernetes.default.svc"

  /** Labels attached to Pods **/
  val KUBERNETES_POD_ROLE_LABEL: String = "mr3-pod-role"         // the role of a Pod (either Master or Worker)
  val KUBERNETES_POD_MASTER_ROLE: String = "master-role"
  val KUBERNETES_POD_WORKER_ROLE: String = "container-role"

  val KUBERNETES_POD_APP_ID_LABEL: String = "mr3-pod-app-id"     // prefix of the application ID
  val KUBERNETES_POD_APP_ID_ID_LABEL: String = "mr3-pod-app-id-id"     // suffix of the application ID (= cluster-timestamp)
  val KUBERNETES_POD_APP_ATTEMPT_ID_LABEL: String = "mr3-pod-app-attempt-id"   // application attempt ID
  // worker Pod ID is unique within an application, not across multiple MR/Tez applications running in the same namespace
  val KUBERNETES_WORKER_POD_ID_LABEL: String = "mr3-worker-pod-id"

  val KUBERNETES_POD_MASTER_NAME_PREFIX: String = "mr3master-spark"
  val KUBERNETES_POD_WORKER_NAME_PREFIX: String = "mr3executor"         // "-" is not allowed
  // This check runs when the object is first initialized. A prefix containing "-" makes that first
  // access throw AssertionError, unless Scala assertions are elided at compile time.
  assert(!KUBERNETES_POD_WORKER_NAME_PREFIX.contains("-"))
  val KUBERNETES_SERVICE_MASTER_PREFIX: String = "service-master"

  // environment variables for both master and worker
  val KUBERNETES_POD_MASTER_FLAG: String = "MR3_KUBERNETES_MASTER_FLAG"
  val KUBERNETES_POD_WORKER_FLAG: String = "MR3_KUBERNETES_WORKER_FLAG"
  val KUBERNETES_POD_WORKER_CREDENTIAL_ENV_NAME: String = "MR3_KUBERNETES_WORKER_CREDENTIALS"

  val KUBERNETES_MR3_CONF_CONFIGMAP_FILE: String = "mr3-conf.properties"
  val KUBERNETES_MASTER_SERVICE_LABEL: String = "mr3-master-service-label"     // label attached to master services
  /**
   * Clients connect to the Service on port 80, and Kubernetes forwards that traffic to 8080 on the
   * selected Pod.
   */
  val KUBERNETES_MASTER_SERVICE_PORT: Int = 80
  val KUBERNETES_MASTER_SERVICE_TARGET_PORT: Int = 8080
  val KUBERNETES_WORKER_SERVICE_LABEL: String = "mr3-worker-service-label"     // label attached to worker services

  val MEMORY_USAGE_CHECK_SCHEME_AVERAGE: String = "average"
  val MEMORY_USAGE_CHECK_SCHEME_MAXIMUM: String = "maximum"
  val MEMORY_USAGE_CHECK_SCHEME_NONE: String = "none"
  val MEMORY_USAGE_CHECK_SCHEMES: Seq[String] = Seq(MEMORY_USAGE_CHECK_SCHEME_AVERAGE,
    MEMORY_USAGE_CHECK_SCHEME_MAXIMUM, MEMORY_USAGE_CHECK_SCHEME_NONE)

  val VERTEX_PRIORITY_SCHEME_INTACT: String = "intact"
  val VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_ROOTS: String = "roots"
  val VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_LEAVES: String = "leaves"
  val VERTEX_PRIORITY_SCHEME_POSTORDER: String = "postorder"
  val VERTEX_PRIORITY_SCHEME_NORMALIZE: String = "normalize"
  val VERTEX_PRIORITY_SCHEMES: Seq[String] =
    Seq(VERTEX_PRIORITY_SCHEME_INTACT,
      VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_ROOTS,
      VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_LEAVES,
      VERTEX_PRIORITY_SCHEME_POSTORDER,
      VERTEX_PRIORITY_SCHEME_NORMALIZE)

  private[mr3] val MR3_MASTER_CREDENTIAL_ENV_NAME = "MR3_MASTER_CREDENTIAL"
  private[mr3] val CLIENT_TO_AM_TOKEN_KEY_ENV_NAME = "CLIENT_TO_AM_TOKEN_KEY"
  private[mr3] val ATS_SECRET_KEY_ENV_NAME = "ATS_SECRET_KEY"

  val PHYSICAL_HOST_ENV_VAR = "PHYSICAL_HOST"

  val HOST_ADDRESS_CACHE_MAX_SIZE: Long = 2048L
}
