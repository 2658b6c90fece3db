/*
 * Native half of SearchFileTask: walks a folder and reports through the static
 * SearchFileTask.callback(type, path, size) every .apk file, every other file larger than
 * FILE_LARGE_SIZE, every empty folder and every folder whose md5 path is in the list
 * (a cache folder: reported with the bytes it holds and not walked further).
 * The md5 path of a folder is MD5Util.MD5Path of each segment below the root, joined by "+".
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#ifndef PATH_MAX
#define PATH_MAX 4096
#endif

/* SearchFileTask's FILE_TYPE_* values */
#define FILE_TYPE_CACHE 1
#define FILE_TYPE_APK 2
#define FILE_TYPE_LARAGE 3
#define FILE_TYPE_EMPTEY 4

#define MAX_TASKS 16
#define MD5_HEX 32

/* handle h is slot h - 1; stop is set by nativeStopSearch from another thread */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int used[MAX_TASKS];
static volatile int stops[MAX_TASKS];

struct search {
	JNIEnv *env;
	jclass cls;
	jmethodID callback;
	jclass md5cls;
	jmethodID md5path;
	jlong large;
	int slot;
	char **md5s; /* sorted */
	int count;
};

/* MD5Util.MD5Path of name, as the stored rules are made: 32 hex digits and a 0 to out */
static void md5_path(struct search *s, const char *name, char *out)
{
	JNIEnv *env = s->env;
	jstring jname = (*env)->NewStringUTF(env, name);
	jstring jmd5 = (jstring) (*env)->CallStaticObjectMethod(env, s->md5cls, s->md5path, jname);
	const char *c = (*env)->GetStringUTFChars(env, jmd5, NULL);

	strncpy(out, c, MD5_HEX + 1);
	(*env)->ReleaseStringUTFChars(env, jmd5, c);
	(*env)->DeleteLocalRef(env, jmd5);
	(*env)->DeleteLocalRef(env, jname);
}

/* ---- walk ---- */

static int stopped(struct search *s)
{
	return s->slot >= 0 && stops[s->slot];
}

static int is_dot(const char *name)
{
	return name[0] == '.' && (name[1] == 0 || (name[1] == '.' && name[2] == 0));
}

static int is_apk(const char *name)
{
	size_t n = strlen(name);

	return n >= 4 && strcasecmp(name + n - 4, ".apk") == 0;
}

static int cmp(const void *a, const void *b)
{
	return strcmp(*(char *const *) a, *(char *const *) b);
}

static void report(struct search *s, int type, const char *path, long long size)
{
	JNIEnv *env = s->env;
	jstring jpath = (*env)->NewStringUTF(env, path);

	if (jpath == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	/* the callback takes an int */
	if (size > INT32_MAX)
		size = INT32_MAX;
	(*env)->CallStaticVoidMethod(env, s->cls, s->callback, (jint) type, jpath, (jint) size);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, jpath);
}

/* Appends "/name" to path (length len); returns the new length or 0 if it does not fit. */
static size_t append(char *path, size_t len, const char *name)
{
	size_t n = strlen(name);

	if (len + 1 + n >= PATH_MAX)
		return 0;
	path[len] = '/';
	memcpy(path + len + 1, name, n + 1);
	return len + 1 + n;
}

/* Bytes of the regular files below path; symbolic links are not followed. */
static long long folder_size(struct search *s, char *path, size_t len)
{
	long long total = 0;
	struct dirent *e;
	struct stat st;
	size_t sub;
	DIR *d = opendir(path);

	if (d == NULL)
		return 0;
	while (!stopped(s) && (e = readdir(d)) != NULL) {
		if (is_dot(e->d_name) || (sub = append(path, len, e->d_name)) == 0)
			continue;
		if (lstat(path, &st) != 0)
			continue;
		if (S_ISDIR(st.st_mode))
			total += folder_size(s, path, sub);
		else if (S_ISREG(st.st_mode))
			total += st.st_size;
	}
	path[len] = 0;
	closedir(d);
	return total;
}

/*
 * Walks the folder path (length len). md5 holds the md5 path of this folder (mlen long, empty
 * for the root); it is only built when there is a list to match.
 */
