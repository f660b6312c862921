/*
 * MidooEngine.c: a plain stand-in for the product's native input engine (libMidooEngine).
 * The real engine is not rebuilt here: there is no lexicon, language model or handwriting
 * recognition. Each JNI function declared in engine/Native*.kt answers from its input, in the
 * wire format its Kotlin callers parse (engine/Codec.kt: rows split by '\n', fields by '\t').
 *
 * Strings cross as UTF-16 (GetStringRegion / NewString), so emoji and other non-BMP text
 * survive; the C literals below are UTF-8 and are decoded on the way out.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(obj, name) JNICALL Java_com_qualavia_midoo_engine_##obj##_##name

/* ---- UTF-16 text buffer ---- */

typedef struct { jchar *s; jsize n, cap; } Buf;

static void put(Buf *b, jchar c) {
    if (b->n == b->cap) {
        jsize cap = b->cap ? b->cap * 2 : 64;
        jchar *s = realloc(b->s, (size_t)cap * sizeof(jchar));
        if (!s) return;
        b->s = s;
        b->cap = cap;
    }
    b->s[b->n++] = c;
}

static void put_cp(Buf *b, jint cp) {
    if (cp < 0 || cp > 0x10FFFF) return;
    if (cp > 0xFFFF) {
        cp -= 0x10000;
        put(b, (jchar)(0xD800 + (cp >> 10)));
        put(b, (jchar)(0xDC00 + (cp & 0x3FF)));
    } else {
        put(b, (jchar)cp);
    }
}

static void put_chars(Buf *b, const jchar *s, jsize n) {
    for (jsize i = 0; i < n; i++) put(b, s[i]);
}

/* Decodes UTF-8 (the C literals in this file, and ASCII). */
static void put_utf8(Buf *b, const char *u) {
    const unsigned char *p = (const unsigned char *)u;
    while (*p) {
        jint cp;
        int more;
        if (*p < 0x80) { cp = *p; more = 0; }
        else if ((*p & 0xE0) == 0xC0) { cp = *p & 0x1F; more = 1; }
        else if ((*p & 0xF0) == 0xE0) { cp = *p & 0x0F; more = 2; }
        else { cp = *p & 0x07; more = 3; }
        p++;
        while (more-- > 0 && (*p & 0xC0) == 0x80) cp = (cp << 6) | (*p++ & 0x3F);
        put_cp(b, cp);
    }
}

static void put_int(Buf *b, long v) {
    char num[24];
    snprintf(num, sizeof num, "%ld", v);
    put_utf8(b, num);
}

/* Copies a Java string into a fresh Buf (free its .s when done). */
static Buf read_str(JNIEnv *env, jstring js) {
    Buf b = {NULL, 0, 0};
    if (!js) return b;
    jsize n = (*env)->GetStringLength(env, js);
    b.s = malloc((size_t)(n + 1) * sizeof(jchar));
    if (!b.s) return b;
    (*env)->GetStringRegion(env, js, 0, n, b.s);
    b.n = b.cap = n;
    return b;
}

static void put_str(Buf *b, JNIEnv *env, jstring js) {
    Buf t = read_str(env, js);
    put_chars(b, t.s, t.n);
    free(t.s);
}

/* Makes a Java string of the buffer and frees it. */
static jstring take(JNIEnv *env, Buf *b) {
    static const jchar none = 0;
    jstring r = (*env)->NewString(env, b->s ? b->s : &none, b->n);
    free(b->s);
    b->s = NULL;
    b->n = b->cap = 0;
    return r;
}

/* Like take, but an empty buffer gives null (the Kotlin side reads null as "nothing"). */
static jstring take_or_null(JNIEnv *env, Buf *b) {
    if (b->n > 0) return take(env, b);
    free(b->s);
    return NULL;
}

static jstring text_of(JNIEnv *env, const char *utf8) {
    Buf b = {NULL, 0, 0};
    put_utf8(&b, utf8);
    return take(env, &b);
}

static int is_space(jchar c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == 0x3000;
}

static void trim(Buf *b) {
    jsize start = 0;
    while (b->n > 0 && is_space(b->s[b->n - 1])) b->n--;
    while (start < b->n && is_space(b->s[start])) start++;
    if (start > 0) {
        memmove(b->s, b->s + start, (size_t)(b->n - start) * sizeof(jchar));
        b->n -= start;
    }
}

static int same(const Buf *a, const Buf *b) {
    return a->n == b->n && (a->n == 0 || memcmp(a->s, b->s, (size_t)a->n * sizeof(jchar)) == 0);
}

static jchar lower(jchar c) { return c >= 'A' && c <= 'Z' ? (jchar)(c + 32) : c; }
static jchar upper(jchar c) { return c >= 'a' && c <= 'z' ? (jchar)(c - 32) : c; }

