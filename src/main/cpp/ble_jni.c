/*
 * ble_jni: the codec of BluetoothTransferReader. Each input becomes one zlib stream; several
 * inputs give their streams one after another, in argument order.
 */
#include <jni.h>
#include <stdlib.h>
#include <zlib.h>

/* Appends the zlib stream of in to out at *used; 0 on success. */
static int append_stream(JNIEnv *env, jbyteArray in, Bytef *out, uLongf *used, uLong capacity)
{
    jsize length = (*env)->GetArrayLength(env, in);
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    uLongf size = capacity - *used;
    int result = compress2(out + *used, &size, (const Bytef *) bytes, (uLong) length, Z_BEST_COMPRESSION);
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    *used += size;
    return result;
}

static jbyteArray compress_all(JNIEnv *env, jbyteArray *inputs, int count)
{
    uLong capacity = 0;
    uLongf used = 0;
    Bytef *out;
    jbyteArray result = NULL;
    int i;

    for (i = 0; i < count; i++) {
        capacity += compressBound((uLong) (*env)->GetArrayLength(env, inputs[i]));
    }
    out = malloc(capacity ? capacity : 1);
    if (out == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "ble_jni");
        return NULL;
    }
    for (i = 0; i < count; i++) {
        if (append_stream(env, inputs[i], out, &used, capacity) != Z_OK) {
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "zlib compress failed");
            free(out);
            return NULL;
        }
    }
    result = (*env)->NewByteArray(env, (jsize) used);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (const jbyte *) out);
    }
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_prileren_BluetoothleTransfer_BluetoothTransferReader_compress(JNIEnv *env, jclass clazz, jbyteArray in)
{
    jbyteArray inputs[] = {in};
    return compress_all(env, inputs, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_prileren_BluetoothleTransfer_BluetoothTransferReader_compress2(JNIEnv *env, jclass clazz,
                                                                       jbyteArray in1, jbyteArray in2)
{
    jbyteArray inputs[] = {in1, in2};
    return compress_all(env, inputs, 2);
}

JNIEXPORT jbyteArray JNICALL
Java_com_prileren_BluetoothleTransfer_BluetoothTransferReader_compress3(JNIEnv *env, jclass clazz,
                                                                       jbyteArray in1, jbyteArray in2, jbyteArray in3)
{
    jbyteArray inputs[] = {in1, in2, in3};
    return compress_all(env, inputs, 3);
}
