package mr3.master

import java.security.PrivilegedExceptionAction

import mr3.api.common.MR3Conf
import mr3.common.SyncHandling
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId
import org.apache.hadoop.yarn.util.SystemClock

/**
 * The DAGAppMaster that DAGAppMaster.main() runs in its own process. It reads the time from the
 * system clock, like the submit time that YARN passes in APP_SUBMIT_TIME_ENV. Its events come
 * through the Dispatcher and are handled on the thread of the Dispatcher.
 */
private[master] class DAGAppMasterImpl(
    nodeHost: String,
    dagClientServerPort: Int,
    appAttemptId: ApplicationAttemptId,
    appSubmitTime: Long,
    sessionMode: Boolean,
    workingDir: String,
    localDirs: Array[String],
    logDirs: Array[String],
    clientVersion: String,
    jobUserName: String,
    amCredentialsWithAmRmToken: Credentials,
    clientToAmTokenKey: Option[String],
    isInKubernetes: Boolean,
    mr3Conf: MR3Conf)
  extends DAGAppMaster(nodeHost, dagClientServerPort, appAttemptId, SystemClock.getInstance, appSubmitTime,
    sessionMode, workingDir, localDirs, logDirs, clientVersion, jobUserName, amCredentialsWithAmRmToken,
    clientToAmTokenKey, isInKubernetes, mr3Conf)
  with SyncHandling[DAGAppMasterEvent]

/**
 * Initializes and starts a DAGAppMaster, run as its appMasterUgi.
 */
private[master] class DAGAppMasterRunner(dagAppMaster: DAGAppMaster) extends PrivilegedExceptionAction[Unit] {
  override def run(): Unit = {
    dagAppMaster.initialize()
    dagAppMaster.start()
  }
}
