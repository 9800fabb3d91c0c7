package com.mivorio.dev768336.app859003;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {

	@Test
	public void formatsMinutesThenHoursPastAnHour() {
		assertEquals("1:05", TimeUtils.formatTime(65999));
		assertEquals("59:59", TimeUtils.formatTime(3599000));
		assertEquals("1:00:00", TimeUtils.formatTime(3600000));
		assertEquals("1:02:05", TimeUtils.formatTime(3725000));
	}
}
