/*
 * Exposes BouncyCastle's GM SM2-with-SM3 signature identifier under this package's own interface
 * and field name.
 */
package cfca.sm2rsa.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;

public interface X9ObjectIdentifiers {

    /** SM3withSM2 签名算法 1.2.156.10197.1.501 */
    ASN1ObjectIdentifier sm3_with_SM2 = GMObjectIdentifiers.sm2sign_with_sm3;
}
