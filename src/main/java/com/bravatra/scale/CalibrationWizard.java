/*
 * Runs a five-step wizard that calibrates a weighing scale: an intro, a raw reading with the
 * platform empty, a raw reading with a sample weight on it, entry of the sample's weight and unit,
 * and a completion page. The constructor pauses the application's scale and starts the wizard's
 * own DeviceScale, whose observable runs on a new thread and feeds readings to the wizard's weight
 * display through ScaleMonitorObserver. The input step converts the weight to kilograms, writes
 * three properties into AppConfig and restarts the scale with the recorded figures. Cancel and
 * finish both stop the scale, drop its observers and dispose the frame.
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

public class CalibrationWizard extends JWizardFrame {

    /**
     * Panel indexes, used both to register panels and as targets of switchPanel.
     */
    public static final int PANEL_FIRST = 0;
    public static final int PANEL_SECOND = 1;
    public static final int PANEL_THIRD = 2;
    public static final int PANEL_INPUT = 3;
    public static final int PANEL_LAST = 4;

    DeviceScale scale;
    CalibrationWizard.ScaleMonitorObserver observer;
    ScaleMonitorObservable observable;

    JWizardPanel currentPanel;

    /**
     * Last reading as shown, formatted with three decimals in the default locale.
     */
    String weightText = "0.000";

    /**
     * Raw reading captured when the empty step advances; stays 0 until then.
     */
    public long emptyValue = 0;
    public double emptyWeight = 0;

    /**
     * Raw reading captured with the sample on the platform, and the sample's weight in kilograms.
     */
    public long calibrationValue = 0;
    public double calibrationWeight = 0;

    protected AppConfig m_Config;
    protected AppView m_App;

    public CalibrationWizard(AppView app, AppConfig config) {

        m_App = app;
        // Panels are built before scale exists, which works because they read the scale field only
        // when their next runs.
        setupWizard();

        //If we have a scale, stop it since the wizard opens its own
        if (m_App.getDeviceScale() != null) {
            m_App.getDeviceScale().stopListening();
        }

        this.m_Config = config;

        // The zeros sit in the positions that the input step later fills with emptyValue,
        // emptyWeight, calibrationValue and calibrationWeight.
        scale = new DeviceScale(true, 0, 0, 0, 0);
        observable = new ScaleMonitorObservable(scale);
        // Creating the observer both subscribes it and starts the monitor thread.
        observer = new ScaleMonitorObserver(observable);
    }


    private void setupWizard() {

        setTitle("Weighing Scale Calibration");

        currentPanel = null;

        // currentPanel is reused for each registration and ends up holding the completion panel.
        currentPanel = new IntroPanel(getWizardComponents());
        getWizardComponents().addWizardPanel(PANEL_FIRST, currentPanel);

        currentPanel = new EmptyWeightPanel(getWizardComponents());
        getWizardComponents().addWizardPanel(PANEL_SECOND, currentPanel);

        currentPanel = new SampleWeightPanel(getWizardComponents());
        getWizardComponents().addWizardPanel(PANEL_THIRD, currentPanel);

        currentPanel = new SampleInputPanel(getWizardComponents());
        getWizardComponents().addWizardPanel(PANEL_INPUT, currentPanel);

        currentPanel = new CompletionPanel(getWizardComponents());
        getWizardComponents().addWizardPanel(PANEL_LAST, currentPanel);

        getWizardComponents().setCancelAction(new CancelAction(getWizardComponents()) {
                                                  public void performAction() {
                                                      System.out.println("Canceled. Shutting down scale...");

                                                      // Removing observers stops readings from reaching
                                                      // the weight display of a frame that is being
                                                      // disposed.
                                                      if (scale != null) scale.stopListening();

                                                      if (observable != null) observable.deleteObservers();

                                                      dispose();
                                                  }
                                              }
        );

        getWizardComponents().setFinishAction(new FinishAction(getWizardComponents()) {
                                                  public void performAction() {
                                                      System.out.println("Finished. Shutting down scale...");

                                                      if (scale != null) scale.stopListening();

                                                      if (observable != null) observable.deleteObservers();

                                                      dispose();
                                                  }
                                              }
        );


        // Sizing comes before centering so the centering uses the final 500 by 300 size.
        setSize(500, 300);
        Utilities.centerComponentOnScreen(this);


    }

    /**
     * Each instance registers itself and starts its own thread running the observable, so every
     * scale restart creates another monitor thread.
     */
    public class ScaleMonitorObserver implements Observer {
        public ScaleMonitorObserver(ScaleMonitorObservable observable) {
            observable.addObserver(this);

            Thread monitorThread = new Thread(observable);
            monitorThread.start();
        }

        public void update(Observable o, Object arg) {
            // Formatting a NaN reading yields "NaN", which showWeight turns into "---".
            Double w = Double.parseDouble(arg.toString());
            weightText = String.format("%.3f", w);
            showWeight(weightText);
        }
    }

    public void showDialog() {
        setVisible(true);
    }


    private void showWeight(String w) {
        // A reading that is not a number shows as dashes rather than "NaN".
        if (w.equals("NaN")) {
            getWizardComponents().setPanelWeight("---");
        } else {
            getWizardComponents().setPanelWeight(w);
        }
    }

    /**
     * A panel holding one label centred by a single-cell GridBagLayout.
     */
    class MessagePanel extends JWizardPanel {
        public MessagePanel(JWizardComponents wizardComponents, String message) {
            super(wizardComponents);
            setLayout(new GridBagLayout());

            add(new JLabel(message), new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
    }


    class IntroPanel extends MessagePanel {
        public IntroPanel(JWizardComponents wizardComponents) {
            super(wizardComponents, "Make sure the weighing scale is level and the platform is clean.");
            setPanelTitle("");
        }
    }


    class EmptyWeightPanel extends MessagePanel {
        public EmptyWeightPanel(JWizardComponents wizardComponents) {
            super(wizardComponents, "Remove all weights from the platform, and adjust weight to zero.");
            setPanelTitle("");
        }

        public void next() {
            // The reading is taken at the moment the user advances, so the platform must be empty
            // then.
            emptyValue = scale.getValue();
            switchPanel(PANEL_THIRD);
        }

        public void back() {
            switchPanel(PANEL_FIRST);
        }
    }

    class SampleWeightPanel extends MessagePanel {
        public SampleWeightPanel(JWizardComponents wizardComponents) {
            super(wizardComponents, "Place the sample weight on weighing platform.");
            setPanelTitle("");
        }

        public void next() {
            // Taken when the user advances, with the sample still on the platform.
            calibrationValue = scale.getValue();
            System.out.println(calibrationValue);
            switchPanel(PANEL_INPUT);
        }

        public void back() {
            // Going back lets the empty reading be taken again.
            switchPanel(PANEL_SECOND);
        }
    }

    class SampleInputPanel extends JWizardPanel {
        private JTextField weightField;
        private JRadioButton gramButton;
        private JRadioButton kilogramButton;
        private ButtonGroup unitGroup;
        /**
         * 0 while no unit is chosen, 1 for grams, 2 for kilograms.
         */
        private int unitSelection = 0;
        /**
         * Kept at 0 whenever the text is not a positive number, which keeps Next disabled.
         */
        private double sampleWeight = 0;

        public SampleInputPanel(JWizardComponents wizardComponents) {
            super(wizardComponents, "");
            buildPanel();
        }

        private void buildPanel() {
            weightField = new JTextField();
            weightField.setColumns(4);

            gramButton = new JRadioButton();
            kilogramButton = new JRadioButton();

            ButtonGroup buttons = new ButtonGroup();

            buttons.add(gramButton);
            buttons.add(kilogramButton);

            //set grid bag layout manager
            setLayout(new GridBagLayout());

            add(new JLabel("Enter the sample weight placed: "), new GridBagConstraints(0,
                    0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            add(weightField, new GridBagConstraints(1,
                    0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            weightField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent e) {
                    validateWeight();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    validateWeight();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    validateWeight();
                }

                // Runs on every edit. Empty or non-numeric text such as "" or "-" fails to parse
                // and only disables Next; a parsed value of 0 or below, such as "-5", also shows
                // an error dialog on each such edit. A positive value enables Next only when a
                // unit is already chosen.
                public void validateWeight() {

                    try {

                        double w = Double.parseDouble(weightField.getText());
                        if (w <= 0) {
                            sampleWeight = 0;
                            setNextButtonEnabled(false);
                            JOptionPane.showMessageDialog(null, "Error: Please enter the sample weight", "Error Massage",
                                    JOptionPane.ERROR_MESSAGE);
                        } else {
                            sampleWeight = Double.parseDouble(weightField.getText());
                            if (unitSelection == 1 || unitSelection == 2) {
                                setNextButtonEnabled(true);
                            }
                        }
                    }catch (Exception e){
                        sampleWeight = 0;
                        setNextButtonEnabled(false);
                    }
                }
            });

            add(gramButton, new GridBagConstraints(1,
                    1, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            gramButton.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        unitSelection = 1;
                        update();
                    }
                }
            });

            add(new JLabel("Gram"), new GridBagConstraints(2,
                    1, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            add(kilogramButton, new GridBagConstraints(1,
                    2, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            kilogramButton.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        unitSelection = 2;
                        update();
                    }
                }
            });

            add(new JLabel("Kilo Gram"), new GridBagConstraints(2,
                    2, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        }

        public void update() {
            // Re-evaluated when a unit button is selected, so a weight typed before choosing a
            // unit enables Next then.
            setNextButtonEnabled((unitSelection == 1 || unitSelection == 2) && sampleWeight > 0);

        }

        public void next() {
            // The same condition is checked again here, so next does nothing while the input is
            // incomplete.
            if ((unitSelection == 1 || unitSelection == 2) && sampleWeight > 0) {
                // Grams are converted to kilograms: 500 entered as grams stores 0.5, while 2
                // entered as kilograms stores 2.0.
                if (unitSelection == 1) calibrationWeight = (sampleWeight / 1000.0);
                else calibrationWeight = sampleWeight;

                // Properties are written before the restart, so they stay written even if the
                // restart below throws.
                saveCalibrationProperties(emptyValue, calibrationValue, calibrationWeight);

                try {
                    //restart scale monitor with the calibration information
                    scale.stopListening();

                    if (observable != null) observable.deleteObservers();

                    // Replaces the scale and observable with ones built from the recorded figures;
                    // emptyWeight keeps its initial 0.
                    scale = new DeviceScale(true, emptyValue, emptyWeight, calibrationValue, calibrationWeight);
                    observable = new ScaleMonitorObservable(scale);
                    observer = new ScaleMonitorObserver(observable);

                    switchPanel(PANEL_LAST);
                } catch (Exception e) {
                    // A failure leaves the wizard on this panel; the message is printed and shown.
                    System.err.println(e.getMessage());
                    JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "Error Massage", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        public void back() {
            // Returns to the sample step so the sample reading can be retaken.
            switchPanel(PANEL_THIRD);
        }
    }

    class OptionPanel extends MessagePanel {
        public OptionPanel(JWizardComponents wizardComponents, String option) {
            super(wizardComponents, "Option " + option + " was choosed");
            setPanelTitle("Option " + option + " panel");
        }

        /**
         * Moves from the input step's index to completion and back.
         */
        public void next() {
            switchPanel(PANEL_LAST);
        }

        public void back() {
            switchPanel(PANEL_INPUT);
        }
    }


    class CompletionPanel extends MessagePanel {
        public CompletionPanel(JWizardComponents wizardComponents) {
            super(wizardComponents, "Calibration completed. You can finish now.");
        }
    }

    /**
     * Reads the three values that saveCalibrationProperties writes; text that is not a number
     * makes the parse throw.
     */
    public void loadCalibrationProperties() {
        emptyValue = Long.parseLong(m_Config.getProperty("Scale.emptyValue"));
        calibrationValue = Long.parseLong(m_Config.getProperty("Scale.calibrationValue"));
        calibrationWeight = Double.parseDouble(m_Config.getProperty("Scale.calibrationWeight"));
    }

    /**
     * Stores the values with Long.toString and Double.toString so that loadCalibrationProperties
     * can parse them back with the matching methods.
     */
    public void saveCalibrationProperties(long e, long c, double w) {
        m_Config.setProperty("Scale.emptyValue", Long.toString(e));
        m_Config.setProperty("Scale.calibrationValue", Long.toString(c));
        m_Config.setProperty("Scale.calibrationWeight", Double.toString(w));
    }

}
