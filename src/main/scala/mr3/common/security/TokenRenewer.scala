/*
 * Keeps Hadoop delegation tokens of the HDFS kind and the Hive kind current for a base UGI, extra
 * UGIs and extra Credentials, using a background loop. The companion object decides which tokens
 * count as renewable and derives the renewal interval from configuration. After initialize and
 * start, the class runs a loop that finds the smallest remaining time across all renewable
 * Credentials and sleeps until then. Once that time has run out, it gets new Credentials through a
 * renew strategy and merges them into every renewable target. Subclasses supply the token lifetime
 * and the default strategy, and the loop ends through the volatile stop flag or an interrupt.
 */
package mr3.common.security

import java.security.PrivilegedExceptionAction
import java.{util => ju}

import mr3.api.common.{Logger, MR3Conf, MR3Constants}
import mr3.common.fs.StagingDirUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path, PathFilter}
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier
import org.apache.hadoop.io.Text
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration._
import scala.language.postfixOps

private[mr3] object TokenRenewer {

  /**
   * A thunk that produces fresh Credentials; when tryGetNewRenewableCredentials receives None, it
   * falls back to obtainLatestCredentialsFromAmTokenRenewer.
   */
  type RenewStrategy = () => Credentials

  val LOG = Logger(LoggerFactory.getLogger(TokenRenewer.getClass.getSimpleName))

  val HIVE_DELEGATION_KIND = new Text("HIVE_DELEGATION_TOKEN")

  /**
   * Tokens of any other kind are ignored, both when deciding renewability and when picking the
   * token whose issue date drives the schedule.
   */
  def isRenewableToken(token: Token[_]): Boolean = {
    token.getKind == DelegationTokenIdentifier.HDFS_DELEGATION_KIND || token.getKind == HIVE_DELEGATION_KIND
  }

  def isRenewable(credentials: Credentials): Boolean = {
    credentials.getAllTokens.asScala.exists(isRenewableToken)
  }

  /**
   * Takes the shorter of the two configured intervals. For example, an HDFS value of 86400000 (one
   * day in ms) and a Hive value of 7 (days) give one day. With neither key set the result is zero,
   * which then fails the constructor's assertion.
   */
  def getTokenRenewalInterval(mr3Conf: MR3Conf): Duration = {
    val hdfsTokenRenewalInterval = getHdfsTokenRenewalInterval(mr3Conf)
    val hiveTokenRenewalInterval = getHiveTokenRenewalInterval(mr3Conf)

    val renewalInterval = (hdfsTokenRenewalInterval, hiveTokenRenewalInterval) match {
      case (Some(hdfs), Some(hive)) => hdfs min hive
      case (Some(hdfs), None) => hdfs
      case (None, Some(hive)) => hive
      case _ => 0 millis
    }

    // fails if renewal is enabled but no Duration is found
    assert((!mr3Conf.getTokenRenewalHdfsEnabled() && !mr3Conf.getTokenRenewalHiveEnabled()) ||
      renewalInterval > (0 millis))

    renewalInterval
  }

  val confHdfsTokenRenewalInterval = "dfs.namenode.delegation.token.renew-interval"

  /**
   * The HDFS value is read as milliseconds, and a non-numeric value makes toLong throw
   * NumberFormatException.
   */
  def getHdfsTokenRenewalInterval(mr3Conf: MR3Conf): Option[Duration] =
    mr3Conf.getOption(confHdfsTokenRenewalInterval).map(_.toLong millis)

  val confHiveTokenRenewalInterval ="hive.cluster.delegation.token.renew-interval"

  /**
   * Unlike the HDFS key, the Hive value is read as a count of days.
   */
  def getHiveTokenRenewalInterval(mr3Conf: MR3Conf): Option[Duration] =
    mr3Conf.getOption(confHiveTokenRenewalInterval).map(_.toLong days)
}

