/*
 * Exercises SyvoBexFormulaComp inside a GWT JUnit page. Before each test the three bundled scripts
 * are injected into the top window, unless the document already has a mathviewer property. Each
 * test places fresh widgets in the root panel and finds a widget's viewer name from the id of the
 * first object element in its markup. The tests then check that name against the page-level lookup
 * function, the Div element built from it, and the MathML the widget keeps, including the
 * attributes it keeps on the root math element.
 */
package info.syvobex.gwtcomponents.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.dom.client.Document;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * The widget's jobs in a page with the viewer stand-in from stubs/ loaded.
 */
public class SyvoBexFormulaCompTest extends GWTTestCase {

	/**
	 * The three sources are read in at compile time as text and injected in the order the setup
	 * loop lists them.
	 */
	interface Scripts extends ClientBundle {
		@Source("node_modules/temml/dist/temml.min.js")
		TextResource temml();

		@Source("node_modules/mathml-to-latex/dist/bundle.min.js")
		TextResource mathmlToLatex();

		@Source("mathviewer.js")
		TextResource mathviewer();
	}

	@Override
	public String getModuleName() {
		return "info.syvobex.gwtcomponents.GwtComponents";
	}

	@Override
	protected void gwtSetUp() {
		// The setup runs before every test, so this check stops the scripts from running again
		// once the page document has a truthy mathviewer property.
		if (!hasViewer()) {
			Scripts scripts = GWT.create(Scripts.class);
			for (TextResource script : new TextResource[] { scripts.temml(), scripts.mathmlToLatex(), scripts.mathviewer() }) {
				// The top window is used so the scripts define their globals on the window that
				// askPage reads; keeping the tag leaves the script element in the page.
				ScriptInjector.fromString(script.getText()).setWindow(ScriptInjector.TOP_WINDOW).setRemoveTag(false).inject();
			}
		}
	}

	private static native boolean hasViewer() /*-{
		return !!$doc.mathviewer;
	}-*/;

	/**
	 * Returns whatever the page's global lookup function gives for this viewer name.
	 */
	private static native String askPage(String name) /*-{
		return $wnd.getMathmlValueForComp(name);
	}-*/;

	/** A widget placed in the page, as an application does. */
	private static SyvoBexFormulaComp place() {
		SyvoBexFormulaComp comp = new SyvoBexFormulaComp();
		RootPanel.get().add(comp);
		return comp;
	}

	/** The viewer's name, read from the markup the widget embeds. */
	private static String nameOf(SyvoBexFormulaComp comp) {
		// Throws if the widget's markup has no object element, because getItem(0) then yields
		// null.
		return comp.getElement().getElementsByTagName("object").getItem(0).getId();
	}

	public void testPlacesViewersInSlotsOfTheSharedList() {
		SyvoBexFormulaComp first = place();
		SyvoBexFormulaComp second = place();
		// Names come from a counter shared by every widget, including those placed by earlier
		// tests, so the start is read instead of assumed; for example, FormulaMathML5 must be
		// followed by FormulaMathML6.
		int id = Integer.parseInt(nameOf(first).substring("FormulaMathML".length()));
		assertEquals("FormulaMathML" + (id + 1), nameOf(second));
		String html = first.getElement().getInnerHTML();
		assertTrue(html.contains("syvobex/mathmlViewer.swf"));
		// The closing quote stops FormulaMathML1 from matching inside FormulaMathML12.
		assertTrue(html.contains("htmlId=" + nameOf(first) + "\""));
		assertNotNull(Document.get().getElementById("Div" + nameOf(first)));
	}

	public void testViewerAsksPageForItsFormula() {
		SyvoBexFormulaComp comp = place();
		String name = nameOf(comp);
		// This is the value before any formula is set.
		assertEquals("<mtext>default</mtext>", comp.getMathml());
		comp.setMathML("<mi>y</mi>");
		assertEquals("<mi>y</mi>", askPage(name));
		// A name with no widget gets the page's fallback text.
		assertEquals("<mtext>No mathml !!!</mtext>", askPage("Other" + name));
	}

	public void testSetMathMLTrimsAndShowsIt() {
		SyvoBexFormulaComp comp = place();
		String name = nameOf(comp);
		comp.setMathML("  <mi>x</mi>\n");
		assertEquals("<mi>x</mi>", comp.getMathml());
		assertEquals("x", Document.get().getElementById("Div" + name).getInnerText());
	}

