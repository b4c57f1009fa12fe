/*
 * Walks the user through calibrating a weighing scale in five wizard steps and stores the result
 * in the application configuration. From construction on, a private DeviceScale is watched by an
 * observer. Each reading it publishes is formatted and pushed to the wizard's weight display. The
 * second and third steps take raw scale values, first with the platform empty and then with a
 * sample on it. The input step turns the typed sample weight into kilograms, saves all three
 * numbers and restarts the scale with them, while Cancel and Finish both stop that scale and
 * detach its observers before closing the window.
 */
package com.bravatra.scale;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.scale.DeviceScale;
import com.peltalia.pos.scale.ScaleMonitorObservable;
import com.bravatra.wizard.CancelAction;
import com.bravatra.wizard.FinishAction;
import com.bravatra.wizard.JWizardComponents;
import com.bravatra.wizard.JWizardFrame;
import com.bravatra.wizard.JWizardPanel;
import com.bravatra.wizard.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panels reach each other through switchPanel with the PANEL_* indexes, so these values must match
 * the indexes passed to addWizardPanel in init.
 */
public class CalibrationWizard extends JWizardFrame {

	public static final int PANEL_FIRST = 0;
	public static final int PANEL_SECOND = 1;
	public static final int PANEL_THIRD = 2;
	public static final int PANEL_INPUT = 3;
	public static final int PANEL_LAST = 4;
	DeviceScale m_Scale;
	ScaleMonitorObserver scaleObserver;
	ScaleMonitorObservable observableScale;
	JWizardPanel panel;
	/**
	 * Last formatted reading, such as "1.235"; each call to the observer's update replaces it.
	 */
	String m_Weight = "0.000";
	/**
	 * emptyValue and calibrationValue hold raw readings taken by the second and third panels, and
	 * calibrationWeight is the sample weight in kilograms set by the input panel. Nothing in this
	 * class changes emptyWeight from 0.0; it is only passed on to the rebuilt scale.
	 */
	public long emptyValue = 0;
	public double emptyWeight = 0.0d;
	public long calibrationValue = 0;
	public double calibrationWeight = 0.0d;
	protected AppConfig m_Config;
	protected AppView m_App;

	public CalibrationWizard(AppView oApp, AppConfig config) {

		m_App = oApp;
		// Panels and the cancel and finish actions are built before any scale exists, so they must
		// not read m_Scale while they are being set up.
		init();

		// The application's own scale is told to stop listening while the wizard drives its own
		// DeviceScale.
		if (m_App.getDeviceScale() != null) {
			m_App.getDeviceScale().stopListening();
		}

		m_Config = config;

		// Uses the same argument order as the rebuild in ChooserWizardPanel.next, but every
		// captured value is zero because nothing has been measured yet.
		m_Scale = new DeviceScale(Boolean.TRUE, 0, 0.0, 0, 0.0);
		observableScale = new ScaleMonitorObservable(m_Scale);
		// Creating the observer also starts the monitor thread, so readings begin to flow before
		// the constructor returns.
		scaleObserver = new ScaleMonitorObserver(observableScale);

	}

	private void init() {

		setTitle("Weighing Scale Calibration");

		panel = null;
		panel = new FirstWizardPanel(getWizardComponents());
		getWizardComponents().addWizardPanel(PANEL_FIRST, panel);
		panel = new SecondWizardPanel(getWizardComponents());
		getWizardComponents().addWizardPanel(PANEL_SECOND, panel);
		panel = new ThirdWizardPanel(getWizardComponents());
		getWizardComponents().addWizardPanel(PANEL_THIRD, panel);
		panel = new ChooserWizardPanel(getWizardComponents());
		getWizardComponents().addWizardPanel(PANEL_INPUT, panel);
		panel = new LastWizardPanel(getWizardComponents());
		getWizardComponents().addWizardPanel(PANEL_LAST, panel);

		// Cancel and finish share the same teardown. Deleting the observers keeps later
		// notifications from reaching update after the window is disposed.
		getWizardComponents().setCancelAction(new CancelAction(getWizardComponents()) {

			@Override
			public void performAction() {
				System.out.println("Canceled. Shutting down scale...");

				if (m_Scale != null) {
					m_Scale.stopListening();
				}
                                
                                if(observableScale != null){
                                    observableScale.deleteObservers();
                                }

				dispose();
			}
		});

		getWizardComponents().setFinishAction(new FinishAction(getWizardComponents()) {

			@Override
			public void performAction() {
				System.out.println("Finished. Shutting down scale...");

				if (m_Scale != null) {
					m_Scale.stopListening();
				}
                                
                                if(observableScale != null){
                                    observableScale.deleteObservers();
                                }
                            
				dispose();
			}
		});

		setSize(500, 300);

		Utilities.centerComponentOnScreen(this);
	}

	public class ScaleMonitorObserver implements Observer {