private[mr3] abstract class TokenRenewer(
  baseUgi: UserGroupInformation,
  appIdStr: String,
  mr3Conf: MR3Conf,
  executionContext: ExecutionContextExecutorService,
  getAdditionalUgis: () => List[UserGroupInformation],
  additionalCredentials: List[Credentials],
  keytabPath: String) {

  import TokenRenewer._

  protected val conf: Configuration = mr3Conf.createHadoopConf()

  private[this] val principal: String = mr3Conf.getPrincipal()

  // negative values are clamped to zero
  private[this] val tokenRenewalRetryInterval: Duration = math.max(mr3Conf.getTokenRenewalRetryInterval(), 0L) millis

  // retry token renewal after expiry (every one minute)
  private[this] val tokenRenewalRetryIntervalAfterExpiry: Duration = 60 seconds

  /**
   * Computed at construction, and the assertion below throws AssertionError unless at least one
   * interval key yields a positive duration.
   */
  protected val tokenRenewalInterval: Duration = getTokenRenewalInterval(mr3Conf)
  assert(tokenRenewalInterval > (0 seconds))

  /**
   * Clamped into [0.25, 1.0], so a setting of 0.1 becomes 0.25 and 1.5 becomes 1.0.
   */
  protected val tokenRenewalFraction: Double = math.min(math.max(mr3Conf.getTokenRenewalFraction(), 0.25), 1.0)

  /**
   * Added to a token's issue date to get its renewal time, and start runs the loop only when this
   * is positive.
   */
  protected def tokenLifeTime: Duration

  @volatile private[this] var stopped: Boolean = false

  /**
   * Written by setCredentialsFromAmTokenRenewer from another thread and read by the loop. The
   * field is volatile so the loop sees the latest reference, and it starts empty, so no token in
   * it is renewable.
   */
  @volatile private[this] var latestCredentialsFromAmTokenRenewer: Credentials = new Credentials()

  @throws[InterruptedException]
  @throws[java.io.IOException]
  @throws[ReflectiveOperationException]
  protected def defaultRenewStrategy: RenewStrategy

  /**
   * Disables the FileSystem cache for hdfs so that listFilesSorted gets its own instance and
   * closes it. Call this before start so the loop sees the setting.
   */
  def initialize(): Unit = {
    conf.setBoolean("fs.hdfs.impl.disable.cache", true)
  }

  /**
   * Each call submits another loop, so calling it twice runs two renewal loops concurrently.
   */
  def start(): Unit = {
    if (tokenLifeTime > (0 seconds)) {
      executionContext.submit(tokenRenewerRunnable)
      LOG.info(s"TokenRenewer started: $tokenLifeTime")
    } else {
      LOG.warn(s"TokenRenewer did not start because of invalid token lifetime: $tokenLifeTime")
    }
  }

  def stop(): Unit = {
    stopped = true
  }

  def setCredentialsFromAmTokenRenewer(newCredentials: Credentials): Unit = {
    LOG.info("Setting latestCredentialsFromAmTokenRenewer")
    latestCredentialsFromAmTokenRenewer = newCredentials
  }

  /**
   * stop is noticed only after the current sleep ends. An interrupt ends the loop at once, and any
   * other exception escapes run and ends the task. A non-positive remaining time means renewal did
   * not help, so the loop waits a fixed 60 seconds.
   */
  private def tokenRenewerRunnable: Runnable = new Runnable {
    override def run(): Unit = {
      while (!stopped) {
        try {
          val remainingTime = renewTokensIfExpired()
          if (remainingTime > (0 seconds)) {
            LOG.info(s"Scheduling next token renewal in $remainingTime")
            Thread.sleep(remainingTime.toMillis)
          } else {
            LOG.warn(s"Token has expired, retrying in $tokenRenewalRetryIntervalAfterExpiry")
            Thread.sleep(tokenRenewalRetryIntervalAfterExpiry.toMillis)
          }
        } catch {
          case ie: InterruptedException => {
            LOG.warn("TokenRenewer is interrupted")
            stopped = true
          }
        }
      }
      LOG.info("TokenRenewer stopped")
    }
  }

  @throws[InterruptedException]
  private def renewTokensIfExpired(): Duration = {

    val additionalRenewableCredentials = additionalCredentials.filter(isRenewable)

    // do not cache the returned List[UGI]: it is recomputed on every call
    def getRenewableUgis(): List[UserGroupInformation] =
      (baseUgi +: getAdditionalUgis()).filter(ugi => isRenewable(ugi.getCredentials()))

    val allRenewableCredentials: List[Credentials] =
      getRenewableUgis().map(ugi => ugi.getCredentials()) ++ additionalRenewableCredentials

    if (allRenewableCredentials.nonEmpty) {
      LOG.info(s"renewTokensIfExpired() trying to renew Credentials: ${allRenewableCredentials.length}")

      // Renewal is attempted only for the Credentials closest to expiry, but the result is merged
      // into every renewable target.
      val (minRemainingTime, minCredentials) = getMinRemainingTimeCredentials(allRenewableCredentials)

      if (minRemainingTime > (0 seconds)) {
        LOG.info(s"no need to renew tokens: minimal remaining time = $minRemainingTime")
        minRemainingTime
      } else {
        tryGetNewRenewableCredentials(minCredentials, Some(defaultRenewStrategy)).map { newCredentials =>
          // update only if new Credentials has been obtained
          getRenewableUgis().foreach(_.addCredentials(newCredentials))
          additionalRenewableCredentials.foreach(_.addAll(newCredentials))
          getRemainingTimeToNextTokenRenewal(newCredentials)
        }.getOrElse {
          LOG.warn("tryGetNewCredentials() returns no new Credentials, so do not update")
          getRemainingTimeToNextTokenRenewal(minCredentials)
        }
      }
    } else {
      LOG.warn("No Credentials are renewable")
      tokenRenewalRetryInterval
    }
  }

  /**
   * minBy throws on an empty list, which is why the caller checks nonEmpty first.
   */
  private def getMinRemainingTimeCredentials(allCredentials: List[Credentials]): (Duration, Credentials) = {
    allCredentials.map(credentials => (getRemainingTimeToNextTokenRenewal(credentials), credentials)).minBy(_._1)
  }

  @throws[InterruptedException]
  def tryGetNewRenewableCredentials(currentCredentials: Credentials, renewStrategyOpt: Option[RenewStrategy]): Option[Credentials] = {

    try {
      if (isRenewable(currentCredentials)) {
        val currentRemainingTime = getRemainingTimeToNextTokenRenewal(currentCredentials)
        if (currentRemainingTime > (0 seconds)) {
          LOG.info(s"tryGetNewCredentials() returns None: remaining time = $currentRemainingTime")
          None
        } else {
          LOG.warn(s"Credentials should have been renewed earlier at $currentRemainingTime, so renew now")
          val renewStrategy = renewStrategyOpt.getOrElse(() => obtainLatestCredentialsFromAmTokenRenewer())
          val newCredentials = renewStrategy()
          if (isRenewable(newCredentials)) {
            LOG.info(s"Obtained renewable Credentials: ${newCredentials.getAllTokens}")
            Some(newCredentials)
          } else {
            LOG.warn(s"New Credentials is not renewable: ${newCredentials.getAllTokens}")
            None
          }
        }
      } else {
        LOG.warn(s"No Tokens in currentCredentials are renewable: ${currentCredentials.getAllTokens}")
        None
      }
    } catch {
      case e @ (_: java.io.IOException | _: ReflectiveOperationException) => {
        LOG.error("tryGetNewCredentials() failed to get new Credentials", e)
        None
      }
    }
  }

  /**
   * The caller must pass renewable Credentials, and only the first renewable token is consulted.
   * Its identifier is parsed as a DelegationTokenIdentifier. For example, a token issued at T with
   * a 24h lifetime, checked at T+23h, gives 1h; the value goes negative once it is overdue. A
   * parse failure returns the retry interval.
   */
  private def getRemainingTimeToNextTokenRenewal(credentials: Credentials): Duration = {
    assert(isRenewable(credentials))

    val tokenToRenew = credentials.getAllTokens.asScala.find(isRenewableToken).get

    try {
      val tokenIdentifier = new DelegationTokenIdentifier
      tokenIdentifier.readFields(new java.io.DataInputStream(new java.io.ByteArrayInputStream(tokenToRenew.getIdentifier)))
      val tokenIssueTime = tokenIdentifier.getIssueDate millis
      // tokenRenewalFraction is not applied here
      val nextTokenRenewalTime = tokenIssueTime + tokenLifeTime
      nextTokenRenewalTime - (System.currentTimeMillis() millis)
    } catch {
      case e: java.io.IOException => {
        LOG.warn(s"Failed to read Token, returning a default interval: $tokenRenewalRetryInterval")
        tokenRenewalRetryInterval
      }
    }
  }

  @throws[InterruptedException]
  @throws[java.io.IOException]
  protected def obtainLatestCredentialsFromAmTokenRenewer(): Credentials = {

    if (mr3Conf.getTokenRenewalPassCredentialsViaMemory) {
      LOG.info("Returning latestCredentialsFromAmTokenRenewer")
      latestCredentialsFromAmTokenRenewer
    } else {
      // check if a new Credentials file has been downloaded in system staging dir
      // this should be called under privileged user so that it has permission to list staged files
      def callableToCheckCredentialsFile: Credentials = {
        val systemStagingDir = StagingDirUtils.getSystemStagingDir(mr3Conf, appIdStr)
        // Only file names starting with the constant are listed, and the last entry is the most
        // recently modified.
        val credentialsFiles = listFilesSorted(systemStagingDir, MR3Constants.MR3_TOKEN_RENEWAL_CREDENTIALS_FILE_NAME)
        if (credentialsFiles.isEmpty) {
          LOG.warn(s"No Credentials file found in $systemStagingDir, returning empty Credentials")
          new Credentials()  // no new tokens to return
        } else {
          val credentialsPath = credentialsFiles.last.getPath
          val newCredentials = Credentials.readTokenStorageFile(credentialsPath, conf)
          LOG.info(s"Obtained new Credentials from: ${credentialsPath}")
          newCredentials
        }
      }

      // return Credentials
      loginFromKeytab(callableToCheckCredentialsFile)
    }
  }

  @throws[InterruptedException]
  @throws[java.io.IOException]
  protected def loginFromKeytab[T](action: => T): T = {
    LOG.info(s"Trying loginFromKeytab(): $keytabPath")
    val newUgi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal, keytabPath)
    newUgi.doAs(new PrivilegedExceptionAction[T] {
      override def run(): T = action
    })
  }

  // sorted in increasing order w.r.t. getModificationTime()
  @throws[java.io.IOException]
  protected def listFilesSorted(dir: Path, prefix: String): Array[FileStatus] = {
    val fs = FileSystem.get(conf)
    val fileStatuses = try {
      fs.listStatus(dir, new PathFilter {
        override def accept(path: Path): Boolean = {
          val name = path.getName()
          name.startsWith(prefix)
        }
      })
    } finally {
      // Closes the instance only when caching is disabled for its scheme, since closing a cached
      // FileSystem would also close it for every other user of that cache.
      if (conf.getBoolean(s"fs.${fs.getUri.getScheme}.impl.disable.cache", false)) fs.close()
    }
    // Sorts ascending by modification time. Object sorting in Arrays.sort is stable, so ties keep
    // their listing order.
    ju.Arrays.sort(fileStatuses, new ju.Comparator[FileStatus] {
      override def compare(o1: FileStatus, o2: FileStatus): Int = {
        val a = o1.getModificationTime()
        val b = o2.getModificationTime()
        if (a < b) -1 else if (a > b) 1 else 0
      }
    })
    fileStatuses
  }
}
