package mr3.api.util

object MR3ConfUtils {

  /**
   * Finds the first variable reference ${name} in eval whose name is non-empty and holds no ' ',
   * '$', '{' or '}'. Returns the bounds of the name as substring takes them: slot 0 is the index of
   * the first character of the name and slot 1 the index just past its last one, so for "a${x}b"
   * the result is Array(3, 4). Without such a reference both slots are -1.
   */
  def findSubVariable(eval: String): Array[Int] = {
    val notFound = Array(-1, -1)

    def findFrom(from: Int): Array[Int] = {
      val dollar = eval.indexOf("${", from)
      if (dollar == -1) {
        notFound
      } else {
        val nameStart = dollar + "${".length
        var i = nameStart
        while (i < eval.length && !"} ${".contains(eval.charAt(i))) {
          i += 1
        }
        if (i == eval.length) {
          notFound    // no closing brace follows
        } else if (eval.charAt(i) == '}' && i > nameStart) {
          Array(nameStart, i)
        } else if (eval.charAt(i) == '$' || eval.charAt(i) == '{') {
          findFrom(i)   // a reference may start at this character, e.g. "${a${b}"
        } else {
          findFrom(i + 1)   // an empty name "${}" or a name with a space
        }
      }
    }

    findFrom(0)
  }
}
