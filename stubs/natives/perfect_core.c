/*
 * Stand-in for the native emulator cores perfect_gba, perfect_gbc and perfect_nes (the JNI side of
 * com.zendetec.{perfectgba,perfectgbc,perfect8bit}.emulator.NativeEmulator). The work is handed to
 * Debian's libretro cores: mgba_libretro.so (GBA), gambatte_libretro.so (GB/GBC) and
 * nestopia_libretro.so (NES). Built once per console with -DGBA, -DGBC or -DNES (see pom.xml).
 * The core is found at $PERFECT_GBA_CORE / $PERFECT_GBC_CORE / $PERFECT_NES_CORE, else in the
 * system's libretro folder. A libretro core is one instance per process, so the handle is a token.
 * Pixels go out as 0xFFRRGGBB, audio as interleaved stereo int16, keys in NativeEmulator's bit order.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <libretro-common/libretro.h>

#if defined(GBA)
#define FN(name) Java_com_zendetec_perfectgba_emulator_NativeEmulator_##name
#define CORE "mgba"
#define CORE_ENV "PERFECT_GBA_CORE"
#define W 240
#define H 160
#elif defined(GBC)
#define FN(name) Java_com_zendetec_perfectgbc_emulator_NativeEmulator_##name
#define CORE "gambatte"
#define CORE_ENV "PERFECT_GBC_CORE"
#define W 160
#define H 144
#else
#define FN(name) Java_com_zendetec_perfect8bit_emulator_NativeEmulator_##name
#define CORE "nestopia"
#define CORE_ENV "PERFECT_NES_CORE"
#define W 256
#define H 240
#endif
#if defined(NES) /* Game Genie letters, and raw AAAA:VV or AAAA?CC:VV codes */
#define CHEAT_CHARS "0123456789ABCDEFGIKLNOPSTUVXYZ:?"
#else            /* GameShark / Action Replay / CodeBreaker / Game Genie hex codes */
#define CHEAT_CHARS "0123456789ABCDEF -:+"
#endif
#if defined(__aarch64__)
#define CORE_DIR "/usr/lib/aarch64-linux-gnu/libretro/"
#else
#define CORE_DIR "/usr/lib/x86_64-linux-gnu/libretro/"
#endif

#define CORE_FUNCS \
    F(void, retro_init, (void)) F(void, retro_deinit, (void)) \
    F(void, retro_set_environment, (retro_environment_t)) \
    F(void, retro_set_video_refresh, (retro_video_refresh_t)) \
    F(void, retro_set_audio_sample, (retro_audio_sample_t)) \
    F(void, retro_set_audio_sample_batch, (retro_audio_sample_batch_t)) \
    F(void, retro_set_input_poll, (retro_input_poll_t)) \
    F(void, retro_set_input_state, (retro_input_state_t)) \
    F(bool, retro_load_game, (const struct retro_game_info *)) F(void, retro_unload_game, (void)) \
    F(void, retro_get_system_av_info, (struct retro_system_av_info *)) \
    F(void, retro_set_controller_port_device, (unsigned, unsigned)) \
    F(void, retro_run, (void)) F(void, retro_reset, (void)) \
    F(size_t, retro_serialize_size, (void)) F(bool, retro_serialize, (void *, size_t)) \
    F(bool, retro_unserialize, (const void *, size_t)) \
    F(void, retro_cheat_reset, (void)) F(void, retro_cheat_set, (unsigned, bool, const char *)) \
    F(void *, retro_get_memory_data, (unsigned)) F(size_t, retro_get_memory_size, (unsigned))
#define F(ret, name, args) static ret (*p_##name) args;
CORE_FUNCS
#undef F

static void *core;                  /* dlopen handle; NULL while closed */
static struct retro_system_av_info av;
static enum retro_pixel_format pixel_format = RETRO_PIXEL_FORMAT_0RGB1555;
static uint32_t frame[W * H];
static int16_t audio[1 << 15];
static size_t audio_len;
static int keys;
static char system_dir[4096];
static const char *vars[8][2];      /* core option key -> value */
static int palette[4], use_palette; /* DMG shades 0..3 (light to dark), GBC only */

