/*
 * Plays a single audio file on its own thread. Calling start runs run, which opens the file as an
 * AudioInputStream and opens a SourceDataLine in the same format. It then sets the line's pan
 * control from the side chosen at construction and copies the stream to the line in chunks until
 * the end of the stream. A missing file, an unreadable format or an unavailable line is logged and
 * ends the thread without playing anything.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import unnamed.StringDecoder;

/**
 * Plays audio files, optionally panned to the left or right
 *
 */

public class AudioPlayer extends Thread {
	private String path;
	private PanSide pan;

	@Override
	public void run() {

		// Initialize variables, open the file and the line
		File file = new File(path);
		// A missing file is logged together with its path, and the thread returns before any audio
		// resource is opened.
		if (!file.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + path);
			return;
		}
		AudioInputStream stream = null;
		try {
			stream = AudioSystem.getAudioInputStream(file);
		} catch (UnsupportedAudioFileException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}

		AudioFormat format = stream.getFormat();
		SourceDataLine line = null;
		// The line is requested for the file's own format, so the bytes read from the stream can
		// be written to it unchanged.
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

		try {
			line = (SourceDataLine) AudioSystem.getLine(info);
			line.open(format);
		} catch (LineUnavailableException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		}

		// Pan the audio
		if (line.isControlSupported(FloatControl.Type.PAN)) {
			FloatControl pan = (FloatControl) line.getControl(FloatControl.Type.PAN);
			if (this.pan == PanSide.RIGHT)
				pan.setValue(1.0f);
			else if (this.pan == PanSide.LEFT)
				pan.setValue(-1.0f);
		}

		// Begin audio
		line.start();

		int nBytesRead = 0;
		// 524288 bytes is 512 KiB read per chunk.
		byte[] abData = new byte[524288];

		try {
			// The loop stops only when read returns -1. A read of zero bytes writes nothing and
			// the loop carries on.
			while (nBytesRead != -1) {
				nBytesRead = stream.read(abData, 0, abData.length);
				if (nBytesRead >= 0)
					line.write(abData, 0, nBytesRead);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			// drain blocks until the queued audio has played, so closing right after it does not
			// cut off the tail of the sound.
			line.drain();
			line.close();
		}
	}

	private final int bufferSize = 512 * 1024; // 512 K

	public AudioPlayer(final String path) {
		this.path = path;
		this.pan = PanSide.CENTER;
	}

	public AudioPlayer(final String path, final PanSide pan) {
		this.path = path;
		this.pan = pan;
	}
}
