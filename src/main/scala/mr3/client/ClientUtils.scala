/*
 * Creates session tokens that carry a job token identifier built from the application id.
 */
package mr3.client

import mr3.common.security.{JobTokenIdentifier, JobTokenSecretManager}
import org.apache.hadoop.io.Text
import org.apache.hadoop.security.token.Token

private[client] object ClientUtils {

  def createSessionToken(applicationId: String, jobTokenSecretManager: JobTokenSecretManager): Token[JobTokenIdentifier] = {
    val tokenIdentifier = new JobTokenIdentifier(new Text(applicationId))
    val sessionToken = new Token[JobTokenIdentifier](tokenIdentifier, jobTokenSecretManager)
    // The service field is set to the identifier's job id, which holds the application id text.
    sessionToken.setService(tokenIdentifier.getJobId)
    sessionToken
  }

}
