/*
 * Writes its parts as one multipart/form-data body. Each part is a boundary line and the headers
 * from partHeader, then the part's bytes and a CRLF, and the body ends with the closing boundary.
 * getContentLength sums the same pieces, so the two methods must stay in step.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body of its parts in the order they were added. Its length is known in
 * advance, and writing it reports progress in percent to the listener.
 */
public class MultipartEntity extends AbstractHttpEntity {

	private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

	/**
	 * A random boundary for each entity, so it is unlikely to occur inside any part's content.
	 */
	private final String mBoundary = "----UZFormBoundary" + UUID.randomUUID().toString().replace("-", "");

	private final List<Body> mBodies = new ArrayList<Body>();

	private ProgressListener mListener;

	public MultipartEntity() {
		setContentType("multipart/form-data; boundary=" + mBoundary);
	}

	public void setProgressListener(ProgressListener listener) {
		mListener = listener;
	}

	public void addBody(Body body) {
		mBodies.add(body);
	}

	private byte[] partHeader(Body body) {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(mBoundary).append("\r\n");
		// For a text part "a" with value "hi", the part is "--B\r\n", the disposition line,
		// "Content-Type: text/plain; charset=UTF-8\r\n\r\n", then "hi" and "\r\n", where B is the
		// boundary.
		sb.append("Content-Disposition: form-data; name=\"").append(body.mName).append('"');
		String fileName = body.getFileName();
		if (fileName != null) {
			sb.append("; filename=\"").append(fileName).append("\"\r\n");
			sb.append("Content-Type: application/octet-stream");
		} else {
			sb.append("\r\nContent-Type: text/plain; charset=UTF-8");
		}
		sb.append("\r\n\r\n");
		// Lengths are taken from these same UTF-8 bytes, so non-ASCII names are counted correctly.
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] closing() {
		return ("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public long getContentLength() {
		long length = closing().length;
		for (Body body : mBodies) {
			length += partHeader(body).length + body.getLength() + CRLF.length;
		}
		return length;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// The length is summed again here, and each part's length is read again as the part is
		// written.
		long total = getContentLength();
		long written = 0;
		byte[] buffer = new byte[8192];
		for (Body body : mBodies) {
			byte[] head = partHeader(body);
			out.write(head);
			written += head.length;
			InputStream in = body.createInputStream();
			try {
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
					// Reports after each chunk of content. Header bytes are counted, but they
					// trigger no report of their own.
					report(written, total);
				}
			} finally {
				in.close();
			}
			out.write(CRLF);
			written += CRLF.length;
		}
		out.write(closing());
		out.flush();
		// Once the closing boundary is written, the last report is always 100.
		report(total, total);
	}

	private void report(long written, long total) {
		if (mListener != null) {
			// total is never 0, because it always includes the closing boundary.
			mListener.onProgressChanged(written * 100f / total);
		}
	}

	/** The whole body, built in memory. */
	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		// The whole body is held in memory, and a set listener gets the same progress calls as for
		// a real send.
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** Each write reopens the parts' sources, so the body can be sent again. */
	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
