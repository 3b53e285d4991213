/*
 * Hashing helpers. md5 gives the lowercase hex MD5 of a string's UTF-8 bytes, and
 * getCertificateSHA1Fingerprint gives the uppercase, colon-separated SHA-1 of the app's first
 * signing certificate. Both go through digest, which hashes bytes with a named algorithm, and then
 * through hex, which formats each byte and joins them with a separator.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Layer {

    public static String md5(String text) {
        return hex(digest("MD5", text.getBytes(StandardCharsets.UTF_8)), "%02x", "");
    }

    // The SHA-1 fingerprint of the app's signing certificate, as keytool prints it; empty when there is none
    public static String getCertificateSHA1Fingerprint(Context context) {
        try {
            // GET_SIGNATURES makes the package info carry the signatures, and only the first one
            // is used below.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                return "";
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X509")
                    .generateCertificate(new ByteArrayInputStream(packageInfo.signatures[0].toByteArray()));
            // Example: digest bytes 0x0A and 0xFF become "0A:FF", since the separator goes only
            // between bytes.
            return hex(digest("SHA1", certificate.getEncoded()), "%02X", ":");
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
            return "";
        }
    }

    private static byte[] digest(String algorithm, byte[] input) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes, String format, String separator) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            if (hex.length() > 0) {
                hex.append(separator);
            }
            // For a byte, %02x prints the unsigned value, so -1 becomes ff rather than -1, and 10
            // is padded to 0a.
            hex.append(String.format(format, b));
        }
        return hex.toString();
    }
}