/* A short ASCII string (language codes, comma lists); other characters become '?'. */
static void ascii(JNIEnv *env, jstring js, char *out, int cap) {
    Buf t = read_str(env, js);
    int n = 0;
    for (jsize i = 0; i < t.n && n < cap - 1; i++) out[n++] = t.s[i] < 0x80 ? (char)t.s[i] : '?';
    out[n] = 0;
    free(t.s);
}

/* ---- languages (core/Lang.kt, core/LearningPair.kt) ---- */

typedef struct {
    const char *code, *name, *english, *autonym, *voice, *locale, *shortName;
} Lang;

/* name is the Chinese source string that Lang.name passes through L(). */
static const Lang LANGS[] = {
    {"zh", "中文", "Chinese", "中文", "zh-default", "zh-CN", "中"},
    {"en", "英语", "English", "English", "en-default", "en-US", "EN"},
    {"es", "西班牙语", "Spanish", "Español", "es-default", "es-ES", "ES"},
    {"ja", "日语", "Japanese", "日本語", "ja-default", "ja-JP", "日"},
    {"ko", "韩语", "Korean", "한국어", "ko-default", "ko-KR", "한"},
    {"fr", "法语", "French", "Français", "fr-default", "fr-FR", "FR"},
};
#define LANG_COUNT ((int)(sizeof LANGS / sizeof LANGS[0]))

static const Lang *lang_of(const char *code) {
    for (int i = 0; i < LANG_COUNT; i++)
        if (strcmp(LANGS[i].code, code) == 0) return &LANGS[i];
    return NULL;
}

/* 0 Latin, 1 Han/kana, 2 Hangul */
static int script_of(const char *code) {
    if (strcmp(code, "zh") == 0 || strcmp(code, "ja") == 0) return 1;
    if (strcmp(code, "ko") == 0) return 2;
    return 0;
}

/* Looks at the characters only: kana → ja, Hangul → ko, Han → zh, Latin letters → en. */
static const char *detect(const Buf *t) {
    int han = 0, latin = 0;
    for (jsize i = 0; i < t->n; i++) {
        jchar c = t->s[i];
        if (c >= 0x3040 && c <= 0x30FF) return "ja";
        if ((c >= 0xAC00 && c <= 0xD7AF) || (c >= 0x1100 && c <= 0x11FF) || (c >= 0x3130 && c <= 0x318F)) return "ko";
        if ((c >= 0x3400 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF)) han = 1;
        else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 0xC0 && c <= 0x24F && c != 0xD7 && c != 0xF7)) latin = 1;
    }
    return han ? "zh" : latin ? "en" : "";
}

static int in_list(const char *list, const char *code) {
    size_t n = strlen(code);
    for (const char *p = list; *p; ) {
        const char *end = strchr(p, ',');
        size_t len = end ? (size_t)(end - p) : strlen(p);
        if (len == n && strncmp(p, code, n) == 0) return 1;
        if (!end) break;
        p = end + 1;
    }
    return 0;
}

static int items(const char *list) {
    int k = *list ? 1 : 0;
    for (const char *p = list; *p; p++) if (*p == ',') k++;
    return k;
}

/* Appends a known code to a comma list (out holds 64 bytes) unless present or full. */
static void add(char *out, const char *code, int max) {
    if (!lang_of(code) || in_list(out, code) || items(out) >= max) return;
    if (*out) strcat(out, ",");
    strcat(out, code);
}

/* Calls add for each entry of a comma list. */
static void add_all(char *out, const char *list, int max, const char *except) {
    char item[16];
    for (const char *p = list; *p; ) {
        const char *end = strchr(p, ',');
        size_t len = end ? (size_t)(end - p) : strlen(p);
        if (len < sizeof item) {
            memcpy(item, p, len);
            item[len] = 0;
            if (strcmp(item, except) != 0) add(out, item, max);
        }
        if (!end) break;
        p = end + 1;
    }
}

static jstring pair_of(JNIEnv *env, const char *native, const char *learning) {
    char out[40];
    snprintf(out, sizeof out, "%s,%s", native, learning);
    return (*env)->NewStringUTF(env, out);
}

/* ---- shared state ---- */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Buf raw_code;          /* the composing buffer (UTF-16) */
static Buf translate_prompt;  /* the last text given to setTranslatePrompt */

static const char *DEFAULT_TRANSLATE_PROMPT =
    "把用户的文字翻译成目标语言。只输出译文本身，不要解释、不要加引号。";
static const char *DEFAULT_REPLY_STYLE = "回复自然、得体、简短，像平时聊天一样。";

/*
 * Learning, in its plainest form: a candidate chosen for the first time is pending; once the
 * keyboard has waited LEARN_DELAY_MS and confirms it, it is learned and handed out once by
 * takeNewlyLearnedWords. The lists hold words separated by U+001F.
 */
