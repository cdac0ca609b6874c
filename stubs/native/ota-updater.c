/*
 * Stands in for the native firmware updaters that com.qualeno.ota.v1.LifxAndroidOTAv1 and
 * com.qualeno.ota.v2.LifxAndroidOTAv2 load (System.loadLibrary "lifx-ota-v1" and "lifx-ota-v2"),
 * which are not served. pom.xml builds this file twice with the machine's gcc: -DOTA_VERSION=1
 * gives target/native/liblifx-ota-v1.so, -DOTA_VERSION=2 liblifx-ota-v2.so.
 *
 * The real updater sends firmware images from the app's assets to the bulbs. This one talks to no
 * bulb and reads no asset: it stands in for the devices as well. For each device in the descriptor
 * it is given, it runs on a native thread, one step every STEP_MS, what the device goes through:
 *   DISCOVERING  each device is looked for: it needs its 6 target bytes, and for v1 its IPv4
 *                address; a device not found reports ERROR and takes no further part;
 *   UPLOADING    each found device takes a mesh image and a Wi-Fi image, PAYLOAD_SIZE bytes a
 *                step; the progress is the share of all the bytes sent so far;
 *   COMPLETE     the end of an upload-only run (finalizeUpdate false);
 *   FINALIZING, REBOOTING, UPDATED   a finalizing run: each device checks what it received,
 *                reboots, and then runs the update firmware.
 * No device found ends the run in ERROR. Each stage change calls the instance's
 * notifyStateChanged(), each chunk sent its notifyProgressChanged(); status() builds a
 * LifxAndroidOTAUpdater$Status(stage, progress, devices) with one LifxAndroidOTADeviceStatus per
 * device: the current and the update firmware of both chips (version, vendor, product, size,
 * CRC32 of the image, base address), the payload size, and per chip its stage (a Stage ordinal)
 * and the bytes it has received. stop() ends the run: status() then reads INACTIVE with the
 * progress kept.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>

#if OTA_VERSION == 1
#define JNI(name) Java_com_qualeno_ota_v1_LifxAndroidOTAv1_##name
#define DEVICE_CLASS "com/qualeno/ota/v1/LifxAndroidOTAv1$UpdateDevice"
/* The v1 updater serves vendor 1, products 1 and 2; its devices go from 1.5 to 1.9. */
#define PRODUCT 1
static const int FIRMWARE[2][2] = {{1, 5}, {1, 9}};
#else
#define JNI(name) Java_com_qualeno_ota_v2_LifxAndroidOTAv2_##name
#define DEVICE_CLASS "com/qualeno/ota/v2/LifxAndroidOTAv2$UpdateDevice"
/* As the bulb stand-in: vendor 1, product 7; its devices go from 2.0 to 2.1. */
#define PRODUCT 7
static const int FIRMWARE[2][2] = {{2, 0}, {2, 1}};
#endif
#define VENDOR 1

#define STEP_MS 50
#define PAYLOAD_SIZE 4096

/* The Java enum LifxAndroidOTAUpdater$Status$Stage, by ordinal. */
enum { INACTIVE, DISCOVERING, UPLOADING, COMPLETE, FINALIZING, REBOOTING, UPDATED, ERROR };
static const char *const STAGE_NAMES[] = {
    "INACTIVE", "DISCOVERING", "UPLOADING", "COMPLETE", "FINALIZING", "REBOOTING", "UPDATED", "ERROR"
};

enum { MESH, WIFI };
/* Image sizes (plus 1 KiB a minor version) and flash base addresses of the two chips. */
static const uint32_t IMAGE_SIZE[2] = {40960, 28672};
static const uint32_t BASE_ADDR[2] = {0x08004000u, 0x00020000u};

struct image {
    int major, minor;
    uint32_t size, crc;
};

struct side {
    struct image current, update;
    uint32_t received;  /* bytes of the update image received so far */
    int status;         /* the side's stage */
};

