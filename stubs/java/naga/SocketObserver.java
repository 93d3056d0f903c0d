// Stand-in for the naga NIO library: the observer of one socket's events, called on the event thread.
package naga;

public interface SocketObserver {
    void connectionOpened(NIOSocket nioSocket);

    void connectionBroken(NIOSocket nioSocket, Exception exception);

    void packetReceived(NIOSocket socket, byte[] packet);
}
