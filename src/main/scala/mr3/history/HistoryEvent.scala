/*
 * Turns lifecycle events of the application, its attempts, containers, DAGs, vertices, tasks and
 * task attempts into YARN Timeline entities. Each event case class supplies an entity type, an
 * entity id, an event type and whether the event starts the entity. The shared setupTimelineEntity
 * fills these into a fresh TimelineEntity. Each toTimelineEntity then adds primary filters,
 * related entities and other info for the current state, keyed by the strings in EntityKey and
 * EntityType. App-level entity ids carry the mr3_ prefix and DAG-level ids do not, so any link to
 * an app entity must add the prefix itself.
 */
package mr3.history

import mr3.DAGAPI
import mr3.api.client.{Progress, DAGState, VertexState}
import mr3.container.{ContainerID, AMContainerState}
import mr3.dag.{TaskAttemptState, TaskState}
import mr3.master.DAGAppMasterState
import mr3.api.{TaskAttemptID, TaskID, DAGID, VertexID}
import org.apache.hadoop.yarn.api.records.timeline.{TimelineEvent, TimelineEntity}
import org.apache.hadoop.yarn.api.records.{NodeId, ApplicationAttemptId, ApplicationId}
import org.apache.tez.common.counters.{CounterGroup, TezCounters}

import scala.collection.JavaConverters._

/**
 * Entity type names written into each TimelineEntity. They are also reused as primary-filter keys,
 * so that vertices, tasks and attempts can be fetched by the id of their enclosing DAG, vertex or
 * task.
 */
private[history] object EntityType {
  private[this] val prefix = "MR3_"
  val MR3_APPLICATION = prefix + "APPLICATION"  // appId
  val MR3_APP_ATTEMPT = prefix + "APP_ATTEMPT"  // appAttemptId
  val MR3_CONTAINER = prefix + "CONTAINER"      // containerId
  val MR3_DAG = prefix + "DAG"                  // dagId
  val MR3_VERTEX = prefix + "VERTEX"            // vertexId
  val MR3_TASK = prefix + "TASK"                // taskId
  val MR3_TASK_ATTEMPT = prefix + "TASK_ATTEMPT"   // taskAttemptId
}

/**
 * String keys used for primary filters and other info. The tg keys name fields inside the nested
 * map built from the DAG protobuf. Some values coincide: tgRootInputName and tgLeafOutputName are
 * both "name", and processorClass equals tgProcessorClass. That is harmless because each is used
 * in a separate nested map.
 */
private[history] object EntityKey {
  // EntityType.MR3_APPLICATION
  val appId = "applicationId"
  // EntityType.MR3_APP_ATTEMPT
  val appAttemptId = "appAttemptId"
  // EntityType.MR3_CONTAINER
  val containerId = "containerId"
  // EntityType.MR3_TASK_ATTEMPT
  val nodeId = "nodeId"
  // EntityType.MR3_APPLICATION, EntityType.MR3_DAG
  val user = "user"
  // EntityType.MR3_DAG
  val dagName = "dagName"
  /**
   * Other-info key under which an inited DAG stores its plan, converted to nested Java maps by
   * convertDagProtoToTimelineMap.
   */
  val dagProto = "dagProto"
  val vertexNameIdMap = "vertexNameIdMap"
  // EntityType.MR3_VERTEX
  val vertexName = "vertexName"
  /**
   * Key for a vertex's processor class, written by VertexStateEvent when the vertex becomes Ready.
   */
  val processorClass = "processorClass"
  // EntityType.MR3_DAG, EntityType.MR3_VERTEX, EntityType.MR3_TASK, EntityType.MR3_TASK_ATTEMPT
  val status = "status"
  // timestamps
  val initTime = "initTime"
  val startTime = "startTime"
  val endTime = "endTime"
  /**
   * elapsedTime is always the event's own timestamp minus the carried start timestamp. For
   * example, a start of 1000 and an end of 4500 give 3500.
   */
  val elapsedTime = "elapsedTime"
  // EntityType.MR3_VERTEX
  val numTasks = "numTasks"
  /**
   * The vertex task and attempt counts are copied from Progress when a vertex reaches a finished
   * state.
   */
  val numSucceededTasks = "numSucceededTasks"
  val numFailedTasks = "numFailedTasks"
  val numKilledTasks = "numKilledTasks"
  val numFailedTaskAttempts = "numFailedTaskAttempts"
  val numKilledTaskAttempts = "numKilledTaskAttempts"
  val containerGroupName = "containerGroupName"
  // EntityType.MR3_DAG, EntityType.MR3_VERTEX, EntityType.MR3_TASK, EntityType.MR3_TASK_ATTEMPT
  val counters = "counters"
  /**
   * counterGroups, counterGroupName, counterName and counterValue form the nested layout produced
   * by convertCountersToTimelineMap.
   */
  val counterGroups = "counterGroups"
  val counterGroupName = "counterGroupName"
  val counterName = "counterName"
  val counterValue = "counterValue"

  /**
   * The keys from here on are used only inside the DAG plan map, not as top-level entity fields.
   */
  val tgVertices = "vertices"
  val tgDaemonVertices = "daemonVertices"
  val tgEdges = "edges"
  val tgVertexGroups = "vertexGroups"
  val tgProcessorClass = "processorClass"
  val tgInEdgeIds = "inEdgeIds"
  val tgOutEdgeIds = "outEdgeIds"
  val tgRootInputs = "additionalInputs"
  val tgLeafOutputs = "additionalOutputs"
  val tgEdgeId = "edgeId"
  val tgInputVertexName = "inputVertexName"
  val tgOutputVertexName = "outputVertexName"
  val tgDataMovementType = "dataMovementType"
  val tgSrcLogicalOutputClass = "edgeSourceClass"
  val tgDestLogicalInputClass = "edgeDestinationClass"
  val tgRootInputName = "name"
  val tgRootInputClass = "class"
  val tgInputInitializer = "initializer"
  val tgLeafOutputName = "name"
  val tgLeafOutputClass = "class"
  val tgVertexGroupName = "groupName"
  val tgVertexGroupMembers = "groupMembers"
  val tgVertexGroupOutputs = "outputs"
  val tgMergedInputEdgeDestVertexName = "destinationVertexName"
}

