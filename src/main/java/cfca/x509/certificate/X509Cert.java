/*
 * Parses one X.509 certificate through the BouncyCastle provider and keeps two views of it. The
 * JCA X509Certificate serves the public key, dates, serial number and signature checks. The ASN.1
 * Certificate serves names and extensions. The BC provider is package-visible and is reused by
 * X509CRL and the tests. A parse failure becomes a PKIException with no error code.
 */
package cfca.x509.certificate;

import cfca.sm2rsa.common.PKIException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * DER 编码的 X.509 证书（SM2 或 RSA），由 BouncyCastle 解析
 */
public class X509Cert {

    static final Provider BC = new BouncyCastleProvider();

    /**
     * Package-visible ASN.1 form of the same certificate, read directly by code in this package.
     */
    Certificate cert;

    private X509Certificate x509Cert;

    public X509Cert(byte[] derData) throws PKIException {
        this(new ByteArrayInputStream(derData));
    }

    public X509Cert(InputStream in) throws PKIException {
        try {
            x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(in);
            // Re-parsing the JCA certificate's encoding keeps both views built from the same
            // bytes. getSubject, getIssuer and getCRLDistributionPoints read this structure.
            cert = Certificate.getInstance(x509Cert.getEncoded());
        } catch (Exception e) {
            throw new PKIException("证书解析失败: " + e);
        }
    }

    public Certificate getCertStructure() {
        return cert;
    }

    public String getSubject() {
        return cert.getSubject().toString();
    }

    public String getIssuer() {
        return cert.getIssuer().toString();
    }

    public PublicKey getPublicKey() {
        return x509Cert.getPublicKey();
    }

    /**
     * 用颁发者公钥验证证书签名（SM3withSM2 使用默认用户标识）
     * @param publicKey PublicKey 颁发者公钥
     * @return boolean 签名正确为true，否则为false
     */
    public boolean verify(PublicKey publicKey) {
        try {
            // Any exception, such as a wrong key or an unknown algorithm, yields false.
            x509Cert.verify(publicKey);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Date getNotBefore() {
        return x509Cert.getNotBefore();
    }

    public Date getNotAfter() {
        return x509Cert.getNotAfter();
    }

    public BigInteger getSerialNumber() {
        return x509Cert.getSerialNumber();
    }

    public CRLDistPoint getCRLDistributionPoints() {
        // Yields null when the certificate has no CRL distribution points extension, so callers
        // must check.
        return CRLDistPoint.fromExtensions(cert.getTBSCertificate().getExtensions());
    }
}
