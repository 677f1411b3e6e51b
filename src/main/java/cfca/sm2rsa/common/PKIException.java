/*
 * Checked exception for certificate processing. Both coded constructors join code and message as
 * "code: message", and the tests match on that prefix.
 */
package cfca.sm2rsa.common;

/**
 * 证书处理中的异常；带错误码时，getMessage() 以错误码开头
 */
public class PKIException extends Exception {

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String code, String message) {
        super(code + ": " + message);
    }

    public PKIException(String code, String message, Throwable cause) {
        super(code + ": " + message, cause);
    }
}
