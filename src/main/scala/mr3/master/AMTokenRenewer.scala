/*
 * Gets fresh delegation tokens and hands them out through the `TokenRenewer` base class, which
 * receives `defaultRenewStrategy` and the keytab. Each call logs in from the keytab, collects HDFS
 * tokens and, if configured, a Hive token into a new `Credentials`, and bumps a shared counter.
 * Renewable credentials then go one of two ways. They are either pushed in memory to every
 * container group's task communicator, or written as a counter-numbered file in the system staging
 * directory, after which older files are pruned. The same counter tags both the in-memory sequence
 * and the file name.
 */
package mr3.master

import java.io.IOException
import java.util.UUID

import coop.plausible.nx.UncheckedExceptions
import mr3.AppContext
import mr3.api.common.MR3Conf
import mr3.common.fs.StagingDirUtils
import mr3.common.CommonUtils
import mr3.api.common.MR3Constants
import mr3.common.security.TokenCache
import mr3.common.security.TokenRenewer
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileStatus
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.Text
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.security.token.TokenIdentifier

import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration.Duration

/**
  * The credentials are replicated in two ways, depending on `getTokenRenewalPassCredentialsViaMemory`.
  * 1. Via distributed file system: Each credentials is written to a different file.
  * 2. Via memory:
  * AMTokenRenewer calls `taskCommunicator.registerNewCredentials()` to add credentials in a FIFO queue.
  * TaskScheduler checks periodically if there is any element in the FIFO queue, and if so,
  * calls `taskCommunicator.vertexManagerEvent()` to notify each vertex of the new credentials.
  */