static bool environment(unsigned cmd, void *data) {
    switch (cmd) {
    case RETRO_ENVIRONMENT_SET_PIXEL_FORMAT:
        pixel_format = *(enum retro_pixel_format *)data;
        return true;
    case RETRO_ENVIRONMENT_GET_VARIABLE: {
        struct retro_variable *v = data;
        v->value = NULL;
        for (int i = 0; i < 8 && vars[i][0]; i++)
            if (!strcmp(vars[i][0], v->key)) v->value = vars[i][1];
        return v->value != NULL;
    }
    case RETRO_ENVIRONMENT_GET_VARIABLE_UPDATE:
        *(bool *)data = false;
        return true;
    case RETRO_ENVIRONMENT_GET_CAN_DUPE:
        *(bool *)data = true;
        return true;
    case RETRO_ENVIRONMENT_GET_SYSTEM_DIRECTORY: /* the BIOS folder, else the ROM's (nestopia wants one) */
        *(const char **)data = system_dir;
        return true;
    }
    return false;
}

/* Converts the core's frame to 0xFFRRGGBB, nearest-neighbour when its size differs from W x H. */
static void video(const void *data, unsigned w, unsigned h, size_t pitch) {
    if (!data) return; /* a dupe: the last frame stays */
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++) {
            const char *row = (const char *)data + (size_t)(y * h / H) * pitch;
            unsigned sx = x * w / W, p, r, g, b;
            if (pixel_format == RETRO_PIXEL_FORMAT_XRGB8888) {
                p = ((const uint32_t *)row)[sx];
                r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            } else if (pixel_format == RETRO_PIXEL_FORMAT_RGB565) {
                p = ((const uint16_t *)row)[sx];
                r = (p >> 11 & 31) * 255 / 31, g = (p >> 5 & 63) * 255 / 63, b = (p & 31) * 255 / 31;
            } else {
                p = ((const uint16_t *)row)[sx];
                r = (p >> 10 & 31) * 255 / 31, g = (p >> 5 & 31) * 255 / 31, b = (p & 31) * 255 / 31;
            }
            /* A DMG game comes out in four greys: shown in the given palette, lightest first. */
            frame[y * W + x] = use_palette ? (uint32_t)palette[3 - g * 4 / 256]
                                           : 0xFF000000u | r << 16 | g << 8 | b;
        }
}

static size_t audio_batch(const int16_t *data, size_t frames) {
    size_t n = frames * 2;
    if (n > sizeof audio / 2 - audio_len) n = (sizeof audio / 2 - audio_len) & ~(size_t)1;
    memcpy(audio + audio_len, data, n * 2);
    audio_len += n;
    return frames;
}

static void audio_sample(int16_t left, int16_t right) {
    int16_t s[2] = {left, right};
    audio_batch(s, 1);
}

static void input_poll(void) {}

/* libretro joypad ids B Y SELECT START UP DOWN LEFT RIGHT A X L R -> NativeEmulator key bits */
static int16_t input_state(unsigned port, unsigned device, unsigned index, unsigned id) {
    static const signed char bit[12] = {1, -1, 2, 3, 6, 7, 5, 4, 0, -1, 9, 8};
    if (port != 0 || device != RETRO_DEVICE_JOYPAD || id >= 12 || bit[id] < 0) return 0;
    return keys >> bit[id] & 1;
}

/* Reads a UPS/BPS number: 7 bits a byte, the last byte flagged by its top bit. */
static size_t vlq(const unsigned char **p) {
    size_t v = 0, shift = 1;
    for (;;) {
        unsigned x = *(*p)++;
        v += (x & 127) * shift;
        if (x & 128) return v;
        shift <<= 7;
        v += shift;
    }
}

