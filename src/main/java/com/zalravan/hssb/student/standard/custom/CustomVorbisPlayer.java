package com.zalravan.hssb.student.standard.custom;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays an Ogg Vorbis (.ogg) file through an AudioTrack, decoded by jorbis on its own thread and
 * paced by the audio clock (frames written / sample rate). Events go to the caller's Handler as
 * what 0: arg1 1000 every 100 ms with the position in ms in arg2, 1001 when the end is reached,
 * and, when fast forward is not free, 1100 (forward seek allowed: behind the furthest point heard)
 * or 1101 (not allowed). A player whose file can't be read has getDuration() -1 and getState()
 * AudioTrack.STATE_UNINITIALIZED.
 */
public class CustomVorbisPlayer {

	public interface OnVorbisSeekCompleteListener {
		/** position: where the seek landed, prePosition: where it started (both ms). */
		void OnSeekCompleteEvent(int position, int prePosition);
	}

	private static final String TAG = "CustomVorbisPlayer";
	private static final int SEEK_STEP = 5000;	// a seek button moves 5 s, and 5 s more every 0.5 s held

	private final Handler mHandler;
	private final boolean mIsFastRewind;
	private OnVorbisSeekCompleteListener mSeekListener = null;

	private RandomAccessFile mFile;
	private File mStreamFile = null;	// a streamed path's audio, as read from the server
	private final SyncState mSync = new SyncState();
	private final StreamState mStream = new StreamState();
	private final Page mPage = new Page();
	private final Packet mPacket = new Packet();
	private final Info mInfo = new Info();
	private final Comment mComment = new Comment();
	private final DspState mDsp = new DspState();
	private Block mBlock;
	private final float[][][] mPcm = new float[1][][];
	private int[] mIndex;
	private byte[] mBuf;
	private int mRate, mChannels;

	private volatile AudioTrack mTrack = null;
	private long mLeadMs;			// writing runs this far ahead of the clock: the track's buffer (>= 100 ms)
	private volatile int mDuration = -1;
	private long mTotal;			// frames in the file
	private long mBase;				// granule found by findPage
	private volatile long mFramePos;	// next frame to be written
	private long mSkip;				// frames to drop after a seek
	private boolean mDropPage = false;
	private volatile long mWritten;	// frames written since play() or the last seek
	private volatile long mPlayStart;	// System.nanoTime() at that moment
	private volatile int mMaxPos = 0;	// furthest position heard (ms)

	private volatile boolean mIsPlaying = false;
	private volatile boolean mIsSeeking = false;
	private boolean mReleased = false;
	private int mSeekDir, mSeekFrom;
	private long mSeekPressTime, mProcessTime;

