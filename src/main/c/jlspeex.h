/* The speex codec of jlspeex: Speex wideband, 16 kHz mono 16-bit PCM, quality 8, no VBR.
 * Every 20 ms frame is 320 samples of PCM and JL_SPEEX_FRAME_BYTES bytes of speex. */
#ifndef JLSPEEX_H
#define JLSPEEX_H

#define JL_SPEEX_FRAME_SAMPLES 320
#define JL_SPEEX_FRAME_BYTES 70

int jl_speex_encode_file(const char *src, const char *dst);
int jl_speex_decode_file(const char *src, const char *dst);

void *jl_speex_decoder_new(void);
/* Decodes one frame of JL_SPEEX_FRAME_BYTES into JL_SPEEX_FRAME_SAMPLES samples; 0 on success. */
int jl_speex_decode_frame(void *decoder, const unsigned char *frame, short *pcm);
void jl_speex_decoder_free(void *decoder);

#endif
