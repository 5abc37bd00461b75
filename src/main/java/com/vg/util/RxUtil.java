/*
 * Static helpers built on RxJava 1 and the rxjava-extras library. They reorder items by sequence
 * number, skip until a condition holds, space items in time and rechunk byte buffers into fixed
 * sizes. They also split a stream into windows, wait in blocking calls, produce ranges in either
 * direction, read lines under backpressure and cache results across subscriptions. sequential,
 * splitBy and the two caching transformers keep mutable state in an object created once per call,
 * so every subscription to what they return shares it. splitBuffers and range build their state
 * per subscriber.
 */
package com.vg.util;

import com.github.davidmoten.rx.Bytes;
import com.github.davidmoten.rx.Checked;
import com.github.davidmoten.rx.RetryWhen;
import com.github.davidmoten.rx.Transformers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.observables.SyncOnSubscribe;
import rx.subjects.Subject;
import rx.subjects.UnicastSubject;

public class RxUtil {

  public static <T> Observable<T> sequential(Observable<T> observable, Func1<T, Integer> sequenceSelector) {
    return sequential(observable, 0, sequenceSelector);
  }

  // todo: add max buffer size
  public static <T> Observable<T> sequential(Observable<T> observable, int startSequence, Func1<T, Integer> sequenceSelector) {
    // The fields lastSeq and queue belong to this one function object, so every subscriber to the
    // result shares them. Items that arrive out of order wait in queue, sorted by sequence number,
    // and are released as soon as the gap before them is filled.
    return observable.flatMap(new Func1<T, Observable<T>>() {
      int lastSeq = startSequence - 1;
      PriorityQueue<T> queue = new PriorityQueue<>(42, (o, o1) -> sequenceSelector.call(o) - sequenceSelector.call(o1));

      @Override
      public Observable<T> call(T t) {
        int seq = sequenceSelector.call(t);
        // Fast path: with nothing waiting, an item equal to the last sequence or one past it
        // passes at once, so a repeated sequence number is let through too.
        if ((seq == lastSeq || seq == lastSeq + 1) && queue.isEmpty()) {
          lastSeq = seq;
          return Observable.just(t);
        }

        // Example with start 0 and arrivals 1, 0, 2: item 1 is not next, so the loop queues it and
        // emits nothing. Item 0 is next and is emitted, then 1 is polled and emitted, leaving
        // lastSeq at 1. Item 2 then takes the fast path.
        ArrayList<T> result = new ArrayList<>();
        T current = t;
        while (true) {
          seq = sequenceSelector.call(current);
          if (seq == lastSeq || seq == lastSeq + 1) {
            lastSeq = seq;
            result.add(current);
            current = queue.poll();
            if (current == null) {
              break;
            }
          } else {
            // A non-consecutive item, whether the new one or one just polled, goes back into the
            // queue, and draining stops until its gap is filled.
            queue.add(current);
            break;
          }
        }

        return Observable.from(result);
      }
    });
  }

  public static <T> Observable<T> skipUntil(Observable<T> observable, Func1<T, Boolean> condition) {
    return skipUntil(observable, condition, null);
  }

  public static <T> Observable<T> skipUntil(Observable<T> observable, Func1<T, Boolean> condition, Action1<T> skipped) {
    // Once condition is true, skipWhile stops calling this predicate, so later items pass even
    // where condition is false, and skipped sees only the leading items.
    return observable.skipWhile(item -> {
      if (condition.call(item)) {
        return false;
      } else {
        if (skipped != null) {
          skipped.call(item);
        }
        return true;
      }
    });
  }

  public static <T> Observable<T> doOnce(Observable<T> observable, Action1<T> onFirst) {
    return observable.compose(Transformers.doOnFirst(onFirst));
  }

  public static <T> Observable<T> throttle(Observable<T> o, long delay) {
    // concatMap waits for each delayed item before starting the next, so every item, the first
    // included, arrives at least delay milliseconds after the previous one.
    return o.concatMap(x -> Observable.just(x).delay(delay, TimeUnit.MILLISECONDS));
  }

