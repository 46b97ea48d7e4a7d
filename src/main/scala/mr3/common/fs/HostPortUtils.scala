/*
 * Writes and reads the AM host and port through a small file in a working directory. The writer
 * stores "host,port,_SUCCESS" through a temporary file and a rename. The reader takes the first
 * line, and the parser accepts only strings that contain the marker.
 */
package mr3.common.fs

import java.io._

import mr3.api.common.{MR3Constants, MR3Exception}
import org.apache.hadoop.fs.Path

import coop.plausible.nx.UncheckedExceptions

private[mr3] object HostPortUtils {

  private[this] val separator = ","
  private[this] val suffix = "_SUCCESS"

  def getAmHostPortPath(workingDir: String): Path = {
    new Path(workingDir, MR3Constants.MR3_MASTER_LOCAL_PROCESS_HOST_PORT_FILE_NAME)
  }

  def getAmHostPortString(host: String, port: Int): String = {
    // Example: ("h1", 8080) gives "h1,8080,_SUCCESS".
    s"${host}${separator}${port}${separator}${suffix}"
  }

  @throws[MR3Exception]
  def parseAmHostPortFromString(str: String): (String, Int) = {
    // The marker may appear anywhere. A string with no second field throws
    // ArrayIndexOutOfBoundsException, and a port that is not a number throws
    // NumberFormatException.
    if (str.contains(suffix)) {
      val strArr = str.split(separator)
      val amHost = strArr(0)
      val amPort = Integer.parseInt(strArr(1))
      (amHost, amPort)
    } else {
      throw new MR3Exception(s"Failed to parse host/port from ${str}")
    }
  }

  @throws[IOException]
  @UncheckedExceptions
  def writeStringToFile(path: Path, str: String) {
    // Content goes to "<path>.tmp" first, and the file appears under its final name only after the
    // writer is closed; the result of renameTo is ignored.
    val tmpPath = path.suffix(".tmp")
    val writer = new FileWriter(tmpPath.toString)
    try {
      writer.write(str)
    } finally {
      writer.close()
    }

    val srcFile = new File(tmpPath.toString)
    val destFile = new File(path.toString)
    srcFile.renameTo(destFile)
  }

  @throws[IOException]
  @UncheckedExceptions
  def readStringFromFile(path: Path): String = {
    val reader = new BufferedReader(new FileReader(path.toString))
    try {
      // Only the first line is returned, and an empty file gives null.
      reader.readLine()
    } finally {
      reader.close()
    }
  }
}