	/** Seek buttons: tag 0 seeks back, tag 1 forward; the seek runs when the button is let go. */
	public View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Each seek button's tag must be an Integer, 0 or 1.
			int direction = (Integer) view.getTag();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setPressed(true);
				playerSeekPrecede(direction);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setPressed(false);
				playerSeekExcute(direction);
			}
			// Consuming ACTION_DOWN is what makes the UP or CANCEL event, and with it the seek,
			// arrive.
			return true;
		}
	};

	public CustomVorbisPlayer(Handler handler, String path) {
		this(handler, path, true);
	}

	/**
	 * isFastRewind: forward seeks may pass the furthest point heard so far. The path may be an
	 * http(s) URL (the streamed review): the player's own thread then reads the audio from the server
	 * into a temporary file, deleted at release, and getState() is STATE_UNINITIALIZED until then.
	 */
	public CustomVorbisPlayer(Handler handler, final String path, boolean isFastRewind) {
		mHandler = handler;
		mIsFastRewind = isFastRewind;
		// A URL is opened on the player thread, so the constructor never waits for the download.
		final boolean stream = path.startsWith("http://") || path.startsWith("https://");
		// If a local file can't be opened, no thread starts and play() does nothing.
		if (!stream && !prepare(path)) return;
		new Thread("vorbisPlayThread") {
			@Override
			public void run() {
				if (stream && !prepare(path)) return;
				playLoop();
			}
		}.start();
	}

	private boolean prepare(String path) {
		try {
			open(path);
			int channelMask = mChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			// The buffer holds at least 100 ms. At 44100 Hz stereo that is 44100 * 2 * 2 / 10 =
			// 17640 bytes, so mLeadMs is 100.
			int size = Math.max(AudioTrack.getMinBufferSize(mRate, channelMask, AudioFormat.ENCODING_PCM_16BIT), mRate * mChannels * 2 / 10);
			mLeadMs = size * 1000L / (mRate * mChannels * 2);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			synchronized (this) {
				// release() may have run while this thread was downloading. Checking under the
				// lock keeps a released player from getting a track and closes what was opened.
				if (mReleased) {
					track.release();
					closeFile();
					return false;
				}
				mTrack = track;
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "can't open " + path, e);
			// open() may have set the duration before it failed.
			mDuration = -1;
			closeFile();
			return false;
		}
	}

	/** Reads the three Vorbis headers and the length (the last page's granule). */
	private void open(String path) throws IOException {
		if (path.startsWith("http://") || path.startsWith("https://")) {
			mStreamFile = File.createTempFile("stream", ".ogg");
			try (InputStream in = new URL(path).openStream(); OutputStream out = new FileOutputStream(mStreamFile)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			}
			path = mStreamFile.getPath();
		}
		mFile = new RandomAccessFile(path, "r");
		mInfo.init();
		mComment.init();
		// The first three packets are the identification, comment and setup headers. Reaching the
		// end of the file before all three throws EOFException.
		for (int headers = 0; headers < 3; ) {
			if (mStream.packetout(mPacket) == 1) {
				if (mInfo.synthesis_headerin(mComment, mPacket) < 0) throw new IOException("not a Vorbis stream");
				headers++;
			} else if (mSync.pageout(mPage) == 1) {
				if (mPage.bos() != 0) mStream.init(mPage.serialno());
				mStream.pagein(mPage);
			} else if (!readMore()) {
				throw new EOFException();
			}
		}
		mRate = mInfo.rate;
		mChannels = mInfo.channels;
		mIndex = new int[mChannels];
		// Room for 4096 frames of 16-bit samples in every channel.
		mBuf = new byte[4096 * 2 * mChannels];
		mDsp.synthesis_init(mInfo);
		mBlock = new Block(mDsp);
		// findPage moves the file pointer. Restoring it lets decoding continue right after the
		// headers that are already in mSync.
		long at = mFile.getFilePointer();
		findPage(Long.MAX_VALUE);
		mFile.seek(at);
		mTotal = mBase;
		// For example, 441000 frames at 44100 Hz gives 10000 ms.
		mDuration = (int) (mTotal * 1000 / mRate);
	}

	private boolean readMore() throws IOException {
		int index = mSync.buffer(4096);
		int read = mFile.read(mSync.data, index, 4096);
		if (read <= 0) return false;
		mSync.wrote(read);
		return true;
	}

	/**
	 * Walks the page headers to the last page that ends at or before the frame and puts its
	 * granule in mBase. Returns that page's offset, or the next page's when it is a header page.
	 */
	private long findPage(long frame) throws IOException {
		byte[] header = new byte[27];
		long pos = 0, start = 0;
		mBase = 0;
		// Only page headers are read; bodies are skipped by adding up the lacing values. The walk
		// stops at the first bytes that are not "OggS".
		while (pos + 27 <= mFile.length()) {
			mFile.seek(pos);
			mFile.readFully(header);
			if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') break;
			byte[] lacing = new byte[header[26] & 0xff];
			mFile.readFully(lacing);
			// The granule sits in header bytes 6 to 13, little-endian. -1, for a page where no
			// packet ends, fails the check below and is skipped.
			long granule = ByteBuffer.wrap(header, 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
			long page = pos;
			pos += 27 + lacing.length;
			for (byte b : lacing) pos += b & 0xff;
			// This page ends after the target, so mBase stays at or before it.
			if (granule > frame) break;
			if (granule >= 0) {
				// A granule of 0 marks a header page, so decoding restarts at the page after it.
				start = granule > 0 ? page : pos;
				mBase = granule;
			}
		}
		return start;
	}

	/** Decodes the next frames into mBuf as 16-bit little endian; returns their count, -1 at the end. */
	private int decode() throws IOException {
		while (true) {
			int frames = mDsp.synthesis_pcmout(mPcm, mIndex);
			if (frames > 0 && (mDropPage || mSkip > 0)) {
				// after a seek: the output of the page ending at mBase only primes the decoder,
				// then the frames up to the target are dropped
				int drop = mDropPage ? frames : (int) Math.min(frames, mSkip);
				mDsp.synthesis_read(drop);
				if (!mDropPage) mSkip -= drop;
			} else if (frames > 0) {
				// Frames are capped by mBuf and by mTotal, so samples past the last granule are
				// never played. mBuf holds 4096 frames in stereo.
				frames = (int) Math.min(Math.min(frames, mBuf.length / (2 * mChannels)), mTotal - mFramePos);
				for (int c = 0; c < mChannels; c++) {
					float[] channel = mPcm[0][c];
					for (int i = 0, p = c * 2; i < frames; i++, p += 2 * mChannels) {
						// Floats in -1..1 are scaled and clamped. Channel c starts at byte c * 2,
						// and a frame is 2 * mChannels bytes.
						int value = Math.max(-32768, Math.min(32767, (int) (channel[mIndex[c] + i] * 32767)));
						mBuf[p] = (byte) value;
						mBuf[p + 1] = (byte) (value >> 8);
					}
				}
				mDsp.synthesis_read(frames);
				mFramePos += frames;
				return frames;
			} else if (mStream.packetout(mPacket) == 1) {
				if (mBlock.synthesis(mPacket) == 0) mDsp.synthesis_blockin(mBlock);
			} else if (mSync.pageout(mPage) == 1) {
				// Only pages ending at mBase belong to the priming page. The first later page ends
				// the dropping.
				if (mPage.granulepos() != mBase) mDropPage = false;
				mStream.pagein(mPage);
			} else if (!readMore()) {
				return -1;
			}
		}
	}

	private void playLoop() {
		long lastTick = 0;
		try {
			while (true) {
				boolean wrote = false, complete = false;
				synchronized (this) {
					while (!mIsPlaying && !mReleased) wait();
					if (mReleased) return;
					// Milliseconds written minus milliseconds elapsed since play() or the seek.
					// For example, 8820 frames at 44100 Hz is 200 ms; with 150 ms elapsed, ahead
					// is 50.
					long ahead = mWritten * 1000 / mRate - (System.nanoTime() - mPlayStart) / 1000000;
					// Writing stays within one track buffer ahead of the clock, so write() does
					// not block for long while the lock is held.
					if (mFramePos < mTotal && ahead < mLeadMs) {
						int frames = decode();
						if (frames > 0) {
							mTrack.write(mBuf, 0, frames * 2 * mChannels);
							mWritten += frames;
							wrote = true;
						} else {
							// Shrinking mTotal to the frames actually written lets the end branch
							// below fire.
							mTotal = mFramePos;		// the file ends before its last granule
						}
					} else if (mFramePos >= mTotal && ahead <= 0) {
						mIsPlaying = false;		// everything written has been played
						complete = true;
					}
				}
				long now = System.nanoTime() / 1000000;
				if (complete || now - lastTick >= 100) {
					lastTick = now;
					// While a seek button is held, the progress shows where the seek will land.
					int pos = mIsSeeking ? seekTarget() : getCurrentPosition();
					send(1000, pos);
					if (!mIsFastRewind) {
						mMaxPos = Math.max(mMaxPos, pos);
						send(pos < mMaxPos ? 1100 : 1101, 0);
					}
				}
				if (complete) send(1001, 0);
				else if (!wrote) Thread.sleep(10);
			}
		} catch (Exception e) {
			Log.e(TAG, "playback stopped", e);
		}
	}

	private void send(int arg1, int arg2) {
		mHandler.sendMessage(mHandler.obtainMessage(0, arg1, arg2));
	}

	public synchronized void play() {
		if (mTrack == null || mReleased || mIsPlaying) return;
		mTrack.play();
		// Restarts the clock. mFramePos stays where it was.
		mWritten = 0;
		mPlayStart = System.nanoTime();
		mIsPlaying = true;
		notifyAll();
	}

	public synchronized void pause() {
		if (mTrack == null || mReleased || !mIsPlaying) return;
		mIsPlaying = false;
		mTrack.pause();
	}

	public synchronized void stop() {
		if (mTrack == null || mReleased) return;
		mIsPlaying = false;
		mTrack.pause();
		// Flushing drops what was written but not yet played. The position stays at mFramePos.
		mTrack.flush();
	}

	public synchronized void release() {
		if (mReleased) return;
		mReleased = true;
		mIsPlaying = false;
		// notifyAll wakes the play thread from wait() so it sees mReleased and returns.
		if (mTrack != null) mTrack.release();
		closeFile();
		notifyAll();
	}

	private synchronized void closeFile() {
		try {
			if (mFile != null) mFile.close();
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
		// Only a streamed path has a temporary file to delete.
		if (mStreamFile != null) mStreamFile.delete();
	}

	public void seekTo(double seconds) {
		seekTo(seconds, false);
	}

	/** isSilent: the caller handles the new position itself, so OnSeekCompleteEvent is not sent. */
	public void seekTo(double seconds, boolean isSilent) {
		final int prePosition, position;
		synchronized (this) {
			if (mTrack == null || mReleased) return;
			prePosition = getCurrentPosition();
			// Rounds up and clamps to 0..mTotal. For example, 1.5 s at 44100 Hz is frame 66150.
			long frame = Math.max(0, Math.min(mTotal, (long) Math.ceil(seconds * mRate)));
			try {
				mFile.seek(findPage(frame));
			} catch (IOException e) {
				Log.e(TAG, "seek", e);
				mIsSeeking = false;
				return;
			}
			// The file pointer has jumped, so the Ogg and Vorbis state is rebuilt for the page
			// found.
			mSync.reset();
			mStream.reset();
			mDsp.synthesis_init(mInfo);
			mBlock.init(mDsp);
			mFramePos = frame;
			// For example, a target of 66150 with the found page ending at 65000 leaves 1150
			// frames to drop after priming. With mBase 0 there is no priming.
			mSkip = frame - mBase;
			mDropPage = mBase > 0;
			// AudioTrack only flushes while it is paused or stopped.
			if (mIsPlaying) mTrack.pause();
			mTrack.flush();
			if (mIsPlaying) mTrack.play();
			mWritten = 0;
			mPlayStart = System.nanoTime();
			mIsSeeking = false;
			position = getCurrentPosition();
		}
		final OnVorbisSeekCompleteListener listener = mSeekListener;
		if (!isSilent && listener != null) {
			// The listener runs on the Handler's thread, outside this lock.
			new Handler(mHandler.getLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.OnSeekCompleteEvent(position, prePosition);
				}
			});
		}
	}

	/** Key or button down: starts a seek (0 back, 1 forward); the progress shows where it will land. */
	public void playerSeekPrecede(int direction) {
		// A press that comes while a seek is already pending is ignored.
		if (mIsSeeking) return;
		mSeekDir = direction;
		mSeekFrom = getCurrentPosition();
		mSeekPressTime = System.nanoTime();
		mIsSeeking = true;
	}

	/** Key or button up: seeks to where playerSeekPrecede has got to. */
	public void playerSeekExcute(int direction) {
		if (!mIsSeeking) return;
		mSeekDir = direction;
		seekTo(seekTarget() / 1000.0);
	}

	private int seekTarget() {
		// The step grows every 0.5 s the button is held. Held for 1.2 s, it is 5000 * (1 + 2) =
		// 15000 ms.
		int step = SEEK_STEP * (1 + (int) ((System.nanoTime() - mSeekPressTime) / 500000000L));
		int target = mSeekFrom + (mSeekDir == 0 ? -step : step);
		// Without fast rewind, a forward seek stops at the further of the furthest point heard and
		// the start point.
		if (!mIsFastRewind) target = Math.min(target, Math.max(mMaxPos, mSeekFrom));
		return Math.max(0, Math.min(mDuration, target));
	}

	public int getDuration() {
		return mDuration;
	}

	public int getCurrentPosition() {
		if (mRate == 0) return 0;
		long frames = mFramePos;
		if (mIsPlaying) {
			// Subtracts frames written but not yet reached by the clock. For example, 8820 written
			// with 150 ms elapsed at 44100 Hz leaves 2205 pending.
			frames -= Math.max(0, mWritten - (System.nanoTime() - mPlayStart) / 1000000 * mRate / 1000);
		}
		return (int) Math.min(mDuration, frames * 1000 / mRate);
	}

	public int getState() {
		return mTrack == null ? AudioTrack.STATE_UNINITIALIZED : mTrack.getState();
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	public boolean isSeeking() {
		return mIsSeeking;
	}

	/** True while another seek key press came less than 0.5 s ago; otherwise marks this one. */
	public boolean singleProcessChecker() {
		long now = System.nanoTime() / 1000000;
		// The first call always returns false.
		if (mProcessTime != 0 && now - mProcessTime < 500) return true;
		mProcessTime = now;
		return false;
	}

	public void setOnVorbisSeekCompleteListener(OnVorbisSeekCompleteListener listener) {
		mSeekListener = listener;
	}
}
