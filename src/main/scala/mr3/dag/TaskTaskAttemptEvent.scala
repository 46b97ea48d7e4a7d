/*
 * Common marker supertype shared by task events and task-attempt events.
 */
package mr3.dag

private[mr3] trait TaskTaskAttemptEvent
