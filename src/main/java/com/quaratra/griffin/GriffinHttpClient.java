/*
 * Sends and receives HTTP through one shared, lazily created Apache HttpClient whose thread-safe
 * connection pool allows 20 connections in all and 3 per route, with 60-second connect and read
 * timeouts. ServerApi posts a form-encoded body with an RPC header and returns the response.
 * FileLoader downloads a URL into memory, can check it against the server's etag through
 * EtagUtils, and writes it to disk via a temp file. Both ask for gzip and pass the response
 * through processGZIP, which swaps in a decompressing entity when the server used gzip; download
 * outcomes come back in a GetFileResult rather than as exceptions.
 */
package com.quaratra.griffin;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class GriffinHttpClient {

	private static GriffinHttpClient instance;

	// constants

	private final static int MAX_CONNECTIONS = 20;

	private final static int MAX_CONNECTIONS_PER_ROUTE = 3;

	private final static int SOCKET_TIMEOUT = 60000;

	private final static int CONNECTION_TIMEOUT = 60000;

	/**
	 * Synchronized so that concurrent first calls cannot build two clients with two separate
	 * connection pools.
	 */
	public static synchronized GriffinHttpClient getInstance() {
		if (instance == null) { instance = new GriffinHttpClient(); }
		return instance;
	}

	private DefaultHttpClient httpClient;

	private GriffinHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
		params.setParameter("http.conn-manager.max-total", MAX_CONNECTIONS);

		params.setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
		params.setParameter("http.socket.timeout", SOCKET_TIMEOUT);

		// setting the right socket factory
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, params);

		// Turns off the Expect: 100-continue handshake, so POST bodies are sent at once instead of
		// waiting for an interim reply from the server.
		HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
	}

	/**
	 * Checks every element of every Content-Encoding header, ignoring case, and wraps the entity
	 * at the first "gzip" found; the early return stops a response from being wrapped, and so
	 * decompressed, twice.
	 */
	private static void processGZIP(HttpResponse response) {
		// decompress gzip
		Header[] ceheaders = response.getHeaders("Content-Encoding");
		if (ceheaders != null) {
			for (int j = 0; j < ceheaders.length; j++) {
				Header ceheader = ceheaders[j];
				HeaderElement[] codecs = ceheader.getElements();
				for (int i = 0; i < codecs.length; i++) {
					if (codecs[i].getName().equalsIgnoreCase("gzip")) {
						response.setEntity(new GzipDecompressingEntity(response.getEntity()));
						return;
					}
				}
			}
		}
	}

	/**
	 * Use to send a completed request.
	 *
	 */
	public static class ServerApi {
		/**
		 * Sends a pre-built request body to a url via HTTP POST.
		 *
		 * @param url Where to send to.
		 * @param request The request body.
		 * @param requestTypes Value of the RPC header
		 * @throws ApiException
		 * @return the server response
		 */
		public static HttpResponse sendPrebuiltRequest(
				String url, String request, String requestTypes) throws ApiException {

			HttpPost post = new HttpPost(url);
			try {
				post.setEntity(new StringEntity(request));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded");
				post.setHeader("Accept-Encoding", "gzip");
				post.setHeader("User-Agent", PlatformUtils.getUserAgent());

				post.setHeader("RPC", requestTypes);

				// A status other than 200 is only logged at error level and the response is still
				// returned, so callers must check the status themselves; only I/O failures become
				// an ApiException with code -1.
				HttpResponse response = getInstance().httpClient.execute(post);

				StatusLine statusLine = response.getStatusLine();
				int status = statusLine.getStatusCode();

				String logMessage = "HTTP POST response " + status + " (\"" +
					statusLine.getReasonPhrase() + "\") for " + url + "\n" +
					"Request: " + request;

				if (status != HttpStatus.SC_OK) {
					Log.e("ServerApi", logMessage);
				}
				else {
					Log.v("ServerApi", logMessage);
				}

				processGZIP(response);

				return response;

			} catch (IOException e) {
				throw new ApiException(-1, "server error", e);
			}
		}
	}

	/**
	 * Decompresses lazily: each getContent call wraps a fresh stream from the wrapped entity, and
	 * the length is -1 because the inflated size is unknown until it has been read.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent()
			throws IOException, IllegalStateException {

				// the wrapped entity's getContent() decides about repeatability
				InputStream wrappedin = wrappedEntity.getContent();
				return new GZIPInputStream(wrappedin);
			}

			@Override
				public long getContentLength() {
					// length of ungzipped content is not known
					return -1;
				}

	}

	public static class FileLoader {
		private static final String LOG_TAG = "FileLoader";
		private static final String TEMP_FILE_PREFIX = "griffin_";

		/**
		 * success is true only once the file has been renamed into place; statusCode holds the
		 * HTTP status for non-200 replies, with an empty errorMessage, and -1 for local failures
		 * such as an empty body, an etag mismatch, a failed rename or an exception.
		 */
		public static GetFileResult getFile(String urlString, String filePath) {
			GetFileResult result = new GetFileResult();

			String errorPrefix = "FileLoader.getFile(\"" + urlString + "\"):";

			HttpResponse response = null;
			InputStream is = null;
			FileOutputStream fos = null;
			File tempFile = null;

			try {
				URI uri = new URI(urlString);
				HttpGet request = new HttpGet(uri);

				request.setHeader("Accept-Encoding", "gzip");
				response = getInstance().httpClient.execute(request);

				// Log and handle errors.
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				result.statusCode = statusCode;
				result.errorMessage = "";

				String statusMsg = "HTTP GET response " + statusCode +
					" (\"" + statusLine.getReasonPhrase() + "\") for " +
					urlString;
				if (statusCode >= 400) {
					Log.e(LOG_TAG, statusMsg);
				} else {
					Log.v(LOG_TAG, statusMsg);
				}

				// Only 200 counts as success; for example, a 304 or 206 is logged at verbose level
				// but still returns a failed result that carries that status.
				if (statusCode != HttpStatus.SC_OK) {
					result.success = false;
					return result;
				}

				processGZIP(response);

				// After gzip wrapping the length reads -1, so this empty-file check only catches
				// uncompressed replies that declare a zero length; a reply of unknown length also
				// reads -1 and passes.
				long fileLength = response.getEntity().getContentLength();

				if (fileLength == 0) {
					result.success = false;
					result.statusCode = -1;
					result.errorMessage = "Downloaded empty file: " + filePath;
					Log.e(LOG_TAG, "Downloaded empty file: " + filePath);
					return result;
				}

				is = response.getEntity().getContent();

				// The whole body is buffered in memory first, because the etag check needs every
				// byte before anything is written to disk.
				ByteArrayOutputStream memBuffer = new ByteArrayOutputStream();
				byte[] chunkBuffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = is.read(chunkBuffer, 0, chunkBuffer.length)) != -1) {
					memBuffer.write(chunkBuffer, 0, bytesRead);
				}

				byte[] downloadedBytes = memBuffer.toByteArray();
				memBuffer.close();

				// The check runs only when the preference is on and the URL counts as internal,
				// and it hashes the decompressed bytes.
				boolean validate_etags =
					PlatformUtils.getBooleanPreference("validate_etags") &&
					PlatformUtils.isInternalUrl(urlString);

				if (validate_etags) {
					String etag = response.getFirstHeader("etag").getValue();

					String md5String = EtagUtils.etagForData(downloadedBytes,
									etag);

					// Case is ignored because the computed digest uses lowercase hex.
					if (!etag.equalsIgnoreCase(md5String)) {
						result.success = false;
						result.errorMessage =
							"Downloaded file does not match source: " + filePath;
						result.statusCode = -1; // indicate corrupt download
						Log.w(LOG_TAG, result.errorMessage);
						return result;
					}
				}

				// Write to a temp file next to the destination, then rename
				// it into place
				File destFile = new File(filePath);
				File destFolder = destFile.getParentFile();
				// Creating the temp file in the destination's own folder keeps the rename inside
				// one directory, and a partly written file never sits at filePath.
				tempFile = File.createTempFile(TEMP_FILE_PREFIX, null,
						destFolder);

				fos = new FileOutputStream(tempFile);
				fos.write(downloadedBytes);
				fos.flush();
				fos.close();

				// renameTo reports failure by returning false rather than by throwing, so the temp
				// file has to be removed here by hand.
				result.success = tempFile.renameTo(destFile);
				if (!result.success) {
					result.statusCode = -1;
					result.errorMessage = "Failed to move file " + filePath;
					if (!tempFile.delete()) {
						Log.e(LOG_TAG, "failed to cleanup temp file while " +
								"handling rename failure: " +
								tempFile.getPath());
					}
				}
			} catch (Exception e) {
				// Any exception, such as a malformed URI or a failed write, ends up here, and the
				// temp file is removed if it was already created.
				result.statusCode = -1;
				result.errorMessage = "Exception: " + e.getLocalizedMessage();
				result.success = false;
				if (tempFile != null) {
					tempFile.delete();
				}
			} finally {
				try {
					// Release the connection.
					if (response != null) { response.getEntity().consumeContent(); }
					if (is != null) { is.close(); }
					if (fos != null) { fos.close(); }
					} catch (IOException e) {
						PlatformUtils.logException(e, errorPrefix);
					}
			}

			return result;
		}

	}

	public static class EtagUtils {
		/**
		 * Writes each byte as two lowercase hex digits: OR-ing with 0x100 forces three digits and
		 * the first is dropped, so 0x0A becomes "10a" and then "0a".
		 */
		private static String convertToHex(byte[] data) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				sb.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		}

		public static byte[] MD5Digest(byte[] data, int pos, int len)
			throws NoSuchAlgorithmException, UnsupportedEncodingException
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data,pos,len);
			byte[] md5hash = md.digest();
			return md5hash;
		}

		public static byte[] MD5Digest(byte[] data)
			throws NoSuchAlgorithmException, UnsupportedEncodingException
		{
			return MD5Digest(data, 0, data.length);
		}

		public static String MD5(byte[] bytes)
			throws NoSuchAlgorithmException, UnsupportedEncodingException
		{
			byte[] md5hash = MD5Digest(bytes);
			return convertToHex(md5hash);
		}

