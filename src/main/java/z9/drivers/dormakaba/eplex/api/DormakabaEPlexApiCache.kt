package z9.drivers.dormakaba.eplex.api

import java.util.UUID

import z9.drivers.dormakaba.eplex.api.om.GatewayDto
import z9.drivers.dormakaba.eplex.api.om.LockDto
import z9.drivers.dormakaba.eplex.api.om.SiteDto

/** Cache of sites, gateways and locks */
class DormakabaEPlexApiCache(private val logPrefix: String) {
    private val sites: LinkedHashMap<UUID, SiteDto> = LinkedHashMap()
    private val gateways: LinkedHashMap<UUID, GatewayDto> = LinkedHashMap()
    private val locks: LinkedHashMap<UUID, LockDto> = LinkedHashMap()

    /** Populates the cache with the given list of site models */
    fun updateSites(siteList: List<SiteDto>) {
        sites.clear()
        for (site in siteList) {
            sites[site.id] = site
        }
    }

    /** Populates the cache with the given list of gateway models */
    fun updateGateways(gatewayList: List<GatewayDto>) {
        gateways.clear()
        for (gateway in gatewayList) {
            gateways[gateway.id] = gateway
        }
    }

    /** Populates the cache with the given list of lock models */
    fun updateLocks(lockList: List<LockDto>) {
        locks.clear()
        for (lock in lockList) {
            locks[lock.id] = lock
        }
    }

    /** Returns a site from the cache matching the given site id or null if not found */
    fun getSite(id: UUID): SiteDto? {
        return sites[id]
    }

    fun getAllSites(): List<SiteDto> {
        return sites.values.toList()
    }

    fun getAllGateways(): List<GatewayDto> {
        return gateways.values.toList()
    }

    fun getAllLocks(): List<LockDto> {
        return locks.values.toList()
    }
}