static void walk(struct search *s, char *path, size_t len, char *md5, size_t mlen, int root)
{
	struct dirent *e;
	struct stat st;
	size_t sub, m;
	int entries = 0;
	DIR *d = opendir(path);

	if (d == NULL)
		return;
	while (!stopped(s) && (e = readdir(d)) != NULL) {
		if (is_dot(e->d_name))
			continue;
		entries++;
		if ((sub = append(path, len, e->d_name)) == 0 || lstat(path, &st) != 0)
			continue;
		if (S_ISDIR(st.st_mode)) {
			m = mlen;
			if (s->count > 0) {
				if (m > 0)
					md5[m++] = '+';
				md5_path(s, e->d_name, md5 + m);
				m += MD5_HEX;
				if (bsearch(&md5, s->md5s, s->count, sizeof(char *), cmp) != NULL) {
					report(s, FILE_TYPE_CACHE, path, folder_size(s, path, sub));
					md5[mlen] = 0;
					continue;
				}
			}
			walk(s, path, sub, md5, m, 0);
			md5[mlen] = 0;
		} else if (S_ISREG(st.st_mode)) {
			if (is_apk(e->d_name))
				report(s, FILE_TYPE_APK, path, st.st_size);
			else if (st.st_size > s->large)
				report(s, FILE_TYPE_LARAGE, path, st.st_size);
		}
	}
	path[len] = 0;
	closedir(d);
	if (entries == 0 && !root && !stopped(s))
		report(s, FILE_TYPE_EMPTEY, path, 0);
}

/* ---- JNI ---- */

JNIEXPORT jint JNICALL
Java_com_cydalin_mobilego_process_logic_SearchFileTask_nativeCreate(JNIEnv *env, jobject thiz)
{
	int i, handle = 0;

	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_TASKS; i++) {
		if (!used[i]) {
			used[i] = 1;
			stops[i] = 0;
			handle = i + 1;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT void JNICALL
Java_com_cydalin_mobilego_process_logic_SearchFileTask_nativeStartSearch(JNIEnv *env, jobject thiz,
		jint instance, jstring jroot, jobject list)
{
	struct search s;
	const char *root;
	char *path, *md5;
	jfieldID large;
	int i, n = 0;

	if (jroot == NULL)
		return;
	memset(&s, 0, sizeof(s));
	s.env = env;
	s.cls = (*env)->GetObjectClass(env, thiz);
	s.callback = (*env)->GetStaticMethodID(env, s.cls, "callback", "(ILjava/lang/String;I)V");
	large = (*env)->GetStaticFieldID(env, s.cls, "FILE_LARGE_SIZE", "J");
	s.md5cls = (*env)->FindClass(env, "com/cydalin/mobilego/daemon/util/MD5Util");
	s.md5path = (*env)->GetStaticMethodID(env, s.md5cls, "MD5Path", "(Ljava/lang/String;)Ljava/lang/String;");
	if (s.callback == NULL || large == NULL)
		return;
	s.large = (*env)->GetStaticLongField(env, s.cls, large);
	s.slot = instance > 0 && instance <= MAX_TASKS ? instance - 1 : -1;
	if (s.slot >= 0)
		stops[s.slot] = 0;

	if (list != NULL) {
		jclass lcls = (*env)->GetObjectClass(env, list);
		jmethodID size = (*env)->GetMethodID(env, lcls, "size", "()I");
		jmethodID get = (*env)->GetMethodID(env, lcls, "get", "(I)Ljava/lang/Object;");

		n = (*env)->CallIntMethod(env, list, size);
		s.md5s = calloc(n > 0 ? n : 1, sizeof(char *));
		for (i = 0; i < n && s.md5s != NULL; i++) {
			jstring item = (jstring) (*env)->CallObjectMethod(env, list, get, i);
			const char *c;

			if (item == NULL)
				continue;
			c = (*env)->GetStringUTFChars(env, item, NULL);
			if (c != NULL) {
				s.md5s[s.count++] = strdup(c);
				(*env)->ReleaseStringUTFChars(env, item, c);
			}
			(*env)->DeleteLocalRef(env, item);
		}
		if (s.count > 0)
			qsort(s.md5s, s.count, sizeof(char *), cmp);
	}

	root = (*env)->GetStringUTFChars(env, jroot, NULL);
	path = malloc(PATH_MAX);
	/* each level adds at least 2 path characters and at most 33 md5 characters */
	md5 = malloc((PATH_MAX / 2 + 1) * (MD5_HEX + 1) + 1);
	if (root != NULL && path != NULL && md5 != NULL && strlen(root) < PATH_MAX) {
		strcpy(path, root);
		md5[0] = 0;
		walk(&s, path, strlen(path), md5, 0, 1);
	}
	if (root != NULL)
		(*env)->ReleaseStringUTFChars(env, jroot, root);
	free(path);
	free(md5);
	for (i = 0; i < s.count; i++)
		free(s.md5s[i]);
	free(s.md5s);
}

JNIEXPORT void JNICALL
Java_com_cydalin_mobilego_process_logic_SearchFileTask_nativeStopSearch(JNIEnv *env, jobject thiz, jint instance)
{
	if (instance > 0 && instance <= MAX_TASKS)
		stops[instance - 1] = 1;
}

JNIEXPORT void JNICALL
Java_com_cydalin_mobilego_process_logic_SearchFileTask_nativeRelease(JNIEnv *env, jobject thiz, jint instance)
{
	if (instance <= 0 || instance > MAX_TASKS)
		return;
	pthread_mutex_lock(&lock);
	stops[instance - 1] = 1;
	used[instance - 1] = 0;
	pthread_mutex_unlock(&lock);
}
