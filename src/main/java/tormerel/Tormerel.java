package tormerel;

import go.Seq;

/**
 * a tcp/ip stack, resolve Tcp and udp tunnel data to netConn
 * @kotlin class TormeRel{
 *       Tormerel.startSock5ProxyServer(80)
 *       Tormerel.setMPacketListener(object : PacketListener {
 *            override fun onRecvIpPacket(p0: ByteArray) {
 *                        //ToDo Write Ipacket to Tun FD
 *            }
 *        })
 *         Tormerel.initWithSock5Proxy("127.0.0.1",80,object : PacketListener {
 *             override fun onRecvIpPacket(p0: ByteArray) {
 *                        //Or Write Ipacket to Tun FD
 *             }
 *         })
 *     }
 */
public abstract class Tormerel {
	static {
		// The native library must be loaded before _init runs, or the native call fails to link.
		Seq.touch(); // for loading the native library
		_init();
	}

	private Tormerel() {} // uninstantiable

	// touch is used to ensure that the gojni native library is loaded, but
	// not actually initialize any fields.
	public static void touch() {}

	private static native void _init();

	/**
	 * Wraps a listener held on the native side; refnum identifies it there.
	 */
	private static final class proxyPacketListener implements Seq.Proxy, PacketListener {
		private final int refnum;

		/**
		 * Adds a reference each time this wrapper's refnum is handed back, keeping the native
		 * object alive.
		 */
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		/**
		 * Registering here ties the native object's lifetime to this wrapper.
		 */
		proxyPacketListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		
		@Override public native void onRecvIpPacket(byte[] p0);
	}
	
	/**
	 * Same reference pattern as proxyPacketListener, for a native-side FakeParser.
	 */
	private static final class proxyFakeParser implements Seq.Proxy, FakeParser {
		private final int refnum;

		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		proxyFakeParser(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		
		@Override public native String parseDomain(String p0);
	}
	
	/**
	 * set a FakeParser to query a fake ip's domain
	 */
	public static native void setExternalDnsParser(FakeParser p0);
	
	/**
	 * @param proxyAddress sock5 proxyAddress to connect
	 * @param tcpconnNum num of tcp/udp
	 * @param pl PacketListener to listen ip packet
	 */
	public static native void initWithSock5Proxy(String proxyAddress, long tcpconnNum, PacketListener pl);
	
	/**tormerel will create a sock5 & dns proxy */
	public static native void startSock5ProxyServer(long localPort);
	
	public static native void stopSock5ProxyServer();
	
	/**
	 * @kotlin Tormerel.setMPacketListener(object : PacketListener {
	 *             override fun onRecvIpPacket(p0: ByteArray) {
	 *                 //this ip packet should write to your tun fd,which have been created
	 *             }
	 *         })
	 */
	public static native void setMPacketListener(PacketListener p0);
	
	public static native PacketListener getMPacketListener();
	
	/** @param npack the data read from tun fd,and write to tormerel tcp/ip stack */
	public static native void writeIpPacket(byte[] npack, long packetLen);
	
}
