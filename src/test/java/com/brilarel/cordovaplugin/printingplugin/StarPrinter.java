/*
 * Test printer that reads the host's commands byte by byte on a daemon thread, answers status and
 * firmware queries, and records each raster image's size. Its fields are volatile because tests
 * set faults and read sizes from other threads while serve runs.
 */
package com.brilarel.cordovaplugin.printingplugin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The printer's side of the Bluetooth serial port (a device, in ESC/POS mode): answers the status
 * requests (DLE EOT 4, ESC v) with one byte, bit 0 paper empty and bit 1 cover open, either of
 * which makes StarIO report the printer offline; answers the firmware request (ESC GS) with its
 * model and version; and keeps the size of each raster image (GS v 0) that it prints.
 */
class StarPrinter {
	volatile boolean coverOpen;
	volatile boolean paperEmpty;
	volatile int rasterBytesPerRow;
	volatile int rasterRows;
	/** What happens to the printer once it has printed an image: the cover opens, the paper runs out. */
	volatile Runnable afterImage = () -> { };

	void connect(InputStream fromHost, OutputStream toHost) {
		Thread thread = new Thread(() -> serve(new DataInputStream(fromHost), toHost), "star-printer");
		thread.setDaemon(true);
		thread.start();
	}

	private int status() {
		return (paperEmpty ? 0x01 : 0) | (coverOpen ? 0x02 : 0);
	}

	private void serve(DataInputStream in, OutputStream out) {
		try {
			while (true) {
				int command = in.readUnsignedByte();
				// If the second byte is not 0x04, it has already been consumed and is ignored, and
				// the loop reads on.
				if (command == 0x10 && in.readUnsignedByte() == 0x04) {
					// The status request's third byte is read and not looked at.
					in.readUnsignedByte();
					answer(out, new byte[] {(byte) status()});
				} else if (command == 0x1B) {
					int next = in.readUnsignedByte();
					if (next == 0x1D) {
						answer(out, "SM-S220i Ver1.0\n\0".getBytes("US-ASCII"));
					} else if (next == 'v') {
						answer(out, new byte[] {(byte) status()});
					}
				} else if (command == 0x1D && in.readUnsignedByte() == 'v') {
					// The two mode bytes are skipped; e.g. 0x48 0x00 0x02 0x00 then gives 72 bytes
					// per row and 2 rows, and 144 data bytes are skipped.
					in.skipBytes(2);
					int bytesPerRow = in.readUnsignedByte() | in.readUnsignedByte() << 8;
					int rows = in.readUnsignedByte() | in.readUnsignedByte() << 8;
					in.skipBytes(bytesPerRow * rows);
					// The sizes are stored only after the data is consumed, and afterImage runs on
					// this thread, so a fault set there changes only later status answers.
					rasterRows = rows;
					rasterBytesPerRow = bytesPerRow;
					afterImage.run();
				}
			}
		} catch (IOException e) {
			// the host closed the port
		}
	}

	private static void answer(OutputStream out, byte[] bytes) throws IOException {
		// Flushing sends each answer to the host at once.
		out.write(bytes);
		out.flush();
	}
}