#define LEARN_DELAY_MS 1500
static Buf pending, newly, learned;

/* Start of word w in list, or -1. */
static jsize find_word(const Buf *list, const jchar *w, jsize n) {
    for (jsize i = 0; i < list->n;) {
        jsize end = i;
        while (end < list->n && list->s[end] != 0x1F) end++;
        if (end - i == n && memcmp(list->s + i, w, n * sizeof(jchar)) == 0) return i;
        i = end + 1;
    }
    return -1;
}

static void add_word(Buf *list, const jchar *w, jsize n) {
    if (list->n > 0) put(list, 0x1F);
    put_chars(list, w, n);
}

/* Removes word w and one separator next to it. */
static void remove_word(Buf *list, const jchar *w, jsize n) {
    jsize at = find_word(list, w, n), end;
    if (at < 0) return;
    end = at + n < list->n ? at + n + 1 : at + n;
    if (end == list->n && at > 0) at--;
    memmove(list->s + at, list->s + end, (list->n - end) * sizeof(jchar));
    list->n -= end - at;
}

static void append(jint ch) {
    pthread_mutex_lock(&lock);
    put_cp(&raw_code, ch);
    pthread_mutex_unlock(&lock);
}

/* A shared buffer as a Java string, emptied when clear is set. */
static jstring shared_string(JNIEnv *env, Buf *b, int clear) {
    pthread_mutex_lock(&lock);
    static const jchar none = 0;
    jstring r = (*env)->NewString(env, b->n ? b->s : &none, b->n);
    if (clear) b->n = 0;
    pthread_mutex_unlock(&lock);
    return r;
}

static jstring raw_string(JNIEnv *env, int clear) { return shared_string(env, &raw_code, clear); }

/* ======== NativeEngine ======== */

JNIEXPORT jboolean FN(NativeEngine, load)(JNIEnv *env, jclass cls, jstring regions, jstring userLexiconPath, jstring home) { return JNI_TRUE; }
JNIEXPORT void FN(NativeEngine, warmUp)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(NativeEngine, setOptions)(JNIEnv *env, jclass cls, jint layout, jstring shuangpin, jint fuzzy, jboolean emoji, jboolean englishMix) {}

JNIEXPORT void FN(NativeEngine, input)(JNIEnv *env, jclass cls, jint ch) { append(ch); }
JNIEXPORT void FN(NativeEngine, reloadCloud)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(NativeEngine, inputDeferred)(JNIEnv *env, jclass cls, jint ch) { append(ch); }
JNIEXPORT jboolean FN(NativeEngine, prepareCorrection)(JNIEnv *env, jclass cls, jstring raw) { return JNI_FALSE; }
JNIEXPORT void FN(NativeEngine, inputTouch)(JNIEnv *env, jclass cls, jint ch, jint alt, jint closenessMilli) { append(ch); }
JNIEXPORT void FN(NativeEngine, inputDeferredTouch)(JNIEnv *env, jclass cls, jint ch, jint alt, jint closenessMilli) { append(ch); }

JNIEXPORT void FN(NativeEngine, saveUser)(JNIEnv *env, jclass cls, jboolean async) {}
/* A chain ended without learning (a no-learning field) drops what is still pending. */
JNIEXPORT void FN(NativeEngine, endChain)(JNIEnv *env, jclass cls, jboolean learn) {
    pthread_mutex_lock(&lock);
    if (!learn) pending.n = 0;
    pthread_mutex_unlock(&lock);
}
JNIEXPORT void FN(NativeEngine, reset)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    raw_code.n = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring FN(NativeEngine, commitFirst)(JNIEnv *env, jclass cls) { return raw_string(env, 1); }
JNIEXPORT jstring FN(NativeEngine, commitRaw)(JNIEnv *env, jclass cls) { return raw_string(env, 1); }
/* The one candidate is the typed text; chosen for the first time, it waits to be learned. */
JNIEXPORT jstring FN(NativeEngine, select)(JNIEnv *env, jclass cls, jint index) {
    pthread_mutex_lock(&lock);
    if (raw_code.n > 0 && find_word(&learned, raw_code.s, raw_code.n) < 0 && find_word(&pending, raw_code.s, raw_code.n) < 0)
        add_word(&pending, raw_code.s, raw_code.n);
    pthread_mutex_unlock(&lock);
    return raw_string(env, 1);
}

