/*
 * Stand-in (stubs/) for the chain platform's contract VM: its native layer. Each native method of
 * cn.dralatia.core.HyperMap, HyperTable and Logger forwards to a static method of
 * cn.dralatia.core.Natives, which does the work. A Java exception thrown there stays pending and
 * is raised when the native method returns.
 */
#include <jni.h>

#define STR "Ljava/lang/String;"
#define BYTES "[B"

/* Looks up Natives.name(sig); NULL with an exception pending when it is missing. */
static jmethodID natives(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "cn/dralatia/core/Natives");
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT jstring JNICALL Java_cn_dralatia_core_HyperMap_getLedgerKey(
        JNIEnv *env, jobject self, jobject key) {
    jclass cls;
    jmethodID m = natives(env, &cls, "getLedgerKey", "(Lcn/dralatia/core/HyperMap;Ljava/lang/Object;)" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, self, key);
}

JNIEXPORT void JNICALL Java_cn_dralatia_core_HyperTable_check(
        JNIEnv *env, jclass table, jint type, jobjectArray strings) {
    jclass cls;
    jmethodID m = natives(env, &cls, "check", "(I[" STR ")V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, type, strings);
    }
}

JNIEXPORT jstring JNICALL Java_cn_dralatia_core_HyperTable_get0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table, jstring row, jstring colFam, jstring col) {
    jclass cls;
    jmethodID m = natives(env, &cls, "get", "(" BYTES STR STR STR STR ")" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, addr, table, row, colFam, col);
}

JNIEXPORT void JNICALL Java_cn_dralatia_core_HyperTable_put0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table, jstring row, jstring colFam, jstring col,
        jstring value) {
    jclass cls;
    jmethodID m = natives(env, &cls, "put", "(" BYTES STR STR STR STR STR ")V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, addr, table, row, colFam, col, value);
    }
}

JNIEXPORT jboolean JNICALL Java_cn_dralatia_core_HyperTable_containsKeyPrefix0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table, jstring prefix) {
    jclass cls;
    jmethodID m = natives(env, &cls, "containsPrefix", "(" BYTES STR STR ")Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, m, addr, table, prefix);
}

JNIEXPORT void JNICALL Java_cn_dralatia_core_HyperTable_delete0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table, jstring row, jstring colFam, jstring col) {
    jclass cls;
    jmethodID m = natives(env, &cls, "delete", "(" BYTES STR STR STR STR ")V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, addr, table, row, colFam, col);
    }
}

JNIEXPORT void JNICALL Java_cn_dralatia_core_HyperTable_deleteRow0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table, jstring row) {
    jclass cls;
    jmethodID m = natives(env, &cls, "deleteRow", "(" BYTES STR STR ")V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, addr, table, row);
    }
}

JNIEXPORT jstring JNICALL Java_cn_dralatia_core_HyperTable_create0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table) {
    jclass cls;
    jmethodID m = natives(env, &cls, "rows", "(" BYTES STR ")" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, addr, table);
}

JNIEXPORT jstring JNICALL Java_cn_dralatia_core_HyperTable_next0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table, jstring iter, jint type) {
    jclass cls;
    jmethodID m = natives(env, &cls, "next", "(" BYTES STR STR "I)" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, addr, table, iter, type);
}

JNIEXPORT jstring JNICALL Java_cn_dralatia_core_HyperTable_createColFams0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table, jstring row) {
    jclass cls;
    jmethodID m = natives(env, &cls, "colFams", "(" BYTES STR STR ")" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, addr, table, row);
}

JNIEXPORT jstring JNICALL Java_cn_dralatia_core_HyperTable_createCols0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table, jstring row, jstring colFam) {
    jclass cls;
    jmethodID m = natives(env, &cls, "cols", "(" BYTES STR STR STR ")" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, addr, table, row, colFam);
}

JNIEXPORT jstring JNICALL Java_cn_dralatia_core_HyperTable_seekRowItr0(
        JNIEnv *env, jobject self, jbyteArray addr, jstring table, jstring row) {
    jclass cls;
    jmethodID m = natives(env, &cls, "seekRows", "(" BYTES STR STR ")" STR);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, addr, table, row);
}

JNIEXPORT void JNICALL Java_cn_dralatia_core_Logger_write(
        JNIEnv *env, jobject self, jstring className, jstring message, jint level) {
    jclass cls;
    jmethodID m = natives(env, &cls, "log", "(" STR STR "I)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, className, message, level);
    }
}
