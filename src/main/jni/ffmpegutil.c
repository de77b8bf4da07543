/* The player's native library libffmpegutil.so (the natives of
 * milaDex.FFMpeg.FFMpegPlayer), written against FFmpeg 5.1. One state per player object.
 * Frames reach the android.graphics.Bitmap through its Java method setPixels; audio comes out
 * as 8 kHz mono 16-bit PCM for the player's AudioTrack. */
#include <jni.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>
#include <libavutil/time.h>

typedef struct St {
	jweak obj;
	struct St *next;
	int w, h, vi, ai, eof, pcmlen;
	AVFormatContext *fc;
	AVCodecContext *vc, *ac, *dc; /* the stream's video and audio, openDecoder's */
	AVPacket *pkt;
	AVFrame *fr;
	struct SwsContext *sws;
	SwrContext *swr;
	int64_t t0;
	uint8_t pcm[8192];
} St;

static St *list;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

#define F(r, n, ...) JNIEXPORT r JNICALL Java_milaDex_FFMpeg_FFMpegPlayer_##n(JNIEnv *e, jobject o, ##__VA_ARGS__)

static St *get(JNIEnv *e, jobject o, int make)
{
	St *s;
	pthread_mutex_lock(&mu);
	for (s = list; s && !(*e)->IsSameObject(e, s->obj, o); s = s->next);
	if (!s && make) {
		s = calloc(1, sizeof(St));
		s->obj = (*e)->NewWeakGlobalRef(e, o);
		s->next = list;
		list = s;
	}
	pthread_mutex_unlock(&mu);
	return s;
}

static void release(St *s)
{
	avcodec_free_context(&s->vc);
	avcodec_free_context(&s->ac);
	avcodec_free_context(&s->dc);
	avformat_close_input(&s->fc);
	av_packet_free(&s->pkt);
	av_frame_free(&s->fr);
	sws_freeContext(s->sws);
	s->sws = NULL;
	swr_free(&s->swr);
	s->eof = s->pcmlen = s->t0 = 0;
}

static AVCodecContext *open_codec(const AVCodecParameters *par, enum AVCodecID id)
{
	const AVCodec *c = avcodec_find_decoder(par ? par->codec_id : id);
	AVCodecContext *cc = avcodec_alloc_context3(c);
	if (!c || (par && avcodec_parameters_to_context(cc, par) < 0) || avcodec_open2(cc, c, NULL) < 0)
		avcodec_free_context(&cc);
	return cc;
}

