/*
 * Converts a Ruby Time into and out of the two packed little-endian words that Marshal stores,
 * always working in UTC, and parses the date text found in gem metadata.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Ruby's Time, marshaled as u :Time with two little-endian 32-bit words of its UTC fields:
 * 1&lt;&lt;31 | utc&lt;&lt;30 | (year-1900)&lt;&lt;14 | (month-1)&lt;&lt;10 | day&lt;&lt;5 | hour, then
 * minute&lt;&lt;26 | second&lt;&lt;20 | microseconds.
 */
public class RubyTime extends UserDefMarshaled<Instant> {

  public RubyTime() {
    // Dumping keeps only microseconds, so the nanoseconds of now() are cut off.
    this(Instant.now());
  }

  RubyTime(final Instant instant) {
    super("Time", instant);
  }

  /**
   * From the date of a gem's metadata, e.g. "2024-01-01 00:00:00.000000000 Z"; null for null.
   */
  public static RubyTime from(final String date) {
    if (date == null) {
      return null;
    }
    // "2024-01-01 00:00:00.000000000 Z" becomes "2024-01-01T00:00:00.000000000Z", which
    // OffsetDateTime parses; text in any other shape throws DateTimeParseException.
    return new RubyTime(OffsetDateTime.parse(date.trim().replaceFirst(" ", "T").replace(" ", "")).toInstant());
  }

  @Override
  public byte[] marshalDump() {
    ZonedDateTime time = getData().atZone(ZoneOffset.UTC);
    // For 2024-01-01 00:00 UTC: 124<<14 is 0x1F0000, the day 1<<5 is 0x20, and the top two bits
    // give 0xC01F0020. The second word is 0, so the bytes are 20 00 1F C0 00 00 00 00.
    int first = 1 << 31 | 1 << 30 | (time.getYear() - 1900) << 14 | (time.getMonthValue() - 1) << 10
        | time.getDayOfMonth() << 5 | time.getHour();
    // 1,500,999 nanoseconds are stored as 1500 microseconds.
    int second = time.getMinute() << 26 | time.getSecond() << 20 | time.getNano() / 1000;
    return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(first).putInt(second).array();
  }

  @Override
  public void marshalLoad(final byte[] bytes) {
    // Fewer than eight bytes throw BufferUnderflowException.
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    int first = buffer.getInt();
    int second = buffer.getInt();
    // The utc bit and the top bit are masked off, and the fields are always read as UTC.
    setData(ZonedDateTime.of(1900 + (first >> 14 & 0xffff), (first >> 10 & 0xf) + 1, first >> 5 & 0x1f,
        first & 0x1f, second >> 26 & 0x3f, second >> 20 & 0x3f, (second & 0xfffff) * 1000, ZoneOffset.UTC)
        .toInstant());
  }

  @Override
  public String toString() {
    return getData().toString();
  }
}
