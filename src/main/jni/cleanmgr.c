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
	jlong large;
	int slot;
	char **md5s; /* sorted */
	int count;
};

/* ---- MD5 (RFC 1321) ---- */

static const uint32_t K[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
	0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
	0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
	0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
	0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
	0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
	0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
	0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
	0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391,
};

static const int R[64] = {
	7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
	5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
	4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
	6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21,
};

static void md5_block(uint32_t h[4], const unsigned char *p)
{
	uint32_t m[16], a = h[0], b = h[1], c = h[2], d = h[3], f, t;
	int i, g;

	for (i = 0; i < 16; i++)
		m[i] = p[i * 4] | (p[i * 4 + 1] << 8) | (p[i * 4 + 2] << 16) | ((uint32_t) p[i * 4 + 3] << 24);
	for (i = 0; i < 64; i++) {
		if (i < 16) {
			f = (b & c) | (~b & d);
			g = i;
		} else if (i < 32) {
			f = (d & b) | (~d & c);
			g = (5 * i + 1) % 16;
		} else if (i < 48) {
			f = b ^ c ^ d;
			g = (3 * i + 5) % 16;
		} else {
			f = c ^ (b | ~d);
			g = (7 * i) % 16;
		}
		t = d;
		d = c;
		c = b;
		f += a + K[i] + m[g];
		b += (f << R[i]) | (f >> (32 - R[i]));
		a = t;
	}
	h[0] += a;
	h[1] += b;
	h[2] += c;
	h[3] += d;
}

/* Writes 32 lowercase hex digits and a 0 to out, as MD5Util formats them. */
static void md5_hex(const unsigned char *msg, size_t len, char *out)
{
	static const char hex[] = "0123456789abcdef";
	uint32_t h[4] = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
	unsigned char tail[128];
	uint64_t bits = (uint64_t) len * 8;
	size_t i, n;

	for (; len >= 64; msg += 64, len -= 64)
		md5_block(h, msg);
	memset(tail, 0, sizeof(tail));
	memcpy(tail, msg, len);
	tail[len] = 0x80;
	n = len < 56 ? 64 : 128;
	for (i = 0; i < 8; i++)
		tail[n - 8 + i] = (unsigned char) (bits >> (8 * i));
	for (i = 0; i < n; i += 64)
		md5_block(h, tail + i);
	for (i = 0; i < 16; i++) {
		unsigned char byte = (unsigned char) (h[i / 4] >> (8 * (i % 4)));
		out[i * 2] = hex[byte >> 4];
		out[i * 2 + 1] = hex[byte & 15];
	}
	out[MD5_HEX] = 0;
}

/* MD5Util.MD5Path: md5 of (name + "ijinshan") in lower case (ASCII letters only here) */
static void md5_path(const char *name, char *out)
{
	unsigned char buf[NAME_MAX + 16];
	size_t i, n = strlen(name);

	if (n > NAME_MAX)
		n = NAME_MAX;
	memcpy(buf, name, n);
	memcpy(buf + n, "ijinshan", 8);
	n += 8;
	for (i = 0; i < n; i++)
		if (buf[i] >= 'A' && buf[i] <= 'Z')
			buf[i] += 'a' - 'A';
	md5_hex(buf, n, out);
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
				md5_path(e->d_name, md5 + m);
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
