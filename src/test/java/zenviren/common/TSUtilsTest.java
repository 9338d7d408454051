/*
 * Checks the TSUtils helpers, most reached through a static import. format rewrites phone numbers
 * and dates according to a conform constant, and the date helpers convert and measure spans. Other
 * tests cover padded delimited lists, character shifting, form encoding, file writing and
 * renaming, hashes, decimal formatting, file filters, icons, binary search over mail messages,
 * ping and processExternally. Calls that ask for confirmation run asynchronously while
 * TestSupport.answer replies.
 */
package zenviren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenviren.common.TSUtils.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CompletableFuture;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The date, phone number, text and file helpers of TSUtils. */
class TSUtilsTest {

    @TempDir
    File dir;

    /**
     * Shared instance for the helpers that are not static, such as format and getFormattedDecimal.
     */
    private final TSUtils utils = new TSUtils();

    /**
     * pojoToPostString reads the public fields; the null field is left out, and the ampersand in
     * note is sent as %26.
     */
    static class Pojo {
        public String name = "Ann";
        public String note = "a&b";
        public String unset = null;
    }

    @Test
    void phoneNumbersTakeTheirInternationalForm() {
        // A leading 0 becomes the country code, and spaces, plus signs and dashes are dropped; a
        // nine-digit number with no prefix gets the code added.
        assertEquals("254712345678", utils.format("0712 345 678", INTL_CELLNUMBER_KE));
        assertEquals("254712345678", utils.format("+254 712-345-678", INTL_CELLNUMBER_KE));
        assertEquals("254712345678", utils.format("712345678", INTL_CELLNUMBER_KE));
        assertEquals("447123456789", utils.format("07123 456789", INTL_CELLNUMBER_UK));
        assertEquals("256772123456", utils.format("0772 123456", INTL_CELLNUMBER_UG));
        // Input that is not shaped like a phone number comes back unchanged.
        assertEquals("12 345", utils.format("12 345", INTL_CELLNUMBER_KE));
    }

    @Test
    void datesTakeEachConformType() {
        // Slashed dates are read day first, so 8/12/2026 is 8 December, and the compact 20261208
        // gives the same day.
        assertEquals("2026-12-08", utils.format("8/12/2026", SQL_YYYY_MM_DD));
        assertEquals("2026-12-08", utils.format("20261208", SQL_YYYY_MM_DD));
        // Single digits are padded to 01 and 05, and the time is dropped.
        assertEquals("2026-01-05", utils.format("2026-1-5 10:00:00", SQL_YYYY_MM_DD));
        assertEquals("08/12/2026", utils.format("2026-12-08", DD_MM_YYYY));
        assertEquals("12/08/2026", utils.format("2026-12-08", MM_DD_YYYY));
        assertEquals("08/Dec/2026", utils.format("2026-12-08", DD_MMM_YYYY));
        // The time fields are padded (9:5:7 gives 09:05:07), and the fraction .123 is cut.
        assertEquals("09:05:07", utils.format("2026-12-08 9:5:7", SQL_HH_MM_SS));
        assertEquals("10:05:30", utils.format("2026-12-08 10:05:30.123", SQL_HH_MM_SS));
        assertEquals("0905", utils.format("9:05:07", HHMM));
        // A date alone gets midnight, and a trailing .0 is removed.
        assertEquals("2026-12-08 00:00:00", utils.format("2026-12-08", SQL_YYYY_MM_DD_HH_MM_SS));
        assertEquals("2026-12-08 09:05:07", utils.format("2026-12-08 09:05:07.0", SQL_YYYY_MM_DD_HH_MM_SS));
        // PM adds 12 hours to 9 to give 21, and 12 AM becomes hour 00.
        assertEquals("2026-12-08 21:05:07", utils.format("8/12/2026 9:05:07 PM", SQL_YYYY_MM_DD_HH_MM_SS));
        assertEquals("2026-12-08 00:05:07", utils.format("8/12/2026 12:05:07 AM", SQL_YYYY_MM_DD_HH_MM_SS));
        assertEquals("2026-12-08", utils.format("12/08/2026", MM_DD_YYYY_TO_YYYY_MM_DD));
        // The ordinals follow 1st and 22nd, but 11 takes th.
        assertEquals("1st December, 2026 at 0905", utils.format("2026-12-01 09:05:00", Dth_MMMM_YYYY_at_HHMM));
        assertEquals("22nd December, 2026 at 2330", utils.format("2026-12-22 23:30:00", Dth_MMMM_YYYY_at_HHMM));
        assertEquals("11th December, 2026 at 0000", utils.format("2026-12-11", Dth_MMMM_YYYY_at_HHMM));
    }

