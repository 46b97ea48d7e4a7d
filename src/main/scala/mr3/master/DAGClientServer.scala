/*
 * Contract for a client RPC service exposing its name, bound address, active RPC count and secret
 * key.
 */
package mr3.master

import java.net.InetSocketAddress
import java.nio.ByteBuffer

private[mr3] trait DAGClientServer extends ServiceInterface {
  def name: String
  def getNumActiveRpcs: Int
  def bindAddress: InetSocketAddress
  def setClientAmSecretKey(key: ByteBuffer): Unit
}
