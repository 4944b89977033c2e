/*
 * Compresses and decompresses byte arrays with LZ4 or XZ. Each algorithm is one shared instance
 * held by the Alg enum, and the enum's ordinal serves as a one-byte code recording which algorithm
 * packed the data. Callers must keep the raw length next to the packed bytes, since every unpack
 * variant needs it. The base class extracts ranges by decompressing everything and copying, while
 * the XZ subclass streams: it skips up to each range and reads only what is needed. Only XZ
 * supports the stream factory methods.
 */
package org.mirerex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import org.tukaani.xz.BasicArrayCache;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.UnsupportedOptionsException;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

public abstract class Compression {

	public static Compression lzFast() {
		return Alg.lz4.compression;
	}

	public static Compression xzHigh() {
		return Alg.xz.compression;
	}

	/**
	 * A null code selects LZ4, so data stored without a code is read as LZ4.
	 */
	public static Compression forAlg(Byte code) {
		return Alg.forCode(code).compression;
	}

	/**
	 * Only the XZ implementation overrides this; on LZ4 instances it throws
	 * UnsupportedOperationException.
	 */
	public OutputStream newCompressingStream(OutputStream baos) throws IOException {
		throw new UnsupportedOperationException();
	}

	public abstract byte[] pack(byte[] data);

	public InputStream newDecompressingStream(InputStream bais) throws IOException {
		throw new UnsupportedOperationException();
	}

	public InputStream newDecompressingStream(byte[] data) throws IOException {
		return newDecompressingStream(new ByteArrayInputStream(data));
	}

	/**
	 * rawSize is the exact length of the original data, which LZ4 needs to size its output.
	 */
	public abstract byte[] unpack(byte[] data, int rawSize);

	/**
	 * Decompresses the whole input and copies out [offset, offset + length); for example, offset 4
	 * and length 3 yield raw bytes 4, 5 and 6.
	 */
	public byte[] unpackPart(byte[] data, int rawSize, int offset, int length) {
		return Arrays.copyOfRange(unpack(data, rawSize), offset, offset + length);
	}

	/**
	 * Decompresses once and hands each consumer its own copied range; here the two ranges may
	 * overlap or come in either order, unlike in the XZ override.
	 */
	public void unpackParts(byte[] data, int rawSize, int offset1, int length1, Consumer<byte[]> consumer1, int offset2, int length2, Consumer<byte[]> consumer2) {
		byte[] unpacked = unpack(data, rawSize);
		consumer1.accept(Arrays.copyOfRange(unpacked, offset1, offset1 + length1));
		consumer2.accept(Arrays.copyOfRange(unpacked, offset2, offset2 + length2));
	}

	/**
	 * Writes both ranges straight from the decompressed array, avoiding the copies the consumer
	 * variant makes.
	 */
	public void unpackParts(byte[] data, int rawSize, int offset1, int length1, int offset2, int length2, OutputStream out) throws IOException {
		byte[] unpacked = unpack(data, rawSize);
		out.write(unpacked, offset1, length1);
		out.write(unpacked, offset2, length2);
	}

	public enum Alg {
		lz4(new Lz4()),
		xz(new Xz());

		private Compression compression;

		Alg(Compression compression) {
			this.compression = compression;
		}

		/**
		 * The ordinal is the stored code, so reordering or inserting constants changes the meaning
		 * of codes already written.
		 */
		public byte getCode() {
			return (byte) ordinal();
		}

		public static Alg forCode(Byte code) {
			// forCode indexes values() by the code, so code 1 gives xz, and a code outside the
			// constants throws ArrayIndexOutOfBoundsException.
			return code == null ? lz4 : Alg.values()[code];
		}
	}

	private static class Lz4 extends Compression {

		/**
		 * The factory picks the fastest LZ4 implementation available on this platform and is
		 * shared by all calls.
		 */
		private static final LZ4Factory LZ4_FACTORY = LZ4Factory.fastestInstance();

		@Override
		public byte[] pack(byte[] src) {
			LZ4Compressor compressor = LZ4_FACTORY.fastCompressor();
			// Compressing into the worst-case bound guarantees the output fits; the result is then
			// trimmed to the actual compressed length.
			int maxCompressedLength = compressor.maxCompressedLength(src.length);
			byte[] compressed = new byte[maxCompressedLength];
			int compressedLength = compressor.compress(src, 0, src.length, compressed, 0, maxCompressedLength);
			return Arrays.copyOf(compressed, compressedLength);
		}

		@Override
		public byte[] unpack(byte[] compressed, int decompressedLength) {
			// The fast decompressor needs the exact decompressed length to know where to stop,
			// which is why rawSize must be stored with the data.
			return LZ4_FACTORY.fastDecompressor().decompress(compressed, decompressedLength);
		}
	}

	private static class Xz extends Compression {

