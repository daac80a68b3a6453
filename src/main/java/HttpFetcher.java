/*
 * Fetches a URL's body as a String over a MIDP HttpConnection. It returns null for a non-200
 * status, a connection or read failure, or a body shorter than its declared length. The stream and
 * the connection are closed afterwards on every path, and errors while closing are ignored.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher
{

	public static String fetchUrl(String urlString)
	{
		byte[] data = null;
		String result = null;
		HttpConnection conn = null;
		InputStream in = null;
		try
		{
			// true asks for timeout exceptions.
			conn = (HttpConnection) Connector.open(urlString, Connector.READ_WRITE, true);
			if (conn != null)
			{
				if (conn.getResponseCode() == HttpConnection.HTTP_OK)
				{
					in = conn.openInputStream();
					// A positive Content-Length sizes the buffer exactly, and reads go on in
					// chunks until it is full; a read of zero or less before then discards the
					// data.
					int len = (int) conn.getLength();
					if (len > 0)
					{
						data = new byte[len];
						int off = 0;
						while (len > 0)
						{
							int read = in.read(data, off, len);
							if (read <= 0)
							{
								data = null;
								break;
							}
							len -= read;
							off += read;
						}
					}
					else
					{
						// When the length is unknown (getLength gives -1), single bytes are read
						// until end of stream.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int b;
						while ((b = in.read()) != -1)
						{
							baos.write(b);
						}
						data = baos.toByteArray();
						baos.close();
					}
				}
			}
		}
		catch (ConnectionNotFoundException e)
		{
		}
		catch (IOException ex)
		{
			// A body cut short by an error is dropped, not returned in part.
			data = null;
		}
		catch (SecurityException ex)
		{
		}

		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (IOException ex)
		{
		}

		try
		{
			if (conn != null)
			{
				conn.close();
			}
		}
		catch (IOException ex)
		{
		}

		if (data != null)
		{
			// Decodes with the platform's default character encoding.
			result = new String(data);
		}

		return result;
	}
}
