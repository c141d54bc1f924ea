/*
 * Holds one shared DevPlatformInfo for DORMAKABA_EPLEX, which links its single creation template
 * type to a factory class.
 */
package z9.platform

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
class DormakabaEPlexDevPlatformInfoHolder: DevPlatformInfoHolder {
    override fun getInstance(): DevPlatformInfo = INSTANCE
    companion object {
        /**
         * Built once in the companion object, so every getInstance call returns this same object.
         */
        private val INSTANCE: DevPlatformInfo = DevPlatformInfoBuilder(DevPlatform.DORMAKABA_EPLEX)
                .add(DevCreationTemplateType.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION, DevCreationTemplateData_DORMAKABA_EPLEX.Factory::class.java )
                .build()
    }
}
