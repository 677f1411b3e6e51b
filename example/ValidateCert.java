/*
 * Command-line demo that loads trusted CA certificates from the third and later arguments and
 * parses the user certificate from the first. It then runs each X509CertValidator check in turn,
 * printing either its result or the PKIException message.
 */
import cfca.sm2rsa.common.PKIException;
import cfca.x509.certificate.X509Cert;
import cfca.x509.certificate.X509CertValidator;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * 用法: ValidateCert user.cer user.crl ca.cer [ca2.cer ...]
 */
public class ValidateCert {

    public static void main(String[] args) throws Exception {
        // subList(2, args.length) throws when fewer than two arguments are given; with exactly
        // two, the trust list is empty.
        X509CertValidator.updateTrustCertsMap(new ArrayList<>(Arrays.asList(args).subList(2, args.length)));
        X509Cert user = new X509Cert(new FileInputStream(args[0]));
        print("validateCertSign", () -> X509CertValidator.validateCertSign(user));
        print("verifyCertDate", () -> X509CertValidator.verifyCertDate(user));
        print("verifyCertByCRLOutLine", () -> X509CertValidator.verifyCertByCRLOutLine(user, args[1]));
        print("getCRLPointName", () -> X509CertValidator.getCRLPointName(user));
        print("verifyCertByLDAP", () -> X509CertValidator.verifyCertByLDAP(user));
    }

    /**
     * Only PKIException is caught and printed; any other exception from the job ends main.
     */
    private static void print(String step, Callable<Object> job) throws Exception {
        try {
            System.out.println(step + ": " + job.call());
        } catch (PKIException e) {
            System.out.println(step + ": " + e.getMessage());
        }
    }
}
