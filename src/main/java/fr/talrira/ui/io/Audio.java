/*
 * Records microphone audio into an in-memory AIFF byte array and plays back either such arrays or
 * a URI through MediaPlayer, as one enum singleton. Each start method checks and sets mRecording
 * or mPlaying, registers the instance on Events.MAIN and posts a private request event. The
 * matching onEventBackgroundThread handler unregisters and then runs a blocking loop that polls
 * the flag, so stopRecording and stopPlaying end it just by clearing that flag. Results go out as
 * AudioCaptureEvent, AudioPlayDurationEvent and EndUrlEvent. mLock guards the URL, start time and
 * duration of the current URI playback, which the getters read under the same lock.
 */
package fr.talrira.ui.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public enum Audio {
    INSTANCE;

    /**
     * Sample rate shared by recorder and track; with 16-bit mono samples this is 16000 bytes of
     * audio per second.
     */
    private final int FREQ = 8000; // Hz
    private final int RECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private final int PLAYBACK_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    private final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Larger of the recorder and track minimum buffer sizes, times 40; used as the
     * AudioRecord/AudioTrack buffer size and as the chunk size read or written per loop pass.
     */
    private final int BUFFER_SIZE;
    /**
     * Scratch buffer shared by the recording loop and the byte-array playback loop; the start
     * methods refuse while either flag is set, which is what keeps the two loops apart.
     */
    private final byte[] mBuffer;
    /**
     * Set by startRecording, cleared by stopRecording or by the recording loop when it ends; the
     * loop polls it after every read.
     */
    private AtomicBoolean mRecording;
    private AtomicBoolean mPlaying;
    /**
     * Details of the current URI playback, null or -1 when there is none; after construction they
     * are read and written only while holding mLock.
     */
    private String mUrl;
    private long mStartTime;
    private int mDuration;

    private Lock mLock;

    Audio() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(FREQ, RECORD_CHANNELS, FORMAT),
                AudioTrack.getMinBufferSize(FREQ, PLAYBACK_CHANNELS, FORMAT)) * 40;
        BUFFER_SIZE = bufferSize;
        mBuffer = new byte[BUFFER_SIZE];
        mRecording = new AtomicBoolean(false);
        mPlaying = new AtomicBoolean(false);

        mUrl = null;
        mStartTime = -1;
        mDuration = -1;
        mLock = new ReentrantLock();
    }

    /**
     * Returns false with no side effect while recording or playing. Otherwise the flag is set
     * before posting so a second call is refused, and registering lets the posted RecordEvent
     * reach onEventBackgroundThread(RecordEvent).
     */
    public boolean startRecording() {
        if (mPlaying.get() || mRecording.get()) {
            return false;
        }
        mRecording.set(true);
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }
        Events.MAIN.post(RecordEvent.INSTANCE);
        return true;
    }

    /**
     * Only clears the flag: the recording loop sees it after its current read, stops the recorder
     * and posts the capture. Returns false when not recording or when playing.
     */
    public boolean stopRecording() {
        if (!mRecording.get() || mPlaying.get()) {
            return false;
        }
        mRecording.set(false);
        return true;
    }

    /**
     * Same gating as startRecording. bytes is expected in the layout the recording handler
     * produces: a 54-byte header followed by big-endian 16-bit samples.
     */
    public boolean startPlaying(@NotNull byte[] bytes) {
        if (mPlaying.get() || mRecording.get()) {
            return false;
        }
        mPlaying.set(true);
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }
        Events.MAIN.post(new PlayEvent(bytes));
        return true;
    }

    /**
     * Clearing the flag ends whichever playback loop is running, byte-array or URI, on its next
     * pass.
     */
    public boolean stopPlaying() {
        if (!mPlaying.get() || mRecording.get()) {
            return false;
        }
        mPlaying.set(false);
        return true;
    }

    public boolean startPlaying(@NotNull String url) {
        if (mPlaying.get() || mRecording.get()) {
            return false;
        }
        mPlaying.set(true);
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }
        Events.MAIN.post(new PlayUrlEvent(url));
        return true;
    }

    /**
     * Records until the flag is cleared, the recorder leaves the recording state, or the buffer is
     * full, then posts the whole AIFF file. Capacity example: 2000000 bytes minus the 54-byte
     * header leaves 999973 samples, about 125 seconds at 8000 Hz.
     */
    public void onEventBackgroundThread(@NotNull RecordEvent event) {
        Events.MAIN.unregister(this);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioRecord recorder;
        // Header and samples share one direct big-endian buffer, since AIFF stores its fields and
        // samples big-endian.
        ByteBuffer header = ByteBuffer.allocateDirect(2000000);
        header.order(ByteOrder.BIG_ENDIAN);
        writeAudioHeader(header);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQ,
                RECORD_CHANNELS, FORMAT, BUFFER_SIZE);
        recorder.startRecording();
        // error is true when the recorder did not start; the loop then exits on its first check
        // and an array holding only the 54-byte header is posted.
        boolean error = recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED;
        while (true) {
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                mRecording.set(false);
                break;
            }
            // A zero or negative result makes the copy loop below do nothing for this pass.
            int bufferReadResult = recorder.read(mBuffer, 0, BUFFER_SIZE);
            // Swap bytes: little-endian PCM samples to big-endian
            for (int i = 0; i < bufferReadResult - 1 && header.remaining() >= 2; i += 2) {
                // The loop stops at an odd trailing byte or when fewer than 2 bytes remain, so a
                // sample is never split.
                header.put(mBuffer[i + 1]);
                header.put(mBuffer[i]);
            }
            // A full buffer ends recording just as stopRecording would, and the flag is cleared as
            // well.
            if (!mRecording.get() || header.remaining() < 2) {
                mRecording.set(false);
                recorder.stop();
                break;
            }
        }
        // Patches the lengths from the current position. Example: 8000 samples give 16000 data
        // bytes and position 16054, so chunk size 16046, frame count 8000 and sound data size
        // 16008.
        updateAudioHeader(header);
        // Copies exactly what was written, header plus samples, out of the oversized buffer.
        byte[] audio = new byte[header.position()];
        ((Buffer) header).position(0);
        header.get(audio);
        Events.MAIN.post(new AudioCaptureEvent(audio, error));
        // Released only after the capture is posted; the posted array is a separate copy, not the
        // direct buffer.
        recorder.release();
    }

    /**
     * Clears the URI-playback fields so isPlayingUrl reports false during byte playback, then
     * streams everything after the header to an AudioTrack in chunks of at most BUFFER_SIZE,
     * swapping each byte pair back to little-endian order.
     */
    public void onEventBackgroundThread(@NotNull PlayEvent event) {
        Events.MAIN.unregister(this);
        mLock.lock();
        try {
            mUrl = null;
            mStartTime = -1;
            mDuration = -1;
        } finally {
            mLock.unlock();
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // index mirrors the buffer position so it can be moved back after a short write.
        ByteBuffer buffer = ByteBuffer.wrap(event.bytes);
        // Skip the 54-byte header
        int index = 54;
        ((Buffer) buffer).position(index);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                FREQ, PLAYBACK_CHANNELS, FORMAT, BUFFER_SIZE, AudioTrack.MODE_STREAM);
        audioTrack.play();
        byte[] byteArray = event.bytes;
        int offset = 0;
        while (true) {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mPlaying.set(false);
                break;
            }
            // Rewind over the bytes the track did not accept last time
            if (offset != 0) {
                // write may accept fewer bytes than offered; the rejected tail is read from the
                // array again. Example: 4000 offered and 3000 written gives offset 1000, so index
                // moves back by 1000.
                index -= offset;
                ((Buffer) buffer).position(index);
            }
            int byteCount;
            // A full chunk unless fewer bytes remain. At the end of the array byteCount becomes 0,
            // which ends the loop after a zero-length write.
            if (BUFFER_SIZE + index < byteArray.length) {
                byteCount = BUFFER_SIZE;
            } else {
                byteCount = byteArray.length - index;
            }
            buffer.get(mBuffer, 0, byteCount);
            index += byteCount;
            for (int i = 0; i < byteCount - 1; i += 2) {
                byte temp = mBuffer[i];
                mBuffer[i] = mBuffer[i + 1];
                mBuffer[i + 1] = temp;
            }
            // offset is the part of this chunk the track did not take, used at the top of the next
            // pass.
            offset = byteCount - audioTrack.write(mBuffer, 0, byteCount);
            // Stops on end of data or when stopPlaying cleared the flag; the flag is cleared in
            // both cases.
            if (byteCount == 0 || !mPlaying.get()) {
                mPlaying.set(false);
                audioTrack.stop();
                break;
            }
        }
        audioTrack.release();
    }

    /**
     * MediaPlayer.create returns null when the URI cannot be opened; the flag is then cleared and
     * EndUrlEvent posted at once, so listeners still see an end.
     */
    public void onEventBackgroundThread(@NotNull PlayUrlEvent event) {
        Events.MAIN.unregister(this);
        final MediaPlayer mediaPlayer = MediaPlayer.create(App.get(), Uri.parse(event.url));
        if (mediaPlayer == null) {
            mPlaying.set(false);
            Events.MAIN.post(new EndUrlEvent(event.url));
            return;
        }
        // Whole seconds, rounded up: 2500 ms gives 3. Posted before playback starts.
        final int duration = (int) Math.ceil(mediaPlayer.getDuration() / 1000.0);
        Events.MAIN.post(new AudioPlayDurationEvent(event.url, duration));
        mLock.lock();
        try {
            mUrl = event.url;
            // Wall-clock start in milliseconds, exposed with the duration through getStartTime and
            // getDuration.
            mStartTime = System.currentTimeMillis();
            mDuration = duration;
        } finally {
            mLock.unlock();
        }
        mediaPlayer.start();
        // Polls every 60 ms. Ends when playback finishes by itself, when stopPlaying clears the
        // flag, or on the first pass when the rounded duration is 0.
        while (true) {
            if (!mediaPlayer.isPlaying()) {
                mPlaying.set(false);
                break;
            }
            if (duration == 0 || !mPlaying.get()) {
                mPlaying.set(false);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                break;
            } else {
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    // An interrupt just restarts the poll; the exit conditions are unchanged.
                    continue;
                }
            }
        }
        // Registers again before posting EndUrlEvent and unregisters afterwards, all with mLock
        // held, so the posted url is read before mUrl is cleared.
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        }
        mLock.lock();
        try {
            Events.MAIN.post(new EndUrlEvent(mUrl));
            Events.MAIN.unregister(this);
            mUrl = null;
            mStartTime = -1;
            mDuration = -1;
        } finally {
            mLock.unlock();
        }
        mediaPlayer.release();
    }

    public boolean isRecording() {
        return mRecording.get();
    }


    /**
     * True only between the start and the end of a URI playback whose url is equal; null on either
     * side gives false.
     */
    public boolean isPlayingUrl(String url) {
        mLock.lock();
        try {
            return mUrl != null && url != null && mUrl.equals(url);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * -1 when no URI playback is in progress.
     */
    public long getStartTime() {
        mLock.lock();
        try {
            return mStartTime;
        } finally {
            mLock.unlock();
        }
    }

    public int getDuration() {
        mLock.lock();
        try {
            return mDuration;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Writes the 54-byte AIFF header: the FORM chunk, a COMM chunk for one channel of 16-bit
     * samples, and the SSND chunk header. Chunk size, frame count and sound data size are written
     * as 0 and patched by updateAudioHeader once the length is known.
     */
    private void writeAudioHeader(@NotNull ByteBuffer header) {
        header.put((byte) 'F');
        header.put((byte) 'O');
        header.put((byte) 'R');
        header.put((byte) 'M');
        /* ChunkSize, 4 bytes */
        header.putInt(0);
        header.put((byte) 'A');
        header.put((byte) 'I');
        header.put((byte) 'F');
        header.put((byte) 'F');
        header.put((byte) 'C');
        header.put((byte) 'O');
        header.put((byte) 'M');
        header.put((byte) 'M');
        /* SChunk1Size, 4 bytes */
        header.putInt(18);
        /* Channel count */
        header.putShort((short) 1);
        /* Frame count, 4 bytes */
        header.putInt(0);
        /* Sample size (16 bits) */
        header.putShort((short) 16);
        /* SampleRate (80 bits) */
        header.put((byte) 64);
        header.put((byte) 14);
        header.put((byte) 31);
        header.put((byte) 64);
        header.put((byte) 0);
        header.put((byte) 0);
        header.put((byte) 0);
        header.put((byte) 0);
        header.put((byte) 0);
        header.put((byte) 0);
        /* Data Chunk */
        header.put((byte) 'S');
        header.put((byte) 'S');
        header.put((byte) 'N');
        header.put((byte) 'D');
        /* SDataSize */
        header.putInt(0);
        // Eight zero bytes filling the SSND offset and block size fields.
        header.putLong(0);
    }

    /**
     * Patches the three length fields at fixed offsets 4, 22 and 42, then restores the position so
     * it still marks the end of the data.
     */
    private void updateAudioHeader(@NotNull ByteBuffer header) {
        /* File Length */
        int curPos = header.position();
        ((Buffer) header).position(4);
        header.putInt(curPos - 8);
        /* Frame Count */
        ((Buffer) header).position(22);
        // Two bytes per mono 16-bit frame; the 54 header bytes are excluded.
        header.putInt((curPos - 54) / 2);
        /* Data length */
        ((Buffer) header).position(42);
        // The SSND size counts its 8 offset and block size bytes as well as the samples.
        header.putInt(curPos - 46);
        ((Buffer) header).position(curPos);
    }

    /**
     * Private request events carry each start method's argument to its handler.
     */
    private static class PlayUrlEvent implements Events.Event {
        public final String url;

        private PlayUrlEvent(@NotNull String url) {
            this.url = url;
        }
    }

    private static class PlayEvent implements Events.Event {
        public final byte[] bytes;

        private PlayEvent(@NotNull byte[] bytes) {
            this.bytes = bytes;
        }
    }

    private enum RecordEvent implements Events.Event {
        INSTANCE;
    }

    /**
     * Posted once per recording with the complete AIFF bytes; error reflects only whether the
     * recorder failed to start.
     */
    public static class AudioCaptureEvent implements Events.Event {
        public final byte[] bytes;
        public final boolean error;

        private AudioCaptureEvent(@NotNull byte[] bytes, @NotNull boolean error) {
            this.bytes = bytes;
            this.error = error;
        }
    }

    /**
     * duration is in seconds, rounded up from the player's milliseconds.
     */
    public static class AudioPlayDurationEvent implements Events.Event {
        public final String url;
        public final int duration;

        private AudioPlayDurationEvent(@NotNull String url, int duration) {
            this.url = url;
            this.duration = duration;
        }
    }

    /**
     * url is the requested one when the player could not be created, otherwise mUrl at the end of
     * the loop.
     */
    public static class EndUrlEvent implements Events.Event {
        public final String url;

        private EndUrlEvent(@NotNull String url) {
            this.url = url;
        }
    }
}
