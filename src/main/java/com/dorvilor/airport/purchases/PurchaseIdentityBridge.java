/*
 * Gives each app installation a random identifier kept in no-backup storage and uses it to name an
 * EC P-256 signing key in the Android Keystore. Callers get that key's public half, signatures
 * over their data, signature checks and a small persisted state string. Files are written through
 * AtomicFile, and every public method is synchronized on the class. A deletion reset first records
 * the old key alias and a new identifier in a recovery file. finishReset then clears the state,
 * installs the new identifier, deletes the old key and only afterwards removes the record; alias
 * and readState run it first, so an interrupted reset is completed on the next call.
 */
package com.dorvilor.airport.purchases;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

public final class PurchaseIdentityBridge {
    /**
     * Keystore aliases are this prefix followed by the installation UUID.
     */
    private static final String PREFIX = "nsa.purchases.review.v1.";

    private PurchaseIdentityBridge() {}
    private static File file(Activity activity, String name) {
        // Files in getNoBackupFilesDir are excluded from automatic backup.
        return new File(activity.getNoBackupFilesDir(), name);
    }

private static String read(File file) throws Exception {
        // A missing file counts as empty only when no .bak copy exists either, because
        // AtomicFile.readFully can still recover content from a leftover backup.
        if (!file.exists()
                && !new File(file.getPath() + ".bak").exists()) return "";
        return new String(
                new AtomicFile(file).readFully(),
                StandardCharsets.UTF_8);
    }

private static void write(File file, String text) throws Exception {
        AtomicFile out = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = out.startWrite();
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            // finishWrite commits the new content; on any failure failWrite discards the partial
            // write so the previous content stays readable, and the exception is rethrown.
            out.finishWrite(stream);
        } catch (Exception e) {
            if (stream != null) out.failWrite(stream);
            throw e;
        }
    }