/**
 * Holds the prefix shared by AppHistoryEvent entity ids and by links that other events make to
 * those entities.
 */
private[mr3] object HistoryEvent {
  val mr3EntityIdPrefix = "mr3_"      // prepended to entity ids of AppHistoryEvent
}

/**
 * Common shape of every history event. Implementations supply identity and state, and
 * toTimelineEntity builds the finished TimelineEntity on top of setupTimelineEntity.
 */
sealed private[mr3] trait HistoryEvent {
  def timestamp: Long
  def eventType: String
  def needEntityIdPrefix: Boolean
  def entityId: String
  def entityType: String
  def isStartEvent: Boolean   // for setting the start time of TimelineEntity

  /**
   * Sets the id, the type and exactly one TimelineEvent on the entity, using the prefix when
   * needEntityIdPrefix is true. The entity's start time is set only for an entity's start event,
   * so later events of the same entity leave the start time unset. Every toTimelineEntity calls
   * this before adding its own fields.
   */
  def setupTimelineEntity(entity: TimelineEntity): Unit = {
    val finalEntityId: String = if (needEntityIdPrefix) addEntityIdPrefix(entityId) else entityId
    entity.setEntityId(finalEntityId)
    entity.setEntityType(entityType)
    entity.addEvent(timelineEvent)
    if (isStartEvent)
      entity.setStartTime(timestamp)
  }

  /**
   * Prepends mr3_ to an id, so an id X becomes mr3_X. It is also used directly when a DAG or
   * container event links to an application or app-attempt entity, so the link matches the stored
   * id.
   */
  protected def addEntityIdPrefix(s: String): String = HistoryEvent.mr3EntityIdPrefix + s

  /**
   * Builds a TimelineEvent that carries only the timestamp and the event type. All state-specific
   * data goes into the entity's other info instead.
   */
  private def timelineEvent: TimelineEvent = {
    val event = new TimelineEvent
    event.setTimestamp(timestamp)
    event.setEventType(eventType)
    event   // not set EventInfo
  }

  def toTimelineEntity: TimelineEntity
}

/**
 * App-level events (application, app attempt, container) store their entities under prefixed ids.
 */
sealed private[mr3] trait AppHistoryEvent extends HistoryEvent {
  override def needEntityIdPrefix: Boolean = true
}

/**
 * DAG-level events (DAG, vertex, task, task attempt) use raw ids. This is why a vertex links to
 * its DAG with the plain dagId string. The trait also provides helpers that build the nested Java
 * maps used for counters and the DAG plan.
 */
