/*
 * Stand-in for the app's native client library libgloox (the natives of com.calvotec.android.NDK.Jni),
 * written from the app's callers. A thin transport per stubs/PROTOCOL.md: each server-bound native
 * sends "REQ <id> <name> <tokens>" with its Java arguments in the order the app passes them and blocks for
 * "RET"; a reader thread per connection queues "EVT" lines, which recv/send deliver by calling the handler's
 * method of that name and JNI signature. No JNI value is kept across calls.
 *
 * Voice notes: encode(path) reads the raw 16-bit PCM that record/AudioRecorder writes (rate and channels
 * of the degree set through setVoiceQuality(degree-1), as record/AudioConfig maps them; 8 kHz mono by
 * default) and writes <path without .inspeex>_<degree>.spx:
 *   16-byte header, little-endian: "SPXV", u32 sample rate, u16 channels, u16 frame size (samples per
 *   channel), u32 samples per channel of the recording (duration = samples / rate);
 *   then per frame a u16 byte count and one Speex frame (libspeex: narrowband at 8 kHz, wideband at 16 kHz,
 *   ultra-wideband above; two channels as Speex intensity stereo).
 * A received file (W/U token) whose bytes start with "SPXV" is decoded back to raw PCM and written as
 * <name>.inspeex (".inspeex" appended unless the name has it): ChattingAdapter plays such files as a PCM
 * stream with the note's degree.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <errno.h>
#include <unistd.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <speex/speex.h>
#include <speex/speex_stereo.h>
#include <speex/speex_callbacks.h>

#define JNI(ret, name, ...) JNIEXPORT ret JNICALL Java_com_calvotec_android_NDK_Jni_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

/* ---- string builder, escaping, UTF-8, base64 ---- */

typedef struct { char *p; size_t n, cap; } sb;

