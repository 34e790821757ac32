/*
 * Stand-in for librender, the app's native map engine and excursion logic, which is not rebuilt
 * here (shared/engine-stand-in.md is its contract). It draws nothing and runs no excursion logic:
 * it keeps the engine's state and answers from the excursion files it is given. For this stand-in
 * an excursion file (*.mge) is a plain tar archive whose member excursion.txt holds key=value
 * lines (version, name, announce, image, key, object=id|name|announce|desc|image|sound).
 * Every call prints one line, "render: <method> <arguments>", to stderr, and appends it to the
 * file that the environment variable RENDER_LOG names, when set.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_EXC 64
#define MAX_OBJ 256
#define MAX_IMG 16

typedef struct {
	int id;
	char *name, *announce, *desc, *image, *sound; /* image and sound: "<mge path>:<member>" or NULL */
} object_t;

typedef struct {
	int id, version, key;
	char *path, *name, *announce;
	char *images[MAX_IMG];
	int n_images;
	object_t objects[MAX_OBJ];
	int n_objects;
} excursion_t;

/* The draw, message, timer and download threads all call in: one lock guards everything. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char data_path[4096] = "";
static int language = 1, enc_key = 0, next_id = 1;
static excursion_t *exc[MAX_EXC];
static int n_exc = 0;
static int active_exc = -1; /* -1 none, 0 every loaded excursion (review), else an excursion id */
static int active_object = 0;
static jobject ogg_system, ogg_text, network_file, map_activity;

#define FN(ret, name, ...) JNIEXPORT ret JNICALL Java_ru_obrelix_myguide_renderJNI_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define LOCK pthread_mutex_lock(&lock)
#define UNLOCK pthread_mutex_unlock(&lock)

static void say(const char *fmt, ...) {
	char line[8192];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	fprintf(stderr, "render: %s\n", line);
	const char *log = getenv("RENDER_LOG");
	FILE *f = log ? fopen(log, "a") : NULL;
	if (f) {
		fprintf(f, "render: %s\n", line);
		fclose(f);
	}
}

/* The Java side passes strings as zero-terminated direct buffers (StringHelper). */
static const char *str(JNIEnv *env, jobject buf) {
	const char *s = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	return s ? s : "(null)";
}

static char *join(const char *path, const char *member) {
	size_t n = strlen(path) + strlen(member) + 2;
	char *s = malloc(n);
	snprintf(s, n, "%s:%s", path, member);
	return s;
}

/* Finds a regular member of the tar archive at path: its data offset and size. 0 when absent. */
static int tar_find(const char *path, const char *member, long *offset, long *size) {
	FILE *f = fopen(path, "rb");
	if (!f)
		return 0;
	unsigned char h[512];
	long pos = 0;
	int found = 0;
	while (fread(h, 1, 512, f) == 512 && h[0]) {
		char name[260], num[13];
		if (!memcmp(h + 257, "ustar", 6) && h[345]) /* POSIX ustar: name prefix */
			snprintf(name, sizeof name, "%.155s/%.100s", (char *) h + 345, (char *) h);
		else
			snprintf(name, sizeof name, "%.100s", (char *) h);
		memcpy(num, h + 124, 12);
		num[12] = 0;
		long len = strtol(num, NULL, 8);
		if ((h[156] == '0' || h[156] == 0) && strcmp(name, member) == 0) {
			*offset = pos + 512;
			*size = len;
			found = 1;
			break;
		}
		pos += 512 + (len + 511) / 512 * 512;
		if (fseek(f, pos, SEEK_SET))
			break;
	}
	fclose(f);
	return found;
}

static char *tar_read(const char *path, const char *member) {
	long offset, size;
	if (!tar_find(path, member, &offset, &size))
		return NULL;
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	char *buf = malloc(size + 1);
	fseek(f, offset, SEEK_SET);
	size = (long) fread(buf, 1, size, f);
	buf[size] = 0;
	fclose(f);
	return buf;
}

static char *member_or_null(const char *path, const char *member) {
	return member && *member ? join(path, member) : NULL;
}

static void free_excursion(excursion_t *e) {
	free(e->path);
	free(e->name);
	free(e->announce);
	for (int i = 0; i < e->n_images; i++)
		free(e->images[i]);
	for (int i = 0; i < e->n_objects; i++) {
		object_t *o = &e->objects[i];
		free(o->name);
		free(o->announce);
		free(o->desc);
		free(o->image);
		free(o->sound);
	}
	free(e);
}

