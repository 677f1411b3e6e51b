/*
 * Wraps a JCA X509CRL parsed by the BouncyCastle provider shared from X509Cert. It answers
 * revocation by serial number, and also gives the issuer name, the signature check and the next
 * update time. Both constructors turn any parse failure into a PKIException that has no error
 * code.
 */
package cfca.x509.certificate;

import cfca.sm2rsa.common.PKIException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * DER 编码的证书撤销列表（CRL），由 BouncyCastle 解析
 */
public class X509CRL {

    private java.security.cert.X509CRL crl;

    public X509CRL(byte[] derData) throws PKIException {
        this(new ByteArrayInputStream(derData));
    }

    public X509CRL(InputStream in) throws PKIException {
        try {
            crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509", X509Cert.BC)
                    .generateCRL(in);
        } catch (Exception e) {
            throw new PKIException("CRL解析失败: " + e);
        }
    }

    /**
     * @param serialNumber BigInteger 证书序列号
     * @return boolean 序列号在CRL中为true
     */
    public boolean isRevoke(BigInteger serialNumber) {
        return crl.getRevokedCertificate(serialNumber) != null;
    }

    /**
     * @return String 颁发者DN，与 X509Cert.getSubject() 同一形式
     */
    public String getIssuer() {
        // Going through BouncyCastle X500Name, instead of the principal's own toString, gives the
        // text the BouncyCastle certificate structure produces.
        return X500Name.getInstance(crl.getIssuerX500Principal().getEncoded()).toString();
    }

    /**
     * @param publicKey PublicKey 颁发者公钥
     * @return boolean 签名正确为true，否则为false
     */
    public boolean verify(PublicKey publicKey) {
        try {
            // Any failure, whether a wrong key, an unsupported algorithm or a provider error, is
            // reported as false instead of thrown.
            crl.verify(publicKey);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Date getNextUpdate() {
        // Null when the CRL carries no nextUpdate field.
        return crl.getNextUpdate();
    }
}
