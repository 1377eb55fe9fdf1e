/*
 * A window of fixed 300 by 100 size holding one centered label, created empty, whose text callers
 * set through getLabel.
 */
package com.dalverix.maven.ap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class UpdateJFrame extends JFrame {

	private JLabel label = new JLabel("", SwingConstants.CENTER);

	public UpdateJFrame() {
		add(label);
		setSize(300, 100);
	}

	public JLabel getLabel() {
		return label;
	}

}
