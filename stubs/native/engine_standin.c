/*
 * Stand-in for the native interpreter engine (libinterpreter-loader.so and libgit.so): a plain
 * engine that is not rebuilt. It exports the JNI methods NativeEngineHolder and
 * NativeEngineLoaderHolder declare and speaks RemGlk JSON: on init it opens a one-line status
 * grid and a buffer window (and a graphics window with the first Blorb picture, if any), prints
 * the story's name and format and asks for a line; each line is echoed with a short reply, one
 * hyperlink and a new line request; "restore" asks for a file with a fileref prompt; "quit" or
 * the app's stop ends the run. Output goes back through NativeEngineHolder.messageMe, or through
 * the output FIFO when the stdout mode is 0. Blorb extraction writes each picture as
 * Pict_%08d.png / .jpg.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>
#include <fcntl.h>

typedef struct Msg { char *text; struct Msg *next; } Msg;

static pthread_mutex_t qlock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t qcond = PTHREAD_COND_INITIALIZER;
static Msg *qhead = NULL, *qtail = NULL;
static volatile int stopRequested = 0;
static volatile int running = 0;

static int stdinMode = 2, stdoutMode = 2;
static char outPath[1024] = "", inPath[1024] = "";
static FILE *outFifo = NULL;

static int pictCount = 0, firstPict = -1, firstW = 0, firstH = 0;
static char firstExt[8] = "png", pictDir[1024] = "";

typedef struct { JNIEnv *env; jobject holder; FILE *in; long gen; int width, height, cw, ch; } Run;

/* ---- output ---- */

static void emit(Run *r, const char *stanza) {
    size_t n = strlen(stanza);
    char *chunk = malloc(n + 3);
    memcpy(chunk, stanza, n);
    strcpy(chunk + n, "\n\n");
    if (stdoutMode == 0 && outPath[0]) {
        if (!outFifo) outFifo = fopen(outPath, "w");
        if (outFifo) { fputs(chunk, outFifo); fflush(outFifo); }
    } else if (r->env && r->holder) {
        JNIEnv *env = r->env;
        jclass cls = (*env)->GetObjectClass(env, r->holder);
        jmethodID mid = (*env)->GetMethodID(env, cls, "messageMe", "(Ljava/lang/String;)Ljava/lang/String;");
        jstring js = (*env)->NewStringUTF(env, chunk);
        jobject ack = (*env)->CallObjectMethod(env, r->holder, mid, js);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        if (ack) (*env)->DeleteLocalRef(env, ack);
        (*env)->DeleteLocalRef(env, js);
        (*env)->DeleteLocalRef(env, cls);
    }
    free(chunk);
}

/* appends s to buf as a JSON string body */
static void jesc(char *buf, size_t cap, const char *s) {
    size_t n = strlen(buf);
    for (; *s && n + 8 < cap; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { buf[n++] = '\\'; buf[n++] = c; }
        else if (c == '\n') { buf[n++] = '\\'; buf[n++] = 'n'; }
        else if (c < 0x20) { n += sprintf(buf + n, "\\u%04x", c); }
        else buf[n++] = c;
    }
    buf[n] = 0;
}

static void cat(char *buf, size_t cap, const char *fmt, long a, long b) {
    size_t n = strlen(buf);
    snprintf(buf + n, cap - n, fmt, a, b);
}

/* a buffer run: style and text, with a hyperlink value when link > 0 */
static void run(char *buf, size_t cap, const char *style, const char *text, int link) {
    size_t n = strlen(buf);
    cat(buf, cap, n > 0 && buf[n - 1] == '}' ? ",{\"style\":\"" : "{\"style\":\"", 0, 0);
    jesc(buf, cap, style);
    cat(buf, cap, "\",\"text\":\"", 0, 0);
    jesc(buf, cap, text);
    if (link > 0) cat(buf, cap, "\",\"hyperlink\":%ld}", link, 0);
    else cat(buf, cap, "\"}", 0, 0);
}

