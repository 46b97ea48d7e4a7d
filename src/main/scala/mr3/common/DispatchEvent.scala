/*
 * Declares DispatchEvent, an empty marker trait with no members.
 */
package mr3.common

private[mr3] trait DispatchEvent