sealed private[mr3] trait DAGHistoryEvent extends HistoryEvent {
  override def needEntityIdPrefix: Boolean = false

  type EntityKey = String
  /**
   * Values are AnyRef so that strings, Java lists and nested Java maps can share one map type.
   */
  type EntityValue = AnyRef

  /**
   * The pair is passed by name and is evaluated only when cond holds. For example, getProcessor is
   * read only for a vertex with hasProcessor. Returning an Option lets callers append optional
   * fields with toList and ++.
   */
  protected def entityKeyValue(cond: Boolean, keyValue: => (EntityKey, EntityValue)): Option[(EntityKey, EntityValue)] = {
    if (cond)
      Some(keyValue)
    else
      None
  }

  /**
   * An identity overload that types an unconditional pair as (EntityKey, EntityValue). This widens
   * the value to AnyRef, so mandatory and optional pairs unify in one list.
   */
  protected def entityKeyValue(keyValue: (EntityKey, EntityValue)): (EntityKey, EntityValue) = keyValue

  /**
   * Produces a map of the form {counterGroups: [...]} or an empty map when no group holds a
   * non-zero counter. For example, a group FS with READ=0 and WRITTEN=42 yields {counterGroups:
   * [{counterGroupName: FS, counters: [{counterName: WRITTEN, counterValue: "42"}]}]}.
   */
  protected def convertCountersToTimelineMap(counters: TezCounters): java.util.Map[String, java.util.List[java.util.Map[EntityKey, EntityValue]]] = {
    val counterGroupEntities = getCounterGroupEntityFromCounters(counters)
    // Each group entry is built from two pairs, so no produced map can be empty.
    assert(counterGroupEntities.forall(l => !l.isEmpty))
    if (counterGroupEntities.nonEmpty)
      Map(EntityKey.counterGroups -> counterGroupEntities.asJava).asJava
    else
      Map.empty[String, java.util.List[java.util.Map[EntityKey, EntityValue]]].asJava
  }

  /**
   * Keeps only groups that still have at least one counter after zero counters are dropped. A
   * group left with nothing maps to an empty list and is filtered out before conversion to a Java
   * map.
   */
  private def getCounterGroupEntityFromCounters(counters: TezCounters): List[java.util.Map[EntityKey, EntityValue]] = {
    counters.asScala.map {
      group =>
        val counterEntities = getCounterEntityFromCounterGroup(group)
        assert(counterEntities.forall(l => !l.isEmpty))
        if (counterEntities.nonEmpty) {
          List(
            entityKeyValue(EntityKey.counterGroupName -> group.getName),
            entityKeyValue(EntityKey.counters -> counterEntities.asJava)
          )
        } else {
          List.empty
        }
    } .filter(_.nonEmpty) .map(_.toMap.asJava) .toList
  }

  /**
   * Drops counters whose value is 0 and writes each remaining value as a decimal string, not a
   * number.
   */
  private def getCounterEntityFromCounterGroup(group: CounterGroup): List[java.util.Map[EntityKey, EntityValue]] = {
    group.asScala.map {
      counter =>
        if (counter.getValue != 0) {
          List(
            entityKeyValue(EntityKey.counterName -> counter.getName),
            entityKeyValue(EntityKey.counterValue -> counter.getValue.toString)
          )
        } else {
          List.empty
        }
    } .filter(_.nonEmpty) .map(_.toMap.asJava) .toList
  }
}

/**
 * Application states, of which only Launched exists. toHistoryEventType maps it to APP_LAUNCHED.
 */
private[mr3] object AppState extends Enumeration {
  type AppState = Value
  val Launched = Value

  def toHistoryEventType(state: AppState): String = state match {
    case Launched => "APP_LAUNCHED"
  }
}

/**
 * Recorded once the application is launched. The entity id becomes mr3_ plus the application id,
 * and the launch timestamp becomes the entity's start time.
 */
case class AppStateEvent(appId: ApplicationId, state: AppState.Value, timestamp: Long, user: String) extends AppHistoryEvent {
  override def eventType: String = AppState.toHistoryEventType(state)
  override def entityId: String = appId.toString
  override def entityType: String = EntityType.MR3_APPLICATION
  override def isStartEvent: Boolean = (state == AppState.Launched)

  override def toTimelineEntity: TimelineEntity = {
    val entity: TimelineEntity = new TimelineEntity
    setupTimelineEntity(entity)

    state match {
      case AppState.Launched =>
        // for fetching MR3_APPLICATION by user
        entity.addPrimaryFilter(EntityKey.user, user)
        entity.addOtherInfo(EntityKey.appId, appId.toString)
        entity.addOtherInfo(EntityKey.user, user)
    }

    entity
  }
}

/**
 * An app-attempt lifecycle event. New sets the entity's start time. Running adds the filters by
 * application id and user, plus the attempt id as other info.
 */
case class AppAttemptStateEvent(appAttemptId: ApplicationAttemptId, state: DAGAppMasterState.Value, timestamp: Long, user: String) extends AppHistoryEvent {
  override def eventType: String = DAGAppMasterState.toHistoryEventType(state)
  override def entityId: String = appAttemptId.toString
  override def entityType: String = EntityType.MR3_APP_ATTEMPT
  override def isStartEvent: Boolean = (state == DAGAppMasterState.New)

  override def toTimelineEntity: TimelineEntity = {
    val entity: TimelineEntity = new TimelineEntity
    val appIdStr = appAttemptId.getApplicationId.toString

    setupTimelineEntity(entity)

    state match {
      // New adds nothing beyond what setupTimelineEntity writes, apart from the start time.
      case DAGAppMasterState.New =>

      case DAGAppMasterState.Running =>
        // for fetching MR3_APP_ATTEMPT by appId
        entity.addPrimaryFilter(EntityKey.appId, appIdStr)
        // for fetching MR3_APP_ATTEMPT by user
        entity.addPrimaryFilter(EntityKey.user, user)
        entity.addOtherInfo(EntityKey.appAttemptId, appAttemptId.toString)
    }

    entity
  }
}

