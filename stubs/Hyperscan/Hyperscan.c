/* Stands in for libHyperscan, the unit's binding behind Common/Regex/HyperscanRegex.java: one stream-mode
 * database for all patterns (pattern i has id i and callback i), its scratch and one stream, over the Hyperscan
 * library of the system (Debian's libhyperscan-dev on amd64, libvectorscan-dev elsewhere). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <hs/hs.h>

typedef struct
{
    hs_database_t *database;
    hs_scratch_t *scratch;
    hs_stream_t *stream;
} Regex;

typedef struct
{
    JNIEnv *env;
    jobjectArray callbacks;
} Scan;

static jmethodID OnMatchId;
static jclass ExceptionClass;
static jmethodID ExceptionInit;

#define Rx(handle) ((Regex *)(intptr_t)(handle))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8);
    OnMatchId = (*env)->GetMethodID(env, (*env)->FindClass(env, "Common/Regex/HyperscanCallback"), "OnMatch", "(JJ)Z");
    ExceptionClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "Common/Regex/HyperscanException"));
    ExceptionInit = (*env)->GetMethodID(env, ExceptionClass, "<init>", "(IILjava/lang/String;)V");
    return JNI_VERSION_1_8;
}

static void Throw(JNIEnv *env, hs_error_t result, int expression, const char *message)
{
    jstring text = message == NULL ? NULL : (*env)->NewStringUTF(env, message);
    (*env)->Throw(env, (*env)->NewObject(env, ExceptionClass, ExceptionInit, (jint)result, (jint)expression, text));
}

static int OnMatch(unsigned int id, unsigned long long from, unsigned long long to, unsigned int flags, void *context)
{
    Scan *scan = context;
    JNIEnv *env = scan->env;
    jobject callback = (*env)->GetObjectArrayElement(env, scan->callbacks, id);
    jboolean stop = (*env)->CallBooleanMethod(env, callback, OnMatchId, (jlong)from, (jlong)to);
    (*env)->DeleteLocalRef(env, callback);
    return stop || (*env)->ExceptionCheck(env);
}

JNIEXPORT jlong JNICALL Java_Common_Regex_HyperscanRegex_Compile(JNIEnv *env, jclass cls, jobjectArray patterns, jintArray flags)
{
    jsize count = (*env)->GetArrayLength(env, patterns);
    jstring *strings = calloc(count + 1, sizeof(jstring));
    const char **expressions = calloc(count + 1, sizeof(char *));
    unsigned int *ids = calloc(count + 1, sizeof(unsigned int));
    jint *flagValues = (*env)->GetIntArrayElements(env, flags, NULL);
    unsigned int mode = HS_MODE_STREAM;
    for (jsize i = 0; i < count; i++)
    {
        strings[i] = (*env)->GetObjectArrayElement(env, patterns, i);
        expressions[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
        ids[i] = i;
        if (flagValues[i] & HS_FLAG_SOM_LEFTMOST)
            mode |= HS_MODE_SOM_HORIZON_LARGE;
    }

    Regex *regex = calloc(1, sizeof(Regex));
    hs_compile_error_t *error = NULL;
    hs_error_t result = hs_compile_multi(expressions, (const unsigned int *)flagValues, ids, count, mode, NULL,
                                         &regex->database, &error);
    if (result == HS_COMPILER_ERROR)
    {
        Throw(env, result, error->expression, error->message);
        hs_free_compile_error(error);
    }
    else if (result == HS_SUCCESS && (result = hs_alloc_scratch(regex->database, &regex->scratch)) == HS_SUCCESS)
        result = hs_open_stream(regex->database, 0, &regex->stream);
    if (result != HS_SUCCESS && result != HS_COMPILER_ERROR)
        Throw(env, result, -1, NULL);

    for (jsize i = 0; i < count; i++)
    {
        (*env)->ReleaseStringUTFChars(env, strings[i], expressions[i]);
        (*env)->DeleteLocalRef(env, strings[i]);
    }
    (*env)->ReleaseIntArrayElements(env, flags, flagValues, JNI_ABORT);
    free(strings);
    free(expressions);
    free(ids);
    if (result == HS_SUCCESS)
        return (jlong)(intptr_t)regex;
    hs_free_scratch(regex->scratch);
    hs_free_database(regex->database);
    free(regex);
    return 0;
}

/* A stream closed by the last block is opened again by the next feed. */
JNIEXPORT void JNICALL Java_Common_Regex_HyperscanRegex_Scan(JNIEnv *env, jclass cls, jlong handle, jobject buffer,
                                                             jint offset, jint length, jboolean last, jobjectArray callbacks)
{
    Regex *regex = Rx(handle);
    Scan scan = { env, callbacks };
    char *data = (*env)->GetDirectBufferAddress(env, buffer);
    hs_error_t result = HS_SUCCESS;
    if (data == NULL)
    {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "not a direct buffer");
        return;
    }
    if (regex->stream == NULL)
        result = hs_open_stream(regex->database, 0, &regex->stream);
    if (result == HS_SUCCESS)
        result = hs_scan_stream(regex->stream, data + offset, (unsigned int)length, 0, regex->scratch, OnMatch, &scan);
    if (last && regex->stream != NULL && !(*env)->ExceptionCheck(env))
    {
        hs_error_t closed = hs_close_stream(regex->stream, regex->scratch, OnMatch, &scan);
        regex->stream = NULL;
        if (result == HS_SUCCESS)
            result = closed;
    }
    if (result != HS_SUCCESS && result != HS_SCAN_TERMINATED && !(*env)->ExceptionCheck(env))
        Throw(env, result, -1, NULL);
}

JNIEXPORT void JNICALL Java_Common_Regex_HyperscanRegex_Reset(JNIEnv *env, jclass cls, jlong handle)
{
    Regex *regex = Rx(handle);
    hs_error_t result = regex->stream == NULL ? HS_SUCCESS : hs_reset_stream(regex->stream, 0, regex->scratch, NULL, NULL);
    if (result != HS_SUCCESS)
        Throw(env, result, -1, NULL);
}

JNIEXPORT void JNICALL Java_Common_Regex_HyperscanRegex_Free(JNIEnv *env, jclass cls, jlong handle)
{
    Regex *regex = Rx(handle);
    if (regex->stream != NULL)
        hs_close_stream(regex->stream, regex->scratch, NULL, NULL);
    hs_free_scratch(regex->scratch);
    hs_free_database(regex->database);
    free(regex);
}
