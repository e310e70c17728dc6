/*
 * Stand-in for it.sauronsoftware.base64, written anew from the project's callers
 * (the library itself cannot be had).
 */
package it.sauronsoftware.base64;

/**
 * Base64 decoding, handed on to java.util.Base64 (MIME flavour: line breaks are allowed).
 */
public final class Base64 {

    private Base64() {
    }

    /** The bytes the Base64 text stands for. */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
