/*
 * Lets the user edit a BasicStroke's width, end cap and line join in a modal dialog, and returns
 * either a new stroke or null. The static dialoguer method builds the dialog. Its constructor lays
 * out the controls and then blocks in setVisible until the dialog is disposed, and only after that
 * does dialoguer read the width, cap and join fields. Listeners on the two combo boxes, the width
 * field and the close button write those fields and raise flag, which decides whether a stroke is
 * returned at all.
 */
import java.awt.BasicStroke;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ModifyStrokeDialog extends JDialog {

	public static int  MAX_VALUE = 200;
	private JComponent component;
	/**
	 * Set by any listener that accepts an edit; while it stays false, dialoguer returns null, so a
	 * dialog closed without changes leaves the caller's stroke alone.
	 */
	private boolean flag  = false;
	private int join = BasicStroke.JOIN_BEVEL;
	private int cap  = BasicStroke.CAP_ROUND;
	private float width=1;
	/**
	 * Raised by any edit of the width field's text, including the resets done by getStrokeWidth;
	 * the close button parses the field only when it is set.
	 */
	private boolean textChanged = false;
	private BasicStroke basic;

	/**
	 * Overload that starts the dialog from width 1, round caps and bevel joins.
	 */
	public static BasicStroke dialoguer(JFrame frame) {
		return dialoguer(frame,new BasicStroke(1,BasicStroke.CAP_ROUND,BasicStroke.JOIN_BEVEL));
	}

	public static BasicStroke dialoguer(JFrame frame,BasicStroke stroke) {
		ModifyStrokeDialog dialog = new ModifyStrokeDialog(frame,stroke); // shows dialog

		// Reached only after the modal dialog is disposed, so the fields hold the user's last
		// accepted choices.
		if (dialog.flag)
			return new BasicStroke(dialog.width,dialog.cap,dialog.join);
		else return null;
	}

	/**
	 * Parses the width field into width. Text that is not a float, such as "abc", or a negative
	 * number, such as "-2", puts the starting stroke's width back into the field (for example
	 * "1.0") and leaves width at its previous value; zero is accepted.
	 */
	private void getStrokeWidth(JTextField textField) {
		String text = textField.getText();
		float value;
		try {
			value = Float.parseFloat(text);
		} catch (NumberFormatException exception) {
			textField.setText(basic.getLineWidth()+"");
			return;
		}
		if (value < 0) {
			textField.setText(basic.getLineWidth()+"");		    
			return;
		}

		width = value;
	}

	/**
	 * Copies the starting stroke's attributes into the fields so that untouched controls keep
	 * them, then builds the controls and shows the dialog; the constructor returns only when the
	 * dialog closes.
	 */
	private  ModifyStrokeDialog(JFrame owner,BasicStroke basic) {
		super(owner,"STROKE");
		this.basic = basic;
		width = basic.getLineWidth();
		cap = basic.getEndCap();
		join = basic.getLineJoin();
		// DOCUMENT_MODAL makes the setVisible call at the end block until dispose, which dialoguer
		// relies on.
		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL); 

		flag = false;

		final String []listStringsJoin = {"JOIN_MITER","JOIN_ROUND","JOIN_BEVEL"};
		// Parallel to listStringsJoin: the combo box's selected index picks the BasicStroke
		// constant at the same position.
		final int []listValuesJoin = {BasicStroke.JOIN_MITER,BasicStroke.JOIN_ROUND,BasicStroke.JOIN_BEVEL};
		final JComboBox  comboBoxJoin  = new JComboBox(listStringsJoin);

		// The selection is set before the listener is attached, so preselecting the current join
		// does not raise flag.
		for(int i=0;i<listStringsJoin.length;i++) 
			if (listValuesJoin[i] == basic.getLineJoin()) {
				comboBoxJoin.setSelectedIndex(i);
				break;
			}
		comboBoxJoin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int index = comboBoxJoin.getSelectedIndex();
				join = listValuesJoin[index];
				flag = true;
			}
		});

		final String []listStringsCap = {"CAP_BUTT","CAP_ROUND","CAP_SQUARE"};
		final int []listValuesCap = {BasicStroke.CAP_BUTT,BasicStroke.CAP_ROUND,BasicStroke.CAP_SQUARE};
		final JComboBox  comboBoxCap  = new JComboBox(listStringsCap);
		for(int i=0;i<listStringsCap.length;i++)
			if (listValuesCap[i] == basic.getEndCap()) {
				comboBoxCap.setSelectedIndex(i);
				break;
			}
		comboBoxCap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int index = comboBoxCap.getSelectedIndex();
				cap = listValuesCap[index];
				flag = true;
			}
		});

		Box boxLabels = Box.createVerticalBox(); // Box (a container) 
		boxLabels.add(new JLabel("JOIN")); // JLabel 
		boxLabels.add(new JLabel("CAP")); // JLabel 

		Box boxJC = Box.createVerticalBox();
		boxJC.add(comboBoxJoin);
		boxJC.add(comboBoxCap);

		Box boxCombo = Box.createHorizontalBox();
		boxCombo.add(Box.createHorizontalStrut(8));

		boxCombo.add(boxLabels);
		boxCombo.add(Box.createHorizontalStrut(10));
		boxCombo.add(boxJC);
		boxCombo.add(Box.createHorizontalGlue());



		final JTextField textField = new JTextField(6);
		textField.setText(basic.getLineWidth()+"");
		// Pressing Enter applies the width at once and marks the dialog as changed, even when the
		// text is rejected and width keeps its old value.
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				getStrokeWidth(textField);
				flag = true;
			}
		});

		textField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				textChanged = true;
			}
			public void insertUpdate(DocumentEvent e) {
				textChanged = true;
			}
			public void removeUpdate(DocumentEvent e) {
				textChanged = true;
			}
		});

		Box boxText = Box.createHorizontalBox();
		boxText.add(new JLabel("width")); // JLabel 
		boxText.add(Box.createHorizontalStrut(5));
		boxText.add(textField); // JTextField 



		JButton button = new JButton("close"); // JButton

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Only this button parses pending text; closing with the window's X disposes
				// without reading the field, so typed text not confirmed with Enter is dropped.
				if (textChanged) {
					getStrokeWidth(textField);
					flag =  true;
				}
				dispose();
			}
		});


		Box dialogBox =  Box.createVerticalBox(); // Box (a container) 
		dialogBox.add(boxText);
		dialogBox.add(Box.createVerticalStrut(5));
		dialogBox.add(boxCombo);
		dialogBox.add(Box.createVerticalGlue());

		Box boxButtons = Box.createHorizontalBox();
		boxButtons.add(Box.createHorizontalGlue());
		boxButtons.add(button);

		dialogBox.add(boxButtons);

		setContentPane(dialogBox); // set the dialog’s pane

		setDefaultCloseOperation(DISPOSE_ON_CLOSE); // click on X close

		pack(); // size the dialog

		setVisible(true); // show the dialog


	}

}
