/*
 * Declares the singleton object MR3Conf, which holds no members here.
 */
package mr3.api.common

object MR3Conf {

}
