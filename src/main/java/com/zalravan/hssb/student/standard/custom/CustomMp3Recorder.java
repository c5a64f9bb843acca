/*
 * Captures 16-bit mono microphone audio on a background thread and encodes it to mp3 as it goes.
 * start() spawns the thread that runs record(); stop() raises a flag that the loop checks between
 * reads, waits for the thread to end, then posts 4002. Each block read also updates
 * ServiceCommon.RECORD_VOLUME and goes raw to the onOpen/onPcm/onClose hooks. On a failure the
 * loop ends and posts 4004, unless a stop was asked for, and the finally block still flushes and
 * closes whatever was opened.
 */
package com.zalravan.hssb.student.standard.custom;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.zalravan.hssb.student.standard.ServiceCommon;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone (16-bit mono at the given rate) into an mp3 file, encoded by jump3r's
 * LAME port on the recording thread. While recording, ServiceCommon.RECORD_VOLUME holds the input
 * level (0-100). The caller's Handler gets what 1 / arg1 4004 when the recording ends by itself
 * (the microphone fails), and what 1 / arg1 4002 once stop() has written the file.
 */
public class CustomMp3Recorder {

	private static final String TAG = "CustomMp3Recorder";

	protected Handler mHandler;
	protected final int mSampleRate;
	private String mFilePath = "";
	/**
	 * Set by start() and cleared only by stop(), so after a failure the recorder still counts as
	 * recording until stop() is called.
	 */
	private volatile boolean mIsRecording = false;
	private volatile boolean mStopRequested = false;
	private Thread mThread = null;

	public CustomMp3Recorder(Handler handler, int sampleRate) {
		mHandler = handler;
		mSampleRate = sampleRate;
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	public void setFilePath(String path) {
		mFilePath = path;
	}

	public void start() {
		// A second start() while recording is ignored; the file path must be set first, since
		// record() opens it on the new thread.
		if (mIsRecording) return;
		mIsRecording = true;
		mStopRequested = false;
		mThread = new Thread("mp3RecordThread") {
			@Override
			public void run() {
				record();
			}
		};
		mThread.start();
	}

	/** Ends the recording and returns once the file is complete. */
	public void stop() {
		if (!mIsRecording) return;
		// The caller blocks until the current read finishes, the loop sees the flag and the
		// encoder is flushed.
		mStopRequested = true;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "stop", e);
		}
		mIsRecording = false;
		send(4002);
	}

	private void record() {
		// At least mSampleRate bytes, half a second of 16-bit mono; each read below takes a
		// twentieth of a second, 800 samples at 16000 Hz.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), mSampleRate);
		short[] pcm = new short[mSampleRate / 20];
		int[] samples = new int[pcm.length];
		// Leaves room for the encoder's worst case per call: 1.25 bytes per sample plus 7200, so
		// 800 samples give 8200 bytes.
		byte[] mp3 = new byte[pcm.length * 5 / 4 + 7200];
		AudioRecord recorder = null;
		FileOutputStream out = null;
		Lame lame = new Lame();
		LameGlobalFlags flags = initLame(lame);
		try {
			out = new FileOutputStream(mFilePath);
			onOpen();
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			recorder.startRecording();
			// startRecording does not throw when the microphone can't be had, so the state is
			// checked and the failure ends the recording with 4004.
			if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("microphone not available");
			while (!mStopRequested) {
				int read = recorder.read(pcm, 0, pcm.length);
				if (read < 0) throw new IOException("read error " + read);
				long sum = 0;
				for (int i = 0; i < read; i++) {
					// Shifts each sample into the top 16 bits, the full int scale that the int
					// encoding call expects.
					samples[i] = pcm[i] << 16;
					sum += pcm[i] * pcm[i];
				}
				if (read > 0) {
					// -60 dBFS and below is 0, full scale is 100
					double db = 20 * Math.log10(Math.max(1, Math.sqrt((double) sum / read)) / 32767);
					ServiceCommon.RECORD_VOLUME = (int) Math.max(0, Math.min(100, (db + 60) * 100 / 60));
				}
				// The same array goes in for both channels, since the encoder is set to one
				// channel; the call returns the count of mp3 bytes made, which may be zero.
				out.write(mp3, 0, lame.lame_encode_buffer_int(flags, samples, samples, read, mp3, 0, mp3.length));
				onPcm(pcm, read);
			}
		} catch (Exception e) {
			Log.e(TAG, "recording ended", e);
			// A failure after stop() was asked for is not reported, because stop() posts 4002
			// itself.
			if (!mStopRequested) send(4004);
		} finally {
			if (recorder != null) {
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop();
				recorder.release();
			}
			try {
				if (out != null) {
					// Writes out the frames the encoder still holds before the file is closed.
					out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
					out.close();
					onClose();
				}
			} catch (Exception e) {
				Log.e(TAG, "finish", e);
			}
			// Runs on every end, normal or failed, so the encoder is released and the level reads
			// 0.
			lame.lame_close(flags);
			ServiceCommon.RECORD_VOLUME = 0;
		}
	}

	/** Wires the LAME modules the way jump3r's own LameEncoder does, without its javax.sound part. */
	private LameGlobalFlags initLame(Lame lame) {
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets presets = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version version = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
		bs.setModules(ga, mpg, version, vbr);
		id3.setModules(bs, version);
		presets.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, version);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);

		// Channels, rate and mode are set between lame_init and lame_init_params, which derives
		// the encoder settings from them.
		LameGlobalFlags flags = lame.lame_init();
		flags.num_channels = 1;
		flags.in_samplerate = mSampleRate;
		flags.mode = MPEGMode.MONO;
		id3.id3tag_init(flags);
		flags.write_id3tag_automatic = false;
		lame.lame_init_params(flags);
		return flags;
	}

	private void send(int arg1) {
		// Sends nothing while the handler is null, since a subclass may set the handler later.
		if (mHandler != null) mHandler.sendMessage(mHandler.obtainMessage(1, arg1, 0));
	}

	/** Hooks for a recorder that keeps the raw samples as well. */
	protected void onOpen() throws IOException {
	}

	/**
	 * Called on the recording thread after each block is encoded; count may be 0, and a throw here
	 * ends the recording like a microphone failure.
	 */
	protected void onPcm(short[] pcm, int count) throws IOException {
	}

	/**
	 * Called only when the mp3 file was opened, after it is flushed and closed; a throw here is
	 * only logged.
	 */
	protected void onClose() throws IOException {
	}
}
