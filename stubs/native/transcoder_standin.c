/*
 * A plain stand-in for the native codec library behind com.lanteza.wms.transcoder.model.TranscoderSessionNative
 * (the transcoder's video/audio decoders, scalers and encoders and its licence challenge). It holds no codec:
 * it keeps transcoder instances and their log lines, hands out a licence challenge and never takes an answer as
 * licensed (initInstance reports the instance unlicensed), and every codec call fails with -1 and logs, once per
 * instance and call, that there is no codec here. Built by .ci/run into lib-native/<os><arch>/.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_INSTANCES 256
#define MAX_LOGS 64
#define MAX_CALLS 80

typedef struct
{
	int used;
	jlong challenge;
	jlong response;
	int logCount;
	int logLevel[MAX_LOGS];
	char logText[MAX_LOGS][160];
	int callCount;
	const char *calls[MAX_CALLS];
} Instance;

static Instance instances[MAX_INSTANCES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* the instance of a handle (slot + 1), or NULL; call with lock held */
static Instance *lookup(jlong handle)
{
	if (handle < 1 || handle > MAX_INSTANCES || !instances[handle - 1].used)
		return NULL;
	return &instances[handle - 1];
}

static void addLog(Instance *inst, int level, const char *text)
{
	if (inst->logCount >= MAX_LOGS)
		return;
	inst->logLevel[inst->logCount] = level;
	snprintf(inst->logText[inst->logCount], sizeof(inst->logText[0]), "%s", text);
	inst->logCount++;
}

static jlong noCodec(jlong handle, const char *call)
{
	pthread_mutex_lock(&lock);
	Instance *inst = lookup(handle);
	if (inst != NULL)
	{
		int i;
		for (i = 0; i < inst->callCount && inst->calls[i] != call; i++)
			;
		if (i == inst->callCount && inst->callCount < MAX_CALLS)
		{
			char text[160];
			inst->calls[inst->callCount++] = call;
			snprintf(text, sizeof(text), "transcoder stand-in: %s: no codec here (plain stand-in)", call);
			addLog(inst, 3, text);
		}
	}
	pthread_mutex_unlock(&lock);
	return -1;
}

#define PREFIX(fn) Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##fn
#define NO_CODEC(fn, call, ...) JNIEXPORT jlong JNICALL PREFIX(fn)(JNIEnv *env, jobject self, jlong handle, ##__VA_ARGS__) { return noCodec(handle, call); }

JNIEXPORT jlong JNICALL PREFIX(nativeInitialize)(JNIEnv *env, jobject self)
{
	srand((unsigned int)time(NULL));
	return 0;
}

