/*
 * Builds the YARN ContainerLaunchContext that starts a ContainerWorker process.
 * createContainerLaunchContext adds the container memory size to the environment. It builds the
 * JVM command through getJvmCommand, but only when a heap fraction is given. It also hands the AM
 * credentials over twice: once as service consumer metadata and once as serialized token bytes.
 * The command passes the task communicator address, the container id and the application attempt
 * as positional arguments, and its shape differs in Kubernetes worker mode.
 */
package mr3.container

import java.io.IOException
import java.nio.ByteBuffer

import mr3.common.Utils
import mr3.dag.ContainerContext
import mr3.worker.ContainerWorker
import mr3.{AppContext, MR3Runtime, common}
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.DataOutputBuffer
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment
import org.apache.hadoop.yarn.api.records._
import mr3.api.common.MR3Conf
import scala.collection.JavaConverters._
import scala.collection.mutable

private[mr3] object AMContainerUtil {

  private[container] def createContainerLaunchContext(
      appContext: AppContext,
      taskCommunicatorServerAddress: java.net.InetSocketAddress,
      initLocalResources: Map[String, LocalResource],
      containerContext: ContainerContext,
      containerId: ContainerID,
      containerResource: Utils.MR3Resource,
      maxHeapFraction: Option[Double],
      mr3Conf: MR3Conf): ContainerLaunchContext = {

    val env = containerContext.containerOptionEnv.environment
    // The resource memory key must be absent because it is filled in below from containerResource,
    // while the native memory key must already be set because the command builder reads it.
    assert(!env.isDefinedAt(ContainerWorker.containerResourceMbEnvKey), s"$env ${ContainerWorker.containerResourceMbEnvKey}")
    assert(env.isDefinedAt(ContainerWorker.containerNativeMemoryMbEnvKey), s"$env ${ContainerWorker.containerNativeMemoryMbEnvKey}")

    // Pass the container memory size to ContainerWorker
    val environment: Map[String, String] = env +
      (ContainerWorker.containerResourceMbEnvKey -> java.lang.Long.toString(containerResource.memoryMb))

    def getJvmCommandForContainerWorker(maxNativeMemoryMbStr: String, fraction: Double): List[String] = {
      val appAttemptId: ApplicationAttemptId = appContext.appAttemptId
      // toInt throws NumberFormatException if the native memory env value is not an integer
      // string.
      val maxNativeMemoryMb = maxNativeMemoryMbStr.toInt
      // Heap is sized from memory left after native memory: for example, a 4096 MB container with
      // 1024 MB native leaves 3072 MB, which is then combined with the fraction to get the max
      // heap size.
      val nonNativeMemoryMb = (containerResource.memoryMb - maxNativeMemoryMb).toInt
      val defaultJavaOpts = containerContext.containerOptionEnv.javaOpts
      val maxJavaHeapMemoryMb = common.OptionUtils.getFractionHeapMemoryMb(nonNativeMemoryMb, fraction).toInt

      val finalJavaOpts = mr3.common.OptionUtils.addDefaultMemoryJavaOpts(
        defaultJavaOpts, maxJavaHeapMemoryMb, maxNativeMemoryMb)
      getJvmCommand(appAttemptId, containerId, taskCommunicatorServerAddress, finalJavaOpts, mr3Conf)
    }

    // With no heap fraction the launch context carries an empty command list.
    val command: List[String] = maxHeapFraction.map { fraction =>
      getJvmCommandForContainerWorker(env(ContainerWorker.containerNativeMemoryMbEnvKey), fraction)
    }.getOrElse(List.empty)

    AMContainer.LOG.info(s"Command for launching ContainerWorker: ${command.mkString(" ").trim}")

    val serviceConsumerMetaData: Map[String, ByteBuffer] = createServiceConsumerMetaData(
      appContext.amCredentials, mr3Conf)

    ContainerLaunchContext.newInstance(
      initLocalResources.asJava,
      environment.asJava,
      command.asJava,
      serviceConsumerMetaData.asJava,
      credentialsToByteBuffer(appContext.amCredentials),
      appContext.appAcls.asJava)
  }

  private def createServiceConsumerMetaData(amCredentials: Credentials, mr3Conf: MR3Conf): Map[String, ByteBuffer] = {
    val containerCredentials = new Credentials()
    // The tokens are copied into a new Credentials instance, and that copy, not amCredentials
    // itself, is passed on.
    containerCredentials.addAll(amCredentials)
    // the session token must be present
    assert(mr3.common.security.TokenCache.getSessionToken(containerCredentials) != null)
    MR3Runtime.env.getServiceConsumerMetaData(containerCredentials, mr3Conf.toHadoopConf)
  }

  private def credentialsToByteBuffer(credentials: Credentials): ByteBuffer = {
    try {
      val tempBuffer: DataOutputBuffer = new DataOutputBuffer()
      credentials.writeTokenStorageToStream(tempBuffer)
      // The backing array of a DataOutputBuffer can be longer than the data written, so only the
      // first getLength bytes are wrapped.
      ByteBuffer.wrap(tempBuffer.getData, 0, tempBuffer.getLength)
    } catch {
      case ex: IOException =>
        // If serialization fails, the launch context gets an empty token buffer instead of an
        // exception.
        ByteBuffer.allocate(0)  // return an empty ByteBuffer
    }
  }

  private def getJvmCommand(
      appAttemptId: ApplicationAttemptId, containerId: ContainerID,
      taskCommunicatorServerAddress: java.net.InetSocketAddress,
      javaOpts: String, mr3Conf: MR3Conf): List[String] = {

    // Kubernetes mode uses the configured worker command and tmp dir. Otherwise the command is
    // java under JAVA_HOME, with ./tmp under the container working directory as java.io.tmpdir.
    val isKubernetesWorkerMode = mr3Conf.getAmWorkerMode == mr3.api.common.MR3Constants.MR3_WORKER_MODE_KUBERNETES

    val args = mutable.ListBuffer.empty[String]
    if (isKubernetesWorkerMode) {
      args += mr3Conf.getK8sWorkerCommand
      args += javaOpts
      args += mr3.api.common.MR3Constants.MR3_JAVA_IO_TMPDIR_OPT + mr3Conf.getK8sJavaIoTmpDir
    } else {
      val separator = System.getProperty("file.separator")
      args += Environment.JAVA_HOME.$() + separator + "bin" + separator + "java"
      args += javaOpts
      args += mr3.api.common.MR3Constants.MR3_JAVA_IO_TMPDIR_OPT + new Path(Environment.PWD.$(), "./tmp").toString
    }

    args += classOf[ContainerWorker].getName

    // 1. host
    // 2. port as int
    // 3. containerIdString
    // 4. applicationId
    // 5. appAttemptNumber as int
    // 6. false
    // 7. stdout redirection <LOG_DIR>/stdout (not in Kubernetes worker mode)
    // 8. stderr redirection <LOG_DIR>/stderr (not in Kubernetes worker mode)

    if (isKubernetesWorkerMode) {
      // Kubernetes mode passes the numeric IP address, while the other mode passes the resolved
      // host name.
      args += taskCommunicatorServerAddress.getAddress().getHostAddress()
    } else {
      args += taskCommunicatorServerAddress.getAddress().getHostName()
    }
    args += taskCommunicatorServerAddress.getPort().toString()
    args += containerId.toString
    args += appAttemptId.getApplicationId.toString
    args += appAttemptId.getAttemptId.toString
    args += false.toString
    if (!isKubernetesWorkerMode) {
      // The <LOG_DIR> placeholder is left literal for the YARN node manager to replace with the
      // container log directory.
      args += "1><LOG_DIR>/stdout"
      args += "2><LOG_DIR>/stderr"
    }

    args.toList
  }
}
