/*
 * Checks PurchaseSnapshotSignature.verify with a fresh P-256 key from the JDK rather than the
 * keystore. An intact snapshot that starts with the prefix line verifies. A changed byte, a
 * missing prefix, a prefix with no body, 4097 bytes of data, or any null argument each give false.
 * Apart from the changed byte and the null signature, each such signature is made over the same
 * data, so only the content rule can reject it.
 */
package com.dorvilor.airport.purchases;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.junit.Test;

public class PurchaseSnapshotSignatureTest {
    static final String PREFIX = "NSA-PURCHASE-SNAPSHOT-V1\n";

    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        // SHA256withECDSA is the scheme verify must accept.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    @Test
    public void onlyAnIntactPrefixedSnapshotVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        byte[] snapshot = (PREFIX + "{\"coins\":120}").getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign(pair.getPrivate(), snapshot);
        assertTrue(PurchaseSnapshotSignature.verify(pair.getPublic(), snapshot, signature));

        byte[] changed = snapshot.clone();
        // The '0' of "120" becomes '1', so the data no longer matches the signature.
        changed[changed.length - 2]++;
        assertFalse(PurchaseSnapshotSignature.verify(pair.getPublic(), changed, signature));

        byte[] unprefixed = "{\"coins\":120}".getBytes(StandardCharsets.UTF_8);
        assertFalse(PurchaseSnapshotSignature.verify(pair.getPublic(), unprefixed, sign(pair.getPrivate(), unprefixed)));
        byte[] prefixOnly = PREFIX.getBytes(StandardCharsets.UTF_8);
        assertFalse(PurchaseSnapshotSignature.verify(pair.getPublic(), prefixOnly, sign(pair.getPrivate(), prefixOnly)));
        // copyOf pads with zero bytes up to 4097, one past a 4096 size, and the data is correctly
        // signed, so only its length can reject it.
        byte[] large = Arrays.copyOf(snapshot, 4097);
        assertFalse(PurchaseSnapshotSignature.verify(pair.getPublic(), large, sign(pair.getPrivate(), large)));

        // Each null argument gives false instead of throwing.
        assertFalse(PurchaseSnapshotSignature.verify(null, snapshot, signature));
        assertFalse(PurchaseSnapshotSignature.verify(pair.getPublic(), null, signature));
        assertFalse(PurchaseSnapshotSignature.verify(pair.getPublic(), snapshot, null));
    }
}
