/*
 * Reports to Sentry and writes debug logs. Breadcrumbs record context that Sentry attaches to
 * events captured later in the same context. Events send messages or exceptions at error level,
 * and camera status is turned into breadcrumb data. Two factories return an Observer and an
 * Action1 that log an unhandled stream error under a tag and send it as an event.
 */
package com.vg.util;

import io.live4.camera.FpsRes;
import io.live4.camera.ICameraStatus;
import io.sentry.Sentry;
import io.sentry.event.BreadcrumbBuilder;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.functions.Action1;

public class SentryUtil {

  private static final Logger log = LoggerFactory.getLogger(SentryUtil.class);

  public static void sentryBread(String msg) {
    log.debug("sentryBread {}", msg);
    Sentry.getContext().recordBreadcrumb(
        new BreadcrumbBuilder().setMessage(msg).build());
  }

  public static void sentryBread(String msg, Map<String, String> data) {
    log.debug("sentryBread {} {}", msg, data);
    Sentry.getContext().recordBreadcrumb(
        new BreadcrumbBuilder().setMessage(msg).setData(data).build());
  }

  public static void sentryEvent(String msg, Throwable cause) {
    // SLF4J treats the trailing throwable as the exception to log, so its stack trace reaches the
    // debug log.
    log.debug("sentryEvent {}", msg, cause);
    // A null message falls back to the class name: msg "upload" with a message-less IOException
    // becomes "upload: java.io.IOException".
    final String causeName = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
    Sentry.capture(
        new EventBuilder().withMessage(msg + ": " + causeName).withLevel(Event.Level.ERROR)
            .withSentryInterface(new ExceptionInterface(cause)));
  }

  public static void sentryEvent(String msg) {
    log.debug("sentryEvent {} {}", msg);
    Sentry.capture(msg);
  }

  public static void sentryCameraStatus(ICameraStatus status) {
    // getCameraStatus runs twice, so status is read once for the breadcrumb and again for the log
    // line.
    sentryBread("camera status", getCameraStatus(status));
    log.debug("camera status before stream: " + getCameraStatus(status));
  }

  private static Map<String, String> getCameraStatus(ICameraStatus status) {
    // Each value is concatenated onto an empty string, so a null field shows as the text null.
    return Utils.map(
        "resolution", "" + FpsRes.fpsResFromStatus(status),
        "mode", "" + status.getMode(),
        "submode", "" + status.getSubMode(),
        "secods remaining", "" + status.getSecondsRemaining());
  }

  public static <T> Observer<T> logErrorObserver(String tag, Logger log) {
    // Items and completion are ignored; only onError reports anything.
    return new Observer<T>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        // The tag fills the placeholder, the error's text is appended to the pattern, and the
        // trailing e is logged with its stack trace before the Sentry event is sent.
        log.error("unhandled error {} " + e, tag, e);
        sentryEvent("unhandled error " + tag + " " + e, e);
      }

      @Override
      public void onNext(T o) {

      }

    };
  }

  public static Action1<Throwable> logSentryError(String tag, Logger log) {
    // Same logging and reporting as the Observer's onError, in a form that can be passed straight
    // to subscribe as an error handler.
    return t -> {
      log.error("unhandled error {} " + t, tag, t);
      sentryEvent("unhandled error " + tag + " " + t, t);
    };
  }
}
