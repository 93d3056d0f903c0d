// Stand-in for the naga NIO library: a SocketObserver that ignores every event it is not overridden for.
package naga;

public class SocketObserverAdapter implements SocketObserver {
    @Override
    public void connectionOpened(NIOSocket nioSocket) {
    }

    @Override
    public void connectionBroken(NIOSocket nioSocket, Exception exception) {
    }

    @Override
    public void packetReceived(NIOSocket socket, byte[] packet) {
    }
}
