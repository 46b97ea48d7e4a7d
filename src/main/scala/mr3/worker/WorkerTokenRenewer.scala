/*
 * Worker-side token renewer built on the shared TokenRenewer with no initial credentials. It
 * renews by obtaining the latest credentials from the AM token renewer and uses a slightly longer
 * renewal delay.
 */
package mr3.worker

import mr3.api.common.MR3Conf
import mr3.common.security.TokenRenewer
import org.apache.hadoop.security.{Credentials, UserGroupInformation}

import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration.Duration

@coop.plausible.nx.UncheckedExceptions
private[worker] class WorkerTokenRenewer(
  containerUgi: UserGroupInformation,
  appIdStr: String,
  mr3Conf: MR3Conf,
  executionContext: ExecutionContextExecutorService,
  getAdditionalUgis: () => List[UserGroupInformation],
  keytabPath: String)
  extends TokenRenewer(containerUgi, appIdStr, mr3Conf, executionContext, getAdditionalUgis, List.empty[Credentials], keytabPath) {

  // Construction fails unless credentials are passed via memory or a keytab path is given.
  assert(mr3Conf.getTokenRenewalPassCredentialsViaMemory() || keytabPath.nonEmpty)

  // renew with a slightly larger fraction of the renewal interval, capped at 1.0
  protected val tokenLifeTime: Duration = {
    val delayingTokenRenewalFraction = 0.05
    // With a fraction of 0.75 and a 24-hour interval, the fraction becomes 0.80 and the lifetime
    // 19.2 hours. A fraction of 0.98 caps at 1.0, giving the full interval.
    val newTokenRenewalFraction = (tokenRenewalFraction + delayingTokenRenewalFraction).min(1.0)
    tokenRenewalInterval * newTokenRenewalFraction
  }

  protected val defaultRenewStrategy: TokenRenewer.RenewStrategy = () => obtainLatestCredentialsFromAmTokenRenewer()
}
