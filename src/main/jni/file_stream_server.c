/*
 * Native half of FileStreamCmdManager: one TCP server per bound port. Each transfer
 * accepts one connection on that port, moves raw bytes and closes it.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define MAX_SERVERS 16
#define BUF_SIZE (10 * 1024)
#define ACCEPT_TIMEOUT_MS 10000

/* error codes FileStreamCmdManager reports */
#define ERROR_CREATE_SERVER_FAILED 1
#define ERROR_OPEN_FILE_FAILED 10
#define ERROR_INVALID_PARAMETER 14

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int ports[MAX_SERVERS];
static int fds[MAX_SERVERS];

enum { UPLOAD, DOWNLOAD, THUMB_UP, THUMB_DOWN };

struct transfer {
	int kind;
	int server;
	int file;
	long long size;
	char *data;
};

/* bytes received by the last thumbnail upload, handed on by UploadFileDataFromJNI */
static pthread_t thumb_thread;
static int thumb_running;
static char *thumb_data;
static long long thumb_len;

static int find_server(int port) {
	int fd = -1;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_SERVERS; i++)
		if (fds[i] > 0 && ports[i] == port)
			fd = fds[i];
	pthread_mutex_unlock(&lock);
	return fd;
}

static int accept_one(int server) {
	struct pollfd p = { server, POLLIN, 0 };
	if (poll(&p, 1, ACCEPT_TIMEOUT_MS) <= 0)
		return -1;
	return accept(server, NULL, NULL);
}

static int send_all(int fd, const char *buf, long long len) {
	while (len > 0) {
		ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
		if (n <= 0)
			return -1;
		buf += n;
		len -= n;
	}
	return 0;
}

static void *run_transfer(void *arg) {
	struct transfer *t = arg;
	char buf[BUF_SIZE];
	long long done = 0;
	ssize_t n;
	int c = accept_one(t->server);
	if (c >= 0) {
		switch (t->kind) {
		case UPLOAD:
			while (done < t->size
					&& (n = recv(c, buf, t->size - done < BUF_SIZE ? t->size - done : BUF_SIZE, 0)) > 0) {
				if (write(t->file, buf, n) != n)
					break;
				done += n;
			}
			break;
		case DOWNLOAD:
			while ((n = read(t->file, buf, sizeof(buf))) > 0 && send_all(c, buf, n) == 0)
				;
			break;
		case THUMB_UP:
			while (done < t->size && (n = recv(c, t->data + done, t->size - done, 0)) > 0)
				done += n;
			thumb_data = t->data;
			thumb_len = done;
			t->data = NULL;
			break;
		case THUMB_DOWN:
			send_all(c, t->data, t->size);
			break;
		}
		close(c);
	}
	if (t->file >= 0)
		close(t->file);
	free(t->data);
	free(t);
	return NULL;
}

