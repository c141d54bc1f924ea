/*
 * Builds one enabled integration controller device for the DORMAKABA_EPLEX platform from a set of
 * template parameters. The nested Factory gives default parameters (username/password
 * authentication, port 8443) and wraps them in an instance; generateData then accepts only the
 * matching template type. The controller path checks the license, applies the caller's parameters
 * to a new Controller, forces its fixed fields, fills defaults only where values are still null,
 * makes the name unique and, if a site unid is given, attaches a site that must belong to the
 * account.
 */
package z9.platform

import org.hibernate.Session
import org.joda.time.DateTimeZone

import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.drivers.spcore.SpCoreDriverHelper
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.Site
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.evt.EvtSiteRef
import z9.presentation.StringFormatter
import z9.util.NullSafe
import z9.xml.SiteRef

@NoObfuscate(reason=NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_DORMAKABA_EPLEX(nodeId: Long?, language: String?, devCreationTemplateParams: DevCreationTemplateParams)
    : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {

    companion object {
        /**
         * Used both as the Factory default and as the fallback port when an address is set but no
         * port is.
         */
        const val DEFAULT_OEM_API_PORT: Int = 8443
    }

    class Factory : DevCreationTemplateDataFactory {
        /**
         * These defaults only pre-fill the params; any value the caller sets later replaces them
         * before applyTo copies them onto the controller.
         */
        override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
            val result = DevCreationTemplateParams(type)
            result.authenticationType = DevAuthenticationType.USERNAME_PASSWORD
            result.port = DEFAULT_OEM_API_PORT
            return result
        }

        /**
         * dataLayouts is not used here; each call returns a new instance bound to the given
         * params.
         */
        override fun createTemplateData(nodeId: Long, language: String, devCreationTemplateParams: DevCreationTemplateParams, dataLayouts: List<DataLayout>): DevCreationTemplateData {
            return DevCreationTemplateData_DORMAKABA_EPLEX(nodeId, language, devCreationTemplateParams)
        }
    }

    @Throws(Exception::class)
    override fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
        val type = this.devCreationTemplateParams.type

        // Any other type, including null, ends in an IllegalArgumentException.
        if (type === DevCreationTemplateType.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION) {
            return generateDataController(session, node, parentDev, account)
        } else {
            throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: ${this.devCreationTemplateParams.type}")
        }
    }

    @Throws(Exception::class)
    private fun generateDataController(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {

        // The license check comes before any controller object is built.
        LicenseFacade.verifyDevPlatform(DevPlatform.DORMAKABA_EPLEX, account)

        val lStringFormatter: StringFormatter = StringFormatter.INSTANCE(this.language)

        val result: MutableList<Dev> = ArrayList()

        val controller = Controller()
        controller.devConfig.devCreationTemplateType = this.devCreationTemplateParams.type
        // Applied before the fixed assignments below, so enabled state, devMod, use, subtype,
        // parent, node and account always override the params, while name, port, time zone and DST
        // are only filled where the params left them null.
        this.devCreationTemplateParams.applyTo(controller, session)
        controller.isEnabled = true
        controller.devMod = DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION

        if (controller.name == null) {
            controller.name = lStringFormatter.devModToStr(controller.devMod)
        }
        controller.controllerConfig.devCreationTemplateType = this.devCreationTemplateParams.type
        controller.devUse = DevUse.IO_CONTROLLER_SECONDARY
        controller.devSubType = DevSubType.IO_CONTROLLER_INTEGRATION
        controller.physicalParent = parentDev
        controller.node = node
        controller.account = account

        // Fall back to the default OEM API port when an address is given without a port
        if (controller.port == null && !NullSafe.isNullOrBlank(controller.address)) {
            controller.port = DEFAULT_OEM_API_PORT
        }

        if (controller.timeZone == null) {
            controller.timeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(DbFacade.getTimeZone(controller, DateTimeZone.getDefault().id))
        }

        if (controller.ignoreDaylightSavings == null) {
            controller.ignoreDaylightSavings = false
        }
        controller.controllerConfig.language = this.language

        controller.controllerConfig.devInitiatesConnection = false

        // Runs after the default name is set, so a generated name is made unique too.
        UniqueNameHelper.ensureNameUnique_Dev(controller, session)

        // Link dev to existing site, if specified (may be null)
        val siteParams: EvtSiteRef? = this.devCreationTemplateParams.site

        // With no site, or a site ref lacking a unid, the controller is left without a site.
        if (siteParams?.unid != null) {

            val site: Site? = session.get(Site::class.java, siteParams.unid)
            checkNotNull(site) { "Unable to load Site by unid from $siteParams" }

            // verify site belongs to account, if specified
            require(account == null || (site.account != null && NullSafe.equals(site.account.unid, account.unid))) { "Site ${SiteRef(site)} does not belong to account" }
            controller.site = site
        }

        // The result always holds exactly one device.
        result.add(controller)
        return DevCreationTemplateDataResult(result)
    }

}