static void lineInput(char *buf, size_t cap, Run *r) {
    cat(buf, cap, "\"input\":[{\"id\":2,\"gen\":%ld,\"type\":\"line\",\"maxlen\":256}]", r->gen, 0);
}

/* ---- input ---- */

static char *nextMessage(Run *r) {
    if (r->in) {
        static char line[65536];
        while (!stopRequested) {
            if (fgets(line, sizeof line, r->in)) {
                if (line[0] == '\n' || strncmp(line, "hello_from_Java", 15) == 0) continue;
                return strdup(line);
            }
            clearerr(r->in);
            usleep(50000);
        }
        return NULL;
    }
    pthread_mutex_lock(&qlock);
    while (!qhead && !stopRequested) pthread_cond_wait(&qcond, &qlock);
    Msg *m = qhead;
    if (m) { qhead = m->next; if (!qhead) qtail = NULL; }
    pthread_mutex_unlock(&qlock);
    if (!m) return NULL;
    char *t = m->text;
    free(m);
    return t;
}

static long jint_of(const char *json, const char *key, long dflt) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = strstr(json, pat);
    if (!p) return dflt;
    p = strchr(p + strlen(pat), ':');
    return p ? strtol(p + 1, NULL, 10) : dflt;
}

/* the string value of key, unescaped, in out; returns 0 when absent or not a string */
static int jstr_of(const char *json, const char *key, char *out, size_t cap) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = strstr(json, pat);
    if (!p) return 0;
    p = strchr(p + strlen(pat), ':');
    if (!p) return 0;
    p++;
    while (*p == ' ') p++;
    if (*p != '"') return 0;
    size_t n = 0;
    for (p++; *p && *p != '"' && n + 1 < cap; p++) {
        if (*p == '\\' && p[1]) {
            p++;
            if (*p == 'n') out[n++] = '\n';
            else if (*p == 'u' && p[1] && p[2] && p[3] && p[4]) { out[n++] = '?'; p += 4; }
            else out[n++] = *p;
        } else out[n++] = *p;
    }
    out[n] = 0;
    return 1;
}

/* ---- story ---- */

static unsigned long be32(const unsigned char *b) {
    return ((unsigned long) b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3];
}

static const char *storyFormat(const char *path) {
    unsigned char h[64] = {0};
    FILE *f = fopen(path, "rb");
    if (!f) return "missing";
    size_t n = fread(h, 1, sizeof h, f);
    fclose(f);
    if (n >= 12 && !memcmp(h, "FORM", 4) && !memcmp(h + 8, "IFRS", 4)) return "Blorb";
    if (n >= 4 && !memcmp(h, "Glul", 4)) return "Glulx";
    if (n >= 9 && !memcmp(h, "TADS2 bin", 9)) return "TADS 2";
    if (n >= 8 && !memcmp(h, "T3-image", 8)) return "TADS 3";
    if (n >= 1 && h[0] >= 1 && h[0] <= 8) return "Z-code";
    return "unknown";
}