JNIEXPORT jlong JNICALL PREFIX(createInstance)(JNIEnv *env, jobject self)
{
	jlong handle = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_INSTANCES; i++)
	{
		if (!instances[i].used)
		{
			memset(&instances[i], 0, sizeof(Instance));
			instances[i].used = 1;
			addLog(&instances[i], 2, "transcoder stand-in: instance created (no codec library)");
			handle = i + 1;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT jlong JNICALL PREFIX(destroyInstance)(JNIEnv *env, jobject self, jlong handle)
{
	pthread_mutex_lock(&lock);
	Instance *inst = lookup(handle);
	if (inst != NULL)
		inst->used = 0;
	pthread_mutex_unlock(&lock);
	return inst == NULL ? -1 : 0;
}

JNIEXPORT jlong JNICALL PREFIX(getLicenseChallenge)(JNIEnv *env, jobject self, jlong handle, jobject ref)
{
	jlong challenge = ((jlong)rand() << 32) ^ (jlong)rand();
	pthread_mutex_lock(&lock);
	Instance *inst = lookup(handle);
	if (inst != NULL)
		inst->challenge = challenge;
	pthread_mutex_unlock(&lock);
	if (inst == NULL)
		return -1;
	jclass refClass = (*env)->GetObjectClass(env, ref);
	(*env)->SetLongField(env, ref, (*env)->GetFieldID(env, refClass, "value", "J"), challenge);
	return 0;
}

JNIEXPORT jlong JNICALL PREFIX(setLicenseResponse)(JNIEnv *env, jobject self, jlong handle, jlong response)
{
	pthread_mutex_lock(&lock);
	Instance *inst = lookup(handle);
	if (inst != NULL)
		inst->response = response;
	pthread_mutex_unlock(&lock);
	return inst == NULL ? -1 : 0;
}

JNIEXPORT jlong JNICALL PREFIX(setNativeLibPath)(JNIEnv *env, jobject self, jlong handle, jstring path)
{
	pthread_mutex_lock(&lock);
	Instance *inst = lookup(handle);
	pthread_mutex_unlock(&lock);
	return inst == NULL ? -1 : 0;
}

/* the licence check: the stand-in holds no key to check a response with, so no instance is ever licensed */
JNIEXPORT jlong JNICALL PREFIX(initInstance)(JNIEnv *env, jobject self, jlong handle)
{
	pthread_mutex_lock(&lock);
	Instance *inst = lookup(handle);
	if (inst != NULL)
		addLog(inst, 3, "transcoder stand-in: licence challenge not answered as licensed: instance unlicensed");
	pthread_mutex_unlock(&lock);
	return 1;
}

JNIEXPORT jlong JNICALL PREFIX(getLogStatements)(JNIEnv *env, jobject self, jlong handle, jobject list)
{
	int count = 0;
	int levels[MAX_LOGS];
	char texts[MAX_LOGS][160];
	pthread_mutex_lock(&lock);
	Instance *inst = lookup(handle);
	if (inst != NULL)
	{
		count = inst->logCount;
		memcpy(levels, inst->logLevel, sizeof(int) * count);
		memcpy(texts, inst->logText, sizeof(texts[0]) * count);
		inst->logCount = 0;
	}
	pthread_mutex_unlock(&lock);
	if (count == 0)
		return 0;

	jclass statementClass = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderLogStatement");
	jmethodID init = (*env)->GetMethodID(env, statementClass, "<init>", "()V");
	jfieldID level = (*env)->GetFieldID(env, statementClass, "level", "I");
	jfieldID statement = (*env)->GetFieldID(env, statementClass, "statement", "Ljava/lang/String;");
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
	for (int i = 0; i < count; i++)
	{
		jobject item = (*env)->NewObject(env, statementClass, init);
		(*env)->SetIntField(env, item, level, levels[i]);
		(*env)->SetObjectField(env, item, statement, (*env)->NewStringUTF(env, texts[i]));
		(*env)->CallBooleanMethod(env, list, add, item);
		(*env)->DeleteLocalRef(env, item);
	}
	return count;
}

NO_CODEC(vodTranscoderTranscodeFrames, "vodTranscoderTranscodeFrames", jobject p1, jobjectArray p2, jobject p3)
NO_CODEC(vodTranscoderGetCodecConfig, "vodTranscoderGetCodecConfig", jobject p1, jobject p2)
NO_CODEC(vodEncoderRun, "vodEncoderRun")
NO_CODEC(videoDecoderCreate__JJJJ, "videoDecoderCreate", jlong p1, jlong p2, jlong p3)
NO_CODEC(videoDecoderCreate__JJJ, "videoDecoderCreate", jlong p1, jlong p2)
NO_CODEC(videoDecoderBuffersCreate, "videoDecoderBuffersCreate", jlong p1)
NO_CODEC(videoDecoderBufferGetVideoFrame, "videoDecoderBufferGetVideoFrame", jlong p1, jobject p2)
NO_CODEC(videoDecoderBufferSetOverlayVideoFrame, "videoDecoderBufferSetOverlayVideoFrame", jlong p1, jobject p2)
NO_CODEC(videoDecoderSetGPUID, "videoDecoderSetGPUID", jlong p1)
NO_CODEC(videoDecoderApplyParameters, "videoDecoderApplyParameters")
NO_CODEC(videoDecoderSetParameterValues, "videoDecoderSetParameterValues", jobjectArray p1)
NO_CODEC(videoDecoderGetParameterValues, "videoDecoderGetParameterValues", jobjectArray p1)
NO_CODEC(videoDecoderInitialize, "videoDecoderInitialize")
NO_CODEC(videoDecoderDecodeCodecConfig, "videoDecoderDecodeCodecConfig", jbyteArray p1, jlong p2, jlong p3)
NO_CODEC(videoDecoderAddFrame, "videoDecoderAddFrame", jbyteArray p1, jlong p2, jlong p3, jlong p4, jlong p5)
NO_CODEC(videoDecoderDecode, "videoDecoderDecode", jlong p1, jobject p2, jobject p3)
NO_CODEC(videoDecoderTransferFrame, "videoDecoderTransferFrame", jlong p1, jlong p2)
NO_CODEC(videoDecoderTransferFrameSingle, "videoDecoderTransferFrameSingle", jlong p1, jlong p2, jlong p3)
NO_CODEC(videoDecoderSetFrameSizeLimits, "videoDecoderSetFrameSizeLimits", jlong p1, jlong p2, jlong p3, jlong p4)
NO_CODEC(videoEncoderBufferSetsCreate, "videoEncoderBufferSetsCreate", jlong p1)
NO_CODEC(videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2, "videoEncoderBufferAdd", jlong p1, jlong p2, jlong p3, jlong p4, jobject p5)
NO_CODEC(videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2, "videoEncoderBufferAdd", jlong p1, jlong p2, jlong p3, jobject p4)
NO_CODEC(videoEncoderBufferGetVideoFrame, "videoEncoderBufferGetVideoFrame", jlong p1, jlong p2, jobject p3)
NO_CODEC(videoEncoderBufferSetOverlayVideoFrame, "videoEncoderBufferSetOverlayVideoFrame", jlong p1, jlong p2, jobject p3)
NO_CODEC(videoEncoderBufferSetCrop, "videoEncoderBufferSetCrop", jlong p1, jlongArray p2)
NO_CODEC(videoEncoderBufferSetSourceRect, "videoEncoderBufferSetSourceRect", jlong p1, jlongArray p2)
NO_CODEC(videoEncoderBufferSetPadding, "videoEncoderBufferSetPadding", jlong p1, jlongArray p2)
NO_CODEC(videoEncoderBufferSetDestinationRect, "videoEncoderBufferSetDestinationRect", jlong p1, jlongArray p2)
NO_CODEC(videoEncoderAdd, "videoEncoderAdd", jlong p1, jlong p2, jobject p3)
NO_CODEC(videoEncoderSetDefaults, "videoEncoderSetDefaults", jlong p1, jlong p2, jlong p3)
NO_CODEC(videoEncoderSetBitrate, "videoEncoderSetBitrate", jlong p1, jlong p2)
NO_CODEC(videoEncoderSetFrameSize, "videoEncoderSetFrameSize", jlong p1, jlong p2, jlong p3)
NO_CODEC(videoEncoderSetKeyFrameFollow, "videoEncoderSetKeyFrameFollow", jlong p1, jlong p2)
NO_CODEC(videoEncoderSetFrameRate, "videoEncoderSetFrameRate", jlong p1, jdouble p2)
NO_CODEC(videoEncoderSetGPUID, "videoEncoderSetGPUID", jlong p1, jlong p2)
NO_CODEC(videoEncoderApplyParameters, "videoEncoderApplyParameters", jlong p1)
NO_CODEC(videoEncoderGetParameterValues, "videoEncoderGetParameterValues", jlong p1, jobjectArray p2)
NO_CODEC(videoEncoderSetParameterValues, "videoEncoderSetParameterValues", jlong p1, jobjectArray p2)
NO_CODEC(videoEncoderInitialize, "videoEncoderInitialize", jlong p1)
NO_CODEC(videoEncoderPreprocessFrame, "videoEncoderPreprocessFrame", jlong p1, jlong p2, jlong p3)
NO_CODEC(videoEncoderAddFrame, "videoEncoderAddFrame", jlong p1, jlong p2, jlong p3, jlong p4)
NO_CODEC(videoEncoderGetEncodedFrames, "videoEncoderGetEncodedFrames", jlong p1, jobject p2)
NO_CODEC(audioDecoderCreate__JJJJ, "audioDecoderCreate", jlong p1, jlong p2, jlong p3)
NO_CODEC(audioDecoderCreate__JJJ, "audioDecoderCreate", jlong p1, jlong p2)
NO_CODEC(audioDecoderApplyParameters, "audioDecoderApplyParameters")
NO_CODEC(audioDecoderSetParameterValues, "audioDecoderSetParameterValues", jobjectArray p1)
NO_CODEC(audioDecoderGetParameterValues, "audioDecoderGetParameterValues", jobjectArray p1)
NO_CODEC(audioDecoderInitialize, "audioDecoderInitialize")
NO_CODEC(audioDecoderDecodeCodecConfig, "audioDecoderDecodeCodecConfig", jbyteArray p1, jlong p2, jlong p3)
NO_CODEC(audioDecoderIsFirstFrameDecoded, "audioDecoderIsFirstFrameDecoded")
NO_CODEC(audioDecoderDecodeFirstFrame, "audioDecoderDecodeFirstFrame", jbyteArray p1, jlong p2, jlong p3)
NO_CODEC(audioDecoderDecodeFrame, "audioDecoderDecodeFrame", jbyteArray p1, jlong p2, jlong p3, jlong p4, jlong p5)
NO_CODEC(audioDecoderResetDecodedFrameState, "audioDecoderResetDecodedFrameState")
NO_CODEC(audioDecoderGetSampleRate, "audioDecoderGetSampleRate", jobject p1)
NO_CODEC(audioDecoderGetChannels, "audioDecoderGetChannels", jobject p1)
NO_CODEC(audioDecoderBuffersCreate, "audioDecoderBuffersCreate", jlong p1)
NO_CODEC(audioDecoderBuffersAllocate, "audioDecoderBuffersAllocate", jlong p1, jlong p2, jlong p3)
NO_CODEC(audioEncoderAdd, "audioEncoderAdd", jlong p1, jlong p2, jobject p3)
NO_CODEC(audioEncoderSetSampleRate, "audioEncoderSetSampleRate", jlong p1, jlong p2)
NO_CODEC(audioEncoderSetChannels, "audioEncoderSetChannels", jlong p1, jlong p2)
NO_CODEC(audioEncoderSetQuality, "audioEncoderSetQuality", jlong p1, jdouble p2)
NO_CODEC(audioEncoderSetBitrate, "audioEncoderSetBitrate", jlong p1, jlong p2)
NO_CODEC(audioEncoderApplyParameters, "audioEncoderApplyParameters", jlong p1)
NO_CODEC(audioEncoderSetParameterValues, "audioEncoderSetParameterValues", jlong p1, jobjectArray p2)
NO_CODEC(audioEncoderGetParameterValues, "audioEncoderGetParameterValues", jlong p1, jobjectArray p2)
NO_CODEC(audioEncoderInitialize, "audioEncoderInitialize", jlong p1)
NO_CODEC(audioEncoderGetHeaders, "audioEncoderGetHeaders", jlong p1, jobject p2)
NO_CODEC(audioEncoderAddSampleBuffer, "audioEncoderAddSampleBuffer", jlong p1, jlong p2, jobject p3)
