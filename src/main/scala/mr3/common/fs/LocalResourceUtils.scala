/*
 * Reads one length-delimited LocalResourcesProto from a named file in a working directory. It
 * converts the message into a mutable Scala map from resource name to YARN LocalResource.
 */
package mr3.common.fs

import java.io._

import mr3.client.DAGClientHandlerProtocolRPC.LocalResourcesProto
import mr3.common.DAGClientHandlerProtoConverters
import org.apache.hadoop.yarn.api.records.LocalResource

import coop.plausible.nx.UncheckedExceptions

import scala.collection.JavaConverters._
import scala.collection.mutable

private[mr3] object LocalResourceUtils {

  @throws[IOException]
  @UncheckedExceptions
  def getLocalResources(workingDir: String, name: String): mutable.Map[String, LocalResource] = {
    var localResourcesStream: FileInputStream = null
    try {
      localResourcesStream = new FileInputStream(new File(workingDir, name))
      // Reads a single varint-length-prefixed message, so the file must have been written in
      // delimited form.
      val localResourceProto = LocalResourcesProto.parseDelimitedFrom(localResourcesStream)
      // The conversion finishes before the finally block closes the stream; asScala wraps the
      // returned Java map.
      DAGClientHandlerProtoConverters.convertFromLocalResourcesProto(localResourceProto).asScala
    } finally {
      if (localResourcesStream != null) {
        localResourcesStream.close()
      }
    }
  }
}