@UncheckedExceptions
private[master] class AMTokenRenewer(
                                      appMasterUgi: UserGroupInformation, // UGI for AM with tokens, used to read new tokens
                                      appIdStr: String, // ApplicationId for logging
                                      appContext: AppContext,
                                      mr3Conf: MR3Conf,
                                      executionContext: ExecutionContextExecutorService,
                                      getAdditionalUgis: () => List[UserGroupInformation],
                                      additionalCredentials: List[Credentials], // from ContainerGroups; AMTokenRenewer writes tokens in these Credentials
                                      keytabPath: String // must point to an existing keytab file
                                    )
  extends TokenRenewer(appMasterUgi, appIdStr, mr3Conf, executionContext, getAdditionalUgis, additionalCredentials, keytabPath) {

  /**
   * Incremented once per fetch, before any distribution, so the first set gets index 1.
   * Non-renewable sets still consume a number, so receivers may see gaps.
   */
  private[this] var credentialsIndex = 0

  // `loginFromKeytab` in the renew strategy depends on this keytab, so an empty path fails at
  // construction instead of at the first renewal.
  assert(!keytabPath.isEmpty)
  /**
   * Derived lifetime, e.g. an interval of 24 hours with fraction 0.75 gives 18 hours.
   */
  protected val tokenLifeTime: Duration = tokenRenewalInterval * tokenRenewalFraction
  /**
   * A lambda, so `confHiveMetastoreKerberosPrincipal`, declared later, is already initialized when
   * it first runs.
   */
  protected val defaultRenewStrategy: TokenRenewer.RenewStrategy = () => obtainNewCredentialsFromServicesAndDistributeToTokenRenewers()

  @throws[InterruptedException]
  @throws[IOException]
  @throws[ReflectiveOperationException]
  private def obtainNewCredentialsFromServicesAndDistributeToTokenRenewers(): Credentials = {
    // Every token request below runs inside the keytab login, so the services see the keytab
    // principal.
    loginFromKeytab {

      val newCredentials = obtainNewTokensFromServices()

      credentialsIndex += 1

      // distribute newCredentials
      if (TokenRenewer.isRenewable(newCredentials)) {
        if (mr3Conf.getTokenRenewalPassCredentialsViaMemory) {
          // Records the set on this side too, then hands the same object and index to each
          // container group.
          setCredentialsFromAmTokenRenewer(newCredentials)
          val allContainerGroups = appContext.getAllContainerGroups
          TokenRenewer.LOG.info(s"Distributing new Credentials: $credentialsIndex to ${allContainerGroups.map(_.id)}")
          allContainerGroups.foreach(_.taskCommunicator.registerNewCredentials(newCredentials, credentialsIndex))
        }
        else {
          val (systemStagingDir, newCredentialsPath) = obtainNewCredentialsPath()
          TokenRenewer.LOG.info(s"Writing a new file containing Credentials: ${newCredentialsPath}")

          // Uses the default file system of `conf` under the current login.
          val fs = FileSystem.get(conf) // no need to use additionalUgis
          writeToFile(newCredentials, newCredentialsPath, fs)
          cleanOldFiles(systemStagingDir, fs)
        }
      }

      newCredentials
    }
  }

  @throws[IOException]
  private def writeToFile(newCredentials: Credentials, newCredentialsPath: Path, fs: FileSystem): Unit = {
    // our TaskAttemptListenerByUmbilical and TaskRunner read the credentials
    // so, we need to start writing into a temporary path to avoid reading incomplete information
    val tmpPath = new Path(newCredentialsPath.getParent, UUID.randomUUID().toString)
    // Writing to a random name in the same directory and renaming afterwards keeps readers from
    // opening a half-written file.
    newCredentials.writeTokenStorageFile(tmpPath, conf)
    fs.rename(tmpPath, newCredentialsPath) // FIXME: retry this transaction
  }

  @throws[IOException]
  private def cleanOldFiles(credentialsDir: Path, fs: FileSystem): Unit = {
    // cleaning old files (if num > MR3_CREDENTIAL_FILES_TO_KEEP)
    // - plz refer to getCredentialFiles() in YarnTaskSchedulerService
    val credentialsFiles: Array[FileStatus] = listFilesSorted(credentialsDir, MR3Constants.MR3_TOKEN_RENEWAL_CREDENTIALS_FILE_NAME)
    // `dropRight` keeps the last `numFilesToKeep` entries of the sorted listing and deletes the
    // rest. For example, 5 files with a keep count of 3 deletes the first 2. A keep count of zero
    // or less deletes all of them.
    val numFilesToKeep = mr3Conf.getTokenRenewalNumCredentialsFile
    credentialsFiles.dropRight(numFilesToKeep).foreach { f =>
      fs.delete(f.getPath, true)
    }
  }

  @throws[IOException]
  @throws[ReflectiveOperationException]
  private def obtainNewTokensFromServices(): Credentials = {
    val newCredentials = new Credentials()

    // Adds tokens for each path's file system into `newCredentials`.
    if (mr3Conf.getTokenRenewalHdfsEnabled) {
      val tokenRenewalHdfPaths = getTokenRenewalHdfsPaths
      TokenRenewer.LOG.info(s"Renewing HDFS token using ${tokenRenewalHdfPaths.mkString(",")}")
      TokenCache.obtainTokensForFileSystems(newCredentials, tokenRenewalHdfPaths, conf)
    }

    // A Hive failure propagates out and discards the HDFS tokens gathered above.
    if (mr3Conf.getTokenRenewalHiveEnabled) {
      obtainNewHiveToken(newCredentials)
    }

    newCredentials
  }

  private def getTokenRenewalHdfsPaths: Array[Path] = {
    val amTokenRenewalPaths = CommonUtils.getTrimmedStrings(mr3Conf.getAmTokenRenewalPaths)
    // With no configured paths, only the system staging directory's file system is used.
    if (amTokenRenewalPaths.isEmpty) {
      Array(StagingDirUtils.getSystemStagingDir(mr3Conf, appIdStr))
    }
    else {
      amTokenRenewalPaths.map(new Path(_))
    }
  }

  @throws[IOException]
  private def obtainNewCredentialsPath(): (Path, Path) = {
    val systemStagingDir = StagingDirUtils.getSystemStagingDir(mr3Conf, appIdStr)
    // With index 3 the name is the constant followed by "-3", matching the name `cleanOldFiles`
    // lists by.
    val newPath = new Path(systemStagingDir, MR3Constants.MR3_TOKEN_RENEWAL_CREDENTIALS_FILE_NAME + s"-${credentialsIndex}")
    (systemStagingDir, newPath)
  }

  @throws[ReflectiveOperationException]
  private def obtainNewHiveToken(credentials: Credentials): Unit = {
    // Hive classes are looked up by reflection, so they are needed at runtime only when Hive
    // renewal is enabled.
    val hiveClazz = Class.forName("org.apache.hadoop.hive.ql.metadata.Hive")
    val getDelegationTokenMethod = hiveClazz.getMethod("getDelegationToken", classOf[String], classOf[String])
    val closeCurrentMethod = hiveClazz.getMethod("closeCurrent")

    val hiveConfClazz = Class.forName("org.apache.hadoop.hive.conf.HiveConf")
    // HiveConf's (Configuration, Class) constructor; the class passed in is HiveConf itself.
    val hiveConfConstructor = hiveConfClazz.getDeclaredConstructor(classOf[Configuration], classOf[Object]) // (conf, HiveConf.class)
    val getHiveMethod = hiveClazz.getMethod("get", hiveConfClazz)

    val hiveConf = hiveConfConstructor.newInstance(conf, hiveConfClazz).asInstanceOf[Configuration]
    val principal = hiveConf.getTrimmed(confHiveMetastoreKerberosPrincipal, "")
    // Without a metastore principal no token is requested and only an error is logged.
    if (!principal.isEmpty) {
      TokenRenewer.LOG.info(s"Renewing Hive token using principal: ${principal}")
      try {
        // `get` is static, hence the null receiver.
        val hive = getHiveMethod.invoke(null, hiveConf)
        val owner = UserGroupInformation.getCurrentUser.getUserName
        val tokenStr: String = getDelegationTokenMethod.invoke(hive, owner, principal).asInstanceOf[String]

        val hiveToken = new Token[TokenIdentifier]()
        // The service returns the token as a URL-safe string, which is decoded and stored under a
        // fixed alias.
        hiveToken.decodeFromUrlString(tokenStr)
        credentials.addToken(new Text("hive.server2.delegation.token"), hiveToken)
      }
      finally {
        // Runs even when fetching fails, closing the current thread's Hive instance.
        closeCurrentMethod.invoke(null)  // Hive.closeCurrent()
      }
    }
    else {
      TokenRenewer.LOG.error("Renewing Hive token fails because of empty principal: " + confHiveMetastoreKerberosPrincipal)
    }
  }

  private[this] val confHiveMetastoreKerberosPrincipal = "hive.metastore.kerberos.principal"
}
