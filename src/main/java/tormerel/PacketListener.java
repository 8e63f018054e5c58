/*
 * Callback receiving packet bytes; Tormerel takes implementations and wraps native ones as
 * proxies.
 */
package tormerel;

public interface PacketListener {
	void onRecvIpPacket(byte[] p0);
}
