/* libjnispeex: the natives of com.jieli.jlspeex.SpeexManager, on the codec of libjlspeex. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "jlspeex.h"

static jmethodID on_decode_stream_receive;

/* bytes queued by saveAudioSteam for the stream decoder */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static unsigned char *fifo;
static size_t fifo_len, fifo_cap;
/* decoders entered and stops asked: the n-th decoder runs until the n-th stop */
static int starts, stops;

JNIEXPORT jboolean JNICALL Java_com_jieli_jlspeex_SpeexManager_initNativeID(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    on_decode_stream_receive = (*env)->GetMethodID(env, cls, "onDecodeStreamReceive", "(I[B)V");
    return on_decode_stream_receive != NULL ? JNI_TRUE : JNI_FALSE;
}

typedef int (*file_codec)(const char *, const char *);

static jint run_file_codec(JNIEnv *env, jstring src, jstring dst, file_codec codec) {
    if (src == NULL || dst == NULL) return 0;
    const char *in = (*env)->GetStringUTFChars(env, src, NULL);
    const char *out = (*env)->GetStringUTFChars(env, dst, NULL);
    jint result = codec(in, out);
    (*env)->ReleaseStringUTFChars(env, src, in);
    (*env)->ReleaseStringUTFChars(env, dst, out);
    return result;
}

JNIEXPORT jint JNICALL Java_com_jieli_jlspeex_SpeexManager_encodeAudioFile(JNIEnv *env, jobject thiz, jstring src, jstring dst) {
    return run_file_codec(env, src, dst, jl_speex_encode_file);
}

JNIEXPORT jint JNICALL Java_com_jieli_jlspeex_SpeexManager_decodeAudioFile(JNIEnv *env, jobject thiz, jstring src, jstring dst) {
    return run_file_codec(env, src, dst, jl_speex_decode_file);
}

JNIEXPORT void JNICALL Java_com_jieli_jlspeex_SpeexManager_saveAudioSteam(JNIEnv *env, jobject thiz, jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&lock);
    if (fifo_len + len > fifo_cap) {
        size_t cap = (fifo_len + len) * 2;
        unsigned char *grown = realloc(fifo, cap);
        if (grown == NULL) {
            pthread_mutex_unlock(&lock);
            return;
        }
        fifo = grown;
        fifo_cap = cap;
    }
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) fifo + fifo_len);
    fifo_len += len;
    pthread_cond_signal(&changed);
    pthread_mutex_unlock(&lock);
}

/* state 1: decode the queued bytes frame by frame, calling back onDecodeStreamReceive, until a
 * call with state 0 (from another thread) asks it to stop; what is queued by then is drained. */
JNIEXPORT void JNICALL Java_com_jieli_jlspeex_SpeexManager_decodeAudioStream(JNIEnv *env, jobject thiz, jint state) {
    pthread_mutex_lock(&lock);
    if (state == 0) {
        /* a stop ends the start before it, whose decoder may not have entered yet */
        while (starts <= stops) pthread_cond_wait(&changed, &lock);
        stops++;
        pthread_cond_broadcast(&changed);
        pthread_mutex_unlock(&lock);
        return;
    }
    int mine = starts++;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);

    void *decoder = jl_speex_decoder_new();
    if (decoder == NULL) return;
    unsigned char frame[JL_SPEEX_FRAME_BYTES];
    short pcm[JL_SPEEX_FRAME_SAMPLES];
    for (;;) {
        pthread_mutex_lock(&lock);
        while (fifo_len < JL_SPEEX_FRAME_BYTES && stops <= mine) {
            pthread_cond_wait(&changed, &lock);
        }
        if (fifo_len < JL_SPEEX_FRAME_BYTES) {
            /* stopped, and no whole frame is left */
            fifo_len = 0;
            pthread_mutex_unlock(&lock);
            break;
        }
        memcpy(frame, fifo, JL_SPEEX_FRAME_BYTES);
        fifo_len -= JL_SPEEX_FRAME_BYTES;
        memmove(fifo, fifo + JL_SPEEX_FRAME_BYTES, fifo_len);
        pthread_mutex_unlock(&lock);

        if (jl_speex_decode_frame(decoder, frame, pcm) != 0) continue;
        if (on_decode_stream_receive != NULL) {
            jsize n = sizeof(pcm);
            jbyteArray out = (*env)->NewByteArray(env, n);
            (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) pcm);
            (*env)->CallVoidMethod(env, thiz, on_decode_stream_receive, n, out);
            (*env)->DeleteLocalRef(env, out);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
            }
        }
    }
    jl_speex_decoder_free(decoder);
}