/**
 * Container events are keyed by "attemptId-containerId", for example A-C, so the same container id
 * under different attempts gives distinct entities. Running is the start event.
 */
case class ContainerStateEvent(containerId: ContainerID, state: AMContainerState.Value, timestamp: Long, appAttemptId: ApplicationAttemptId) extends AppHistoryEvent {
  override def eventType: String = AMContainerState.toHistoryEventType(state)
  override def entityId: String = s"$appAttemptId-$containerId"
  override def entityType: String = EntityType.MR3_CONTAINER
  override def isStartEvent: Boolean = (state == AMContainerState.Running)

  override def toTimelineEntity: TimelineEntity = {
    val entity: TimelineEntity = new TimelineEntity
    setupTimelineEntity(entity)

    // Links the container to its app attempt through the prefixed id under which
    // AppAttemptStateEvent stores that attempt.
    entity.addRelatedEntity(EntityType.MR3_APP_ATTEMPT, addEntityIdPrefix(appAttemptId.toString))

    state match {
      case AMContainerState.Running =>
        entity.addOtherInfo(EntityKey.containerId, containerId.toString)

      // Completed records only the end time. The start time comes from the Running event.
      case AMContainerState.Completed =>
        entity.addOtherInfo(EntityKey.endTime, timestamp)
    }

    entity
  }
}

/**
 * A DAG lifecycle event. The fields each state reads are guarded by the asserts in the constructor
 * body, which reject other states, a finished state without startTimestamp, and Inited without a
 * plan or vertex map.
 */
