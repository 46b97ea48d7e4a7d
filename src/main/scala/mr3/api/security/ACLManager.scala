package mr3.api.security

import java.{util => ju}

import mr3.api.common.MR3Conf
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.security.authorize.AccessControlList
import org.apache.hadoop.yarn.api.records.ApplicationAccessType

private[mr3] object ACLManager {

  // An ACL value is "user1,user2 group1,group2", or "*" for everyone; an unset key allows no one.
  private def createAcl(mr3Conf: MR3Conf, key: String): AccessControlList =
    new AccessControlList(mr3Conf.getOption(key).getOrElse(""))
}

/**
 * View and modify access to DAGAppMaster and to its DAGs. The owner of DAGAppMaster (amUser) and
 * the owner of a DAG (dagUser) always have access; others need to be in the ACLs. With ACLs
 * disabled, everyone has access.
 */
private[mr3] class ACLManager private (
    private val amUser: String,
    private val dagUser: Option[String],
    private val aclsEnabled: Boolean,
    private val amViewAcl: AccessControlList,
    private val amModifyAcl: AccessControlList,
    dagViewAcl: AccessControlList,
    dagModifyAcl: AccessControlList) {

  // ACLManager for DAGAppMaster, from the AM settings
  def this(amUser: String, mr3Conf: MR3Conf) =
    this(amUser, None, mr3Conf.getAmAclsEnabled,
      ACLManager.createAcl(mr3Conf, MR3Conf.MR3_AM_VIEW_ACLS),
      ACLManager.createAcl(mr3Conf, MR3Conf.MR3_AM_MODIFY_ACLS),
      new AccessControlList(""), new AccessControlList(""))

  // ACLManager for a DAG, from the ACLManager of DAGAppMaster and the DAG settings
  def this(amAclManager: ACLManager, dagUser: String, dagConf: MR3Conf) =
    this(amAclManager.amUser, Some(dagUser), amAclManager.aclsEnabled,
      amAclManager.amViewAcl, amAclManager.amModifyAcl,
      ACLManager.createAcl(dagConf, MR3Conf.MR3_AM_DAG_VIEW_ACLS),
      ACLManager.createAcl(dagConf, MR3Conf.MR3_AM_DAG_MODIFY_ACLS))

  def checkAMViewAccess(ugi: UserGroupInformation): Boolean =
    checkAccess(ugi, amViewAcl, isDagAcl = false)

  def checkAMModifyAccess(ugi: UserGroupInformation): Boolean =
    checkAccess(ugi, amModifyAcl, isDagAcl = false)

  // users in the AM view ACL may view every DAG
  def checkDAGViewAccess(ugi: UserGroupInformation): Boolean =
    checkAMViewAccess(ugi) || checkAccess(ugi, dagViewAcl, isDagAcl = true)

  // users in the AM modify ACL may modify every DAG
  def checkDAGModifyAccess(ugi: UserGroupInformation): Boolean =
    checkAMModifyAccess(ugi) || checkAccess(ugi, dagModifyAcl, isDagAcl = true)

  // ACLs of the application for YARN, which include amUser
  def toYARNACls: ju.Map[ApplicationAccessType, String] = {
    val acls = new ju.HashMap[ApplicationAccessType, String](2)
    acls.put(ApplicationAccessType.VIEW_APP, toYarnAcl(amViewAcl))
    acls.put(ApplicationAccessType.MODIFY_APP, toYarnAcl(amModifyAcl))
    acls
  }

  private def checkAccess(ugi: UserGroupInformation, acl: AccessControlList, isDagAcl: Boolean): Boolean = {
    if (!aclsEnabled)
      true
    else {
      val user = ugi.getShortUserName
      user == amUser || (isDagAcl && dagUser.contains(user)) || acl.isUserAllowed(ugi)
    }
  }

  private def toYarnAcl(acl: AccessControlList): String = {
    if (!aclsEnabled)
      AccessControlList.WILDCARD_ACL_VALUE
    else {
      val yarnAcl = new AccessControlList(acl.getAclString)
      yarnAcl.addUser(amUser)
      yarnAcl.getAclString
    }
  }
}
