// Stand-in for the naga NIO library: one TCP socket; a reader thread reads framed packets and hands
// them to the event thread, write() frames and sends.
package naga;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import naga.packetreader.RegularPacketReader;
import naga.packetwriter.RegularPacketWriter;

public class NIOSocket {
    private final NIOService service;
    private final Socket socket;
    private final Executor eventThread;
    private final AtomicBoolean brokenReported = new AtomicBoolean();
    private volatile boolean closed;
    private volatile SocketObserver observer;
    private RegularPacketReader packetReader;
    private RegularPacketWriter packetWriter;

    NIOSocket(NIOService service, Socket socket, Executor eventThread) {
        this.service = service;
        this.socket = socket;
        this.eventThread = eventThread;
    }

    public void setPacketReader(RegularPacketReader packetReader) {
        this.packetReader = packetReader;
    }

    public void setPacketWriter(RegularPacketWriter packetWriter) {
        this.packetWriter = packetWriter;
    }

    /**
     * Sends one packet. On failure the socket is closed, the observer hears connectionBroken and
     * false is returned.
     */
    public boolean write(byte[] packet) {
        // Naga's write queues the packet and sends it later from its own thread; this one writes
        // and flushes on the caller's thread and blocks until the socket takes the bytes.
        try {
            final OutputStream out = socket.getOutputStream();
            synchronized (this) {
                out.write(packetWriter.frame(packet));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            close(e);
            return false;
        }
    }

    /**
     * Starts delivering events to the observer: connectionOpened, then each packet, then
     * connectionBroken once the link ends.
     */
    public void listen(SocketObserver socketObserver) {
        observer = socketObserver;
        eventThread.execute(() -> socketObserver.connectionOpened(this));
        final Thread reader = new Thread(this::readPackets, "NIOSocket reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readPackets() {
        try {
            final InputStream in = socket.getInputStream();
            byte[] packet;
            while ((packet = packetReader.readPacket(in)) != null) {
                final byte[] received = packet;
                eventThread.execute(() -> {
                    if (!closed) {
                        observer.packetReceived(this, received);
                    }
                });
            }
            close(new IOException("Connection closed by the peer"));
        } catch (IOException e) {
            close(e);
        }
    }

    void close(Exception reason) {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        service.remove(this);
        // Under the service's lock, so that EventMachine.shutdown() cannot stop the event thread
        // between the check and the hand-over.
        synchronized (service) {
            final SocketObserver socketObserver = observer;
            if (socketObserver != null && brokenReported.compareAndSet(false, true)) {
                eventThread.execute(() -> socketObserver.connectionBroken(this, reason));
            }
        }
    }
}
