package com.htc.viveglass.sdk.crypto

/**
 * Public key as a raw uncompressed point, private key as PKCS#8 (see [ECDHUtil]).
 */
class ECKeyPair(val publicKeyBytes: ByteArray, val privateKeyBytes: ByteArray)