    @Test
    void dateHelpersConvertAndMeasure() {
        assertEquals("2026-12-08 09:05:07", getStringFromDate(getDateFromString("2026-12-08 09:05:07")));
        // Text that cannot be parsed falls back to 1900-01-01 00:00:00.
        assertEquals("1900-01-01 00:00:00", getStringFromDate(getDateFromString("not a date")));
        // GregorianCalendar months count from 0, so 0 is January.
        assertEquals("2026-01-31 10:00:00", getStringFromCalendar(new GregorianCalendar(2026, 0, 31, 10, 0, 0)));
        assertEquals(LocalDate.now().plusDays(1).toString(), getCurrentDate(1));
        assertTrue(getTimeNow(Calendar.HOUR_OF_DAY, 1).matches("\\d\\d:\\d\\d:\\d\\d"));

        // The end is 2027-03-02 11:30, which is 365 + 28 + 2 = 395 days after 2026-01-31 10:00.
        // That gives 395 × 24 + 1 = 9481 whole hours, 395 × 1440 + 90 = 568890 minutes and × 60 =
        // 34133400 seconds. The month figure 14 is 12 plus March minus January.
        int[][] expected = {{Calendar.YEAR, 1}, {Calendar.MONTH, 14}, {Calendar.HOUR_OF_DAY, 9481},
            {Calendar.MINUTE, 568890}, {Calendar.SECOND, 34133400}, {Calendar.DAY_OF_MONTH, 395}};
        for (int[] e : expected) {
            // Both calendars are made new for each field, so no iteration sees changes made in
            // another.
            Calendar start = new GregorianCalendar(2026, 0, 31, 10, 0, 0);
            Calendar end = new GregorianCalendar(2027, 1, 28, 11, 30, 0);
            end.add(Calendar.DATE, 2);
            assertEquals(e[1], getCalendarDifference(e[0], start, end), "field " + e[0]);
        }
    }

    @Test
    void delimitedListsGrowAndShrink() {
        // The value is wrapped in the pad and joined with the delimiter; an empty list yields the
        // value alone, and an empty value leaves the list as it was.
        assertEquals("'a','b'", appendPaddedDelimeter("'a'", "b", "'", ","));
        assertEquals("b", appendPaddedDelimeter("", "b", "", ";"));
        assertEquals("a", appendPaddedDelimeter("a", "", "", ";"));
        // Removing the first, middle or last item leaves no stray delimiter.
        assertEquals("a;c", removePaddedDelimeter("a;b;c", "b", "", ";"));
        assertEquals("b;c", removePaddedDelimeter("a;b;c", "a", "", ";"));
        assertEquals("a;b", removePaddedDelimeter("a;b;c", "c", "", ";"));
        assertEquals("'a','c'", removePaddedDelimeter("'a','b','c'", "b", "'", ","));
        // Each character is shifted by the step, so a becomes b with 1 and goes back with -1.
        assertEquals("bcd", stepMove("abc", 1));
        assertEquals("abc", stepMove("bcd", -1));
        assertEquals("abc", stepMove("abc", 0));
        assertEquals("name=Ann&note=a%26b", pojoToPostString(new Pojo()));
    }

