/*
 * Checks three helpers against fixed inputs with exact expected strings: SVG colour rewriting,
 * streaming a file into a servlet response, and day counting with date formatting.
 */
package down.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class UtilTest {

	@Test
	public void parseSvgCodeTurnsRgbaIntoHexAndOpacity() {
		// rgba(255, 0, 16, 0.5) is expected to become fill #FF0010 with fill-opacity 0.5, and
		// rgba(0,0,0,1) to become #000000 with opacity 1; the input stroke-width 22 is expected
		// back as 1.
		assertEquals("<path fill=\"#FF0010\" fill-opacity=\"0.5\" stroke=\"#000000\" stroke-opacity=\"1\" stroke-width=\"1\"/>",
				SvgUtil.parseSvgCode("<path fill=\"rgba(255, 0, 16, 0.5)\" stroke=\"rgba(0,0,0,1)\" stroke-width=\"22\"/>"));
	}

	@Test
	public void downloadFileFromStream() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The stream's bytes should reach the mock response unchanged, and the only hint of type
		// is the .xlsx name.
		new DownLoad().downloadFile(new MockHttpServletRequest(), response, new ByteArrayInputStream("a,b".getBytes()), "list.xlsx");
		assertEquals("a,b", response.getContentAsString());
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", response.getContentType());
		// The expected header keeps exactly three spaces after the semicolon, so any change in
		// spacing fails the test.
		assertEquals("attachment;   filename=list.xlsx", response.getHeader("Content-Disposition"));
	}

	@Test
	public void dateUtilsCountsDaysAndConverts() {
		// The first date minus the second: 10 Dec minus 1 Dec gives "9".
		assertEquals("9", DateUtils.getTwoDay("20261210", "20261201"));
		// An unparsable date gives an empty string rather than an exception.
		assertEquals("", DateUtils.getTwoDay("x", "20261201"));
		// This is a round trip: parsing with seconds and then formatting without them drops the
		// trailing "00".
		assertEquals("202612101530", DateUtils.dateToStr(DateUtils.strToDate("20261210153000", "yyyyMMddHHmmss"), "yyyyMMddHHmm"));
	}
}
