// The ePlex device creation template as the platform finds and runs it.
package z9.platform

import java.util.UUID
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import platformstandin.createIntegrationController
import z9.db.DbFacade
import z9.license.LicenseException
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION
import z9.om.api.DevCreationTemplateType.IO_CONTROLLER_OTHER_INTEGRATION
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.types.Controller

class DevCreationTemplateTest {
    /**
     * Each test instance gets its own uniquely named in-memory H2 database, closed after each
     * test.
     */
    private val db = DbFacade("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")

    @AfterEach fun close() = db.close()

    @Test
    fun `the holder registers the factory, whose controller the licence check refuses`() {
        // Creates the holder by reflection through its no-argument constructor and reads its info
        // through the DevPlatformInfoHolder interface.
        val info = (DormakabaEPlexDevPlatformInfoHolder::class.java.getDeclaredConstructor().newInstance() as DevPlatformInfoHolder).instance
        assertEquals(DevCreationTemplateData_DORMAKABA_EPLEX.Factory::class.java, info.getFactoryClass(IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION))
        // Any other template type makes getFactoryClass throw IllegalArgumentException.
        assertThrows<IllegalArgumentException> { info.getFactoryClass(IO_CONTROLLER_OTHER_INTEGRATION) }
        val params = DevCreationTemplateData_DORMAKABA_EPLEX.Factory().createDevCreationTemplateParams(IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION)
        // The integration template defaults to username and password authentication on port 8443.
        assertEquals(listOf(DevAuthenticationType.USERNAME_PASSWORD, 8443), listOf(params.authenticationType, params.port))
        // Creating the controller is refused with LicenseException. The query below checks that no
        // Dev row was left behind.
        assertThrows<LicenseException> { createIntegrationController(db, 1, listOf("X", "127.0.0.1", "u", "p")) }
        val session = db.openSession()
        try {
            // Counts every Dev row, so zero shows the refused creation wrote nothing.
            assertEquals(0, session.createQuery("from Dev", Dev::class.java).list().size)
        } finally {
            db.closeSession(session)
        }
    }

    @Test
    fun `a template type other than the integration controller is refused`() {
        // Template data can be created for another type; the refusal comes only when generateData
        // runs.
        val data = DevCreationTemplateData_DORMAKABA_EPLEX.Factory()
            .createTemplateData(1, "en", DevCreationTemplateParams(IO_CONTROLLER_OTHER_INTEGRATION), emptyList())
        val session = db.openSession()
        try {
            // generateData with a type other than the integration controller throws
            // IllegalArgumentException.
            assertThrows<IllegalArgumentException> { data.generateData(session, Node(), Controller(), null) }
        } finally {
            db.closeSession(session)
        }
    }
}