/* Applies an IPS, UPS or BPS patch to *rom (ownership passes in and out). */
static void apply_patch(unsigned char **rom, size_t *size, const unsigned char *p, size_t n) {
    const unsigned char *end = p + n;
    unsigned char *out;
    if (n >= 8 && !memcmp(p, "PATCH", 5)) {
        for (p += 5; p + 3 <= end && memcmp(p, "EOF", 3); ) {
            size_t off = p[0] << 16 | p[1] << 8 | p[2], len = p[3] << 8 | p[4], rle = len == 0;
            if (rle) len = p[5] << 8 | p[6];
            p += rle ? 8 : 5;
            if (off + len > *size) {
                *rom = realloc(*rom, off + len);
                memset(*rom + *size, 0, off + len - *size);
                *size = off + len;
            }
            if (rle) memset(*rom + off, p[-1], len);
            else memcpy(*rom + off, p, len), p += len;
        }
    } else if (n >= 16 && !memcmp(p, "UPS1", 4)) {
        p += 4;
        vlq(&p);
        size_t out_size = vlq(&p), o = 0;
        out = calloc(out_size, 1);
        memcpy(out, *rom, *size < out_size ? *size : out_size);
        while (p < end - 12) {
            for (o += vlq(&p); p < end - 12 && *p; o++, p++)
                if (o < out_size) out[o] ^= *p;
            o++, p++;
        }
        free(*rom), *rom = out, *size = out_size;
    } else if (n >= 16 && !memcmp(p, "BPS1", 4)) {
        p += 4;
        vlq(&p);
        size_t out_size = vlq(&p), o = 0, src_rel = 0, dst_rel = 0;
        p += vlq(&p); /* metadata */
        out = calloc(out_size, 1);
        while (p < end - 12 && o < out_size) {
            size_t cmd = vlq(&p), len = (cmd >> 2) + 1;
            if (len > out_size - o) len = out_size - o;
            if ((cmd & 3) == 0) { /* SourceRead */
                for (; len--; o++) out[o] = o < *size ? (*rom)[o] : 0;
            } else if ((cmd & 3) == 1) { /* TargetRead */
                memcpy(out + o, p, len), o += len, p += len;
            } else { /* SourceCopy, TargetCopy: signed offset from the last copy */
                size_t d = vlq(&p), *rel = (cmd & 3) == 2 ? &src_rel : &dst_rel;
                *rel += d & 1 ? -(d >> 1) : d >> 1;
                for (; len--; o++, (*rel)++)
                    out[o] = (cmd & 3) == 2 ? (*rel < *size ? (*rom)[*rel] : 0) : out[*rel % out_size];
            }
        }
        free(*rom), *rom = out, *size = out_size;
    }
}

static unsigned char *read_file(const char *path, size_t *size) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *size = ftell(f);
    rewind(f);
    unsigned char *data = malloc(*size ? *size : 1);
    if (fread(data, 1, *size, f) != *size) free(data), data = NULL;
    fclose(f);
    return data;
}

static void close_core(void) {
    if (!core) return;
    p_retro_unload_game();
    p_retro_deinit();
    dlclose(core);
    core = NULL;
}