// chunk size of 8 mebibytes
private final static int CHUNK_SIZE = 1024*1024*8;

		/**
		 * The expected etag picks the form. If the character after a quote and 32 hex digits is
		 * '-', the data is hashed in 8 MiB parts and the result is the MD5 of the joined part
		 * digests plus the part count. Otherwise it is the quoted MD5 of all the data. For
		 * example, 20 MiB gives ceil(20/8)=3 parts of 8, 8 and 4 MiB and yields "\"<hex>-3\"".
		 */
		public static String etagForData(byte[] data,
				String expectedEtag
				) throws NoSuchAlgorithmException, IOException {
			String md5String;
			if (expectedEtag.charAt(33) == '-') {
				// Large file!

				int numParts = (int) Math.ceil(((double) data.length) /
						((double) CHUNK_SIZE));

				ByteArrayOutputStream sumsStream = new ByteArrayOutputStream();
				for (int i = 0; i < numParts; i++) {
					int len = CHUNK_SIZE;
					if (i == numParts - 1) {
						// If this is the last chunk, length will be whatever is
						// left
						len = data.length - i * CHUNK_SIZE;
					}

					byte[] sum = MD5Digest(data, i * CHUNK_SIZE, len);
					sumsStream.write(sum);
				}
				byte[] partSums = sumsStream.toByteArray();
				String hexSums = MD5(partSums);
				md5String = '"' + hexSums + "-" + numParts + '"';
			} else {
				String hexSum = MD5(data);
				md5String = '"' + hexSum + '"';
			}
			return md5String;
		}
	}

	public static class GetFileResult {
		public int statusCode;
		public String errorMessage;
		public boolean success;
	}

}
