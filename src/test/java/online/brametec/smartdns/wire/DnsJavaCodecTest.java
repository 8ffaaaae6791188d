/*
 * Checks DnsJavaCodec by building messages with dnsjava and parsing the codec's output back with
 * it. inspect must return exactly one question or else an immediate error reply; forClient must
 * restore the client's ID and truncate only for UDP; responseCode must give -1 unless the bytes
 * are a reply matching the query; and error must build a reply that is a header only.
 */
package online.brametec.smartdns.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import online.brametec.smartdns.core.DnsCodec;

import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class DnsJavaCodecTest {
    private final DnsJavaCodec codec = new DnsJavaCodec();

    private static Message query(String name, int type, int dclass, int id) throws Exception {
        Message query = Message.newQuery(org.xbill.DNS.Record.newRecord(Name.fromString(name), type, dclass));
        query.getHeader().setID(id);
        return query;
    }

    /**
     * The expected ID is read big-endian from the first two query bytes, so 0x12, 0x34 gives 4660.
     */
    private void assertImmediate(byte[] query, int rcode) throws Exception {
        DnsCodec.Inspection inspection = codec.inspect(query);
        assertNull(inspection.question);
        assertEquals(rcode, inspection.immediateRcode);
        Message reply = new Message(inspection.immediateResponse);
        assertEquals(rcode, reply.getRcode());
        assertTrue(reply.getHeader().getFlag(Flags.QR));
        assertEquals(((query[0] & 0xff) << 8) | (query[1] & 0xff), reply.getHeader().getID());
    }

    @Test
    public void inspectReadsOneQuestionAndAnswersTheRestAtOnce() throws Exception {
        // The mixed-case name shows that inspect keeps the case as sent and drops only the
        // trailing dot.
        Message asked = query("Example.COM.", Type.AAAA, DClass.IN, 4321);
        asked.addRecord(new OPTRecord(1232, 0, 0), Section.ADDITIONAL);
        DnsCodec.Inspection inspection = codec.inspect(asked.toWire());
        assertNull(inspection.immediateResponse);
        assertEquals("Example.COM", inspection.question.name);
        assertEquals(Type.AAAA, inspection.question.type);
        assertEquals(DClass.IN, inspection.question.dnsClass);
        assertEquals(4321, inspection.question.id);
        // udpPayload comes from the OPT record's size, here 1232; a query without OPT falls back
        // to 512.
        assertEquals(1232, inspection.question.udpPayload);
        assertEquals(512, codec.inspect(query("a.example.", Type.A, DClass.IN, 1).toWire()).question.udpPayload);

        // Header only: ID 0x1234, RD set, question count 1, but no question bytes follow, so the
        // codec answers FORMERR.
        byte[] noQuestionBody = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        assertImmediate(noQuestionBody, Rcode.FORMERR);
        // A second question also gives FORMERR, since exactly one is accepted.
        Message two = query("a.example.", Type.A, DClass.IN, 7);
        two.addRecord(org.xbill.DNS.Record.newRecord(Name.fromString("b.example."), Type.A, DClass.IN), Section.QUESTION);
        assertImmediate(two.toWire(), Rcode.FORMERR);
        Message notify = query("a.example.", Type.SOA, DClass.IN, 8);
        // The NOTIFY opcode is answered NOTIMP instead of being resolved.
        notify.getHeader().setOpcode(Opcode.NOTIFY);
        assertImmediate(notify.toWire(), Rcode.NOTIMP);
    }

    @Test
    public void forClientRestoresTheIdAndTruncatesForUdpOnly() throws Exception {
        Message asked = query("big.example.", Type.TXT, DClass.IN, 77);
        asked.addRecord(new OPTRecord(1232, 0, 0), Section.ADDITIONAL);
        Message reply = new Message(asked.toWire());
        reply.getHeader().setFlag(Flags.QR);
        // The upstream reply has ID 0, so any other ID in the output was put there by forClient.
        reply.getHeader().setID(0);
        // Thirty TXT records of about 100 bytes each take the reply well past 1232 bytes.
        for (int i = 0; i < 30; i++) {
            reply.addRecord(new TXTRecord(Name.fromString("big.example."), DClass.IN, 60, "x".repeat(100) + i), Section.ANSWER);
        }
        byte[] raw = reply.toWire();

        byte[] tcp = codec.forClient(asked.toWire(), raw, true);
        // Over TCP the reply keeps its full length and no TC flag.
        assertEquals(raw.length, tcp.length);
        assertEquals(77, new Message(tcp).getHeader().getID());
        assertFalse(new Message(tcp).getHeader().getFlag(Flags.TC));

        byte[] udp = codec.forClient(asked.toWire(), raw, false);
        // Over UDP the output fits the client's EDNS size of 1232 and has TC set; for a query
        // without OPT the limit is 512.
        assertTrue(udp.length <= 1232);
        Message cut = new Message(udp);
        assertTrue(cut.getHeader().getFlag(Flags.TC));
        assertEquals(77, cut.getHeader().getID());
        assertTrue(codec.forClient(query("big.example.", Type.TXT, DClass.IN, 77).toWire(), raw, false).length <= 512);

        byte[] small = query("a.example.", Type.A, DClass.IN, 0).toWire();
        // Setting 0x80 in byte 2 sets QR, turning the query bytes into a small reply that already
        // fits.
        small[2] |= (byte) 0x80;
        byte[] fitted = codec.forClient(query("a.example.", Type.A, DClass.IN, 0x0102).toWire(), small, false);
        // Only the ID changes, to the client's 0x0102 in bytes 0 and 1, and the length stays the
        // same.
        assertArrayEquals(new byte[] {1, 2}, new byte[] {fitted[0], fitted[1]});
        assertEquals(small.length, fitted.length);
    }

    @Test
    public void responseCodeIsTheRcodeOfARealReplyOnly() throws Exception {
        Message asked = query("gone.example.", Type.A, DClass.IN, 55);
        Message reply = new Message(asked.toWire());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setRcode(Rcode.NXDOMAIN);
        assertEquals(Rcode.NXDOMAIN, codec.responseCode(asked.toWire(), reply.toWire()));

        // A different ID, a different question, a message without QR, unparseable bytes and null
        // all give -1.
        reply.getHeader().setID(56);
        assertEquals(-1, codec.responseCode(asked.toWire(), reply.toWire()));
        Message other = new Message(query("other.example.", Type.A, DClass.IN, 55).toWire());
        other.getHeader().setFlag(Flags.QR);
        assertEquals(-1, codec.responseCode(asked.toWire(), other.toWire()));
        assertEquals(-1, codec.responseCode(asked.toWire(), asked.toWire()));
        assertEquals(-1, codec.responseCode(asked.toWire(), new byte[] {1, 2, 3}));
        assertEquals(-1, codec.responseCode(asked.toWire(), null));
    }

    @Test
    public void errorIsAHeaderOnlyReply() throws Exception {
        byte[] asked = query("a.example.", Type.A, DClass.IN, 99).toWire();
        // Twelve bytes, the header alone, with the query's ID and RD copied and the given rcode
        // set.
        byte[] error = codec.error(asked, Rcode.SERVFAIL);
        assertEquals(12, error.length);
        Message reply = new Message(error);
        assertEquals(99, reply.getHeader().getID());
        assertEquals(Rcode.SERVFAIL, reply.getRcode());
        assertTrue(reply.getHeader().getFlag(Flags.RD));
        // Five bytes is shorter than a header, so the result is null.
        assertNull(codec.error(new byte[5], Rcode.SERVFAIL));
    }
}
