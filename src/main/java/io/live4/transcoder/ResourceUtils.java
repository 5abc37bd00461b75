/*
 * Copies a URL's content to a file on the IO scheduler and emits the file. An existing file is
 * reused as it is, without its content being checked.
 */
package io.live4.transcoder;

import com.github.davidmoten.rx.Checked;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ResourceUtils {

  public static Observable<File> resourceAsFile(URL resourceUrl, File targetFile) {
    return Observable.fromCallable(Checked.f0(() -> {
      if (targetFile.exists()) {
        return targetFile;
      }
      InputStream is = null;
      BufferedOutputStream os = null;
      try {
        is = resourceUrl.openStream();
        os = new BufferedOutputStream(new FileOutputStream(targetFile));
        IOUtils.copy(is, os);
        // Closing inside try sends a failed final flush to the catch block, which deletes the
        // partial file so the next call copies again.
        os.close();
        return targetFile;
      } catch (Exception e) {
        IOUtils.closeQuietly(os);
        targetFile.delete();
        throw e;
      } finally {
        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(os);
      }
    })).subscribeOn(Schedulers.io());
  }

}
