/*
 * Groups a YARN final application status, exit message and tracking URL.
 */
package mr3.master

import org.apache.hadoop.yarn.api.records.FinalApplicationStatus

private[mr3] case class FinalAppStatus(finalState: FinalApplicationStatus, exitMessage: String, postCompletionTrackingUrl: String)
