/*
 * Stand-in for the Flash MathML viewer (mathmlViewer.swf and its page script), which does not run
 * here. It answers document.mathviewer(name, command[, argument]) as SyvoBexFormulaComp calls it and
 * shows each viewer's formula as MathML in its Div<name> element. Load temml.min.js (LaTeX to
 * MathML) and mathml-to-latex's bundle.min.js (MathML to LaTeX) before it.
 */
(function() {
	var formulas = {};

	function root(mathml) {
		return mathml.indexOf("<math") == 0 ? mathml : "<math>" + mathml + "</math>";
	}

	function show(name, mathml) {
		formulas[name] = mathml;
		document.getElementById("Div" + name).innerHTML = root(mathml);
	}

	// The first time a viewer is used, it asks the page for its formula, as the movie does with its htmlId.
	function current(name) {
		if (!(name in formulas)) {
			show(name, window.getMathmlValueForComp(name));
		}
		return formulas[name];
	}

	// A plain drawing of the formula's text, in its size and colours; base64 without the data URL prefix.
	function image(name, type, compression, transparent) {
		var holder = document.createElement("div");
		holder.innerHTML = root(current(name));
		var math = holder.firstChild;
		var annotations = math.querySelectorAll("annotation, annotation-xml");
		for (var i = 0; i < annotations.length; i++) {
			annotations[i].remove();
		}
		var size = parseInt(math.getAttribute("mathsize")) || 24;
		var font = size + "px serif";
		var canvas = document.createElement("canvas");
		var context = canvas.getContext("2d");
		context.font = font;
		canvas.width = Math.ceil(context.measureText(math.textContent).width) + 4;
		canvas.height = Math.ceil(size * 1.5);
		if (!transparent) {
			context.fillStyle = math.getAttribute("mathbackground") || "#ffffff";
			context.fillRect(0, 0, canvas.width, canvas.height);
		}
		context.font = font;
		context.textBaseline = "middle";
		context.fillStyle = math.getAttribute("mathcolor") || "#000000";
		context.fillText(math.textContent, 2, canvas.height / 2);
		return canvas.toDataURL(type, compression / 100).split(",")[1];
	}

	document.mathviewer = function(name, command, argument) {
		if (command == "MathML") {
			if (argument === undefined) {
				return current(name);
			}
			show(name, argument);
		} else if (command == "LaTeX") {
			if (argument === undefined) {
				return MathMLToLaTeX.MathMLToLaTeX.convert(root(current(name)));
			}
			show(name, temml.renderToString(argument, { annotate: true }));
		} else if (command == "base64Image") {
			var args = Array.isArray(argument) ? argument : [ argument ];
			return image(name, args[0], args[1], args[2]);
		} else if (command == "hide" || command == "show") {
			document.getElementById("Div" + name).style.display = command == "hide" ? "none" : "";
		}
	};
})();