static void sb_add(sb *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

static void sb_str(sb *b, const char *s) { sb_add(b, s, strlen(s)); }

static void sb_fmt(sb *b, const char *fmt, ...)
{
	char t[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(t, sizeof t, fmt, ap);
	va_end(ap);
	sb_str(b, t);
}

static void sb_esc(sb *b, const char *s, size_t n)
{
	size_t i;
	for (i = 0; i < n; i++) {
		switch (s[i]) {
		case '\\': sb_add(b, "\\\\", 2); break;
		case '\t': sb_add(b, "\\t", 2); break;
		case '\n': sb_add(b, "\\n", 2); break;
		case '\r': sb_add(b, "\\r", 2); break;
		default: sb_add(b, s + i, 1);
		}
	}
}

static void unesc(char *s)
{
	char *d = s;
	for (; *s; s++) {
		if (*s == '\\' && s[1]) {
			s++;
			*d++ = *s == 't' ? '\t' : *s == 'n' ? '\n' : *s == 'r' ? '\r' : *s;
		} else
			*d++ = *s;
	}
	*d = 0;
}

/* Java string -> malloc'd standard UTF-8 (NULL for null) */
static char *cstr(JNIEnv *env, jstring s)
{
	jsize n, i;
	const jchar *c;
	char *o, *p;
	if (!s)
		return NULL;
	n = (*env)->GetStringLength(env, s);
	c = (*env)->GetStringChars(env, s, NULL);
	p = o = malloc(n * 3 + 1);
	for (i = 0; i < n; i++) {
		unsigned cp = c[i];
		if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
			cp = 0x10000 + ((cp - 0xD800) << 10) + (c[++i] - 0xDC00);
		if (cp < 0x80)
			*p++ = cp;
		else if (cp < 0x800) {
			*p++ = 0xC0 | cp >> 6;
			*p++ = 0x80 | (cp & 0x3F);
		} else if (cp < 0x10000) {
			*p++ = 0xE0 | cp >> 12;
			*p++ = 0x80 | (cp >> 6 & 0x3F);
			*p++ = 0x80 | (cp & 0x3F);
		} else {
			*p++ = 0xF0 | cp >> 18;
			*p++ = 0x80 | (cp >> 12 & 0x3F);
			*p++ = 0x80 | (cp >> 6 & 0x3F);
			*p++ = 0x80 | (cp & 0x3F);
		}
	}
	*p = 0;
	(*env)->ReleaseStringChars(env, s, c);
	return o;
}

static jstring jstr(JNIEnv *env, const char *s)
{
	size_t n = strlen(s), i, k = 0;
	jchar *u = malloc((n + 1) * sizeof(jchar));
	jstring r;
	for (i = 0; i < n; i++) {
		unsigned c = (unsigned char)s[i], cp, extra;
		if (c < 0x80) { cp = c; extra = 0; }
		else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; extra = 1; }
		else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; extra = 2; }
		else if ((c & 0xF8) == 0xF0) { cp = c & 0x07; extra = 3; }
		else { cp = 0xFFFD; extra = 0; }
		for (; extra && i + 1 < n; extra--)
			cp = cp << 6 | ((unsigned char)s[++i] & 0x3F);
		if (cp >= 0x10000) {
			cp -= 0x10000;
			u[k++] = 0xD800 + (cp >> 10);
			u[k++] = 0xDC00 + (cp & 0x3FF);
		} else
			u[k++] = cp;
	}
	r = (*env)->NewString(env, u, k);
	free(u);
	return r;
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static void sb_b64(sb *b, const unsigned char *d, size_t n)
{
	size_t i;
	char q[4];
	for (i = 0; i < n; i += 3) {
		unsigned v = d[i] << 16 | (i + 1 < n ? d[i + 1] << 8 : 0) | (i + 2 < n ? d[i + 2] : 0);
		q[0] = B64[v >> 18];
		q[1] = B64[v >> 12 & 63];
		q[2] = i + 1 < n ? B64[v >> 6 & 63] : '=';
		q[3] = i + 2 < n ? B64[v & 63] : '=';
		sb_add(b, q, 4);
	}
}

static unsigned char *unb64(const char *s, size_t *outn)
{
	size_t n = strlen(s), k = 0;
	unsigned char *o = malloc(n * 3 / 4 + 3);
	unsigned v = 0;
	int bits = 0;
	for (; *s; s++) {
		int c = *s, x = c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26
			: c >= '0' && c <= '9' ? c - '0' + 52 : c == '+' ? 62 : c == '/' ? 63 : -1;
		if (x < 0)
			continue;
		v = v << 6 | x;
		bits += 6;
		if (bits >= 8) {
			bits -= 8;
			o[k++] = v >> bits & 0xFF;
		}
	}
	*outn = k;
	return o;
}

static unsigned char *readfile(const char *path, size_t *n)
{
	FILE *f = path ? fopen(path, "rb") : NULL;
	unsigned char *d = NULL;
	size_t cap = 0, r;
	*n = 0;
	if (!f)
		return NULL;
	for (;;) {
		if (*n == cap)
			d = realloc(d, cap = cap * 2 + 65536);
		r = fread(d + *n, 1, cap - *n, f);
		if (!r)
			break;
		*n += r;
	}
	fclose(f);
	return d;
}

/* ---- connection state ---- */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;   /* state below */
static pthread_mutex_t wmu = PTHREAD_MUTEX_INITIALIZER;  /* socket writes and close */
static pthread_mutex_t cmu = PTHREAD_MUTEX_INITIALIZER;  /* connecting */
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static int cur_fd = -1, cur_port, conn_gen, logged_in, next_id, quality;
static char cur_ip[64], server_name[256], temp_path[1024], info_path[1024];

typedef struct ev { struct ev *next; char *line; } ev;
static ev *q_head, *q_tail;

typedef struct waiter { struct waiter *next; int id; char *tok; } waiter;
static waiter *waiters;

static void queue_ev(const char *line)   /* under mu */
{
	ev *e = malloc(sizeof *e);
	e->next = NULL;
	e->line = strdup(line);
	if (q_tail)
		q_tail->next = e;
	else
		q_head = e;
	q_tail = e;
}

static void drop_locked(void)
{
	if (cur_fd >= 0) {
		shutdown(cur_fd, SHUT_RDWR);
		cur_fd = -1;
		conn_gen++;
		logged_in = 0;
		pthread_cond_broadcast(&cv);
	}
}

static void on_line(char *l)
{
	size_t n = strlen(l);
	if (n && l[n - 1] == '\r')
		l[n - 1] = 0;
	pthread_mutex_lock(&mu);
	if (!strncmp(l, "RET\t", 4)) {
		int id = atoi(l + 4);
		char *t = strchr(l + 4, '\t');
		waiter *w;
		for (w = waiters; w; w = w->next)
			if (w->id == id && !w->tok) {
				w->tok = strdup(t ? t + 1 : "N");
				unesc(w->tok);
				pthread_cond_broadcast(&cv);
			}
	} else if (!strncmp(l, "NAME\t", 5)) {
		unesc(l + 5);
		snprintf(server_name, sizeof server_name, "%s", l + 5);
		logged_in = 1;
	} else if (!strncmp(l, "EVT\t", 4))
		queue_ev(l + 4);
	pthread_mutex_unlock(&mu);
}

typedef struct { int fd, gen; } rd;

static void *reader(void *arg)
{
	rd r = *(rd *)arg;
	sb line = { 0 };
	char buf[65536];
	ssize_t n;
	free(arg);
	while ((n = read(r.fd, buf, sizeof buf)) > 0) {
		char *p = buf, *e = buf + n, *nl;
		while ((nl = memchr(p, '\n', e - p))) {
			sb_add(&line, p, nl - p);
			on_line(line.p);
			line.n = 0;
			p = nl + 1;
		}
		sb_add(&line, p, e - p);
	}
	free(line.p);
	pthread_mutex_lock(&mu);
	if (conn_gen == r.gen) {
		if (logged_in)
			queue_ev("handleDisconnect\t(I)V\tI9");
		cur_fd = -1;
		conn_gen++;
		logged_in = 0;
		pthread_cond_broadcast(&cv);
	}
	pthread_mutex_unlock(&mu);
	pthread_mutex_lock(&wmu);
	close(r.fd);
	pthread_mutex_unlock(&wmu);
	return NULL;
}

/* host name -> address through the JVM (so -Djdk.net.hosts.file applies) */
static int resolve(JNIEnv *env, const char *host, char *ip, size_t n)
{
	jclass c = (*env)->FindClass(env, "java/net/InetAddress");
	jmethodID by = (*env)->GetStaticMethodID(env, c, "getByName", "(Ljava/lang/String;)Ljava/net/InetAddress;");
	jmethodID ha = (*env)->GetMethodID(env, c, "getHostAddress", "()Ljava/lang/String;");
	jstring hs = jstr(env, host);
	jobject a = (*env)->CallStaticObjectMethod(env, c, by, hs);
	jstring s;
	char *t;
	if ((*env)->ExceptionCheck(env) || !a) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	s = (*env)->CallObjectMethod(env, a, ha);
	t = cstr(env, s);
	snprintf(ip, n, "%s", t ? t : "");
	free(t);
	return 1;
}

static int get_port(JNIEnv *env)
{
	jclass c = (*env)->FindClass(env, "java/lang/System");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring s = (*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, "gloox.port"));
	char *t = cstr(env, s);
	int p = t && atoi(t) > 0 ? atoi(t) : 15222;
	free(t);
	return p;
}

