/*
 * Checks that Localize.localizeUris unpacks archives. The test writes a zip with Java's zip
 * streams and a tar with the system tar command, localizes both into a second directory and reads
 * each extracted file through the returned URLs. It then expects a file named .tgz that holds
 * plain text to fail with an MR3Exception whose cause names the file.
 */
package mr3.common.fs

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

import mr3.api.common.MR3Exception
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.security.UserGroupInformation
import org.junit.Assert._
import org.junit.Test

import scala.sys.process._

class LocalizeTest {

  @Test
  def archivesAreExtractedAndABrokenOneIsRefused(): Unit = {
    val src = Files.createTempDirectory("localize-src").toFile
    val zip = new ZipOutputStream(new FileOutputStream(new File(src, "lib.zip")))
    zip.putNextEntry(new ZipEntry("a.txt"))
    zip.write("from zip".getBytes(StandardCharsets.UTF_8))
    zip.close()
    Files.write(new File(src, "b.txt").toPath, "from tar".getBytes(StandardCharsets.UTF_8))
    // Needs a tar command on the path; -C makes the archive hold b.txt without any directory
    // prefix.
    assertEquals(0, Seq("tar", "cf", s"$src/data.tar", "-C", src.toString, "b.txt").!)
    Files.write(new File(src, "broken.tgz").toPath, "not an archive".getBytes(StandardCharsets.UTF_8))

    val dest = Files.createTempDirectory("localize-dest").toFile
    val ugi = UserGroupInformation.getCurrentUser
    val uris = Map("lib.zip" -> new File(src, "lib.zip").toURI, "data.tar" -> new File(src, "data.tar").toURI)
    // The result is keyed like uris, and each value points at a directory that holds the entries
    // of its archive.
    val urls = Localize.localizeUris(new Configuration(), ugi, dest.toString, uris, overwrite = false)

    def read(file: File): String = new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8)
    assertEquals("from zip", read(new File(urls("lib.zip").toURI.getPath, "a.txt")))
    assertEquals("from tar", read(new File(urls("data.tar").toURI.getPath, "b.txt")))

    try {
      // Uses the same destination but a new key, so it clashes with no earlier result.
      Localize.localizeUris(new Configuration(), ugi, dest.toString,
        Map("broken.tgz" -> new File(src, "broken.tgz").toURI), overwrite = false)
      fail("a broken archive was localized")
    } catch {
      case ex: MR3Exception => assertTrue(ex.getCause.getMessage, ex.getCause.getMessage.contains("broken.tgz"))
    }
  }
}
