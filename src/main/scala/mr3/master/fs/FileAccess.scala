/*
 * Filesystem helpers for the application master: removing the system staging directory under the
 * master's user, reading the serialized DAG protobuf from the local working directory, and
 * removing that working directory. The two delete methods rethrow interrupts and IO failures as
 * MR3Exception, while DAG reading lets IOException propagate.
 */
package mr3.master.fs

import java.io.{File, FileInputStream, IOException}
import java.security.PrivilegedExceptionAction

import coop.plausible.nx.UncheckedExceptions
import mr3.DAGAPI
import mr3.api.common.{MR3Constants, MR3Exception}
import mr3.common.fs.FSUtils
import mr3.master.DAGAppMaster.LOG
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.UserGroupInformation

private[master] object FileAccess {

  @throws[MR3Exception]
  def deleteSystemStagingDir(appMasterUgi: UserGroupInformation, conf: Configuration, systemStagingDir: Path): Unit = {
    try
        // The filesystem lookup and delete run inside doAs, so they use appMasterUgi's
        // credentials.
        appMasterUgi.doAs(new PrivilegedExceptionAction[Unit]() {
          override def run(): Unit = {
            val fs = systemStagingDir.getFileSystem(conf)
            val deletedStagingDir = fs.delete(systemStagingDir, true)
            // A false result from the recursive delete is only logged as a warning, not raised.
            if (!deletedStagingDir) {
              LOG.warn("Staging directory (or its parent directory) already deleted: " + systemStagingDir)
            }
            else {
              LOG.info("Deleted staging directory at " + systemStagingDir)
            }
          }
        })
    catch {
      case ex: InterruptedException =>
        throw new MR3Exception("Interrupted while deleting " + systemStagingDir, ex)
      case ex: IOException =>
        throw new MR3Exception("Failed to delete " + systemStagingDir, ex)
    }
  }

  @UncheckedExceptions
  @throws[IOException]
  def readDagProto(workingDir: String): DAGAPI.DAGProto = {
    var dagProtobufStream: FileInputStream = null
    try {
      dagProtobufStream = new FileInputStream(new File(workingDir, MR3Constants.MR3_DAG_PB_FILE_NAME))
      // The stream is closed in finally whether parsing succeeds or throws; if opening the file
      // fails, the stream is still null and close is skipped.
      return DAGAPI.DAGProto.parseFrom(dagProtobufStream)
    } finally if (dagProtobufStream != null) dagProtobufStream.close()
  }

  @throws[MR3Exception]
  def deleteWorkingDir(conf: Configuration, workingDir: String): Unit = {
    try
      FSUtils.deleteDir(conf, new Path(workingDir))
    catch {
      case ioex: IOException => throw new MR3Exception("Failed to delete " + workingDir, ioex)
    }
  }
}
