/*
 * Stand-in for the maker's native Tactivo driver (libtactivo_driver.so), which can't be had; built for the tests.
 * It exports the 13 functions that TactivoDriver.NativeLibrary declares and reaches the reader only through LibUSB,
 * over JNI, as the real driver does. The reader's own protocol is the maker's, so this one speaks the simplest of
 * its own: a one-byte command on the control OUT endpoint ('T' sensor type, 'I' identity, 'S' / 'P' start / stop
 * the sensor, 'F' firmware, which follows in one more transfer), answered on the control IN endpoint. A frame on the
 * sensor IN endpoint is its width and height, each 16-bit little-endian, then width x height pixel bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FINGERPRINT_TYPE_NONE 0
#define LOGLEVEL_ERROR 0
#define MAX_FRAME (4 + 1024 * 1024)
#define TIMEOUT 1000

typedef struct {
    int open, sensorStarted;
    jbyte epCtrlIn, epCtrlOut, epSensorIn, epSensorOut, interfaceCtrl, interfaceSensor;
    unsigned char *frame;
} Tactivo;

typedef struct LogEntry {
    int64_t time;
    int line, level;
    char *msg;
    struct LogEntry *next;
} LogEntry;

static LogEntry *logFirst, *logLast;

static void addLog(int level, int line, const char *msg) {
    LogEntry *entry = calloc(1, sizeof(LogEntry));
    entry->time = time(NULL);
    entry->line = line;
    entry->level = level;
    entry->msg = strdup(msg);
    if (logLast) {
        logLast->next = entry;
    } else {
        logFirst = entry;
    }
    logLast = entry;
}

/* Logs a failure and gives false */
#define FAIL(msg) (addLog(LOGLEVEL_ERROR, __LINE__, msg), 0)

static JNIEnv *javaEnv(void) {
    JavaVM *vm;
    jsize count;
    JNIEnv *env = NULL;
    if (JNI_GetCreatedJavaVMs(&vm, 1, &count) == JNI_OK && count == 1) {
        (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    }
    return env;
}

/* True when the last Java call threw: the exception is cleared and logged */
static int threw(JNIEnv *env, int line) {
    if (!(*env)->ExceptionCheck(env)) {
        return 0;
    }
    (*env)->ExceptionClear(env);
    addLog(LOGLEVEL_ERROR, line, "Java exception in LibUSB");
    return 1;
}

/* LibUSB, from the current thread's context class loader (the one that holds the app's Context) */
static jclass libUSB(JNIEnv *env) {
    jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
    jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
    jobject thread = (*env)->CallStaticObjectMethod(env, threadClass,
            (*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
    jobject loader = (*env)->CallObjectMethod(env, thread,
            (*env)->GetMethodID(env, threadClass, "getContextClassLoader", "()Ljava/lang/ClassLoader;"));
    jobject cls = (*env)->CallObjectMethod(env, loader,
            (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
            (*env)->NewStringUTF(env, "com.brametro.tactivo.LibUSB"));
    return threw(env, __LINE__) ? NULL : (jclass) cls;
}

/* LibUSB.bulkTransfer, or LibUSB.tryBulkTransfer when polling; the bytes transferred, negative on error */
static int transfer(JNIEnv *env, jbyte endpoint, void *data, int length, int poll) {
    jclass c = libUSB(env);
    jbyteArray array = c ? (*env)->NewByteArray(env, length) : NULL;
    jint n;
    if (!array) {
        return -1;
    }
    if (!(endpoint & 0x80)) {
        (*env)->SetByteArrayRegion(env, array, 0, length, data);
    }
    if (poll) {
        n = (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "tryBulkTransfer", "(B[B)I"),
                endpoint, array);
    } else {
        n = (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "bulkTransfer", "(B[BI)I"),
                endpoint, array, TIMEOUT);
    }
    if (threw(env, __LINE__)) {
        return -1;
    }
    if ((endpoint & 0x80) && n > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, n, data);
    }
    return n;
}

static int command(JNIEnv *env, Tactivo *h, char cmd) {
    return transfer(env, h->epCtrlOut, &cmd, 1, 0) == 1 || FAIL("Could not send command");
}

static int isOpen(Tactivo *h) {
    return (h && h->open) || FAIL("Device not open");
}

static int release(JNIEnv *env, jclass c, jbyte interfaceNr) {
    jint result = (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "releaseInterface", "(I)I"),
            (jint) interfaceNr);
    return !threw(env, __LINE__) && result == 0;
}

