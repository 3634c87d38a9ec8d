package com.telroren.logipolVision;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telroren.logipolVision.util.DateUtil;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dates RFC 3339 reçues en UTC (util.DateUtil), lues sur un boîtier dont le fuseau n'est pas UTC.
 */
public class DateUtilTest {

	@BeforeAll
	static void fuseau() {
		// Paris is UTC+1 in December, so a parse that ignored the Z would shift the instant by one
		// hour.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
	}

	@Test
	void datesUtc() {
		assertEquals(Instant.parse("2026-12-10T09:15:30Z"), DateUtil.toDateZ("2026-12-10T09:15:30Z").toInstant());
		// Microseconds are cut to milliseconds: .123456 compares equal to .123.
		assertEquals(Instant.parse("2026-12-10T09:15:30.123Z"), DateUtil.parseRFC3339Date("2026-12-10T09:15:30.123456Z").toInstant());
	}
}