  public static <T> Observable<List<T>> split1(Observable<T> o, Func1<T, Boolean> splitRule) {
    return o.compose(Transformers.bufferWhile(splitRule));
  }

  public static Func1<Observable<? extends Throwable>, Observable<?>> retryWithDelay(int maxRetries, long delayMs) {
    return RetryWhen.maxRetries(maxRetries).delay(delayMs, TimeUnit.MILLISECONDS).build();
  }

  public static Observable<ByteBuffer> readRx(InputStream in) {
    // ByteBuffer.wrap does not copy, so each buffer is backed by the array that Bytes.from
    // produced for that chunk.
    return Bytes.from(in).map(ByteBuffer::wrap);
  }

  public static void unsubscribe(Subscription subscription) {
    if (subscription != null) subscription.unsubscribe();
  }

  public static <T,R> Observable.Transformer<T,R> concatMapOnFirst(Func2<T, Observable<T>, Observable<R>> f) {
    return o -> {
      // replay(1).autoConnect() subscribes upstream once and keeps the latest item, so f can
      // subscribe to shared again without restarting the source while take(1) picks the first
      // item.
      Observable<T> shared = o.replay(1).autoConnect();
      return shared.take(1).concatMap(first -> f.call(first, shared));
    };
  }

  public static <T,R> Observable.Transformer<T,R> concatMapOnFirst(Func1<Observable<T>, Observable<R>> f) {
    return o -> {
      Observable<T> shared = o.replay(1).autoConnect();
      return shared.take(1).concatMap(first -> f.call(shared));
    };
  }

  public static <T> Observable<T> print(Observable<T> o) {
    return o.doOnNext(System.out::println);
  }


  public static Observable<ByteBuffer> splitBuffers(Observable<ByteBuffer> o, int chunkSize) {
    return splitBuffers(o, chunkSize, ByteBuffer::allocate, s -> {});
  }

  public static Observable<ByteBuffer> splitBuffers(Observable<ByteBuffer> o, int chunkSize,
      Func1<Integer, ByteBuffer> allocator, Action1<ByteBuffer> recycler) {

    // defer gives each subscriber its own lists: buffer holds the partly filled output chunk and
    // innerBuffers holds input still to copy.
    return Observable.defer(() -> {
    LinkedList<ByteBuffer> buffer = new LinkedList<>();
    LinkedList<ByteBuffer> innerBuffers = new LinkedList<>();

    return o.concatMap(
        // first part of chunks, chunkSize full buffers and buffer that is not filled up.
        // we wait for second part to fill this buffer
        innerBuffer -> Observable.<ByteBuffer>create(sub -> {
          innerBuffers.addLast(innerBuffer); // just in case we have previous buffer to complete this one
          // Example with chunkSize 4 and inputs of 6 and 3 bytes: the first input emits a chunk of
          // 4, and its last 2 bytes go into a new chunk parked in buffer. The second input tops
          // that chunk up to 4 and emits it, and its last byte starts another parked chunk, which
          // the final stage emits as a 1-byte buffer.
          do {
            ByteBuffer a = innerBuffers.pollFirst();
            do {
              ByteBuffer b = buffer.isEmpty() ? allocator.call(chunkSize) : buffer.pollFirst();
              // The duplicate with a reduced limit confines the copy to what fits in b, so a keeps
              // its own limit and only its position is advanced by hand.
              ByteBuffer dup = a.duplicate();
              int copied = Math.min(dup.remaining(), b.remaining());
              ((Buffer) dup).limit(dup.position() + copied);
              b.put(dup);
              ((Buffer) a).position(a.position() + copied);
              // A chunk that is still not full is parked for the next input. A full one is rewound
              // to cover all chunkSize bytes and emitted, and it goes downstream without being
              // recycled.
              if (b.hasRemaining()) {
                buffer.addLast(b);
                break;
              } else {
                ((Buffer) b).position(0);
                ((Buffer) b).limit(chunkSize);
                sub.onNext(b);
              }
            } while (a.remaining() >= chunkSize && !sub.isUnsubscribed());
            // A partly consumed input goes back to the front of innerBuffers so the outer loop
            // finishes it, which moves its tail into a parked chunk. A drained input is handed to
            // recycler.
            if (a.hasRemaining()) {
              innerBuffers.push(a);
            } else {
              recycler.call(a);
            }
          } while (!innerBuffers.isEmpty() && !sub.isUnsubscribed());
          sub.onCompleted();
        }))
        .concatWith(Observable
            .from(innerBuffers)
            // the second stage
            .map(b -> {
              // Any input still left in innerBuffers is emitted as an exactly sized copy of its
              // unread bytes, and the original is recycled. The list is iterated only when this
              // stage is subscribed, after the concatMap finishes.
              ByteBuffer slice = b.slice();
              ByteBuffer copy = allocator.call(slice.remaining());
              copy.put(slice);
              recycler.call(b);
              ((Buffer) copy).flip();
              return copy;
            }))
        .concatWith(Observable
            .from(buffer) // we should not lose them in any case.
            .map(b -> {
              ((Buffer) b).flip();
              // The parked chunk is flipped so that only its written bytes are read, copied into a
              // buffer of exactly that length, and then recycled.
              ByteBuffer copy = allocator.call(b.remaining());
              copy.put(b);
              recycler.call(b);
              ((Buffer) copy).flip();
              return copy;
            }));
    });
  }

