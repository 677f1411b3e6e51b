/*
 * Exposes the BouncyCastle RSA encryption object identifier under this package's own interface
 * name.
 */
package cfca.sm2rsa.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface PKCSObjectIdentifiers {

    /** RSA 公钥算法 1.2.840.113549.1.1.1 */
    ASN1ObjectIdentifier rsaEncryption = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption;
}