/* s->fr into the bitmap, scaled to the size setVideoImageSize gave (at most the bitmap's) */
static int draw(JNIEnv *e, St *s, jobject bmp)
{
	jclass bc = (*e)->GetObjectClass(e, bmp);
	int bw = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getWidth", "()I"));
	int bh = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getHeight", "()I"));
	int w = s->w > 0 && s->w < bw ? s->w : bw, h = s->h > 0 && s->h < bh ? s->h : bh;
	jintArray a = w > 0 && h > 0 ? (*e)->NewIntArray(e, w * h) : NULL;
	s->sws = sws_getCachedContext(s->sws, s->fr->width, s->fr->height, s->fr->format, w, h,
			AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (!a || !s->sws)
		return 4;
	jint *px = (*e)->GetIntArrayElements(e, a, NULL);
	uint8_t *dst[4] = { (uint8_t *)px };
	int ls[4] = { w * 4 };
	/* RGB32 is 0xAARRGGBB in native byte order, Android's colour int */
	sws_scale(s->sws, (const uint8_t *const *)s->fr->data, s->fr->linesize, 0, s->fr->height, dst, ls);
	(*e)->ReleaseIntArrayElements(e, a, px, 0);
	(*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, bc, "setPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
	(*e)->DeleteLocalRef(e, a);
	(*e)->DeleteLocalRef(e, bc);
	return 0;
}

/* a file plays in its own time: wait for the frame's time stamp */
static int show(JNIEnv *e, St *s, jobject bmp)
{
	int64_t t = s->fr->best_effort_timestamp, d;
	if (t != AV_NOPTS_VALUE) {
		t = av_rescale_q(t, s->fc->streams[s->vi]->time_base, AV_TIME_BASE_Q);
		d = s->t0 + t - av_gettime_relative();
		if (!s->t0 || d > AV_TIME_BASE)
			s->t0 = av_gettime_relative() - t;
		else if (d > 0)
			av_usleep(d);
	}
	return draw(e, s, bmp);
}

static int audio(St *s)
{
	uint8_t *out = s->pcm;
	int n = swr_convert(s->swr, &out, sizeof(s->pcm) / 2, (const uint8_t **)s->fr->extended_data, s->fr->nb_samples);
	s->pcmlen = n > 0 ? n * 2 : 0;
	return n > 0 ? -1 : n < 0 ? 2 : 5;
}

/* DrawFrame's codes: 0 frame drawn, -1 audio ready, 5 nothing this time, 3 a picture that fails
 * to decode or the stream's end (four in a row stop the player), 1 nothing open, 2 bad audio,
 * 4 the picture could not be drawn */
static int step(JNIEnv *e, St *s, jobject bmp)
{
	AVCodecContext *c;
	int r;
	if (!s || !s->vc)
		return 1;
	if (avcodec_receive_frame(s->vc, s->fr) == 0)
		return show(e, s, bmp);
	if (s->ac && avcodec_receive_frame(s->ac, s->fr) == 0)
		return audio(s);
	if (s->eof)
		return 3;
	if (av_read_frame(s->fc, s->pkt) < 0) {
		s->eof = 1;
		avcodec_send_packet(s->vc, NULL);
		return 5;
	}
	c = s->pkt->stream_index == s->vi ? s->vc : s->pkt->stream_index == s->ai ? s->ac : NULL;
	r = c ? avcodec_send_packet(c, s->pkt) : 0;
	av_packet_unref(s->pkt);
	if (r < 0)
		return c == s->vc ? 3 : 2;
	if (c && avcodec_receive_frame(c, s->fr) == 0)
		return c == s->vc ? show(e, s, bmp) : audio(s);
	return 5;
}

/* raw bytes (a NAL unit, a frame) through openDecoder's decoder */
static int raw(JNIEnv *e, St *s, jbyteArray data, int len, jobject bmp)
{
	int r;
	if (!s || !s->dc || !s->pkt || av_new_packet(s->pkt, len) < 0)
		return 1;
	(*e)->GetByteArrayRegion(e, data, 0, len, (jbyte *)s->pkt->data);
	r = avcodec_send_packet(s->dc, s->pkt);
	av_packet_unref(s->pkt);
	if (r < 0)
		return 3;
	return avcodec_receive_frame(s->dc, s->fr) == 0 ? draw(e, s, bmp) : 5;
}

/* the stream itself tells its codec */
F(jboolean, ffmpInit, jint type, jint w, jint h, jint gop)
{
	St *s = get(e, o, 1);
	release(s);
	s->w = w;
	s->h = h;
	s->pkt = av_packet_alloc();
	s->fr = av_frame_alloc();
	return s->pkt && s->fr;
}

F(jboolean, ffmpReset)
{
	St *s = get(e, o, 0);
	if (!s)
		return JNI_FALSE;
	if (s->vc)
		avcodec_flush_buffers(s->vc);
	if (s->dc)
		avcodec_flush_buffers(s->dc);
	return JNI_TRUE;
}

F(jboolean, openFile, jstring url)
{
	St *s = get(e, o, 1);
	const char *u = (*e)->GetStringUTFChars(e, url, NULL);
	int r = avformat_open_input(&s->fc, u, NULL, NULL);
	(*e)->ReleaseStringUTFChars(e, url, u);
	if (r < 0 || avformat_find_stream_info(s->fc, NULL) < 0)
		return JNI_FALSE;
	s->vi = av_find_best_stream(s->fc, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	s->ai = av_find_best_stream(s->fc, AVMEDIA_TYPE_AUDIO, -1, s->vi, NULL, 0);
	if (s->vi < 0 || !(s->vc = open_codec(s->fc->streams[s->vi]->codecpar, 0)))
		return JNI_FALSE;
	if (s->ai >= 0 && (s->ac = open_codec(s->fc->streams[s->ai]->codecpar, 0))) {
		AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
		swr_alloc_set_opts2(&s->swr, &mono, AV_SAMPLE_FMT_S16, 8000, &s->ac->ch_layout,
				s->ac->sample_fmt, s->ac->sample_rate, 0, NULL);
		if (swr_init(s->swr) < 0)
			avcodec_free_context(&s->ac);
	}
	return JNI_TRUE;
}

F(jboolean, openDecoder, jint type)
{
	static const enum AVCodecID ids[] = { AV_CODEC_ID_MJPEG, AV_CODEC_ID_MPEG4, AV_CODEC_ID_H264 };
	St *s = get(e, o, 1);
	if (!s->dc && type >= 0 && type < 3)
		s->dc = open_codec(NULL, ids[type]);
	return s->dc != NULL;
}

F(jboolean, decodeNal, jbyteArray data, jint len, jobject bmp)
{
	return raw(e, get(e, o, 0), data, len, bmp) == 0;
}

F(jint, drawFrame, jobject bmp, jint len, jbyteArray data)
{
	return raw(e, get(e, o, 0), data, len, bmp);
}

F(jint, drawFrame2, jobject bmp, jbyteArray pcm)
{
	return step(e, get(e, o, 0), bmp);
}

/* the stream's audio goes through drawFrame2 and getAudio */
F(jboolean, decodeAudio, jbyteArray data, jbyteArray pcm, jint len)
{
	return JNI_FALSE;
}

F(jint, getAudio, jbyteArray b)
{
	St *s = get(e, o, 0);
	int n = s ? s->pcmlen : 0;
	if (n > (*e)->GetArrayLength(e, b))
		n = (*e)->GetArrayLength(e, b);
	if (n > 0)
		(*e)->SetByteArrayRegion(e, b, 0, n, (jbyte *)s->pcm);
	if (s)
		s->pcmlen = 0;
	return n;
}

F(jint, setVideoImageSize, jint w, jint h)
{
	St *s = get(e, o, 1);
	s->w = w;
	s->h = h;
	return 0;
}

F(jint, getOriginVideoWidth)
{
	St *s = get(e, o, 0);
	return s && s->vc ? s->vc->width : 0;
}

F(jint, getOriginVideoHeight)
{
	St *s = get(e, o, 0);
	return s && s->vc ? s->vc->height : 0;
}

F(jfloat, getFPS)
{
	St *s = get(e, o, 0);
	return s && s->vc ? av_q2d(s->fc->streams[s->vi]->avg_frame_rate) : 0;
}

F(jint, getFrames)
{
	St *s = get(e, o, 0);
	return s && s->vc ? s->fc->streams[s->vi]->nb_frames : 0;
}

/* milliseconds */
F(jint, getDuration)
{
	St *s = get(e, o, 0);
	return s && s->fc && s->fc->duration > 0 ? s->fc->duration / 1000 : 0;
}

/* the player calls freeMemory, then closeDecoder */
F(void, freeMemory)
{
	St *s = get(e, o, 0);
	if (s)
		release(s);
}

F(void, closeDecoder)
{
	St *s = get(e, o, 0), **p;
	if (!s)
		return;
	release(s);
	pthread_mutex_lock(&mu);
	for (p = &list; *p != s; p = &(*p)->next);
	*p = s->next;
	pthread_mutex_unlock(&mu);
	(*e)->DeleteWeakGlobalRef(e, s->obj);
	free(s);
}
