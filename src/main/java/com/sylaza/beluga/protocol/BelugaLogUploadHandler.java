/*
 * Uploads each pending session log file that the session log reports, one POST per file. Each file
 * is gzipped next to the original and sent as the "log" part, together with the device id, an
 * "events" type, the start time and, when known, the user id. Both the original and the gzipped
 * copy are deleted only after that file's request returns without throwing. If any upload throws,
 * the loop stops, and that file and all later ones stay on disk.
 */
package com.sylaza.beluga.protocol;

import com.sylaza.beluga.app.BelugaConfig;
import com.sylaza.beluga.common.BelugaHttpRequestProcessor;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.push.PushManager;
import com.google.common.io.Files;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class BelugaLogUploadHandler {
  private static final String TAG = "BelugaLogUploadHandler";
  private final BelugaSessionLog belugaSessionLog;
  private final BelugaConfig config;
  private final PushManager pushManager;
  private final BelugaHttpRequestProcessor httpRequestProcessor;

  @Inject
  public BelugaLogUploadHandler(BelugaConfig config,
      BelugaHttpRequestProcessor httpRequestProcessor,
      BelugaSessionLog belugaSessionLog,
      PushManager pushManager) {
    this.config = config;
    this.httpRequestProcessor = httpRequestProcessor;
    this.belugaSessionLog = belugaSessionLog;
    this.pushManager = pushManager;
  }
  
  /* package */ void handle() throws Exception {
    List<BelugaSessionLog.FileToUpload> filesToUpload = belugaSessionLog.getFilesToUpload();
    for (BelugaSessionLog.FileToUpload f: filesToUpload) {
      // A new POST is built for every file because each one carries its own entity.
      HttpPost httpPost = new HttpPost(config.getUploadLogUri().build().toString());

      MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      File file = f.getFile();
      File fileGzip = gzipFile(file);
      
      entity.addPart("log", new FileBody(fileGzip));
      // The "uid" part is sent only when the log file has a user id.
      if (f.getUserId() != null) {
        entity.addPart("uid", new StringBody(f.getUserId()));
      }
      
      entity.addPart("type", new StringBody("events"));
      entity.addPart("device", new StringBody(pushManager.getUniqueIdForDevice()));
      // The start date is sent in microseconds: for example, 1500 ms becomes "1500000".
      entity.addPart("start", new StringBody(Long.toString(f.getStartDate().getTime() * 1000)));
     
      httpPost.setEntity(entity);
      
      CustomResponseHandler responseHandler = new CustomResponseHandler();
      
      // CustomResponseHandler throws for status 300 or higher, which skips the deletes below so
      // the file can be sent again on a later run.
      httpRequestProcessor.execute("uploadLogFile", httpPost, responseHandler);
      
      // Delete both the gzipped file and the non-gzipped file.
      file.delete();
      fileGzip.delete();
    }
  }

  private File gzipFile(File file) throws IOException {
    // The copy goes in the same directory, so "events.log" becomes "events.log.gz";
    // FileOutputStream overwrites any earlier copy left by a failed upload.
    File fileGzip = new File(file.getParent(), file.getName() + ".gz");
    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(fileGzip));
    try {
      Files.copy(file, gzipOutputStream);
    } finally {
      // The stream is flushed and closed even if the copy fails; close writes the gzip trailer,
      // and without it the file would be truncated.
      gzipOutputStream.flush();
      gzipOutputStream.close();
    }
    return fileGzip;
  }
}
