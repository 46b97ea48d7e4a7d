/*
 * Base for MR3 clients. Its constructor initializes the MR3 runtime, checks the configured master
 * and worker modes, and builds the framework client that matches the master mode. Subclasses share
 * that client, the job token secret manager and a single-thread executor, and start and close hand
 * off to the framework client.
 */
package mr3.client

import mr3.api.common._
import mr3.common.Utils
import mr3.api.client.MR3Client
import mr3.common.security.JobTokenSecretManager
import mr3.MR3Runtime

abstract class MR3ClientBase(mr3Conf: MR3Conf) extends MR3Client {
  MR3Runtime.initialize(mr3Conf)

  private[this] val masterMode: String = mr3Conf.getMasterMode()
  // An unknown mode fails here with IllegalArgumentException naming the config key, before the
  // master-mode match below can run.
  require(MR3Constants.MR3_MASTER_MODES.contains(masterMode),
    s"Unknown master mode: $masterMode in ${MR3Conf.MR3_MASTER_MODE}")

  private[this] val workerMode: String = mr3Conf.getAmWorkerMode()
  require(MR3Constants.MR3_WORKER_MODES.contains(workerMode),
    s"Unknown worker mode: $workerMode in ${MR3Conf.MR3_AM_WORKER_MODE}")

  protected val frameworkClient: FrameworkClient = masterMode match {
    case MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD => new AMLocalThreadClient(mr3Conf)
    case MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS => new AMLocalProcessClient(mr3Conf)
    case MR3Constants.MR3_MASTER_MODE_YARN => new AMYarnClient(mr3Conf)
    case MR3Constants.MR3_MASTER_MODE_KUBERNETES => new AMK8sClient(mr3Conf)
  }

  protected val jobTokenSecretManager = new JobTokenSecretManager()
  protected val acknowledgeExecutionContext = Utils.newSingleThreadExecutor("MR3ClientBase",
    rethrow = false, ugi = None, classLoader = Some(getClass.getClassLoader))

  def start(): Unit = {
    frameworkClient.start()
  }

  def close(): Unit = {
    frameworkClient.close()
    // The framework client is closed first, then the executor is shut down.
    acknowledgeExecutionContext.shutdown()
  }
}