struct device {
    int found;
    struct side side[2];
};

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;  /* stop() and start() to the thread */
static pthread_cond_t done = PTHREAD_COND_INITIALIZER;  /* a thread to stop() and start() */
static __thread int on_updater;

/* The run of this library; every field is guarded by lock. */
static struct {
    int generation;   /* raised by stop() and start(): a thread of an older one ends */
    int threads;      /* threads not yet ended */
    int stage;
    uint32_t sent, total;
    int count;
    struct device *devices;
} run;

/* What a thread is started with. */
struct job {
    int generation, finalize;
    jobject instance;  /* global reference, deleted by the thread */
    jmethodID state_changed, progress_changed;
};

jint JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    (void) reserved;
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* The image of a firmware version: bytes from a generator seeded by side and version. */
static struct image image_of(int side, int major, int minor)
{
    struct image image = {major, minor, IMAGE_SIZE[side] + 1024u * (uint32_t) minor, 0};
    uint32_t x = 0x9e3779b9u ^ (uint32_t) (side << 16 | major << 8 | minor), crc = 0xffffffffu;
    for (uint32_t i = 0; i < image.size; i++) {
        x ^= x << 13;
        x ^= x >> 17;
        x ^= x << 5;
        crc ^= x & 0xff;
        for (int k = 0; k < 8; k++) {
            crc = (crc >> 1) ^ (0xedb88320u & -(crc & 1));
        }
    }
    image.crc = ~crc;
    return image;
}

static void init_device(struct device *device, int found)
{
    device->found = found;
    for (int s = MESH; s <= WIFI; s++) {
        device->side[s].current = image_of(s, FIRMWARE[0][0], FIRMWARE[0][1]);
        device->side[s].update = image_of(s, FIRMWARE[1][0], FIRMWARE[1][1]);
        device->side[s].received = 0;
        device->side[s].status = DISCOVERING;
    }
}

/* A device can be addressed with its 6 target bytes (its MAC). */
static int has_target(JNIEnv *env, jobject device, jfieldID id)
{
    jbyteArray bytes = (jbyteArray) (*env)->GetObjectField(env, device, id);
    int ok = bytes != NULL && (*env)->GetArrayLength(env, bytes) == 6;
    (*env)->DeleteLocalRef(env, bytes);
    return ok;
}

/*
 * Reads the descriptor's devices into a new array; returns the count, or -1 with an exception
 * pending. v1: sites[] -> devices[] {id, ip}; v2: devices[] {id}.
 */
static int read_descriptor(JNIEnv *env, jobject descriptor, struct device **out)
{
    *out = NULL;
    if (descriptor == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "no descriptor");
        return -1;
    }
    jclass device_class = (*env)->FindClass(env, DEVICE_CLASS);
    if (device_class == NULL) {
        return -1;
    }
    jfieldID id = (*env)->GetFieldID(env, device_class, "id", "[B");
    jclass descriptor_class = (*env)->GetObjectClass(env, descriptor);