  public static <T> Observable<Observable<T>> splitBy(Observable<T> o, Func1<T, Boolean> condition) {
    // The one-element array holds the open window and is created once per call, so all
    // subscriptions share it. doOnCompleted comes before concatMap so the open window completes
    // when the source ends.
    final Subject[] subj = new Subject[1];
    return o.doOnCompleted(() -> {
      if (subj[0] != null) subj[0].onCompleted();
    }).concatMap(x -> {
      boolean newSubject = false;
      if (subj[0] == null) {
        subj[0] = UnicastSubject.create();
        newSubject = true;
      }
      // An item matching condition becomes the last item of the current window, and a new window
      // opens. Example with a, b, c where only b matches: a opens window 1, which is emitted. b
      // joins and closes window 1, and window 2 is emitted. c goes to window 2, giving [a, b] and
      // [c].
      if (condition.call(x)) {
        // If the window that was only just opened is also closed by this item, it has not been
        // emitted yet, so both windows are emitted together.
        Subject first = newSubject ? subj[0] : null;
        subj[0].onNext(x);
        subj[0].onCompleted();
        subj[0] = UnicastSubject.create();
        if (first != null) {
          return Observable.<Observable<T>>just((Observable<T>) first, (Observable<T>) subj[0]);
        }
        newSubject = true;
      } else {
        subj[0].onNext(x);
      }
      // An item that neither opens nor closes a window emits nothing, since its window went out
      // earlier. UnicastSubject buffers items until its single subscriber arrives.
      return newSubject ? Observable.just((Observable<T>) subj[0]) : Observable.<Observable<T>>empty();
    });
  }

  public static <T> Observable<Observable<T>> splitBy2(Observable<T> o, Func2<T, T, Boolean> condition) {
    // buffer(2,1) makes overlapping pairs, the last being a one-item list, and a window closes
    // after a pair that satisfies condition. Mapping each pair to its first item restores the
    // items. Example with 1, 2, 5, 6 and the test b - a > 1: the pairs [1,2], [2,5], [5,6], [6]
    // give the windows 1, 2 and 5, 6.
    return splitBy(o.buffer(2,1), x -> x.size() == 2 && condition.call(x.get(0), x.get(1)))
        .concatMap(w -> Observable.just(w.map(x -> x.get(0))));
  }