		@SuppressWarnings(value = {"SleepWhileInLoop", "CallToThreadDumpStack"})

		public ScaleMonitorObserver(ScaleMonitorObservable scaleConnection) {

			// Registration comes before the thread starts, so no reading is published while no
			// observer is attached.
			scaleConnection.addObserver(this);

			new Thread(scaleConnection).start();

		}

		@Override
		public void update(Observable scaleConnection, Object state) {

			// Runs on the monitor thread. The state is parsed from its text form, and a
			// non-numeric value throws here on that thread. For example, 1.23456 becomes "1.235",
			// and NaN formats as "NaN".
			Double weight = Double.parseDouble(state.toString());

			m_Weight = String.format("%.3f", weight);

			showScaleReading(m_Weight);

		}
	}

	public void showDialog() {
		this.setVisible(true);
	}

	private void showScaleReading(String weight) {

		// A NaN reading is shown as "---" and not as a number.
		if (weight.equals("NaN")) {

			getWizardComponents().setPanelWeight("---");

		} else {

			getWizardComponents().setPanelWeight(weight);

		}
	}

	class LabelWizardPanel extends JWizardPanel {

		public LabelWizardPanel(JWizardComponents wizardComponents, String label) {
			super(wizardComponents);
			setLayout(new GridBagLayout());
			add(new JLabel(label), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
															GridBagConstraints.CENTER, GridBagConstraints.BOTH,
															new Insets(0, 0, 0, 0), 0, 0));
		}
	}

	class FirstWizardPanel extends LabelWizardPanel {

		public FirstWizardPanel(JWizardComponents wizardComponents) {
			super(wizardComponents, "Make sure the weighing scale is level and the platform is clean.");
			setPanelTitle("");
		}
	}

	class SecondWizardPanel extends LabelWizardPanel {

		public SecondWizardPanel(JWizardComponents wizardComponents) {
			super(wizardComponents, "Remove all weights from the platform, and adjust weight to zero.");
			setPanelTitle("");
		}

		@Override
		public void next() {

			// Raw value with the platform empty. It becomes the zero point passed to
			// saveCalibrationProperties and to the rebuilt scale.
			emptyValue = m_Scale.getValue();

			switchPanel(PANEL_THIRD);
		}

		@Override
		public void back() {
			switchPanel(PANEL_FIRST);
		}
	}

	class ThirdWizardPanel extends LabelWizardPanel {

		public ThirdWizardPanel(JWizardComponents wizardComponents) {
			super(wizardComponents, "Place the sample weight on weighing platform.");
			setPanelTitle("");
		}

		@Override
		public void next() {

			// Raw value with the sample in place, paired with the weight typed on the next panel.
			calibrationValue = m_Scale.getValue();

			System.out.println(calibrationValue);

			switchPanel(PANEL_INPUT);
		}

		@Override
		public void back() {
			switchPanel(PANEL_SECOND);
		}
	}

	class ChooserWizardPanel extends JWizardPanel {

		private JTextField txtWeight;
		private JRadioButton optionGram;
		private JRadioButton optionKilo;
		private ButtonGroup bg;
		/**
		 * 0 means no unit chosen yet, 1 means grams and 2 means kilograms. sampleWeight stays 0
		 * until the field holds a positive number.
		 */
		private int selectedOption = 0;
		private double sampleWeight = 0.0d;

		public ChooserWizardPanel(JWizardComponents wizardComponents) {
			super(wizardComponents, "");
			init();
		}

		private void init() {

			txtWeight = new JTextField();
			txtWeight.setColumns(4);
			optionGram = new JRadioButton();
			optionKilo = new JRadioButton();

			// Group the radio buttons.
			ButtonGroup bg = new ButtonGroup();
			bg.add(optionGram);
			bg.add(optionKilo);

			setLayout(new GridBagLayout());
			add(new JLabel("Enter the sample weight placed: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
																						GridBagConstraints.WEST, GridBagConstraints.BOTH,
																						new Insets(0, 0, 0, 0), 0, 0));
			add(txtWeight, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
													GridBagConstraints.WEST, GridBagConstraints.BOTH,
													new Insets(0, 0, 0, 0), 0, 0));

			txtWeight.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					updateWeight();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					updateWeight();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					updateWeight();
				}

				// Runs on every edit. Empty or non-numeric text makes parseDouble throw and is
				// handled without a message, but zero or a negative number also pops a dialog.
				// Typing "0.5" shows the error twice, once for "0" and once for "0.", since both
				// parse to 0.0.
				public void updateWeight() {
					try {
						if (Double.parseDouble(txtWeight.getText()) <= 0) {
							sampleWeight = 0.0d;
							setNextButtonEnabled(false);
							JOptionPane.showMessageDialog(null, "Error: Please enter the sample weight", "Error Massage", JOptionPane.ERROR_MESSAGE);
						} else {
							sampleWeight = Double.parseDouble(txtWeight.getText());
							// Next is enabled only when a unit is also chosen. The radio listeners
							// call update to cover the case where the unit is picked after the
							// weight.
							if (selectedOption == 1 || selectedOption == 2) {
								setNextButtonEnabled(true);
							}
						}
					} catch (Exception e) {
						sampleWeight = 0.0d;
						setNextButtonEnabled(false);
					}
				}
			});

			add(optionGram, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
													GridBagConstraints.WEST, GridBagConstraints.BOTH,
													new Insets(0, 0, 0, 0), 0, 0));
			optionGram.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only selection events count; the deselection fired for the other button in
					// the group leaves selectedOption alone.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						selectedOption = 1;
						update();
					}
				}
			});
			add(new JLabel("Gram"), new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
															GridBagConstraints.WEST, GridBagConstraints.BOTH,
															new Insets(0, 0, 0, 0), 0, 0));
			add(optionKilo, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
													GridBagConstraints.WEST, GridBagConstraints.BOTH,
													new Insets(0, 0, 0, 0), 0, 0));
			optionKilo.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						selectedOption = 2;
						update();
					}
				}
			});
			add(new JLabel("Kilo Gram"), new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
																GridBagConstraints.WEST, GridBagConstraints.BOTH,
																new Insets(0, 0, 0, 0), 0, 0));
		}

		@Override
		public void update() {
			// Next needs both a unit and a positive weight. Example: 250 typed with no unit chosen
			// keeps it disabled.
			setNextButtonEnabled((selectedOption == 1 || selectedOption == 2) && sampleWeight > 0);
		}

		@Override
		public void next() {

			// Same test as update, so Next does nothing unless both conditions hold.
			if ((selectedOption == 1 || selectedOption == 2) && sampleWeight > 0) {

				if (selectedOption == 1) {
					// Grams become kilograms: 500 with Gram gives 0.5, while 0.5 with Kilo Gram
					// stays 0.5.
					calibrationWeight = sampleWeight / 1000.0d;
				} else {
					calibrationWeight = sampleWeight;
				}

				// Saved before the restart, so the values are stored even if rebuilding the scale
				// throws.
				saveCalibrationProperties(emptyValue, calibrationValue, calibrationWeight);

				try {

					// The old scale is stopped and its observers dropped first, so the old
					// observable no longer notifies this wizard.
					m_Scale.stopListening();

                                        if(observableScale != null){
                                            observableScale.deleteObservers();
                                        }
                            
					// emptyWeight is still 0.0 at this point.
					m_Scale = new DeviceScale(Boolean.TRUE, emptyValue, emptyWeight, calibrationValue, calibrationWeight);

					observableScale = new ScaleMonitorObservable(m_Scale);
					scaleObserver = new ScaleMonitorObserver(observableScale);

					// Only reached if the restart succeeded. On an exception the wizard stays on
					// this panel and the message is printed and shown.
					switchPanel(PANEL_LAST);

				} catch (Exception e) {

					System.err.println(e.getMessage());
					JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "Error Massage", JOptionPane.ERROR_MESSAGE);

				}
			}
		}

		@Override
		public void back() {
			// Going back returns to the sample step, so the user can take calibrationValue again
			// before re-entering the weight.
			switchPanel(PANEL_THIRD);
		}
	}

	class OptionWizardPanel extends LabelWizardPanel {

		public OptionWizardPanel(JWizardComponents wizardComponents, String option) {
			super(wizardComponents, "Option " + option + " was choosed");
			setPanelTitle("Option " + option + " panel");
		}

		@Override
		public void next() {
			switchPanel(PANEL_LAST);
		}

		@Override
		public void back() {
			switchPanel(PANEL_INPUT);
		}
	}

	class LastWizardPanel extends LabelWizardPanel {

		public LastWizardPanel(JWizardComponents wizardComponents) {
			super(wizardComponents, "Calibration completed. You can finish now.");
		}
	}

        public void loadCalibrationProperties() {
		// Reads the keys written by saveCalibrationProperties. A missing or non-numeric property
		// makes the parse throw, and the fields keep whatever was already assigned before that
		// point.
		emptyValue = Long.parseLong(m_Config.getProperty("Scale.emptyValue"));
		calibrationValue = Long.parseLong(m_Config.getProperty("Scale.calibrationValue"));
		calibrationWeight = Double.parseDouble(m_Config.getProperty("Scale.calibrationWeight"));
	}

	public void saveCalibrationProperties(long emptyValue, long calibrationValue, double calibrationWeight) {

		// Values are stored as strings, for example 0.5 becomes "0.5". The parameters shadow the
		// fields of the same name, so the fields are not changed here.
		m_Config.setProperty("Scale.emptyValue", Long.toString(emptyValue));
		m_Config.setProperty("Scale.calibrationValue", Long.toString(calibrationValue));
		m_Config.setProperty("Scale.calibrationWeight", Double.toString(calibrationWeight));
	}
}