/* Reads excursion.txt of the archive at path; NULL when the file or the member is missing. */
static excursion_t *parse(const char *path) {
	char *txt = tar_read(path, "excursion.txt");
	if (!txt)
		return NULL;
	excursion_t *e = calloc(1, sizeof *e);
	e->path = strdup(path);
	e->name = strdup("");
	e->announce = strdup("");
	char *save = NULL;
	for (char *line = strtok_r(txt, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
		char *value = strchr(line, '=');
		if (!value)
			continue;
		*value++ = 0;
		if (!strcmp(line, "version"))
			e->version = atoi(value);
		else if (!strcmp(line, "key"))
			e->key = atoi(value);
		else if (!strcmp(line, "name")) {
			free(e->name);
			e->name = strdup(value);
		} else if (!strcmp(line, "announce")) {
			free(e->announce);
			e->announce = strdup(value);
		} else if (!strcmp(line, "image") && e->n_images < MAX_IMG)
			e->images[e->n_images++] = join(path, value);
		else if (!strcmp(line, "object") && e->n_objects < MAX_OBJ) {
			char *f[6] = { "", "", "", "", "", "" };
			for (int i = 0; i < 6 && value; i++)
				f[i] = strsep(&value, "|");
			object_t *o = &e->objects[e->n_objects++];
			o->id = atoi(f[0]);
			o->name = strdup(f[1]);
			o->announce = strdup(f[2]);
			o->desc = strdup(f[3]);
			o->image = member_or_null(path, f[4]);
			o->sound = member_or_null(path, f[5]);
		}
	}
	free(txt);
	return e;
}

/* Loads one archive, replacing the one of the same path; a key other than the kept one is refused. */
static void load(const char *path) {
	excursion_t *e = parse(path);
	if (!e)
		return;
	if (e->key && e->key != enc_key) {
		free_excursion(e);
		return;
	}
	for (int i = 0; i < n_exc; i++)
		if (!strcmp(exc[i]->path, path)) {
			e->id = exc[i]->id;
			free_excursion(exc[i]);
			exc[i] = e;
			return;
		}
	if (n_exc == MAX_EXC) {
		free_excursion(e);
		return;
	}
	e->id = next_id++;
	exc[n_exc++] = e;
}

static int is_mge(const struct dirent *d) {
	size_t n = strlen(d->d_name);
	return n > 4 && !strcasecmp(d->d_name + n - 4, ".mge");
}

static void load_all(void) {
	for (int i = 0; i < n_exc; i++)
		free_excursion(exc[i]);
	n_exc = 0;
	next_id = 1;
	char dir[4200];
	snprintf(dir, sizeof dir, "%s/excursions", data_path);
	struct dirent **names;
	int n = scandir(dir, &names, is_mge, alphasort);
	for (int i = 0; i < n; i++) {
		char path[4500];
		snprintf(path, sizeof path, "%s/%s", dir, names[i]->d_name);
		load(path);
		free(names[i]);
	}
	if (n >= 0)
		free(names);
}

static void read_config(void) {
	char path[4200];
	snprintf(path, sizeof path, "%s/config.txt", data_path);
	FILE *f = fopen(path, "r");
	language = 1;
	if (f) {
		if (fscanf(f, "language=%d", &language) != 1)
			language = 1;
		fclose(f);
	}
}

static excursion_t *find_excursion(int id) {
	for (int i = 0; i < n_exc; i++)
		if (exc[i]->id == id)
			return exc[i];
	return NULL;
}

static int is_active(excursion_t *e) {
	return active_exc == 0 || e->id == active_exc;
}

static object_t *find_object(int id) {
	for (int i = 0; i < n_exc; i++)
		for (int j = 0; j < exc[i]->n_objects; j++)
			if (exc[i]->objects[j].id == id)
				return &exc[i]->objects[j];
	return NULL;
}

static jobjectArray strings(JNIEnv *env, char **values, int n) {
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, values[i]));
	return a;
}

static jintArray ints(JNIEnv *env, const jint *values, int n) {
	jintArray a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, values);
	return a;
}