/* the connection to use: host (may be NULL/"") names one, else the current one; 0 = ok */
static int conn(JNIEnv *env, const char *host, int *fd, int *gen)
{
	int rc = 0;
	pthread_mutex_lock(&cmu);
	if (host && *host) {
		char ip[64], ps[16];
		int port = get_port(env), s = -1;
		struct addrinfo hints, *ai;
		if (!resolve(env, host, ip, sizeof ip)) {
			pthread_mutex_unlock(&cmu);
			return -1;
		}
		pthread_mutex_lock(&mu);
		if (cur_fd < 0 || strcmp(ip, cur_ip) || port != cur_port) {
			drop_locked();
			pthread_mutex_unlock(&mu);
			memset(&hints, 0, sizeof hints);
			hints.ai_socktype = SOCK_STREAM;
			hints.ai_flags = AI_NUMERICHOST | AI_NUMERICSERV;
			snprintf(ps, sizeof ps, "%d", port);
			if (!getaddrinfo(ip, ps, &hints, &ai)) {
				s = socket(ai->ai_family, SOCK_STREAM, 0);
				if (s >= 0 && connect(s, ai->ai_addr, ai->ai_addrlen)) {
					close(s);
					s = -1;
				}
				freeaddrinfo(ai);
			}
			pthread_mutex_lock(&mu);
			if (s >= 0) {
				pthread_t t;
				rd *r = malloc(sizeof *r);
				int one = 1;
				setsockopt(s, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
				cur_fd = s;
				cur_port = port;
				snprintf(cur_ip, sizeof cur_ip, "%s", ip);
				r->fd = s;
				r->gen = ++conn_gen;
				pthread_create(&t, NULL, reader, r);
				pthread_detach(t);
			}
		}
	} else
		pthread_mutex_lock(&mu);
	if (cur_fd < 0)
		rc = -1;
	*fd = cur_fd;
	*gen = conn_gen;
	pthread_mutex_unlock(&mu);
	pthread_mutex_unlock(&cmu);
	return rc;
}

static int write_line(int fd, int gen, const char *p, size_t n)
{
	int ok;
	pthread_mutex_lock(&wmu);
	pthread_mutex_lock(&mu);
	ok = conn_gen == gen;
	pthread_mutex_unlock(&mu);
	while (ok && n) {
		ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
		if (w < 0 && errno == EINTR)
			continue;
		if (w <= 0)
			ok = 0;
		else {
			p += w;
			n -= w;
		}
	}
	pthread_mutex_unlock(&wmu);
	return ok;
}

/* ---- encoding Java values as tokens ---- */

static void tok_str(JNIEnv *env, sb *b, jstring s)
{
	char *t = cstr(env, s);
	if (!t) {
		sb_str(b, "\tN");
		return;
	}
	sb_str(b, "\tS");
	sb_esc(b, t, strlen(t));
	free(t);
}

static void tok_bytes(JNIEnv *env, sb *b, jbyteArray a)
{
	jsize n;
	jbyte *d;
	if (!a) {
		sb_str(b, "\tN");
		return;
	}
	n = (*env)->GetArrayLength(env, a);
	d = (*env)->GetByteArrayElements(env, a, NULL);
	sb_str(b, "\tB");
	sb_b64(b, (unsigned char *)d, n);
	(*env)->ReleaseByteArrayElements(env, a, d, JNI_ABORT);
}

static void tok_strs(JNIEnv *env, sb *b, jobjectArray a)
{
	jsize i, n;
	if (!a) {
		sb_str(b, "\tN");
		return;
	}
	n = (*env)->GetArrayLength(env, a);
	sb_str(b, "\tL");
	for (i = 0; i < n; i++) {
		jobject s = (*env)->GetObjectArrayElement(env, a, i);
		tok_str(env, b, s);
		(*env)->DeleteLocalRef(env, s);
	}
	sb_str(b, "\tE");
}

static char *class_name(JNIEnv *env, jclass c)   /* Class.getName(), dots kept */
{
	jclass cc = (*env)->FindClass(env, "java/lang/Class");
	jmethodID m = (*env)->GetMethodID(env, cc, "getName", "()Ljava/lang/String;");
	jstring s = (*env)->CallObjectMethod(env, c, m);
	char *t = cstr(env, s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, cc);
	return t;
}

static void slashes(char *s) { for (; *s; s++) if (*s == '.') *s = '/'; }

/* an object as O<class> F<field> value ... E, with all its declared non-static fields */
static void tok_obj(JNIEnv *env, sb *b, jobject o, int depth)
{
	jclass c, fc;
	jobjectArray fs;
	jmethodID gm, gn, gt;
	jsize i, n;
	char *cn;
	if (!o || depth > 3) {
		sb_str(b, "\tN");
		return;
	}
	(*env)->PushLocalFrame(env, 32);
	c = (*env)->GetObjectClass(env, o);
	cn = class_name(env, c);
	slashes(cn);
	sb_fmt(b, "\tO%s", cn);
	free(cn);
	fs = (*env)->CallObjectMethod(env, c, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c),
			"getDeclaredFields", "()[Ljava/lang/reflect/Field;"));
	fc = (*env)->FindClass(env, "java/lang/reflect/Field");
	gm = (*env)->GetMethodID(env, fc, "getModifiers", "()I");
	gn = (*env)->GetMethodID(env, fc, "getName", "()Ljava/lang/String;");
	gt = (*env)->GetMethodID(env, fc, "getType", "()Ljava/lang/Class;");
	n = fs ? (*env)->GetArrayLength(env, fs) : 0;
	for (i = 0; i < n; i++) {
		jobject f = (*env)->GetObjectArrayElement(env, fs, i);
		jfieldID id = (*env)->FromReflectedField(env, f);
		jobject t = (*env)->CallObjectMethod(env, f, gt);
		jobject fn = (*env)->CallObjectMethod(env, f, gn);
		char *fname = cstr(env, fn);
		char *tn = class_name(env, t);
		jobject v = NULL;
		if ((*env)->CallIntMethod(env, f, gm) & 8)   /* static */
			goto next;
		if (!strcmp(tn, "int"))
			sb_fmt(b, "\tF%s\tI%d", fname, (*env)->GetIntField(env, o, id));
		else if (!strcmp(tn, "long"))
			sb_fmt(b, "\tF%s\tJ%lld", fname, (long long)(*env)->GetLongField(env, o, id));
		else if (!strcmp(tn, "boolean"))
			sb_fmt(b, "\tF%s\tZ%d", fname, (*env)->GetBooleanField(env, o, id) ? 1 : 0);
		else if (!strchr(tn, '.') && tn[0] != '[')
			goto next;   /* other primitives: none in the classes passed */
		else {
			sb_fmt(b, "\tF%s", fname);
			v = (*env)->GetObjectField(env, o, id);
			if (!strcmp(tn, "java.lang.String"))
				tok_str(env, b, v);
			else if (!strcmp(tn, "[B"))
				tok_bytes(env, b, v);
			else if (!strcmp(tn, "[Ljava.lang.String;"))
				tok_strs(env, b, v);
			else if (!strncmp(tn, "[L", 2) && v) {
				jsize k, m = (*env)->GetArrayLength(env, v);
				tn[strlen(tn) - 1] = 0;
				slashes(tn);
				sb_fmt(b, "\tA%s", tn + 2);
				for (k = 0; k < m; k++) {
					jobject e = (*env)->GetObjectArrayElement(env, v, k);
					tok_obj(env, b, e, depth + 1);
					(*env)->DeleteLocalRef(env, e);
				}
				sb_str(b, "\tE");
			} else if (tn[0] == '[' || !v)
				sb_str(b, "\tN");
			else
				tok_obj(env, b, v, depth + 1);
		}
next:
		free(fname);
		free(tn);
		(*env)->DeleteLocalRef(env, v);
		(*env)->DeleteLocalRef(env, fn);
		(*env)->DeleteLocalRef(env, t);
		(*env)->DeleteLocalRef(env, f);
	}
	sb_str(b, "\tE");
	(*env)->PopLocalFrame(env, NULL);
}

