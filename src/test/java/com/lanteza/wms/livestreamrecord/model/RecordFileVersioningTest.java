/*
 * Tests how two file-version delegates pick a recording file name that no file in the folder
 * already has. The simple delegate numbers the base name, and the template delegate fills a name
 * template and adds a suffix when that name is taken.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.*;

import java.io.File;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordFileVersioningTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aNewVersionOrSegmentNeverTakesTheNameOfAnExistingFile() throws Exception
	{
		String base = new File(folder.getRoot(), "myStream.flv").getPath();

		LiveStreamRecordSimpleFileVersionDelegate simple = new LiveStreamRecordSimpleFileVersionDelegate();
		// With no numbered file present, the first name is suffix 0.
		assertEquals(new File(folder.getRoot(), "myStream_0.flv").getPath(), simple.getFilename(base));
		folder.newFile("myStream_0.flv");
		folder.newFile("myStream_1.flv");
		// With _0 and _1 on disk, the next free number is 2.
		assertEquals(new File(folder.getRoot(), "myStream_2.flv").getPath(), simple.getFilename(base));

		LiveStreamRecordFileVersionDelegate template = new LiveStreamRecordFileVersionDelegate();
		template.setFileTemplate("${SourceStreamName}-${BaseFileName}_${RecordingStartTime}_${SegmentNumber}");
		DateTime start = new DateTime(2024, 3, 1, 12, 30, 5, 250);
		String first = template.getFilename(base, "cam", start, 3);
		// The ${...} fields are filled in, and the start time is written as
		// year-month-day-hour.minute.second.millis.
		assertEquals(new File(folder.getRoot(), "cam-myStream_2024-03-01-12.30.05.250_3.flv").getPath(), first);
		new File(first).createNewFile();
		// Once the templated name exists, _1 is added before the extension.
		assertEquals(new File(folder.getRoot(), "cam-myStream_2024-03-01-12.30.05.250_3_1.flv").getPath(), template.getFilename(base, "cam", start, 3));
	}
}
