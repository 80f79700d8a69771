/*
 * Extracts up to ten seconds of a video's first audio track into a temporary 16-bit PCM WAV file
 * in the cache directory. The extractor feeds compressed samples into a MediaCodec decoder, and
 * decoded output is appended after a 44-byte gap that writeHeader fills once the byte count is
 * known. Decoding stops at end of stream, at the ten-second cap or after 30 seconds of wall-clock
 * time; a missing track, non-16-bit output or under three seconds of audio throws, and the temp
 * file is deleted on any failure.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Decodes the first audio track of a video into a 16-bit PCM WAV file of at most MAX_US. */
final class NativeVideoVoice {
  private static final long MAX_US = 10_000_000L;

  private NativeVideoVoice() {}

  static File extract(Context context, Uri uri) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    File temp = null;
    try {
      extractor.setDataSource(context, uri, null);
      int selected = -1;
      MediaFormat selectedFormat = null;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          selected = i;
          selectedFormat = format;
          break;
        }
      }
      if (selected < 0 || selectedFormat == null) {
        throw new IllegalArgumentException("视频没有原声轨道");
      }
      extractor.selectTrack(selected);
      codec = MediaCodec.createDecoderByType(selectedFormat.getString(MediaFormat.KEY_MIME));
      codec.configure(selectedFormat, null, null, 0);
      codec.start();
      temp = File.createTempFile("presenter-voice-", ".wav", context.getCacheDir());
      int sampleRate = selectedFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = selectedFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      // Time limit for the whole decode loop; if it expires the loop just ends and the audio
      // collected so far is kept, subject to the three-second check.
      long deadline = SystemClock.elapsedRealtime() + 30_000;
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      boolean outputDone = false;
      long pcmBytes = 0;
      try (RandomAccessFile output = new RandomAccessFile(temp, "rw")) {
        output.setLength(0);
        // Room for the WAV header, written once the PCM size is known.
        output.write(new byte[44]);
        while (!outputDone && SystemClock.elapsedRealtime() < deadline) {
          if (!inputDone) {
            int input = codec.dequeueInputBuffer(10_000);
            if (input >= 0) {
              ByteBuffer buffer = codec.getInputBuffer(input);
              if (buffer == null) throw new IllegalStateException("无法读取视频声音");
              ((Buffer) buffer).clear();
              int size = extractor.readSampleData(buffer, 0);
              long time = extractor.getSampleTime();
              // Input ends when the extractor has no more samples or reaches the ten-second cap;
              // getSampleTime returns -1 once samples run out, hence the clamp to zero.
              if (size < 0 || time >= MAX_US) {
                codec.queueInputBuffer(input, 0, 0, Math.max(0, time), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputDone = true;
              } else {
                codec.queueInputBuffer(input, 0, size, time, 0);
                extractor.advance();
              }
            }
          }
          int output16 = codec.dequeueOutputBuffer(info, 10_000);
          // The decoder's output format can differ from the track's, so rate and channels are
          // replaced before any later output is sized.
          if (output16 == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat outputFormat = codec.getOutputFormat();
            sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT)
              throw new IllegalArgumentException("视频原声格式暂不支持");
          } else if (output16 >= 0) {
            ByteBuffer buffer = codec.getOutputBuffer(output16);
            if (buffer != null && info.size > 0) {
              ((Buffer) buffer).position(info.offset);
              ((Buffer) buffer).limit(info.offset + info.size);
              // Bytes still allowed under the ten-second cap: 44,100 Hz stereo gives 44,100 x
              // 10,000,000 x 2 x 2 / 1,000,000 = 1,764,000 bytes in total; MAX_US being a long
              // keeps the product from overflowing int.
              long allowed = Math.max(0, sampleRate * MAX_US * channels * 2 / 1_000_000 - pcmBytes);
              int size = (int) Math.min(info.size, allowed);
              int alignment = Math.max(2, channels * 2);
              // Trims to whole sample frames so channels stay interleaved: with stereo, 1,023
              // bytes become 1,020.
              size -= size % alignment;
              if (size > 0) {
                byte[] chunk = new byte[size];
                buffer.get(chunk);
                output.write(chunk);
                pcmBytes += size;
              }
              if (allowed <= 0) outputDone = true;
            }
            outputDone |= (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            codec.releaseOutputBuffer(output16, false);
          }
        }
        // Three seconds minimum: at 44,100 Hz stereo that is 529,200 bytes of PCM.
        if (sampleRate <= 0 || channels <= 0 || pcmBytes < (long) sampleRate * channels * 2L * 3)
          throw new IllegalArgumentException("原声不足 3 秒，请选择有清晰讲话的视频");
        writeHeader(output, sampleRate, channels, pcmBytes);
      }
      return temp;
    } catch (Exception exception) {
      if (temp != null) temp.delete();
      throw exception;
    } finally {
      if (codec != null) {
        // Errors from stop are swallowed so release and extractor.release still run.
        try { codec.stop(); } catch (Exception ignored) {}
        codec.release();
      }
      extractor.release();
    }
  }

  /**
   * Overwrites the reserved 44 bytes with a little-endian RIFF header: RIFF size is 36 plus the
   * data size, then a 16-byte fmt chunk with format 1 (PCM), channel count, sample rate, byte
   * rate, block align and 16 bits per sample.
   */
  private static void writeHeader(RandomAccessFile file, int sampleRate, int channels, long pcmBytes)
      throws Exception {
    file.seek(0);
    file.writeBytes("RIFF");
    write32(file, 36 + pcmBytes);
    file.writeBytes("WAVEfmt ");
    write32(file, 16);
    write16(file, 1);
    write16(file, channels);
    write32(file, sampleRate);
    write32(file, sampleRate * channels * 2L);
    write16(file, channels * 2);
    write16(file, 16);
    file.writeBytes("data");
    write32(file, pcmBytes);
  }

  private static void write16(RandomAccessFile file, int value) throws Exception {
    file.write(value & 0xff);
    file.write((value >>> 8) & 0xff);
  }

  private static void write32(RandomAccessFile file, long value) throws Exception {
    for (int i = 0; i < 4; i++) file.write((int) ((value >>> (i * 8)) & 0xff));
  }
}