/* ---- requests ----
 * fmt: s String, i int, z boolean, b byte[], o object, a String[], f String path sent as the file's bytes */
static char *vcall(JNIEnv *env, const char *host, const char *name, const char *fmt, va_list ap)
{
	sb b = { 0 };
	waiter w;
	int fd, gen, ok;
	struct timespec dl;
	pthread_mutex_lock(&mu);
	w.id = ++next_id;
	pthread_mutex_unlock(&mu);
	w.tok = NULL;
	sb_fmt(&b, "REQ\t%d\t%s", w.id, name);
	for (; *fmt; fmt++) {
		switch (*fmt) {
		case 's': tok_str(env, &b, va_arg(ap, jstring)); break;
		case 'i': sb_fmt(&b, "\tI%d", va_arg(ap, int)); break;
		case 'z': sb_fmt(&b, "\tZ%d", va_arg(ap, int) ? 1 : 0); break;
		case 'b': tok_bytes(env, &b, va_arg(ap, jbyteArray)); break;
		case 'o': tok_obj(env, &b, va_arg(ap, jobject), 0); break;
		case 'a': tok_strs(env, &b, va_arg(ap, jobjectArray)); break;
		case 'f': {
			char *p = cstr(env, va_arg(ap, jstring));
			size_t n;
			unsigned char *d = readfile(p, &n);
			if (d) {
				sb_str(&b, "\tB");
				sb_b64(&b, d, n);
			} else
				sb_str(&b, "\tN");
			free(d);
			free(p);
			break;
		}
		}
	}
	sb_add(&b, "\n", 1);
	if (conn(env, host, &fd, &gen)) {
		free(b.p);
		return NULL;
	}
	pthread_mutex_lock(&mu);
	w.next = waiters;
	waiters = &w;
	pthread_mutex_unlock(&mu);
	ok = write_line(fd, gen, b.p, b.n);
	free(b.p);
	clock_gettime(CLOCK_REALTIME, &dl);
	dl.tv_sec += 10;
	pthread_mutex_lock(&mu);
	while (ok && !w.tok && conn_gen == gen)
		if (pthread_cond_timedwait(&cv, &mu, &dl) == ETIMEDOUT)
			break;
	{
		waiter **pp = &waiters;
		while (*pp != &w)
			pp = &(*pp)->next;
		*pp = w.next;
	}
	pthread_mutex_unlock(&mu);
	return w.tok;
}

static jint icall(JNIEnv *env, const char *host, const char *name, const char *fmt, ...)
{
	va_list ap;
	char *t;
	jint r = 12;
	va_start(ap, fmt);
	t = vcall(env, host, name, fmt, ap);
	va_end(ap);
	if (t && t[0] == 'I')
		r = atoi(t + 1);
	free(t);
	return r;
}

static jstring scall(JNIEnv *env, const char *host, const char *name, const char *fmt, ...)
{
	va_list ap;
	char *t;
	jstring r;
	va_start(ap, fmt);
	t = vcall(env, host, name, fmt, ap);
	va_end(ap);
	r = !t ? jstr(env, "") : t[0] == 'S' ? jstr(env, t + 1) : NULL;
	free(t);
	return r;
}

/* ---- Speex voice notes (format at the top) ---- */

static const SpeexMode *spx_mode(int rate)
{
	return rate <= 8000 ? &speex_nb_mode : rate <= 16000 ? &speex_wb_mode : &speex_uwb_mode;
}

static void put16(FILE *f, unsigned v) { fputc(v & 255, f); fputc(v >> 8 & 255, f); }
static void put32(FILE *f, unsigned v) { put16(f, v & 0xFFFF); put16(f, v >> 16); }
static unsigned get16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned get32(const unsigned char *p) { return get16(p) | get16(p + 2) << 16; }

