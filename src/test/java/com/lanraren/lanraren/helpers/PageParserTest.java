/*
 * Checks on one served page how PageParser picks its title, description and image list, calling
 * doInBackground directly on the test thread.
 */
package com.lanraren.lanraren.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanraren.lanraren.AppTest;
import com.lanraren.lanraren.PageServer;

import org.junit.Test;

import java.util.List;

public class PageParserTest extends AppTest {

    @Test
    public void metaDataComesFirstAndImagesAreFilteredAndOrderedByArea() {
        // og:title and og:description must win over the title tag, the heading and the plain
        // description meta.
        String page = PageServer.page("/rules/page.html", "<html><head><title>Plain title</title>"
                + "<meta property=\"og:title\" content=\"Meta title\">"
                + "<meta property=\"og:description\" content=\"Meta description\">"
                + "<meta name=\"description\" content=\"Plain description\">"
                + "<meta property=\"og:image\" content=\"http://127.0.0.1/og.png\">"
                + "</head><body><h1>Heading</h1>"
                + "<img src=\"data:image/png;base64,AAAA\" width=\"300\" height=\"300\">"
                + "<img src=\"/narrow.png\" width=\"50\" height=\"300\">"
                + "<img src=\"/wide.png\" width=\"400\" height=\"100\">"
                + "<img src=\"/unsized.png\">"
                + "<img src=\"//127.0.0.1/square.png\" width=\"200\" height=\"200\">"
                + "<img src=\"big.png\" width=\"300px\" height=\"300px\">"
                + "<img src=\"/auto.png\" width=\"auto\" height=\"auto\">"
                + "<img src=\"/decimal.png\" width=\"250.5\" height=\"250.5\">"
                + "<img src=\"/unsized.png\">"
                + "</body></html>");
        String base = page.substring(0, page.indexOf("/rules/"));

        PageParser parser = new PageParser(page);
        parser.doInBackground();

        assertNull(parser.lastErrorMessage);
        assertEquals("Meta title", parser.title);
        assertEquals("Meta description", parser.description);
        // og:image comes first; the data URL, 50x300 and 400x100 are dropped; sized images follow
        // by area: 300px read as 300 (90000), 250.5 (about 62750), then 200x200 (40000). Unsized
        // and auto come last in page order, unsized.png once; big.png resolves against /rules/.
        assertEquals(List.of("http://127.0.0.1/og.png", base + "/rules/big.png", base + "/decimal.png",
                "http://127.0.0.1/square.png", base + "/unsized.png", base + "/auto.png"), parser.images);
    }
}
