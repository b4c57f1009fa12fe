/*
 * Runs a five-step Swing wizard that calibrates a weighing scale from two raw readings and one
 * known sample weight. The constructor builds the panels and stops the application's scale. It
 * then starts its own DeviceScale with zero calibration, whose observable feeds a
 * ScaleMonitorObserver that pushes each formatted reading into the wizard's weight display. The
 * second and third panels store the raw empty and loaded readings in fields. The input panel turns
 * the typed sample into kilograms, writes all three values to AppConfig and restarts the scale
 * with them. Cancel and Finish both stop the current scale, detach its observers and dispose the
 * window.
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
     * Indexes passed to addWizardPanel in init() and to switchPanel in each panel's next() and
     * back(). Navigation jumps by these numbers, so each panel must be registered under the index
     * the others switch to.
     */
    public static final int PANEL_FIRST = 0;
    public static final int PANEL_SECOND = 1 ;
    public static final int PANEL_THIRD = 2 ;
    public static final int PANEL_INPUT = 3 ;
    public static final int PANEL_LAST = 4 ;
    
    /**
     * The scale being read right now. The input panel's next() replaces it with a newly calibrated
     * instance, and cancel and finish read this field, so they stop whichever instance is current.
     */
    DeviceScale m_Scale;
    
    /**
     * Observer and observable for m_Scale; recalibration replaces both together with the scale.
     */
    ScaleMonitorObserver scaleObserver;
    ScaleMonitorObservable observableScale;
    
    JWizardPanel panel;
    
    /**
     * Last reading as formatted by ScaleMonitorObserver.update, with three decimals.
     */
    String m_Weight = "0.000";
    
    /**
     * emptyValue and calibrationValue are raw m_Scale.getValue() counts taken on the second and
     * third panels, and calibrationWeight is in kilograms from the input panel. emptyWeight is
     * passed to the restarted scale as it stands and is not assigned anywhere in this class.
     */
    public long emptyValue = 0;
    public double emptyWeight = 0;
    public long calibrationValue = 0;
    public double calibrationWeight = 0;
    
    /**
     * Components
     */
    protected AppConfig m_Config;
    protected AppView m_App;
    
    public CalibrationWizard(AppView App, AppConfig config) {
        
        // Intialize me
        this.m_App = App;
        // init() runs before m_Config and m_Scale are set. This works because the panels touch
        // m_Scale only inside next() and the config only when the input panel saves, both after
        // the constructor has returned.
        init();

        // Stop any local DeviceScale
        if (m_App.getDeviceScale() != null)
        {
            m_App.getDeviceScale().stopListening();
        }
        
        m_Config = config;
        
        // Start a new DeviceScale
        m_Scale = new DeviceScale(
                true, 
                0, // default value for empty value
                0.0, // default value for empty weight
                0, // default value for calibration value
                0.0 // default value for calibration weight
        );
        
        // Creating the observer registers it and starts a thread running the observable, so
        // readings reach the display from the first panel on.
        observableScale = new ScaleMonitorObservable(m_Scale);
        scaleObserver = new ScaleMonitorObserver(observableScale);
    }
    
    private void init()
    {
        
        setTitle("Weighing Scale Calibration");
        
        // The same field serves as a temporary for each panel in turn; afterwards it refers only
        // to the last one added.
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
        
        // Cancel and finish share the same teardown: stop the current scale, detach observers so
        // no further readings reach the window, then dispose. The null checks guard fields that
        // are only assigned after init() has run.
        getWizardComponents().setCancelAction(new CancelAction(getWizardComponents()) {

            @Override
            public void performAction() {
                System.out.println("Canceled. Shutting down scale...");
                
                if (m_Scale != null)
                {
                    m_Scale.stopListening();
                }
                
                if (observableScale != null)
                {
                    observableScale.deleteObservers();
                }
                
                dispose();
            }
        });

        getWizardComponents().setFinishAction(new FinishAction(getWizardComponents()) {
            @Override
            public void performAction() {
                System.out.println("Finished. Shutting down scale...");
                
                if (m_Scale != null)
                {
                    m_Scale.stopListening();
                }
                
                if (observableScale != null)
                {
                    observableScale.deleteObservers();
                }
                
                dispose();
            }
        });
        
        setSize(500,300);
        Utilities.centerComponentOnScreen(this);        
    }
    
    // Observer class for ScaleMonitorObservable
    public class ScaleMonitorObserver implements Observer {

        // Constructs a new instance, registering it with the observable
        // object and then starts a new thread for the observable
        public ScaleMonitorObserver(ScaleMonitorObservable observable) {
            // Each new observer also starts one more thread on the observable. The recalibration
            // step stops the old scale and deletes the old observers before it creates a
            // replacement.
            observable.addObserver(this);
            Thread t = new Thread(observable);
            t.start();
        }

        @Override
        public void update(Observable o, Object arg) {
            // The argument is converted through its string form, and a non-numeric value throws
            // NumberFormatException out of update. Example: 1.23456 is shown as "1.235".
            // String.format uses the default locale, which can change the decimal separator.
            Double weight=Double.parseDouble(arg.toString());
            m_Weight = String.format("%.3f", weight);
            showScaleReading(m_Weight);
        }
    }

    /**
     * Only makes the frame visible; the reading thread has been running since the constructor.
     */
    public void showDialog()
    {
        this.setVisible(true);
    }
    
    private void showScaleReading(String line)
    {
        // String.format renders NaN as "NaN", and the display shows "---" in its place.
        if (line.equals("NaN"))
        {
            this.getWizardComponents().setPanelWeight("---");
        }
        else
        {
            this.getWizardComponents().setPanelWeight(line);
        }
    }
    
    /**
     * Base for the text-only steps: a single label placed in one GridBagLayout cell that fills the
     * panel.
     */
    class LabelWizardPanel extends JWizardPanel {

        public LabelWizardPanel(JWizardComponents wizardComponents, String msg) {
            super(wizardComponents);
            setLayout(new GridBagLayout());
            add(new JLabel(msg),
                    new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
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
            // Captures the raw reading with the platform empty; this becomes emptyValue in the
            // saved calibration.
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
            // Captures the raw reading with the sample on the platform, and also prints it to
            // standard output.
            calibrationValue = m_Scale.getValue();
            System.out.println(calibrationValue);
            switchPanel(PANEL_INPUT);
        }

        @Override
        public void back() {
            switchPanel(PANEL_SECOND);
        }
    }
    
    /**
     * Collects the sample weight and its unit. Next is enabled only when the text parses to a
     * positive number and a unit is chosen.
     */
    class ChooserWizardPanel extends JWizardPanel {

        
        private JTextField txtWeight;
        private JRadioButton optionGram;
        private JRadioButton optionKilo;
        private ButtonGroup bg;
        
        /**
         * 0 means no unit chosen, 1 means gram, 2 means kilogram.
         */
        private int selectedOption = 0;
        /**
         * Last positive value typed, or 0.0 whenever the text is empty, unparsable or not
         * positive.
         */
        private double sampleWeight = 0.0;
                        
        public ChooserWizardPanel(JWizardComponents wizardComponents) {
            super(wizardComponents, "");
            init();
        }

        private void init() {
            txtWeight = new JTextField();
            // Four columns only sets the preferred width; longer input is still accepted.
            txtWeight.setColumns(4);
            
            optionGram = new JRadioButton();
            optionKilo = new JRadioButton();
            
            ButtonGroup group = new ButtonGroup();
            group.add(optionGram);
            group.add(optionKilo);

            setLayout(new GridBagLayout());
            
            // Row 0 holds the prompt and the text field. Rows 1 and 2 each hold a radio button in
            // column 1 and its unit label in column 2.
            add(new JLabel("Enter the sample weight placed: "),
                    new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            
            add(txtWeight,
                    new GridBagConstraints(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            
            // Every change re-validates the whole text, so sampleWeight and the Next button follow
            // each keystroke.
            txtWeight.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent ev) {
                    checkSampleWeight();
                }

                @Override
                public void removeUpdate(DocumentEvent ev) {
                    checkSampleWeight();
                }
                
                @Override
                public void insertUpdate(DocumentEvent ev) {
                    checkSampleWeight();
                }                        

                public void checkSampleWeight()
                {
                    try
                    {
                        // Empty or non-numeric text throws and lands in the catch, which disables
                        // Next silently. A parsed value of zero or less, such as "0" or "-2", also
                        // shows an error dialog on that keystroke.
                        if (Double.parseDouble(txtWeight.getText()) <= 0.0)
                        {
                            sampleWeight = 0.0;
                            setNextButtonEnabled(false);
                            JOptionPane.showMessageDialog(null, "Error: Please enter the sample weight", "Error Massage", JOptionPane.ERROR_MESSAGE);
                        }
                        else
                        {
                            sampleWeight = Double.parseDouble(txtWeight.getText());
                            // A positive value enables Next only once a unit is chosen. Otherwise
                            // the button keeps its state until a radio button's listener calls
                            // update().
                            if (selectedOption==1 || selectedOption==2)
                            {
                                setNextButtonEnabled(true);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        sampleWeight = 0.0;
                        setNextButtonEnabled(false);
                    }
                }
            });
            
            add(optionGram,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            
            optionGram.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // 1 is ItemEvent.SELECTED. The deselect event from the other button in the
                    // group is ignored, so selectedOption holds the button just chosen.
                    if(e.getStateChange() == 1)
                    {
                        selectedOption = 1;
                        update();
                    }
                }
            });
            add(new JLabel("Gram"),
                    new GridBagConstraints(2, 1, 1, 1, 0, 0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            
            add(optionKilo,
                    new GridBagConstraints(1, 2, 1, 1, 0, 0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            
            optionKilo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if(e.getStateChange() == 1)
                    {
                        selectedOption = 2;
                        update();
                    }
                }
            });
            add(new JLabel("Kilo Gram"),
                    new GridBagConstraints(2, 2, 1, 1, 0, 0,
                    GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            
        }

        @Override
        public void update() {
            // Recomputes Next from both conditions, so choosing a unit after typing a valid weight
            // enables it.
            setNextButtonEnabled((selectedOption==1 || selectedOption==2) && sampleWeight > 0.0);
        }

        @Override
        public void next() {
            // Repeats the check from update(); if it fails, next() does nothing and this panel
            // stays shown.
            if ((selectedOption==1 || selectedOption==2) && sampleWeight > 0.0)
            {
                // Grams are converted to kilograms: 500 with Gram selected gives calibrationWeight
                // 0.5, while 0.5 with Kilo Gram stays 0.5.
                if (selectedOption==1)
                {
                    calibrationWeight = sampleWeight/1000;
                }
                else
                {
                    calibrationWeight = sampleWeight;
                }
                
                // Save the calibration properties
                saveCalibrationProperties(
                        emptyValue,
                        calibrationValue,
                        calibrationWeight
                );
                
                // Restart the scale with the new calibration
                try
                {
                    // Stopping the old scale and detaching its observers first leaves only the new
                    // thread feeding readings. If this block throws, the message is shown and
                    // the wizard stays here with the settings already saved.
                    m_Scale.stopListening();
                    
                    if (observableScale != null)
                    {
                        observableScale.deleteObservers();
                    }
                    
                    // The replacement scale is built from the two captured raw values and the
                    // kilogram weight, with emptyWeight passed as its field value.
                    m_Scale = new DeviceScale(
                            true, 
                            emptyValue, 
                            emptyWeight, 
                            calibrationValue, 
                            calibrationWeight
                    );
                    
                    // A new observable and observer restart the reading thread for the new scale,
                    // so the display resumes with calibrated weights.
                    observableScale = new ScaleMonitorObservable(m_Scale);
                    scaleObserver = new ScaleMonitorObserver(observableScale);
                    
                    switchPanel(PANEL_LAST);
                }
                catch (Exception e)
                {
                    System.err.println(e.getMessage());
                    JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "Error Massage", JOptionPane.ERROR_MESSAGE);
                }
                
            }
        }

        @Override
        public void back() {
            switchPanel(PANEL_THIRD);
        }
    }

    class OptionWizardPanel extends LabelWizardPanel {

        public OptionWizardPanel(JWizardComponents wizardComponents, String opt) {
            super(wizardComponents, "Option " + opt + " was choosed");
            setPanelTitle("Option " + opt + " panel");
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
            // Final step; leaving it runs the finish action set in init(), which tears down the
            // scale.
            super(wizardComponents, "Calibration completed. You can finish now.");
        }
    }
    
    /**
     * Reads the three calibration values back from AppConfig in order. A value that does not parse
     * throws NumberFormatException, leaving any earlier fields already updated.
     */
    public void loadCalibrationProperties()
    {
        this.emptyValue = Long.parseLong(m_Config.getProperty("Scale.emptyValue"));
        this.calibrationValue = Long.parseLong(m_Config.getProperty("Scale.calibrationValue"));
        this.calibrationWeight = Double.parseDouble(m_Config.getProperty("Scale.calibrationWeight"));
    }
    
    /**
     * Stores the values as strings under the same three keys loadCalibrationProperties reads, and
     * the toString/parse round trip gives back the same numbers. emptyWeight is not stored.
     */
    public void saveCalibrationProperties(long emptyValue, long calibrationValue, double calibrationWeight)
    {
        this.m_Config.setProperty("Scale.emptyValue",Long.toString(emptyValue));
        this.m_Config.setProperty("Scale.calibrationValue",Long.toString(calibrationValue));
        this.m_Config.setProperty("Scale.calibrationWeight",Double.toString(calibrationWeight));
    }
    
}
