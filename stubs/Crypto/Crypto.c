/* Stands in for libCrypto, the unit's hashing library behind Hashing/Native.java: one context per algorithm
 * (the code is HashType.ordinal()), whose state is saved and restored as the bytes Digest.StateSize counts.
 * MD5, SHA-1 and SHA-2 are OpenSSL's (their state is the OpenSSL context's leading bytes); SHA3-256 is a
 * Keccak-f[1600] sponge here, its state the 200 sponge bytes and the 4-byte position in the block. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#define OPENSSL_SUPPRESS_DEPRECATED
#include <openssl/md5.h>
#include <openssl/sha.h>

enum { htMD5, htSHA1, htSHA224, htSHA256, htSHA384, htSHA512, htSHA3_256 };

#define SHA3_RATE 136

typedef struct
{
    uint64_t s[25];
    uint32_t pos;
} SHA3_CTX;

typedef struct
{
    int type;
    union
    {
        MD5_CTX md5;
        SHA_CTX sha1;
        SHA256_CTX sha256;
        SHA512_CTX sha512;
        SHA3_CTX sha3;
    } u;
} Context;

static uint64_t Rotl(uint64_t x, int n)
{
    return (x << n) | (x >> (64 - n));
}

static void KeccakF(uint64_t *s)
{
    static const uint64_t rc[24] = {
        0x0000000000000001, 0x0000000000008082, 0x800000000000808a, 0x8000000080008000, 0x000000000000808b,
        0x0000000080000001, 0x8000000080008081, 0x8000000000008009, 0x000000000000008a, 0x0000000000000088,
        0x0000000080008009, 0x000000008000000a, 0x000000008000808b, 0x800000000000008b, 0x8000000000008089,
        0x8000000000008003, 0x8000000000008002, 0x8000000000000080, 0x000000000000800a, 0x800000008000000a,
        0x8000000080008081, 0x8000000000008080, 0x0000000080000001, 0x8000000080008008};
    static const int rot[24] = {1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14, 27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44};
    static const int pi[24] = {10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15, 23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1};
    uint64_t b[5], t;
    for (int r = 0; r < 24; r++)
    {
        for (int i = 0; i < 5; i++)
            b[i] = s[i] ^ s[i + 5] ^ s[i + 10] ^ s[i + 15] ^ s[i + 20];
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 25; j += 5)
                s[j + i] ^= b[(i + 4) % 5] ^ Rotl(b[(i + 1) % 5], 1);
        t = s[1];
        for (int i = 0; i < 24; i++)
        {
            b[0] = s[pi[i]];
            s[pi[i]] = Rotl(t, rot[i]);
            t = b[0];
        }
        for (int j = 0; j < 25; j += 5)
        {
            for (int i = 0; i < 5; i++)
                b[i] = s[j + i];
            for (int i = 0; i < 5; i++)
                s[j + i] ^= ~b[(i + 1) % 5] & b[(i + 2) % 5];
        }
        s[0] ^= rc[r];
    }
}

static int SHA3_Init(SHA3_CTX *c)
{
    memset(c, 0, sizeof(*c));
    return 1;
}

static int SHA3_Update(SHA3_CTX *c, const void *data, size_t n)
{
    const uint8_t *p = data;
    while (n--)
    {
        ((uint8_t *)c->s)[c->pos++] ^= *p++;
        if (c->pos == SHA3_RATE)
        {
            KeccakF(c->s);
            c->pos = 0;
        }
    }
    return 1;
}

static int SHA3_Final(unsigned char *md, SHA3_CTX *c)
{
    ((uint8_t *)c->s)[c->pos] ^= 0x06;
    ((uint8_t *)c->s)[SHA3_RATE - 1] ^= 0x80;
    KeccakF(c->s);
    memcpy(md, c->s, 32);
    return 1;
}

typedef int (*InitFn)(void *);
typedef int (*UpdateFn)(void *, const void *, size_t);
typedef int (*FinalFn)(unsigned char *, void *);

static const struct
{
    InitFn init;
    UpdateFn update;
    FinalFn final;
    int size;
} Algorithms[] = {
    {(InitFn)MD5_Init, (UpdateFn)MD5_Update, (FinalFn)MD5_Final, MD5_DIGEST_LENGTH},
    {(InitFn)SHA1_Init, (UpdateFn)SHA1_Update, (FinalFn)SHA1_Final, SHA_DIGEST_LENGTH},
    {(InitFn)SHA224_Init, (UpdateFn)SHA224_Update, (FinalFn)SHA224_Final, SHA224_DIGEST_LENGTH},
    {(InitFn)SHA256_Init, (UpdateFn)SHA256_Update, (FinalFn)SHA256_Final, SHA256_DIGEST_LENGTH},
    {(InitFn)SHA384_Init, (UpdateFn)SHA384_Update, (FinalFn)SHA384_Final, SHA384_DIGEST_LENGTH},
    {(InitFn)SHA512_Init, (UpdateFn)SHA512_Update, (FinalFn)SHA512_Final, SHA512_DIGEST_LENGTH},
    {(InitFn)SHA3_Init, (UpdateFn)SHA3_Update, (FinalFn)SHA3_Final, 32},
};

static Context *Ctx(jlong pointer)
{
    return (Context *)(intptr_t)pointer;
}

static size_t StateLength(jint length)
{
    return (size_t)length < sizeof(((Context *)0)->u) ? (size_t)length : sizeof(((Context *)0)->u);
}

JNIEXPORT jlong JNICALL Java_Hashing_Native_Create(JNIEnv *env, jclass cls, jint hashType)
{
    Context *c = calloc(1, sizeof(Context));
    c->type = hashType;
    Algorithms[hashType].init(&c->u);
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL Java_Hashing_Native_Update(JNIEnv *env, jclass cls, jlong pointer, jobject buffer, jint offset, jint size)
{
    uint8_t *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (data == NULL)
    {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "not a direct buffer");
        return;
    }
    Algorithms[Ctx(pointer)->type].update(&Ctx(pointer)->u, data + offset, (size_t)size);
}

JNIEXPORT void JNICALL Java_Hashing_Native_Destroy(JNIEnv *env, jclass cls, jlong pointer)
{
    free(Ctx(pointer));
}

/* SHA-384/512's state ends before the context's block count and digest length: both follow from it */
JNIEXPORT void JNICALL Java_Hashing_Native_SetState(JNIEnv *env, jclass cls, jlong pointer, jint hashType, jbyteArray state, jint length)
{
    Context *c = Ctx(pointer);
    (*env)->GetByteArrayRegion(env, state, 0, StateLength(length), (jbyte *)&c->u);
    if (c->type == htSHA384 || c->type == htSHA512)
    {
        c->u.sha512.num = (c->u.sha512.Nl >> 3) % SHA512_CBLOCK;
        c->u.sha512.md_len = Algorithms[c->type].size;
    }
}

JNIEXPORT jbyteArray JNICALL Java_Hashing_Native_GetState(JNIEnv *env, jclass cls, jlong pointer, jint hashType, jint length)
{
    jbyteArray state = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, state, 0, StateLength(length), (jbyte *)&Ctx(pointer)->u);
    return state;
}

JNIEXPORT jbyteArray JNICALL Java_Hashing_Native_GetFinalResult(JNIEnv *env, jclass cls, jlong pointer)
{
    Context copy = *Ctx(pointer);
    unsigned char md[SHA512_DIGEST_LENGTH];
    int size = Algorithms[copy.type].size;
    Algorithms[copy.type].final(md, &copy.u);
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *)md);
    return result;
}