/* Drops the last character (a surrogate pair counts as one). */
JNIEXPORT jboolean FN(NativeEngine, backspace)(JNIEnv *env, jclass cls) {
    jboolean dropped = JNI_FALSE;
    pthread_mutex_lock(&lock);
    jsize n = raw_code.n;
    if (n > 0) {
        if (n > 1 && (raw_code.s[n - 1] & 0xFC00) == 0xDC00 && (raw_code.s[n - 2] & 0xFC00) == 0xD800) n -= 2;
        else n -= 1;
        raw_code.n = n;
        dropped = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return dropped;
}

/* A backspace right after a commit: the pending word that the text before the cursor ends with is not learned. */
JNIEXPORT jboolean FN(NativeEngine, backspaceCommitted)(JNIEnv *env, jclass cls, jstring contextBefore, jstring selectedText) {
    Buf before = read_str(env, contextBefore);
    jboolean dropped = JNI_FALSE;
    pthread_mutex_lock(&lock);
    jsize start = pending.n;
    while (start > 0 && pending.s[start - 1] != 0x1F) start--;
    jsize n = pending.n - start;
    if (n > 0 && before.n >= n && memcmp(before.s + before.n - n, pending.s + start, n * sizeof(jchar)) == 0) {
        pending.n = start > 0 ? start - 1 : 0;
        dropped = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    free(before.s);
    return dropped;
}
/* -1: no learning is pending. */
JNIEXPORT jlong FN(NativeEngine, nextPendingLearningDelayMs)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jlong delay = pending.n > 0 ? LEARN_DELAY_MS : -1;
    pthread_mutex_unlock(&lock);
    return delay;
}
JNIEXPORT void FN(NativeEngine, noteCommittedContext)(JNIEnv *env, jclass cls, jstring context) {}
JNIEXPORT void FN(NativeEngine, setLeftContext)(JNIEnv *env, jclass cls, jstring ctx) {}
JNIEXPORT void FN(NativeEngine, learnFollow)(JNIEnv *env, jclass cls, jstring previous, jstring next) {}
JNIEXPORT void FN(NativeEngine, undoLearnedWord)(JNIEnv *env, jclass cls, jstring text) {
    Buf w = read_str(env, text);
    pthread_mutex_lock(&lock);
    remove_word(&learned, w.s, w.n);
    remove_word(&newly, w.s, w.n);
    remove_word(&pending, w.s, w.n);
    pthread_mutex_unlock(&lock);
    free(w.s);
}
JNIEXPORT void FN(NativeEngine, noteCommittedExternally)(JNIEnv *env, jclass cls, jstring text) {}
/* Words learned since the last call, U+001F-separated; each is handed out once. */
JNIEXPORT jstring FN(NativeEngine, takeNewlyLearnedWords)(JNIEnv *env, jclass cls) { return shared_string(env, &newly, 1); }
JNIEXPORT void FN(NativeEngine, setDeferNeuralRerank)(JNIEnv *env, jclass cls, jboolean on) {}
JNIEXPORT void FN(NativeEngine, cancelBackgroundWork)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(NativeEngine, beginBackgroundWork)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(NativeEngine, endBackgroundWork)(JNIEnv *env, jclass cls) {}

/*
 * One candidate row: text \t kind \t consumed \t syllables \t comment. The kind "word" matches
 * no Candidate.Kind code, so Kind.of gives its default, WORD.
 */
JNIEXPORT jstring FN(NativeEngine, candidates)(JNIEnv *env, jclass cls) {
    Buf out = {NULL, 0, 0};
    pthread_mutex_lock(&lock);
    if (raw_code.n > 0) {
        put_chars(&out, raw_code.s, raw_code.n);
        put_utf8(&out, "\tword\t");
        put_int(&out, raw_code.n);
        put(&out, '\t');
        put_chars(&out, raw_code.s, raw_code.n);
        put(&out, '\t');
    }
    pthread_mutex_unlock(&lock);
    return take(env, &out);
}

JNIEXPORT void FN(NativeEngine, refreshCandidates)(JNIEnv *env, jclass cls) {}
JNIEXPORT jstring FN(NativeEngine, t9Choices)(JNIEnv *env, jclass cls) { return text_of(env, ""); }
JNIEXPORT void FN(NativeEngine, selectT9Choice)(JNIEnv *env, jclass cls, jint index) {}
JNIEXPORT jstring FN(NativeEngine, raw)(JNIEnv *env, jclass cls) { return raw_string(env, 0); }
JNIEXPORT jboolean FN(NativeEngine, isComposing)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean composing = raw_code.n > 0 ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return composing;
}
JNIEXPORT jstring FN(NativeEngine, composingDisplay)(JNIEnv *env, jclass cls) { return raw_string(env, 0); }
JNIEXPORT jstring FN(NativeEngine, associations)(JNIEnv *env, jclass cls) { return text_of(env, ""); }

