/*
 * Stand-in for org.apache.tez.common.counters.DAGCounter: the constants of tez-api 0.10.2's enum
 * plus the task attempt counters that the master counts, which the tez-api served in Maven Central
 * lacks. It is compiled ahead of tez-api, so this copy is the one loaded.
 */
package org.apache.tez.common.counters;

public enum DAGCounter {
  NUM_FAILED_TASKS,
  NUM_KILLED_TASKS,
  NUM_SUCCEEDED_TASKS,
  TOTAL_LAUNCHED_TASKS,
  OTHER_LOCAL_TASKS,
  DATA_LOCAL_TASKS,
  RACK_LOCAL_TASKS,
  SLOTS_MILLIS_TASKS,
  FALLOW_SLOTS_MILLIS_TASKS,
  TOTAL_LAUNCHED_UBERTASKS,
  NUM_UBER_SUBTASKS,
  NUM_FAILED_UBERTASKS,
  AM_CPU_MILLISECONDS,
  WALL_CLOCK_MILLIS,
  AM_GC_TIME_MILLIS,
  NUM_SUCCEEDED_TASK_ATTEMPTS,
  NUM_FAILED_TASK_ATTEMPTS,
  NUM_KILLED_TASK_ATTEMPTS,
  NUM_LAUNCHED_TASK_ATTEMPTS,
  NUM_HOST_LOCAL_TASK_ATTEMPTS
}
