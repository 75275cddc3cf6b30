/*
 * Checks a SHA256withECDSA signature over snapshot bytes that must begin with a fixed domain
 * prefix, and returns false instead of throwing on any failure.
 */
package com.dorvilor.airport.purchases;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

public final class PurchaseSnapshotSignature {
    private static final byte[] DOMAIN="NSA-PURCHASE-SNAPSHOT-V1\n".getBytes(StandardCharsets.UTF_8);
    private PurchaseSnapshotSignature() {}
    public static boolean verify(PublicKey publicKey, byte[] snapshot, byte[] signature) {
        // The snapshot must be strictly longer than the prefix so some payload follows it.
        if(publicKey==null||snapshot==null||signature==null||snapshot.length<=DOMAIN.length||snapshot.length>4096||signature.length<8||signature.length>128)return false;
        // The signed snapshot must start with the domain separator.
        for(int i=0;i<DOMAIN.length;i++)if(snapshot[i]!=DOMAIN[i])return false;
        // The signature covers the whole snapshot, prefix included.
        try{Signature verifier=Signature.getInstance("SHA256withECDSA");verifier.initVerify(publicKey);verifier.update(snapshot);return verifier.verify(signature);}catch(Exception ignored){return false;}
    }
}