private[mr3] case class DAGStateEvent(
    dagId: DAGID,
    state: DAGState.Value,
    timestamp: Long,              // current timestamp
    startTimestamp: Option[Long], // not None if state is a finished state
    appAttemptId: ApplicationAttemptId,
    dagUser: String,
    dagName: String,
    dagProto: DAGAPI.DAGProto,          // not null if state == DAGState.Inited
    vertexNameIdMap: Map[String, String],   // not null if state == DAGState.Inited
    counters: Option[TezCounters]   // used if state is a finished state
  ) extends DAGHistoryEvent {

  assert(state == DAGState.New || state == DAGState.Inited || state == DAGState.Running || state == DAGState.Succeeded ||
         state == DAGState.Failed || state == DAGState.Killed, s"$dagId $state")
  // elapsedTime for finished states needs startTimestamp, so constructing a finished event without
  // it fails here.
  assert(!DAGState.isFinished(state) || startTimestamp.isDefined, s"$dagId")
  assert(state != DAGState.Inited || (dagProto != null && vertexNameIdMap != null), s"$dagId")

  override def eventType: String = DAGState.toHistoryEventType(state)
  override def entityId: String = dagId.toString
  override def entityType: String = EntityType.MR3_DAG
  override def isStartEvent: Boolean = (state == DAGState.New)

  override def toTimelineEntity: TimelineEntity = {
    val entity: TimelineEntity = new TimelineEntity
    val appIdStr = appAttemptId.getApplicationId.toString

    setupTimelineEntity(entity)

    // put primary filters for fetching MR3_DAG by appId, user, dagName, status
    entity.addPrimaryFilter(EntityKey.appId, appIdStr)
    entity.addPrimaryFilter(EntityKey.user, dagUser)
    entity.addPrimaryFilter(EntityKey.dagName, dagName)

    state match {
      // Only the New event links the DAG to its application and attempt, using prefixed ids to
      // match the app-level entities. It also records the ids and the user as other info.
      case DAGState.New =>
        entity.addRelatedEntity(EntityType.MR3_APPLICATION, addEntityIdPrefix(appIdStr))
        entity.addRelatedEntity(EntityType.MR3_APP_ATTEMPT, addEntityIdPrefix(appAttemptId.toString))
        entity.addOtherInfo(EntityKey.appId, appIdStr)
        entity.addOtherInfo(EntityKey.appAttemptId, appAttemptId.toString)
        entity.addOtherInfo(EntityKey.user, dagUser)

      case DAGState.Inited =>
        entity.addOtherInfo(EntityKey.initTime, timestamp)
        // The protobuf plan is stored as nested Java maps and lists, not as the protobuf object.
        entity.addOtherInfo(EntityKey.dagProto, convertDagProtoToTimelineMap(dagProto))
        entity.addOtherInfo(EntityKey.vertexNameIdMap, vertexNameIdMap.asJava)

      case DAGState.Running =>
        entity.addOtherInfo(EntityKey.startTime, timestamp)
        // Running stores the upper-cased status as other info only. The status primary filter is
        // added only once the DAG finishes.
        entity.addOtherInfo(EntityKey.status, state.toString.toUpperCase)

      case s if DAGState.isFinished(s) =>
        // The status filter keeps the state's own spelling, while the other-info copy is
        // upper-cased.
        entity.addPrimaryFilter(EntityKey.status, state.toString)
        entity.addOtherInfo(EntityKey.status, state.toString.toUpperCase)
        startTimestamp foreach { t =>
          entity.addOtherInfo(EntityKey.startTime, t)
          entity.addOtherInfo(EntityKey.elapsedTime, timestamp - t)
        }
        entity.addOtherInfo(EntityKey.endTime, timestamp)
        // Counters are attached only when present. Groups and counters that are all zero are
        // dropped, as described in convertCountersToTimelineMap.
        counters foreach { c => entity.addOtherInfo(EntityKey.counters, convertCountersToTimelineMap(c)) }
    }

    entity
  }

  /**
   * Builds the plan map. dagName is always present, while vertices, edges, daemon vertices and
   * vertex groups appear only when their lists are non-empty. A plan with no vertices therefore
   * yields only {dagName: ...}.
   */
  private def convertDagProtoToTimelineMap(dagProto: DAGAPI.DAGProto): java.util.Map[EntityKey, EntityValue] = {
    val vertexEntityMaps = getVertexEntityMaps(dagProto)
    val edgeEntityMaps = getEdgesEntityMaps(dagProto)
    val daemonVertexEntityMaps = getDaemonVertexEntityMaps(dagProto)
    val vertexGroupEntityMap = getVertexGroupEntityMaps(dagProto)

    val dagEntityMap =
      // The mandatory name pair is prepended with :: to the concatenated optional pairs. The keys
      // are distinct, so toMap loses nothing.
      entityKeyValue(EntityKey.dagName -> dagProto.getName) ::
      (entityKeyValue(!vertexEntityMaps.isEmpty, EntityKey.tgVertices -> vertexEntityMaps).toList ++
       entityKeyValue(!edgeEntityMaps.isEmpty, EntityKey.tgEdges -> edgeEntityMaps) ++
       entityKeyValue(!daemonVertexEntityMaps.isEmpty, EntityKey.tgDaemonVertices -> daemonVertexEntityMaps) ++
       entityKeyValue(!vertexGroupEntityMap.isEmpty, EntityKey.tgVertexGroups -> vertexGroupEntityMap))
    dagEntityMap.toMap.asJava
  }

  /**
   * One map per vertex. The name is always present, and the processor class, in-edge and out-edge
   * id lists, root inputs and leaf outputs appear only when set or non-empty. The edge id lists
   * are stored as the protobuf's own Java lists.
   */
  private def getVertexEntityMaps(dagProto: DAGAPI.DAGProto): java.util.List[java.util.Map[EntityKey, EntityValue]] = {
    dagProto.getVerticesList.asScala.map {
      vertexProto =>
        val rootInputs = getRootInputEntityMaps(vertexProto)
        val leafOutputs = getLeafOutputEntityMaps(vertexProto)
        val vertexEntityMap =
          entityKeyValue(EntityKey.vertexName -> vertexProto.getName) ::
          (entityKeyValue(vertexProto.hasProcessor, EntityKey.tgProcessorClass -> vertexProto.getProcessor.getClassName).toList ++
           entityKeyValue(!vertexProto.getInEdgeIdsList.isEmpty, EntityKey.tgInEdgeIds -> vertexProto.getInEdgeIdsList) ++
           entityKeyValue(!vertexProto.getOutEdgeIdsList.isEmpty, EntityKey.tgOutEdgeIds -> vertexProto.getOutEdgeIdsList) ++
           entityKeyValue(!rootInputs.isEmpty, EntityKey.tgRootInputs -> rootInputs) ++
           entityKeyValue(!leafOutputs.isEmpty, EntityKey.tgLeafOutputs -> leafOutputs))
        vertexEntityMap.toMap.asJava
    } .toList.asJava
  }

  /**
   * Flattens the daemon vertices of all container groups into one list, recording each one's name
   * and, if present, its processor class.
   */
  private def getDaemonVertexEntityMaps(dagProto: DAGAPI.DAGProto): java.util.List[java.util.Map[EntityKey, EntityValue]] = {
    dagProto.getContainerGroupsList.asScala.flatMap {
      containerGroup =>
        containerGroup.getDaemonVerticesList.asScala.map {
          daemonVertexProto =>
            val daemonVertexEntityMap =
              entityKeyValue(EntityKey.vertexName -> daemonVertexProto.getName) ::
              entityKeyValue(daemonVertexProto.hasProcessor, EntityKey.tgProcessorClass -> daemonVertexProto.getProcessor.getClassName).toList
            daemonVertexEntityMap.toMap.asJava
        }
    } .toList.asJava
  }

  /**
   * Each root input always records its name and logical input class. The initializer class is
   * added only when hasInputInitializer is true.
   */
  private def getRootInputEntityMaps(vertexProto: DAGAPI.VertexProto): java.util.List[java.util.Map[EntityKey, EntityValue]] = {
    vertexProto.getRootInputsList.asScala.map {
      input =>
        val inputEntityMap =
          entityKeyValue(EntityKey.tgRootInputName -> input.getName) ::
          entityKeyValue(EntityKey.tgRootInputClass -> input.getLogicalInput.getClassName) ::
          entityKeyValue(input.hasInputInitializer, EntityKey.tgInputInitializer -> input.getInputInitializer.getClassName).toList
        inputEntityMap.toMap.asJava
    } .toList.asJava
  }

  /**
   * Each leaf output records its name and logical output class, with no optional fields.
   */
  private def getLeafOutputEntityMaps(vertexProto: DAGAPI.VertexProto): java.util.List[java.util.Map[EntityKey, EntityValue]] = {
    vertexProto.getLeafOutputsList.asScala.map {
      output =>
        val outputEntityMap =
          entityKeyValue(EntityKey.tgLeafOutputName -> output.getName) ::
          entityKeyValue(EntityKey.tgLeafOutputClass -> output.getLogicalOutput.getClassName) ::
          List.empty
        outputEntityMap.toMap.asJava
    } .toList.asJava
  }

  /**
   * Each edge always records all six fields, with the data movement type stored as its enum
   * constant name.
   */
  private def getEdgesEntityMaps(dagProto: DAGAPI.DAGProto): java.util.List[java.util.Map[EntityKey, EntityValue]] = {
    dagProto.getEdgesList.asScala.map {
      edgeProto =>
        val edgeEntityMap =
          entityKeyValue(EntityKey.tgEdgeId -> edgeProto.getId) ::
          entityKeyValue(EntityKey.tgInputVertexName -> edgeProto.getInputVertexName) ::
          entityKeyValue(EntityKey.tgOutputVertexName -> edgeProto.getOutputVertexName) ::
          entityKeyValue(EntityKey.tgDataMovementType -> edgeProto.getDataMovementType.name) ::
          entityKeyValue(EntityKey.tgSrcLogicalOutputClass -> edgeProto.getSrcLogicalOutput.getClassName) ::
          entityKeyValue(EntityKey.tgDestLogicalInputClass -> edgeProto.getDestLogicalInput.getClassName) ::
          List.empty
        edgeEntityMap.toMap.asJava
    } .toList.asJava
  }

  /**
   * Each vertex group records its name, plus its members and outputs only when their counts are
   * above zero.
   */
  private def getVertexGroupEntityMaps(dagProto: DAGAPI.DAGProto): java.util.List[java.util.Map[EntityKey, EntityValue]] = {
    dagProto.getVertexGroupsList.asScala.map {
      vertexGroupProto =>
        val vertexGroupEntityMap =
          entityKeyValue(EntityKey.tgVertexGroupName -> vertexGroupProto.getGroupName) ::
          (entityKeyValue(vertexGroupProto.getGroupMembersCount > 0, EntityKey.tgVertexGroupMembers -> vertexGroupProto.getGroupMembersList).toList ++
           entityKeyValue(vertexGroupProto.getOutputsCount > 0, EntityKey.tgVertexGroupOutputs -> vertexGroupProto.getOutputsList))
        vertexGroupEntityMap.toMap.asJava
    } .toList.asJava
  }

  /**
   * Prints only the ids, state, timestamps and name. The plan, the vertex map, the user and the
   * counters are not rendered.
   */
  override def toString(): String =
    s"DAGStateEvent($dagId, $state, $timestamp, $startTimestamp, $appAttemptId, $dagName)"
}

