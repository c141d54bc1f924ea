// Stand-in for the dormakaba ePlex OEM server: its certificate authority (CA, CSR signing, broker certificate).
package eplexstandin

import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.util.Date

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest

/** Made at each start; writes ca.crt, broker.crt and broker.key (SAN localhost, 127.0.0.1) into [certDir]. */
class StandInCa(certDir: File) {
    private val bc = BouncyCastleProvider()
    private val random = SecureRandom()
    private val ext = JcaX509ExtensionUtils()
    private val caKeys = keyPair()
    val caCert: X509Certificate = build(X500Name("CN=ePlex Stand-in CA"), caKeys.public, null) {
        it.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        it.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
    }
    val caPem: String = pem(caCert)

    init {
        certDir.mkdirs()
        val brokerKeys = keyPair()
        val broker = build(X500Name("CN=localhost"), brokerKeys.public, KeyPurposeId.id_kp_serverAuth) {
            it.addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
                GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
        }
        File(certDir, "ca.crt").writeText(caPem)
        File(certDir, "broker.crt").writeText(pem(broker))
        File(certDir, "broker.key").writeText(pem(JcaPKCS8Generator(brokerKeys.private, null)))
    }

    /** Signs a PEM CSR as a client certificate; IllegalArgumentException when it is not a valid CSR. */
    fun sign(csrPem: String): X509Certificate {
        val csr = PEMParser(StringReader(csrPem)).use { it.readObject() } as? PKCS10CertificationRequest
            ?: throw IllegalArgumentException("no PEM certificate request")
        val jcsr = JcaPKCS10CertificationRequest(csr).setProvider(bc)
        require(csr.isSignatureValid(JcaContentVerifierProviderBuilder().setProvider(bc).build(csr.subjectPublicKeyInfo))) { "bad CSR signature" }
        return build(csr.subject, jcsr.publicKey, KeyPurposeId.id_kp_clientAuth) {}
    }

    private fun build(subject: X500Name, key: PublicKey, purpose: KeyPurposeId?, more: (JcaX509v3CertificateBuilder) -> Unit): X509Certificate {
        val now = Instant.now()
        val selfSigned = purpose == null
        val issuer = if (selfSigned) subject else X500Name(caCert.subjectX500Principal.name)
        val b = JcaX509v3CertificateBuilder(issuer, BigInteger(64, random), Date.from(now.minus(Duration.ofHours(1))),
            Date.from(now.plus(Duration.ofDays(if (selfSigned) 3650 else 825))), subject, key)
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key))
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(if (selfSigned) key else caCert.publicKey))
        if (purpose != null) {
            b.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
            b.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyAgreement))
            b.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(purpose))
        }
        more(b)
        val signer = JcaContentSignerBuilder("SHA384withECDSA").build(caKeys.private)
        return JcaX509CertificateConverter().getCertificate(b.build(signer))
    }

    private fun keyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair()

    companion object {
        fun pem(o: Any): String = StringWriter().also { w -> JcaPEMWriter(w).use { it.writeObject(o) } }.toString()
    }
}
