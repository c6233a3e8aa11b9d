package com.pelrorio.voice.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text message: header lines "Name: value" joined by CRLF, a blank line, then the body.
 */
public class StringMessage implements IMessage<String> {
    static final String LINE_END = "\r\n";
    static final String HEADER_SEPARATOR = ": ";

    protected final Map<String, String> headers;
    protected final String data;

    public StringMessage(Map<String, String> headers, String data) {
        this.headers = headers;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String pack() {
        return packHeaders(headers) + data;
    }

    /**
     * The header block of a message, with the blank line that ends it.
     */
    static String packHeaders(Map<String, String> headers) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.append(header.getKey()).append(HEADER_SEPARATOR).append(header.getValue()).append(LINE_END);
        }
        return builder.append(LINE_END).toString();
    }

    public static Map<String, String> parseHeaders(String headersData) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : headersData.split(LINE_END)) {
            int split = line.indexOf(HEADER_SEPARATOR);
            if (split > 0) {
                headers.put(line.substring(0, split), line.substring(split + HEADER_SEPARATOR.length()));
            }
        }
        return headers;
    }
}
