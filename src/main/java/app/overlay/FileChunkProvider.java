/*
 * Feeds data out in chunks: either a whole in-memory array, given once, or a byte range of a file,
 * read piece by piece. execute must run before getData, because it opens the file and rewinds the
 * count; onReset closes any open file.
 */
package app.overlay;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileChunkProvider extends ChunkedReader {

	private final byte[] payload;
	private final File file;
	private final int offset;
	private final int length;
	private RandomAccessFile randomAccessFile;
	private int bytesRead = 0;
	private byte[] chunkBuffer;

	public FileChunkProvider(byte[] payload) {
		this.payload = payload;
		this.file = null;
		this.chunkBuffer = null;
		this.offset = 0;
		this.length = 0;
	}

	public FileChunkProvider(File file) {
		this(file, 0, (int) file.length());
	}

	public FileChunkProvider(File file, int offset, int length) {
		this.payload = null;
		this.file = file;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public void onReset() {
		if (randomAccessFile != null) {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
			}
			randomAccessFile = null;
		}
	}

	@Override
	public void execute() {
		onReset();
		// bytesRead and length both count from the start of the range.
		bytesRead = 0;
		if (file != null) {
			try {
				randomAccessFile = new RandomAccessFile(file, "r");
				randomAccessFile.seek(offset);
				// Chunks are at most 100,000 bytes, so a 250,000-byte range comes out as 100,000,
				// then 100,000, then a 50,000-byte copy, then null.
				chunkBuffer = new byte[100 * 1000];
				return;
			} catch (IOException e) {
				randomAccessFile = null;
			}
		}
	}

	@Override
	public byte[] getData() {
		byte[] response = null;
		if (randomAccessFile != null) {
			if (bytesRead < length && randomAccessFile != null && chunkBuffer != null) {
				// Read the next chunk
				try {
					int countRead = randomAccessFile.read(chunkBuffer, 0, Math.min(chunkBuffer.length, length - bytesRead));
					if (countRead > 0) {
						bytesRead += countRead;
						if (countRead < chunkBuffer.length) {
							response = Arrays.copyOf(chunkBuffer, countRead);
						} else {
							// A full chunk is the shared buffer itself, and the next read
							// overwrites it, so callers must use it before calling again.
							response = chunkBuffer;
						}

					}
				} catch (IOException e) {
					response = null;
				}
			}
		} else if (bytesRead == 0) {
			bytesRead++;
			response = payload;
		}
		return response;
	}
}