/* No dictionary: no glosses or meanings. */
JNIEXPORT jstring FN(NativeEngine, gloss)(JNIEnv *env, jclass cls, jstring text, jstring kind, jstring syllables) { return text_of(env, ""); }
JNIEXPORT jstring FN(NativeEngine, chineseMeaning)(JNIEnv *env, jclass cls, jstring english) { return text_of(env, ""); }
JNIEXPORT jstring FN(NativeEngine, phraseGloss)(JNIEnv *env, jclass cls, jstring text) { return text_of(env, ""); }
JNIEXPORT jstring FN(NativeEngine, primaryEnglish)(JNIEnv *env, jclass cls, jstring gloss) { return text_of(env, ""); }

JNIEXPORT void FN(NativeEngine, forgetWord)(JNIEnv *env, jclass cls, jstring word) {}
/* The keyboard calls this once the reported delay has passed: every pending word is learned. */
JNIEXPORT void FN(NativeEngine, confirmPendingLearning)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (jsize i = 0; i < pending.n;) {
        jsize end = i;
        while (end < pending.n && pending.s[end] != 0x1F) end++;
        add_word(&learned, pending.s + i, end - i);
        add_word(&newly, pending.s + i, end - i);
        i = end + 1;
    }
    pending.n = 0;
    pthread_mutex_unlock(&lock);
}
JNIEXPORT void FN(NativeEngine, auditUserMemory)(JNIEnv *env, jclass cls, jdouble budget) {}

JNIEXPORT void FN(NativeEngine, analyticsCount)(JNIEnv *env, jclass cls, jstring key, jint n) {}
JNIEXPORT void FN(NativeEngine, analyticsFlush)(JNIEnv *env, jclass cls, jboolean force) {}
JNIEXPORT void FN(NativeEngine, analyticsNoteAI)(JNIEnv *env, jclass cls, jstring kind, jboolean ok, jlong startMs) {}
JNIEXPORT void FN(NativeEngine, analyticsNoteText)(JNIEnv *env, jclass cls, jstring text) {}

/* ======== NativeApp ======== */

JNIEXPORT void FN(NativeApp, analyticsStart)(JNIEnv *env, jclass cls, jstring platform, jstring component, jstring appVersion, jstring build, jstring osVersion, jstring model, jstring storePath, jstring deviceID, jstring endpoint) {}
JNIEXPORT void FN(NativeApp, analyticsSetProps)(JNIEnv *env, jclass cls, jstring props) {}
JNIEXPORT void FN(NativeApp, analyticsSetLexiconAuto)(JNIEnv *env, jclass cls, jboolean on) {}
JNIEXPORT void FN(NativeApp, analyticsSetEnabled)(JNIEnv *env, jclass cls, jboolean on) {}
/* 0: nothing installed (CloudLexiconSync reads above 0 as installed). */
JNIEXPORT jlong FN(NativeApp, cloudLexiconInstall)(JNIEnv *env, jclass cls, jstring packPath, jstring directory) { return 0; }

/* The prompt trimmed; null when empty or equal to the default (TranslateEditor stores "" as the default). */
JNIEXPORT jstring FN(NativeApp, translateNormalized)(JNIEnv *env, jclass cls, jstring text) {
    Buf t = read_str(env, text), d = {NULL, 0, 0};
    put_utf8(&d, DEFAULT_TRANSLATE_PROMPT);
    trim(&t);
    if (same(&t, &d)) t.n = 0;
    free(d.s);
    return take_or_null(env, &t);
}
JNIEXPORT jstring FN(NativeApp, translateDefaultPrompt)(JNIEnv *env, jclass cls) { return text_of(env, DEFAULT_TRANSLATE_PROMPT); }
JNIEXPORT jstring FN(NativeApp, replyDefaultStyle)(JNIEnv *env, jclass cls) { return text_of(env, DEFAULT_REPLY_STYLE); }

/* No user lexicon: no rows (word \t pinyin \t count). */
JNIEXPORT jstring FN(NativeApp, userWords)(JNIEnv *env, jclass cls) { return text_of(env, ""); }
JNIEXPORT void FN(NativeApp, userWordsRemove)(JNIEnv *env, jclass cls, jstring words) {}
JNIEXPORT void FN(NativeApp, userWordsClear)(JNIEnv *env, jclass cls) {}

/* ======== NativeAI ======== */

/* The style in an editable prompt: its lines without the '#' notes, trimmed. */
static Buf style_of(JNIEnv *env, jstring text) {
    Buf t = read_str(env, text), out = {NULL, 0, 0};
    jsize i = 0;
    while (i < t.n) {
        jsize end = i, first = i;
        while (end < t.n && t.s[end] != '\n') end++;
        while (first < end && is_space(t.s[first])) first++;
        if (first == end || t.s[first] != '#') {
            put_chars(&out, t.s + i, end - i);
            put(&out, '\n');
        }
        i = end + 1;
    }
    free(t.s);
    trim(&out);
    return out;
}

