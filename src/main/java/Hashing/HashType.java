/*
 * The hash algorithms: MD5, SHA-1, four SHA-2 sizes and SHA3-256.
 */
package Hashing;

public enum HashType
{
    htMD5,
    htSHA1,
    htSHA224,
    htSHA256,
    htSHA384,
    htSHA512,
    htSHA3_256,
    ;

}
