/*
 * Stand-in for the native vad_sh library that com.miderio.android.libvad.VadStream loads: a
 * small energy-based voice activity detector behind the same JNI methods. Not part of the library.
 *
 * Audio is 16-bit little-endian mono PCM, read in frames of 10 ms (sample_rate / 100 samples);
 * a partial frame is carried over to the next call. A frame is voice when its mean absolute
 * amplitude is over VOICE_THRESHOLD. The status is VOICE_IDLE until the first voice frame,
 * VOICE_ACTIVE after it, and VOICE_END once nEndFrameDelay frames in a row without voice
 * follow voice.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VOICE_IDLE 0
#define VOICE_ACTIVE 1
#define VOICE_END 2
#define VOICE_THRESHOLD 500

#define FNV_OFFSET 1469598103934665603ULL
#define FNV_PRIME 1099511628211ULL

typedef struct {
    int frame_bytes;      /* bytes in one 10 ms frame */
    int end_delay;        /* frames without voice that end it */
    int status;
    int frames;           /* whole frames read so far */
    int first_frame;      /* first voice frame, -1 before any */
    int last_frame;       /* last voice frame, -1 before any */
    int silent_run;       /* frames without voice since the last voice frame */
    int filled;           /* bytes of the current frame read so far */
    uint64_t hash1;       /* over the samples read */
    uint64_t hash2;       /* over the frame decisions */
    unsigned char frame[]; /* the current frame */
} vad_state;

static jfieldID context_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "native_context", "J");
}

static vad_state *get_state(JNIEnv *env, jobject thiz) {
    vad_state *state = (vad_state *) (intptr_t) (*env)->GetLongField(env, thiz, context_field(env, thiz));
    if (state == NULL) {
        jclass ex = (*env)->FindClass(env, "java/lang/IllegalStateException");
        (*env)->ThrowNew(env, ex, "VadStream is released");
    }
    return state;
}

static uint64_t fnv(uint64_t hash, unsigned char byte) {
    return (hash ^ byte) * FNV_PRIME;
}

static void end_frame(vad_state *state) {
    int samples = state->frame_bytes / 2;
    long sum = 0;
    for (int i = 0; i < samples; i++) {
        int16_t sample = (int16_t) (state->frame[2 * i] | (state->frame[2 * i + 1] << 8));
        sum += sample < 0 ? -(long) sample : sample;
    }
    int voice = sum / samples > VOICE_THRESHOLD;
    state->hash2 = fnv(state->hash2, (unsigned char) voice);
    if (voice) {
        if (state->first_frame < 0) {
            state->first_frame = state->frames;
        }
        state->last_frame = state->frames;
        state->silent_run = 0;
        state->status = VOICE_ACTIVE;
    } else if (state->first_frame >= 0 && ++state->silent_run >= state->end_delay) {
        state->status = VOICE_END;
    }
    state->frames++;
    state->filled = 0;
}

JNIEXPORT void JNICALL Java_com_miderio_android_libvad_VadStream_native_1init(
        JNIEnv *env, jobject thiz, jint sample_rate, jint n_end_frame_delay) {
    int frame_bytes = sample_rate / 100 * 2;
    vad_state *state = calloc(1, sizeof(vad_state) + frame_bytes);
    state->frame_bytes = frame_bytes;
    state->end_delay = n_end_frame_delay;
    state->status = VOICE_IDLE;
    state->first_frame = -1;
    state->last_frame = -1;
    state->hash1 = FNV_OFFSET;
    state->hash2 = FNV_OFFSET;
    (*env)->SetLongField(env, thiz, context_field(env, thiz), (jlong) (intptr_t) state);
}

JNIEXPORT jint JNICALL Java_com_miderio_android_libvad_VadStream_native_1checkVoiceStatus(
        JNIEnv *env, jobject thiz, jbyteArray pcm, jint len_to_read) {
    vad_state *state = get_state(env, thiz);
    if (state == NULL) {
        return VOICE_IDLE;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    jsize length = (*env)->GetArrayLength(env, pcm);
    for (jint i = 0; i < len_to_read && i < length; i++) {
        unsigned char byte = (unsigned char) bytes[i];
        state->hash1 = fnv(state->hash1, byte);
        state->frame[state->filled++] = byte;
        if (state->filled == state->frame_bytes) {
            end_frame(state);
        }
    }
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
    return state->status;
}

JNIEXPORT jint JNICALL Java_com_miderio_android_libvad_VadStream_native_1getFirstVoiceFrame(
        JNIEnv *env, jobject thiz) {
    vad_state *state = get_state(env, thiz);
    return state == NULL ? -1 : state->first_frame;
}

JNIEXPORT jint JNICALL Java_com_miderio_android_libvad_VadStream_native_1getLastVoiceFrame(
        JNIEnv *env, jobject thiz) {
    vad_state *state = get_state(env, thiz);
    return state == NULL ? -1 : state->last_frame;
}

JNIEXPORT jint JNICALL Java_com_miderio_android_libvad_VadStream_native_1getFirstVoiceSample(
        JNIEnv *env, jobject thiz) {
    vad_state *state = get_state(env, thiz);
    if (state == NULL || state->first_frame < 0) {
        return -1;
    }
    return state->first_frame * (state->frame_bytes / 2);
}

JNIEXPORT jint JNICALL Java_com_miderio_android_libvad_VadStream_native_1getLastVoiceSample(
        JNIEnv *env, jobject thiz) {
    vad_state *state = get_state(env, thiz);
    if (state == NULL || state->last_frame < 0) {
        return -1;
    }
    return (state->last_frame + 1) * (state->frame_bytes / 2) - 1;
}

JNIEXPORT jlong JNICALL Java_com_miderio_android_libvad_VadStream_native_1getDebugHash1(
        JNIEnv *env, jobject thiz) {
    vad_state *state = get_state(env, thiz);
    return state == NULL ? 0 : (jlong) state->hash1;
}

JNIEXPORT jlong JNICALL Java_com_miderio_android_libvad_VadStream_native_1getDebugHash2(
        JNIEnv *env, jobject thiz) {
    vad_state *state = get_state(env, thiz);
    return state == NULL ? 0 : (jlong) state->hash2;
}

JNIEXPORT void JNICALL Java_com_miderio_android_libvad_VadStream_native_1debugFinish(
        JNIEnv *env, jobject thiz, jstring path) {
    vad_state *state = get_state(env, thiz);
    if (state == NULL) {
        return;
    }
    const char *file_name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(file_name, "w");
    if (file != NULL) {
        fprintf(file, "frames=%d first=%d last=%d hash1=%016llx hash2=%016llx\n", state->frames,
                state->first_frame, state->last_frame, (unsigned long long) state->hash1,
                (unsigned long long) state->hash2);
        fclose(file);
    }
    (*env)->ReleaseStringUTFChars(env, path, file_name);
}

JNIEXPORT void JNICALL Java_com_miderio_android_libvad_VadStream_native_1release(
        JNIEnv *env, jobject thiz) {
    jfieldID field = context_field(env, thiz);
    free((void *) (intptr_t) (*env)->GetLongField(env, thiz, field));
    (*env)->SetLongField(env, thiz, field, 0);
}
