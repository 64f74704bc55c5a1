/*
 * Checks RSA signatures against a public key embedded in the class, and offers RSA helpers to
 * encrypt, decrypt, generate and rebuild key pairs. Both entry points feed verifySignature.
 * verifyStream uses a file's bytes as the signed data and a whole stream as the signature, while
 * verifySignedFile splits one text file into its content and a "#signature:" line. Each catches
 * every exception, logs it through CrashLogger and returns false, so callers only ever see true or
 * false.
 */
package app.overlay;

import android.util.Base64;

import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SignatureVerifier {
    /**
     * The file supplies the signed bytes and the stream supplies the raw signature, which is read
     * to its end into memory in 4096-byte chunks; the stream is not closed here, so the caller
     * keeps ownership of it.
     */
    public static boolean verifyStream(File file, InputStream stream) {
        try (FileInputStream streamProgram = new FileInputStream(file)) {
            String filePath = file.getPath();

            byte[] programBytes = AppUtils.readFileBytes(file);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read(buffer)) != -1) {
                collected.write(buffer, 0, read);
            }
            byte[] zipBytes = null;
            // An empty stream leaves zipBytes null, so a missing signature yields false without
            // calling verifySignature.
            if (collected.size() > 0) {
                zipBytes = collected.toByteArray();
            }

            if (programBytes != null && zipBytes != null) {
                boolean verified = verifySignature(programBytes, zipBytes);
                return verified;
            } else {
                return false;
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "gq", "rsaVerifySignedTextContents", null);
            return false;
        }
    }

    /**
     * Every content line gets "\n" appended, so "a\nb\n#signature:XYZ" checks "a\nb\n" against the
     * Base64 decoding of "XYZ", and a last line with no newline still gets one.
     */
    public static boolean verifySignedFile(File downloadedFile) {
        try (FileInputStream streamProgram = new FileInputStream(downloadedFile)) {
            String signature = "";
            String filePath = downloadedFile.getPath();
            StringBuilder buffer = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(streamProgram))) {
                String line;
                do {
                    line = reader.readLine();
                    if (line != null) {
                        if (!line.startsWith("#signature:")) {
                            buffer.append(line);
                            buffer.append("\n");
                        } else {
                            // If several lines carry the prefix, the last one wins, and each such
                            // line is left out of the content wherever it sits.
                            signature = line.replaceAll("^#signature:", "");
                        }
                    }

                } while(line != null);
            }

            if (signature.isEmpty()) {
                String message = "Signature is empty for file " + downloadedFile;
                return false;
            } else {
                String content = buffer.toString();
                // getBytes and InputStreamReader both use the platform default charset, so the
                // verified bytes match the signer's only if the encodings agree.
                byte[] contentBytes = content.getBytes();
                byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
                boolean verified = verifySignature(contentBytes, signatureBytes);
                return verified;
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "gq", "rsaVerifySignedTextContents", null);
            return false;
        }
    }

    /**
     * Mode 2 is Cipher.DECRYPT_MODE, and flag 10 is Base64.URL_SAFE plus Base64.NO_WRAP, the same
     * form that encrypt writes.
     */
    public static String decrypt(String encodedDataBase64, KeyPair keyPair) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(2, keyPair.getPrivate());
        byte[] encryptedData = Base64.decode(encodedDataBase64, 10);
        byte[] decrypted = cipher.doFinal(encryptedData);
        return new String(decrypted);
    }

    public static String encrypt(String data, KeyPair keyPair) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("RSA");
        // Mode 1 is Cipher.ENCRYPT_MODE; a single doFinal call means the data must fit in one RSA
        // block for the key's size.
        cipher.init(1, keyPair.getPublic());
        byte[] encrypted = cipher.doFinal(data.getBytes());
        int fff = encrypted.length;
        String contents = Arrays.toString(encrypted);
        return Base64.encodeToString(encrypted, 10);
    }

    /**
     * Key size and parameters are the provider defaults for "RSA".
     */
    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        KeyPair keyPair = kpg.genKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();
        StringUtils.builderOf("key private: ").append(privateKey).append(" public: ").append(publicKey).toString();
        return keyPair;
    }

    /**
     * The public key must be X.509 encoded and the private key PKCS#8 encoded, as getEncoded
     * produces them; bytes in any other format make generatePublic or generatePrivate throw
     * InvalidKeySpecException.
     */
    public static KeyPair restoreKeyPair(byte[] publicKeyBytes, byte[] privateKeyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec pkPrecoded = new PKCS8EncodedKeySpec(privateKeyBytes);
        PrivateKey privateKey = keyFactory.generatePrivate(pkPrecoded);
        X509EncodedKeySpec pubPrecoded = new X509EncodedKeySpec(publicKeyBytes);
        RSAPublicKey puk = (RSAPublicKey)keyFactory.generatePublic(pubPrecoded);
        return new KeyPair(puk, privateKey);
    }

    /**
     * Verifies a SHA1withRSA signature over the whole contents with the embedded public key; a
     * mismatch returns false, while a malformed signature throws, which both callers turn into
     * false.
     */
    public static boolean verifySignature(byte[] plainTextContents, byte[] signatureBytes) throws Exception {
        byte[] PUBLIC_KEY2 = Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAsCn7mWPMvqrYySjnRD2czCUT1a0oDO1umJ+2g4YJUut07KfjiGlwkCL8BgvC13lPwW1VnGCLNTQn/3A00bJ3FgqewFJhng/KTUDkVPirjI6Ni5WNElqpbfdGXJODS+HQdvOkDiZL1GMNwrM6aDlNslKNr4pvQ+xlU3Pi55DzBopmf2Gdq9ms9hwi90VvPuvHQXkG6kAWSWQljBtllHRYqaoCmKKSdyGqjz+grVGu+rUzkNi2S4YB/VD82prkRjHZ+uAaKOy6aoPh2KHJuV5rfGy8lbhQirPNEoj+rruitvitAJtdBYcPTM4/YDG0DbwVru+c3YzXyf9VC3EquLOricUNEej+R9bUafBPdV60Dubhu5QD6sH3UhXnOmtAZaolCp33Sc/hzCZ5g/DHpy5obZrHsxrNAbJNuqcOmfUSkJq+8OyTI5muWyd3AMJsR85D/TBqjRxPepscs+PTRorJYAH2a8Fg0C5qOsJmIPi0O5CM/qhztFLR2mh7EIw/0gbrAgMBAAE=", 0);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(PUBLIC_KEY2);
        RSAPublicKey rsaPublicKey = (RSAPublicKey)keyFactory.generatePublic(keySpec);
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(rsaPublicKey);
        s.update(plainTextContents);
        return s.verify(signatureBytes);
    }
}
