/*
 * Tests Message.readFrom against bytes written by the messages' own writeTo, and against frames
 * built by hand with Frames. A registry maps type codes to message classes.
 */
package com.seltavio.common.mx;

import static com.seltavio.common.mx.Frames.field;
import static com.seltavio.common.mx.Frames.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;
import com.seltavio.dmzgateway.server.mx.messages.PingMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginResponseMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The framing of messages: what one end writes the other reads back, a message is taken only when
 * whole, registered types come back as their class and any other type as a GenericMessage.
 */
public class MessageTest {
    /**
     * Only PingMessage is registered, so a ClientConnectionResponseMessage must come back as a
     * plain GenericMessage.
     */
    private static final Map<Integer, Class<? extends GenericMessage>> REGISTERED =
            Collections.<Integer, Class<? extends GenericMessage>>singletonMap(PingMessage.TYPE, PingMessage.class);

    @Test
    public void messagesRoundTripWholeAndUnregisteredTypesArriveGeneric() throws IOException {
        ByteArrayOutputStream _out = new ByteArrayOutputStream();
        // 4000000000 is above Integer.MAX_VALUE (2147483647), so it checks that an unsigned 32-bit
        // value reads back intact as a long.
        new ClientConnectionResponseMessage(4000000000L).writeTo(_out);
        new PingMessage().writeTo(_out);
        byte[] _bytes = _out.toByteArray();

        // Only the first 12 bytes are visible, fewer than the first message needs. readFrom must
        // return null and leave the position at 0, so the read can be retried once more bytes
        // arrive.
        ByteBuffer _partial = ByteBuffer.wrap(_bytes, 0, 12);
        assertNull(Message.readFrom(_partial, REGISTERED));
        assertEquals("nothing is consumed until the message is whole", 0, _partial.position());

        ByteBuffer _buffer = ByteBuffer.wrap(_bytes);
        GenericMessage _response = Message.readFrom(_buffer, REGISTERED);
        assertSame(GenericMessage.class, _response.getClass());
        assertEquals(ClientConnectionResponseMessage.TYPE, _response.getType());
        assertEquals(4000000000L, _response.getUnsignedInteger(FieldIdConstants.SRVCI_GRID));
        // The first read left the buffer just past the first message, so this read starts at the
        // ping.
        assertSame(PingMessage.class, Message.readFrom(_buffer, REGISTERED).getClass());
        assertEquals(0, _buffer.remaining());
    }

    @Test
    public void fieldsOfEveryTypeAreReadByIdAndMalformedFieldsAreRefused() throws IOException {
        // a login response as a gateway writes it: result 1 and an error message
        ByteBuffer _frame = frame(SiteLoginResponseMessage.TYPE,
                field(FieldIdConstants.SRVCI_GRES, Field.TYPE_UNSIGNED_INTEGER, new byte[] {0, 0, 0, 1}),
                field(FieldIdConstants.SRVCI_GERR, Field.TYPE_STRING, "refusé".getBytes("UTF-8")),
                field(FieldIdConstants.SRVCI_GRIP, Field.TYPE_BINARY_BLOCK, new byte[] {0, 4, 9}),
                field(FieldIdConstants.SRVCI_GRPT, Field.TYPE_UNSIGNED_SHORT, new byte[] {(byte) 0xFF, 0x10}));
        // SiteLoginResponseMessage is registered here so that readFrom returns that class and the
        // cast holds.
        SiteLoginResponseMessage _response = (SiteLoginResponseMessage) Message.readFrom(_frame,
                Collections.<Integer, Class<? extends GenericMessage>>singletonMap(SiteLoginResponseMessage.TYPE,
                        SiteLoginResponseMessage.class));
        assertEquals(1L, _response.getResult());
        // é takes two bytes in UTF-8, so the 7-byte value must decode to 6 characters.
        assertEquals("refusé", _response.getErrorMessage());
        assertArrayEquals(new byte[] {0, 4, 9}, _response.getBinaryBlock(FieldIdConstants.SRVCI_GRIP));
        // The bytes FF 10 are 65296, above Short.MAX_VALUE, so a signed read would fail this
        // check.
        assertEquals(0xFF10, _response.getUnsignedShort(FieldIdConstants.SRVCI_GRPT));

        // The first frame's field type code 99 must be refused. The second frame gives an unsigned
        // integer only 2 value bytes instead of 4.
        assertRefused(frame(9, field(1, 99, new byte[0])));
        assertRefused(frame(9, field(1, Field.TYPE_UNSIGNED_INTEGER, new byte[] {1, 2})));
    }

    /**
     * Passes only on an IOException. Any other exception propagates and fails the test, and so
     * does a normal return.
     */
    private static void assertRefused(ByteBuffer pFrame) {
        try {
            Message.readFrom(pFrame, REGISTERED);
            fail("malformed message was read");
        } catch (IOException e) {
            // expected
        }
    }
}
