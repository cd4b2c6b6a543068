/*
 * Checks Template's block rules. A parsed block's text is appended inside its parent. Parsing a
 * parent takes in its children's text and empties them. Unassigned variables and unparsed blocks
 * render as nothing. Values are inserted without being substituted again. A template may be read
 * from a Reader, and one without blocks renders whole from out().
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;

import com.talnora.android.followme.Template.Template;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

	/**
	 * {TITLE} lies outside every block and is never assigned, and bio is never parsed; neither
	 * appears in any output.
	 */
	private static final String PAGE = "<html>{TITLE}"
			+ "<!-- BEGIN: main --><h1>{NAME}</h1>"
			+ "<!-- BEGIN: attributes --><table>"
			+ "<!-- BEGIN: row --><tr>{ATTRNAME}={ATTRVALUE}</tr><!-- END: row -->"
			+ "</table><!-- END: attributes -->"
			+ "<!-- BEGIN: bio --><p>{BIO}</p><!-- END: bio -->"
			+ "<!-- END: main --></html>";

	@Test
	public void rowsParsedTwiceRepeatInTheirParentAndUnparsedBlocksAndVariablesAreEmpty() {
		Template tpl = new Template(PAGE);
		tpl.assign("NAME", "Ann Lee");
		tpl.assign("ATTRNAME", "Company");
		tpl.assign("ATTRVALUE", "Acme");
		tpl.parse("main.attributes.row");
		tpl.assign("ATTRVALUE", "Blue Sky");
		tpl.parse("main.attributes.row");
		tpl.parse("main.attributes");
		tpl.parse("main");

		assertEquals("<html><h1>Ann Lee</h1><table><tr>Company=Acme</tr><tr>Company=Blue Sky</tr></table></html>", tpl.out());
	}

	@Test
	public void parsingTheParentEmptiesTheChild() {
		Template tpl = new Template(PAGE);
		tpl.assign("ATTRNAME", "a");
		tpl.parse("main.attributes.row");
		tpl.parse("main.attributes");
		tpl.parse("main.attributes");
		tpl.parse("main");

		// The second parse of attributes finds its row already taken in, so it adds an empty
		// table. NAME and the second ATTRVALUE were never assigned, so they render empty.
		assertEquals("<html><h1></h1><table><tr>a=</tr></table><table></table></html>", tpl.out());
	}

	@Test
	public void valuesAreInsertedAsTheyAreAndATemplateWithoutBlocksIsRenderedWhole() {
		Template tpl = new Template("<style>{CSS}</style><p>{TEXT}</p>");
		tpl.assign("CSS", "body { color: red; } {TEXT}");
		tpl.assign("TEXT", "hi");

		// The {TEXT} inside the CSS value stays literal.
		assertEquals("<style>body { color: red; } {TEXT}</style><p>hi</p>", tpl.out());
	}

	@Test
	public void readsTheTemplateFromAReader() throws Exception {
		Template tpl = new Template(new StringReader("<!-- BEGIN: main -->\n<img src=\"{IMAGE}\">\n<!-- END: main -->"));
		tpl.assign("IMAGE", "a.png");
		tpl.parse("main");

		// The newlines inside main are kept exactly.
		assertEquals("\n<img src=\"a.png\">\n", tpl.out());
	}
}
