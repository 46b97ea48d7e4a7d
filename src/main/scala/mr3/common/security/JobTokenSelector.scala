package mr3.common.security

import java.{util => ju}

import org.apache.hadoop.io.Text
import org.apache.hadoop.security.token.{Token, TokenIdentifier, TokenSelector}

import scala.collection.JavaConverters._

/**
 * Picks, for a Hadoop RPC client, the job token whose service is the server's address. Hadoop
 * creates it by reflection from the TokenInfo annotation of a protocol.
 */
private[mr3] class JobTokenSelector extends TokenSelector[JobTokenIdentifier] {

  override def selectToken(
      service: Text,
      tokens: ju.Collection[Token[_ <: TokenIdentifier]]): Token[JobTokenIdentifier] = {
    if (service == null)
      null
    else
      tokens.asScala.collectFirst {
        case token if token.getKind == org.apache.tez.common.security.JobTokenIdentifier.KIND_NAME &&
                      token.getService == service =>
          token.asInstanceOf[Token[JobTokenIdentifier]]
      }.orNull
  }
}
