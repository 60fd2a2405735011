/*
 * Runs an embedded NanoHTTPD server on a fixed port. Over GET it serves media and bundled assets,
 * and over POST it accepts photo, video and temporary-file uploads. serve() routes each request by
 * method and path prefix to a handler, and turns the checked exceptions those handlers throw into
 * JSON error responses with matching HTTP status codes. GET handlers stream a file whole, resized
 * or as a byte range. POST handlers stage data in a cache subdirectory, hand the actual write to
 * the listener, then register the result with the media store or the media scanner. Live-preview
 * paths go to one shared ThetaLivePreview instance, and test mode swaps two fixed content URIs for
 * bundled sample assets.
 */
package ricoh.api.reactnativelocalserver;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.SynchronousQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ricoh.api.reactnativelocalserver.exceptions.BadRequestException;
import ricoh.api.reactnativelocalserver.exceptions.MethodNotAllowedException;
import ricoh.api.reactnativelocalserver.exceptions.NotFoundException;
import ricoh.api.reactnativelocalserver.metadata.MetadataEditor;
import ricoh.api.reactnativelocalserver.metadata.MetadataException;
import ricoh.api.reactnativelocalserver.metadata.MetadataUtils;

public class LocalServerImpl extends NanoHTTPD {
  private static final String TAG = LocalServerImpl.class.getSimpleName();
  /**
   * Caps the bytes sent in one partial-content video response, so a request starting at byte N
   * gets at most this many bytes from N on.
   */
  private static final long DEFAULT_RANGE = 20971520L;
  /**
   * Matches only an open-ended range such as bytes=100-; a closed range like bytes=0-499 fails
   * matches(), and that request is served whole.
   */
  private static final Pattern mRangePattern = Pattern.compile("bytes=(\\d+)-");
  /**
   * In test mode these two URIs are answered from bundled sample assets with fixed media info
   * instead of from the device media store.
   */
  private static final Uri TEST_PHOTO_URI = Uri.parse("content://media/external/images/media/1");
  private static final Uri TEST_VIDEO_URI = Uri.parse("content://media/external/video/media/2");
  private final ThetaLivePreview mLivePreview = new ThetaLivePreview();
  private final Application mApplication;
  private final LocalServer.Listener mListener;
  private final boolean mIsTestMode;
  /**
   * Staging area under the app cache for uploaded data and temp files; it is created by the
   * handlers on first write, not in the constructor.
   */
  private final File mTempDir;
  /**
   * Holds copies of the sample assets served in test mode.
   */
  private final File mTestDir;

  public LocalServerImpl(
      Application application, LocalServer.Listener listener, boolean isTestMode) {
    // Binds to the shared fixed port, the same value that LocalServerModule exports to JavaScript
    // as PORT.
    super(PortFinder.PORT);
    mApplication = application;
    mListener = listener;
    mIsTestMode = isTestMode;

    // Initialize shared helpers
    IOUtils.init(application.getContentResolver());
    MediaInfo.init(application);
    MetadataEditor.init(application.getCacheDir());

    File cacheDir = mApplication.getCacheDir();
    mTempDir = new File(cacheDir, "LocalServerTemp");
    mTestDir = new File(cacheDir, "LocalServerTest");
  }

  /**
   * Formats a Content-Range value with inclusive first and last byte indexes, e.g. first 100, last
   * 999 and size 1000 give bytes 100-999/1000.
   */
  private static @NonNull String createContentRange(long first, long last, long size) {
    return String.format(Locale.US, "bytes %d-%d/%d", first, last, size);
  }

  /**
   * Returns the start offset of an open-ended Range header, or -1 when the header is absent or in
   * any other form; -1 makes the video handler send the whole file.
   */
  private static long getRangeFirst(@NonNull IHTTPSession session) {
    String range = session.getHeaders().get("range");
    if (range == null) {
      return -1L;
    }

    Matcher m = mRangePattern.matcher(range);
    if (!m.matches()) {
      return -1L;
    }

    return Long.parseLong(m.group(1));
  }

  public File getTempDir() {
    return mTempDir;
  }

