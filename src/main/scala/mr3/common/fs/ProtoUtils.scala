/*
 * Writes protobuf messages for a configuration, a DAG or a set of local resources into files on a
 * Hadoop FileSystem. Each public method passes its serializing action to writeProtoFile, which
 * creates the file with the fixed AM file permission and closes the stream afterwards. Local
 * resources are written length-delimited; the other two messages are written plainly.
 */
package mr3.common.fs

import java.io.IOException

import coop.plausible.nx.UncheckedExceptions
import mr3.DAGAPI
import mr3.api.common.MR3Constants
import mr3.client.DAGClientHandlerProtocolRPC.LocalResourcesProto
import org.apache.hadoop.fs.FSDataOutputStream
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path
import org.apache.hadoop.fs.permission.FsPermission

private[mr3] object ProtoUtils {
  @throws[IOException]
  def writeConfProtoFile(confProto: DAGAPI.ConfigurationProto, fs: FileSystem, binaryConfPath: Path): Unit = {
    writeProtoFile(fs, binaryConfPath){ out => confProto.writeTo(out)}
  }

  @throws[IOException]
  def writeLocalResourcesProtoFile(localResourcesProto: LocalResourcesProto, fs: FileSystem, path: Path): Unit = {
    // The length prefix lets a reader parse the message back with parseDelimitedFrom.
    writeProtoFile(fs, path) { out => localResourcesProto.writeDelimitedTo(out) }
  }

  @throws[IOException]
  def writeDagProtoFile(dagProto: DAGAPI.DAGProto, fs: FileSystem, dagProtoPath: Path): Unit = {
    writeProtoFile(fs, dagProtoPath) { out => dagProto.writeTo(out) }
  }

  @throws[IOException]
  @UncheckedExceptions
  private def writeProtoFile(fs: FileSystem, path: Path)(action: FSDataOutputStream => Unit): Unit = {
    var outputStream: FSDataOutputStream = null
    try {
      // If create throws, outputStream stays null, so the finally block skips close.
      outputStream = FileSystem.create(fs, path, new FsPermission(MR3Constants.MR3_AM_FILE_PERMISSION))
      action(outputStream)
    } finally {
      if (outputStream != null) outputStream.close()
    }
  }
}
