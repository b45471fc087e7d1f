/*
 * Growable byte buffer that writes integers big-endian, UTF-8 strings and raw bytes, and reads
 * them back through one shared cursor. Writes go in at _position and advance both _position and
 * _dataSize, enlarging the array when needed. Reads take the bytes between _position and
 * _dataSize, so after writing, a caller must call setPosition(0) before reading. Clean moves the
 * unread bytes to the front so more data can be appended.
 */
package com.symetra.netcast.sdk;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

class IoBuffer {

    byte[] _buffer = null;
    int _position = 0;
    int _dataSize = 0;

    /**
     * Uses the given array itself rather than a copy, and treats its first dataSize bytes as
     * readable; a null array is replaced by a fresh 1024-byte one.
     */
    public IoBuffer(byte[] buffer, int dataSize) {
        if (buffer != null) {
            _buffer = buffer;
        } else {
            _buffer = new byte[1024];
        }

        _dataSize = dataSize;
    }

    public IoBuffer() {
        this(null, 0);
    }

    public byte[] getRawBuffer() {
        return _buffer;
    }

    public int getPosition() {
        return _position;
    }

    public void setPosition(int pos) {
        _position = pos;
    }

    public int getDataSize() {
        return _dataSize;
    }

    private int getRemainingCapcity() {
        return _buffer.length - _position;
    }

    public int getRemainingDataSize() {
        return _dataSize - _position;
    }

    /**
     * Grows to twice the current length, or to dataSize plus the request if that is larger, and
     * copies the whole old array. For example, length 1024, position 1000 and a 100-byte request
     * leave 24 bytes free, so the array grows to 2048.
     */
    private void adjustBufferCapcity(int sizeRequested) {
        if (getRemainingCapcity() < sizeRequested) {
            // Need to enlarge the buffer
            int recommandedSize = _buffer.length * 2;
            if (recommandedSize <= getDataSize() + sizeRequested) {
                recommandedSize = sizeRequested + getDataSize();
            }
            byte[] newBuffer = new byte[recommandedSize];
            System.arraycopy(_buffer, 0, newBuffer, 0, _buffer.length);
            _buffer = newBuffer;
        }
    }

    public void put(short value) {
        putInteger(value, 2);
    }

    public void put(byte value) {
        putInteger(value, 1);
    }

    public void put(int value) {
        putInteger(value, 4);
    }

    public void put(long value) {
        putInteger(value, 8);
    }

    public void put(byte[] value, int size) {
        adjustBufferCapcity(size);
        System.arraycopy(value, 0, _buffer, _position, size);
        _position += size;
        _dataSize += size;
    }

    public void put(byte[] value) {
        put(value, value.length);
    }

    public void put(String value) {
        try {
            byte[] bytes = value.getBytes("utf-8");
            put(bytes);
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Writes the low byteCount bytes of value, most significant first: 0x0102 with byteCount 2
     * gives {0x01, 0x02}.
     */
    private void putInteger(long value, int byteCount) {
        byte[] bytes = new byte[byteCount];
        for (int i = byteCount - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        put(bytes);
    }

    public long readLong() {
        return readInteger(8);
    }

    public int readInt() {
        return (int) readInteger(4);
    }

    public short readShort() {
        return (short) readInteger(2);
    }

    public byte readByte() {
        return (byte) readInteger(1);
    }

    public String readString(int size) {
        return new String(readBytes(size), Charset.forName("utf-8"));
    }

    /**
     * Decodes big-endian: the first byte keeps its sign and the later ones count as 0..255, so
     * {0xFF, 0xFE} gives -1*256 + 254 = -2.
     */
    private long readInteger(int size) {
        long value = 0;
        byte[] bytes = readBytes(size);
        value += bytes[0];
        for (int i = 1; i < size; i++) {
            value *= 256;
            value += ((bytes[i] + 256) % 256); // assuming network byte order
        }
        return value;
    }

    public byte[] readBytes(int len) {
        if (len > getRemainingDataSize()) {
            throw new RuntimeException("no sufficient data");
        }

        byte[] bytes = new byte[len];
        System.arraycopy(_buffer, _position, bytes, 0, len);
        _position += len;
        return bytes;
    }

    /**
     * Moves unread data to the start: with dataSize 10 and position 4, the six remaining bytes
     * move to indexes 0..5, leaving position 0 and dataSize 6.
     */
    public void Clean() {
        int remainingDataSize = getRemainingDataSize();
        for (int i = 0; i < remainingDataSize; i++) {
            _buffer[i] = _buffer[_position + i];
        }
        _position = 0;
        _dataSize = remainingDataSize;
    }
}
