package com.galvevik.dountapp.service.libs.ble;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.CRC32;

/**
 * Build packets.
 */
public class PacketBuilder {

	/**
	 * Builds the name checksum packet.
	 *
	 * @param name
	 *            the name
	 * @return byte[]
	 */
	protected byte[] buildNameChecksumPacket(String name) {
		byte header = (byte) 0xC0;
		byte data[] = { header, 0, 0x4B, 0x11, 0x22, 0x33, 0x44, 0 };

		CRC32 crc = new CRC32();
		// getBytes uses the platform default charset, so the CRC depends on it. A null name
		// throws.
		crc.update(name.getBytes());
		int check = (int) crc.getValue();

		// The CRC-32 overwrites the four placeholder bytes, low byte first.
		data[3] = (byte) (check);
		data[4] = (byte) ((check >> 8));
		data[5] = (byte) ((check >> 16));
		data[6] = (byte) ((check >> 24));

		for (int i = 0; i < data.length - 1; i++) {
			// Compound += narrows back to byte, so the last byte is the sum of the others mod 256.
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Builds the time sync packet.
	 *
	 * @return byte[]
	 */
	protected byte[] buildTimeSyncPacket() {
		byte header = (byte) 0xC0;
		byte[] data = new byte[] { header, 0x08, 0x54, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// Uses the default time zone and locale of the device.
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		// The year is sent as two bytes, low byte first.
		data[3] = (byte) (year & 0xFF);
		data[4] = (byte) ((year >> 8) & 0xFF);

		int month = c.get(Calendar.MONTH) + 1;
		data[5] = (byte) month;
		// Calendar.SUNDAY is 1, so this gives 0 for Sunday through 6 for Saturday.
		int day = c.get(Calendar.DAY_OF_WEEK) - 1;
		data[6] = (byte) day;
		data[7] = (byte) c.get(Calendar.DAY_OF_MONTH);
		// HOUR runs 0..11; adding 12 when AM_PM is PM gives 0..23.
		data[8] = (byte) c.get(Calendar.HOUR);
		if (c.get(Calendar.AM_PM) == 1) {
			data[8] += 12;
		}

		data[9] = (byte) c.get(Calendar.MINUTE);
		data[10] = (byte) c.get(Calendar.SECOND);

		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Builds the slots packet.
	 *
	 * @param names
	 *            the names
	 * @param colors
	 *            the colors
	 * @return byte[]
	 */
	protected byte[] buildSlotsPacket(String[] names, int[] colors) {
		byte header = (byte) 0xC0;
		byte[] data = new byte[20];

		data[0] = header;
		data[1] = 0x01;
		data[2] = 0x41;

		int offset = 3;
		// Needs at least five names and five colors. Each name must be "a:b" with both parts
		// decimal in -128..127, or Byte.valueOf throws.
		for (int i = 0; i < 5; ++i) {
			String name = names[i];
			String[] parts = name.split(":");
			// Get info and set it in the packet
			data[offset] = Byte.valueOf(parts[0]);
			data[offset + 1] = Byte.valueOf(parts[1]);
			// Only the low 8 bits of each color are sent.
			data[offset + 2] = (byte) (((colors[i]) & 0x000000FF));

			offset += 3;
		}

		// Bytes 3..17 hold five triples. Byte 18 stays zero and byte 19 is the checksum.
		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Builds the packet with a pair and boolean flag.
	 *
	 * @param pair
	 *            the pair
	 * @param flag
	 *            the flag
	 * @return byte[]
	 */
	protected byte[] buildPairFlagPacket(String pair, boolean flag) {
		byte header = (byte) 0xC0;
		byte[] data = new byte[7];

		data[0] = header;
		data[1] = 4;
		data[2] = 0x41;
		data[3] = 0;
		data[4] = 0;
		data[5] = 0;
		data[6] = 0;

		// The pair must be "a:b" with both parts parsing as a byte, or an exception is thrown.
		String[] parts = pair.split(":");

		// Get info and set it in the packet
		data[3] = Byte.valueOf(parts[0]);
		data[4] = Byte.valueOf(parts[1]);

		if (flag) {
			data[5] = 0x01;
		} else {
			data[5] = 0x00;
		}

		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Builds the packet with two bytes.
	 *
	 * @param byte1
	 *            the byte1
	 * @param byte2
	 *            the byte2
	 * @return byte[]
	 */
	protected byte[] buildTwoBytePacket(int byte1, int byte2) {
		byte header = (byte) 0xC0;
		byte[] data = new byte[12];

		data[0] = header;
		data[1] = 0;
		data[2] = 87;
		data[3] = 0;
		data[4] = 0;
		data[5] = 0;
		data[6] = 0;
		data[7] = 0;
		data[8] = 0;
		data[9] = 0;
		data[10] = 0;
		data[11] = 0;

		// Only the low 8 bits of each argument are kept.
		data[1] = (byte) byte1;
		data[3] = (byte) byte2;

		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Copies src into dst starting at destPos.
	 *
	 * @param src
	 *            the src
	 * @param dst
	 *            the dst
	 * @param destPos
	 *            the dest pos
	 * @return byte[]
	 */
	private byte[] copyIntoArray(byte[] src, byte[] dst, int destPos) {
		System.arraycopy(src, 0, dst, destPos, src.length);
		return dst;
	}

	/**
	 * Prepend header bytes.
	 *
	 * @param src
	 *            the src
	 * @param id
	 *            the id
	 * @param size
	 *            the size
	 * @return byte[]
	 */
	private byte[] prependHeaderBytes(byte[] src, byte id, byte size) {
		// Each record is id, length, then the string bytes. The length is cast to byte, so 256 or
		// more bytes wrap.
		byte dst[] = new byte[src.length + 2];
		Arrays.fill(dst, (byte) 0);

		dst[0] = id;
		dst[1] = size;

		System.arraycopy(src, 0, dst, 2, src.length);
		return dst;
	}

	/**
	 * Builds the star name packet.
	 *
	 * @param name1
	 *            the name1
	 * @param name2
	 *            the name2
	 * @param name3
	 *            the name3
	 * @param name4
	 *            the name4
	 * @param name5
	 *            the name5
	 * @return byte[]
	 */
	protected byte[] buildFiveStringPacket(String name1, String name2, String name3, String name4, String name5) {
		// Records carry ids 0..4 in argument order and are concatenated in that order.
		byte s1[] = prependHeaderBytes(name1.getBytes(), (byte) 0x00, (byte) name1.getBytes().length);
		byte s2[] = prependHeaderBytes(name2.getBytes(), (byte) 0x01, (byte) name2.getBytes().length);
		byte s3[] = prependHeaderBytes(name3.getBytes(), (byte) 0x02, (byte) name3.getBytes().length);
		byte s4[] = prependHeaderBytes(name4.getBytes(), (byte) 0x03, (byte) name4.getBytes().length);
		byte s5[] = prependHeaderBytes(name5.getBytes(), (byte) 0x04, (byte) name5.getBytes().length);

		byte[] star = new byte[s1.length + s2.length + s3.length + s4.length + s5.length];

		// Concatenate the prefixed strings.
		star = copyIntoArray(s1, star, 0);
		star = copyIntoArray(s2, star, s1.length);
		star = copyIntoArray(s3, star, s1.length + s2.length);
		star = copyIntoArray(s4, star, s1.length + s2.length + s3.length);
		star = copyIntoArray(s5, star, s1.length + s2.length + s3.length + s4.length);

		return star;
	}

	/**
	 * Builds the playback duration packet.
	 *
	 * @param duration
	 *            the duration
	 * @return byte[]
	 */
	protected byte[] buildDurationPacket(int duration) {
		// Duration is divided by 4
		byte header = (byte) 0x80;
		byte data[] = new byte[] { (byte) 0xC0, header, 0x77, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// Integer division truncates. After division, only 16 bits fit, so 1000 becomes 250 and is
		// sent as FA 00.
		duration /= 4;

		data[3] = (byte) (duration);
		data[4] = (byte) (duration >> 8);
		data[5] = (byte) 0;
		data[6] = (byte) 0;

		int sum = 0;

		for (int i = 0; i < data.length - 1; i++) {
			sum += data[i];
		}

		// The last byte is the two's-complement checksum, so all eight bytes sum to zero mod 256.
		data[data.length - 1] = (byte) -sum;

		return data;
	}

	/**
	 * Builds the data chunk packet.
	 *
	 * @param data
	 *            the data
	 * @param offset
	 *            the offset
	 * @param length
	 *            the length
	 * @return byte[]
	 */
	protected byte[] buildDataChunkPacket(byte[] data, int offset, int length) {
		// Null or empty data yields a two-byte D0 30 packet with no index or checksum.
		if (data == null || data.length == 0) {
			return new byte[] { (byte) 0xD0, 0x30 };
		} else {
			// The packet carries the offset in units of 4 bytes
			int index = offset / 4;

			// Layout: D0, two index bytes, length data bytes, then a checksum. Requires
			// offset+length <= data.length.
			byte[] rep = new byte[length + 4];
			rep[0] = (byte) 0xD0;

			rep[1] = (byte) (index & 0xFF);
			rep[2] = (byte) ((index >> 8) & 0xFF);

			for (int i = 0; i < length; ++i) {
				rep[i + 3] = data[offset + i];
			}

			byte checksum = 0;

			for (int i = 0; i < rep.length - 1; ++i) {
				checksum += rep[i];
			}

			// The negated sum makes the whole packet add to zero mod 256.
			rep[rep.length - 1] = (byte) -checksum;

			return rep;
		}
	}

	/**
	 * Reads the file bytes.
	 *
	 * @param filename
	 *            the filename
	 * @return the byte array output stream
	 */
	protected ByteArrayOutputStream readFileBytes(String filename) {
		// The whole file is held in memory. Returns null on any IOException.
		try {
			FileInputStream i = new FileInputStream(filename);
			byte[] buf = new byte[1024];
			int len;

			ByteArrayOutputStream ot = new ByteArrayOutputStream();

			while ((len = i.read(buf)) != -1) {
				ot.write(buf, 0, len);
			}

			i.close();
			return ot;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds the packet with two integers.
	 *
	 * @param int1
	 *            the int1
	 * @param int2
	 *            the int2
	 * @return byte[]
	 */
	protected byte[] buildIntPairPacket(int int1, int int2) {
		byte header = (byte) 0xF0;
		byte data[] = new byte[] { (byte) 0xC0, header, 0x77, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// Both values are sent in 4-unit steps as 16-bit little-endian, truncating any remainder.
		int1 /= 4;
		int2 /= 4;

		data[3] = (byte) (int1);
		data[4] = (byte) (int1 >> 8);
		data[5] = (byte) (int2);
		data[6] = (byte) (int2 >> 8);

		int sum = 0;

		for (int i = 0; i < data.length - 1; i++) {
			sum += data[i];
		}

		data[data.length - 1] = (byte) -sum;

		return data;
	}

	/**
	 * Builds the masked data chunk packet.
	 *
	 * @param data
	 *            the data
	 * @param offset
	 *            the offset
	 * @param length
	 *            the length
	 * @return byte[]
	 */
	protected byte[] buildMaskedDataChunkPacket(byte[] data, int offset, int length) {
		if (data == null || data.length == 0) {
			return new byte[] { (byte) 0xD0, 0x30 };
		}
		// The packet carries the offset in units of 4 bytes
		int index = offset / 4;

		byte[] rep = new byte[length + 4];
		rep[0] = (byte) 0xD0;

		rep[1] = (byte) (index & 0xFF);
		rep[2] = (byte) ((index >> 8) & 0xFF);

		for (int i = 0; i < length; ++i) {
			rep[i + 3] = (byte) (data[offset + i] & 0xFF);
		}

		byte checksum = 0;

		for (int i = 0; i < rep.length - 1; ++i) {
			checksum += rep[i];
		}

		rep[rep.length - 1] = (byte) -checksum;

		return rep;
	}

	/**
	 * Builds the crc chunk packet.
	 *
	 * @param data
	 *            the data
	 * @param offset
	 *            the offset
	 * @return byte[]
	 */
	protected byte[] buildCrcChunkPacket(byte[] data, int offset) {
		byte packet[] = new byte[] { (byte) 0xC0, (byte) 0xF0, 0x46, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		CRC32 crc = new CRC32();
		crc.update(data);
		int check = (int) crc.getValue();

		// The offset is sent as a 16-bit little-endian count of 4-byte units. For example, offset
		// 4100 gives index 1025 = 0x0401, sent as 01 04.
		packet[3] = (byte) (offset >> 2);
		packet[4] = (byte) (offset >> 10);
		// The CRC-32 is sent little-endian in bytes 5..8.
		packet[5] = (byte) (check);
		packet[6] = (byte) ((check >> 8));
		packet[7] = (byte) ((check >> 16));
		packet[8] = (byte) ((check >> 24));

		for (int i = 0; i < packet.length - 1; i++) {
			packet[packet.length - 1] += packet[i];
		}

		// Negating the sum makes all ten bytes add to zero mod 256.
		packet[packet.length - 1] = (byte) -packet[packet.length - 1];

		return packet;
	}

	/**
	 * Builds the sum packet.
	 *
	 * @return byte[]
	 */
	protected byte[] buildSumPacket() {
		byte header = (byte) 0xC0;
		byte[] data = new byte[] { header, 0x00, 0x4C, 0x00 };

		int sum = 0;

		// The last byte is still zero here, so including it leaves the sum C0+00+4C = 0x10C,
		// stored as 0x0C.
		for (int i = 0; i < data.length; ++i) {
			sum += data[i];
		}

		data[data.length - 1] = (byte) sum;

		return data;
	}

	/**
	 * Builds the ack packet.
	 *
	 * @return byte[]
	 */
	protected byte[] buildAckPacket() {
		// ["c0:00 72 ce"]
		byte header = (byte) 0xC0;
		byte[] data = new byte[] { header, 0x00, 0x72, 0x00 };

		// 0xCE makes the four bytes sum to zero mod 256: C0+00+72 = 0x132, and 0x32+0xCE = 0x100.
		data[3] = (byte) 0xCE;

		return data;
	}

	/**
	 * Builds the flag packet.
	 *
	 * @param flag
	 *            the flag
	 * @return byte[]
	 */
	protected byte[] buildFlagPacket(boolean flag) {
		byte header = (byte) 0xA0;
		// Both forms sum to zero mod 256: A0+60 = 0x100, and with the flag A0+05+5B = 0x100.
		byte[] data = new byte[] { header, 0, 0, 0, 0x60 };

		if (flag) {
			data[3] = 0x05;
			data[4] = 0x5B;
		}

		return data;
	}

	/**
	 * Builds the ping packet.
	 *
	 * @return byte[]
	 */
	protected byte[] buildPingPacket() {
		byte header = (byte) 0xC0;
		byte[] data = new byte[] { header, 0x01, 0x61, 0x00 };

		// C0+01+61 = 0x122, so the checksum byte is 0x22.
		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Builds the named packet.
	 *
	 * @param dondolo
	 *            the dondolo
	 * @param name
	 *            the name
	 * @return byte[]
	 */
	protected byte[] buildNamedPacket(int dondolo, String name) {
		// Do not include zero terminator
		byte[] byteName = name.getBytes();
		byte data[] = new byte[byteName.length + 4];

		data[0] = (byte) 0xC0;
		data[1] = (byte) dondolo;
		data[2] = (byte) 0x4E;

		if (dondolo == 0xFF) {
			data[1] = (byte) 0xFF;
		}

		for (int i = 0; i < byteName.length; i++) {
			data[i + 3] = byteName[i];
		}

		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		// Negated, so the whole packet sums to zero mod 256. The name is encoded with the default
		// charset and has no terminator.
		data[data.length - 1] = (byte) -data[data.length - 1];

		return data;
	}

	/**
	 * Builds the byte packet.
	 *
	 * @param byte1
	 *            the byte1
	 * @return byte[]
	 */
	protected byte[] buildBytePacket(int byte1) {
		byte header = (byte) 0xC0;
		byte[] data = new byte[] { header, 0x04, 0x55, 0x00, 0x00 };

		data[3] = (byte) byte1;

		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Builds the six int packet.
	 *
	 * @param byte1
	 *            the byte1
	 * @param int1
	 *            the int1
	 * @param int2
	 *            the int2
	 * @param int3
	 *            the int3
	 * @param int4
	 *            the int4
	 * @param int5
	 *            the int5
	 * @return byte[]
	 */
	protected byte[] buildSixIntPacket(int byte1, int int1, int int2, int int3, int int4, int int5) {
		byte header = (byte) 0xC0;
		byte[] data = new byte[] { header, 0x02, 0x55, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// byte1, int4 and int5 are sent as 16-bit little-endian values; int1..int3 are sent as
		// single bytes.
		data[3] = (byte) byte1;
		data[4] = (byte) (byte1 >> 8);

		data[5] = (byte) int1;
		data[6] = (byte) int2;
		data[7] = (byte) int3;
		data[8] = (byte) int4;
		data[9] = (byte) (int4 >> 8);
		data[10] = (byte) int5;
		data[11] = (byte) (int5 >> 8);

		data[12] = 0;

		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Builds the long pair packet.
	 *
	 * @param int1
	 *            the int1
	 * @param int2
	 *            the int2
	 * @return byte[]
	 */
	protected byte[] buildLongPairPacket(int int1, int int2) {
		byte header = (byte) 0xC0;
		byte data[] = new byte[] { header, 0x08, 0x74, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// Two 32-bit little-endian values. Byte 11 is zero and byte 12 is the checksum.
		data[3] = (byte) int1;
		data[4] = (byte) (int1 >> 8);
		data[5] = (byte) (int1 >> 16);
		data[6] = (byte) (int1 >> 24);

		data[7] = (byte) int2;
		data[8] = (byte) (int2 >> 8);
		data[9] = (byte) (int2 >> 16);
		data[10] = (byte) (int2 >> 24);

		data[11] = 0;

		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Builds the timestamp packet.
	 *
	 * @param byte1
	 *            the byte1
	 * @param timestamp
	 *            the timestamp
	 * @return byte[]
	 */
	protected byte[] buildTimestampPacket(int byte1, int timestamp) {
		byte header = (byte) 0xC0;
		byte[] data = new byte[] { header, 0x00, 0x50, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		data[3] = (byte) byte1;
		// The timestamp is sent as 32-bit little-endian in bytes 4..7.
		data[4] = (byte) timestamp;
		data[5] = (byte) (timestamp >> 8);
		data[6] = (byte) (timestamp >> 16);
		data[7] = (byte) (timestamp >> 24);

		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}

	/**
	 * Builds the nibble packet.
	 *
	 * @param low
	 *            the low
	 * @param high
	 *            the high
	 * @return byte[]
	 */
	protected byte[] buildNibblePacket(int low, int high) {
		byte header = (byte) 0xC0;
		byte data[] = new byte[] { header, 0x00, 0x4F, 0x00, 0x00 };

		data[3] = (byte) ((high << 7 & 0xF0) | low);

		for (int i = 0; i < data.length - 1; i++) {
			data[data.length - 1] += data[i];
		}

		return data;
	}
}