JNI(jstring, encode, jstring src)
{
	char *in = cstr(env, src), *out, *dot;
	size_t n, total, off;
	unsigned char *pcm = readfile(in, &n);
	int d, rate, ch, fs, q = 8, i;
	void *st;
	SpeexBits bits;
	FILE *f;
	jstring r;
	pthread_mutex_lock(&mu);
	d = quality + 1;
	pthread_mutex_unlock(&mu);
	if (!pcm) {
		free(in);
		return jstr(env, "");
	}
	rate = d == 1 ? 8000 : d == 2 ? 16000 : d == 4 ? 48000 : 32000;   /* record/AudioConfig */
	ch = d == 1 ? 1 : 2;
	out = malloc(strlen(in) + 16);
	strcpy(out, in);
	dot = strrchr(out, '.');
	if (dot && !strcmp(dot, ".inspeex"))
		*dot = 0;
	sprintf(out + strlen(out), "_%d.spx", d);
	f = fopen(out, "wb");
	if (!f) {
		free(pcm);
		free(in);
		free(out);
		return jstr(env, "");
	}
	st = speex_encoder_init(spx_mode(rate));
	speex_encoder_ctl(st, SPEEX_GET_FRAME_SIZE, &fs);
	speex_encoder_ctl(st, SPEEX_SET_QUALITY, &q);
	speex_encoder_ctl(st, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_bits_init(&bits);
	total = n / (2 * ch);
	fwrite("SPXV", 1, 4, f);
	put32(f, rate);
	put16(f, ch);
	put16(f, fs);
	put32(f, total);
	for (off = 0; off < total; off += fs) {
		short frame[640 * 2];
		char cb[2048];
		int nb;
		for (i = 0; i < fs * ch; i++) {
			size_t k = (off * ch + i) * 2;
			frame[i] = off * ch + i < total * ch ? (short)(pcm[k] | pcm[k + 1] << 8) : 0;
		}
		speex_bits_reset(&bits);
		if (ch == 2)
			speex_encode_stereo_int(frame, fs, &bits);
		speex_encode_int(st, frame, &bits);
		nb = speex_bits_write(&bits, cb, sizeof cb);
		put16(f, nb);
		fwrite(cb, 1, nb, f);
	}
	speex_bits_destroy(&bits);
	speex_encoder_destroy(st);
	r = jstr(env, fclose(f) ? "" : out);
	free(pcm);
	free(in);
	free(out);
	return r;
}

/* decodes an "SPXV" stream into raw PCM at out; 0 = failed */
static int spx_decode(const unsigned char *d, size_t n, const char *out)
{
	const unsigned char *p = d + 16, *e = d + n;
	unsigned rate = get32(d + 4), ch = get16(d + 8), fs = get16(d + 10), left = get32(d + 12);
	int dfs = 0, on = 1;
	void *st = speex_decoder_init(spx_mode(rate));
	SpeexStereoState *ss = speex_stereo_state_init();
	SpeexCallback cb;
	SpeexBits bits;
	FILE *f = NULL;
	speex_decoder_ctl(st, SPEEX_GET_FRAME_SIZE, &dfs);
	speex_decoder_ctl(st, SPEEX_SET_ENH, &on);
	cb.callback_id = SPEEX_INBAND_STEREO;
	cb.func = speex_std_stereo_request_handler;
	cb.data = ss;
	speex_decoder_ctl(st, SPEEX_SET_HANDLER, &cb);
	speex_bits_init(&bits);
	if ((unsigned)dfs == fs && (ch == 1 || ch == 2) && (f = fopen(out, "wb"))) {
		while (left && p + 2 <= e) {
			unsigned len = get16(p), k, i;
			short buf[640 * 2];
			p += 2;
			if (p + len > e)
				break;
			speex_bits_read_from(&bits, (char *)p, len);
			p += len;
			speex_decode_int(st, &bits, buf);
			if (ch == 2)
				speex_decode_stereo_int(buf, fs, ss);
			k = left < fs ? left : fs;
			for (i = 0; i < k * ch; i++)
				put16(f, (unsigned short)buf[i]);
			left -= k;
		}
	}
	speex_bits_destroy(&bits);
	speex_stereo_state_destroy(ss);
	speex_decoder_destroy(st);
	return f && !fclose(f);
}

/* ---- events: tokens -> Java values ---- */

typedef struct { JNIEnv *env; char **t; int n, i; } toks;

static const char *next_tok(toks *k) { return k->i < k->n ? k->t[k->i++] : ""; }

/* a W/U file: bytes of the next token into dir+name; returns the local path */
static jstring file_tok(toks *k, const char *dir, const char *name)
{
	const char *b = next_tok(k);
	size_t n;
	unsigned char *d = unb64(b[0] == 'B' ? b + 1 : "", &n);
	char *path = malloc(strlen(dir) + strlen(name) + 16);
	FILE *f;
	jstring r;
	sprintf(path, "%s%s", dir, name);
	if (n >= 16 && !memcmp(d, "SPXV", 4)) {
		if (!strstr(name, ".inspeex"))
			strcat(path, ".inspeex");
		spx_decode(d, n, path);
	} else if ((f = fopen(path, "wb"))) {
		fwrite(d, 1, n, f);
		fclose(f);
	}
	r = jstr(k->env, path);
	free(d);
	free(path);
	return r;
}

static jobject new_obj(JNIEnv *env, const char *cn, jclass *cls)
{
	jclass c = (*env)->FindClass(env, cn);
	jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "()V") : NULL;
	jobject o = m ? (*env)->NewObject(env, c, m) : NULL;
	(*env)->ExceptionClear(env);
	*cls = c;
	return o;
}

