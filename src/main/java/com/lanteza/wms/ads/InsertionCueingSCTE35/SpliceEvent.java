package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceEvent
{
	public class BreakDuration
	{
		boolean autoReturn = false;
		long duration = 0L;

		public BreakDuration(ByteBuffer sb)
		{
			byte b = sb.get();

			// autoReturn 1 bits
			autoReturn = ((b & 0x80) == 0x80);
			// reserved 6 bits
			// duration 33 bits
			duration = (((long) (b & 0x01)) << 32) + sb.getInt();
		}
	}

	public class ComponentSpliceTime
	{
		public int componentTag = 0;
		public SpliceTime spliceTime = null;

		public ComponentSpliceTime(ByteBuffer sb, boolean immediate)
		{
			// componentTag 8 bits
			componentTag = sb.get();
			// splice_time() in splice_insert, 32-bit time in splice_schedule
			if (immediate)
				spliceTime = new SpliceTime(sb);
			else
				spliceTime = new SpliceTime(sb.getInt());
		}
	}

	public int eventID = 0;
	public boolean cancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	public boolean spliceImmediate = false;
	public SpliceTime spliceTime;
	public Map<Integer, ComponentSpliceTime> componentSplices = new HashMap<Integer, ComponentSpliceTime>();
	public BreakDuration breakDuration = null;
	public int programID = -1;
	public int availNum = 0;
	public int availsExpected = 0;

	public SpliceEvent(ByteBuffer sb, boolean insert)
	{
		// splice_event_id 32 bits
		eventID = sb.getInt();
		// splice_event_cancel_indicator 1 bits
		// reserved 7 bits
		cancel = ((sb.get() & 0x80) == 0x80);
		if (!cancel)
		{
			// out_of_network_indicator 1 bits
			// program_splice_flag 1 bits
			// duration_flag 1 bits
			// splice_immediate_flag 1 bits
			// reserved 4 bits
			byte b = sb.get();
			outOfNetwork = ((b & 0x80) == 0x80);
			programSplice = ((b & 0x40) == 0x40);
			durationFlag = ((b & 0x20) == 0x20);
			if (insert) // not in splice_schedule
			{
				spliceImmediate = ((b & 0x10) == 0x10);
				if (programSplice && !spliceImmediate)
					// spliceTime() if program_splice & !spliceImmediate
					spliceTime = new SpliceTime(sb);
			} else if (programSplice)
			{
				// splice_time() if program_splice in splice_schedule
				spliceTime = new SpliceTime(sb.getInt());
			}
			if (!programSplice)
			{
				// component_count 8 bits
				byte componentCount = sb.get();
				for (int tag = 0; tag < componentCount; tag++)
				{
					// ComponentSpliceTime() x componentCount
					ComponentSpliceTime cst = new ComponentSpliceTime(sb, insert);
					componentSplices.put(cst.componentTag, cst);
				}
			}
			// break_duration() if duration_flag
			if (durationFlag)
				breakDuration = new BreakDuration(sb);
			// unique_program_id 16 bits
			programID = sb.getShort();
			// avail_num 8 bits
			availNum = sb.get();
			// avails_expected 8 bits
			availsExpected = sb.get();
		}
	}
}
