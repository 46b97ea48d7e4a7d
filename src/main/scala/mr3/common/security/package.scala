package mr3.common

/**
 * The job token that authenticates ContainerWorkers to the task communicator servers of
 * DAGAppMaster. Its identifier (the job id, here the application id) and its secret manager come
 * from tez-api, which builds them on Hadoop's TokenIdentifier and SecretManager.
 */
package object security {
  type JobTokenIdentifier = org.apache.tez.common.security.JobTokenIdentifier
  type JobTokenSecretManager = org.apache.tez.common.security.JobTokenSecretManager
}
