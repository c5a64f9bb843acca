package com.zalravan.hssb.student.standard.custom;

import android.os.Handler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into the mp3 file it is given (kept for upload) and, beside it under the
 * same name with ".wav", a 16-bit mono WAV for the speech recognizers. The Handler set with
 * setHandler gets what 1 / arg1 4002 once stop() has written both files, and 4004 if the
 * recording ends by itself.
 */
public class CustomMp3WavRecorder extends CustomMp3Recorder {

	private final String mWavPath;
	private RandomAccessFile mWav = null;

	public CustomMp3WavRecorder(String path, int sampleRate) {
		super(null, sampleRate);
		setFilePath(path);
		// "a.mp3" becomes "a.wav". A path without a trailing ".mp3" only gets ".wav" appended.
		mWavPath = path.replaceAll("\\.mp3$", "") + ".wav";
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	protected void onOpen() throws IOException {
		mWav = new RandomAccessFile(mWavPath, "rw");
		// Truncates any older, longer file at this path so no stale samples remain after the new
		// data.
		mWav.setLength(0);
		mWav.write(new byte[44]);	// the header is written by onClose, when the sizes are known
	}

	@Override
	protected void onPcm(short[] pcm, int count) throws IOException {
		// WAV samples are little-endian. count samples take count * 2 bytes.
		ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(pcm, 0, count);
		mWav.write(bytes.array());
	}

	@Override
	protected void onClose() throws IOException {
		// Everything after the 44 header bytes is sample data. Ten seconds at 16000 Hz is 320000
		// bytes, giving a RIFF size of 320036.
		int dataSize = (int) mWav.length() - 44;
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1)	// PCM, mono
				.putInt(mSampleRate).putInt(mSampleRate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(dataSize);
		mWav.seek(0);
		mWav.write(header.array());
		mWav.close();
	}
}