/* null when the prompt holds no style. */
JNIEXPORT jstring FN(NativeAI, replyStyleFromEditable)(JNIEnv *env, jclass cls, jstring text) {
    Buf style = style_of(env, text);
    return take_or_null(env, &style);
}

JNIEXPORT jstring FN(NativeAI, difyPrompt)(JNIEnv *env, jclass cls, jstring system, jstring user) {
    Buf out = {NULL, 0, 0};
    put_str(&out, env, system);
    put_utf8(&out, "\n\n");
    put_str(&out, env, user);
    return take(env, &out);
}

JNIEXPORT jstring FN(NativeAI, replySystem)(JNIEnv *env, jclass cls, jstring tone, jboolean wantEnglish, jint round, jstring style, jstring lang) {
    Buf out = {NULL, 0, 0}, s = style_of(env, style);
    put_utf8(&out, "Reply suggestions for the conversation the user gives.\ntone: ");
    put_str(&out, env, tone);
    put_utf8(&out, wantEnglish ? "\nwith English: yes\nround: " : "\nwith English: no\nround: ");
    put_int(&out, round);
    put_utf8(&out, "\nstyle: ");
    if (s.n > 0) put_chars(&out, s.s, s.n); else put_utf8(&out, DEFAULT_REPLY_STYLE);
    put_utf8(&out, "\nlanguage: ");
    put_str(&out, env, lang);
    put_utf8(&out, "\nformat: one suggestion per line: tag \\t reply \\t English");
    free(s.s);
    return take(env, &out);
}

JNIEXPORT jstring FN(NativeAI, replyUser)(JNIEnv *env, jclass cls, jstring conversation, jstring lang, jboolean withReminder) {
    Buf out = {NULL, 0, 0};
    put_utf8(&out, "Conversation:\n");
    put_str(&out, env, conversation);
    put_utf8(&out, "\nlanguage: ");
    put_str(&out, env, lang);
    if (withReminder) put_utf8(&out, "\nReminder: one suggestion per line: tag \\t reply \\t English");
    return take(env, &out);
}

/*
 * Model output to suggestion rows (tag \t text \t english): each non-blank line is a row; a line
 * without a tab is the text alone. With completed_only, a last line not ended by '\n' is left out.
 */
static jstring reply_rows(JNIEnv *env, jstring raw, int completed_only) {
    Buf t = read_str(env, raw), out = {NULL, 0, 0};
    jsize i = 0;
    while (i < t.n) {
        jsize end = i, first = i, last;
        int tab = 0;
        while (end < t.n && t.s[end] != '\n') { if (t.s[end] == '\t') tab = 1; end++; }
        if (end == t.n && completed_only) break;
        last = end;
        while (first < last && is_space(t.s[first]) && t.s[first] != '\t') first++;
        while (last > first && (t.s[last - 1] == '\r' || t.s[last - 1] == ' ')) last--;
        if (last > first) {
            if (out.n > 0) put(&out, '\n');
            if (!tab) put(&out, '\t');
            put_chars(&out, t.s + first, last - first);
        }
        i = end + 1;
    }
    free(t.s);
    return take(env, &out);
}

JNIEXPORT jstring FN(NativeAI, replyParse)(JNIEnv *env, jclass cls, jstring raw) { return reply_rows(env, raw, 0); }
JNIEXPORT jstring FN(NativeAI, replyCompleted)(JNIEnv *env, jclass cls, jstring raw) { return reply_rows(env, raw, 1); }

/* The line still being written (after the last '\n'); its text field when it has tabs; null while empty. */
JNIEXPORT jstring FN(NativeAI, replyPartial)(JNIEnv *env, jclass cls, jstring raw) {
    Buf t = read_str(env, raw), out = {NULL, 0, 0};
    jsize start = t.n, end;
    while (start > 0 && t.s[start - 1] != '\n') start--;
    for (jsize i = start; i < t.n; i++) if (t.s[i] == '\t') { start = i + 1; break; }
    for (end = start; end < t.n && t.s[end] != '\t'; end++) {}
    put_chars(&out, t.s + start, end - start);
    free(t.s);
    trim(&out);
    return take_or_null(env, &out);
}

/* 0.7 for the first round, a little warmer each round after, at most 1.0. */
JNIEXPORT jdouble FN(NativeAI, replyTemperature)(JNIEnv *env, jclass cls, jint round) {
    int tenths = round < 0 ? 7 : round > 3 ? 10 : 7 + round;
    return tenths / 10.0;
}

static void put_lang(Buf *b, const char *code) {
    const Lang *l = lang_of(code);
    put_utf8(b, code);
    if (l) { put_utf8(b, " ("); put_utf8(b, l->english); put(b, ')'); }
}

