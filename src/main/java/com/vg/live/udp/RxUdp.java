/*
 * Turns UDP traffic into RxJava streams: receiving packets from a socket, opening a listening
 * socket, and sending byte arrays at a capped byte rate. For receiving, a dedicated daemon thread
 * fills packets from the socket and pushes them into a bounded queue. The subscriber side takes
 * packets from that queue one request at a time. An identity-compared sentinel packet marks the
 * end of the stream, and a shared error field decides whether the end is a completion or an error.
 */
package com.vg.live.udp;

import org.apache.commons.lang3.StringUtils;

import com.github.davidmoten.rx.Checked;
import com.google.common.util.concurrent.RateLimiter;
import com.vg.util.DaemonThreadFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.observables.SyncOnSubscribe;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class RxUdp {

    private static final Logger log = LoggerFactory.getLogger(RxUdp.class);

    /**
     * Shared by all subscriptions; daemon threads keep the blocking queue reads in the emitter
     * from holding the JVM open.
     */
    private static final Scheduler scheduler = Schedulers
            .from(Executors.newCachedThreadPool(DaemonThreadFactory.daemons(RxUdp.class)));

    /**
     * Compared by reference only, so its empty contents never clash with a real zero-length
     * datagram.
     */
    private static final DatagramPacket END_OF_STREAM = new DatagramPacket(new byte[] {}, 0, 0);

    /**
     * publish supplies a packet buffer for each receive, onDrop gets packets that did not fit in a
     * queue of size queued, and the trailing buffer absorbs downstream backpressure.
     */
    public static Observable<DatagramPacket> udpPackets(DatagramSocket socket, Func0<DatagramPacket> publish,
            Action1<DatagramPacket> onDrop, int queued) {
        return listenToSocket(socket, publish, onDrop, queued).subscribeOn(scheduler).onBackpressureBuffer();
    }

    // Recognises the error raised when receiving on a socket whose descriptor was closed
    static boolean isBadFileDescriptor(IOException e) {
        String s = StringUtils.defaultString(e.toString());
        return s.contains("EBADF") || s.contains("Bad file descriptor");
    }

    @Nonnull
    private static Observable<DatagramPacket> listenToSocket(DatagramSocket socket, Func0<DatagramPacket> publish,
            Action1<DatagramPacket> onDrop, int queued) {
        // The state factory runs once per subscription, so each subscriber starts its own receiver
        // thread and queue on the same socket.
        return Observable.create(SyncOnSubscribe.<ReceiverState, DatagramPacket> createStateful(() -> {
            ReceiverState receiverState = new ReceiverState(queued);

            Thread receiver = DaemonThreadFactory.daemons("udpreceiver").newThread(() -> {
                int received = 0;
                int dropped = 0;

                log.debug("start udp receiver");

                try {
                    // The interrupt flag is checked only between receives; a receive that is
                    // already blocked keeps waiting until a packet, timeout or close ends it.
                    while (!Thread.currentThread().isInterrupted()) {
                        DatagramPacket datagramPacket = publish.call();
                        socket.receive(datagramPacket);
                        received++;

                        // A mask of 0x3ff logs once every 1024 received packets.
                        if ((received & 0x3ff) == 0) {
                            log.debug("udp packets queued {} received {} spilled {}", receiverState.queue.size(),
                                    received, dropped);
                        }

                        // offer never blocks, so when the queue is full the receiver keeps reading
                        // and hands the packet to onDrop instead of stalling.
                        if (!receiverState.queue.offer(datagramPacket)) {
                            dropped++;
                            // True at drops 1, 129, 257 and so on, which limits spill logging to
                            // once per 128 drops.
                            if ((dropped & 0x7f) == 1) {
                                log.debug("udp packets queued {} received {} spilled {}", receiverState.queue.size(),
                                        received, dropped);
                            }
                            onDrop.call(datagramPacket);
                        }
                    }
                } catch (IOException e) {
                    // A closed socket ends the stream normally. Any other IOException, including a
                    // receive timeout from soTimeout, is recorded as the stream error.
                    if (socket.isClosed() && isBadFileDescriptor(e)) {
                        log.debug("udp receive closed {}", socket);
                    } else {
                        log.error("udp receive error {}", e.toString());
                        // error is set before the sentinel is queued, so the emitter sees it once
                        // it takes END_OF_STREAM.
                        receiverState.error = e;
                    }
                    try {
                        receiverState.queue.put(END_OF_STREAM);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
                log.debug("stop udp receiver");
            });

            receiver.start();
            receiverState.thread = receiver;

            return receiverState;
        }, (r, o) -> {
            // Once an error is recorded, it is emitted right away, even if packets are still
            // waiting in the queue.
            if (r.error == null) {
                try {
                    DatagramPacket dgram = r.queue.take();

                    if (dgram != END_OF_STREAM) {
                        o.onNext(dgram);
                    } else if (r.error != null) {
                        o.onError(r.error);
                    } else {
                        o.onCompleted();
                    }
                } catch (InterruptedException e) {
                    log.error("udp unexpected interrupt " + e, e);
                    Thread.currentThread().interrupt();
                }
            } else {
                o.onError(r.error);
            }
            return r;
        }, r -> r.thread.interrupt()));
    }

    /**
     * Binds to port, and subscribers get a socket that is closed when their subscription is
     * unsubscribed.
     */
    public static Observable<DatagramSocket> udpSocket(int port, int soTimeout) {
        return Observable.create(subscriber -> {
            try {
                DatagramSocket socket = new DatagramSocket(port);
                // This asks for 128 MiB (134217728 bytes); the OS may grant less.
                socket.setReceiveBufferSize(128 * 1024 * 1024);
                socket.setSoTimeout(soTimeout);

                subscriber.add(Subscriptions.create(() -> {
                    log.debug("close udpSocket {}", port);
                    IOUtils.closeQuietly(socket);
                }));

                log.debug("new udpSocket {}", port);
                subscriber.onNext(socket);
            } catch (Exception e) {
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        });
    }

    /**
     * Opens an unbound socket for each subscription and closes it when the stream ends. Each sent
     * packet is emitted after it leaves the socket.
     */
    public static Observable<DatagramPacket> sendPackets(Observable<byte[]> packets, SocketAddress to, int bytesPerSec) {
        return Observable.using(Checked.f0(() -> {
            return new DatagramSocket();
        }), (DatagramSocket socket) -> {
            // One permit stands for one byte, so with bytesPerSec = 1000 a 500-byte packet waits
            // about half a second in steady state.
            RateLimiter rateLimiter = RateLimiter.create(bytesPerSec);
            AtomicLong sent = new AtomicLong();
            return packets.map(Checked.f1((bytes) -> {
                rateLimiter.acquire(bytes.length);

                DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, to);
                socket.send(datagramPacket);

                log.trace("sent packet {} total {}", bytes.length,
                        sent.addAndGet(bytes.length));
                return datagramPacket;
            }));
        }, socket -> {
            log.debug("close udp socket {}", socket.getLocalPort());
            IOUtils.closeQuietly(socket);
        });
    }

    /**
     * The state owned by one subscription: the receiver thread, its bounded queue and any terminal
     * error.
     */
    private static class ReceiverState {
        private Exception error;
        private Thread thread;
        private final BlockingQueue<DatagramPacket> queue;

        ReceiverState(int queued) {
            // queued is the capacity, so it must be at least 1; ArrayBlockingQueue rejects zero or
            // negative values.
            this.queue = new ArrayBlockingQueue<>(queued);
        }
    }
}
