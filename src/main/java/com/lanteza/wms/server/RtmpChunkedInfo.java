package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;

/**
 * Where a session is in an HTTP chunked request body (RFC 7230 4.1) across reads.
 * processBytes returns 0 when the last chunk ends the buffer, 3 when bytes follow it,
 * 1 when the buffer ends inside the body and 2 when a chunk-size line is cut (nothing is kept then).
 */
public class RtmpChunkedInfo
{
	private long chunkRemaining = 0;

	public int processBytes(ByteBuffer in, int offset)
	{
		int limit = in.limit();
		int pos = offset;
		long remaining = chunkRemaining;
		while (true)
		{
			if (remaining > 0)
			{
				long skip = Math.min(remaining, limit - pos);
				pos += skip;
				remaining -= skip;
				if (pos >= limit)
				{
					chunkRemaining = remaining;
					return 1;
				}
				continue;
			}

			int lineEnd = findCRLF(in, pos, limit);
			if (lineEnd < 0)
				return 2;

			StringBuilder sizeStr = new StringBuilder();
			for (int i = pos; i < lineEnd; i++)
			{
				char c = (char)(in.get(i) & 0xff);
				if (c == ';')
					break;
				sizeStr.append(c);
			}
			long size = Long.parseLong(sizeStr.toString().trim(), 16);
			pos = lineEnd + 2;
			if (size == 0)
			{
				// the trailer section ends with an empty line
				while (true)
				{
					int trailerEnd = findCRLF(in, pos, limit);
					if (trailerEnd < 0)
						return 2;
					boolean emptyLine = (trailerEnd == pos);
					pos = trailerEnd + 2;
					if (emptyLine)
						break;
				}
				chunkRemaining = 0;
				return pos >= limit ? 0 : 3;
			}
			remaining = size + 2;
		}
	}

	private static int findCRLF(ByteBuffer in, int from, int limit)
	{
		for (int i = from; i + 1 < limit; i++)
		{
			if (in.get(i) == 13 && in.get(i + 1) == 10)
				return i;
		}
		return -1;
	}
}