JNIEXPORT jstring FN(NativeAI, translateSystem)(JNIEnv *env, jclass cls, jstring target, jstring native, jstring learning) {
    char t[16], n[16], l[16];
    Buf out = {NULL, 0, 0};
    ascii(env, target, t, sizeof t);
    ascii(env, native, n, sizeof n);
    ascii(env, learning, l, sizeof l);
    put_utf8(&out, "Translation.\n");
    pthread_mutex_lock(&lock);
    if (translate_prompt.n > 0) put_chars(&out, translate_prompt.s, translate_prompt.n);
    else put_utf8(&out, DEFAULT_TRANSLATE_PROMPT);
    pthread_mutex_unlock(&lock);
    put_utf8(&out, "\ntarget: ");
    put_lang(&out, t);
    put_utf8(&out, "\nnative: ");
    put_lang(&out, n);
    put_utf8(&out, "\nlearning: ");
    put_lang(&out, l);
    return take(env, &out);
}

/* Target choices: the learning language, then recent picks, then the rest; never the native one. */
JNIEXPORT jstring FN(NativeAI, translateOptions)(JNIEnv *env, jclass cls, jstring native, jstring learning, jstring recent, jint count) {
    char n[16], l[16], r[256], out[64] = "";
    ascii(env, native, n, sizeof n);
    ascii(env, learning, l, sizeof l);
    ascii(env, recent, r, sizeof r);
    if (strcmp(l, n) != 0) add(out, l, count);
    add_all(out, r, count, n);
    for (int i = 0; i < LANG_COUNT; i++)
        if (strcmp(LANGS[i].code, n) != 0) add(out, LANGS[i].code, count);
    return (*env)->NewStringUTF(env, out);
}