/* one value; hint = the Java type expected (from the callback signature) or NULL; sig = the field signature */
static void val(toks *k, const char *hint, jvalue *v, char *sig, size_t sn)
{
	JNIEnv *env = k->env;
	const char *t = next_tok(k);
	char dir[1024];
	v->j = 0;
	snprintf(sig, sn, "Ljava/lang/String;");
	switch (t[0]) {
	case 'S': v->l = jstr(env, t + 1); break;
	case 'N': if (hint) snprintf(sig, sn, "%s", hint); break;
	case 'I': v->i = atoi(t + 1); snprintf(sig, sn, "I"); break;
	case 'J': v->j = strtoll(t + 1, NULL, 10); snprintf(sig, sn, "J"); break;
	case 'Z': v->z = t[1] == '1'; snprintf(sig, sn, "Z"); break;
	case 'B': {
		size_t n;
		unsigned char *d = unb64(t + 1, &n);
		v->l = (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, v->l, 0, n, (jbyte *)d);
		free(d);
		snprintf(sig, sn, "[B");
		break;
	}
	case 'Y': {   /* boolean[]: one 0/1 per element */
		jsize i, n = strlen(t + 1);
		v->l = (*env)->NewBooleanArray(env, n);
		for (i = 0; i < n; i++) {
			jboolean z = t[1 + i] == '1';
			(*env)->SetBooleanArrayRegion(env, v->l, i, 1, &z);
		}
		snprintf(sig, sn, "[Z");
		break;
	}
	case 'W': case 'U':
		pthread_mutex_lock(&mu);
		snprintf(dir, sizeof dir, "%s", t[0] == 'W' ? temp_path : info_path);
		pthread_mutex_unlock(&mu);
		v->l = file_tok(k, dir, t + 1);
		break;
	case 'O': {
		jclass c;
		jobject o = new_obj(env, t + 1, &c);
		const char *f;
		while ((f = next_tok(k))[0] == 'F') {
			jvalue fv;
			char fs[300];
			jfieldID id;
			val(k, NULL, &fv, fs, sizeof fs);
			id = o ? (*env)->GetFieldID(env, c, f + 1, fs) : NULL;
			(*env)->ExceptionClear(env);
			if (id) {
				switch (fs[0]) {
				case 'I': (*env)->SetIntField(env, o, id, fv.i); break;
				case 'J': (*env)->SetLongField(env, o, id, fv.j); break;
				case 'Z': (*env)->SetBooleanField(env, o, id, fv.z); break;
				default: (*env)->SetObjectField(env, o, id, fv.l);
				}
			}
			if (strchr("IJZ", fs[0]) == NULL && fv.l)
				(*env)->DeleteLocalRef(env, fv.l);
		}
		v->l = o;
		snprintf(sig, sn, "L%s;", t + 1);
		break;
	}
	case 'A': case 'L': {
		jvalue *el = NULL;
		int n = 0, cap = 0, i;
		char es[300];
		char kind = t[0] == 'A' ? 'O' : hint && !strcmp(hint, "[Z") ? 'Z' : hint && !strcmp(hint, "[I") ? 'I' : 'S';
		while (k->i < k->n && strcmp(k->t[k->i], "E")) {
			if (n == cap)
				el = realloc(el, (cap = cap * 2 + 8) * sizeof *el);
			val(k, NULL, &el[n++], es, sizeof es);
		}
		k->i++;   /* E */
		if (kind == 'Z') {
			jboolean *z = malloc((n + 1) * sizeof *z);
			for (i = 0; i < n; i++)
				z[i] = el[i].z;
			v->l = (*env)->NewBooleanArray(env, n);
			(*env)->SetBooleanArrayRegion(env, v->l, 0, n, z);
			free(z);
			snprintf(sig, sn, "[Z");
		} else if (kind == 'I') {
			jint *z = malloc((n + 1) * sizeof *z);
			for (i = 0; i < n; i++)
				z[i] = el[i].i;
			v->l = (*env)->NewIntArray(env, n);
			(*env)->SetIntArrayRegion(env, v->l, 0, n, z);
			free(z);
			snprintf(sig, sn, "[I");
		} else {
			jclass c = (*env)->FindClass(env, kind == 'O' ? t + 1 : "java/lang/String");
			(*env)->ExceptionClear(env);
			v->l = c ? (*env)->NewObjectArray(env, n, c, NULL) : NULL;
			for (i = 0; i < n; i++) {
				if (v->l)
					(*env)->SetObjectArrayElement(env, v->l, i, el[i].l);
				(*env)->DeleteLocalRef(env, el[i].l);
			}
			if (kind == 'O')
				snprintf(sig, sn, "[L%s;", t + 1);
			else
				snprintf(sig, sn, "[Ljava/lang/String;");
		}
		free(el);
		break;
	}
	}
}

/* one queued event "method \t signature \t tokens..." -> h.method(args); 0 if it threw */
static int dispatch(JNIEnv *env, jobject h, char *line)
{
	char **t, *p, *s, *sig, hint[300], fs[300];
	int n = 1, na = 0, ok = 1;
	jvalue a[32];
	jmethodID m;
	toks k;
	for (p = line; *p; p++)
		n += *p == '\t';
	t = malloc(n * sizeof *t);
	for (n = 0, p = line; ; ) {
		t[n++] = p;
		if (!(p = strchr(p, '\t')))
			break;
		*p++ = 0;
	}
	for (na = 0; na < n; na++)
		unesc(t[na]);
	(*env)->PushLocalFrame(env, 64);
	m = n < 2 ? NULL : (*env)->GetMethodID(env, (*env)->GetObjectClass(env, h), t[0], t[1]);
	if (!m) {
		(*env)->ExceptionClear(env);
		(*env)->PopLocalFrame(env, NULL);
		free(t);
		return 1;
	}
	k.env = env;
	k.t = t + 2;
	k.n = n - 2;
	k.i = 0;
	sig = t[1] + 1;
	for (na = 0; *sig && *sig != ')' && na < 32; na++) {
		s = sig;
		while (*sig == '[')
			sig++;
		if (*sig == 'L')
			sig = strchr(sig, ';');
		sig++;
		snprintf(hint, sizeof hint, "%.*s", (int)(sig - s), s);
		val(&k, hint, &a[na], fs, sizeof fs);
	}
	switch (sig[1]) {
	case 'V': (*env)->CallVoidMethodA(env, h, m, a); break;
	case 'Z': (*env)->CallBooleanMethodA(env, h, m, a); break;
	case 'I': (*env)->CallIntMethodA(env, h, m, a); break;
	default: (*env)->CallObjectMethodA(env, h, m, a);
	}
	if ((*env)->ExceptionCheck(env))
		ok = 0;   /* left pending for the Java caller */
	(*env)->PopLocalFrame(env, NULL);
	free(t);
	return ok;
}

/* one caller delivers at a time, so events keep their order when several threads poll */
static pthread_mutex_t dmu = PTHREAD_MUTEX_INITIALIZER;

