/*
 * Wraps one DAGID as a DaemonTaskEvent; the event carries no other data.
 */
package mr3.dag

import mr3.api.DAGID

case class DaemonTaskEventDAGLeaving(dagId: DAGID) extends DaemonTaskEvent
