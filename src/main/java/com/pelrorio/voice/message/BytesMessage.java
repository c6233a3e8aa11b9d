/*
 * Packs a header map and a byte body into one array, and splits such an array back apart at the
 * first blank line. StringMessage encodes and decodes the header block, and the path comes from
 * the "Path" header.
 */
package com.pelrorio.voice.message;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * A binary message: the same header block as StringMessage, then the raw body bytes.
 */
public class BytesMessage implements IMessage<byte[]> {
    /**
     * CRLF twice, four bytes in UTF-8, marks the end of the header block in both directions.
     */
    private static final byte[] HEADERS_END = (StringMessage.LINE_END + StringMessage.LINE_END)
            .getBytes(StandardCharsets.UTF_8);

    private final Map<String, String> headers;
    private final byte[] data;

    public BytesMessage(Map<String, String> headers, byte[] data) {
        this.headers = headers;
        this.data = data;
    }

    public String getPath() {
        // Null when the packed or parsed headers had no "Path" line.
        return headers.get("Path");
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] pack() {
        byte[] head = StringMessage.packHeaders(headers).getBytes(StandardCharsets.UTF_8);
        // copyOf zero-pads the head to the full length, and arraycopy then fills that tail with
        // the body. A 40-byte head and 320 data bytes give 360 bytes.
        byte[] message = Arrays.copyOf(head, head.length + data.length);
        System.arraycopy(data, 0, message, head.length, data.length);
        return message;
    }

    public static BytesMessage parse(byte[] message) {
        // Headers end at the first blank line, as in JsonMessage.parse.
        int split = indexOf(message, HEADERS_END);
        // The separator itself is left out of the header text, and parseHeaders splits what
        // remains by CRLF.
        String headersData = new String(message, 0, split, StandardCharsets.UTF_8);
        return new BytesMessage(StringMessage.parseHeaders(headersData),
                Arrays.copyOfRange(message, split + HEADERS_END.length, message.length));
    }

    /**
     * Brute-force search that returns the first index where part starts in data, or -1. For a
     * 4-byte part in 10 bytes, i runs from 0 to 6.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        // Only the body length is shown, never its bytes.
        return "BytesMessage{headers=" + headers + ", bytes=" + data.length + "}";
    }
}