/**
 * A vertex lifecycle event. The constructor accepts only Inited, Ready and the three finished
 * states. Inited is the start event.
 */
private[mr3] case class VertexStateEvent(
    vertexId: VertexID,
    state: VertexState.Value,
    timestamp: Long,                          // current timestamp
    startTimestamp: Option[Long],             // used if state is a finished state
    vertexName: String,
    processorDescriptorName: String,          // used if state is VertexState.Ready
    progress: Progress,                       // not null if state is a finished state
    counters: Option[TezCounters],            // not None if state is a finished state
    containerGroupName: String                // used if state is VertexState.Ready
  ) extends DAGHistoryEvent {

  assert(state == VertexState.Inited || state == VertexState.Ready || state == VertexState.Succeeded || 
         state == VertexState.Failed || state == VertexState.Killed, s"$vertexId $state")

  override def eventType: String = VertexState.toHistoryEventType(state)
  override def entityId: String = vertexId.toString
  override def entityType: String = EntityType.MR3_VERTEX
  override def isStartEvent: Boolean = (state == VertexState.Inited)

  override def toTimelineEntity: TimelineEntity = {
    val entity: TimelineEntity = new TimelineEntity

    setupTimelineEntity(entity)

    // put primary filters for fetching MR3_VERTEX by appId, MR3_DAG
    entity.addPrimaryFilter(EntityKey.appId, vertexId.dagId.appIdStr)
    entity.addPrimaryFilter(EntityType.MR3_DAG, vertexId.dagId.toString)

    entity.addOtherInfo(EntityKey.vertexName, vertexName)

    state match {
      case VertexState.Inited =>
        entity.addOtherInfo(EntityKey.initTime, timestamp)

      case VertexState.Ready =>
        // Ready links the vertex to its DAG entity through the unprefixed dagId, matching the raw
        // ids DAG-level entities use. It also records the start time, the processor class and the
        // container group.
        entity.addRelatedEntity(EntityType.MR3_DAG, vertexId.dagId.toString)
        entity.addOtherInfo(EntityKey.startTime, timestamp)
        entity.addOtherInfo(EntityKey.processorClass, processorDescriptorName)
        entity.addOtherInfo(EntityKey.containerGroupName, containerGroupName)

      // Finished states read progress without a null check, so it must be set for them.
      // elapsedTime is derived from startTimestamp when present, while startTime itself comes from
      // the Ready event.
      case VertexState.Succeeded | VertexState.Failed | VertexState.Killed =>
        entity.addPrimaryFilter(EntityKey.status, state.toString)
        entity.addOtherInfo(EntityKey.status, state.toString.toUpperCase)
        entity.addOtherInfo(EntityKey.endTime, timestamp)
        startTimestamp foreach { t => entity.addOtherInfo(EntityKey.elapsedTime, timestamp - t) }
        entity.addOtherInfo(EntityKey.numTasks, progress.numTasks)
        entity.addOtherInfo(EntityKey.numSucceededTasks, progress.numSucceededTasks)
        entity.addOtherInfo(EntityKey.numFailedTasks, progress.numFailedTasks)
        entity.addOtherInfo(EntityKey.numFailedTaskAttempts, progress.numFailedTaskAttempts)
        entity.addOtherInfo(EntityKey.numKilledTaskAttempts, progress.numKilledTaskAttempts)
        counters foreach { c => entity.addOtherInfo(EntityKey.counters, convertCountersToTimelineMap(c)) }
    }

    entity
  }

  /**
   * Prints the ids, state, timestamps and name, leaving out progress and counters.
   */
  override def toString(): String =
    s"VertexStateEvent($vertexId, $state, $timestamp, $startTimestamp, $vertexName)"
}

