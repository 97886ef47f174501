/*
 * Stand-in for the native library Sigpro-lib that EEGAnalyser loads (the real one is not available here).
 * It does the analysis for real, from the samples it is given: per band index (0 and 1) it keeps a window
 * of 256 samples a channel at 250 samples a second, takes the spectrum of that window and derives the
 * band powers, mental states, mains power and signal checks from it. Values are in µV; the int calls
 * take counts of 0.1 µV.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FS 250.0
#define WIN 256
#define MAXCH 4
#define EEG_CHANNELS 4 /* the channels of a frame that FilterEEGData is given */
#define DEVICES 2
#define HP_ALPHA 0.9876 /* one-pole high-pass at 0.5 Hz */

enum { ALPHA, BETA, DELTA, THETA, BANDS };
static const double bandLow[BANDS] = {8, 13, 1, 4};
static const double bandHigh[BANDS] = {13, 30, 4, 8};

typedef struct {
    float window[MAXCH][WIN];
    int pos, count, channels;
    float raw[BANDS], relative[BANDS], norm[BANDS], normReref[BANDS], mental[4], mains[2];
    double sumRaw[BANDS], sumReref[BANDS];
    long analyses;
    jboolean channelOK[MAXCH];
    double hpX[EEG_CHANNELS], hpY[EEG_CHANNELS];
    int hpStarted;
    double *filtered;
    int filteredLen;
    double *w1, *w2, *bias; /* attention model; w2 == NULL: none yet */
    int hidden, biasLen;
} Analyser;

static Analyser analysers[DEVICES];
static int threshold = 100;
static char thresholdSign = '>';

static Analyser *at(int index) { return &analysers[index == 1 ? 1 : 0]; }

static double cosTable[WIN], sinTable[WIN];
static int tableSize;

/* One-sided power spectrum of x[0..n) summed into the bands and the two mains lines */
static void spectrum(const double *x, int n, double bands[BANDS], double mains[2]) {
    if (n != tableSize) {
        for (int i = 0; i < n; i++) {
            cosTable[i] = cos(2 * M_PI * i / n);
            sinTable[i] = sin(2 * M_PI * i / n);
        }
        tableSize = n;
    }
    double mean = 0;
    for (int t = 0; t < n; t++) mean += x[t];
    mean /= n;
    int kmax = (int)(61.0 * n / FS);
    for (int k = 1; k <= kmax && 2 * k < n; k++) {
        double re = 0, im = 0, f = k * FS / n;
        for (int t = 0; t < n; t++) {
            re += (x[t] - mean) * cosTable[k * t % n];
            im -= (x[t] - mean) * sinTable[k * t % n];
        }
        double p = 2 * (re * re + im * im) / ((double)n * n);
        for (int b = 0; b < BANDS; b++)
            if (f >= bandLow[b] && f < bandHigh[b]) bands[b] += p;
        if (fabs(f - 50) <= 1) mains[0] += p;
        if (fabs(f - 60) <= 1) mains[1] += p;
    }
}

static float ratio(double a, double b) { return b > 0 ? (float)(a / b) : 0; }

static void analyse(Analyser *s) {
    int n = s->count, ch = s->channels;
    double x[MAXCH][WIN], bands[BANDS] = {0}, reref[BANDS] = {0}, mains[2] = {0}, unused[2];
    for (int c = 0; c < ch; c++) {
        float lo = 1e30f, hi = -1e30f;
        for (int t = 0; t < n; t++) {
            x[c][t] = s->window[c][(s->pos - n + t + WIN) % WIN];
            if (x[c][t] < lo) lo = x[c][t];
            if (x[c][t] > hi) hi = x[c][t];
        }
        s->channelOK[c] = hi - lo >= 1 && hi - lo <= 1000;
        spectrum(x[c], n, bands, mains);
    }
    for (int c = 0; c < ch; c++) {
        double r[WIN];
        for (int t = 0; t < n; t++) {
            double m = 0;
            for (int d = 0; d < ch; d++) m += x[d][t];
            r[t] = x[c][t] - m / ch;
        }
        spectrum(r, n, reref, unused);
    }
    s->analyses++;
    double total = 0;
    for (int b = 0; b < BANDS; b++) {
        bands[b] /= ch;
        reref[b] /= ch;
        total += bands[b];
        s->sumRaw[b] += bands[b];
        s->sumReref[b] += reref[b];
        s->raw[b] = (float)bands[b];
        s->norm[b] = ratio(bands[b], s->sumRaw[b] / s->analyses);
        s->normReref[b] = ratio(reref[b], s->sumReref[b] / s->analyses);
    }
    for (int b = 0; b < BANDS; b++) s->relative[b] = ratio(bands[b], total);
    s->mains[0] = (float)(mains[0] / ch);
    s->mains[1] = (float)(mains[1] / ch);
    s->mental[0] = ratio(bands[ALPHA], bands[ALPHA] + bands[BETA]);
    s->mental[3] = ratio(bands[THETA], bands[THETA] + bands[ALPHA]);
    if (s->w2 == NULL) {
        s->mental[2] = ratio(bands[BETA], bands[ALPHA] + bands[BETA] + bands[THETA]);
    } else {
        double out = s->bias[s->biasLen - 1];
        for (int k = 0; k < s->hidden; k++) {
            double h = s->bias[k];
            for (int i = 0; i < BANDS; i++) h += s->w1[4 * k + i] * s->relative[i];
            out += s->w2[k] * tanh(h);
        }
        s->mental[2] = (float)(1 / (1 + exp(-out)));
    }
}