static void startScreen(Run *r, const char *story, const char *engine) {
    static char b[16384];
    const char *slash = strrchr(story, '/');
    const char *name = slash ? slash + 1 : story;
    int gridH = r->ch, graphH = 0;
    if (firstPict >= 0) {
        graphH = firstH > 0 ? firstH : r->height / 3;
        if (graphH > r->height / 3) graphH = r->height / 3;
    }
    b[0] = 0;
    cat(b, sizeof b, "{\"type\":\"update\",\"gen\":%ld,\"windows\":[", r->gen, 0);
    cat(b, sizeof b, "{\"id\":1,\"type\":\"grid\",\"rock\":202,\"gridwidth\":%ld,\"gridheight\":1,\"left\":0,\"top\":0,", r->width / (r->cw > 0 ? r->cw : 1), 0);
    cat(b, sizeof b, "\"width\":%ld,\"height\":%ld},", r->width, gridH);
    if (firstPict >= 0) {
        cat(b, sizeof b, "{\"id\":3,\"type\":\"graphics\",\"rock\":203,\"left\":0,\"top\":%ld,\"width\":%ld,", gridH, r->width);
        cat(b, sizeof b, "\"height\":%ld,\"graphwidth\":%ld,", graphH, r->width);
        cat(b, sizeof b, "\"graphheight\":%ld},", graphH, 0);
    }
    cat(b, sizeof b, "{\"id\":2,\"type\":\"buffer\",\"rock\":201,\"left\":0,\"top\":%ld,\"width\":%ld,", gridH + graphH, r->width);
    cat(b, sizeof b, "\"height\":%ld}],\"content\":[", r->height - gridH - graphH, 0);
    cat(b, sizeof b, "{\"id\":1,\"lines\":[{\"line\":0,\"content\":[", 0, 0);
    run(b, sizeof b, "normal", name, 0);
    cat(b, sizeof b, "]}]},", 0, 0);
    if (firstPict >= 0) {
        cat(b, sizeof b, "{\"id\":3,\"draw\":[{\"special\":\"image\",\"image\":%ld,\"url\":\"file://", firstPict, 0);
        jesc(b, sizeof b, pictDir);
        cat(b, sizeof b, "/pict-%ld.", firstPict, 0);
        jesc(b, sizeof b, firstExt);
        cat(b, sizeof b, "\",\"x\":0,\"y\":0,\"width\":%ld,\"height\":%ld}]},", firstW, firstH > graphH ? graphH : firstH);
    }
    cat(b, sizeof b, "{\"id\":2,\"clear\":true,\"text\":[{\"content\":[", 0, 0);
    run(b, sizeof b, "header", name, 0);
    cat(b, sizeof b, "]},{\"content\":[", 0, 0);
    char fmt[512];
    snprintf(fmt, sizeof fmt, "Format: %s. Engine: %s.", storyFormat(story), engine);
    run(b, sizeof b, "normal", fmt, 0);
    if (pictCount > 0) {
        snprintf(fmt, sizeof fmt, " Pictures: %d.", pictCount);
        run(b, sizeof b, "normal", fmt, 0);
    }
    cat(b, sizeof b, "]},{\"content\":[", 0, 0);
    run(b, sizeof b, "normal", ">", 0);
    cat(b, sizeof b, "]}]}],", 0, 0);
    lineInput(b, sizeof b, r);
    cat(b, sizeof b, "}", 0, 0);
    emit(r, b);
}

/* the next update: the player's line echoed after the prompt (when echo is not NULL), then text */
static void reply(Run *r, const char *echo, const char *text, int link, int ask) {
    static char b[16384];
    b[0] = 0;
    cat(b, sizeof b, "{\"type\":\"update\",\"gen\":%ld,\"content\":[{\"id\":2,\"text\":[", r->gen, 0);
    if (echo) {
        cat(b, sizeof b, "{\"append\":true,\"content\":[", 0, 0);
        run(b, sizeof b, "input", echo, 0);
        cat(b, sizeof b, "]},", 0, 0);
    }
    cat(b, sizeof b, "{\"content\":[", 0, 0);
    run(b, sizeof b, "normal", text, 0);
    if (link > 0) {
        run(b, sizeof b, "normal", " ", 0);
        run(b, sizeof b, "emphasized", "[look]", link);
    }
    cat(b, sizeof b, "]}", 0, 0);
    if (ask) {
        cat(b, sizeof b, ",{\"content\":[", 0, 0);
        run(b, sizeof b, "normal", ">", 0);
        cat(b, sizeof b, "]}]}],", 0, 0);
        lineInput(b, sizeof b, r);
        cat(b, sizeof b, "}", 0, 0);
    } else {
        cat(b, sizeof b, "]}]}", 0, 0);
    }
    emit(r, b);
}

