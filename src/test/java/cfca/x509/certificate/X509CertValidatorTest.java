/*
 * JUnit tests for X509CertValidator. They build SM2, RSA and P-256 certificates and SM2-signed
 * CRLs in memory, and write them to a temporary folder where a file path is needed. CRLs are
 * served from an in-memory UnboundID LDAP directory started once per class. The trust table is
 * static validator state, so each test that depends on it clears and reloads it first. Expected
 * failures are checked by the error-code prefix of the PKIException message.
 */
package cfca.x509.certificate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sm2rsa.common.PKIException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X509CertValidatorTest {

    /**
     * Milliseconds in one day; every validity window and CRL date is an offset of this.
     */
    private static final long DAY = 86400000L;
    /**
     * Signature algorithm name given to JcaContentSignerBuilder for SM3withSM2.
     */
    private static final String SM2 = "SM3WITHSM2";

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * sm2Other is on the same curve as sm2Ca but has different keys, giving well-formed signatures
     * by the wrong key. ecCa is a P-256 ECDSA CA whose certificates the validator rejects.
     */
    private static KeyPair sm2Ca, sm2Other, rsaCa, ecCa;
    private static InMemoryDirectoryServer ldap;
    private static String ldapPoint;

    @BeforeClass
    public static void setUp() throws Exception {
        sm2Ca = keys("sm2p256v1");
        sm2Other = keys("sm2p256v1");
        ecCa = keys("secp256r1");
        rsaCa = KeyPairGenerator.getInstance("RSA", X509Cert.BC).generateKeyPair();

        // Directory suffix C=CN; the country, organization and unit entries are added parent-first
        // so the CRL entries have a parent.
        ldap = new InMemoryDirectoryServer(new InMemoryDirectoryServerConfig("C=CN"));
        ldap.startListening();
        ldap.add("dn: C=CN", "objectClass: country", "c: CN");
        ldap.add("dn: O=Test,C=CN", "objectClass: organization", "o: Test");
        ldap.add("dn: OU=CRL,O=Test,C=CN", "objectClass: organizationalUnit", "ou: CRL");
        // crl1 is current, old's nextUpdate is one day in the past, and other is signed by the
        // wrong key. All three revoke serial 2 under the SM2 CA name.
        crlEntry("crl1", crl(sm2Ca, 0));
        crlEntry("old", crl(sm2Ca, -2 * DAY));
        crlEntry("other", crl(sm2Other, 0));
        // URL form host:port/DN?attribute?scope?filter; other points are derived by swapping crl1
        // for another CN or by dropping the port.
        ldapPoint = "ldap://localhost:" + ldap.getListenPort()
                + "/CN=crl1,OU=CRL,O=Test,C=CN?certificateRevocationList?base?objectclass=cRLDistributionPoint";
    }

    @AfterClass
    public static void tearDown() {
        ldap.shutDown(true);
    }

    @Test
    public void trustTableTakesSm2AndRsaCasOnly() throws Exception {
        // Cleared first so that entries loaded by other tests, which may run in any order, do not
        // affect the result.
        X509CertValidator.clearTrustCertsMap();
        X509CertValidator.updateTrustCertsMap(file(cert(1, "SM2 CA", "SM2 CA", sm2Ca, SM2, 0)));
        assertTrue(X509CertValidator.validateCertSign(sm2User(1, 0)));

        // A blank entry and a path to a missing file come before the RSA CA. The RSA check still
        // passing shows they do not stop the list from loading.
        X509CertValidator.updateTrustCertsMap(new ArrayList<>(Arrays.asList(" ", dir.getRoot() + "/none.cer",
                file(cert(1, "RSA CA", "RSA CA", rsaCa, "SHA256WITHRSA", 0)))));
        assertTrue(X509CertValidator.validateCertSign(cert(1, "RSA CA", "User", rsaCa, "SHA256WITHRSA", 0)));

        // The P-256 ECDSA CA is added, yet the user it signed still fails.
        X509CertValidator.updateTrustCertsMap(cert(1, "EC CA", "EC CA", ecCa, "SHA256WITHECDSA", 0));
        assertFalse(X509CertValidator.validateCertSign(cert(1, "EC CA", "User", ecCa, "SHA256WITHECDSA", 0)));

        // After clearing, the same SM2 user fails, so its success depended on the table; the array
        // overload then restores it.
        X509CertValidator.clearTrustCertsMap();
        assertFalse(X509CertValidator.validateCertSign(sm2User(1, 0)));
        X509CertValidator.updateTrustCertsMap(new X509Cert[] {cert(1, "SM2 CA", "SM2 CA", sm2Ca, SM2, 0)});
        assertTrue(X509CertValidator.validateCertSign(sm2User(1, 0)));
    }

    @Test
    public void signByAnotherKeyFails() throws Exception {
        X509CertValidator.clearTrustCertsMap();
        X509CertValidator.updateTrustCertsMap(cert(1, "SM2 CA", "SM2 CA", sm2Ca, SM2, 0));
        // The issuer name matches the trusted SM2 CA, but the signature comes from sm2Other's key.
        assertFalse(X509CertValidator.validateCertSign(cert(1, "SM2 CA", "User", sm2Other, SM2, 0)));
    }

    @Test
    public void certDate() throws Exception {
        // Validity runs from one day before to one day after the shifted now. A shift of +2 days
        // puts notBefore one day ahead; a shift of -2 days puts notAfter one day behind.
        assertTrue(X509CertValidator.verifyCertDate(sm2User(1, 0)));
        assertFalse(X509CertValidator.verifyCertDate(sm2User(1, 2 * DAY)));
        assertFalse(X509CertValidator.verifyCertDate(sm2User(1, -2 * DAY)));
    }

    @Test
    public void crlFile() throws Exception {
        String crl = dir.newFile().getPath();
        Files.write(new File(crl).toPath(), crl(sm2Ca, 0));
        // The CRL revokes serial 2 only, so serial 2 gives false and serial 3 gives true.
        assertFalse(X509CertValidator.verifyCertByCRLOutLine(sm2User(2, 0), crl));
        assertTrue(X509CertValidator.verifyCertByCRLOutLine(sm2User(3, 0), crl));
        // A path with no file behind it fails with code 850906.
        fails("850906", () -> X509CertValidator.verifyCertByCRLOutLine(sm2User(2, 0), crl + ".none"));
    }

    @Test
    public void crlPointName() throws Exception {
        String http = "http://localhost/crl1.crl";
        // With an HTTP point and an LDAP point, the result contains the LDAP URL; with only the
        // HTTP point, the call fails with 850904.
        assertTrue(X509CertValidator.getCRLPointName(sm2User(1, 0, http, ldapPoint)).contains(ldapPoint));
        fails("850904", () -> X509CertValidator.getCRLPointName(sm2User(1, 0, http)));
    }

    @Test
    public void crlFromLdap() throws Exception {
        X509CertValidator.clearTrustCertsMap();
        X509CertValidator.updateTrustCertsMap(cert(1, "SM2 CA", "SM2 CA", sm2Ca, SM2, 0));
        // Serial 2 is listed in crl1, giving false; serial 3 is not, giving true.
        assertFalse(X509CertValidator.verifyCertByLDAP(sm2User(2, 0, ldapPoint)));
        assertTrue(X509CertValidator.verifyCertByLDAP(sm2User(3, 0, ldapPoint)));
        // Each case fails with 850905: a CN with no entry, a CRL whose nextUpdate has passed, and
        // a CRL signed by a key other than the trusted CA's.
        fails("850905", () -> X509CertValidator.verifyCertByLDAP(sm2User(2, 0, ldapPoint.replace("crl1", "crl2"))));
        fails("850905", () -> X509CertValidator.verifyCertByLDAP(sm2User(3, 0, ldapPoint.replace("crl1", "old"))));
        fails("850905", () -> X509CertValidator.verifyCertByLDAP(sm2User(3, 0, ldapPoint.replace("crl1", "other"))));
        // 无端口的 URL 使用 389 端口，这里没有目录服务
        fails("850905", () -> X509CertValidator.verifyCertByLDAP(sm2User(3, 0, ldapPoint.replaceFirst(":\\d+/", "/"))));
    }

    /**
     * Passes only when job throws a PKIException whose message starts with code; success or any
     * other exception fails the test.
     */
    private static void fails(String code, Callable<?> job) throws Exception {
        try {
            job.call();
            fail("no PKIException " + code);
        } catch (PKIException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(code));
        }
    }

    /**
     * Named-curve EC key pair from BouncyCastle, for example sm2p256v1 or secp256r1.
     */
    private static KeyPair keys(String curve) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", X509Cert.BC);
        gen.initialize(new ECGenParameterSpec(curve));
        return gen.generateKeyPair();
    }

    /**
     * User certificate issued and signed by the SM2 CA key; any points become CRL distribution
     * point URIs.
     */
    private static X509Cert sm2User(long serial, long shift, String... points) throws Exception {
        return cert(serial, "SM2 CA", "User", sm2Ca, SM2, shift, points);
    }

    /** 由 signer 签发、证书公钥也取自 signer 的证书，有效期为 shift 之后的当前时间前后各一天 */
    private static X509Cert cert(long serial, String issuer, String subject, KeyPair signer, String alg, long shift,
            String... points) throws Exception {
        // Example: a shift of -2 days gives a validity from now-3 days to now-1 day.
        long now = System.currentTimeMillis() + shift;
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name(issuer), BigInteger.valueOf(serial),
                new Date(now - DAY), new Date(now + DAY), name(subject), signer.getPublic());
        // Each point becomes its own DistributionPoint holding one URI general name. The extension
        // is non-critical and is left out when no points are given.
        if (points.length > 0) {
            DistributionPoint[] dps = new DistributionPoint[points.length];
            for (int i = 0; i < points.length; i++) {
                dps[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, points[i]))), null, null);
            }
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(dps));
        }
        // Round trip through DER, so the object is parsed the same way as a certificate read from
        // a file.
        return new X509Cert(builder.build(signer(alg, signer)).getEncoded());
    }

    /** 由 signer 签发、撤销序列号2的CRL，下次更新时间为 shift 之后的当前时间后一天 */
    private static byte[] crl(KeyPair signer, long shift) throws Exception {
        long now = System.currentTimeMillis() + shift;
        // The issuer is always SM2 CA whatever key signs, so a CRL signed by sm2Other differs only
        // in its signature.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(name("SM2 CA"), new Date(now - DAY));
        builder.setNextUpdate(new Date(now + DAY));
        // Revokes serial 2 with CRL reason 0, unspecified under RFC 5280.
        builder.addCRLEntry(BigInteger.valueOf(2), new Date(now - DAY), 0);
        return builder.build(signer(SM2, signer)).getEncoded();
    }

    private static void crlEntry(String cn, byte[] crl) throws Exception {
        // The CRL is stored as certificateRevocationList;binary, next to the cRLDistributionPoint
        // object class the point URL filters on.
        ldap.add("CN=" + cn + ",OU=CRL,O=Test,C=CN", new Attribute("objectClass", "cRLDistributionPoint"),
                new Attribute("cn", cn), new Attribute("certificateRevocationList;binary", crl));
    }

    private static ContentSigner signer(String alg, KeyPair key) throws Exception {
        return new JcaContentSignerBuilder(alg).setProvider(X509Cert.BC).build(key.getPrivate());
    }

    private static X500Name name(String cn) {
        return new X500Name("CN=" + cn + ",O=Test,C=CN");
    }

    private static String file(X509Cert cert) throws Exception {
        File file = dir.newFile();
        // Writes raw DER, the form the trust-table tests load from a path.
        Files.write(file.toPath(), cert.getCertStructure().getEncoded());
        return file.getPath();
    }
}
