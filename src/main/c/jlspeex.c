/* libjlspeex: the speex codec that SpeexManager's natives use, on Debian's libspeex. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>

#include "jlspeex.h"

typedef struct {
    void *state;
    SpeexBits bits;
} jl_decoder;

int jl_speex_encode_file(const char *src, const char *dst) {
    FILE *in = fopen(src, "rb");
    if (in == NULL) return 0;
    FILE *out = fopen(dst, "wb");
    if (out == NULL) {
        fclose(in);
        return 0;
    }
    void *state = speex_encoder_init(speex_lib_get_mode(SPEEX_MODEID_WB));
    int quality = 8, vbr = 0;
    speex_encoder_ctl(state, SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(state, SPEEX_SET_VBR, &vbr);
    SpeexBits bits;
    speex_bits_init(&bits);
    short pcm[JL_SPEEX_FRAME_SAMPLES];
    char frame[JL_SPEEX_FRAME_BYTES];
    int ok = 1;
    size_t n;
    while ((n = fread(pcm, sizeof(short), JL_SPEEX_FRAME_SAMPLES, in)) > 0) {
        /* the last frame is padded with silence */
        if (n < JL_SPEEX_FRAME_SAMPLES) memset(pcm + n, 0, (JL_SPEEX_FRAME_SAMPLES - n) * sizeof(short));
        speex_bits_reset(&bits);
        speex_encode_int(state, pcm, &bits);
        memset(frame, 0, sizeof(frame));
        speex_bits_write(&bits, frame, JL_SPEEX_FRAME_BYTES);
        if (fwrite(frame, 1, JL_SPEEX_FRAME_BYTES, out) != JL_SPEEX_FRAME_BYTES) {
            ok = 0;
            break;
        }
    }
    speex_bits_destroy(&bits);
    speex_encoder_destroy(state);
    fclose(in);
    if (fclose(out) != 0) ok = 0;
    return ok;
}

void *jl_speex_decoder_new(void) {
    jl_decoder *d = calloc(1, sizeof(jl_decoder));
    if (d == NULL) return NULL;
    d->state = speex_decoder_init(speex_lib_get_mode(SPEEX_MODEID_WB));
    int enh = 1;
    speex_decoder_ctl(d->state, SPEEX_SET_ENH, &enh);
    speex_bits_init(&d->bits);
    return d;
}

int jl_speex_decode_frame(void *decoder, const unsigned char *frame, short *pcm) {
    jl_decoder *d = decoder;
    speex_bits_read_from(&d->bits, (char *) frame, JL_SPEEX_FRAME_BYTES);
    return speex_decode_int(d->state, &d->bits, pcm) == 0 ? 0 : -1;
}

void jl_speex_decoder_free(void *decoder) {
    jl_decoder *d = decoder;
    if (d == NULL) return;
    speex_bits_destroy(&d->bits);
    speex_decoder_destroy(d->state);
    free(d);
}

int jl_speex_decode_file(const char *src, const char *dst) {
    FILE *in = fopen(src, "rb");
    if (in == NULL) return 0;
    FILE *out = fopen(dst, "wb");
    if (out == NULL) {
        fclose(in);
        return 0;
    }
    void *d = jl_speex_decoder_new();
    unsigned char frame[JL_SPEEX_FRAME_BYTES];
    short pcm[JL_SPEEX_FRAME_SAMPLES];
    int ok = d != NULL;
    while (ok && fread(frame, 1, JL_SPEEX_FRAME_BYTES, in) == JL_SPEEX_FRAME_BYTES) {
        if (jl_speex_decode_frame(d, frame, pcm) != 0
                || fwrite(pcm, sizeof(short), JL_SPEEX_FRAME_SAMPLES, out) != JL_SPEEX_FRAME_SAMPLES) {
            ok = 0;
        }
    }
    jl_speex_decoder_free(d);
    fclose(in);
    if (fclose(out) != 0) ok = 0;
    return ok;
}
