/* The recorder's native library libFFMpegEncoder.so (the natives of
 * milaDex.FFMpeg.FFMpegEncoder and milaDex.FFMpeg.Recoder), written against FFmpeg 5.1.
 * One encoder for the process; the container comes from the file name (.mp4, .avi, .3gp ...).
 * A frame is three bytes a pixel, Y U V in turn (full range, U and V about 127), row by row. */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>

static int type, W = 320, H = 240, fps = 15;
static int64_t n;
static const AVCodec *codec;
static AVCodecContext *cc;
static AVFormatContext *oc;
static AVStream *st;
static AVFrame *fr;
static AVPacket *pkt;

#define F(r, n, ...) JNIEXPORT r JNICALL Java_milaDex_FFMpeg_FFMpegEncoder_##n(JNIEnv *e, jclass k, ##__VA_ARGS__)

static void encode(AVFrame *f)
{
	avcodec_send_frame(cc, f);
	while (avcodec_receive_packet(cc, pkt) == 0) {
		av_packet_rescale_ts(pkt, cc->time_base, st->time_base);
		pkt->stream_index = st->index;
		av_interleaved_write_frame(oc, pkt);
	}
}

F(jboolean, init, jint codecType)
{
	type = codecType;
	return type >= 0 && type < 3;
}

F(jboolean, setSize, jint height, jint width)
{
	H = height;
	W = width;
	return JNI_TRUE;
}

F(jboolean, setFPS, jint f)
{
	fps = f;
	return JNI_TRUE;
}

F(jboolean, openCodex)
{
	static const enum AVCodecID ids[] = { AV_CODEC_ID_MPEG4, AV_CODEC_ID_H263, AV_CODEC_ID_H264 };
	avcodec_free_context(&cc);
	if (!(codec = avcodec_find_encoder(ids[type])) || !(cc = avcodec_alloc_context3(codec)))
		return JNI_FALSE;
	cc->width = W;
	cc->height = H;
	cc->time_base = (AVRational){ 1, fps };
	cc->framerate = (AVRational){ fps, 1 };
	cc->pix_fmt = AV_PIX_FMT_YUV420P;
	cc->gop_size = 12;
	cc->bit_rate = 800000;
	return JNI_TRUE;
}

F(jboolean, openFile, jstring name)
{
	const char *s = (*e)->GetStringUTFChars(e, name, NULL);
	int ok = (cc || Java_milaDex_FFMpeg_FFMpegEncoder_openCodex(e, k))
			&& avformat_alloc_output_context2(&oc, NULL, NULL, s) >= 0;
	if (ok && oc->oformat->flags & AVFMT_GLOBALHEADER)
		cc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	ok = ok && avcodec_open2(cc, codec, NULL) >= 0 && (st = avformat_new_stream(oc, NULL))
			&& avcodec_parameters_from_context(st->codecpar, cc) >= 0;
	if (ok)
		st->time_base = cc->time_base;
	ok = ok && avio_open(&oc->pb, s, AVIO_FLAG_WRITE) >= 0 && avformat_write_header(oc, NULL) >= 0
			&& (fr = av_frame_alloc()) && (pkt = av_packet_alloc());
	(*e)->ReleaseStringUTFChars(e, name, s);
	if (ok) {
		fr->format = cc->pix_fmt;
		fr->width = W;
		fr->height = H;
		n = 0;
		ok = av_frame_get_buffer(fr, 0) >= 0;
	}
	if (!ok && oc) {
		avio_closep(&oc->pb);
		avformat_free_context(oc);
		oc = NULL;
	}
	return ok;
}

/* packed full-range YUV 4:4:4 to limited-range YUV 4:2:0 */
F(jboolean, WriteVideoFrame, jbyteArray data)
{
	int x, y;
	if (!oc || (*e)->GetArrayLength(e, data) != W * H * 3 || av_frame_make_writable(fr) < 0)
		return JNI_FALSE;
	uint8_t *d = (uint8_t *)(*e)->GetByteArrayElements(e, data, NULL), *p;
	for (y = 0; y < H; y++)
		for (x = 0; x < W; x++) {
			p = d + (y * W + x) * 3;
			fr->data[0][y * fr->linesize[0] + x] = 16 + p[0] * 219 / 255;
			if (!(x & 1) && !(y & 1)) {
				fr->data[1][y / 2 * fr->linesize[1] + x / 2] = 128 + (p[1] - 127) * 224 / 255;
				fr->data[2][y / 2 * fr->linesize[2] + x / 2] = 128 + (p[2] - 127) * 224 / 255;
			}
		}
	(*e)->ReleaseByteArrayElements(e, data, (jbyte *)d, JNI_ABORT);
	fr->pts = n++;
	encode(fr);
	return JNI_TRUE;
}

F(jboolean, closeFile)
{
	if (!oc)
		return JNI_FALSE;
	encode(NULL);
	av_write_trailer(oc);
	avio_closep(&oc->pb);
	avformat_free_context(oc);
	oc = NULL;
	avcodec_free_context(&cc);
	av_frame_free(&fr);
	av_packet_free(&pkt);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_milaDex_FFMpeg_Recoder_openFile(JNIEnv *e, jclass k, jstring name)
{
	return Java_milaDex_FFMpeg_FFMpegEncoder_openFile(e, k, name);
}
