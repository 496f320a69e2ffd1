/*
 * Wraps an embedded swf math viewer in a GWT widget and keeps each instance's MathML both in a
 * static list indexed by instance id and in the viewer itself. The constructor registers a
 * placeholder in that list, names the instance "FormulaMathML" plus its id, renders object/embed
 * markup that passes the name as htmlId, and exports a window function that maps such a name back
 * to the stored MathML. The style setters store their value, rewrite an attribute on a wrapping
 * math element through updateMathML, then go through setMathML, which reapplies every non-default
 * style, updates the list and pushes the result to the viewer. All viewer reads and writes go
 * through $doc.mathviewer, keyed by name.
 */
package info.syvobex.gwtcomponents.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class SyvoBexFormulaComp extends Composite {

	/**
	 * Created once by GWT deferred binding and shared by every instance.
	 */
	private static final Binder binder = GWT.create(Binder.class);

	/**
	 * Filled by createAndBindUi, so it can only be used after initWidget in the constructor.
	 */
	@UiField
	VerticalPanel myPanelContent;
	/**
	 * Read only at construction, so a change affects only instances created afterwards.
	 */
	public static String urlSwfFolder = "syvobex";

	// To hold the static mathml of all editors.
	private static List<String> mathmlList = new ArrayList<String>();

	/** not static id. */
	private int id = 0;
	/**
	 * "FormulaMathML" plus id; it is the key for every $doc.mathviewer call and for
	 * getMathmlValueForComp.
	 */
	private String name;

	/** mathml value default */
	private String mathml = "<mtext>a+b</mtext>";

	/** color default */
	private String color = "#000000";

	/** background default */
	private String background = "#ffffff";

	/** fontSize default */
	private int fontSize = 24;

	/** font default */
	private Font font = Font.normal;

	/**
	 * Constructor of SyvoBexFormulaComp
	 */
	public SyvoBexFormulaComp() {
		// Must run first so that myPanelContent is bound before it is added to.
		initWidget(binder.createAndBindUi(this));
		// add default formula
		id = SyvoBexFormulaComp.addMathML("<mtext>default</mtext>");
		HTML htmlContainer = new HTML();
		name = "FormulaMathML" + id;
		// Hands the element name to the swf, so it can identify itself when it calls back.
		String fVars = "htmlId=" + name;
		htmlContainer.setHTML(getFlashCode(name, "100", "100", urlSwfFolder
				+ "/mathmlViewer.swf", fVars));
		// Runs on every construction and reassigns the same window function each time.
		exportStaticMethod();
		myPanelContent.add(htmlContainer);
	}

	/**
	 * Parses the numeric suffix, e.g. "FormulaMathML3" gives 3 and returns mathmlList.get(3); a
	 * non-numeric suffix throws NumberFormatException and an unknown id throws
	 * IndexOutOfBoundsException.
	 */
	private static String getMathmlValueForComp(String name) {
		if (name.startsWith("FormulaMathML")) {
			int id = Integer.parseInt(name.substring("FormulaMathML"
					.length()));
			return mathmlList.get(id);
		} else {
			return "<mtext>No mathml !!!</mtext>";
		}
	}

	/**
	 * JSNI bridge exposing the lookup as $wnd.getMathmlValueForComp(name).
	 */
	public static native void exportStaticMethod() /*-{
		$wnd.getMathmlValueForComp = function(params) {
			return @info.syvobex.gwtcomponents.client.SyvoBexFormulaComp::getMathmlValueForComp(Ljava/lang/String;)(params);
		}
	}-*/;

	/**
	 * Returns the index of the appended entry, so the first instance gets 0 and the third gets 2.
	 */
	private static synchronized int addMathML(String mathml) {
		mathmlList.add(mathml);
		// the id of new formula
		return mathmlList.size() - 1;
	}

	/**
	 * get mathml
	 */
	public String getMathml() {
		// The viewer is asked first, because it may hold edits that the field does not.
		String value = getMathmlFromJavascript(name);
		if (value != null && !value.equals("")) {
			return value;
		} else {
			return mathml;
		}
	}

	/**
	 * set mathml
	 * 
	 * @param _mathml
	 */
	public void setMathML(String _mathml) {
		// Null is not trimmed; it passes through and updateMathML later turns it into an empty
		// string.
		if (_mathml != null) {
			_mathml = _mathml.trim();
		}
		mathml = _mathml;
		// Each style is reapplied only when it is not the default, so a default value never adds
		// an attribute here.
		if (font != Font.normal) {
			updateMathML("mathvariant", font.toString().replace('_', '-'), Font.normal.toString());
		}
		if (fontSize != 24) {
			updateMathML("mathsize", String.valueOf(fontSize), "24");
		}
		if (!color.equals("#000000")) {
			updateMathML("mathcolor", color, "#000000");
		}
		if (!background.equals("#ffffff")) {
			updateMathML("mathbackground", background, "#ffffff");
		}
		// Keeps the shared list and the viewer in step with the styled result.
		mathmlList.set(id, mathml);
		setMathMLFromJavascript(name, mathml);
	}

	public static native String getMathmlFromJavascript(String name) /*-{
		return $doc.mathviewer(name, "MathML");
	}-*/;

	public static native void setMathMLFromJavascript(String name, String mathml) /*-{
		$doc.mathviewer(name, "MathML", mathml);
	}-*/;

	/**
	 * get latex
	 */
	public String getLaTeX() {
		return getLaTeXFromJavascript(name);
	}

	/**
	 * set latex
	 * 
	 * @param latex
	 */
	public void setLaTeX(String latex) {
		setLaTeXFromJavascript(name, latex);
		// The viewer converts the LaTeX, and its MathML is then restyled just as in setMathML.
		mathml = getMathmlFromJavascript(name);
		if (font != Font.normal) {
			updateMathML("mathvariant", font.toString().replace('_', '-'), Font.normal.toString());
		}
		if (fontSize != 24) {
			updateMathML("mathsize", String.valueOf(fontSize), "24");
		}
		if (!color.equals("#000000")) {
			updateMathML("mathcolor", color, "#000000");
		}
		if (!background.equals("#ffffff")) {
			updateMathML("mathbackground", background, "#ffffff");
		}
		mathmlList.set(id, mathml);
		setMathMLFromJavascript(name, mathml);
		mathmlList.set(id, mathml);
	}

	public static native String getLaTeXFromJavascript(String name) /*-{
		return $doc.mathviewer(name, "LaTeX");
	}-*/;

	public static native void setLaTeXFromJavascript(String name, String latex) /*-{
		$doc.mathviewer(name, "LaTeX", latex);
	}-*/;

	/**
	 * get font
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * use font client for mathml
	 * 
	 * @param _font
	 */
	public void useClientFont(String _font) {
		// Writes the given raw value, but setMathML then reapplies the font field when it is not
		// normal, which overwrites a different value.
		updateMathML("mathvariant", _font, Font.normal.toString());
		setMathML(mathml);
	}

	/**
	 * set font
	 * 
	 * @param font
	 */
	public void setFont(Font font) {
		this.font = font;
		// For example, bold_italic becomes "bold-italic".
		useClientFont(font.toString().replace('_', '-'));
	}

	/**
	 * get fontSize
	 */
	public int getsetFontSize() {
		return fontSize;
	}

	/**
	 * set font size
	 * 
	 * @param _fontsize
	 */
	public void setFontSize(int _fontsize) {
		fontSize = _fontsize;
		// A size of 24 removes an existing mathsize attribute; setMathML then skips it.
		updateMathML("mathsize", String.valueOf(fontSize), "24");
		setMathML(mathml);
	}

	/**
	 * get color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * set color
	 * 
	 * @param _color
	 */
	public void setColor(String _color) {
		color = _color;
		// An empty string resets to the default; null would throw at equals.
		if (color.equals("")) {
			color = "#000000";
		}
		updateMathML("mathcolor", color, "#000000");
		setMathML(mathml);
	}

	/**
	 * get background
	 */
	public String getBackground() {
		return background;
	}

	/**
	 * set background
	 * 
	 * @param _background
	 */
	public void setBackground(String _background) {
		background = _background;
		// An empty string resets to the default white.
		if (background.equals("")) {
			background = "#ffffff";
		}
		updateMathML("mathbackground", background, "#ffffff");
		setMathML(mathml);
	}

	/**
	 * get base64 image the default small image.
	 * 
	 * @param type
	 *            (image/jpeg, image/png (default), image/bmp) => all browsers
	 * @param compression
	 *            (Number): optional arguments will be ignored in
	 *            Firefox/Internet Explorer/Opera.
	 */
	public String getBase64Image(String type, int compression) {
		// Sends the array [type, compression, false].
		return getBase64Image1FromJavascript(name, type, compression);
	}

	public static native String getBase64Image1FromJavascript(String name,
			String type, int compression) /*-{
		return $doc.mathviewer(name, "base64Image",
				[ type, compression, false ]);
	}-*/;

	/**
	 * get base64 image the default small image.
	 * 
	 * @param type
	 *            (image/jpeg, image/png (default), image/bmp) => all browsers
	 */
	public String getBase64Image(String type) {
		// Sends the type alone rather than an array.
		return getBase64Image2FromJavascript(name, type);
	}

	public static native String getBase64Image2FromJavascript(String name,
			String type) /*-{
		return $doc.mathviewer(name, "base64Image", type);
	}-*/;

	/**
	 * get base64 image.
	 * 
	 * @param type
	 *            (image/jpeg, image/png (default), image/bmp) => all browsers
	 * @param compression
	 *            (Number): optional arguments will be ignored in
	 *            Firefox/Internet Explorer/Opera.
	 * @param transparent
	 */
	public String getBase64Image(String type, int compression, boolean transparent) {
		return getBase64Image3FromJavascript(name, type, compression, transparent);
	}

	public static native String getBase64Image3FromJavascript(String name,
			String type, int compression, boolean transparent) /*-{
		return $doc.mathviewer(name, "base64Image",
				[ type, compression, transparent ]);
	}-*/;

	/**
	 * visible
	 * 
	 * @param value
	 *            true or false
	 */
	public void visible(boolean value) {
		// true shows the viewer and false hides it.
		if (value) {
			setShowFromJavascript(name);
		} else {
			setHideFromJavascript(name);
		}
	}

	// Javascript
	public static native void setHideFromJavascript(String name) /*-{
		$doc.mathviewer(name, "hide");
	}-*/;

	public static native void setShowFromJavascript(String name) /*-{
		$doc.mathviewer(name, "show");
	}-*/;

	/**
	 * The object and embed elements carry the same name, id and FlashVars, wrapped in a div whose
	 * id is "Div" plus the name.
	 */
	private String getFlashCode(String name, String w, String h,
			String flashUrl, String vars) {
		StringBuilder str = new StringBuilder();
		str.append("<DIV style='width:1px;height=1px' id='Div").append(name)
				.append("'>");
		str.append("<OBJECT classid='clsid:d27cdb6e-ae6d-11cf-96b8-444553540000' ")
				.append("name='").append(name).append("' id='").append(name)
				.append("' ").append("width='").append(w).append("' height='")
				.append(h).append("' ")
				.append("codebase='http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=10,0,0,0' ")
				.append("align='middle'>")
				.append("<param name='wmode' value='transparent'>")
				.append("<PARAM NAME='FlashVars' VALUE='").append(vars)
				.append("'>")
				.append("<PARAM NAME='allowScriptAccess' VALUE='always'>")
				.append("<PARAM NAME='allowFullScreen' VALUE='true'>")
				.append("<PARAM NAME='movie' VALUE='").append(flashUrl)
				.append("'>").append("<PARAM NAME='loop' VALUE='false'>")
				.append("<PARAM NAME='quality' VALUE='high'>")
				.append("<PARAM NAME='bgcolor' VALUE='#ffffff'>")
				.append("<embed src='").append(flashUrl)
				.append("' wmode='transparent' loop='false' ")
				.append("quality='high' bgcolor='#ffffff' width='").append(w)
				.append("' height='").append(h).append("' ").append("name='")
				.append(name).append("' id='").append(name)
				.append("' swliveconnect=true  allowScriptAccess='always' ")
				.append("allowFullScreen='false' type='application/x-shockwave-flash' ")
				.append("pluginspage='http://www.macromedia.com/go/getflashplayer' ")
				.append("align='middle' FlashVars='").append(vars)
				.append("'/> ").append("</OBJECT></DIV>");
		return str.toString();
	}

	/**
	 * Sets, replaces or removes one attribute on a math root, wrapping the content in a root
	 * element only for a non-default value.
	 */
	private void updateMathML(String att, String attValue, String defValue) {
		if (mathml == null) {
			mathml = "";
		}
		// Content not starting with "<math" is wrapped, e.g. "<mtext>a</mtext>" with mathsize 30
		// becomes "<math mathsize=\"30\"><mtext>a</mtext></math>".
		if (mathml.indexOf("<math") != 0) {
			if (!attValue.equals(defValue)) {
				mathml = "<math " + att + "=\"" + attValue + "\">" + mathml
						+ "</math>";
			}
		} else {
			String attS = " " + att + "=\"";
			int index = mathml.indexOf(attS);
			// The first '>' ends the opening math tag, so a match found beyond it belongs to inner
			// content.
			int indexEnd = mathml.indexOf(">");
			// Inserts before that '>' even when the value equals the default, e.g. "<math
			// mathcolor=\"red\">x" gains " mathsize=\"30\"".
			if (index == -1 || indexEnd < index) {
				mathml = mathml.substring(0, indexEnd)
						+ " "
						+ att
						+ "=\""
						+ attValue
						+ "\">"
						+ mathml.substring(indexEnd + 1);
			} else {
				// Finds the closing quote of the existing value.
				int indexTagEnd = mathml.indexOf("\"", index + attS.length());
				if (!attValue.equals(defValue)) {
					mathml = mathml.substring(0, index) + " " + att + "=\""
							+ attValue + "\""
							+ mathml.substring(indexTagEnd + 1);
				} else {
					// A default value cuts the whole attribute out, e.g. mathsize back to 24
					// removes ' mathsize="30"' but leaves the math wrapper.
					mathml = mathml.substring(0, index)
							+ mathml.substring(indexTagEnd + 1);
				}
			}
		}
	}

	/**
	 * Ties the generated binder to this composite's root Widget.
	 */
	interface Binder extends UiBinder<Widget, SyvoBexFormulaComp> {
	}
}