static void keep(JNIEnv *env, jobject *ref, jobject obj) {
	if (*ref)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* Calls that only print their line. */
#define SAY_ONLY(name) FN(void, name) { LOCK; say(#name); UNLOCK; }
SAY_ONLY(deinitScreen)
SAY_ONLY(processMessages)
SAY_ONLY(updateObjects)
SAY_ONLY(onZoomStart)
SAY_ONLY(onZoomFinish)
SAY_ONLY(processExcursionLogic)
SAY_ONLY(setReviewMode)
SAY_ONLY(setDemoMode)
SAY_ONLY(pauseExcursionLogic)
SAY_ONLY(continueExcursionLogic)
SAY_ONLY(processNextTrackPosition)
SAY_ONLY(closeTrack)
SAY_ONLY(createTrack)
SAY_ONLY(generateExcursionDemoTrack)

FN(void, touchEvent, jint action, jint x, jint y) { LOCK; say("touchEvent %d %d %d", action, x, y); UNLOCK; }
FN(void, onZoom, jint w, jint h) { LOCK; say("onZoom %d %d", w, h); UNLOCK; }
FN(void, setGPSArrowSize, jint size) { LOCK; say("setGPSArrowSize %d", size); UNLOCK; }
FN(void, setCameraSupported, jboolean b) { LOCK; say("setCameraSupported %d", b); UNLOCK; }
FN(void, onOggPlayComplete, jint id) { LOCK; say("onOggPlayComplete %d", id); UNLOCK; }
FN(jint, loadDemoTrack) { LOCK; say("loadDemoTrack"); UNLOCK; return 0; }
FN(jint, draw, jobject bitmap) { LOCK; say("draw"); UNLOCK; return 0; }

FN(void, resizeScreen, jobject data, jint width, jint height, jint ppiW, jint ppiH) {
	LOCK;
	say("resizeScreen %s %d %d %d %d", str(env, data), width, height, ppiW, ppiH);
	UNLOCK;
}

FN(void, onDownloadComplete, jobject id, jobject file) {
	LOCK;
	say("onDownloadComplete %s %s", str(env, id), str(env, file));
	UNLOCK;
}

FN(void, onDownloadError, jobject id, jobject file) {
	LOCK;
	say("onDownloadError %s %s", str(env, id), str(env, file));
	UNLOCK;
}

FN(void, setPosition, jdouble lon, jdouble lat, jint hasSats, jfloat course, jint isInTunnel,
		jint gpsSpeed, jint gpsHeight, jint gpsTime, jint gpsYear, jint gpsYDay) {
	LOCK;
	say("setPosition %f %f %d %f %d %d %d %d %d %d", lon, lat, hasSats, course, isInTunnel, gpsSpeed,
			gpsHeight, gpsTime, gpsYear, gpsYDay);
	UNLOCK;
}

FN(void, setDataPath, jobject path) {
	LOCK;
	snprintf(data_path, sizeof data_path, "%s", str(env, path));
	say("setDataPath %s", data_path);
	read_config();
	UNLOCK;
}

FN(void, initEngine) {
	LOCK;
	say("initEngine");
	read_config();
	UNLOCK;
}

FN(void, saveConfig) {
	LOCK;
	say("saveConfig");
	char path[4200];
	snprintf(path, sizeof path, "%s/config.txt", data_path);
	FILE *f = fopen(path, "w");
	if (f) {
		fprintf(f, "language=%d\n", language);
		fclose(f);
	}
	UNLOCK;
}

FN(jint, getExcursionsLanguage) {
	LOCK;
	say("getExcursionsLanguage");
	jint n = language;
	UNLOCK;
	return n;
}

FN(void, setExcursionsLanguage, jint lang) {
	LOCK;
	say("setExcursionsLanguage %d", lang);
	language = lang;
	UNLOCK;
}

FN(void, setExcEncKey, jint key) {
	LOCK;
	say("setExcEncKey %d", key);
	enc_key = key;
	UNLOCK;
}

FN(void, loadExcursions) { LOCK; say("loadExcursions"); load_all(); UNLOCK; }
FN(void, reloadExcursions) { LOCK; say("reloadExcursions"); load_all(); UNLOCK; }

FN(void, loadMGE, jobject path) {
	LOCK;
	say("loadMGE %s", str(env, path));
	load(str(env, path));
	UNLOCK;
}

FN(jint, getContentVersion, jobject path) {
	LOCK;
	say("getContentVersion %s", str(env, path));
	excursion_t *e = parse(str(env, path));
	jint version = e ? e->version : 0;
	if (e)
		free_excursion(e);
	UNLOCK;
	return version;
}

FN(jobjectArray, getExcursionsList) {
	LOCK;
	say("getExcursionsList");
	char *names[MAX_EXC];
	for (int i = 0; i < n_exc; i++)
		names[i] = exc[i]->name;
	jobjectArray a = strings(env, names, n_exc);
	UNLOCK;
	return a;
}

FN(jintArray, getExcursionsIdList) {
	LOCK;
	say("getExcursionsIdList");
	jint ids[MAX_EXC];
	for (int i = 0; i < n_exc; i++)
		ids[i] = exc[i]->id;
	jintArray a = ints(env, ids, n_exc);
	UNLOCK;
	return a;
}

FN(jstring, getExcursionAnnounce, jint id) {
	LOCK;
	say("getExcursionAnnounce %d", id);
	excursion_t *e = find_excursion(id);
	jstring s = (*env)->NewStringUTF(env, e ? e->announce : "");
	UNLOCK;
	return s;
}

FN(jobjectArray, getExcursionImages, jint id) {
	LOCK;
	say("getExcursionImages %d", id);
	excursion_t *e = find_excursion(id);
	jobjectArray a = e ? strings(env, e->images, e->n_images) : strings(env, NULL, 0);
	UNLOCK;
	return a;
}

FN(jintArray, getFilePositionInContainer, jobject name) {
	LOCK;
	const char *s = str(env, name);
	say("getFilePositionInContainer %s", s);
	jint pos[2] = { 0, 0 };
	const char *colon = strrchr(s, ':');
	if (colon) {
		char *path = strndup(s, colon - s);
		long offset, size;
		if (tar_find(path, colon + 1, &offset, &size)) {
			pos[0] = (jint) offset;
			pos[1] = (jint) size;
		}
		free(path);
	}
	jintArray a = ints(env, pos, 2);
	UNLOCK;
	return a;
}

FN(void, setActiveExcursion, jint id) {
	LOCK;
	say("setActiveExcursion %d", id);
	active_exc = id;
	active_object = 0;
	UNLOCK;
}

FN(void, setActiveExcursionReview) {
	LOCK;
	say("setActiveExcursionReview");
	active_exc = 0;
	active_object = 0;
	UNLOCK;
}

FN(jintArray, getObjectsList) {
	LOCK;
	say("getObjectsList");
	jint ids[MAX_EXC * MAX_OBJ];
	int n = 0;
	for (int i = 0; i < n_exc; i++)
		if (is_active(exc[i]))
			for (int j = 0; j < exc[i]->n_objects; j++)
				ids[n++] = exc[i]->objects[j].id;
	jintArray a = ints(env, ids, n);
	UNLOCK;
	return a;
}

FN(void, routeToObject, jint id) {
	LOCK;
	say("routeToObject %d", id);
	active_object = id;
	UNLOCK;
}

FN(jint, getActiveObjectId) {
	LOCK;
	say("getActiveObjectId");
	jint id = active_object;
	for (int i = 0; !id && i < n_exc; i++)
		if (is_active(exc[i]) && exc[i]->n_objects > 0)
			id = exc[i]->objects[0].id;
	UNLOCK;
	return id;
}

/* One object field, as a Java string. */
#define OBJECT_TEXT(name, field) FN(jstring, name, jint id) { \
	LOCK; \
	say(#name " %d", id); \
	object_t *o = find_object(id); \
	jstring s = (*env)->NewStringUTF(env, o ? o->field : ""); \
	UNLOCK; \
	return s; \
}
OBJECT_TEXT(getObjectName, name)
OBJECT_TEXT(getObjectAnnounce, announce)
OBJECT_TEXT(getObjectDesc, desc)

/* One object member path, as an array of none or one. */
#define OBJECT_FILES(name, field) FN(jobjectArray, name, jint id) { \
	LOCK; \
	say(#name " %d", id); \
	object_t *o = find_object(id); \
	char *files[1] = { o ? o->field : NULL }; \
	jobjectArray a = strings(env, files, files[0] ? 1 : 0); \
	UNLOCK; \
	return a; \
}
OBJECT_FILES(getObjectImages, image)
OBJECT_FILES(getObjectDescSnd, sound)

FN(void, setOggQueue, jobject queue, jobject queueAudio) {
	LOCK;
	say("setOggQueue");
	keep(env, &ogg_system, queue);
	keep(env, &ogg_text, queueAudio);
	UNLOCK;
}

FN(void, setNetworkFile, jobject file) {
	LOCK;
	say("setNetworkFile");
	keep(env, &network_file, file);
	UNLOCK;
}

FN(void, setMapViewActivity, jobject activity) {
	LOCK;
	say("setMapViewActivity");
	keep(env, &map_activity, activity);
	UNLOCK;
}
