package info.syvobex.example.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;

import info.syvobex.gwtcomponents.client.SyvoBexFormulaComp;

/**
 * Places one formula viewer in the page and sets a coloured formula on it.
 */
public class Example implements EntryPoint {

	public void onModuleLoad() {
		SyvoBexFormulaComp formula = new SyvoBexFormulaComp();
		RootPanel.get().add(formula);
		formula.setColor("#0000ff");
		formula.setLaTeX("x = \\frac{-b \\pm \\sqrt{b^2 - 4ac}}{2a}");
	}
}