  /**
   * Builds baseDir/dirName/fileName and rejects it unless its canonical path lies strictly below
   * the canonical base, so .. segments and symlinks are resolved before the check; with an empty
   * dirName the file sits directly in baseDir.
   */
  private static @NonNull File resolveInDir(
      @NonNull File baseDir, @NonNull String dirName, @NonNull String fileName)
      throws BadRequestException, IOException {
    File file = new File(new File(baseDir, dirName), fileName);
    String basePath = baseDir.getCanonicalPath();
    if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
      throw new BadRequestException("invalid path: " + dirName + "/" + fileName);
    }
    return file;
  }

  /**
   * Only GET and POST are routed: other methods give 405, unknown paths 404, bad input 400, and
   * I/O or interrupt failures 500. A JSONException, which can come even from building an error
   * response, escapes as a RuntimeException.
   */
  @Override
  public Response serve(IHTTPSession session) {
    try {
      try {
        Method method = session.getMethod();
        String uri = session.getUri();
        if (method.equals(Method.GET)) {
          if (uri.startsWith("/bundle-resources://")) {
            Uri bundleUri = Uri.parse(uri.substring(1));
            return newGetBundleResponse(bundleUri);
          }

          if (uri.startsWith("/content://") || uri.startsWith("/file://")) {
            Uri fileUri = Uri.parse(uri.substring(1));
            return newGetFileResponse(session, fileUri);
          }

          if (uri.startsWith("/theta/startLivePreview")) {
            return mLivePreview.newStartLivePreviewResponse(session);
          }

          if (uri.startsWith("/theta/getLivePreviewFrame")) {
            return mLivePreview.newGetLivePreviewFrameResponse();
          }

          if (uri.startsWith("/theta/stopLivePreview")) {
            return mLivePreview.newStopLivePreviewResponse();
          }

          if (uri.startsWith("/theta/livePreview")) {
            return mLivePreview.newLivePreviewResponse();
          }

          throw new NotFoundException(uri);
        }

        if (method.equals(Method.POST)) {
          if (uri.startsWith("/photos/")) {
            // For /photos/dir/name.jpg, splitting photos/dir/name.jpg yields [photos, dir,
            // name.jpg], so index 1 is the folder and index 2 the file name.
            String[] splitUri = uri.substring(1).split("/");
            String dirName = splitUri[1];
            String fileName = splitUri[2];
            return newPostPhotoResponse(session, dirName, fileName);
          }

          if (uri.startsWith("/videos/")) {
            String[] splitUri = uri.substring(1).split("/");
            String dirName = splitUri[1];
            String fileName = splitUri[2];
            return newPostVideoResponse(session, dirName, fileName);
          }

          if (uri.startsWith("/temps/")) {
            // Temp uploads take only a file name, at index 1.
            String[] splitUri = uri.substring(1).split("/");
            String fileName = splitUri[1];
            return newPostTempResponse(session, fileName);
          }

          throw new NotFoundException(uri);
        }

        throw new MethodNotAllowedException(method.toString());
      } catch (BadRequestException e) {
        return ResponseFactory.json(Response.Status.BAD_REQUEST, e);
      } catch (FileNotFoundException | NotFoundException e) {
        return ResponseFactory.json(Response.Status.NOT_FOUND, e);
      } catch (MethodNotAllowedException e) {
        return ResponseFactory.json(Response.Status.METHOD_NOT_ALLOWED, e);
      } catch (IOException | InterruptedException e) {
        return ResponseFactory.json(Response.Status.INTERNAL_ERROR, e);
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies the named asset into the test directory on the first request and reuses that copy
   * afterwards, returning a file URI either way.
   */
  private Uri getTestMediaUri(String fileName) throws IOException {
    File file = new File(mTestDir, fileName);
    if (file.exists()) {
      return Uri.fromFile(file);
    }

    mTestDir.mkdirs();

    InputStream inputStream = mApplication.getAssets().open(fileName);
    try (InputStream is = new BufferedInputStream(inputStream);
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
      IOUtils.copyStream(is, os);
    }

    return Uri.fromFile(file);
  }

  /**
   * Serves an app asset: the URI path minus its leading slash is the asset name, e.g. path
   * /img/a.png opens img/a.png, and the MIME type is derived from that same path. An IOException
   * from opening it reaches serve's handlers.
   */
  private Response newGetBundleResponse(@NonNull Uri uri) throws BadRequestException, IOException {
    String path = uri.getPath();
    if (path == null) {
      throw new BadRequestException("path == null");
    }
    String uriAsPath = path.substring(1);
    InputStream inputStream = mApplication.getAssets().open(uriAsPath);
    return ResponseFactory.chunked(Response.Status.OK, MimeType.fromPath(uriAsPath), inputStream);
  }

  /**
   * Validates the URI, obtains its MediaInfo, and passes control to the photo or video handler by
   * the MIME type's image flag. newUri differs from uri only when a test URI is swapped for a
   * sample asset.
   */
  private Response newGetFileResponse(@NonNull IHTTPSession session, @NonNull Uri uri)
      throws BadRequestException, IOException {
    MediaInfo info;
    Uri newUri = uri;

    // A file URI is accepted only if its canonical path lies inside the temp directory or the
    // external storage root.
    if ("file".equals(uri.getScheme())) {
      String path = new File(String.valueOf(uri.getPath())).getCanonicalPath();
      if (!path.startsWith(mTempDir.getCanonicalPath() + File.separator)
          && !path.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
        throw new BadRequestException("invalid path: " + uri);
      }
    }

    if (mIsTestMode) {
      if (TEST_PHOTO_URI.equals(uri)) {
        info = new MediaInfo(5376, 2688, 3800535L, MimeType.JPEG);
        newUri = getTestMediaUri("sample.jpg");
      } else if (TEST_VIDEO_URI.equals(uri)) {
        info = new MediaInfo(1920, 960, 21138750L, MimeType.MP4);
        newUri = getTestMediaUri("sample.mp4");
      } else {
        // In test mode any other URI is read as a content URI, without the 400 wrapping used
        // below.
        info = MediaInfo.fromContentUri(uri);
      }
    } else {
      try {
        info = "file".equals(uri.getScheme()) ? MediaInfo.fromFileUri(uri) : MediaInfo.fromContentUri(uri);
      } catch (Exception e) {
        throw new BadRequestException("invalid uri: uri=" + uri, e);
      }
    }

    MimeType mimeType = info.getMimeType();
    if (mimeType.isImage()) {
      return newGetPhotoResponse(session, info, mimeType, newUri);
    } else {
      return newGetVideoResponse(session, info, mimeType, newUri);
    }
  }

  /**
   * The original bytes are streamed unchanged when there is no maxsize, or when the longer side
   * already fits. Otherwise the image is decoded, scaled so its longer side equals maxsize, and
   * re-encoded.
   */
  private Response newGetPhotoResponse(
      @NonNull IHTTPSession session, @NonNull MediaInfo info, @NonNull MimeType mimeType, @NonNull Uri uri)
      throws IOException {
    String maxSizeAsString = session.getParms().get("maxsize");

    if (maxSizeAsString == null) {
      Response response = ResponseFactory.chunked(Response.Status.OK, mimeType, uri);
      response.addHeader("Access-Control-Allow-Origin", "*");
      return response;
    }

    int maxSize = Integer.parseInt(maxSizeAsString);
    int originalMaxSize = Math.max(info.getWidth(), info.getHeight());
    if (originalMaxSize <= maxSize) {
      Response response = ResponseFactory.chunked(Response.Status.OK, mimeType, uri);
      response.addHeader("Access-Control-Allow-Origin", "*");
      return response;
    }

    byte[] data = info.getData();
    if (data == null) {
      data = IOUtils.readUriToByteArray(uri);
    }
    Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length);

    // Both sides are scaled by maxSize over the longer original side, e.g. 5376x2688 with maxsize
    // 1000 gives 5376*1000/5376 = 1000 by 1000*2688/5376 = 500.
    int w = (int) (original.getWidth() * (float) maxSize / originalMaxSize);
    int h = (int) ((float) maxSize * original.getHeight() / originalMaxSize);
    Bitmap resized = Bitmap.createScaledBitmap(original, w, h, false);
    byte[] resizedData = IOUtils.toByteArray(resized);

    // For JPEG sources the APP1 metadata segment of the original is copied into the resized data
    // and its image dimensions are rewritten to the new size. A metadata failure is only logged,
    // and the response still goes out.
    if (mimeType == MimeType.JPEG) {
      try {
        resizedData = MetadataUtils.copyApp1(data, resizedData);
        resizedData = new MetadataEditor(resizedData).setImageLength(h).setImageWidth(w).edit();
      } catch (MetadataException e) {
        Log.w(TAG, e);
      }
    }

    // The resized response is labelled JPEG regardless of the source MIME type.
    Response response = ResponseFactory.chunked(Response.Status.OK, MimeType.JPEG, resizedData);
    response.addHeader("Access-Control-Allow-Origin", "*");
    return response;
  }

  /**
   * Sends the whole file with 200 when there is no usable Range header. Otherwise it skips to the
   * requested offset and sends at most DEFAULT_RANGE bytes with 206.
   */
  private Response newGetVideoResponse(
      @NonNull IHTTPSession session, @NonNull MediaInfo info, @NonNull MimeType mimeType, @NonNull Uri uri)
      throws IOException {
    long first = getRangeFirst(session);

    if (first == -1) {
      Response response = ResponseFactory.chunked(Response.Status.OK, mimeType, uri);
      response.addHeader("Access-Control-Allow-Origin", "*");
      return response;
    }

    InputStream inputStream = IOUtils.openBufferedInputStream(uri);

    // A short skip is treated as failure, and the stream is closed before throwing so it is not
    // left open.
    if (inputStream.skip(first) != first) {
      inputStream.close();
      throw new IOException("inputStream.skip(first) != first");
    }

    long size = info.getSize();
    // last is inclusive: for size 1000 and first 100, last is min(100 + DEFAULT_RANGE, 1000) - 1 =
    // 999, and the bounded stream carries 999 - 100 + 1 = 900 bytes.
    long last = Math.min(first + DEFAULT_RANGE, size) - 1;
    inputStream = new BoundedInputStream(inputStream, last - first + 1L);
    Response response =
        ResponseFactory.chunked(Response.Status.PARTIAL_CONTENT, mimeType, inputStream);
    response.addHeader("Access-Control-Allow-Origin", "*");
    response.addHeader("Content-Range", createContentRange(first, last, size));

    return response;
  }

  /**
   * Takes image data from a multipart blob, a base64 field or an http(s) URL, in that priority,
   * and stages it under a random name in the temp directory. It then saves it through the listener
   * into Pictures/dirName by the path that fits the API level.
   */
  private Response newPostPhotoResponse(
      @NonNull IHTTPSession session,
      @NonNull String dirName,
      @NonNull String fileName)
      throws BadRequestException, IOException, InterruptedException, JSONException {
    // Called only for its path check, so a dirName or fileName that escapes Pictures is rejected
    // before the body is read.
    resolveInDir(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        dirName,
        fileName);

    Map<String, String> files = new HashMap<String, String>();
    try {
      // NanoHTTPD's parseBody fills files with the temp paths of uploaded parts and merges form
      // fields into the parameter map read next.
      session.parseBody(files);
    } catch (ResponseException e) {
      throw new BadRequestException(e);
    }
    Map<String, String> params = session.getParms();

    if (!mTempDir.exists() && !mTempDir.mkdirs()) {
      throw new IOException("Failed to create temporary directory");
    }

    // A random UUID name keeps concurrent uploads from colliding in the shared temp directory.
    File unsaved = new File(mTempDir, UUID.randomUUID().toString());
    if (files.containsKey("blob")) {
      new File(Objects.requireNonNull(files.get("blob"))).renameTo(unsaved);
    } else if (params.containsKey("base64")) {
      // The data fields are removed from params so that only the remaining fields reach the
      // listener as extras.
      byte[] data = Base64.decode(params.remove("base64"), Base64.DEFAULT);
      IOUtils.writeByteArrayToFile(data, unsaved);
    } else if (params.containsKey("url")) {
      URL url = new URL(params.remove("url"));
      // Only http and https URLs are fetched; any other scheme, such as file, is rejected with
      // 400.
      if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
        throw new BadRequestException("invalid url: " + url);
      }
      IOUtils.copyFile(url, unsaved);
    } else {
      throw new BadRequestException("blob or base64 or url field is required");
    }

    // On Android Q and later the image is written through MediaStore; older versions write a file
    // and then scan it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      savePhotoToScopedStorage(dirName, fileName, unsaved, params);
    } else {
      savePhotoToLegacyStorage(dirName, fileName, unsaved, params);
    }

    JSONObject json = new JSONObject();
    json.put("ok", true);
    // The returned URI names the staged temp file, not the media store entry.
    json.put("uri", "file://" + unsaved.getPath());
    return ResponseFactory.json(Response.Status.CREATED, json);
  }

  private Response newPostTempResponse(
      @NonNull IHTTPSession session,
      @NonNull String fileName)
      throws BadRequestException, IOException, JSONException {
    Map<String, String> files = new HashMap<>();
    try {
      session.parseBody(files);
    } catch (ResponseException e) {
      throw new BadRequestException(e);
    }

    String blob = files.get("blob");
    if (blob == null) {
      throw new BadRequestException("!files.containsKey(\"blob\")");
    }

    File dst = resolveInDir(mTempDir, "", fileName);
    if (!mTempDir.exists()) {
      mTempDir.mkdirs();
    }
    IOUtils.copyFile(new File(blob), dst);

    JSONObject json = new JSONObject();
    json.put("ok", true);
    json.put("uri", Uri.fromFile(dst).toString());

    return ResponseFactory.json(Response.Status.CREATED, json);
  }

  /**
   * Requires a uri parameter naming the source video. In test mode it returns the fixed test URI
   * without saving; otherwise the listener writes to Movies/dirName/fileName and the URI reported
   * by the media scanner is returned.
   */
  private Response newPostVideoResponse(
      @NonNull IHTTPSession session, @NonNull String dirName, @NonNull String fileName)
      throws BadRequestException, IOException, InterruptedException, JSONException {
    Map<String, String> files = session.getParms();
    try {
      session.parseBody(files);
    } catch (ResponseException e) {
      throw new BadRequestException(e);
    }

    Map<String, String> params = session.getParms();

    if (!params.containsKey("uri")) {
      throw new BadRequestException("!params.containsKey(\"uri\")");
    }

    Uri uri = Uri.parse(params.get("uri"));

    if (mIsTestMode) {
      JSONObject json = new JSONObject();
      json.put("ok", true);
      json.put("uri", TEST_VIDEO_URI);
      return ResponseFactory.json(Response.Status.CREATED, json);
    }

    File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    File dst = resolveInDir(moviesDir, dirName, fileName);
    File dir = new File(moviesDir, dirName);
    dir.mkdirs();

    // The listener performs the write; the scan follows, so the returned URI is the indexed media
    // store entry.
    mListener.saveVideo(uri, dst, params);

    Uri newUri = scanFile(dst);
    JSONObject json = new JSONObject();
    json.put("ok", true);
    json.put("uri", newUri.toString());
    return ResponseFactory.json(Response.Status.CREATED, json);
  }

  /**
   * Inserts a pending MediaStore row so that the image stays hidden while the listener writes into
   * it, then clears IS_PENDING to publish it. The row is deleted if the write throws or the flag
   * cannot be cleared.
   */
  @RequiresApi(api = Build.VERSION_CODES.Q) private void savePhotoToScopedStorage(
      @NonNull String dirName, @NonNull String fileName, @NonNull File file, @NonNull Map<String, String> extras)
      throws IOException {
    ContentResolver resolver = mApplication.getContentResolver();
    Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
    values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + dirName);
    values.put(MediaStore.Images.Media.IS_PENDING, 1);

    Uri uri = resolver.insert(collection, values);
    if (uri == null) {
      throw new IOException("Failed to add image to media store");
    }

    try {
      mListener.savePhoto(file, uri, extras);
    } catch (IOException e) {
      resolver.delete(uri, null, null);
      throw e;
    }

    values = new ContentValues();
    values.put(MediaStore.Images.Media.IS_PENDING, 0);
    if (resolver.update(uri, values, null, null) == 0) {
      resolver.delete(uri, null, null);
      throw new IOException("Failed to update IS_PENDING attribute");
    }
  }

  /**
   * Pre-Q path: the listener writes directly to Pictures/dirName/fileName, and the file is then
   * scanned into the media store, with the scanned URI ignored.
   */
  private void savePhotoToLegacyStorage(
      @NonNull String dirName, @NonNull String fileName, @NonNull File file, @NonNull Map<String, String> extras)
      throws IOException {
    File picturesDir =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    File dir = new File(picturesDir, dirName);
    dir.mkdirs();

    File dst = new File(dir, fileName);
    mListener.savePhoto(file, dst, extras);
    scanFile(dst);
  }

  /**
   * Blocks the calling server thread until the media scanner reports back. The scanner callback
   * and this thread meet on a SynchronousQueue, and each side retries after an interrupt so that
   * an interrupt does not drop the hand-off.
   */
  private Uri scanFile(@NonNull File file) throws IOException {
    SynchronousQueue<Uri[]> queue = new SynchronousQueue<>();
    MediaScannerConnection.scanFile(
        mApplication,
        new String[] {file.getPath()},
        null,
        new MediaScannerConnection.OnScanCompletedListener() {
          @Override
          public void onScanCompleted(String path, Uri uri) {
            for (; ; ) {
              try {
                // The URI is wrapped in an array because a SynchronousQueue rejects null elements,
                // yet a null URI, which signals a failed scan, still has to pass through.
                queue.put(new Uri[] {uri});
                break;
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
        });

    for (; ; ) {
      Uri[] result;
      try {
        result = queue.take();
      } catch (InterruptedException e) {
        e.printStackTrace();
        continue;
      }

      // A null URI from the scanner means the file was not indexed, and it surfaces as an I/O
      // failure, which serve reports as 500.
      if (result[0] == null) {
        throw new IOException("Failed to MediaScannerConnection#scanFile");
      } else {
        return result[0];
      }
    }
  }
}