/* the engine loop: returns when the player quits or the app stops the engine */
static int runStory(Run *r, const char *story, const char *engine) {
    char type[64], value[4096], text[4400];
    int started = 0, awaitingFile = 0;
    char *m;
    while ((m = nextMessage(r)) != NULL) {
        if (!jstr_of(m, "type", type, sizeof type)) { free(m); continue; }
        /* a stop left over from an earlier run comes before init: skip it */
        if (!strcmp(type, "stop")) { free(m); if (started) break; continue; }
        if (!strcmp(type, "init")) {
            r->width = (int) jint_of(m, "width", 800);
            r->height = (int) jint_of(m, "height", 480);
            r->cw = (int) jint_of(m, "charwidth", 9);
            r->ch = (int) jint_of(m, "charheight", 18);
            r->gen = 1;
            started = 1;
            startScreen(r, story, engine);
        } else if (!started) {
            /* RemGlk takes nothing before init */
        } else if (!strcmp(type, "specialresponse") && awaitingFile) {
            awaitingFile = 0;
            r->gen++;
            if (jstr_of(m, "value", value, sizeof value) && value[0]) snprintf(text, sizeof text, "Restoring from %s.", value);
            else snprintf(text, sizeof text, "Restore cancelled.");
            reply(r, NULL, text, 0, 1);
        } else if (!strcmp(type, "line") || !strcmp(type, "char")) {
            jstr_of(m, "value", value, sizeof value);
            r->gen++;
            if (!strcmp(value, "quit")) {
                reply(r, value, "Goodbye.", 0, 0);
                free(m);
                break;
            } else if (!strcmp(value, "restore")) {
                static char b[1024];
                b[0] = 0;
                cat(b, sizeof b, "{\"type\":\"update\",\"gen\":%ld,\"specialinput\":{\"type\":\"fileref_prompt\",\"filemode\":\"read\",\"filetype\":\"save\"}}", r->gen, 0);
                awaitingFile = 1;
                emit(r, b);
            } else {
                snprintf(text, sizeof text, "You said: %s.", value);
                reply(r, value, text, 1, 1);
            }
        } else if (!strcmp(type, "hyperlink")) {
            r->gen++;
            snprintf(text, sizeof text, "You followed link %ld.", jint_of(m, "value", 0));
            reply(r, NULL, text, 0, 1);
        } else if (!strcmp(type, "timer") || !strcmp(type, "arrange") || !strcmp(type, "refresh")) {
            r->gen++;
            reply(r, NULL, "", 0, 1);
        }
        free(m);
    }
    return 0;
}

static int engineMain(JNIEnv *env, jobject thiz, const char *story, const char *engine) {
    Run r = { env, thiz, NULL, 0, 800, 480, 9, 18 };
    if (stdinMode != 2 && inPath[0]) r.in = fopen(inPath, "r");
    stopRequested = 0;
    int rc = runStory(&r, story, engine);
    if (r.in) fclose(r.in);
    if (outFifo) { fclose(outFifo); outFifo = NULL; }
    pthread_mutex_lock(&qlock);
    while (qhead) { Msg *m = qhead; qhead = m->next; free(m->text); free(m); }
    qtail = NULL;
    pthread_mutex_unlock(&qlock);
    return rc;
}

/* ---- JNI: NativeEngineLoaderHolder ---- */

JNIEXPORT jint JNICALL Java_com_selrino_thunderword_interpreterengine_NativeEngineLoaderHolder_loadInterpreterEngineAndStart(
        JNIEnv *env, jobject thiz, jstring storyPath, jstring enginePath, jint argc, jobjectArray argv) {
    (void) storyPath;
    if (__sync_lock_test_and_set(&running, 1)) return 1;
    jsize n = argv ? (*env)->GetArrayLength(env, argv) : 0;
    if (argc > n) argc = n;
    jstring js = argc > 0 ? (jstring) (*env)->GetObjectArrayElement(env, argv, argc - 1) : NULL;
    const char *story = js ? (*env)->GetStringUTFChars(env, js, NULL) : "";
    const char *engPath = enginePath ? (*env)->GetStringUTFChars(env, enginePath, NULL) : "";
    char engine[256] = "";
    const char *slash = strrchr(engPath, '/');
    snprintf(engine, sizeof engine, "%s", slash ? slash + 1 : engPath);
    size_t el = strlen(engine);
    if (el > 6 && !strncmp(engine, "lib", 3) && !strcmp(engine + el - 3, ".so")) {
        engine[el - 3] = 0;
        memmove(engine, engine + 3, el - 5);
    }
    int rc = engineMain(env, thiz, story, engine);
    if (js) (*env)->ReleaseStringUTFChars(env, js, story);
    if (enginePath) (*env)->ReleaseStringUTFChars(env, enginePath, engPath);
    __sync_lock_release(&running);
    return rc;
}

