package com.lanteza.wms.httpstreamer.dvrrepeater;

import java.util.ArrayList;

/**
 * The chunks a DVR repeater edge asks for, taken from the last element of the request path:
 * parts separated by '_', "t" with the chunk types ("t8-9"), "s" the first and "e" the last chunk index.
 */
public class DvrChunkFragmentId
{
	private ArrayList<Integer> types = new ArrayList<Integer>();
	private int startIndex = -1;
	private int endIndex = -1;

	public static DvrChunkFragmentId parseURL(String url)
	{
		DvrChunkFragmentId fragId = new DvrChunkFragmentId();
		if (url == null)
			return fragId;
		int queryPos = url.indexOf('?');
		if (queryPos >= 0)
			url = url.substring(0, queryPos);
		int slash = url.lastIndexOf('/');
		String name = url.substring(slash + 1);
		int dot = name.indexOf('.');
		if (dot >= 0)
			name = name.substring(0, dot);

		for (String part : name.split("_"))
		{
			if (part.length() < 2)
				continue;
			try
			{
				switch (part.charAt(0))
				{
					case 't':
						for (String type : part.substring(1).split("-"))
							fragId.types.add(Integer.valueOf(type));
						break;
					case 's':
						fragId.startIndex = Integer.parseInt(part.substring(1));
						break;
					case 'e':
						fragId.endIndex = Integer.parseInt(part.substring(1));
						break;
					default:
						break;
				}
			}
			catch (NumberFormatException e)
			{
			}
		}
		if (fragId.endIndex < fragId.startIndex)
			fragId.endIndex = fragId.startIndex;
		return fragId;
	}

	public ArrayList<Integer> getTypes()
	{
		return types;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}
}
