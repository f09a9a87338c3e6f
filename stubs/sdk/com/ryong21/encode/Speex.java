/*
 * Encodes one narrowband frame per call, padded with silence; samples beyond one frame's length
 * are ignored.
 */
package com.ryong21.encode;

import org.xiph.speex.SpeexEncoder;

/**
 * Stand-in for the ryong21 Speex JNI wrapper: hands on to the pure-Java encoder of
 * javasound-speex. Narrowband, 8 kHz mono, quality 8; each encode call codes one frame of
 * getEncFrameSize() samples (a shorter tail is padded with silence) and gives its raw bytes.
 */
public class Speex {
    private static final int QUALITY = 8;
    private SpeexEncoder encoder;

    public void init() {
        encoder = new SpeexEncoder();
        encoder.init(0, QUALITY, 8000, 1);
    }

    public int getEncFrameSize() {
        return encoder.getFrameSize();
    }

    public int encode(short[] pcm, int offset, byte[] out, int size) {
        short[] frame = new short[encoder.getFrameSize()];
        System.arraycopy(pcm, offset, frame, 0, Math.min(size, frame.length));
        encoder.processData(frame, 0, frame.length);
        return encoder.getProcessedData(out, 0);
    }

    public void close() {
        encoder = null;
    }
}