/* NUL-terminates a string of length bytes where the buffer has room; *bufferLen gets the length */
static void terminate(char *buffer, int *bufferLen, int length) {
    if (length < *bufferLen) {
        buffer[length] = 0;
    }
    *bufferLen = length;
}

Tactivo *TactivoCreate(void) {
    return calloc(1, sizeof(Tactivo));
}

int TactivoDestroy(Tactivo *h) {
    if (!h) {
        return FAIL("No driver instance");
    }
    free(h->frame);
    free(h);
    return 1;
}

int TactivoSearchForDevice(Tactivo *h, short VID, short PID) {
    JNIEnv *env = javaEnv();
    jclass c = h ? libUSB(env) : NULL;
    jobject r;
    jclass rc;
    if (!c) {
        return -1;
    }
    h->open = h->sensorStarted = 0;
    r = (*env)->CallStaticObjectMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "search", "(SS)Lcom/brametro/tactivo/LibUSB$SearchResults;"), VID, PID);
    if (threw(env, __LINE__) || !r) {
        return FAIL("Device search failed") - 1;
    }
    rc = (*env)->GetObjectClass(env, r);
#define BYTE_FIELD(name) (*env)->GetByteField(env, r, (*env)->GetFieldID(env, rc, name, "B"))
    h->epCtrlIn = BYTE_FIELD("EpCtrlIn");
    h->epCtrlOut = BYTE_FIELD("EpCtrlOut");
    h->epSensorIn = BYTE_FIELD("EpSensorIn");
    h->epSensorOut = BYTE_FIELD("EpSensorOut");
    h->interfaceCtrl = BYTE_FIELD("InterfaceCtrl");
    h->interfaceSensor = BYTE_FIELD("InterfaceSensor");
    int count = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, rc, "DeviceCount", "I"));
    h->open = count == 1;
    return count;
}

int TactivoCloseDevice(Tactivo *h) {
    JNIEnv *env = javaEnv();
    jclass c = isOpen(h) ? libUSB(env) : NULL;
    int ok;
    if (!c) {
        return 0;
    }
    ok = release(env, c, h->interfaceCtrl);
    if (h->interfaceSensor >= 0) {
        ok = release(env, c, h->interfaceSensor) && ok;
    }
    h->open = h->sensorStarted = 0;
    return ok || FAIL("Could not release the interfaces");
}

int TactivoIsDeviceOpen(Tactivo *h) {
    return h && h->open;
}

int TactivoGetSensorType(Tactivo *h, int *type) {
    JNIEnv *env = javaEnv();
    unsigned char answer;
    if (!isOpen(h)) {
        return 0;
    }
    if (h->interfaceSensor < 0) {
        *type = FINGERPRINT_TYPE_NONE;
        return 1;
    }
    if (!command(env, h, 'T') || transfer(env, h->epCtrlIn, &answer, 1, 0) != 1) {
        return FAIL("Could not read the sensor type");
    }
    *type = answer;
    return 1;
}

static int sensorCommand(Tactivo *h, char cmd) {
    if (!isOpen(h)) {
        return 0;
    }
    if (h->interfaceSensor < 0) {
        return FAIL("No sensor interface");
    }
    if (!command(javaEnv(), h, cmd)) {
        return 0;
    }
    h->sensorStarted = cmd == 'S';
    return 1;
}

int TactivoStartSensor(Tactivo *h) {
    return sensorCommand(h, 'S');
}

int TactivoStopSensor(Tactivo *h) {
    return sensorCommand(h, 'P');
}