static jboolean deliver(JNIEnv *env, jobject h)
{
	if (!h)
		return JNI_FALSE;
	pthread_mutex_lock(&dmu);
	for (;;) {
		ev *e;
		int ok;
		pthread_mutex_lock(&mu);
		if ((e = q_head) && !(q_head = e->next))
			q_tail = NULL;
		pthread_mutex_unlock(&mu);
		if (!e)
			break;
		ok = dispatch(env, h, e->line);
		free(e->line);
		free(e);
		if (!ok)
			break;
	}
	pthread_mutex_unlock(&dmu);
	return JNI_TRUE;
}

/* ---- MD5 (RFC 1321) ---- */

static void md5(const unsigned char *msg, size_t len, unsigned char out[16])
{
	static const unsigned r[64] = { 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
		5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 4, 11, 16, 23, 4, 11, 16, 23,
		4, 11, 16, 23, 4, 11, 16, 23, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };
	static const uint32_t kt[64] = {
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };
	uint32_t h[4] = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
	size_t nl = ((len + 8) / 64 + 1) * 64, off;
	unsigned char *m = calloc(nl, 1);
	int i;
	memcpy(m, msg, len);
	m[len] = 0x80;
	for (i = 0; i < 8; i++)
		m[nl - 8 + i] = (uint64_t)len * 8 >> (8 * i);
	for (off = 0; off < nl; off += 64) {
		uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3], f, g, tmp;
		for (i = 0; i < 16; i++)
			w[i] = get32(m + off + i * 4);
		for (i = 0; i < 64; i++) {
			if (i < 16) { f = (b & c) | (~b & d); g = i; }
			else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
			else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
			else { f = c ^ (b | ~d); g = (7 * i) % 16; }
			tmp = d;
			d = c;
			c = b;
			f += a + kt[i] + w[g];
			b += f << r[i] | f >> (32 - r[i]);
			a = tmp;
		}
		h[0] += a; h[1] += b; h[2] += c; h[3] += d;
	}
	for (i = 0; i < 16; i++)
		out[i] = h[i / 4] >> (8 * (i % 4));
	free(m);
}

/* ---- local natives ---- */

JNI(jint, init) { return 0; }

JNI(jstring, getServerName)
{
	char t[256];
	pthread_mutex_lock(&mu);
	snprintf(t, sizeof t, "%s", server_name);
	pthread_mutex_unlock(&mu);
	return jstr(env, t);
}

JNI(jstring, calcFileHash, jstring path)
{
	char *p = cstr(env, path), hex[33];
	size_t n;
	unsigned char *d = readfile(p, &n), h[16];
	int i;
	free(p);
	if (!d)
		return jstr(env, "");
	md5(d, n, h);
	free(d);
	for (i = 0; i < 16; i++)
		sprintf(hex + 2 * i, "%02x", h[i]);
	return jstr(env, hex);
}

static jint set_dir(JNIEnv *env, char *dst, jstring path)
{
	char *p = cstr(env, path);
	pthread_mutex_lock(&mu);
	snprintf(dst, 1024, "%s", p ? p : "");
	pthread_mutex_unlock(&mu);
	free(p);
	return 0;
}

JNI(jint, setSaveTempFilePath, jstring p) { return set_dir(env, temp_path, p); }
JNI(jint, setUserinfoPath, jstring p) { return set_dir(env, info_path, p); }

JNI(jboolean, recv, jobject h) { return deliver(env, h); }
JNI(jboolean, send, jobject h) { return deliver(env, h); }

/* ---- natives that name the server ---- */

static jint hcall4(JNIEnv *env, jstring host, const char *name, const char *fmt, jstring a, jstring b, jstring c, jstring d)
{
	char *h = cstr(env, host);
	jint r = icall(env, h, name, fmt, a, b, c, d);
	free(h);
	return r;
}

JNI(jint, reg, jstring phone, jstring pw, jstring ip) { return hcall4(env, ip, "reg", "sss", phone, pw, ip, NULL); }
JNI(jint, setPassword, jstring a, jstring b, jstring c, jstring ip) { return hcall4(env, ip, "setPassword", "ssss", a, b, c, ip); }
JNI(jint, forgotPassword, jstring a, jstring b, jstring name, jstring d) { return hcall4(env, name, "forgotPassword", "ssss", a, b, name, d); }

JNI(jint, getAuthCode, jstring a, jstring b, jstring ip, jboolean z, jstring e)
{
	char *h = cstr(env, ip);
	jint r = icall(env, h, "getAuthCode", "ssszs", a, b, ip, (int)z, e);
	free(h);
	return r;
}

JNI(jint, login, jstring user, jstring pw, jint type, jstring a, jstring b, jboolean receipt)
{
	char *u = cstr(env, user), *h = u ? strchr(u, '@') : NULL;
	jint r;
	if (h && strchr(h, '/'))
		*strchr(h, '/') = 0;
	r = icall(env, h ? h + 1 : NULL, "login", "ssissz", user, pw, type, a, b, (int)receipt);
	free(u);
	return r;
}

JNI(jint, logout)
{
	jint r = icall(env, NULL, "logout", "");
	ev *e;
	pthread_mutex_lock(&mu);
	drop_locked();
	for (; (e = q_head); free(e->line), free(e))
		q_head = e->next;
	q_tail = NULL;
	pthread_mutex_unlock(&mu);
	return r;
}

/* ---- other server-bound natives ---- */

