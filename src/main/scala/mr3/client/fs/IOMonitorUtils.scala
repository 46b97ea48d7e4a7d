package mr3.client.fs

import java.io.File
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.OVERFLOW

import mr3.api.common.Logger
import coop.plausible.nx.UncheckedExceptions

import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * This class provides methods for monitoring IO-related events, such as the creation of a new file.
 */
private[client] object IOMonitorUtils {

  private val LOG: Logger = Logger(LoggerFactory.getLogger("client." + getClass.getSimpleName))

  /**
   * Waits until a new file is created at {@code file}.
   *
   * <p>{@code file} is a full path to the new file (e.g., /dir1/dir2/file).
   * This method returns immediately if the file already exists.
   * Returns only after the new file is created.
   *
   * @throws InterruptedException if it is interrupted by another thread
   * @throws IOException if the parent directory becomes inaccessible
   */
  @throws[InterruptedException]
  @throws[IOException]
  @UncheckedExceptions
  def waitUntilFileCreated(file: String): Unit = {
    // A file created after this check but before the watch is registered produces no event, so
    // existence is checked again once the watch is registered.
    if (new File(file).exists) {
      return
    }

    LOG.info("Start to wait for the creation of file: " + file)

    val filePath: Path = Paths.get(file)
    // 'file' must have a parent component, because that directory is what gets watched.
    val parentPath: Path = filePath.getParent

    // if 'file' is "/tmp/foo", 'parentPath' is "/tmp"

    val watchService = FileSystems.getDefault.newWatchService()

    try {
      parentPath.register(watchService, ENTRY_CREATE)
      var isCreated: Boolean = new File(file).exists
      while (!isCreated) {
        // take blocks until a key is signalled and throws InterruptedException if the thread is
        // interrupted.
        val key1 = watchService.take

        for (event <- key1.pollEvents.asScala) {
          val kind = event.kind
          if (kind == ENTRY_CREATE) {
            val fileName: Path = filePath.getFileName
            // if 'file' is "/tmp/foo/bar", 'fileName' is "bar"
            if (fileName == event.context) {
              LOG.info("New file detected: " + event.context())
              isCreated = true
            }
          } else if (kind == OVERFLOW) {
            // The awaited CREATE event may be among those lost, and the loop then keeps waiting.
            LOG.warn("Some events might have been lost or discarded")
          } else {
            LOG.error("Unknown event: " + event)
          }
        }
        // Without reset the key gets no further events. It returns false once the directory is no
        // longer watchable.
        val isValid: Boolean = key1.reset
        if (!isValid) throw new IOException("The directory is inaccessible: " + parentPath)
      }
    } finally {
      watchService.close()
    }
  }
}
