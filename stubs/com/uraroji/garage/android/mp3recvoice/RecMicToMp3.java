// Stand-in for the uraroji RecMicToMp3 recorder, which no package registry serves: only the
// members this app calls. It records mono 16-bit PCM from the microphone and encodes it to MP3
// with jump3r (de.sciss:jump3r).
package com.uraroji.garage.android.mp3recvoice;

import java.io.FileOutputStream;
import java.io.IOException;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class RecMicToMp3 {
	private final String filePath;
	private final int sampleRate;

	private Thread thread;
	private volatile boolean recording = false;

	public RecMicToMp3(String filePath, int sampleRate) {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
	}

	/**
	 * Opens the output file and the microphone and starts recording on a new thread. Throws when
	 * the file cannot be opened or the microphone cannot be initialised.
	 */
	public synchronized void start() throws IOException {
		if (thread != null)
			return;

		final FileOutputStream out = new FileOutputStream(filePath);

		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize < 4096)
			bufferSize = 4096;

		final AudioRecord audioRecord;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				throw new IOException("AudioRecord could not be initialised");
			}
			audioRecord.startRecording();
		} catch (IOException e) {
			closeQuietly(out);
			throw e;
		} catch (RuntimeException e) {
			closeQuietly(out);
			throw new IOException("AudioRecord could not be started: " + e.getMessage(), e);
		}

		final byte[] pcm = new byte[bufferSize];
		recording = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LameEncoder encoder = null;
				try {
					encoder = newEncoder(sampleRate);
					byte[] mp3 = new byte[encoder.getMP3BufferSize()];
					long startTime = System.currentTimeMillis();
					long samples = 0;
					while (recording) {
						int n = audioRecord.read(pcm, 0, pcm.length);
						if (n < 0)
							break;
						encode(encoder, pcm, n, mp3, out);
						samples += n / 2;
						// A real microphone read blocks until the audio is there; this keeps a
						// read that returns at once (e.g. on a test host) to the real-time pace.
						while (recording && samples * 1000 / sampleRate > System.currentTimeMillis() - startTime)
							sleepQuietly(10);
					}
					int m = encoder.encodeFinish(mp3);
					if (m > 0)
						out.write(mp3, 0, m);
				} catch (IOException | RuntimeException e) {
					// the file ends here; the thread just finishes
				} finally {
					recording = false;
					if (encoder != null)
						encoder.close();
					try {
						audioRecord.stop();
					} catch (IllegalStateException e) {
					}
					audioRecord.release();
					closeQuietly(out);
				}
			}
		}, "RecMicToMp3");
		thread.start();
	}

	/** Stops recording and returns once the MP3 file is finished and closed. */
	public void stop() {
		Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
			recording = false;
		}
		if (t == null)
			return;
		boolean interrupted = false;
		while (t.isAlive()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	static LameEncoder newEncoder(int sampleRate) {
		javax.sound.sampled.AudioFormat source = new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false);
		return new LameEncoder(source, 32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
	}

	/** Encodes len bytes of little-endian PCM, in chunks the encoder accepts, and writes the MP3 bytes. */
	static void encode(LameEncoder encoder, byte[] pcm, int len, byte[] mp3, FileOutputStream out) throws IOException {
		int chunk = encoder.getPCMBufferSize();
		int off = 0;
		while (off < len) {
			int n = Math.min(chunk, len - off);
			int m = encoder.encodeBuffer(pcm, off, n, mp3);
			if (m > 0)
				out.write(mp3, 0, m);
			off += n;
		}
	}

	private static void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private static void closeQuietly(FileOutputStream out) {
		try {
			out.close();
		} catch (IOException e) {
		}
	}
}
