/*
 * Runs WordCount on three small files in local-thread mode and checks the sorted counts and the
 * words-read counter.
 */
package mr3.example

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import mr3.api.client.DAGState
import org.junit.Assert._
import org.junit.Test

class WordCountTest {

  @Test def wordCountDagSucceedsInLocalThreadMode(): Unit = {
    val dir = Files.createTempDirectory("wordcount-test")
    val files = List("the quick fox\nthe lazy dog\n", "a dog and a fox\n", "fox\n").zipWithIndex.map { case (text, i) =>
      Files.write(dir.resolve(s"in-$i.txt"), text.getBytes(StandardCharsets.UTF_8)).toString
    }

    val (status, counts) = WordCount.run(files, Files.createDirectory(dir.resolve("out")))

    assertEquals(status.diagnostics.mkString("\n"), DAGState.Succeeded, status.state)
    assertEquals(Seq("a" -> 2L, "and" -> 1L, "dog" -> 2L, "fox" -> 3L, "lazy" -> 1L, "quick" -> 1L, "the" -> 2L), counts)
    // 3 + 3 words in the first file, 5 in the second and 1 in the third make 12.
    assertEquals(12L, status.counters.get.findCounter(WordCount.group, "WORDS_READ").getValue)
  }
}
