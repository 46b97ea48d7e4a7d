/*
 * Provides the MR3Conf singleton as an empty object with no methods or fields.
 */
package mr3.api.common

object MR3Conf {
}
