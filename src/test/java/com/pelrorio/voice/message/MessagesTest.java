/*
 * Round-trips the wire format. A text frame is header lines ending in CRLF, a blank line, then a
 * JSON body, and a binary frame packs headers with raw bytes. The tests check that the path header
 * decides which model class getModel fills, that an empty body yields no model, and that binary
 * data survives pack and parse.
 */
package com.pelrorio.voice.message;

import com.pelrorio.voice.core.model.ErrorModel;
import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.core.model.TranscriptModel;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MessagesTest {

    @Test
    public void serverTextFrameGivesItsPathAndModel() throws Exception {
        JsonMessage result = JsonMessage.parse(
                "Path: voice.result\r\nContent-Type: application/json\r\n\r\n{\"transcript\":\"yes please\",\"action\":\"open\"}");
        assertEquals("voice.result", result.getPath());
        assertEquals("yes please", result.getModel(ResponseModel.class).getTranscript());
        assertEquals("open", result.getModel(ResponseModel.class).getAction());
        // A model class other than the one for the path gives null, even though this body has a
        // transcript field.
        assertNull(result.getModel(TranscriptModel.class));

        assertEquals("yes", JsonMessage.parse("Path: voice.transcript\r\n\r\n{\"transcript\":\"yes\"}")
                .getModel(TranscriptModel.class).getTranscript());
        assertEquals("busy", JsonMessage.parse("Path: error\r\n\r\n{\"error\":\"busy\"}")
                .getModel(ErrorModel.class).getError());
        JsonMessage stop = JsonMessage.parse("Path: audio.stop\r\n\r\n");
        assertEquals("audio.stop", stop.getPath());
        assertNull(stop.getModel(Object.class));
    }

    @Test
    public void audioFrameKeepsItsPathTypeAndBytes() {
        // 13, 10, 13, 10 is CRLF CRLF, the header-end marker, placed inside the payload so the
        // bytes must come back whole despite it.
        byte[] audio = {0, 1, 13, 10, 13, 10, -1};
        BytesMessage sent = MessageBuilder.audio(audio, MessageBuilder.AudioType.resolve(false));
        BytesMessage received = BytesMessage.parse(sent.pack());
        assertEquals(MessageBuilder.AUDIO_DATA, received.getPath());
        assertArrayEquals(audio, received.getData());
        assertEquals("BytesMessage{headers={Path=audio.data, Content-Type=audio/pcm}, bytes=7}", received.toString());

        BytesMessage end = BytesMessage.parse(MessageBuilder.audioEnd(MessageBuilder.AudioType.resolve(true)).pack());
        assertEquals(MessageBuilder.AUDIO_END, end.getPath());
        assertEquals(0, end.getData().length);
    }
}