JNI(jint, keepAlive, jboolean f) { return icall(env, NULL, "keepAlive", "z", (int)f); }
JNI(jint, setPresence, jint p) { return icall(env, NULL, "setPresence", "i", p); }
JNI(jint, runAsBackground, jboolean b) { return icall(env, NULL, "runAsBackground", "z", (int)b); }
JNI(jint, setVoiceQuality, jint q)
{
	pthread_mutex_lock(&mu);
	quality = q;
	pthread_mutex_unlock(&mu);
	return icall(env, NULL, "setVoiceQuality", "i", q);
}
JNI(jint, sendMessage, jstring to, jstring m) { return icall(env, NULL, "sendMessage", "ss", to, m); }
JNI(jint, sendMessageState, jstring to, jint st, jstring id) { return icall(env, NULL, "sendMessageState", "sis", to, st, id); }
JNI(jint, sendFile, jstring to, jstring p, jint t, jstring h) { return icall(env, NULL, "sendFile", "ssisf", to, p, t, h, p); }
JNI(jint, sendMUCRoomFile, jstring to, jstring p, jint t, jstring h) { return icall(env, NULL, "sendMUCRoomFile", "ssisf", to, p, t, h, p); }
JNI(jint, getOfflineFile, jobject info, jboolean c) { return icall(env, NULL, "getOfflineFile", "oz", info, (int)c); }
JNI(jint, addBuddy, jstring j, jstring n, jint f) { return icall(env, NULL, "addBuddy", "ssi", j, n, f); }
JNI(jint, queryUser, jstring q) { return icall(env, NULL, "queryUser", "s", q); }
JNI(jint, removeBuddy, jstring j) { return icall(env, NULL, "removeBuddy", "s", j); }
JNI(jint, queryBlacklist) { return icall(env, NULL, "queryBlacklist", ""); }
JNI(jint, addToBlacklist, jobjectArray u) { return icall(env, NULL, "addToBlacklist", "a", u); }
JNI(jint, removeFromBlacklist, jstring u) { return icall(env, NULL, "removeFromBlacklist", "s", u); }
JNIEXPORT jint JNICALL Java_com_calvotec_android_NDK_Jni_sendVoice__Ljava_lang_String_2_3B(JNIEnv *env, jobject self, jstring j, jbyteArray d)
{
	return icall(env, NULL, "sendVoice", "sb", j, d);
}
JNI(jint, getUserinfo, jstring j) { return icall(env, NULL, "getUserinfo", "s", j); }
JNI(jint, setUserinfo, jobject u) { return icall(env, NULL, "setUserinfo", "o", u); }
JNI(jint, queryOnlineUser, jint b, jint e, jobject c) { return icall(env, NULL, "queryOnlineUser", "iio", b, e, c); }
JNI(jint, getPhoto, jstring w, jstring h, jint s, jboolean t) { return icall(env, NULL, "getPhoto", "ssiz", w, h, s, (int)t); }
JNI(jint, deletePhoto, jstring h) { return icall(env, NULL, "deletePhoto", "s", h); }
JNI(jstring, storePhoto, jstring b, jstring p) { return scall(env, NULL, "storePhoto", "ssf", b, p, p); }
JNI(jint, abortStorePhoto, jstring h) { return icall(env, NULL, "abortStorePhoto", "s", h); }
JNI(jint, abortRecvFile, jstring h) { return icall(env, NULL, "abortRecvFile", "s", h); }
JNI(jint, abortSendFile, jstring w, jstring f, jint t) { return icall(env, NULL, "abortSendFile", "ssi", w, f, t); }
JNI(jint, setFileDownloaded, jstring j, jstring h) { return icall(env, NULL, "setFileDownloaded", "ss", j, h); }
JNI(jint, getOfflineMessage) { return icall(env, NULL, "getOfflineMessage", ""); }
JNI(jint, queryOfflineFile) { return icall(env, NULL, "queryOfflineFile", ""); }
JNI(jint, changePassword, jstring a, jstring b) { return icall(env, NULL, "changePassword", "ss", a, b); }
JNI(jint, queryServers) { return icall(env, NULL, "queryServers", ""); }
JNI(jint, setAvatar, jstring p) { return icall(env, NULL, "setAvatar", "sf", p, p); }
JNI(jstring, createMUCRoom) { return scall(env, NULL, "createMUCRoom", ""); }
JNI(jint, joinMUCRoom, jstring r) { return icall(env, NULL, "joinMUCRoom", "s", r); }
JNI(jint, leaveMUCRoom, jstring r) { return icall(env, NULL, "leaveMUCRoom", "s", r); }
JNI(jint, inviteToMUCRoom, jstring r, jstring u) { return icall(env, NULL, "inviteToMUCRoom", "ss", r, u); }
JNI(jint, sendMUCRoomMessage, jstring r, jstring m) { return icall(env, NULL, "sendMUCRoomMessage", "ss", r, m); }
JNI(jint, getMUCRoomHistoryMessage, jstring r, jstring t, jint p, jint s) { return icall(env, NULL, "getMUCRoomHistoryMessage", "ssii", r, t, p, s); }
JNI(jint, queryMUCRooms) { return icall(env, NULL, "queryMUCRooms", ""); }
JNI(jint, queryMUCRoomMembers, jstring r) { return icall(env, NULL, "queryMUCRoomMembers", "s", r); }
JNI(jint, setMUCRoomSubject, jstring r, jstring s) { return icall(env, NULL, "setMUCRoomSubject", "ss", r, s); }
JNI(jstring, joinMUCRoomByCity, jstring p, jstring c) { return scall(env, NULL, "joinMUCRoomByCity", "ss", p, c); }
JNI(jint, vibrate, jstring to) { return icall(env, NULL, "vibrate", "s", to); }
JNI(jint, setCalling, jstring p, jboolean b) { return icall(env, NULL, "setCalling", "sz", p, (int)b); }
JNI(jint, sendAudioRequest, jstring to, jint g, jint p, jstring ip) { return icall(env, NULL, "sendAudioRequest", "siis", to, g, p, ip); }
JNI(jint, acceptAudioRequest, jstring to, jint g, jint p, jstring ip) { return icall(env, NULL, "acceptAudioRequest", "siis", to, g, p, ip); }
JNI(jint, declineAudioRequest, jstring to, jint g) { return icall(env, NULL, "declineAudioRequest", "si", to, g); }
JNI(jint, hangup, jstring p) { return icall(env, NULL, "hangup", "s", p); }