  /**
   * Blocks the caller until the first item arrives. A timeout or an empty source ends in an
   * exception from the blocking call.
   */
  public static <T> T waitFor(long timeoutMillis, Observable<T> observable) {
    return observable.timeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .toBlocking().first();
  }

  /**
   * def is returned only when the source completes empty in time; a timeout still throws.
   */
  public static <T> T waitFor(long timeoutMillis, Observable<T> observable, T def) {
    return observable.timeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .toBlocking().firstOrDefault(def);
  }

  /**
   * Both ends are inclusive and the order follows the arguments: range(1, 3) gives 1, 2, 3 and
   * range(3, 1) gives 3, 2, 1.
   */
  public static Observable<Integer> range(int start, int end) {
    if (start == end) {
      return Observable.just(start);
    } else if (start < end) {
      return Observable.range(start, end - start + 1);
    }
    return Observable.create(SyncOnSubscribe.<int[], Integer>createSingleState(() -> new int[]{start}, (state, observer) -> {
      if (state[0] >= end) {
        observer.onNext(state[0]);
        state[0]--;
      } else {
        observer.onCompleted();
      }
    }));
  }

  public static Observable<String> readLines(BufferedReader bufferedReader) {
    // Each request reads one line, so the reader is read only as fast as downstream asks. An
    // IOException ends the stream through onError.
    return Observable.create(SyncOnSubscribe.createStateless(o -> {
      try {
        String line = bufferedReader.readLine();
        if (line != null) {
          o.onNext(line);
        } else {
          o.onCompleted();
        }
      } catch (IOException e) {
        o.onError(e);
      }
    }));
  }
  public static Observable<String> readLines(InputStream in) {
    // The disposal action does nothing, so the stream stays open and the caller must close it. The
    // reader uses the platform default charset.
    return Observable.using(
        () -> new BufferedReader(new InputStreamReader(in)),
        br -> readLines(br),
        Actions.empty());
  }

  public static Observable<String> readLines(File f) {
    // Checked.f0 lets the factory throw the checked exception from opening the file. The reader is
    // closed quietly when the stream ends or is unsubscribed.
    return Observable.using(
        Checked.f0(() -> new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(f))))),
        br -> readLines(br),
        br -> IOUtils.closeQuietly(br));
  }

  public static <T> Observable.Transformer<T, T> onBackpressureBuffer(long maxQueueSize, Action1<T> dropped, BackpressureOverflow.Strategy strategy) {
    return o -> o.lift(new OperatorOnBackpressureBuffer<T>(maxQueueSize, dropped, strategy));
  }

  public static <T> Observable.Transformer<T,T> cacheFirstSuccessful() {
    // The flag and value belong to the transformer, so every Observable it is applied to shares
    // them. Each onNext overwrites the value, so it holds the latest item seen. Once the flag is
    // set, defer hands new subscribers that one item without subscribing to the source.
    return new Observable.Transformer<T, T>() {
      boolean cached = false;
      T cachedValue;

      private synchronized boolean isCached() {
        return cached;
      }

      private synchronized void cacheIt(T x) {
        cached = true;
        cachedValue = x;
      }

      @Override
      public Observable<T> call(Observable<T> observable) {
        return Observable.defer(() -> isCached() ? Observable.just(cachedValue) : observable.doOnNext(x -> cacheIt(x)));
      }
    };
  }

  public static <T> Single.Transformer<T,T> cacheSuccessful() {
    return new Single.Transformer<T, T>() {
      boolean cached = false;
      T cachedValue;

      private synchronized boolean isCached() {
        return cached;
      }

      private synchronized void cacheIt(T x) {
        cached = true;
        cachedValue = x;
      }

      @Override
      public Single<T> call(Single<T> observable) {
        // Only a success is cached. An error leaves the flag false, so the next subscription runs
        // the source Single again.
        return Single.defer(() -> isCached() ? Single.just(cachedValue) : observable.doOnSuccess(x -> cacheIt(x)));
      }
    };
  }

}