/* Loads the ROM (patched), starts the core with the options in vars and hands it the battery. */
static jlong open_core(JNIEnv *env, jstring jrom, jstring jpatch, jbyteArray battery) {
    close_core();
    const char *rom_path = (*env)->GetStringUTFChars(env, jrom, NULL);
    const char *patch_path = jpatch ? (*env)->GetStringUTFChars(env, jpatch, NULL) : NULL;
    size_t size = 0, patch_size = 0;
    unsigned char *rom = read_file(rom_path, &size), *patch = read_file(patch_path, &patch_size);
    if (rom && patch) apply_patch(&rom, &size, patch, patch_size);
    if (!system_dir[0]) snprintf(system_dir, sizeof system_dir, "%s", rom_path);
    if (strrchr(system_dir, '/')) *strrchr(system_dir, '/') = 0;
#if defined(GBC) /* the palette is for games run as monochrome ones: forced GB, or a GB-only game on Auto */
    if (strcmp(vars[0][1], "GB") && (strcmp(vars[0][1], "Auto") || !rom || size <= 0x143 || rom[0x143] & 0x80))
        use_palette = 0;
#endif
    char path[4096];
    snprintf(path, sizeof path, "%s", getenv(CORE_ENV) ? getenv(CORE_ENV) : CORE_DIR CORE "_libretro.so");
    core = rom ? dlopen(path, RTLD_NOW | RTLD_LOCAL) : NULL;
    if (rom && !core) fprintf(stderr, "perfect_core: %s\n", dlerror());
    bool ok = core != NULL;
#define F(ret, name, args) if (ok) ok = (p_##name = (ret(*) args)dlsym(core, #name)) != NULL;
    CORE_FUNCS
#undef F
    if (ok) {
        pixel_format = RETRO_PIXEL_FORMAT_0RGB1555;
        audio_len = 0;
        keys = 0;
        p_retro_set_environment(environment);
        p_retro_set_video_refresh(video);
        p_retro_set_audio_sample(audio_sample);
        p_retro_set_audio_sample_batch(audio_batch);
        p_retro_set_input_poll(input_poll);
        p_retro_set_input_state(input_state);
        p_retro_init();
        struct retro_game_info game = {rom_path, rom, size, NULL};
        ok = p_retro_load_game(&game);
        if (!ok) p_retro_deinit();
    }
    if (ok) {
        p_retro_set_controller_port_device(0, RETRO_DEVICE_JOYPAD); /* nestopia reads no pad before this */
        p_retro_get_system_av_info(&av);
        jsize n = battery ? (*env)->GetArrayLength(env, battery) : 0;
        size_t ram = p_retro_get_memory_size(RETRO_MEMORY_SAVE_RAM);
        if (n && ram) (*env)->GetByteArrayRegion(env, battery, 0, n < (jsize)ram ? n : (jsize)ram,
                                                 p_retro_get_memory_data(RETRO_MEMORY_SAVE_RAM));
    } else if (core) {
        dlclose(core);
        core = NULL;
    }
    free(rom);
    free(patch);
    (*env)->ReleaseStringUTFChars(env, jrom, rom_path);
    if (patch_path) (*env)->ReleaseStringUTFChars(env, jpatch, patch_path);
    return core ? 1 : 0;
}

/* Copies a Java string into buf in lower case ("" for null). */
static const char *lower(JNIEnv *env, jstring js, char *buf, size_t n) {
    buf[0] = 0;
    if (!js) return buf;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    size_t i = 0;
    for (; s[i] && i < n - 1; i++) buf[i] = tolower((unsigned char)s[i]);
    buf[i] = 0;
    (*env)->ReleaseStringUTFChars(env, js, s);
    return buf;
}

