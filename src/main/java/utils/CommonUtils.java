/*
 * Static helpers used across the program: blank checks, SHA-256 hex, random session ids, JSON
 * rendering for logs, base64 conversion and thin delegations to FileUtils, WordUtils and
 * DateTimeUtils. One ObjectMapper is shared by all calls.
 */
package utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static boolean isNullOrEmpty(String value) {
        // A string of only whitespace counts as empty.
        return value == null || value.trim().isEmpty();
    }

    public static String hash256(String data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The text's UTF-8 bytes are hashed, giving 64 lower-case hex characters. A null argument
        // throws.
        return Hex.encodeHexString(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A random session id, in lower case: the session map is read with toLowerCase().
     */
    public static String randomString() {
        return UUID.randomUUID().toString().replace("-", "").toLowerCase();
    }

    /**
     * The object as JSON, for the logs.
     */
    public static String toString(Object object) {
        if (object == null) {
            return "NULL";
        }
        try {
            return objectMapper.writeValueAsString(object);
        } catch (Exception ex) {
            // Serialization can fail, e.g. on a bean with no properties, so the plain toString is
            // logged instead.
            return String.valueOf(object);
        }
    }

    public static byte[] decodeBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        // Only surrounding whitespace is trimmed. Inner line breaks or other non-alphabet
        // characters make the basic decoder throw IllegalArgumentException.
        return Base64.getDecoder().decode(base64.trim());
    }

    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes the base64 to a temporary file.
     *
     * @return the path of the file, or null
     */
    public static String decodeBase64BinaryToFile(String fileBase64) throws IOException {
        String filePath = FileUtils.GenerateTempFile();
        // Returns null, not an exception, when no temp path was generated or FileUtils reports
        // that the write failed.
        if (isNullOrEmpty(filePath) || !FileUtils.decodeBase64BinaryToFile(fileBase64, filePath)) {
            return null;
        }
        return filePath;
    }

    public static String encodeFileToBase64Binary(String fileName) throws IOException {
        return FileUtils.encodeFileToBase64Binary(fileName);
    }

    public static String decimalConverter(BigInteger value, int radix) {
        // For example, 255 in radix 16 gives "ff".
        return value == null ? null : value.toString(radix);
    }

    public static String convertDateTimeToString(Date date, String pattern) {
        return DateTimeUtils.convertDateTimeToString(date, pattern);
    }

    public static String wrap(String text, int width) {
        // Breaks at spaces with the system line separator. Words longer than the width are not
        // split.
        return WordUtils.wrap(text, width);
    }
}