static void addSample(Analyser *s, const float *uV, int channels) {
    if (channels > MAXCH) channels = MAXCH;
    if (channels < 1) return;
    if (channels != s->channels) {
        s->channels = channels;
        s->count = s->pos = 0;
    }
    for (int c = 0; c < channels; c++) s->window[c][s->pos] = uV[c];
    s->pos = (s->pos + 1) % WIN;
    if (s->count < WIN) s->count++;
    analyse(s);
}

static void filterBlock(Analyser *s, const float *uV, int len) {
    free(s->filtered);
    s->filtered = malloc(sizeof(double) * (len > 0 ? len : 1));
    s->filteredLen = len;
    for (int i = 0; i < len; i++) {
        int c = i % EEG_CHANNELS;
        if (!s->hpStarted) s->hpX[c] = uV[i];
        s->hpY[c] = HP_ALPHA * (s->hpY[c] + uV[i] - s->hpX[c]);
        s->hpX[c] = uV[i];
        s->filtered[i] = s->hpY[c];
        if (c == EEG_CHANNELS - 1) s->hpStarted = 1;
    }
}

static double *copyDoubles(JNIEnv *env, jdoubleArray a, int *len) {
    *len = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    double *d = malloc(sizeof(double) * (*len > 0 ? *len : 1));
    if (*len > 0) (*env)->GetDoubleArrayRegion(env, a, 0, *len, d);
    return d;
}

/* weight1 holds 4 weights per hidden unit, weight2 one per unit, bias one per unit and one for the output */
static void setModel(JNIEnv *env, Analyser *s, jdoubleArray weight1, jdoubleArray weight2, jdoubleArray bias) {
    int n1, n2, nb;
    double *w1 = copyDoubles(env, weight1, &n1), *w2 = copyDoubles(env, weight2, &n2), *b = copyDoubles(env, bias, &nb);
    if (n1 < 4 * n2 || nb < n2 + 1) {
        fprintf(stderr, "Sigpro-lib: attention model sizes do not fit (%d, %d, %d)\n", n1, n2, nb);
        free(w1); free(w2); free(b);
        return;
    }
    free(s->w1); free(s->w2); free(s->bias);
    s->w1 = w1; s->w2 = w2; s->bias = b;
    s->hidden = n2;
    s->biasLen = nb;
}