static int start_transfer(int kind, int port, int file, long long size, char *data) {
	int server = find_server(port);
	struct transfer *t;
	pthread_t th;
	if (server < 0 || (t = malloc(sizeof(*t))) == NULL) {
		if (file >= 0)
			close(file);
		free(data);
		return server < 0 ? ERROR_INVALID_PARAMETER : ERROR_CREATE_SERVER_FAILED;
	}
	t->kind = kind;
	t->server = server;
	t->file = file;
	t->size = size;
	t->data = data;
	if (pthread_create(&th, NULL, run_transfer, t) != 0) {
		if (file >= 0)
			close(file);
		free(data);
		free(t);
		return ERROR_CREATE_SERVER_FAILED;
	}
	if (kind == THUMB_UP) {
		thumb_thread = th;
		thumb_running = 1;
	} else {
		pthread_detach(th);
	}
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_cydalin_mobilego_daemon_cmd_target_FileStreamCmdManager_StartServerFromJNI(
		JNIEnv *env, jobject obj, jint port) {
	struct sockaddr_in addr;
	int one = 1, slot = -1;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return ERROR_CREATE_SERVER_FAILED;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_addr.s_addr = htonl(INADDR_ANY);
	addr.sin_port = htons(port);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_SERVERS && slot < 0; i++)
		if (fds[i] <= 0)
			slot = i;
	if (slot < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0 || listen(fd, 5) != 0) {
		pthread_mutex_unlock(&lock);
		close(fd);
		return ERROR_CREATE_SERVER_FAILED;
	}
	ports[slot] = port;
	fds[slot] = fd;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_cydalin_mobilego_daemon_cmd_target_FileStreamCmdManager_StopServerFromJNI(
		JNIEnv *env, jobject obj, jint port) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_SERVERS; i++) {
		if (fds[i] > 0 && ports[i] == port) {
			shutdown(fds[i], SHUT_RDWR);
			close(fds[i]);
			fds[i] = 0;
		}
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

/* receives size bytes into path: from its start when create, else after its current end */
JNIEXPORT jint JNICALL
Java_com_cydalin_mobilego_daemon_cmd_target_FileStreamCmdManager_UploadFileFromJNI(
		JNIEnv *env, jobject obj, jint port, jstring path, jlong size, jlong freeSpace,
		jboolean create) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int file = open(p, O_WRONLY | (create ? O_CREAT | O_TRUNC : O_APPEND), 0666);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (file < 0)
		return ERROR_OPEN_FILE_FAILED;
	if (size <= 0) {
		close(file);
		return 0;
	}
	return start_transfer(UPLOAD, port, file, size, NULL);
}

/* waits for the last thumbnail upload and returns at most size of its bytes */
JNIEXPORT jbyteArray JNICALL
Java_com_cydalin_mobilego_daemon_cmd_target_FileStreamCmdManager_UploadFileDataFromJNI(
		JNIEnv *env, jobject obj, jlong size) {
	jbyteArray result;
	long long len;
	if (thumb_running) {
		pthread_join(thumb_thread, NULL);
		thumb_running = 0;
	}
	len = thumb_len < size ? thumb_len : size;
	if (len < 0 || thumb_data == NULL)
		len = 0;
	result = (*env)->NewByteArray(env, (jsize) len);
	if (result != NULL && len > 0)
		(*env)->SetByteArrayRegion(env, result, 0, (jsize) len, (const jbyte *) thumb_data);
	free(thumb_data);
	thumb_data = NULL;
	thumb_len = 0;
	return result;
}

JNIEXPORT jint JNICALL
Java_com_cydalin_mobilego_daemon_cmd_target_FileStreamCmdManager_UploadThumbnailFileFromJNI(
		JNIEnv *env, jobject obj, jint port, jlong size) {
	char *data;
	if (size <= 0)
		return ERROR_INVALID_PARAMETER;
	if ((data = malloc(size)) == NULL)
		return ERROR_CREATE_SERVER_FAILED;
	if (thumb_running) {
		pthread_join(thumb_thread, NULL);
		thumb_running = 0;
	}
	free(thumb_data);
	thumb_data = NULL;
	thumb_len = 0;
	return start_transfer(THUMB_UP, port, -1, size, data);
}

JNIEXPORT jint JNICALL
Java_com_cydalin_mobilego_daemon_cmd_target_FileStreamCmdManager_DownloadFileFromJNI(
		JNIEnv *env, jobject obj, jint port, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int file = open(p, O_RDONLY);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (file < 0)
		return ERROR_OPEN_FILE_FAILED;
	return start_transfer(DOWNLOAD, port, file, 0, NULL);
}

JNIEXPORT jint JNICALL
Java_com_cydalin_mobilego_daemon_cmd_target_FileStreamCmdManager_DownloadThumbnailFromJNI(
		JNIEnv *env, jobject obj, jint port, jbyteArray data, jlong size) {
	jsize len = (*env)->GetArrayLength(env, data);
	char *copy;
	if (size < len)
		len = (jsize) size;
	if ((copy = malloc(len > 0 ? len : 1)) == NULL)
		return ERROR_CREATE_SERVER_FAILED;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) copy);
	return start_transfer(THUMB_DOWN, port, -1, len, copy);
}