	public void testSetLaTeXKeepsStyles() {
		SyvoBexFormulaComp comp = place();
		comp.setFontSize(30);
		comp.setLaTeX("x^2");
		// The size set before the LaTeX survives the conversion.
		assertTrue(comp.getMathml().startsWith("<math mathsize=\"30\">"));
		assertTrue(comp.getMathml().contains("<msup><mi>x</mi>"));
		// The LaTeX is read back from the MathML, so "x^2" returns with braces as "x^{2}".
		assertEquals("x^{2}", comp.getLaTeX());
	}

	public void testFontStaysThroughNewFormulas() {
		SyvoBexFormulaComp comp = place();
		comp.setFont(Font.bold_italic);
		assertEquals(Font.bold_italic, comp.getFont());
		comp.setMathML("<mi>x</mi>");
		assertEquals("<math mathvariant=\"bold-italic\"><mi>x</mi></math>", comp.getMathml());
		comp.setLaTeX("y");
		assertTrue(comp.getMathml().startsWith("<math mathvariant=\"bold-italic\">"));
		comp.setFont(Font.normal);
		assertFalse(comp.getMathml().contains("mathvariant"));
		comp.useClientFont("script");
		assertTrue(comp.getMathml().startsWith("<math mathvariant=\"script\">"));
	}

	public void testFontSizeWrapsFormulaAndDefaultRemovesIt() {
		SyvoBexFormulaComp comp = place();
		comp.setMathML("<mi>x</mi>");
		comp.setFontSize(30);
		assertEquals(30, comp.getsetFontSize());
		assertEquals("<math mathsize=\"30\"><mi>x</mi></math>", comp.getMathml());
		// Size 24 acts as the default, so the mathsize attribute goes but the math wrapper stays.
		comp.setFontSize(24);
		assertEquals("<math><mi>x</mi></math>", comp.getMathml());
	}

	public void testEmptyColorMeansBlack() {
		SyvoBexFormulaComp comp = place();
		comp.setColor("red");
		comp.setMathML("<mi>x</mi>");
		assertEquals("<math mathcolor=\"red\"><mi>x</mi></math>", comp.getMathml());
		comp.setColor("");
		assertEquals("#000000", comp.getColor());
		assertEquals("<math><mi>x</mi></math>", comp.getMathml());
	}

	public void testEmptyBackgroundMeansWhite() {
		SyvoBexFormulaComp comp = place();
		comp.setBackground("yellow");
		comp.setMathML("<mi>x</mi>");
		assertEquals("<math mathbackground=\"yellow\"><mi>x</mi></math>", comp.getMathml());
		comp.setBackground("");
		assertEquals("#ffffff", comp.getBackground());
		assertEquals("<math><mi>x</mi></math>", comp.getMathml());
	}

	public void testOnlyTheRootAttributeIsEdited() {
		SyvoBexFormulaComp comp = place();
		comp.setMathML("<math><mi mathcolor=\"blue\">x</mi></math>");
		comp.setColor("red");
		// Only the root's mathcolor changes, and the inner mi keeps blue; the second call replaces
		// the attribute instead of adding one.
		assertEquals("<math mathcolor=\"red\"><mi mathcolor=\"blue\">x</mi></math>", comp.getMathml());
		comp.setColor("green");
		assertEquals("<math mathcolor=\"green\"><mi mathcolor=\"blue\">x</mi></math>", comp.getMathml());
	}

	public void testBase64ImageInTheTypeAsked() {
		SyvoBexFormulaComp comp = place();
		comp.setMathML("<mi>x</mi>");
		// These are the well-known base64 starts of the PNG signature and of the JPEG start
		// marker.
		assertTrue(comp.getBase64Image("image/png").startsWith("iVBORw0KGgo"));
		assertTrue(comp.getBase64Image("image/jpeg", 80).startsWith("/9j/"));
		assertFalse(comp.getBase64Image("image/png", 0, true).equals(comp.getBase64Image("image/png", 0, false)));
	}

	public void testVisibleHidesAndShowsTheViewer() {
		SyvoBexFormulaComp comp = place();
		comp.visible(false);
		// The viewer's Div is hidden through display none, and showing it clears the display value
		// to empty.
		assertEquals("none", Document.get().getElementById("Div" + nameOf(comp)).getStyle().getDisplay());
		comp.visible(true);
		assertEquals("", Document.get().getElementById("Div" + nameOf(comp)).getStyle().getDisplay());
	}
}