		private static final int MODERATE_COMPRESSION_FACTOR = 10;
		/**
		 * The shared array cache lets the XZ streams and the output buffer reuse large arrays
		 * across calls.
		 */
		private static final BasicArrayCache ARRAY_CACHE = BasicArrayCache.getInstance();
		private static final LZMA2Options OPTIONS;
		private static final int UNPACK_MEM_LIMIT;

		static {
			try {
				// Preset 9 is the strongest LZMA2 level; its decoder memory usage becomes the
				// memory limit for decompression, so XZInputStream rejects streams that need more
				// than this preset.
				OPTIONS = new LZMA2Options(9);
			} catch (UnsupportedOptionsException e) {
				throw new IllegalStateException(e);
			}
			UNPACK_MEM_LIMIT = OPTIONS.getDecoderMemoryUsage();
		}

		@Override
		public OutputStream newCompressingStream(OutputStream baos) throws IOException {
			return new XZOutputStream(baos, OPTIONS, ARRAY_CACHE);
		}

		@Override
		public byte[] pack(byte[] src) {
			// The initial buffer assumes output of about a tenth of the input; for example, 1000
			// bytes start with a capacity of 100.
			FastByteArrayOutputStream baos = new FastByteArrayOutputStream(src.length / MODERATE_COMPRESSION_FACTOR, ARRAY_CACHE);
			// The XZ stream must be closed before the buffer is taken, because close finishes the
			// stream and writes its end markers.
			try (OutputStream xzStream = newCompressingStream(baos)) {
				xzStream.write(src);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return baos.toByteArrayUnsafe();
		}

		@Override
		public InputStream newDecompressingStream(InputStream bais) throws IOException {
			return new XZInputStream(bais, UNPACK_MEM_LIMIT, ARRAY_CACHE);
		}

		@Override
		public byte[] unpack(byte[] data, int rawSize) {
			// A whole-array unpack is simply the part starting at 0 with length rawSize.
			return unpackPart(data, rawSize, 0, rawSize);
		}

		@Override
		public byte[] unpackPart(byte[] data, int rawSize, int offset, int length) {
			try (InputStream xzStream = newDecompressingStream(data)) {
				// Skipped decompressed bytes are discarded, so only the requested range is
				// allocated.
				skip(xzStream, offset);
				return read(xzStream, length);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		// The stream is read sequentially, so the second part must start after the end of the first one
		private int calcOffsetDelta(int rawSize, int offset1, int length1, int offset2, int length2) {
			// For example, offset1 10, length1 5 and offset2 20 give 5 bytes to skip between the
			// parts; comparing as unsigned longs keeps offset2 + length2 from overflowing int in
			// the assertion.
			int offsetDelta = offset2 - offset1 - length1;
			assert offsetDelta >= 0 &&
					Integer.toUnsignedLong(offset2) + length2 <= Integer.toUnsignedLong(rawSize);
			return offsetDelta;
		}

		@Override
		public void unpackParts(byte[] data, int rawSize, int offset1, int length1, Consumer<byte[]> consumer1, int offset2, int length2, Consumer<byte[]> consumer2) {
			// The order is: skip to the first part, read it, skip the gap, then read the second; a
			// part lying before the first cannot be reached without reopening the stream.
			int offsetDelta = calcOffsetDelta(rawSize, offset1, length1, offset2, length2);
			try (InputStream xzStream = newDecompressingStream(data)) {
				skip(xzStream, offset1);
				consumer1.accept(read(xzStream, length1));
				skip(xzStream, offsetDelta);
				consumer2.accept(read(xzStream, length2));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void unpackParts(byte[] data, int rawSize, int offset1, int length1, int offset2, int length2, OutputStream out) throws IOException {
			int offsetDelta = calcOffsetDelta(rawSize, offset1, length1, offset2, length2);
			try (InputStream xzStream = newDecompressingStream(data)) {
				skip(xzStream, offset1);
				out.write(read(xzStream, length1));
				skip(xzStream, offsetDelta);
				out.write(read(xzStream, length2));
			}
		}

		private void skip(InputStream xzStream, long length) throws IOException {
			// A skip that covers fewer bytes than asked means the decompressed data ended early.
			if (length != xzStream.skip(length)) throwCorrupted(xzStream);
		}

		private void skip(InputStream xzStream, int length) throws IOException {
			// The int is treated as unsigned, so a negative length becomes a very large skip that
			// cannot be satisfied and is reported as truncation.
			skip(xzStream, Integer.toUnsignedLong(length));
		}

		private byte[] read(InputStream xzStream, int length) throws IOException {
			byte[] buf = new byte[length];
			// The buffer must be filled by a single read call; any shorter count, or -1 at end of
			// stream, is reported as truncation.
			if (length != xzStream.read(buf)) throwCorrupted(xzStream);
			return buf;
		}

		private void throwCorrupted(InputStream xzStream) throws IOException {
			xzStream.available();
			throw new IOException("Truncated xz stream");
		}

	}

}
