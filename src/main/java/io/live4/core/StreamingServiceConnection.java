/*
 * Exposes binding to StreamingService as an Rx Observable of events. Each subscription binds a
 * fresh connection, which emits Connected once the service is up and StopButton for each STOP
 * press in the notification, and completes when the service disconnects. The connection's
 * PublishSubject feeds the subscriber's emitter, and unsubscribing clears the service listener and
 * unbinds.
 */
package io.live4.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.vg.util.SentryUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;

    public class StreamingServiceConnection implements ServiceConnection {
    
        private static final Logger log = LoggerFactory.getLogger(StreamingServiceConnection.class);
    
        /**
         * Forwards to the subscriber only from the moment bind subscribes to it; PublishSubject
         * does not replay earlier events.
         */
        private PublishSubject<Event> subj = PublishSubject.create();
    
        public enum EventType { Connected, StopButton }
    
        public static class Event {
            public EventType eventType;
            public StreamingService service;
    
            public Event(EventType eventType, StreamingService service) {
                this.eventType = eventType;
                this.service = service;
            }
        }
    
        /**
         * Set on connect and cleared on disconnect; cancellation checks it before touching the
         * listener.
         */
        private StreamingService service;
    
        /**
         * Private, so connections come only from bind.
         */
        private StreamingServiceConnection() {
        }
    
        // every subscriber gets its own ServiceConnection
        public static Observable<Event> bind(Context context) {
            // BUFFER holds events for a slow subscriber instead of dropping them.
            return Observable.create(emitter -> {
                final StreamingServiceConnection connection = new StreamingServiceConnection();
    
                // BIND_AUTO_CREATE creates the service if it is not already running.
                context.bindService(new Intent(context, StreamingService.class), connection, Context.BIND_AUTO_CREATE);
    
                // forward connection events to the subscriber
                final Subscription s = connection.subj.doOnEach(emitter).subscribe(e -> {},
                        SentryUtil.logSentryError("connection.subj", log));
    
                // Runs on unsubscribe: stops forwarding, detaches the listener so STOP presses no
                // longer reach this connection, then unbinds.
                emitter.setCancellation(() -> {
                    s.unsubscribe();
                    if (connection.service != null) {
                        connection.service.setListener(null);
                    }
                    context.unbindService(connection);
                });
            }, Emitter.BackpressureMode.BUFFER);
        }
    
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log.debug("onServiceConnected()");
            this.service = ((StreamingService.LocalBinder)service).getService();
            // The service holds a single static listener, so the most recently connected
            // connection receives STOP presses.
            this.service.setListener(() -> {
                log.debug("STOP button pressed in service notification");
                subj.onNext(new Event(EventType.StopButton, this.service));
            });
    
            subj.onNext(new Event(EventType.Connected, this.service));
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.debug("onServiceDisconnected()");
    
            service.setListener(null);
            service = null;
    
            // Completing the subject completes the subscriber's Observable through doOnEach.
            subj.onCompleted();
        }
    }