#if defined(GBA)
JNIEXPORT jlong JNICALL FN(nativeOpen)(JNIEnv *env, jobject self, jstring rom, jstring bios, jboolean skip_bios,
                                       jstring idle, jstring save_type, jstring patch, jbyteArray battery) {
    static char idle_mode[16];
    system_dir[0] = 0; /* the BIOS file's folder, where mGBA looks for gba_bios.bin */
    if (bios) {
        const char *s = (*env)->GetStringUTFChars(env, bios, NULL);
        snprintf(system_dir, sizeof system_dir, "%s", s);
        (*env)->ReleaseStringUTFChars(env, bios, s);
    }
    vars[0][0] = "mgba_skip_bios", vars[0][1] = skip_bios ? "ON" : "OFF";
    vars[1][0] = "mgba_use_bios", vars[1][1] = bios ? "ON" : "OFF";
    vars[2][0] = "mgba_idle_optimization", vars[2][1] = lower(env, idle, idle_mode, sizeof idle_mode);
    return open_core(env, rom, patch, battery); /* mGBA's libretro build detects the save type itself */
}
#elif defined(GBC)
JNIEXPORT jlong JNICALL FN(nativeOpen)(JNIEnv *env, jobject self, jstring rom, jstring bios, jboolean skip_bios,
                                       jstring model, jboolean gbc_colors, jintArray jpalette, jstring patch,
                                       jbyteArray battery) {
    static char hw[16];
    system_dir[0] = 0;
    /* bios and skip_bios go unused: this gambatte has no boot ROM, the game always starts past it */
    lower(env, model, hw, sizeof hw);
    vars[0][0] = "gambatte_gb_hwmode", vars[0][1] = !strcmp(hw, "gb") ? "GB" : !strcmp(hw, "gba") ? "GBA" : "Auto";
    vars[1][0] = "gambatte_gbc_color_correction", vars[1][1] = gbc_colors ? "enabled" : "disabled";
    vars[2][0] = "gambatte_gb_colorization", vars[2][1] = "disabled";
    use_palette = jpalette && (*env)->GetArrayLength(env, jpalette) >= 4;
    if (use_palette) (*env)->GetIntArrayRegion(env, jpalette, 0, 4, palette);
    return open_core(env, rom, patch, battery);
}
#else
JNIEXPORT jlong JNICALL FN(nativeOpen)(JNIEnv *env, jobject self, jstring rom, jstring patch, jbyteArray battery,
                                       jstring region, jboolean ntsc_filter) {
    static char system[16];
    system_dir[0] = 0;
    lower(env, region, system, sizeof system);
    vars[0][0] = "nestopia_favored_system", vars[0][1] = system[0] ? system : "auto";
    /* The full 256x240 picture; the NTSC filter would widen it past the frame size. */
    vars[1][0] = "nestopia_overscan_v", vars[1][1] = "disabled";
    vars[2][0] = "nestopia_overscan_h", vars[2][1] = "disabled";
    vars[3][0] = "nestopia_blargg_ntsc_filter", vars[3][1] = "disabled";
    return open_core(env, rom, patch, battery);
}
#endif

JNIEXPORT jboolean JNICALL FN(nativeRunFrame)(JNIEnv *env, jobject self, jlong handle, jintArray pixels) {
    p_retro_run();
    jsize n = (*env)->GetArrayLength(env, pixels);
    (*env)->SetIntArrayRegion(env, pixels, 0, n < W * H ? n : W * H, (const jint *)frame);
    return JNI_TRUE;
}

#if defined(NES)
JNIEXPORT void JNICALL FN(nativeSetKeys)(JNIEnv *env, jobject self, jlong handle, jint port, jint mask) {
    if (port == 0) keys = mask;
}
#else
JNIEXPORT void JNICALL FN(nativeSetKeys)(JNIEnv *env, jobject self, jlong handle, jint mask) { keys = mask; }
#endif

JNIEXPORT jint JNICALL FN(nativeDrainAudio)(JNIEnv *env, jobject self, jlong handle, jshortArray samples) {
    size_t n = (*env)->GetArrayLength(env, samples) & ~1;
    if (n > audio_len) n = audio_len;
    (*env)->SetShortArrayRegion(env, samples, 0, n, audio);
    memmove(audio, audio + n, (audio_len - n) * 2);
    audio_len -= n;
    return n;
}

JNIEXPORT jlong JNICALL FN(nativeFrameDurationNanos)(JNIEnv *env, jobject self, jlong handle) {
    return (jlong)(1e9 / av.timing.fps + 0.5);
}

JNIEXPORT jint JNICALL FN(nativeAudioSampleRate)(JNIEnv *env, jobject self, jlong handle) {
    return (jint)(av.timing.sample_rate + 0.5);
}

JNIEXPORT jbyteArray JNICALL FN(nativeSaveState)(JNIEnv *env, jobject self, jlong handle) {
    size_t n = p_retro_serialize_size();
    void *buf = n ? malloc(n) : NULL;
    jbyteArray out = NULL;
    if (buf && p_retro_serialize(buf, n)) {
        out = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, out, 0, n, buf);
    }
    free(buf);
    return out;
}

