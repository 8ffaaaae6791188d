package online.brametec.smartdns.wire;

import java.io.IOException;

import online.brametec.smartdns.core.DnsCodec;
import online.brametec.smartdns.core.DnsFailure;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * The engine's DNS message work, on dnsjava. Queries it will not forward get an immediate
 * header-only reply; replies are checked against the query they answer, then fitted to the client.
 */
public final class DnsJavaCodec implements DnsCodec {
    /** Every DNS client takes this much over UDP, with or without EDNS. */
    private static final int MIN_UDP_PAYLOAD = 512;

    @Override public Inspection inspect(byte[] query) {
        Message message;
        try { message = new Message(query); } catch (IOException malformed) { return immediate(query, Rcode.FORMERR); }
        Header header = message.getHeader();
        // A reply sent as a query is as malformed as one without exactly one question; other
        // opcodes (NOTIFY, UPDATE, ...) are a server's business, not a forwarder's.
        if (header.getFlag(Flags.QR)) return immediate(query, Rcode.FORMERR);
        if (header.getOpcode() != Opcode.QUERY) return immediate(query, Rcode.NOTIMP);
        if (header.getCount(Section.QUESTION) != 1) return immediate(query, Rcode.FORMERR);
        Record question = message.getQuestion();
        return new Inspection(new Question(question.getName().toString(true), question.getType(),
                question.getDClass(), header.getID(), udpPayload(message)), null);
    }

    private Inspection immediate(byte[] query, int rcode) { return new Inspection(null, error(query, rcode), rcode); }

    /** The EDNS payload size the client offers, never less than 512. */
    private static int udpPayload(Message query) {
        OPTRecord opt = query.getOPT();
        return opt == null ? MIN_UDP_PAYLOAD : Math.max(MIN_UDP_PAYLOAD, opt.getPayloadSize());
    }

    /**
     * -1 when the response is not a reply to this very query (another id or question, not a
     * response, unreadable), so the engine takes it for an upstream failure.
     */
    @Override public int responseCode(byte[] query, byte[] response) {
        try {
            Message asked = new Message(query); Message answer = new Message(response); Header header = answer.getHeader();
            if (!header.getFlag(Flags.QR) || header.getOpcode() != Opcode.QUERY
                    || header.getID() != asked.getHeader().getID()
                    || !asked.getQuestion().equals(answer.getQuestion())) return -1;
            return answer.getRcode();
        } catch (IOException | RuntimeException unreadable) {
            return -1;
        }
    }

    /** Built from the raw header, so a query that does not parse still gets its reply. */
    @Override public byte[] error(byte[] query, int rcode) {
        if (query == null || query.length < Header.LENGTH) return null;
        Header header = new Header(((query[0] & 0xff) << 8) | (query[1] & 0xff));
        header.setFlag(Flags.QR); header.setOpcode((query[2] >> 3) & 0xf); header.setRcode(rcode);
        if ((query[2] & 1) != 0) header.setFlag(Flags.RD);
        return header.toWire();
    }

    /**
     * The query's id goes on the reply (upstreams may use their own). Over UDP a reply larger than
     * the client's payload size is cut to whole RRsets that fit, with TC set, so the client
     * retries over TCP; TCP replies go out whole.
     */
    @Override public byte[] forClient(byte[] query, byte[] response, boolean tcp) throws DnsFailure {
        if (response == null || response.length < Header.LENGTH) throw new DnsFailure(DnsFailure.Code.UPSTREAM_PROTOCOL);
        byte[] out = response.clone(); out[0] = query[0]; out[1] = query[1];
        if (tcp || out.length <= MIN_UDP_PAYLOAD) return out;
        int payload = MIN_UDP_PAYLOAD;
        try { payload = udpPayload(new Message(query)); } catch (IOException unreadable) { /* 512 holds for any client */ }
        if (out.length <= payload) return out;
        try { return new Message(out).toWire(payload); }
        catch (IOException unreadable) { throw new DnsFailure(DnsFailure.Code.UPSTREAM_PROTOCOL); }
    }
}
