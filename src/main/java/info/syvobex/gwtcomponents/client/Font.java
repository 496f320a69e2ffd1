/*
 * Names the formula font variants; callers turn underscores into hyphens to form MathML
 * mathvariant values, with normal as default.
 */
package info.syvobex.gwtcomponents.client;

public enum Font {
	// Model
	normal,
	// Style
	bold, italic, bold_italic, double_struck, bold_fraktur, script, bold_script, fraktur, sans_serif, bold_sans_serif, sans_serif_italic, sans_serif_bold_italic, monospace, bold_double_struck, double_struck_italic, double_struck_bold_italic, circle, bold_circle, circle_italic, circle_bold_italic,
}