JNIEXPORT jboolean JNICALL FN(nativeLoadState)(JNIEnv *env, jobject self, jlong handle, jbyteArray state) {
    jbyte *data = (*env)->GetByteArrayElements(env, state, NULL);
    bool ok = p_retro_unserialize(data, (*env)->GetArrayLength(env, state));
    (*env)->ReleaseByteArrayElements(env, state, data, JNI_ABORT);
    return ok;
}

JNIEXPORT jbyteArray JNICALL FN(nativeSaveBattery)(JNIEnv *env, jobject self, jlong handle) {
    size_t n = p_retro_get_memory_size(RETRO_MEMORY_SAVE_RAM);
    void *data = p_retro_get_memory_data(RETRO_MEMORY_SAVE_RAM);
    if (!n || !data) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, data);
    return out;
}

JNIEXPORT jboolean JNICALL FN(nativeLoadBattery)(JNIEnv *env, jobject self, jlong handle, jbyteArray battery) {
    jsize n = (*env)->GetArrayLength(env, battery);
    size_t ram = p_retro_get_memory_size(RETRO_MEMORY_SAVE_RAM);
    void *data = p_retro_get_memory_data(RETRO_MEMORY_SAVE_RAM);
    if (!ram || !data) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, battery, 0, n < (jsize)ram ? n : (jsize)ram, data);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeReset)(JNIEnv *env, jobject self, jlong handle) {
    p_retro_reset();
    return JNI_TRUE;
}

/* A code is taken when it holds only this console's code characters (any case) and some digit or letter. */
static bool valid_cheat(const char *code) {
    bool any = false;
    for (; *code; code++) {
        if (!strchr(CHEAT_CHARS, toupper((unsigned char)*code))) return false;
        any |= isalnum((unsigned char)*code) != 0;
    }
    return any;
}

JNIEXPORT jboolean JNICALL FN(nativeValidateCheat)(JNIEnv *env, jobject self, jlong handle, jstring code) {
    const char *s = (*env)->GetStringUTFChars(env, code, NULL);
    bool ok = valid_cheat(s);
    (*env)->ReleaseStringUTFChars(env, code, s);
    return ok;
}

JNIEXPORT jbooleanArray JNICALL FN(nativeSetCheats)(JNIEnv *env, jobject self, jlong handle, jobjectArray codes) {
    jsize n = (*env)->GetArrayLength(env, codes);
    jbooleanArray out = (*env)->NewBooleanArray(env, n);
#if defined(GBC) /* gambatte keeps only its last call's codes of each kind (Game Genie: with a '-'), and its reset
                    forgets the ROM bytes Game Genie codes overwrote, which its next Game Genie call puts back.
                    So no reset, and one call of each kind with the codes joined by ';' ("-" alone: none). */
    static char kind[2][1 << 16];
    strcpy(kind[0], "-"), kind[1][0] = 0;
#else
    p_retro_cheat_reset();
#endif
    for (jsize i = 0; i < n; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, codes, i);
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        jboolean ok = valid_cheat(s);
#if defined(GBC)
        char *to = kind[!strchr(s, '-')];
        if (ok) snprintf(to + strlen(to), sizeof kind[0] - strlen(to), ";%s", s);
#else
        if (ok) p_retro_cheat_set(i, true, s);
#endif
        (*env)->SetBooleanArrayRegion(env, out, i, 1, &ok);
        (*env)->ReleaseStringUTFChars(env, js, s);
        (*env)->DeleteLocalRef(env, js);
    }
#if defined(GBC)
    p_retro_cheat_set(0, true, kind[0]);
    p_retro_cheat_set(1, true, kind[1]);
#endif
    return out;
}

JNIEXPORT void JNICALL FN(nativeClose)(JNIEnv *env, jobject self, jlong handle) { close_core(); }
