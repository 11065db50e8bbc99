package com.fendedex.dci;

import java.util.Base64;

/**
 * Standard Base64 without line breaks, for the Authorization header and the Content-md5
 * checksum.
 */
class BASE64Encoder {
    /**
     * Keeps the '=' padding, so a 16-byte MD5 always gives 24 characters.
     */
    public String encode(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }
}