sealed private[mr3] trait TaskHistoryEvent extends DAGHistoryEvent {
}

/**
 * A task lifecycle event restricted to Running and the three finished states. Running is the start
 * event and links the task to its vertex.
 */
private[mr3] case class TaskStateEvent(
    taskId: TaskID,
    state: TaskState.Value,
    timestamp: Long,                  // current timestamp
    startTimestamp: Option[Long],     // used if state is a finished state
    counters: Option[TezCounters]     // used if state is a finished state
  ) extends TaskHistoryEvent {

  assert(state == TaskState.Running || state == TaskState.Succeeded || state == TaskState.Failed || state == TaskState.Killed, s"$taskId $state")

  override def eventType: String = TaskState.toHistoryEventType(state)
  override def entityId: String = taskId.toString
  override def entityType: String = EntityType.MR3_TASK
  override def isStartEvent: Boolean = (state == TaskState.Running)

  override def toTimelineEntity: TimelineEntity = {
    val entity: TimelineEntity = new TimelineEntity

    setupTimelineEntity(entity)

    // put primary filters for fetching MR3_TASK by appId, MR3_DAG, MR3_VERTEX, status
    entity.addPrimaryFilter(EntityKey.appId, taskId.dagId.appIdStr)
    entity.addPrimaryFilter(EntityType.MR3_DAG, taskId.dagId.toString)
    entity.addPrimaryFilter(EntityType.MR3_VERTEX, taskId.vertexId.toString)
    entity.addOtherInfo(EntityKey.status, state.toString.toUpperCase)

    state match {
      case TaskState.Running =>
        entity.addRelatedEntity(EntityType.MR3_VERTEX, taskId.vertexId.toString)
        entity.addOtherInfo(EntityKey.startTime, timestamp)

      case TaskState.Succeeded | TaskState.Failed | TaskState.Killed =>
        entity.addPrimaryFilter(EntityKey.status, state.toString)
        entity.addOtherInfo(EntityKey.endTime, timestamp)
        // startTime and elapsedTime are written only when startTimestamp is present. For example,
        // a start of 200 and a timestamp of 950 give an elapsedTime of 750.
        startTimestamp foreach { t =>
          entity.addOtherInfo(EntityKey.startTime, t)
          entity.addOtherInfo(EntityKey.elapsedTime, timestamp - t)
        }
        counters foreach { c => entity.addOtherInfo(EntityKey.counters, convertCountersToTimelineMap(c)) }
    }

    entity
  }

  /**
   * Prints the ids, state and timestamps, leaving out counters.
   */
  override def toString(): String =
    s"TaskStateEvent($taskId, $state, $timestamp, $startTimestamp)"
}