static jfloatArray floats(JNIEnv *env, const float *v, int n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

#define JNI(name) Java_com_zenretix_NSBUnityAndroidPlugin_EEGAnalyser_##name

JNIEXPORT jfloatArray JNICALL JNI(GetMentalState)(JNIEnv *env, jclass c, jint index) { return floats(env, at(index)->mental, 4); }
JNIEXPORT jfloatArray JNICALL JNI(GetABDT)(JNIEnv *env, jclass c, jint index) { return floats(env, at(index)->relative, BANDS); }
JNIEXPORT jfloatArray JNICALL JNI(GetABDTNorm)(JNIEnv *env, jclass c, jint index) { return floats(env, at(index)->norm, BANDS); }
JNIEXPORT jfloatArray JNICALL JNI(GetABDTRaw)(JNIEnv *env, jclass c, jint index) { return floats(env, at(index)->raw, BANDS); }
JNIEXPORT jfloatArray JNICALL JNI(GetABDTNormReref)(JNIEnv *env, jclass c, jint index) { return floats(env, at(index)->normReref, BANDS); }
JNIEXPORT jfloatArray JNICALL JNI(Get5060Hz)(JNIEnv *env, jclass c, jint index) { return floats(env, at(index)->mains, 2); }

JNIEXPORT jdoubleArray JNICALL JNI(GetFilteredData)(JNIEnv *env, jclass c, jint index) {
    Analyser *s = at(index);
    jdoubleArray a = (*env)->NewDoubleArray(env, s->filteredLen);
    if (s->filteredLen > 0) (*env)->SetDoubleArrayRegion(env, a, 0, s->filteredLen, s->filtered);
    return a;
}

JNIEXPORT jbooleanArray JNICALL JNI(GetChannelOK)(JNIEnv *env, jclass c, jint index) {
    Analyser *s = at(index);
    jbooleanArray a = (*env)->NewBooleanArray(env, s->channels);
    (*env)->SetBooleanArrayRegion(env, a, 0, s->channels, s->channelOK);
    return a;
}

JNIEXPORT jboolean JNICALL JNI(GetSignalReady)(JNIEnv *env, jclass c, jint index) {
    Analyser *s = at(index);
    if (s->count < WIN) return JNI_FALSE;
    for (int ch = 0; ch < s->channels; ch++)
        if (!s->channelOK[ch]) return JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL JNI(GetEnvironmentData)(JNIEnv *env, jclass c, jint index) {
    Analyser *s = at(index);
    float larger = s->mains[0] > s->mains[1] ? s->mains[0] : s->mains[1];
    int passes = thresholdSign == '>' ? larger > threshold : larger < threshold;
    char text[96];
    snprintf(text, sizeof text, "%.3f,%.3f,%d", s->mains[0], s->mains[1], passes);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jboolean JNICALL JNI(SetEnvironmentThreshold)(JNIEnv *env, jclass c, jint value, jstring sign) {
    const char *text = (*env)->GetStringUTFChars(env, sign, NULL);
    jboolean ok = (strcmp(text, ">") == 0 || strcmp(text, "<") == 0);
    if (ok) {
        thresholdSign = text[0];
        threshold = value;
    }
    (*env)->ReleaseStringUTFChars(env, sign, text);
    return ok;
}

JNIEXPORT void JNICALL JNI(ChangeAttentionModel)(JNIEnv *env, jclass c, jdoubleArray w1, jdoubleArray w2, jdoubleArray b) {
    for (int i = 0; i < DEVICES; i++) setModel(env, &analysers[i], w1, w2, b);
}

JNIEXPORT void JNICALL JNI(ChangeAttentionModelByVersion)(JNIEnv *env, jclass c, jdoubleArray w1, jdoubleArray w2, jdoubleArray b, jint index) {
    setModel(env, at(index), w1, w2, b);
}

JNIEXPORT void JNICALL JNI(FilterEEGData)(JNIEnv *env, jclass c, jintArray data, jint len, jint index) {
    int n = (*env)->GetArrayLength(env, data);
    if (len < n) n = len;
    jint *counts = (*env)->GetIntArrayElements(env, data, NULL);
    float *uV = malloc(sizeof(float) * (n > 0 ? n : 1));
    for (int i = 0; i < n; i++) uV[i] = counts[i] * 0.1f;
    (*env)->ReleaseIntArrayElements(env, data, counts, JNI_ABORT);
    filterBlock(at(index), uV, n);
    free(uV);
}

JNIEXPORT void JNICALL JNI(FilterEEGDataByVersion)(JNIEnv *env, jclass c, jfloatArray data, jint len, jint index, jint bandVersion) {
    int n = (*env)->GetArrayLength(env, data);
    if (len < n) n = len;
    jfloat *uV = (*env)->GetFloatArrayElements(env, data, NULL);
    filterBlock(at(index), uV, n);
    (*env)->ReleaseFloatArrayElements(env, data, uV, JNI_ABORT);
}

JNIEXPORT void JNICALL JNI(AnalyseEEG)(JNIEnv *env, jclass c, jintArray sample, jint channels, jint index) {
    int n = (*env)->GetArrayLength(env, sample);
    if (channels < n) n = channels;
    if (n > MAXCH) n = MAXCH;
    jint v[MAXCH];
    float uV[MAXCH];
    (*env)->GetIntArrayRegion(env, sample, 0, n, v);
    for (int i = 0; i < n; i++) uV[i] = v[i] * 0.1f;
    addSample(at(index), uV, n);
}

JNIEXPORT void JNICALL JNI(AnalyseEEGByVersion)(JNIEnv *env, jclass c, jfloatArray sample, jint channels, jint index, jint bandVersion) {
    int n = (*env)->GetArrayLength(env, sample);
    if (channels < n) n = channels;
    if (n > MAXCH) n = MAXCH;
    float uV[MAXCH];
    (*env)->GetFloatArrayRegion(env, sample, 0, n, uV);
    addSample(at(index), uV, n);
}
