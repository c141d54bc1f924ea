package z9.drivers.dormakaba.eplex

import java.util.UUID

import z9.drivers.dormakaba.eplex.api.om.LockCredentialDto
import z9.drivers.dormakaba.eplex.api.om.LockHolidayDto
import z9.drivers.dormakaba.eplex.api.om.LockScheduleDto
import z9.om.dev.types.DoorModeType

class DormakabaEPlexDoorStateExtension(val controllerExt: DormakabaEPlexControllerExt) {
    var lockId: UUID? = null
    val lockCredentials: MutableList<LockCredentialDto> = mutableListOf()
    val lockSchedules: MutableList<LockScheduleDto> = mutableListOf()
    val lockHolidays: MutableList<LockHolidayDto> = mutableListOf()

    // Explicit mapping between credential unids and the credential ids used on the lock
    var nextCredentialId: Int = 1
    val credUnidToCredId: MutableMap<Int, Int> = mutableMapOf()
    val credIdToCredUnid: MutableMap<Int, Int> = mutableMapOf()
    val pendingCredReSyncUnids: MutableSet<Int> = mutableSetOf()

    // Maps Unid -> StoredSchedElement for access schedules and mode schedules.
    val accessSchedData: MutableMap<Int, StoredSchedElement> = mutableMapOf()
    val modeSchedData: MutableMap<Int, Pair<StoredSchedElement, DoorModeType>> = mutableMapOf()

    // Maps access schedule Unid -> assigned lock schedule numbers.
    val accessUnidToScheduleNumbers: MutableMap<Int, Set<Int>> = mutableMapOf()
}