#if OTA_VERSION == 1
    jfieldID ip = (*env)->GetFieldID(env, device_class, "ip", "J");
    jfieldID sites_field = (*env)->GetFieldID(env, descriptor_class, "sites", "[Lcom/qualeno/ota/v1/LifxAndroidOTAv1$UpdateSite;");
    jclass site_class = (*env)->FindClass(env, "com/qualeno/ota/v1/LifxAndroidOTAv1$UpdateSite");
    if (id == NULL || ip == NULL || sites_field == NULL || site_class == NULL) {
        return -1;
    }
    jfieldID devices_field = (*env)->GetFieldID(env, site_class, "devices", "[L" DEVICE_CLASS ";");
    jobjectArray sites = (jobjectArray) (*env)->GetObjectField(env, descriptor, sites_field);
    if (devices_field == NULL) {
        return -1;
    }
    int site_count = sites == NULL ? 0 : (*env)->GetArrayLength(env, sites);
    int count = 0;
    for (int i = 0; i < site_count; i++) {
        jobject site = (*env)->GetObjectArrayElement(env, sites, i);
        jobjectArray devices = site == NULL ? NULL : (jobjectArray) (*env)->GetObjectField(env, site, devices_field);
        count += devices == NULL ? 0 : (*env)->GetArrayLength(env, devices);
        (*env)->DeleteLocalRef(env, devices);
        (*env)->DeleteLocalRef(env, site);
    }
    *out = calloc(count ? count : 1, sizeof(struct device));
    int n = 0;
    for (int i = 0; i < site_count; i++) {
        jobject site = (*env)->GetObjectArrayElement(env, sites, i);
        jobjectArray devices = site == NULL ? NULL : (jobjectArray) (*env)->GetObjectField(env, site, devices_field);
        int device_count = devices == NULL ? 0 : (*env)->GetArrayLength(env, devices);
        for (int j = 0; j < device_count; j++) {
            jobject device = (*env)->GetObjectArrayElement(env, devices, j);
            /* The packed IPv4 address; 0 is none, and no device answers there. */
            int found = device != NULL && has_target(env, device, id)
                    && (*env)->GetLongField(env, device, ip) != 0;
            init_device(&(*out)[n++], found);
            (*env)->DeleteLocalRef(env, device);
        }
        (*env)->DeleteLocalRef(env, devices);
        (*env)->DeleteLocalRef(env, site);
    }
    return n;
#else
    jfieldID devices_field = (*env)->GetFieldID(env, descriptor_class, "devices", "[L" DEVICE_CLASS ";");
    if (id == NULL || devices_field == NULL) {
        return -1;
    }
    jobjectArray devices = (jobjectArray) (*env)->GetObjectField(env, descriptor, devices_field);
    int count = devices == NULL ? 0 : (*env)->GetArrayLength(env, devices);
    *out = calloc(count ? count : 1, sizeof(struct device));
    for (int i = 0; i < count; i++) {
        jobject device = (*env)->GetObjectArrayElement(env, devices, i);
        init_device(&(*out)[i], device != NULL && has_target(env, device, id));
        (*env)->DeleteLocalRef(env, device);
    }
    return count;
#endif
}

/*
 * Waits one step. Returns 1 with lock held if the run of this generation goes on, 0 (lock not
 * held) once it is stopped.
 */
static int step(int generation)
{
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_nsec += STEP_MS * 1000000L;
    until.tv_sec += until.tv_nsec / 1000000000L;
    until.tv_nsec %= 1000000000L;
    pthread_mutex_lock(&lock);
    while (run.generation == generation && pthread_cond_timedwait(&wake, &lock, &until) != ETIMEDOUT) {
    }
    if (run.generation != generation) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    return 1;
}

