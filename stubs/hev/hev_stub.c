/*
 * Stand-in for the hev-socks5-tunnel native library (libhev-socks5-tunnel.so, the tun-to-SOCKS worker
 * the app loads; not rebuilt here). Its JNI_OnLoad registers the two natives TProxyService calls, start
 * and stop. Start runs one native worker thread, named like the calling thread as the real worker is,
 * until stop; it moves no packets.
 * Test hook: when the Java system property `hevstub.worker.lifetime.ms` holds a number at start, that
 * worker ends by itself after so many milliseconds, as a worker that dies does (stop still cleans up).
 */
#define _GNU_SOURCE
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stop_signal = PTHREAD_COND_INITIALIZER;
static pthread_t worker;
static int running;
static int stop_requested;
static char worker_name[16];
static long lifetime_ms;

static void *worker_main(void *unused)
{
    (void) unused;
    struct timespec end;
    clock_gettime(CLOCK_REALTIME, &end);
    end.tv_sec += lifetime_ms / 1000 + (end.tv_nsec + lifetime_ms % 1000 * 1000000L) / 1000000000L;
    end.tv_nsec = (end.tv_nsec + lifetime_ms % 1000 * 1000000L) % 1000000000L;
    pthread_setname_np(pthread_self(), worker_name);
    pthread_mutex_lock(&lock);
    while (!stop_requested) {
        if (lifetime_ms <= 0)
            pthread_cond_wait(&stop_signal, &lock);
        else if (pthread_cond_timedwait(&stop_signal, &lock, &end) == ETIMEDOUT)
            break;
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

/* The test hook's property, 0 when unset. */
static long lifetime_property(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "hevstub.worker.lifetime.ms"));
    if (value == NULL)
        return 0;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    long ms = atol(text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return ms;
}

static void start_service(JNIEnv *env, jclass cls, jstring config_path, jint fd)
{
    (void) cls; (void) config_path; (void) fd;
    pthread_mutex_lock(&lock);
    if (running) {
        pthread_mutex_unlock(&lock);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "tunnel already running");
        return;
    }
    pthread_getname_np(pthread_self(), worker_name, sizeof(worker_name));
    lifetime_ms = lifetime_property(env);
    stop_requested = 0;
    if (pthread_create(&worker, NULL, worker_main, NULL) != 0) {
        pthread_mutex_unlock(&lock);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), "cannot start tunnel worker");
        return;
    }
    running = 1;
    pthread_mutex_unlock(&lock);
}

static void stop_service(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    if (!running) {
        pthread_mutex_unlock(&lock);
        return;
    }
    stop_requested = 1;
    pthread_cond_broadcast(&stop_signal);
    pthread_mutex_unlock(&lock);
    pthread_join(worker, NULL);
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) reserved;
    JNIEnv *env;
    static const JNINativeMethod methods[] = {
        { "TProxyStartService", "(Ljava/lang/String;I)V", (void *) start_service },
        { "TProxyStopService", "()V", (void *) stop_service },
    };
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass cls = (*env)->FindClass(env, "com/belvetec/ang/service/TProxyService");
    if (cls == NULL || (*env)->RegisterNatives(env, cls, methods, 2) != 0)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}
