/*
 * A list of tags, each with a name, a count and whether it was voted for.
 */
package com.valdalia.iwi.data;

import java.util.ArrayList;
import java.util.List;

public class Tags
{
	public List<Tag> response;

	public Tags()
	{
		response = new ArrayList();
	}

	public static class Tag
	{
		public int tag_count;
		public String tag_name;
		public boolean voted;
	}

}
