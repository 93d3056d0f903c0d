// Stand-in for the naga NIO library: opens blocking TCP sockets whose events go to one event thread.
package naga;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class NIOService {
    private final Executor eventThread;
    private final List<NIOSocket> sockets = new ArrayList<>();

    /**
     * eventThread runs every observer callback of the sockets opened here.
     */
    public NIOService(Executor eventThread) {
        this.eventThread = eventThread;
    }

    /**
     * Connects at once (blocking); the observer given to listen() hears connectionOpened first.
     */
    public NIOSocket openSocket(String host, int port) throws IOException {
        // Naga's openSocket returns before the connection is made; this one blocks in the Socket
        // constructor and throws if the connect fails.
        final NIOSocket socket = new NIOSocket(this, new Socket(host, port), eventThread);
        synchronized (sockets) {
            sockets.add(socket);
        }
        return socket;
    }

    /**
     * Closes every open socket; each observer hears connectionBroken once.
     */
    public void close() {
        final List<NIOSocket> open;
        synchronized (sockets) {
            open = new ArrayList<>(sockets);
        }
        for (NIOSocket socket : open) {
            socket.close(new IOException("NIOService closed"));
        }
    }

    void remove(NIOSocket socket) {
        synchronized (sockets) {
            sockets.remove(socket);
        }
    }
}