/**
 * A task-attempt lifecycle event restricted to Running and the three finished states. nodeId and
 * containerId are optional in every state.
 */
private[mr3] case class TaskAttemptStateEvent(
    taskAttemptId: TaskAttemptID,
    state: TaskAttemptState.Value,
    timestamp: Long,               // current timestamp
    startTimestamp: Option[Long],  // used if state is a finished state
    successInCompleted: Boolean,   // true if state is TaskAttemptState.Succeeded
    nodeId: Option[NodeId],
    containerId: Option[ContainerID],
    counters: Option[TezCounters]  // used if state is a finished state
  ) extends TaskHistoryEvent {

  assert(state == TaskAttemptState.Running || state == TaskAttemptState.Succeeded || state == TaskAttemptState.Failed || state == TaskAttemptState.Killed, s"$taskAttemptId $state")

  override def eventType: String = TaskAttemptState.toHistoryEventType(state)
  override def entityId: String = taskAttemptId.toString
  override def entityType: String = EntityType.MR3_TASK_ATTEMPT
  override def isStartEvent: Boolean = (state == TaskAttemptState.Running)

  override def toTimelineEntity: TimelineEntity = {
    // The attempt's status string differs from its state name. Succeeded becomes Success, Failed
    // stays Failed, and any other state uses its own name. This string feeds both the status
    // filter and the upper-cased other info, such as SUCCESS.
    val status: String = state match {
      case TaskAttemptState.Succeeded => "Success"
      case TaskAttemptState.Failed => "Failed"
      case _ => state.toString
    }
    val entity: TimelineEntity = new TimelineEntity

    setupTimelineEntity(entity)

    // put primary filters for fetching MR3_TASK_ATTEMPT by appId, dag, vertex, task, status
    entity.addPrimaryFilter(EntityKey.appId, taskAttemptId.dagId.appIdStr)
    entity.addPrimaryFilter(EntityType.MR3_DAG, taskAttemptId.dagId.toString)
    entity.addPrimaryFilter(EntityType.MR3_VERTEX, taskAttemptId.vertexId.toString)
    entity.addPrimaryFilter(EntityType.MR3_TASK, taskAttemptId.taskId.toString)

    // The node and container ids are recorded whenever present, whatever the state.
    nodeId foreach { id => entity.addOtherInfo(EntityKey.nodeId, id.toString) }
    containerId foreach { id => entity.addOtherInfo(EntityKey.containerId, id.toString) }

    entity.addOtherInfo(EntityKey.status, status.toUpperCase)

    state match {
      case TaskAttemptState.Running =>
        // Running links the attempt to its task by the raw task id and records the start time.
        entity.addRelatedEntity(EntityType.MR3_TASK, taskAttemptId.taskId.toString)
        entity.addOtherInfo(EntityKey.startTime, timestamp)

      case TaskAttemptState.Succeeded | TaskAttemptState.Failed | TaskAttemptState.Killed =>
        entity.addPrimaryFilter(EntityKey.status, status)
        startTimestamp foreach { t =>
          entity.addOtherInfo(EntityKey.startTime, t)
          entity.addOtherInfo(EntityKey.elapsedTime, timestamp - t)
        }
        entity.addOtherInfo(EntityKey.endTime, timestamp)
        counters foreach { c => entity.addOtherInfo(EntityKey.counters, convertCountersToTimelineMap(c)) }
    }

    entity
  }

  /**
   * Prints the ids, state, timestamps and successInCompleted, leaving out the node, container and
   * counters.
   */
  override def toString(): String =
    s"TaskAttemptStateEvent($taskAttemptId, $state, $timestamp, $startTimestamp, $successInCompleted)"
}