private static synchronized String alias(Activity activity) throws Exception {
        // Any pending deletion reset is completed, or makes this throw, before the id is read, so
        // the old identity is not handed out mid-reset.
        finishReset(activity);
        File file = file(activity, "nsa-purchase-installation-v1");
        String id = read(file);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            write(file, id);
        }
        // The id must be a lowercase version-4 UUID as UUID.randomUUID() produces; a file holding
        // anything else, such as an uppercase or truncated id, makes every key operation fail
        // instead of creating a new identity.
        if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) throw new IllegalStateException("Purchase installation is unavailable.");
        return PREFIX + id;
    }

    public static synchronized String publicKey(Activity activity) throws Exception {
        String name = alias(activity);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(name)) {
            // A missing key alongside non-empty saved state means the key behind that state is
            // gone, so this refuses rather than generating a fresh key that would not match it;
            // after a reset the state is empty and a new key may be created.
            if (!read(file(activity, "nsa-purchase-review-state-v1")).isEmpty()) throw new IllegalStateException("Purchase identity cannot be recovered.");
            KeyPairGenerator generator =
                KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    name, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(
                    new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build());
            generator.generateKeyPair();
        }
        // The key's standard encoding from getEncoded is returned as unpadded URL-safe Base64 on a
        // single line.
        return Base64.encodeToString(
            ks.getCertificate(name).getPublicKey().getEncoded(),
            Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static synchronized String sign(Activity activity, String data) throws Exception {
        String name = alias(activity);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        PrivateKey key = (PrivateKey)ks.getKey(name, null);
        if (key == null) throw new IllegalStateException("Purchase identity is unavailable.");
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        // Input is standard Base64, while the signature below uses the unpadded URL-safe form that
        // verifySnapshot decodes.
        signer.update(Base64.decode(data, Base64.DEFAULT));
        return Base64.encodeToString(
            signer.sign(),
            Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static synchronized String readState(Activity activity) throws Exception {
        finishReset(activity);
        return read(file(activity, "nsa-purchase-review-state-v1"));
    }

    public static synchronized String resetAfterDeletion(Activity activity) throws Exception {
        // Payment data is cleared before any identity change, so a failure there leaves the
        // current identity untouched.
        PurchasePaymentBridge.clearDataForDeletion(activity);
        String oldAlias = alias(activity);
        String device = UUID.randomUUID().toString();
        File reset = file(activity, "nsa-purchase-deletion-reset-v1");
        String recovery = oldAlias + "\n" + device;
        write(reset, recovery);
        // Reading the record back confirms it is stored before finishReset starts removing the
        // state, id and key it describes.
        if (!read(reset).equals(recovery)) throw new IllegalStateException("Purchase deletion recovery was not saved.");
        finishReset(activity);
        return "ok";
    }

private static boolean auxiliaryExists(File file) {
        // Any leftover .bak, .new or .tmp sibling counts as unfinished, so cleanup is not treated
        // as done.
        return new File(file.getPath() + ".bak").exists()
            || new File(file.getPath() + ".new").exists()
            || new File(file.getPath() + ".tmp").exists();
    }

private static void deleteAtomicForReset(File file) throws Exception {
        new AtomicFile(file).delete();
        File partial = new File(file.getPath() + ".tmp");
        if (partial.exists() && !partial.delete()) throw new IllegalStateException("Purchase deletion cleanup is pending.");
        // Throws when the file or any side file survives, stopping the reset here so the next call
        // retries it.
        if (file.exists() || auxiliaryExists(file)) throw new IllegalStateException("Purchase deletion cleanup is pending.");
    }

// Completes a pending reset recorded as "<old alias>\n<new installation id>".
private static void finishReset(Activity activity) throws Exception {
        File reset = file(activity, "nsa-purchase-deletion-reset-v1");
        String value = read(reset);
        if (value.isEmpty()) return;
        // Limit -1 keeps trailing empty parts, so a record ending in a newline yields three parts
        // and is rejected.
        String[] parts = value.split("\n", -1);
        if (parts.length != 2 || !parts[0].startsWith(PREFIX) || !parts[0].substring(PREFIX.length()).matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}") || !parts[1].matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) throw new IllegalStateException("Purchase deletion recovery is unavailable.");
        File state = file(activity, "nsa-purchase-review-state-v1");
        deleteAtomicForReset(state);
        // The state ends up as an existing, empty file with no side files; that emptiness lets
        // publicKey create a key under the new alias.
        write(state, "");
        if (!state.exists() || auxiliaryExists(state) || !read(state).isEmpty()) throw new IllegalStateException("Purchase state cleanup is pending.");
        File installation = file(activity, "nsa-purchase-installation-v1");
        // The installation id switches to the new UUID before the old key is deleted, so alias()
        // then yields PREFIX plus parts[1].
        write(installation, parts[1]);
        if (auxiliaryExists(installation)
                || !read(installation).equals(parts[1])) {
            throw new IllegalStateException("Purchase installation reset is pending.");
        }
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(parts[0])) ks.deleteEntry(parts[0]);
        // A surviving entry blocks completion, leaving the record for a later retry.
        if (ks.containsAlias(parts[0])) throw new IllegalStateException("Purchase identity cleanup is pending.");
        // The record is removed last, so a crash at any earlier step leaves it in place and the
        // whole sequence reruns; repeating each step gives the same result.
        deleteAtomicForReset(reset);
    }

    public static synchronized String verifySnapshot(
            Activity activity,
            String transcript,
            String signature) throws Exception {
        String name = alias(activity);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Without a key there is nothing to check against, so the answer is "false" rather than an
        // exception.
        if (!ks.containsAlias(name)) return "false";
        byte[] transcriptBytes = Base64.decode(transcript, Base64.DEFAULT);
        // The signature is decoded from the unpadded URL-safe form that sign() returns, while the
        // transcript is standard Base64.
        byte[] signatureBytes = Base64.decode(
            signature,
            Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        return PurchaseSnapshotSignature.verify(
        ks.getCertificate(name).getPublicKey(),
        transcriptBytes,
        signatureBytes) ? "true" : "false";
    }

    public static synchronized void writeState(Activity activity, String state) throws Exception {
        // The limit counts UTF-8 bytes, not characters: 4096 ASCII characters fit, but 2049
        // two-byte characters (4098 bytes) are rejected, as is null.
        if (state == null || state.getBytes(StandardCharsets.UTF_8).length > 4096) throw new IllegalArgumentException("State is too large.");
        write(file(activity, "nsa-purchase-review-state-v1"), state);
    }
}
