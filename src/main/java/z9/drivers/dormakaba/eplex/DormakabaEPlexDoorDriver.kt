package z9.drivers.dormakaba.eplex

import java.sql.Date
import java.sql.Time
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Calendar
import java.util.UUID
import java.util.stream.Collectors

import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.ControllerOfflineException
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.access.RestrictionEvaluator
import z9.drivers.access.SchedsOrAlways
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DoorApiSyncDriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.apisync.UnusedApiSyncPollEvtsIterator
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApiCache
import z9.drivers.dormakaba.eplex.api.om.FunctionTypes
import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto
import z9.drivers.dormakaba.eplex.api.om.LockHolidayDto
import z9.drivers.dormakaba.eplex.api.om.LockScheduleDto
import z9.drivers.dormakaba.eplex.api.om.LockSettingsDto
import z9.drivers.dormakaba.eplex.api.om.UserTypes
import z9.drivers.sync.SyncUpdateSpec
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.Hol
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Dates
import z9.util.Logging
import z9.util.UnobfuscatedLoggerFactory

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTime

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    DormakabaEPlexDoorDriver::class.java, "z9.drivers.dormakaba.eplex", "DormakabaEPlexDoorDriver")

/**
 * Door API sync driver for Dormakaba ePlex locks. State (CRED/SCHED/HOL maps, lock UUID) lives in
 * `doorState.ext` ([DormakabaEPlexDoorStateExtension]).
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class DormakabaEPlexDoorDriver(private val integrationDriver: DormakabaEPlexDriver) :
    DoorApiSyncDriverBase<DormakabaEPlexApi, DormakabaEPlexApiCache, Domain2DormakabaEplex, UnusedApiSyncSelectiveDeleteIterator, UnusedApiSyncPollEvtsIterator, DormakabaEPlexDoorStateExtension>(
        DevPlatform.DORMAKABA_EPLEX,
        "Dormakaba ePlex Door Driver",
        DevMod.DOOR_DORMAKABA_EPLEX,
        arrayOf(
            SyncObjType.CRED,
            SyncObjType.CRED_HOLDER,
            SyncObjType.PRIV,
            SyncObjType.SCHED,
            SyncObjType.HOL
        ),
        setOf(
            SyncObjSubType.CRED_DOOR,
            SyncObjSubType.PRIV_DOOR,
            SyncObjSubType.SCHED_ACCESS,
            SyncObjSubType.SCHED_DOOR_MODE
        ),
        mapOf(
            SyncObjType.CRED to 100,
            SyncObjType.SCHED to 100
        ),
        DevPlatform.DORMAKABA_EPLEX,
        0,
        0,
        true,
        logger
    ) {

    override fun getNumExecutorThreads(): Int {
        // Falls back to a single executor thread when the config leaves the value unset.
        return daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig.numExecutorThreads ?: 1
    }

    internal fun triggerAddDoorStates() {
        executor.submit(null, DoorApiSyncDriverBase.AddDoorStatesTask(this))
    }

    override fun getDriverManagedStateDistributorToUse(): DriverManagedStateDistributor {
        return integrationDriver.getDriverManagedStateDistributor()
    }

    // A door is claimed only when the chain door -> gateway -> integration controller resolves and
    // the integration driver already holds a state for that controller.
    override fun claim(door: Door, operation: String): Boolean {
        val gateway = ObjectModel.proxySafeCast(door.physicalParent, Controller::class.java)
        if (gateway == null) {
            logger.warn(DriverBase.logPrefix(door) + "claim: door.physicalParent (gateway) is null")
            return false
        }

        val integrationController =
            ObjectModel.proxySafeCast(gateway.physicalParent, Controller::class.java)
        if (integrationController == null) {
            logger.warn(DriverBase.logPrefix(door) + "claim: gateway.physicalParent (integration) is null")
            return false
        }

        // Claim only if the integration driver has a state for the integration controller
        return integrationDriver.findControllerStateByUnid(integrationController.unid) != null
    }

    override fun renew(doorState: DoorApiSyncDriverBase.DoorState, operation: String): Boolean {
        // Same verification as claim but using doorState instead of Door object
        val doorPhysicalParentRef = doorState.doorPhysicalParentRef
        if (doorPhysicalParentRef == null) {
            logger.warn(doorState.logPrefix + "renew: doorState.doorPhysicalParentRef is null")
            return false
        }

        // The gateway is loaded from the database by the unid of the stored parent reference.
        val session = dbFacade.openSession()
        try {
            val gateway = session.get(
                Controller::class.java,
                doorPhysicalParentRef.unid
            )
            if (gateway == null) {
                logger.warn(doorState.logPrefix + "renew: gateway not found")
                return false
            }

            val integrationController =
                ObjectModel.proxySafeCast(gateway.physicalParent, Controller::class.java)
            if (integrationController == null) {
                logger.warn(doorState.logPrefix + "renew: gateway.physicalParent (integration) is null")
                return false
            }

            // Renew only if the integration driver has a state for the integration controller
            return integrationDriver.findControllerStateByUnid(integrationController.unid) != null
        } finally {
            dbFacade.closeSession(session)
        }
    }

    // Release always succeeds, for both overloads.
    override fun release(doorState: DoorApiSyncDriverBase.DoorState, operation: String): Boolean {
        return true
    }

    override fun release(door: Door, operation: String): Boolean {
        return true
    }

    override fun doConnect(doorState: DoorApiSyncDriverBase.DoorState) {
        val doorPhysicalParentRef = doorState.doorPhysicalParentRef
            ?: throw IllegalStateException("doorState.doorPhysicalParentRef is null")

        // The session is closed in finally, including on every throw path in between.
        val session = dbFacade.openSession()
        try {
            val gateway = session.get(
                Controller::class.java,
                doorPhysicalParentRef.unid
            )
                ?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "Gateway not found")

            val integrationController =
                ObjectModel.proxySafeCast(gateway.physicalParent, Controller::class.java)
                    ?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "Integration controller not found")

            // Get the online state of the integration controller
            val controllerState = try {
                integrationDriver.getOnlineControllerStateByUnid(integrationController.unid)
            } catch (e: ControllerOfflineException) {
                // An offline integration controller is reported as a comm-offline reason for this
                // door.
                throw CommOfflineReasonException(CommOfflineReason.GENERIC, e)
            }

            // Copy shared state from controller
            doorState.api = controllerState.api!!
            doorState.cache = controllerState.cache!!
            doorState.domain2api = controllerState.domain2api!!

            // Create the door extension from the controller extension
            val controllerExt = controllerState.ext as DormakabaEPlexControllerExt?
                ?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "Controller ext is null")
            // The extension is created only once and kept across reconnects, so the credential and
            // schedule maps survive a reconnect.
            if (doorState.ext == null) {
                doorState.ext = DormakabaEPlexDoorStateExtension(controllerExt)
            }

            // Parse lock UUID from doorRef externalId
            // Note: doorRef is the DevRef, while the actual Door entity is represented by the doorUnid
            val externalId = doorState.doorRef.externalId
            // A blank externalId leaves lockId as it was. A malformed one makes UUID.fromString
            // throw IllegalArgumentException, which fails the connect.
            if (!externalId.isNullOrBlank()) {
                (doorState.ext as DormakabaEPlexDoorStateExtension).lockId = UUID.fromString(externalId)
            }

            logger.info("${doorState.logPrefix}doConnect: connected via integration controller ${integrationController.unid}")
        } finally {
            dbFacade.closeSession(session)
        }
    }

    override fun reportOnline(doorState: DoorApiSyncDriverBase.DoorState) {
        // no-op
    }

    override fun reportOffline(
        doorState: DoorApiSyncDriverBase.DoorState,
        commOfflineReason: CommOfflineReason?
    ) {
        // no-op
    }

    override fun doConnectSync(doorState: DoorApiSyncDriverBase.DoorState) {
        if (logger.isDebugEnabled) {
            logger.debug("${doorState.logPrefix}doConnectSync")
        }
    }

    override fun domain2ApiUpdate(
        doorState: DoorApiSyncDriverBase.DoorState,
        taskElement: ApiSyncTaskElement,
        session: Session
    ) {
        // A task element without an object is ignored.
        val obj = taskElement.obj ?: return
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: throw IllegalStateException("doorState.ext is null")

        when (taskElement.syncObjType) {
            SyncObjType.CRED -> {
                val cred = obj as Cred
                val credentialId = getOrAssignCredentialId(doorState, session, cred, true)
                    ?: throw SkipDomainObjectException("Unable to allocate credential id")
                // The allocated id is recorded as the remote tag on both the state element and the
                // update spec. A later delete reads it back from there.
                taskElement.syncStateElement.remoteTag = credentialId.toString()
                taskElement.syncUpdateSpec?.remoteTag = credentialId.toString()
                taskElement.apiUpdate = buildLockCredentialUpdate(doorState, session, cred, credentialId)
            }

            SyncObjType.CRED_HOLDER -> {
                val credHolder = obj as CredHolder
                val credUnids = credHolder.creds.map { it.unid }.toSet()
                if (credUnids.isNotEmpty()) {
                    logger.info("${doorState.logPrefix}domain2ApiUpdate: CRED_HOLDER ${credHolder.unid} -> scheduling ${credUnids.size} cred(s) for re-sync")
                    // CRED_HOLDER and PRIV changes only queue the affected creds, and the object
                    // itself is skipped. The re-sync is triggered in postExecuteSyncTaskElements
                    // after the batch has run.
                    ext.pendingCredReSyncUnids.addAll(credUnids)
                }
                throw SkipDomainObjectException("CRED_HOLDER triggers cred re-sync only")
            }

            SyncObjType.PRIV -> {
                if (obj is DoorAccessPriv) {
                    val credUnids = credUnidsReferencedByPriv(obj)
                    if (credUnids.isNotEmpty()) {
                        logger.info("${doorState.logPrefix}domain2ApiUpdate: PRIV DoorAccessPriv ${obj.unid} -> scheduling ${credUnids.size} cred(s) for re-sync")
                        ext.pendingCredReSyncUnids.addAll(credUnids)
                    }
                }
                throw SkipDomainObjectException("PRIV triggers cred re-sync only")
            }

            SyncObjType.SCHED -> {
                val sched = obj as Sched
                if (sched.uses == null) {
                    throw SkipDomainObjectException("Sched uses missing")
                }
                val dto = when {
                    // accessOnly is checked first, so a Sched flagged both ways is treated as an
                    // access schedule.
                    sched.uses.accessOnly -> buildLockScheduleUpdateForAccess(doorState, session, sched)
                    sched.uses.doorModeOnly -> buildLockScheduleUpdateForDoorMode(doorState, session, sched)
                    else -> throw SkipDomainObjectException("Sched uses not supported")
                }
                taskElement.apiUpdate = dto
            }

            SyncObjType.HOL -> {
                // Holidays are always rebuilt from the whole HolCal, not from the changed Hol
                // alone.
                rebuildHolidays(doorState, session)
                val lockId = ext.lockId ?: throw SkipDomainObjectException("lockId is null")
                taskElement.apiUpdate = buildLockSettings(
                    doorState.logPrefix,
                    lockId,
                    ext.lockCredentials,
                    ext.lockSchedules,
                    ext.lockHolidays
                )
            }

            else -> {
                throw SkipDomainObjectException("Unsupported syncObjType ${taskElement.syncObjType}")
            }
        }
    }

    override fun domain2ApiDelete(
        doorState: DoorApiSyncDriverBase.DoorState,
        taskElement: ApiSyncTaskElement,
        session: Session
    ) {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: throw IllegalStateException("doorState.ext is null")

        when (taskElement.syncObjType) {
            SyncObjType.CRED -> {
                // The tracked remote tag wins. The in-memory map is used only when the tag is
                // missing or not numeric.
                val credId = taskElement.syncStateElement.remoteTag?.toIntOrNull()
                    ?: ext.credUnidToCredId[taskElement.objUnid]
                ?: throw SkipDomainObjectException("No credential ID for delete")
                taskElement.apiDelete = buildLockCredentialDeleteUpdate(doorState, credId, taskElement.objUnid)
            }

            SyncObjType.SCHED -> {
                taskElement.apiDelete = buildLockScheduleDeleteUpdate(doorState, taskElement.objUnid)
            }

            SyncObjType.HOL -> {
                // Deleting a Hol rebuilds the whole holiday list from the HolCal in the database,
                // so the result is the same as for an update.
                rebuildHolidays(doorState, session)
                val lockId = ext.lockId ?: throw SkipDomainObjectException("lockId is null")
                taskElement.apiDelete = buildLockSettings(
                    doorState.logPrefix,
                    lockId,
                    ext.lockCredentials,
                    ext.lockSchedules,
                    ext.lockHolidays
                )
            }

            else -> {
                throw SkipDomainObjectException("Unsupported delete for ${taskElement.syncObjType}")
            }
        }
    }

    override fun executeSyncTaskElement(
        doorState: DoorApiSyncDriverBase.DoorState,
        taskElement: ApiSyncTaskElement
    ) {
        val api = doorState.api as? DormakabaEPlexApi ?: throw IllegalStateException("API is null")
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: throw IllegalStateException("ext is null")
        // Unlike the build steps, a missing lock id here is an error, not a skip.
        val lockId = ext.lockId ?: throw IllegalStateException("lockId is null")

        when (taskElement.syncObjType) {
            SyncObjType.CRED -> {
                // An update takes precedence over a delete. Anything that is not a LockSettingsDto
                // is silently not sent.
                val dto = (taskElement.apiUpdate ?: taskElement.apiDelete) as? LockSettingsDto
                if (dto != null) {
                    logger.info(
                        "${doorState.logPrefix}executeSyncTaskElement: configuring lock $lockId with ${dto.lockCredentials?.size ?: 0} credential(s)"
                    )
                    api.lockConfigure(lockId, dto)
                }
            }

            SyncObjType.SCHED -> {
                val dto = (taskElement.apiUpdate ?: taskElement.apiDelete) as? LockSettingsDto
                if (dto != null) {
                    logger.info(
                        "${doorState.logPrefix}executeSyncTaskElement: configuring lock $lockId with ${dto.lockSchedules?.size ?: 0} schedule(s)"
                    )
                    api.lockConfigure(lockId, dto)
                }
            }

            SyncObjType.HOL -> {
                val dto = (taskElement.apiUpdate ?: taskElement.apiDelete) as? LockSettingsDto
                if (dto != null) {
                    logger.info(
                        "${doorState.logPrefix}executeSyncTaskElement: configuring lock $lockId with ${dto.lockHolidays?.size ?: 0} holiday(s)"
                    )
                    api.lockConfigure(lockId, dto)
                }
            }

            else -> {
                // no-op for unsupported types
            }
        }
    }

    override fun postExecuteSyncTaskElements(
        doorState: DoorApiSyncDriverBase.DoorState,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: return
        val pendingCredReSync = ext.pendingCredReSyncUnids
        if (pendingCredReSync.isNotEmpty()) {
            // The set is copied before clearing so the set passed to the rewind is not emptied by
            // the clear.
            val toResync = pendingCredReSync.toSet()
            pendingCredReSync.clear()
            logger.info("${doorState.logPrefix}postExecuteSyncTaskElements: triggering re-sync for ${toResync.size} cred(s)")
            rewindObjVersionToForceSync(doorState, SyncObjType.CRED, toResync)
        }
    }

    private fun buildLockCredentialUpdate(
        doorState: DoorApiSyncDriverBase.DoorState,
        session: Session,
        cred: Cred,
        credentialId: Int
    ): LockSettingsDto {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: throw IllegalStateException("doorState.ext is null")
        val lockId = ext.lockId ?: throw IllegalStateException("lockId is null")
        val domain2api = doorState.domain2api as? Domain2DormakabaEplex ?: throw IllegalStateException("domain2api is null")

        // Get door for this lock
        val door = session.get(
            Door::class.java,
            doorState.doorUnid
        )
            ?: throw SkipDomainObjectException("Door not found")

        // Determine access schedules (which schedule numbers grant access to this door)
        val accessScheduleNumbers = getAccessScheduleNumbersForDoor(doorState, cred, door)

        // Build the credential
        val credential = domain2api.toLockCredential(cred, accessScheduleNumbers, credentialId)

        // Add to list (replace if exists)
        ext.lockCredentials.removeIf { it.id == credential.id }
        // Replacing by id keeps at most one entry per credential id.
        ext.lockCredentials.add(credential)

        // Update mapping
        ext.credUnidToCredId[cred.unid] = credential.id
        ext.credIdToCredUnid[credential.id] = cred.unid

        // Build the full lock configuration
        return buildLockSettings(doorState.logPrefix, lockId, ext.lockCredentials, ext.lockSchedules, ext.lockHolidays)
    }

    private fun buildLockCredentialDeleteUpdate(
        doorState: DoorApiSyncDriverBase.DoorState,
        credId: Int,
        credUnid: Int
    ): LockSettingsDto {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: throw IllegalStateException("doorState.ext is null")
        val lockId = ext.lockId ?: throw IllegalStateException("lockId is null")

        // Remove from list
        ext.lockCredentials.removeIf { it.id == credId }

        // Remove from mapping
        ext.credUnidToCredId.remove(credUnid)
        ext.credIdToCredUnid.remove(credId)

        // Build the full lock configuration
        return buildLockSettings(doorState.logPrefix, lockId, ext.lockCredentials, ext.lockSchedules, ext.lockHolidays)
    }

    private fun getAccessScheduleNumbersForDoor(
        doorState: DoorApiSyncDriverBase.DoorState,
        cred: Cred,
        door: Door
    ): List<Int>? {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: return null

        // Check credential's access to the door
        val schedsOrAlways = SchedsOrAlways.getAccessGrantedScheds(cred, door, DateTime.now())
        // Access is evaluated as of now, so a credential with no access to this door at this
        // moment is skipped rather than sent.
        if (schedsOrAlways.isNever) {
            throw SkipDomainObjectException("Credential ${cred.unid} has no access to door ${door.unid}")
        }

        // If always access, return schedule 16 (always include)
        if (schedsOrAlways.always) {
            // Always-access maps to the single reserved number instead of listing every split
            // schedule.
            return listOf(Domain2DormakabaEplex.MAX_SCHEDULE_NUMBER)
        }

        // Find schedule numbers for the granted Sched unids
        val scheduleNumbers = mutableSetOf<Int>()
        for (schedUnid in schedsOrAlways.schedUnids) {
            val numbers = ext.accessUnidToScheduleNumbers[schedUnid]
            if (numbers != null && numbers.isNotEmpty()) {
                scheduleNumbers.addAll(numbers)
            } else if (logger.isDebugEnabled) {
                logger.debug(
                    "${doorState.logPrefix}getAccessScheduleNumbersForDoor: no ePlex schedule numbers for Sched unid=$schedUnid (not synced yet)"
                )
            }
        }

        // Returns null, not an empty list, when none of the granted Scheds has a schedule number
        // yet. The numbers are sorted so the same grants always give the same list.
        return if (scheduleNumbers.isEmpty()) null else scheduleNumbers.toList().sorted()
    }

    private fun getOrAssignCredentialId(
        doorState: DoorApiSyncDriverBase.DoorState,
        session: Session,
        cred: Cred,
        allocate: Boolean
    ): Int? {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: return null

        // Check if already assigned
        val syncStateTracker = doorState.syncStateTracker
        val existing = syncStateTracker.getSyncStateElement_MatchingObjUnid(
            session,
            SyncObjType.CRED,
            cred.unid
        )
        // A stored remote tag that is not a number falls through, and a new id is allocated.
        if (existing != null) {
            val credId = existing.remoteTag?.toIntOrNull()
            if (credId != null) {
                ext.credUnidToCredId[cred.unid] = credId
                ext.credIdToCredUnid[credId] = cred.unid
                return credId
            }
        }

        // With allocate false, a credential without a stored id yields null and nothing is
        // written.
        if (!allocate) {
            return null
        }

        // Allocate new ID
        DbFacade.beginTransactionIfNotActive(session)
        // The scan runs upward from nextCredentialId and never wraps to lower ids, so ids freed
        // below the cursor are not reused. An id counts as free only when no CRED sync state
        // element already holds it as its remote tag.
        var id = ext.nextCredentialId
        while (id <= MAX_CREDENTIAL_ID) {
            // Skip the reserved master credential ID
            if (id == RESERVED_MASTER_CREDENTIAL_ID) {
                // The reserved Master id is never given to a domain credential.
                id++
                continue
            }

            val remoteTag = id.toString()
            val existingElement = syncStateTracker.getSyncStateElement_MatchingRemoteTag(
                session,
                SyncObjType.CRED,
                remoteTag
            )
            if (existingElement == null) {
                // Reserve this ID
                val spec = SyncUpdateSpec.buildUpdate(cred, remoteTag, null)
                // Writing the sync state element with this remote tag is what reserves the id, so
                // a later scan sees it as taken even before the lock is configured.
                syncStateTracker.execute(session, spec)
                ext.nextCredentialId = id + 1
                ext.credUnidToCredId[cred.unid] = id
                ext.credIdToCredUnid[id] = cred.unid
                return id
            }
            id++
        }

        // Null here means every id up to MAX_CREDENTIAL_ID is taken; the caller turns it into a
        // skip.
        return null
    }

    private fun buildLockScheduleUpdateForAccess(
        doorState: DoorApiSyncDriverBase.DoorState,
        session: Session,
        sched: Sched
    ): LockSettingsDto {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: throw IllegalStateException("doorState.ext is null")
        val lockId = ext.lockId ?: throw IllegalStateException("lockId is null")

        // The lock supports one interval per schedule; only the earliest element is sent.
        val schedElements = DbFacade.getSortedElements(sched)
        // Only the earliest element is kept; further intervals on the same Sched are dropped with
        // a warning.
        if (schedElements.size > 1) {
            logger.warn("${doorState.logPrefix}${Logging.toRefString(sched)}: lock supports one interval but the schedule has " +
                    "${schedElements.size}; sending the earliest and ignoring the rest")
        }
        val schedElement = schedElements.firstOrNull() ?: throw SkipDomainObjectException("no sched elements")
        if (schedElement.start == null || schedElement.stop == null) {
            throw SkipDomainObjectException("schedule missing start/stop")
        }
        if (schedElement.schedDays == null || schedElement.schedDays.isEmpty()) {
            throw SkipDomainObjectException("schedule has no days")
        }

        // For access schedules, verify the schedule is linked to this door, either directly
        // or through a door group that contains the door.
        val doorAccessPrivElements = sched.doorAccessPrivElements
        if (doorAccessPrivElements.isNullOrEmpty()) {
            throw SkipDomainObjectException("no doors linked to sched")
        }
        var linkedToThisDoor = false
        for (dae in doorAccessPrivElements) {
            // An element that has a door is matched by door only. Its devGroup is considered only
            // when door is null.
            if (dae.door != null) {
                val linkedDoor = ObjectModel.proxySafeCast(dae.door, Door::class.java)
                if (linkedDoor?.unid == doorState.doorUnid) {
                    linkedToThisDoor = true
                    break
                }
            } else if (dae.devGroup != null) {
                val linkedDevGroup = ObjectModel.proxySafeCast(dae.devGroup, DevGroup::class.java)
                if (linkedDevGroup != null && doorState.doorUnid != null &&
                    RestrictionEvaluator.inDevGroup(doorState.doorUnid, linkedDevGroup)
                ) {
                    linkedToThisDoor = true
                    break
                }
            }
        }
        if (!linkedToThisDoor) {
            throw SkipDomainObjectException("sched does not apply to this door")
        }

        // Store for overlap splitting
        ext.accessSchedData[sched.unid] = StoredSchedElement(schedElement.start, schedElement.stop, schedElement.schedDays!!.toSet())
        // The stored copy lets the split be recomputed later, for example on delete, without
        // reloading the Sched.
        rebuildSplitSchedules(doorState)

        return buildLockSettings(doorState.logPrefix, lockId, ext.lockCredentials, ext.lockSchedules, ext.lockHolidays)
    }

    private fun buildLockScheduleUpdateForDoorMode(
        doorState: DoorApiSyncDriverBase.DoorState,
        session: Session,
        sched: Sched
    ): LockSettingsDto {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: throw IllegalStateException("doorState.ext is null")
        val lockId = ext.lockId ?: throw IllegalStateException("lockId is null")

        // The lock supports one interval per schedule; only the earliest element is sent.
        val schedElements = DbFacade.getSortedElements(sched)
        if (schedElements.size > 1) {
            logger.warn("${doorState.logPrefix}${Logging.toRefString(sched)}: lock supports one interval but the schedule has " +
                    "${schedElements.size}; sending the earliest and ignoring the rest")
        }
        val schedElement = schedElements.firstOrNull() ?: throw SkipDomainObjectException("no sched elements")
        if (schedElement.start == null || schedElement.stop == null) {
            throw SkipDomainObjectException("schedule missing start/stop")
        }
        if (schedElement.schedDays == null || schedElement.schedDays.isEmpty()) {
            throw SkipDomainObjectException("schedule has no days")
        }
        // Only the first policy whose door is this door is used. Its door mode type is stored with
        // the element.
        if (sched.scheduledDoorModePolicies.isNullOrEmpty()) {
            throw SkipDomainObjectException("no door mode policies linked to sched")
        }

        // Check for matching door
        val policy = sched.scheduledDoorModePolicies.find {
            val policyDoor = ObjectModel.proxySafeCast(it.door, Door::class.java)
            policyDoor?.unid == doorState.doorUnid
        } ?: throw SkipDomainObjectException("sched does not apply to this door")

        // Store for overlap splitting
        ext.modeSchedData[sched.unid] = Pair(
            StoredSchedElement(schedElement.start, schedElement.stop, schedElement.schedDays!!.toSet()),
            policy.doorModeType
        )
        rebuildSplitSchedules(doorState)

        return buildLockSettings(doorState.logPrefix, lockId, ext.lockCredentials, ext.lockSchedules, ext.lockHolidays)
    }

    private fun buildLockScheduleDeleteUpdate(
        doorState: DoorApiSyncDriverBase.DoorState,
        schedUnid: Int
    ): LockSettingsDto {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: throw IllegalStateException("doorState.ext is null")
        val lockId = ext.lockId ?: throw IllegalStateException("lockId is null")

        // Remove from both maps
        ext.accessSchedData.remove(schedUnid)
        // The unid may be in either map, so both access and door-mode entries are removed.
        ext.modeSchedData.remove(schedUnid)

        // Re-split
        rebuildSplitSchedules(doorState)

        return buildLockSettings(doorState.logPrefix, lockId, ext.lockCredentials, ext.lockSchedules, ext.lockHolidays)
    }

    private fun rebuildSplitSchedules(doorState: DoorApiSyncDriverBase.DoorState) {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: return
        val domain2api = doorState.domain2api as? Domain2DormakabaEplex ?: return

        val splitter = ScheduleOverlapSplitter(domain2api)

        // New SchedElement objects are built from the stored data and fed to the splitter in place
        // of the original entities.
        val accessElements = ext.accessSchedData.values.map { stored ->
            val schedElement = SchedElement()
            schedElement.start = stored.start
            schedElement.stop = stored.stop
            schedElement.schedDays = stored.days.toMutableSet()
            schedElement
        }
        val modeElements = ext.modeSchedData.values.map { (stored, doorModeType) ->
            val schedElement = SchedElement()
            schedElement.start = stored.start
            schedElement.stop = stored.stop
            schedElement.schedDays = stored.days.toMutableSet()
            Pair(schedElement, doorModeType)
        }

        val splitResults = splitter.splitSchedules(accessElements, modeElements)

        // Build LockScheduleDto objects
        val previousScheduleNumbers = ext.accessUnidToScheduleNumbers.toMap()
        ext.lockSchedules.clear()
        ext.accessUnidToScheduleNumbers.clear()

        // Split schedules get numbers from 1 up to MAX_SCHEDULE_NUMBER - 1. MAX_SCHEDULE_NUMBER
        // itself is handed only to always-access credentials. Split results past the limit are
        // dropped and never reach the lock.
        var scheduleNumber = 1
        for (result in splitResults) {
            if (scheduleNumber >= Domain2DormakabaEplex.MAX_SCHEDULE_NUMBER) {
                // Max is 15 normal schedules + 16 = always
                logger.warn("${doorState.logPrefix}rebuildSplitSchedules: max schedule numbers reached, skipping remaining")
                break
            }

            val lockSchedule = LockScheduleDto(
                number = scheduleNumber,
                sunday = result.days.contains(SchedDay.SUN),
                monday = result.days.contains(SchedDay.MON),
                tuesday = result.days.contains(SchedDay.TUES),
                wednesday = result.days.contains(SchedDay.WED),
                thursday = result.days.contains(SchedDay.THUR),
                friday = result.days.contains(SchedDay.FRI),
                saturday = result.days.contains(SchedDay.SAT),
                startTotalMinutes = result.startTotalMinutes,
                endTotalMinutes = result.endTotalMinutes,
                passageMode = result.passageMode
            )
            ext.lockSchedules.add(lockSchedule)

            // Map access schedule Sched unids to this schedule number
            for ((schedUnid, stored) in ext.accessSchedData) {
                // One access Sched can map to several split schedule numbers: one for each split
                // piece that shares a day with it and lies fully inside its time window.
                if (splitScheduleMatchesStoredAccess(result, stored)) {
                    val existing = ext.accessUnidToScheduleNumbers[schedUnid] ?: emptySet()
                    ext.accessUnidToScheduleNumbers[schedUnid] = existing + scheduleNumber
                }
            }

            scheduleNumber++
        }
        // The creds' schedule numbers follow the split: re-sync them when it changed
        if (ext.accessUnidToScheduleNumbers != previousScheduleNumbers) ext.pendingCredReSyncUnids.addAll(ext.credUnidToCredId.keys)

        logger.info(
            "${doorState.logPrefix}rebuildSplitSchedules: ${ext.accessSchedData.size} access + ${ext.modeSchedData.size} mode -> ${ext.lockSchedules.size} split schedules"
        )
        for (lockSchedule in ext.lockSchedules) {
            logger.info("${doorState.logPrefix}  schedule #${lockSchedule.number}: ${lockSchedule.startTotalMinutes}-${lockSchedule.endTotalMinutes} passageMode=${lockSchedule.passageMode}")
        }
    }

    private fun splitScheduleMatchesStoredAccess(
        split: ScheduleOverlapSplitter.SplitSchedule,
        stored: StoredSchedElement
    ): Boolean {
        val storedDays = stored.days
        val storedStart = toTotalMinutes(stored.start)
        val storedEnd = toTotalMinutes(stored.stop)

        // Check day overlap
        val hasDayOverlap = split.days.any { day -> storedDays.contains(day) }
        // Past the shared-day check, a split matches only when it lies wholly inside the stored
        // window. Example: stored 08:00-17:00 is 480-1020, so a split of 540-600 matches and one
        // of 1000-1080 does not.
        if (!hasDayOverlap) {
            return false
        }

        // Check time overlap (within)
        return storedStart <= split.startTotalMinutes && split.endTotalMinutes <= storedEnd
    }

    // A null time counts as midnight (0). Example: 13:45 gives 13 * 60 + 45 = 825.
    private fun toTotalMinutes(time: Time?): Int {
        if (time == null) {
            return 0
        }
        val hours = Dates.extractHours(time)
        val minutes = Dates.extractMinutes(time)
        return hours * 60 + minutes
    }

    private fun rebuildHolidays(doorState: DoorApiSyncDriverBase.DoorState, session: Session) {
        val ext = doorState.ext as? DormakabaEPlexDoorStateExtension ?: return
        ext.lockHolidays.clear()

        // Get the HolCal for this lock's account
        val door = session.get(
            Door::class.java,
            doorState.doorUnid
        )
        if (door == null) {
            logger.warn("${doorState.logPrefix}rebuildHolidays: could not load Door ${doorState.doorUnid}")
            return
        }

        val holCal = DbFacade.getSingletonHolCal(session, door)
        if (holCal == null) {
            logger.info("${doorState.logPrefix}rebuildHolidays: no HolCal found")
            return
        }

        val hols = DbFacade.getSortedElements_IgnoreYear(holCal) as List<Hol>
        if (hols.isEmpty()) {
            logger.info("${doorState.logPrefix}rebuildHolidays: HolCal is empty")
            return
        }

        // "Today" follows the JVM clock; the current year and the yesterday cutoff are both
        // derived from it.
        val sqlDateToday = Date(System.currentTimeMillis())

        val yearToday = Dates.extractYear(sqlDateToday)

        // Calculate holiday dates for this year and the next 10 years
        yearsLoop@ for (yearsInFuture in 0 until MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS + 1) {
            // yearsInFuture runs from 0 to MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS inclusive: this year
            // and the next ten, eleven years in all.
            val year = yearToday + yearsInFuture

            // Holidays flagged preserve sched day are never sent to the lock.
            for (hol in hols) {
                // Skip holidays with preserve sched day
                if (hol.isPreserveSchedDay) {
                    continue
                }

                val yearHol = Dates.extractYear(hol.date)
                val monthHol = Dates.extractMonth(hol.date)
                val dayHol = Dates.extractDay(hol.date)

                val yearsToAdd: Int
                if (hol.isRepeat) {
                    val numYearsRepeat = hol.numYearsRepeat
                    // With a repeat limit, a holiday dated in year Y with numYearsRepeat 3 is
                    // emitted for years Y to Y + 3 only. Without a limit it repeats through the
                    // whole window. Either way, it is never emitted for years before Y.
                    if (numYearsRepeat != null) {
                        // Holiday repeats N years after creation, stop after occurrence limit
                        if (yearHol + numYearsRepeat < year) continue
                    }

                    // Holiday only takes effect after the date that it was created
                    if (yearHol > year) continue

                    // How many years to add to this holiday
                    yearsToAdd = year - yearHol
                } else {
                    // A non-repeating holiday appears only in its own year.
                    if (yearHol != year) continue
                    yearsToAdd = 0
                }

                // Skip holidays that ended more than a day in the past
                val holYear = yearHol + yearsToAdd
                // Holidays whose last day falls before yesterday are skipped. Example: a three-day
                // holiday starting on the 10th ends on the 12th. It is dropped if today is the
                // 14th and kept if today is the 13th.
                val holLastDay = Dates.buildSqlDate(holYear, monthHol, dayHol).toLocalDate().plusDays(maxOf(hol.numDays, 1) - 1L)
                if (holLastDay < sqlDateToday.toLocalDate().minusDays(1)) {
                    continue
                }

                // The cap is checked before adding, so the list never exceeds
                // MAX_HOLIDAYS_PER_LOCK; reaching it ends both loops.
                if (ext.lockHolidays.size >= MAX_HOLIDAYS_PER_LOCK) {
                    logger.warn("${doorState.logPrefix}rebuildHolidays: reached MAX_HOLIDAYS_PER_LOCK=$MAX_HOLIDAYS_PER_LOCK, skipping remaining")
                    break@yearsLoop
                }

                val sqlDateStart = Dates.buildSqlDate(holYear, monthHol, dayHol)
                // A numDays below 1 counts as a one-day holiday. Example: numDays 3 starting on
                // the 10th gives an end date of the 12th.
                val numDays = if (hol.numDays < 1) 1 else hol.numDays
                val sqlDateEnd: Date
                if (numDays == 1) {
                    sqlDateEnd = sqlDateStart
                } else {
                    val calendar = Calendar.getInstance()
                    calendar.time = sqlDateStart
                    calendar.add(Calendar.DAY_OF_YEAR, numDays - 1)
                    sqlDateEnd = Date(calendar.timeInMillis)
                }

                // Create holiday DTO (dates as UTC)
                val startDateTime = sqlDateStart.toLocalDate().atStartOfDay().atOffset(ZoneOffset.UTC)
                // Start and end are both midnight UTC of their dates. The end is the last holiday
                // day itself, not the day after.
                val endDateTime = sqlDateEnd.toLocalDate().atStartOfDay().atOffset(ZoneOffset.UTC)
                val holidayDto = LockHolidayDto(startDateTime, endDateTime)
                ext.lockHolidays.add(holidayDto)
            }

            if (ext.lockHolidays.size >= MAX_HOLIDAYS_PER_LOCK) {
                break
            }
        }

        logger.info("${doorState.logPrefix}rebuildHolidays: ${ext.lockHolidays.size} holiday(s) from HolCal")
        if (logger.isDebugEnabled) {
            for (hol in ext.lockHolidays) {
                logger.debug("${doorState.logPrefix}  holiday: ${hol.startDate} - ${hol.endDate}")
            }
        }
    }

    private fun buildLockSettings(
        logPrefix: String,
        lockId: UUID,
        credentials: List<LockCredentialDto>?,
        schedules: List<LockScheduleDto>?,
        holidays: List<LockHolidayDto>?,
        requireMaster: Boolean = REQUIRE_MASTER_CREDENTIAL_FOR_DOWNLOAD
    ): LockSettingsDto {
        val normalizedCredentials = normalizeCredentials(logPrefix, lockId, credentials, requireMaster)

        // Every update, whatever its type, returns the whole lock configuration: all credentials,
        // schedules and holidays held in the extension. Each lockConfigure call therefore replaces
        // the lock's full settings rather than patching one entry.
        return LockSettingsDto(
            commandId = 1,
            functionType = FunctionTypes.V0, // Lock function
            unlockTime = 0,
            doorHeldOpenTime = 0,
            tamperCount = 0,
            shuntTimer = 0,
            manualPassageDuration = 0,
            lockSchedules = schedules,
            lockHolidays = holidays,
            lockCredentials = normalizedCredentials
        )
    }

    companion object {

        // Default to disable encryption.
        private const val DOOR_DISABLE_ENCRYPTION_DEFAULT: Boolean = true

        const val MAX_CREDENTIALS_PER_LOCK = 10000
        private const val MAX_CREDENTIAL_ID = 99999999
        const val RESERVED_MASTER_CREDENTIAL_ID = 12345678
        private const val MAX_HOLIDAYS_PER_LOCK = 32
        private const val MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS = 10
        private const val REQUIRE_MASTER_CREDENTIAL_FOR_DOWNLOAD = true

        /**
         * Drops credentials with a duplicate hex value and keeps at most one Master (`V5`)
         * credential, demoting every other `V5` to `V0`. Credentials are processed in sorted
         * hex order so the surviving Master is deterministic.
         *
         * If `requireMaster` is true, throws [SkipDomainObjectException] when no Master was found.
         * If false, only a warning is logged.
         */
        internal fun normalizeCredentials(
            logPrefix: String, lockId: UUID, credentials: List<LockCredentialDto>?,
            requireMaster: Boolean = REQUIRE_MASTER_CREDENTIAL_FOR_DOWNLOAD
        ): List<LockCredentialDto>? {
            // Null or empty lists come back unchanged without the Master check, so an empty
            // credential list never causes a skip.
            if (credentials.isNullOrEmpty()) {
                return credentials // absent/empty -> omit
            }
            // sortedBy is stable and the filter keeps the first of each hex, so among duplicates
            // the one earliest in the input list survives. A null hex counts as a value, so all
            // credentials with a null hex collapse to one.
            val sorted = credentials.sortedBy { it.hex }
            val seenHex = HashSet<String?>()
            val deduped = sorted.stream()
                .filter { seenHex.add(it.hex) }
                .collect(Collectors.toList())
            var masterFound = false
            val result = deduped.stream().map { cred ->
                if (cred.type == UserTypes.V5) {
                    // The reserved id is demoted even when it is the only V5; in that case no
                    // Master is found.
                    if (cred.id == RESERVED_MASTER_CREDENTIAL_ID) {
                        // The SDK-reserved Master id is demoted to Manager defensively
                        logger.warn("${logPrefix}normalizeCredentials: lock $lockId credential id=${cred.id} is the SDK-reserved Master id; demoting to Manager")
                        cred.copy(type = UserTypes.V0)
                    } else if (!masterFound) {
                        masterFound = true
                        cred
                    } else {
                        cred.copy(type = UserTypes.V0)
                    }
                } else {
                    cred
                }
            }.collect(Collectors.toList())

            // With the default requireMaster of true, a lock without a Master skips the whole
            // update instead of downloading.
            if (!masterFound) {
                if (requireMaster) {
                    throw SkipDomainObjectException("lock $lockId has no Master credential (${result.size} credentials) - skipping download")
                }

                logger.warn("${logPrefix}normalizeCredentials: lock $lockId has no Master credential (${result.size} credentials)")
            }
            // The limit is applied after duplicates are removed.
            if (result.size > MAX_CREDENTIALS_PER_LOCK) {
                throw SkipDomainObjectException("lock $lockId has ${result.size} credentials, exceeds ePlex max of $MAX_CREDENTIALS_PER_LOCK - skipping download")
            }

            return result
        }
    }

}
