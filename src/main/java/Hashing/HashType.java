package Hashing;

/**
 * Hash types; Digest passes the ordinal as the type code, so the order is fixed.
 */
public enum HashType {
    htMD5,
    htSHA1,
    htSHA224,
    htSHA256,
    htSHA384,
    htSHA512,
    htSHA3_256
}
