/*
 * Stand-in for the maker's native library StarXpandCommandParser, which can't be had: a plain
 * replacement of its two JNI functions, built for this machine by the README's command with gcc.
 *
 * parseFromJni gives the command's bytes as they are (no command grammar).
 * replaceFromJni fills each "${name}" field of the template from the field data, which is plain
 * text with one "name=value" per line. A field the data lacks, or a line without '=', returns the
 * error ids for ErrorThrower instead: type 2 (StarIO10ArgumentException), code 3
 * (TemplateFieldNotFound) or 4 (TemplateFieldDataInvalid), message 12 (InvalidArgument).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define NO_ERROR -1
#define ARGUMENT_EXCEPTION 2
#define TEMPLATE_FIELD_NOT_FOUND 3
#define TEMPLATE_FIELD_DATA_INVALID 4
#define INVALID_ARGUMENT_MESSAGE 12

JNIEXPORT jbyteArray JNICALL
Java_com_starmicronics_stario10_starxpandcommand_StarXpandCommandParser_parseFromJni(
        JNIEnv *env, jobject self, jstring command, jstring emulation, jstring model) {
    jsize length = (*env)->GetStringUTFLength(env, command);
    const char *text = (*env)->GetStringUTFChars(env, command, NULL);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) text);
    (*env)->ReleaseStringUTFChars(env, command, text);
    return bytes;
}

static jobject replacement(JNIEnv *env, const char *command, int type, int code, int message) {
    jclass class = (*env)->FindClass(env, "com/starmicronics/stario10/starxpandcommand/ReplacementResult");
    jmethodID constructor = (*env)->GetMethodID(env, class, "<init>", "(Ljava/lang/String;III)V");
    return (*env)->NewObject(env, class, constructor, (*env)->NewStringUTF(env, command), type, code, message);
}

/* Every non-empty line of the field data holds a '='. */
static int readable(const char *data) {
    while (*data) {
        const char *end = strchr(data, '\n');
        size_t length = end ? (size_t) (end - data) : strlen(data);
        if (length > 0 && !memchr(data, '=', length)) return 0;
        data += length + (end ? 1 : 0);
    }
    return 1;
}

/* The value of the field called name (length nameLength) in the field data, or NULL. */
static const char *lookup(const char *data, const char *name, size_t nameLength, size_t *valueLength) {
    while (*data) {
        const char *end = strchr(data, '\n');
        size_t length = end ? (size_t) (end - data) : strlen(data);
        const char *equals = memchr(data, '=', length);
        if (equals && (size_t) (equals - data) == nameLength && strncmp(data, name, nameLength) == 0) {
            *valueLength = length - nameLength - 1;
            return equals + 1;
        }
        data += length + (end ? 1 : 0);
    }
    return NULL;
}

JNIEXPORT jobject JNICALL
Java_com_starmicronics_stario10_starxpandcommand_StarXpandCommandParser_replaceFromJni(
        JNIEnv *env, jobject self, jstring template, jstring fieldData) {
    const char *text = (*env)->GetStringUTFChars(env, template, NULL);
    const char *data = (*env)->GetStringUTFChars(env, fieldData, NULL);
    size_t size = strlen(text) + strlen(data) + 1, used = 0;
    char *command = malloc(size);
    int code = readable(data) ? NO_ERROR : TEMPLATE_FIELD_DATA_INVALID;
    const char *at = text;
    while (code == NO_ERROR && *at) {
        const char *close = strncmp(at, "${", 2) == 0 ? strchr(at, '}') : NULL;
        const char *value = at;
        size_t length = 1;
        if (close) {
            value = lookup(data, at + 2, (size_t) (close - at - 2), &length);
            if (!value) code = TEMPLATE_FIELD_NOT_FOUND;
            at = close + 1;
        } else {
            at++;
        }
        if (code == NO_ERROR) {
            if (used + length + 1 > size) command = realloc(command, size = (used + length + 1) * 2);
            memcpy(command + used, value, length);
            used += length;
        }
    }
    command[used] = '\0';
    jobject result = code == NO_ERROR
            ? replacement(env, command, NO_ERROR, 0, 0)
            : replacement(env, "", ARGUMENT_EXCEPTION, code, INVALID_ARGUMENT_MESSAGE);
    free(command);
    (*env)->ReleaseStringUTFChars(env, template, text);
    (*env)->ReleaseStringUTFChars(env, fieldData, data);
    return result;
}