static int writeFile(const char *path, const unsigned char *data, unsigned long len) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    int ok = fwrite(data, 1, len, f) == len;
    return fclose(f) == 0 && ok;
}

/* width and height of a PNG or JPEG image */
static void imageSize(const unsigned char *d, unsigned long len, int png, int *w, int *h) {
    *w = *h = 0;
    if (png) {
        if (len >= 24) { *w = (int) be32(d + 16); *h = (int) be32(d + 20); }
        return;
    }
    unsigned long i = 2;
    while (i + 9 < len) {
        if (d[i] != 0xFF) { i++; continue; }
        unsigned char mk = d[i + 1];
        if (mk >= 0xC0 && mk <= 0xCF && mk != 0xC4 && mk != 0xC8 && mk != 0xCC) {
            *h = (d[i + 5] << 8) | d[i + 6];
            *w = (d[i + 7] << 8) | d[i + 8];
            return;
        }
        i += 2 + ((d[i + 2] << 8) | d[i + 3]);
    }
}

/* 0 done, 3 not a Blorb, 4 a picture not written, 5 a picture of unknown type; 1 story unreadable,
   2 folder not writable, 10 broken Blorb index */
static int extractBlorb(const char *story, const char *dir) {
    pictCount = 0; firstPict = -1; firstW = firstH = 0;
    snprintf(pictDir, sizeof pictDir, "%s", dir);
    FILE *f = fopen(story, "rb");
    if (!f) return 1;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *d = malloc(len > 0 ? len : 1);
    long got = fread(d, 1, len, f);
    fclose(f);
    if (got != len) { free(d); return 1; }
    if (len < 12 || memcmp(d, "FORM", 4) || memcmp(d + 8, "IFRS", 4)) { free(d); return 3; }
    if (access(dir, W_OK) != 0) { free(d); return 2; }
    long p = 12, ridx = -1;
    while (p + 8 <= len) {
        unsigned long clen = be32(d + p + 4);
        if (!memcmp(d + p, "RIdx", 4)) { ridx = p; break; }
        p += 8 + clen + (clen & 1);
    }
    if (ridx < 0 || ridx + 12 > len) { free(d); return 10; }
    unsigned long count = be32(d + ridx + 8);
    if (ridx + 12 + count * 12 > (unsigned long) len) { free(d); return 10; }
    int rc = 0;
    for (unsigned long i = 0; i < count; i++) {
        const unsigned char *e = d + ridx + 12 + i * 12;
        if (memcmp(e, "Pict", 4)) continue;
        unsigned long num = be32(e + 4), start = be32(e + 8);
        if (start + 8 > (unsigned long) len) { rc = 10; break; }
        unsigned long clen = be32(d + start + 4);
        if (start + 8 + clen > (unsigned long) len) { rc = 10; break; }
        int png = !memcmp(d + start, "PNG ", 4), jpg = !memcmp(d + start, "JPEG", 4);
        if (!png && !jpg) { if (!rc) rc = 5; continue; }
        char path[1200];
        snprintf(path, sizeof path, "%s/Pict_%08lu.%s", dir, num, png ? "png" : "jpg");
        if (!writeFile(path, d + start + 8, clen)) { rc = 4; continue; }
        if (firstPict < 0) {
            firstPict = (int) num;
            snprintf(firstExt, sizeof firstExt, "%s", png ? "png" : "jpeg");
            imageSize(d + start + 8, clen, png, &firstW, &firstH);
        }
        pictCount++;
    }
    free(d);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_selrino_thunderword_interpreterengine_NativeEngineLoaderHolder_extractStoryBlorbFilesToDirectory(
        JNIEnv *env, jobject thiz, jstring storyPath, jstring folder) {
    (void) thiz;
    const char *story = (*env)->GetStringUTFChars(env, storyPath, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, folder, NULL);
    int rc = extractBlorb(story, dir);
    (*env)->ReleaseStringUTFChars(env, storyPath, story);
    (*env)->ReleaseStringUTFChars(env, folder, dir);
    return rc;
}

/* ---- JNI: NativeEngineHolder ---- */

JNIEXPORT jstring JNICALL Java_com_selrino_thunderword_interpreterengine_NativeEngineHolder_interfaceWithEngineMain(
        JNIEnv *env, jobject thiz, jobjectArray args) {
    if (__sync_lock_test_and_set(&running, 1)) return (*env)->NewStringUTF(env, "Engine already running.");
    jstring js = args && (*env)->GetArrayLength(env, args) > 0 ? (jstring) (*env)->GetObjectArrayElement(env, args, 0) : NULL;
    const char *story = js ? (*env)->GetStringUTFChars(env, js, NULL) : "";
    pictCount = 0; firstPict = -1;
    int rc = engineMain(env, thiz, story, "git");
    if (js) (*env)->ReleaseStringUTFChars(env, js, story);
    __sync_lock_release(&running);
    char msg[64];
    snprintf(msg, sizeof msg, "\nEngine exited, code %d.\n", rc);
    return (*env)->NewStringUTF(env, msg);
}

JNIEXPORT jstring JNICALL Java_com_selrino_thunderword_interpreterengine_NativeEngineHolder_setupNativeStdInOutRedirect(
        JNIEnv *env, jobject thiz, jint inMode, jint outMode, jstring engineOut, jstring engineIn) {
    (void) thiz;
    const char *o = (*env)->GetStringUTFChars(env, engineOut, NULL);
    const char *i = (*env)->GetStringUTFChars(env, engineIn, NULL);
    stdinMode = inMode;
    stdoutMode = outMode;
    snprintf(outPath, sizeof outPath, "%s", o);
    snprintf(inPath, sizeof inPath, "%s", i);
    (*env)->ReleaseStringUTFChars(env, engineOut, o);
    (*env)->ReleaseStringUTFChars(env, engineIn, i);
    if (stdoutMode == 0) {
        unlink(outPath);
        mkfifo(outPath, 0600);
    }
    char msg[2200];
    snprintf(msg, sizeof msg, "redirect stdin mode %d stdout mode %d out %s in %s", stdinMode, stdoutMode, outPath, inPath);
    return (*env)->NewStringUTF(env, msg);
}

JNIEXPORT jint JNICALL Java_com_selrino_thunderword_interpreterengine_NativeEngineHolder_setWorkingDirectory(
        JNIEnv *env, jobject thiz, jstring dir) {
    (void) thiz;
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    int rc = chdir(d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_selrino_thunderword_interpreterengine_NativeEngineHolder_printfTest(JNIEnv *env, jobject thiz) {
    (void) thiz;
    printf("printfTest from the engine stand-in\n");
    fflush(stdout);
    return (*env)->NewStringUTF(env, "printfTest from the engine stand-in");
}

JNIEXPORT jint JNICALL Java_com_selrino_thunderword_interpreterengine_NativeEngineHolder_queueToStandardInput(
        JNIEnv *env, jobject thiz, jstring line) {
    (void) thiz;
    const char *s = (*env)->GetStringUTFChars(env, line, NULL);
    Msg *m = malloc(sizeof *m);
    m->text = strdup(s);
    m->next = NULL;
    (*env)->ReleaseStringUTFChars(env, line, s);
    pthread_mutex_lock(&qlock);
    if (qtail) qtail->next = m; else qhead = m;
    qtail = m;
    pthread_cond_signal(&qcond);
    pthread_mutex_unlock(&qlock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selrino_thunderword_interpreterengine_NativeEngineHolder_shutdownNativeEngine(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    if (!running) return 0;
    pthread_mutex_lock(&qlock);
    stopRequested = 1;
    pthread_cond_broadcast(&qcond);
    pthread_mutex_unlock(&qlock);
    return 4;
}