    @Test
    void filesAreWrittenRenamedAndNotOverwrittenUnasked() throws Exception {
        // The folder sub does not exist yet; fileString creates it, adds .csv and ends the text
        // with a newline.
        String path = dir + "/sub/out";
        fileString(null, "hello", path, "csv", false);
        File written = new File(dir, "sub/out.csv");
        assertEquals("hello\n", Files.readString(written.toPath()));
        // The second write finds the file existing and asks first; answering no keeps hello.
        CompletableFuture<Void> again = CompletableFuture.runAsync(() -> fileString(null, "other", path, "csv", true));
        assertTrue(TestSupport.answer(JOptionPane.NO_OPTION).endsWith("already exists.\nCan I overwrite?"));
        again.get();
        assertEquals("hello\n", Files.readString(written.toPath()));

        File moved = new File(dir, "a/b/moved.csv");
        // mustRename creates the missing folders a/b and moves the file.
        assertTrue(mustRename(written, moved));
        assertTrue(moved.exists() && !written.exists());

        // A second attachment with a name already in use gets 0 appended to the full name instead
        // of overwriting the first.
        fileMailAttachment(dir + "/att.txt", new ByteArrayInputStream("one".getBytes()));
        fileMailAttachment(dir + "/att.txt", new ByteArrayInputStream("two".getBytes()));
        assertEquals("one", Files.readString(new File(dir, "att.txt").toPath()));
        assertEquals("two", Files.readString(new File(dir, "att.txt0").toPath()));
    }

    @Test
    void hashesAmountsFiltersAndIcons() {
        // MD5 of abc gives this lowercase hex, and an unknown digest name gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", makeHash("abc", "MD5"));
        assertNull(makeHash("abc", "NO-SUCH-DIGEST"));
        // Without a scale the grouping comma is added but no zeros are padded; with scale 2 the
        // value is padded to 1,234.50, and null gives 0.00.
        assertEquals("1,234.5", utils.getFormattedDecimal(new BigDecimal("1234.5")));
        assertEquals("1,234.50", utils.getFormattedDecimal(new BigDecimal("1234.5"), 2));
        assertEquals("0.00", utils.getFormattedDecimal(null, 2));
        // The filters also accept directories, as dir shows.
        assertTrue(csvFileFilter.accept(new File("x.csv")) && csvFileFilter.accept(dir));
        assertFalse(csvFileFilter.accept(new File("x.txt")));
        assertTrue(zipFileFilter.accept(new File("x.zip")) && !zipFileFilter.accept(new File("x.csv")));
        assertTrue(tscFileFilter.accept(new File("x.tsc")) && !tscFileFilter.accept(new File("x.zip")));
        for (ImageIcon icon : new ImageIcon[]{getLogoIcon(), getAgentIcon(), getMoneyIcon(), getMobileIcon(), getBankIcon(), getPhoneIcon()}) {
            assertEquals(1, icon.getIconWidth());
        }
    }

    @Test
    void binarySearchFindsTheMessageSentAtADate() throws Exception {
        // Five messages are sent on 1 to 5 January 2026; searching for the 4th returns the 0-based
        // index 3.
        Message[] messages = new Message[5];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = new MimeMessage((Session) null);
            messages[i].setSentDate(new GregorianCalendar(2026, 0, i + 1).getTime());
        }
        assertEquals(3, binarySearch(messages, new GregorianCalendar(2026, 0, 4)));
    }

    @Test
    void pingAndProcessingThroughAnotherProgram() throws Exception {
        assertTrue(utils.myPing("localhost"));
        // The reserved .invalid domain never resolves, so the ping fails.
        assertFalse(utils.myPing("nonexistent.invalid"));
        new File(dir, "upperq/pending").mkdirs();
        new File(dir, "upperq/done").mkdirs();
        // The script turns each file in upperq/pending beside it into an upper-cased copy with the
        // same name in upperq/done.
        File script = new File(dir, "upper.sh");
        Files.writeString(script.toPath(), "cd \"$(dirname \"$0\")\"\n"
                + "for f in upperq/pending/*; do tr a-z A-Z < \"$f\" > upperq/done/$(basename \"$f\"); done\n");
        // With id 7 the call returns the upper-cased text, and afterwards neither folder holds a
        // file named 7.
        assertEquals("HELLO THERE", processExternally("sh " + script, 7, "hello there"));
        assertFalse(new File(dir, "upperq/pending/7").exists() || new File(dir, "upperq/done/7").exists());
    }
}
