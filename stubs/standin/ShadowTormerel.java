/*
 * Stand-in for the tormerel native library (libgojni: a TCP/IP stack with a socks5 and DNS proxy)
 * behind tormerel.Tormerel's native methods: a Robolectric shadow, registered in
 * src/test/resources/robolectric.properties together with instrumentedPackages=tormerel. It keeps
 * the PacketListener and the FakeParser, and its proxy server answers DNS over UDP on 127.0.0.1:
 * an A query gets the IPv4 address that the parser returns for its name, or NXDOMAIN when the
 * parser returns "". It forwards nothing to another server, has no TCP/IP stack (writeIpPacket
 * drops the packet) and no socks5.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tormerel.FakeParser;
import tormerel.PacketListener;
import tormerel.Tormerel;

@Implements(value = Tormerel.class, isInAndroidSdk = false)
public class ShadowTormerel {

    private static final int TYPE_A = 1;
    private static final int RCODE_NXDOMAIN = 3;

    private static volatile PacketListener packetListener;
    private static volatile FakeParser dnsParser;
    private static DatagramSocket dnsSocket;

    @Implementation
    protected static void initWithSock5Proxy(String proxyAddress, long tcpconnNum, PacketListener pl) {
        packetListener = pl;
    }

    @Implementation
    protected static void setMPacketListener(PacketListener pl) {
        packetListener = pl;
    }

    @Implementation
    protected static PacketListener getMPacketListener() {
        return packetListener;
    }

    @Implementation
    protected static void setExternalDnsParser(FakeParser parser) {
        dnsParser = parser;
    }

    @Implementation
    protected static void writeIpPacket(byte[] npack, long packetLen) {
    }

    /**
     * Serves until stopSock5ProxyServer; returns at once while a server is already running.
     */
    @Implementation
    protected static void startSock5ProxyServer(long localPort) throws Exception {
        DatagramSocket socket;
        synchronized (ShadowTormerel.class) {
            if (dnsSocket != null) {
                return;
            }
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), (int) localPort));
            dnsSocket = socket;
        }
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] reply = answer(packet.getData(), packet.getLength());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Implementation
    protected static synchronized void stopSock5ProxyServer() {
        if (dnsSocket != null) {
            dnsSocket.close();
            dnsSocket = null;
        }
    }

    /**
     * Builds the reply to one DNS query, or returns null for a packet that is not one.
     */
    static byte[] answer(byte[] query, int length) {
        if (length < 12 || (query[2] & 0x80) != 0 || ((query[4] << 8) | (query[5] & 0xff)) != 1) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (pos < length && query[pos] != 0) {
            int labelLength = query[pos] & 0xff;
            if (labelLength > 63 || pos + 1 + labelLength > length) {
                return null;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(query, pos + 1, labelLength, StandardCharsets.US_ASCII));
            pos += 1 + labelLength;
        }
        int questionEnd = pos + 5;
        if (questionEnd > length) {
            return null;
        }
        int type = ((query[pos + 1] & 0xff) << 8) | (query[pos + 2] & 0xff);

        FakeParser parser = dnsParser;
        String ip = parser == null ? "" : parser.parseDomain(name.toString().toLowerCase(Locale.ROOT));
        byte[] address = ip == null ? null : parseIpv4(ip.trim());
        boolean listed = ip != null && !ip.isEmpty();
        boolean answered = listed && type == TYPE_A && address != null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query[0]);
        out.write(query[1]);
        out.write(0x84 | (query[2] & 0x79));         // response, authoritative, opcode and RD kept
        out.write(0x80 | (listed ? 0 : RCODE_NXDOMAIN)); // recursion available
        out.write(0);
        out.write(1);                                  // one question
        out.write(0);
        out.write(answered ? 1 : 0);                   // answers
        out.write(new byte[4], 0, 4);                  // no authority or additional records
        out.write(query, 12, questionEnd - 12);
        if (answered) {
            out.write(new byte[]{(byte) 0xc0, 12, 0, TYPE_A, 0, 1, 0, 0, 0, 60, 0, 4}, 0, 12);
            out.write(address, 0, 4);
        }
        return out.toByteArray();
    }

    private static byte[] parseIpv4(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            try {
                int value = Integer.parseInt(parts[i]);
                if (value < 0 || value > 255) {
                    return null;
                }
                address[i] = (byte) value;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return address;
    }
}
