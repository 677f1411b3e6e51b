/*
 * Keeps a process-wide map from certificate subject to public key for trusted issuer certificates,
 * and uses it to check user certificates in several ways: the signature against the issuer's key,
 * the validity dates against the local clock, and revocation using a CRL read from a file or
 * fetched from an LDAP directory. The updateTrustCertsMap overloads fill the map from a list of
 * paths, a single file, one certificate object or an array. They admit only certificates that pass
 * isValidAlgorithm. validateCertSign and verifyCertByLDAP look up keys by issuer name, so one of
 * the update methods must run before them. The map is static and shared by all callers until
 * clearTrustCertsMap empties it.
 */
package cfca.x509.certificate;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class X509CertValidator {

    /**
     * Keys are the strings from getSubject and values are PublicKey objects. Adding a certificate
     * whose subject is already present replaces the earlier key.
     */
    private static Hashtable table = new Hashtable();
   
      
    /**
     * Returns null for a null list. Otherwise each non-blank path is read as a whole file and
     * parsed into an X509Cert. Files that cannot be opened or parsed are skipped silently, so the
     * result can be shorter than the input. A null element fails at trim, and that exception is
     * rethrown as a PKIException carrying only its message.
     */
    private static ArrayList getX509Certs(ArrayList trustCertPath)
        throws Exception {
        if (trustCertPath == null) {
            return null;
        } 
        int size = trustCertPath.size();
        ArrayList list = new ArrayList();
        try {
        	String str = null;
        	byte[] derData = null;
        	X509Cert cert = null;
        	FileInputStream fis = null;
            for (int i = 0; i < size; i++) {
                str = (String) trustCertPath.get(i);
                if (!"".equals(str.trim())) {
                	try{
                        fis = new FileInputStream(str);
                        // The buffer is sized from available() and filled by a single read call.
                        derData = new byte[fis.available()];
                        fis.read(derData);	
                    	cert = new X509Cert(derData);
                        list.add(cert);
                	}catch(Exception e){
                		//ignore
                	} finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Exception e2) {
                            	//ignore
                            }
                        }
                    }
                }
            }
       
        return list;
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * A null path list leaves the map unchanged. Certificates rejected by isValidAlgorithm are
     * dropped without any error.
     */
    public static void updateTrustCertsMap(ArrayList trustCertPath)
        throws PKIException {
        try {
            ArrayList certs = getX509Certs(trustCertPath);
            if (certs != null) {
                X509Cert trustCert = null;
                for (int i = 0; i < certs.size(); i++) {
                    trustCert = (X509Cert) certs.get(i);
                    if(isValidAlgorithm(trustCert)){
                        table.put(trustCert.getSubject(),
                                trustCert.getPublicKey());
                    }
                }
            }

        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    public static void updateTrustCertsMap(String trustCerPath)
        throws PKIException {
        try {
            // A missing file, an unreadable file or a parse failure all surface as a PKIException
            // with the original message. The stream is closed even when parsing fails.
            FileInputStream fis = new FileInputStream(trustCerPath);
            X509Cert  trustCert = null;
            try {
                trustCert = new X509Cert(fis);
            } finally {
                fis.close();
            }
            if(isValidAlgorithm(trustCert)){
                table.put(trustCert.getSubject(), 
                        trustCert.getPublicKey());
            }
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    public static void updateTrustCertsMap(X509Cert trustCert)
    throws PKIException {
        try {
            // A null certificate is ignored, because isValidAlgorithm returns false for it.
            if(isValidAlgorithm(trustCert)){
                table.put(trustCert.getSubject(), 
                        trustCert.getPublicKey());
            }
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }
    
    /**
     * Accepts a certificate when its own signature algorithm OID is SM3withSM2, or when the cert
     * field is set and the subject public key algorithm OID string equals rsaEncryption. The first
     * test looks at how the certificate was signed, while the second looks at the key it carries.
     * For example, a certificate holding an RSA key passes whatever algorithm signed it.
     */
    private static boolean isValidAlgorithm(X509Cert trustCert){
        if(trustCert == null){
            return  false;
        }
       
        // SM3withSM2 签名算法，或 RSA 公钥算法
        return X9ObjectIdentifiers.sm3_with_SM2.equals(trustCert.getCertStructure()
                .getSignatureAlgorithm().getAlgorithm())
                || (trustCert.cert != null && PKCSObjectIdentifiers.rsaEncryption.toString()
                        .equals(trustCert.cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm()
                                .toString()));
    }
    
    public static void updateTrustCertsMap(X509Cert[] trustCerts)
        throws PKIException {
        try {
            X509Cert trustCert = null;
            // A null array fails here with a NullPointerException, which is rethrown as a
            // PKIException. Null elements inside the array are skipped by isValidAlgorithm.
            int len = trustCerts.length;
            for (int i = 0; i < len; i++) {
                trustCert = trustCerts[i];
                if(isValidAlgorithm(trustCert)){
                    table.put(trustCert.getSubject(),
                            trustCert.getPublicKey());
                }
            }

        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    public static void clearTrustCertsMap() {
        // After clearing, validateCertSign returns false for every certificate and
        // verifyCertByLDAP throws until the map is filled again.
        table.clear();
    }

    /**
     * 此函数用于验证用户证书的签名合法性，由于需要通过查找本地信任证书对密钥的缓存，所以使用本方法前必须先调用 
     * updateTrustCertsMap方法更新本地缓存
     * @param cert X509Cert 需要验证的证书
     * @return boolean 返回验证结果
     * @throws PKIException 
     */
    public static boolean validateCertSign(X509Cert cert)
        throws PKIException {
        
        String   issuer  = cert.getIssuer();
        // The issuer string must exactly match a stored subject string. For example, after a trust
        // certificate with subject "CN=Root" is loaded, a user certificate whose issuer is
        // "CN=Root" is verified with that root's key. Any other issuer yields false without a
        // signature check.
        PublicKey pubkey = (PublicKey) table.get(issuer);
         
        if (pubkey != null) {
            if(cert.verify(pubkey)){
                return true;
            }else{
                return false;
            }
           
        } else {
          return false;
        }
    }


    /**
     * 此函数根据本机的时间采用用户证书的时间进行验证，即返回时间是否在证书有效期内，
     * true为在有效期内，false为不在有效期内
     * @param userCert X509Cert
     * @return boolean
     */
    public static boolean verifyCertDate(X509Cert userCert) {
        java.util.Date current = new Date();
         java.util.Date start = userCert.getNotBefore();
         java.util.Date end = userCert.getNotAfter();
         // Both bounds count as valid: a current time equal to notBefore or to notAfter makes
         // neither before nor after true, so the method returns true.
         if (current.before(start) || current.after(end)) {
             return false;
         } else {
             return true;
         }
    }

    /**
     * 此函数用于离线检查证书的有效性
     * @param userCert X509Cert
     * @param crlPath String
     * @return boolean
     * @throws PKIException
     */
    public static boolean verifyCertByCRLOutLine(X509Cert userCert, String crlPath)
        throws PKIException {
        File file =null;
        FileInputStream fis = null;
        X509CRL crl = null;
        boolean revoke = false;
        
        // A missing CRL file becomes PKIException 850906. Parse errors from X509CRL propagate
        // unchanged after the stream is closed.
        file = new File(crlPath);
        
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            throw new PKIException("850906", "CRL文件不存在", ex);
        }
        
        try {
            crl = new X509CRL(fis);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                //ignore
            }
        }
        
        // The certificate is reported valid exactly when its serial number is not listed in this
        // CRL.
        revoke = crl.isRevoke(userCert.getSerialNumber());
        
        if (revoke) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Extract the LDAP URL string of the CRL storage location from extensions information in certificate
     * @param userCert User certificate
     * @exception PKIException Throwing when no LDAP CRL distribution point is found
     * @return Whole URL string of CRL storage location
     */
    public static String getCRLPointName(X509Cert userCert)
    throws PKIException
    {
        

            CRLDistPoint crlDistExt = userCert.getCRLDistributionPoints();    
            int crlDistCount = crlDistExt.getDistributionPoints().length;
            String crl = null;
            DistributionPoint crlName = null;
            String crlPointName = null;
            for (int i = 0; i < crlDistCount; i++)
            {
                
                crlName = crlDistExt.getDistributionPoints()[i];
                crlPointName = crlName.getDistributionPoint().toString();
				
				if (crlPointName.indexOf("ldap://") != -1) {
					crl = crlPointName;
				}
            }
            
            if (crl == null) {
                    throw new PKIException("850904","用户证书中没有CRL的目录信息"); 
            }
                
            return crl;
        
    }    
    /**
     * 此函数用于在线检查证书的有效性。CRL须由本地信任证书签发且未过下次更新时间，所以使用本方法前必须先调用
     * updateTrustCertsMap方法更新本地缓存
     * @param userCert X509Cert
     * @return boolean
     * @throws PKIException
     */
    public static boolean verifyCertByLDAP(X509Cert userCert)
        throws PKIException {

        String crl = getCRLPointName(userCert);

        int ldapIndex = crl.indexOf("ldap://");

        crl = crl.substring(ldapIndex + 7, crl.length());
        // URL 中没有端口时使用 LDAP 默认端口 389
        if (crl.indexOf(":") == -1 || crl.indexOf(":") > crl.indexOf("/")) {
            crl = crl.replaceFirst("/", ":389/");
        }
        ldapIndex = crl.indexOf(":");

        String ip = crl.substring(0, ldapIndex);

        crl = crl.substring(ldapIndex + 1, crl.length());
        ldapIndex = crl.indexOf("/");

        String port = crl.substring(0, ldapIndex);

        crl = crl.substring(ldapIndex + 1, crl.length());
        // The remainder must contain "?" after the DN, and the DN must have "=" before its first
        // ",". Otherwise indexOf gives -1 and substring throws StringIndexOutOfBoundsException,
        // which is not wrapped in a PKIException.
        ldapIndex = crl.indexOf("?");

        String dn = crl.substring(0, ldapIndex);
        String cn = crl.substring(crl.indexOf("=") + 1, crl.indexOf(","));
        boolean revoke = false;
        
        X509CRL x509Crl = null;
        try {
            x509Crl = getCRLFromLDAP(ip, port, dn, cn);
        } catch (Exception ex) {
            throw new PKIException("850905", "从目录服务器下载CRL失败", ex);
        }

        // The CRL is used only if its issuer maps to a trusted key, its signature verifies with
        // that key, and nextUpdate is absent or still in the future. A CRL that fails any of these
        // checks, or a search that found no CRL, ends in the same PKIException 850905 as a failed
        // download.
        PublicKey crlKey = x509Crl == null ? null : (PublicKey) table.get(x509Crl.getIssuer());
        if (crlKey != null && x509Crl.verify(crlKey)
                && (x509Crl.getNextUpdate() == null || new Date().before(x509Crl.getNextUpdate()))) {
                revoke = x509Crl.isRevoke(userCert.getSerialNumber());
                if (revoke) {
                    return false;
                } else {
                    return true;
                }
            } else {
                throw new PKIException("850905", "从目录服务器下载CRL失败");
            }

    }

    private static X509CRL getCRLFromLDAP(String ip, String port, String dn, String cn)
        throws Exception {
        DirContext ctx = null;
        
        // Only the factory, the URL and the binary attribute are set, so no credentials are put in
        // the environment.
        Hashtable env = new Hashtable();

        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory"); 
    
        env.put(Context.PROVIDER_URL, new StringBuffer().append("ldap://")
                    .append(ip).append(":")
                    .append(port)
                    .toString());
       
        // Declaring certificateRevocationList as binary makes the JNDI LDAP provider return its
        // value as byte[] instead of String, and the cast below relies on that.
        env.put("java.naming.ldap.attributes.binary", "certificateRevocationList");
       
        ctx = new InitialDirContext(env);
            // Create the search controls
            SearchControls tConstraints = new SearchControls();

            // Specify the search scope
            tConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

            NamingEnumeration tResults = null;
            // cn is passed as a filter argument so that JNDI escapes it
            String filter = "(&(objectclass=cRLDistributionPoint)(cn={0}))";
            X509CRL crl = null;

            try {
                // The dn parsed from the URL serves as the search base, and the search covers its
                // whole subtree.
                tResults = ctx.search(dn, filter, new Object[] { cn }, tConstraints);
                if (tResults != null && tResults.hasMore()) {
                    SearchResult tSearchRel = null;
            
                    Attributes allAttrs = null;
            
                    Attribute attCRL = null;

                    // When several entries match, each one is parsed and the last CRL wins. When
                    // none match, the method returns null.
                    while (tResults.hasMore()) {
                        tSearchRel = (SearchResult) tResults.next();
                        allAttrs = tSearchRel.getAttributes();
                        // Attributes.get returns null when an entry lacks this attribute, and the
                        // get(0) call that follows then throws.
                        attCRL = allAttrs.get("certificateRevocationList;binary");
                        crl = new X509CRL((byte[]) attCRL.get(0));
                    }
                }

            return crl;
        } finally {
            // The result enumeration and the context are closed even when the search or parsing
            // throws. ctx is assigned before the try block, so it is never null here.
            if (tResults != null) {
                tResults.close();
            }
            ctx.close();
        }
    }

}
