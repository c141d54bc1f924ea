/*
 * Builds a client SSL socket factory for MQTT by generating a fresh EC key pair, having the API
 * sign a CSR for it, and loading the returned certificates into in-memory key and trust stores.
 * createSocketFactory drives the sequence: generateKeyPair feeds generateCsrPem, the API signs the
 * PEM, and buildCertificateChain parses and de-duplicates the leaf, intermediates and CA. The same
 * ordered chain serves both as the client's key entry and as the set of trusted certificates. When
 * asked, trust managers are wrapped in NoHostnameVerificationTrustManager before the TLS 1.2
 * context is initialised.
 */
package z9.drivers.dormakaba.eplex.mqtt

import java.io.ByteArrayInputStream
import java.io.StringWriter
import java.net.Socket
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

import org.apache.logging.log4j.LogManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder

import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi

internal object DormakabaEPlexMqttSslUtil {

    private val logger = LogManager.getLogger(DormakabaEPlexMqttSslUtil::class.java)

    /**
     * Password for the private key entry; the key store lives only in memory, and the
     * KeyManagerFactory init below must be given the same value.
     */
    private const val KEYSTORE_PASSWORD = "changeit"

    fun createSocketFactory(
        api: DormakabaEPlexApi,
        subject: String,
        disableHostnameVerification: Boolean = false
    ): SSLSocketFactory {
        // Security.addProvider has no effect if a provider with the same name is already
        // installed, so repeated calls do not register duplicates.
        Security.addProvider(BouncyCastleProvider())

        // A new key pair is made on every call, so each returned factory carries its own
        // certificate.
        val keyPair = generateKeyPair()
        val csrPem = generateCsrPem(keyPair, subject)

        // Fetching the CA is best effort: any exception is logged and treated as null, and the
        // chain is then built from the signing response alone. A failure in signCertificate, by
        // contrast, propagates to the caller.
        val caPem = try {
            api.getCertificateAuthority()
        } catch (e: Exception) {
            logger.warn("getCertificateAuthority failed: ${e::class.java} ${e.message}")

            null
        }
        val certResponse = api.signCertificate(csrPem)
        val certChain = buildCertificateChain(certResponse.certificate, certResponse.chain, caPem)

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // A KeyStore must be loaded before use; passing null creates an empty in-memory store.
            load(null, null)
            // The chain lists the leaf first, which the key entry needs so the private key is
            // paired with its own certificate.
            setKeyEntry("mqtt-client", keyPair.private, KEYSTORE_PASSWORD.toCharArray(), certChain.toTypedArray())
        }

        val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)

            // Every certificate in the chain, the leaf included, becomes a trusted entry; the
            // indexes keep aliases unique, e.g. cert-0, cert-1 and cert-2 for leaf, intermediate
            // and CA.
            certChain.forEachIndexed { index, cert ->
                setCertificateEntry("cert-$index", cert)
            }
        }

        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore, KEYSTORE_PASSWORD.toCharArray())
        }

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(trustStore)
        }

        // Only X509ExtendedTrustManager instances are wrapped; any other trust manager is passed
        // on unchanged.
        val trustManagers = if (disableHostnameVerification) {
            trustManagerFactory.trustManagers.map { tm ->
                if (tm is X509ExtendedTrustManager) {
                    NoHostnameVerificationTrustManager(tm)
                } else {
                    tm
                }
            }.toTypedArray()
        } else {
            trustManagerFactory.trustManagers
        }

        // A null SecureRandom lets the context use its default source of randomness.
        val sslContext = SSLContext.getInstance("TLSv1.2").apply {
            init(keyManagerFactory.keyManagers, trustManagers, null)
        }

        return sslContext.socketFactory
    }

    // Still validates the chain, but passes no socket/engine so the endpoint hostname is not checked.
    private class NoHostnameVerificationTrustManager(
        private val delegate: X509ExtendedTrustManager
    ) : X509ExtendedTrustManager() {

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket?) {
            delegate.checkClientTrusted(chain, authType, null as Socket?)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket?) {
            delegate.checkServerTrusted(chain, authType, null as Socket?)
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine?) {
            delegate.checkClientTrusted(chain, authType, null as SSLEngine?)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine?) {
            delegate.checkServerTrusted(chain, authType, null as SSLEngine?)
        }

        /**
         * The two-argument checks take no socket or engine, so they pass straight to the delegate.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            delegate.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            delegate.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<out X509Certificate> {
            return delegate.acceptedIssuers
        }
    }

    private fun generateKeyPair(): KeyPair {
        // The CSR is signed with SHA256withECDSA, which needs this EC key.
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        val ecSpec = ECGenParameterSpec("secp384r1")
        keyPairGenerator.initialize(ecSpec)
        return keyPairGenerator.generateKeyPair()
    }

    private fun generateCsrPem(keyPair: KeyPair, subject: String): String {
        // The subject is parsed as an X.500 distinguished name, so a malformed string throws here,
        // before any API call is made.
        val subjectName = X500Name(subject)
        val csrBuilder = JcaPKCS10CertificationRequestBuilder(subjectName, keyPair.public)
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private)
        val csr = csrBuilder.build(signer)

        val writer = StringWriter()
        // use closes the PEM writer, which flushes the encoded CSR into the StringWriter before it
        // is read.
        JcaPEMWriter(writer).use { pem ->
            pem.writeObject(csr)
        }
        return writer.toString()
    }

    /**
     * Parses the leaf, then the intermediates, then the CA, skipping null or blank entries; a PEM
     * that does not parse throws a CertificateException. If all three are missing, the result is
     * empty.
     */
    private fun buildCertificateChain(
        certificatePem: String?,
        chain: List<String>?,
        caPem: String?
    ): List<Certificate> {
        val certFactory = CertificateFactory.getInstance("X.509")
        val certs = mutableListOf<Certificate>()

        // Leaf certificate from the signing response.
        if (!certificatePem.isNullOrBlank()) {
            certs += certFactory.generateCertificate(ByteArrayInputStream(certificatePem.toByteArray()))
        }

        // Optional intermediates from the signing response.
        chain?.forEach { pem ->
            if (pem.isNotBlank()) {
                certs += certFactory.generateCertificate(ByteArrayInputStream(pem.toByteArray()))
            }
        }

        // CA certificate, if it could be fetched.
        if (!caPem.isNullOrBlank()) {
            certs += certFactory.generateCertificate(ByteArrayInputStream(caPem.toByteArray()))
        }

        // De-duplicate certificates by their encoded bytes, preserving order.
        val seen = hashSetOf<String>()
        // HashSet.add returns false for a key already seen, so filter keeps only the first copy.
        // For example, if the CA also appears in chain, [leaf, CA, CA] becomes [leaf, CA]. The key
        // is the DER bytes joined as decimal text.
        return certs.filter { cert ->
            val key = cert.encoded.joinToString(",") { it.toString() }
            seen.add(key)
        }
    }
}
