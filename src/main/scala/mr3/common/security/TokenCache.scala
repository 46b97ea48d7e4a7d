package mr3.common.security

import java.io.IOException

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.security.token.Token

/**
 * Keeps the session token in a Credentials and adds the tokens of file systems to it, through
 * tez-api's TokenCache.
 */
private[mr3] object TokenCache {

  // null if credentials holds no session token
  def getSessionToken(credentials: Credentials): Token[JobTokenIdentifier] =
    org.apache.tez.common.security.TokenCache.getSessionToken(credentials)

  def setSessionToken(sessionToken: Token[JobTokenIdentifier], credentials: Credentials): Unit =
    org.apache.tez.common.security.TokenCache.setSessionToken(sessionToken, credentials)

  // adds delegation tokens for the file systems of paths; does nothing unless security is enabled
  @throws[IOException]
  def obtainTokensForFileSystems(credentials: Credentials, paths: Array[Path], conf: Configuration): Unit =
    org.apache.tez.common.security.TokenCache.obtainTokensForFileSystems(credentials, paths, conf)

  // merges the tokens stored in the local file tokenFilePath
  @throws[IOException]
  def mergeBinaryTokens(credentials: Credentials, conf: Configuration, tokenFilePath: String): Unit =
    org.apache.tez.common.security.TokenCache.mergeBinaryTokens(credentials, conf, tokenFilePath)
}
