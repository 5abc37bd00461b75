/*
 * Appends formatted log lines to a file from a background daemon thread. The level methods only
 * build a line (timestamp, process id, thread id, level, message and an optional stack trace) and
 * enqueue it. The writer thread drains the queue about once a second, opening the file in append
 * mode only when lines are waiting and closing it after each batch. If a write fails, the queue is
 * swapped for one that discards every offer, so later messages are dropped.
 */
package com.vg.slf4j.android;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.IOUtils;

public class
FileLog
{
    private File                         file;
    /**
     * Volatile so that logging threads see the swap to DroppingQueue made by the writer thread.
     */
    private volatile ConcurrentLinkedQueue<String> queue      = new ConcurrentLinkedQueue<String>();
    /**
     * Keeps one formatter per thread, because SimpleDateFormat is not safe for concurrent use.
     */
    private ThreadLocal<SimpleDateFormat>dateFormatters = new ThreadLocal<SimpleDateFormat>();

    public
    FileLog(final File f)
    {
        file = f;
        startWriterThread();
    }

    private
    void
    startWriterThread()
    {
        final Thread        writer = new Thread(() -> {
            for( ;  ; )
            {
                BufferedWriter      bw = null;
                String              line;
                try
                {
                    while((line = queue.poll()) != null)
                    {
                        // The file is opened lazily, so a second with nothing queued opens no
                        // file.
                        if(bw == null)
                            bw = new BufferedWriter(new FileWriter(file, /*append*/true), 4096);
                        bw.write(line);
                        bw.newLine();
                    }
                }
                catch (IOException e)
                {
                    Log.e(getClass().getPackage().getName(), "failed to write log to " + file, e);
                    // From here on every offer returns false, and the writer thread stops.
                    queue = new DroppingQueue();    // on error, drop any subsequent messages
                    return;
                }
                finally
                {
                    IOUtils.closeQuietly(bw);
                }
                try
                        {
                            Thread.sleep(1000);
                        }
                catch (InterruptedException ie)
                {
                    // Restores the interrupt flag and ends the thread, so an interrupt stops all
                    // further writes.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        });
        writer.setName("FileLog");
        // As a daemon thread, the writer does not keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
    }

    private
    SimpleDateFormat
    dateFormat()
    {
        SimpleDateFormat dateFormatter = dateFormatters.get();
        if(dateFormatter == null)
        {
            dateFormatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
            dateFormatters.set(dateFormatter);
        }
        return dateFormatter;
    }

    private
    String
    format(final char level, final String tag, final String msg)
    {
        return dateFormat().format(new Date())
                + " " + android.os.Process.myPid()
                + "-"
                + Thread.currentThread().getId()
                + " " + level
                + ": " + msg
                ;
    }

    public void v(final String tag, final String msg)
    {
        queue.offer(format('V', tag, msg));
    }

    public void v(final String tag, final String msg, final Throwable tr)
    {
        // The stack trace follows the message after a newline, so one entry can span several lines
        // in the file.
        queue.offer(format('V', tag, msg) + "\n" + Log.getStackTraceString(tr));
    }

    public void d(final String tag, final String msg)
    {
        queue.offer(format('D', tag, msg));
    }

    public void d(final String tag, final String msg, final Throwable tr)
    {
        queue.offer(format('D', tag, msg) + "\n" + Log.getStackTraceString(tr));
    }

    public void i(final String tag, final String msg)
    {
        queue.offer(format('I', tag, msg));
    }

    public void i(final String tag, final String msg, final Throwable tr)
    {
        queue.offer(format('I', tag, msg) + "\n" + Log.getStackTraceString(tr));
    }

    public void w(final String tag, final String msg)
    {
        queue.offer(format('W', tag, msg));
    }

    public void w(final String tag, final String msg, final Throwable tr)
    {
        queue.offer(format('W', tag, msg) + "\n" + Log.getStackTraceString(tr));
    }

    public void e(final String tag, final String msg)
    {
        queue.offer(format('E', tag, msg));
    }

    public void e(final String tag, final String msg, final Throwable tr)
    {
        queue.offer(format('E', tag, msg) + "\n" + Log.getStackTraceString(tr));
    }

    private static final
    class
    DroppingQueue extends ConcurrentLinkedQueue<String>
    {
        @Override
        public
        boolean
        offer(final String msg)
        {
            // Drops the message and reports it as not added.
            return false;
        }
    }
}
