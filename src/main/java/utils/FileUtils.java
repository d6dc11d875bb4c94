/*
 * Inspects files on disk by their leading bytes to tell two Office container kinds and PDFs apart,
 * classifies PDFs further by opening them with iText's PdfReader, creates temporary files, and
 * converts whole files to and from Base64 text. Each check opens and closes its own stream. Errors
 * caught here are logged through the class logger and turned into false, null, an empty string or
 * a PluginConstant code.
 */
package utils;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;

import constant.PluginConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Compares the first four bytes, rendered by printHexBinary as uppercase hex, with three fixed
     * signatures; a missing file or a read error gives false. A file shorter than four bytes
     * leaves the remaining buffer bytes zero, and those zeros take part in the comparison.
     */
    public static boolean isFileOOXML(String pathFile) throws IOException {
        File sourceFile = new File(pathFile);
        if (!sourceFile.exists()) {
            return false;
        }
        try (InputStream is = new FileInputStream(sourceFile)) {
            byte[] buffer = new byte[4];
            is.read(buffer);
            String hex = DatatypeConverter.printHexBinary(buffer);
            if ("504B0304".equals(hex) || "504B0506".equals(hex) || "504B0708".equals(hex)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error("Exception" , e);
            return false;
        }
    }
    
    /**
     * Same approach as isFileOOXML with a single eight-byte signature.
     */
    public static boolean isFileOffice2003(String pathFile) throws IOException {
        File sourceFile = new File(pathFile);
        if (!sourceFile.exists()) {
            return false;
        }
        try (InputStream is = new FileInputStream(sourceFile)) {
            byte[] buffer = new byte[8];
            is.read(buffer);
            String hex = DatatypeConverter.printHexBinary(buffer);
            if ("D0CF11E0A1B11AE1".equals(hex)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error("Exception" , e);
            return false;
        }
    }

    /**
     * Codes in order: file absent, header mismatch (IS_NOT_FILE_PDF), wrong password, restricted
     * permissions, full permissions, or IS_ERROR_READ_PDF for any other failure.
     */
    public static int checkFilePDF(String pathFile) {
        File sourceFile = new File(pathFile);
        if (!sourceFile.exists()) {
            return PluginConstant.IS_NOT_EXIST_PDF;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(sourceFile);
            byte[] buffer = new byte[4];
            is.read(buffer);
            String hex = DatatypeConverter.printHexBinary(buffer);
            if ("25504446".equals(hex)) {
                PdfReader reader = null;
                try {
                    // PdfReader reopens the file by path while the header stream is still open;
                    // only files that passed the header check reach this point.
                    reader = new PdfReader(pathFile);
                    if (!reader.isOpenedWithFullPermissions()) {
                        return PluginConstant.IS_FILE_PROTECTED_PDF;
                    }
                    return PluginConstant.IS_FILE_FULL_PERMISSION_PDF;
                } catch (BadPasswordException e) {
                    logger.error("Exception" , e);
                    return PluginConstant.IS_FILE_PASSWORDED_PDF;
                } catch (Exception e) {
                    logger.error("Exception" , e);
                    return PluginConstant.IS_ERROR_READ_PDF;
                } finally {
                    // Runs after every return above, so the reader is released whatever permission
                    // code was chosen.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            logger.error("Exception" , e);
                        }
                    }
                }
            }
            return PluginConstant.IS_NOT_FILE_PDF;
        } catch (Exception e) {
            logger.error("Exception" , e);
            return PluginConstant.IS_ERROR_READ_PDF;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                logger.error("Exception" , e);
            }
        }
    }

    /**
     * With a null suffix createTempFile uses ".tmp" in the default temp directory and creates the
     * empty file on disk, so the caller owns deleting it; failure returns "".
     */
    public static String GenerateTempFile() {
        try {
            try {
                File tempFile = File.createTempFile("temp",null);
                String tempFilePath = tempFile.getPath();
                return tempFilePath;
            } catch (Exception ex) {
                logger.error("Error create temp file: " + ex.getMessage() , ex);
                return "";
            }
        } catch (Exception e) {
            logger.error("Error create temp file: " + e.getMessage() , e);
            throw e;
        }
    }
    
    /**
     * Reads the whole file into memory; encodeBase64(byte[]) emits one unbroken line of ASCII, so
     * decoding it as UTF-8 is exact. Any error returns null.
     */
    public static String encodeFileToBase64Binary(String fileName)
            throws IOException {
        try {
            File file = new File(fileName);
            byte[] encoded = Base64.encodeBase64(org.apache.commons.io.FileUtils.readFileToByteArray(file));
            return new String(encoded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("Encode File To Base64 Binary error: " + e.getMessage() , e);
            return null;
        }
    }
    
    /**
     * FileOutputStream creates the file or truncates an existing one; true means every decoded
     * byte was written, false means decoding or writing failed.
     */
    public static boolean decodeBase64BinaryToFile(String fileBase64,
            String filePath) throws IOException {
        try {
            byte[] decoded = Base64.decodeBase64(fileBase64);
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                fos.write(decoded);
            }catch (Exception e) {
                logger.error("Decode Base64 Binary To File error: " + e.getMessage(), e);
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("Decode Base64 Binary To File error: " + e.getMessage(), e);
            return false;
        }
    }
    
}