int TactivoCheckForImage(Tactivo *h, unsigned char **img, int *widthPtr, int *heightPtr) {
    int n, width, height;
    *img = NULL;
    *widthPtr = *heightPtr = 0;
    if (!isOpen(h)) {
        return 0;
    }
    if (!h->sensorStarted) {
        return FAIL("Sensor not started");
    }
    if (!h->frame) {
        h->frame = malloc(MAX_FRAME);
    }
    n = transfer(javaEnv(), h->epSensorIn, h->frame, MAX_FRAME, 1);
    if (n <= 0) {
        return 1;
    }
    width = n < 4 ? 0 : h->frame[0] | h->frame[1] << 8;
    height = n < 4 ? 0 : h->frame[2] | h->frame[3] << 8;
    if (n != 4 + width * height) {
        return FAIL("Invalid image frame");
    }
    *img = h->frame + 4;
    *widthPtr = width;
    *heightPtr = height;
    return 1;
}

int TactivoGetIdentity(Tactivo *h, char *buffer, int *bufferLen) {
    JNIEnv *env = javaEnv();
    int n;
    if (!isOpen(h) || !command(env, h, 'I')) {
        return 0;
    }
    if ((n = transfer(env, h->epCtrlIn, buffer, *bufferLen, 0)) < 0) {
        return FAIL("Could not read the identity");
    }
    terminate(buffer, bufferLen, n);
    return 1;
}

int TactivoGetSerialNumber(Tactivo *h, char *buffer, int *bufferLen) {
    JNIEnv *env = javaEnv();
    jclass c = isOpen(h) ? libUSB(env) : NULL;
    jstring serial;
    const char *chars;
    int n;
    if (!c) {
        return 0;
    }
    serial = (*env)->CallStaticObjectMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "getSerialNumber", "()Ljava/lang/String;"));
    if (threw(env, __LINE__) || !serial) {
        return FAIL("No serial number");
    }
    chars = (*env)->GetStringUTFChars(env, serial, NULL);
    n = strlen(chars) < (size_t) *bufferLen ? (int) strlen(chars) : *bufferLen;
    memcpy(buffer, chars, n);
    (*env)->ReleaseStringUTFChars(env, serial, chars);
    terminate(buffer, bufferLen, n);
    return 1;
}

int TactivoWriteFirmware(Tactivo *h, unsigned char *buffer, int bufferLen) {
    JNIEnv *env = javaEnv();
    if (!isOpen(h) || !command(env, h, 'F')) {
        return 0;
    }
    return transfer(env, h->epCtrlOut, buffer, bufferLen, 0) == bufferLen || FAIL("Could not send the firmware");
}

int TactivoGetLogEntry(int64_t *time, int *line, int *logLevel, char *msg, int bufferLen) {
    JNIEnv *env = javaEnv();
    jclass c = libUSB(env);
    jobject e;
    LogEntry *entry;
    // First queue what LibUSB logged, oldest first
    while (c && (e = (*env)->CallStaticObjectMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "getLogEntry", "()Lcom/brametro/tactivo/LibUSB$LogEntry;"))) != NULL) {
        jclass ec = (*env)->GetObjectClass(env, e);
        jstring m = (*env)->GetObjectField(env, e, (*env)->GetFieldID(env, ec, "Msg", "Ljava/lang/String;"));
        const char *chars = m ? (*env)->GetStringUTFChars(env, m, NULL) : "";
        addLog((*env)->GetIntField(env, e, (*env)->GetFieldID(env, ec, "Level", "I")), __LINE__, chars);
        if (m) {
            (*env)->ReleaseStringUTFChars(env, m, chars);
            (*env)->DeleteLocalRef(env, m);
        }
        (*env)->DeleteLocalRef(env, ec);
        (*env)->DeleteLocalRef(env, e);
    }
    if (c) {
        threw(env, __LINE__);
    }
    if (!(entry = logFirst)) {
        return 0;
    }
    if (!(logFirst = entry->next)) {
        logLast = NULL;
    }
    *time = entry->time;
    *line = entry->line;
    *logLevel = entry->level;
    if (bufferLen > 0) {
        strncpy(msg, entry->msg, bufferLen - 1);
        msg[bufferLen - 1] = 0;
    }
    free(entry->msg);
    free(entry);
    return 1;
}