/* Calls back the instance (lock not held); a Java exception is printed and the run goes on. */
static void notify(JNIEnv *env, struct job *job, jmethodID method)
{
    (*env)->CallVoidMethod(env, job->instance, method);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* The next side that has not received all its update image, or NULL. Lock held. */
static struct side *next_side(void)
{
    for (int i = 0; i < run.count; i++) {
        for (int s = MESH; s <= WIFI; s++) {
            struct side *side = &run.devices[i].side[s];
            if (run.devices[i].found && side->received < side->update.size) {
                return side;
            }
        }
    }
    return NULL;
}

/* Moves the sides of device i (all devices if i < 0) that are at from to to. Lock held. */
static void move(int i, int from, int to)
{
    for (int d = i < 0 ? 0 : i; d < (i < 0 ? run.count : i + 1); d++) {
        for (int s = MESH; s <= WIFI; s++) {
            if (run.devices[d].side[s].status == from) {
                run.devices[d].side[s].status = to;
            }
        }
    }
}

static void *updater(void *arg)
{
    struct job job = *(struct job *) arg;
    free(arg);
    on_updater = 1;
    JNIEnv *env;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) {
        pthread_mutex_lock(&lock);
        run.stage = ERROR;
        run.threads--;
        pthread_cond_broadcast(&done);
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    notify(env, &job, job.state_changed);

    int found = 0;
    for (int i = 0;; i++) {
        if (!step(job.generation)) {
            goto out;
        }
        if (i == run.count) {
            break;
        }
        move(i, DISCOVERING, run.devices[i].found ? UPLOADING : ERROR);
        found += run.devices[i].found;
        pthread_mutex_unlock(&lock);
    }
    run.stage = found ? UPLOADING : ERROR;
    pthread_mutex_unlock(&lock);
    notify(env, &job, job.state_changed);
    if (!found) {
        goto out;
    }

    for (;;) {
        if (!step(job.generation)) {
            goto out;
        }
        struct side *side = next_side();
        if (side == NULL) {
            break;
        }
        uint32_t n = side->update.size - side->received;
        n = n < PAYLOAD_SIZE ? n : PAYLOAD_SIZE;
        side->received += n;
        run.sent += n;
        if (side->received == side->update.size) {
            side->status = COMPLETE;
        }
        pthread_mutex_unlock(&lock);
        notify(env, &job, job.progress_changed);
    }
    run.stage = job.finalize ? FINALIZING : COMPLETE;
    pthread_mutex_unlock(&lock);
    notify(env, &job, job.state_changed);
    if (!job.finalize) {
        goto out;
    }

    /* Each device checks it has the whole image; then they reboot together. */
    for (int i = 0;; i++) {
        if (!step(job.generation)) {
            goto out;
        }
        if (i == run.count) {
            break;
        }
        for (int s = MESH; s <= WIFI; s++) {
            struct side *side = &run.devices[i].side[s];
            if (side->status == COMPLETE) {
                side->status = side->received == side->update.size ? FINALIZING : ERROR;
            }
        }
        pthread_mutex_unlock(&lock);
    }
    move(-1, FINALIZING, REBOOTING);
    run.stage = REBOOTING;
    pthread_mutex_unlock(&lock);
    notify(env, &job, job.state_changed);

    for (int i = 0;; i++) {
        if (!step(job.generation)) {
            goto out;
        }
        if (i == run.count) {
            break;
        }
        for (int s = MESH; s <= WIFI; s++) {
            struct side *side = &run.devices[i].side[s];
            if (side->status == REBOOTING) {
                side->current = side->update;
                side->status = UPDATED;
            }
        }
        pthread_mutex_unlock(&lock);
    }
    run.stage = UPDATED;
    pthread_mutex_unlock(&lock);
    notify(env, &job, job.state_changed);

out:
    (*env)->DeleteGlobalRef(env, job.instance);
    (*vm)->DetachCurrentThread(vm);
    pthread_mutex_lock(&lock);
    run.threads--;
    pthread_cond_broadcast(&done);
    pthread_mutex_unlock(&lock);
    return NULL;
}

/*
 * Ends the run's thread, if any, and waits for it to end unless called on it (from a callback).
 * Returns with lock held.
 */
static void end_run(void)
{
    pthread_mutex_lock(&lock);
    run.generation++;
    pthread_cond_broadcast(&wake);
    while (!on_updater && run.threads > 0) {
        pthread_cond_wait(&done, &lock);
    }
}

JNIEXPORT void JNICALL JNI(start)(JNIEnv *env, jobject self, jobject instance, jobject assets,
                                  jobject descriptor, jboolean finalize_update)
{
    (void) self;
    (void) assets;
    end_run();
    pthread_mutex_unlock(&lock);

    struct device *devices;
    int count = read_descriptor(env, descriptor, &devices);
    jclass instance_class = (*env)->GetObjectClass(env, instance);
    struct job *job = malloc(sizeof(struct job));
    job->finalize = finalize_update;
    job->state_changed = (*env)->GetMethodID(env, instance_class, "notifyStateChanged", "()V");
    job->progress_changed = (*env)->GetMethodID(env, instance_class, "notifyProgressChanged", "()V");
    if (count < 0 || job->state_changed == NULL || job->progress_changed == NULL) {
        free(devices);
        free(job);
        return;
    }
    job->instance = (*env)->NewGlobalRef(env, instance);

    pthread_mutex_lock(&lock);
    free(run.devices);
    run.devices = devices;
    run.count = count;
    run.sent = 0;
    run.total = 0;
    for (int i = 0; i < count; i++) {
        if (devices[i].found) {
            run.total += devices[i].side[MESH].update.size + devices[i].side[WIFI].update.size;
        }
    }
    run.stage = DISCOVERING;
    job->generation = run.generation;
    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&thread, &attr, updater, job) == 0) {
        run.threads++;
    } else {
        (*env)->DeleteGlobalRef(env, job->instance);
        free(job);
        run.stage = ERROR;
    }
    pthread_attr_destroy(&attr);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(stop)(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    end_run();
    run.stage = INACTIVE;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL JNI(status)(JNIEnv *env, jobject self)
{
    (void) self;
    jclass stage_class = (*env)->FindClass(env, "com/qualeno/ota/LifxAndroidOTAUpdater$Status$Stage");
    jclass status_class = (*env)->FindClass(env, "com/qualeno/ota/LifxAndroidOTAUpdater$Status");
    jclass device_class = (*env)->FindClass(env, "com/qualeno/ota/LifxAndroidOTADeviceStatus");
    if (stage_class == NULL || status_class == NULL || device_class == NULL) {
        return NULL;
    }
    jmethodID status_init = (*env)->GetMethodID(env, status_class, "<init>",
            "(Lcom/qualeno/ota/LifxAndroidOTAUpdater$Status$Stage;F[Lcom/qualeno/ota/LifxAndroidOTADeviceStatus;)V");
    jmethodID device_init = (*env)->GetMethodID(env, device_class, "<init>", "(IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII)V");
    if (status_init == NULL || device_init == NULL) {
        return NULL;
    }

    pthread_mutex_lock(&lock);
    int stage = run.stage;
    float progress = run.total == 0 ? 0.0f : (float) run.sent / (float) run.total;
    int count = run.count;
    struct device *devices = calloc(count ? count : 1, sizeof(struct device));
    if (count) {
        memcpy(devices, run.devices, count * sizeof(struct device));
    }
    pthread_mutex_unlock(&lock);

    jobjectArray statuses = (*env)->NewObjectArray(env, count, device_class, NULL);
    for (int i = 0; statuses != NULL && i < count; i++) {
        struct side *m = &devices[i].side[MESH], *w = &devices[i].side[WIFI];
        jobject status = (*env)->NewObject(env, device_class, device_init,
                m->current.major, w->current.major, m->update.major, w->update.major,
                m->current.minor, w->current.minor, m->update.minor, w->update.minor,
                VENDOR, VENDOR, PRODUCT, PRODUCT,
                (jint) m->current.size, (jint) w->current.size, (jint) m->current.crc, (jint) w->current.crc,
                (jint) BASE_ADDR[MESH], (jint) BASE_ADDR[WIFI],
                VENDOR, VENDOR, PRODUCT, PRODUCT,
                (jint) m->update.size, (jint) w->update.size, (jint) m->update.crc, (jint) w->update.crc,
                (jint) BASE_ADDR[MESH], (jint) BASE_ADDR[WIFI],
                PAYLOAD_SIZE, m->status, (jint) m->received,
                PAYLOAD_SIZE, w->status, (jint) w->received);
        if (status == NULL) {
            free(devices);
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, statuses, i, status);
        (*env)->DeleteLocalRef(env, status);
    }
    free(devices);
    if (statuses == NULL) {
        return NULL;
    }

    jfieldID stage_field = (*env)->GetStaticFieldID(env, stage_class, STAGE_NAMES[stage],
            "Lcom/qualeno/ota/LifxAndroidOTAUpdater$Status$Stage;");
    if (stage_field == NULL) {
        return NULL;
    }
    jobject stage_value = (*env)->GetStaticObjectField(env, stage_class, stage_field);
    return (*env)->NewObject(env, status_class, status_init, stage_value, (jfloat) progress, statuses);
}