/* The picked code first, then the earlier recent ones; at most five. */
JNIEXPORT jstring FN(NativeAI, recordTranslateRecent)(JNIEnv *env, jclass cls, jstring native, jstring learning, jstring picked, jstring recent) {
    char p[16], r[256], out[64] = "";
    ascii(env, picked, p, sizeof p);
    ascii(env, recent, r, sizeof r);
    add(out, p, 5);
    add_all(out, r, 5, "");
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring FN(NativeAI, detectLang)(JNIEnv *env, jclass cls, jstring text) {
    Buf t = read_str(env, text);
    const char *code = detect(&t);
    free(t.s);
    return (*env)->NewStringUTF(env, code);
}

/* Glosses go in the language that is not Chinese: the learning one for a Chinese speaker. */
JNIEXPORT jstring FN(NativeAI, glossLang)(JNIEnv *env, jclass cls, jstring native, jstring learning) {
    char n[16], l[16];
    ascii(env, native, n, sizeof n);
    ascii(env, learning, l, sizeof l);
    return (*env)->NewStringUTF(env, strcmp(n, "zh") == 0 ? l : n);
}

/* "native,learning": the stored pair when valid, else the UI language with English (or Chinese). */
JNIEXPORT jstring FN(NativeAI, resolvePair)(JNIEnv *env, jclass cls, jstring native, jstring learning, jstring uiLanguage, jboolean freshInstall) {
    char n[16], l[16], ui[16];
    ascii(env, native, n, sizeof n);
    ascii(env, learning, l, sizeof l);
    ascii(env, uiLanguage, ui, sizeof ui);
    if (!lang_of(n)) {
        char base[3] = {ui[0], ui[0] ? ui[1] : 0, 0};
        strcpy(n, lang_of(base) ? base : "zh");
    }
    if (!lang_of(l) || strcmp(l, n) == 0) strcpy(l, strcmp(n, "en") == 0 ? "zh" : "en");
    return pair_of(env, n, l);
}

/* which 0 sets the native language, 1 the learning one; picking the other side's code swaps them. */
JNIEXPORT jstring FN(NativeAI, changePair)(JNIEnv *env, jclass cls, jstring native, jstring learning, jint which, jstring value) {
    char n[16], l[16], v[16];
    ascii(env, native, n, sizeof n);
    ascii(env, learning, l, sizeof l);
    ascii(env, value, v, sizeof v);
    if (lang_of(v) && which == 0) {
        if (strcmp(v, l) == 0) strcpy(l, n);
        strcpy(n, v);
    } else if (lang_of(v) && which == 1) {
        if (strcmp(v, n) == 0) strcpy(n, l);
        strcpy(l, v);
    }
    return pair_of(env, n, l);
}

/* name \t voice \t locale \t short \t autonym */
JNIEXPORT jstring FN(NativeAI, langInfo)(JNIEnv *env, jclass cls, jstring code) {
    char c[16];
    Buf out = {NULL, 0, 0};
    ascii(env, code, c, sizeof c);
    const Lang *l = lang_of(c);
    if (l) {
        put_utf8(&out, l->name); put(&out, '\t');
        put_utf8(&out, l->voice); put(&out, '\t');
        put_utf8(&out, l->locale); put(&out, '\t');
        put_utf8(&out, l->shortName); put(&out, '\t');
        put_utf8(&out, l->autonym);
    } else {
        put_utf8(&out, c); put_utf8(&out, "\t\t");
        put_utf8(&out, c); put(&out, '\t');
        for (char *p = c; *p; p++) put(&out, upper((jchar)*p));
    }
    return take(env, &out);
}

JNIEXPORT jstring FN(NativeAI, langCodes)(JNIEnv *env, jclass cls) {
    char out[64] = "";
    for (int i = 0; i < LANG_COUNT; i++) add(out, LANGS[i].code, LANG_COUNT);
    return (*env)->NewStringUTF(env, out);
}

static int contains(const char *utf8, const Buf *query) {
    Buf h = {NULL, 0, 0};
    int found = 0;
    put_utf8(&h, utf8);
    for (jsize i = 0; !found && i + query->n <= h.n; i++) {
        jsize k = 0;
        while (k < query->n && lower(h.s[i + k]) == query->s[k]) k++;
        found = k == query->n;
    }
    free(h.s);
    return found;
}

/* Codes whose code or name (Chinese, English or its own) holds the query, ASCII case ignored. */
JNIEXPORT jstring FN(NativeAI, langSearch)(JNIEnv *env, jclass cls, jstring query, jstring native, jstring learning) {
    char n[16], out[64] = "";
    Buf q = read_str(env, query);
    ascii(env, native, n, sizeof n);
    trim(&q);
    for (jsize i = 0; i < q.n; i++) q.s[i] = lower(q.s[i]);
    for (int i = 0; i < LANG_COUNT; i++) {
        const Lang *l = &LANGS[i];
        if (strcmp(l->code, n) == 0) continue;
        if (q.n == 0 || contains(l->code, &q) || contains(l->name, &q) || contains(l->english, &q) || contains(l->autonym, &q))
            add(out, l->code, LANG_COUNT);
    }
    free(q.s);
    return (*env)->NewStringUTF(env, out);
}

/* No offline packs ship here. */
JNIEXPORT jboolean FN(NativeAI, hasOfflinePack)(JNIEnv *env, jclass cls, jstring native, jstring learning, jstring installed) { return JNI_FALSE; }

/*
 * The language to translate text into: the other side of the pair from the text's language
 * (fallbackSource when the text shows none); a language not in the pair counts by its script.
 */
JNIEXPORT jstring FN(NativeAI, translationTarget)(JNIEnv *env, jclass cls, jstring text, jstring native, jstring learning, jstring fallbackSource) {
    char n[16], l[16], src[16];
    Buf t = read_str(env, text);
    ascii(env, native, n, sizeof n);
    ascii(env, learning, l, sizeof l);
    snprintf(src, sizeof src, "%s", detect(&t));
    free(t.s);
    if (!*src) ascii(env, fallbackSource, src, sizeof src);
    const char *target;
    if (strcmp(src, n) == 0) target = l;
    else if (strcmp(src, l) == 0) target = n;
    else target = script_of(src) == script_of(l) ? n : l;
    return (*env)->NewStringUTF(env, target);
}

/* Keeps the prompt for translateSystem; returns a stamp that changes with the text (never -1). */
JNIEXPORT jint FN(NativeAI, setTranslatePrompt)(JNIEnv *env, jclass cls, jstring text) {
    Buf t = read_str(env, text);
    unsigned int h = 2166136261u;
    trim(&t);
    for (jsize i = 0; i < t.n; i++) h = (h ^ t.s[i]) * 16777619u;
    pthread_mutex_lock(&lock);
    free(translate_prompt.s);
    translate_prompt = t;
    pthread_mutex_unlock(&lock);
    return (jint)(h & 0x7FFFFFFF);
}

/* ======== NativeHandwriting ======== */

/* No recogniser: no results (one per line otherwise) and no model opens. */
JNIEXPORT jstring FN(NativeHandwriting, classify)(JNIEnv *env, jclass cls, jstring strokes, jfloat ref, jint nbest) { return text_of(env, ""); }
JNIEXPORT jboolean FN(NativeHandwriting, open)(JNIEnv *env, jclass cls, jstring path) { return JNI_FALSE; }

/* ======== NativeLearning ======== */

JNIEXPORT jbyteArray FN(NativeLearning, wordAudio)(JNIEnv *env, jclass cls, jstring word) { return NULL; }
JNIEXPORT jint FN(NativeLearning, wordCount)(JNIEnv *env, jclass cls) { return 0; }
