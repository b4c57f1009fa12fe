/*
 * Runs the application's startup, login and main view inside one card layout. initApp must run
 * first: it opens the session, runs the creation script when PEOPLE cannot be read, and gets
 * DataLogicSystem through getBean. It then reopens or starts this host's cash session, sets up the
 * printer, scale and second display, and fills the login card with a button for each visible user.
 * Each button leads through login to openAppView, which adds the principal card, and closeAppView
 * removes that card and returns to login. Active cash state is shared through the AppView getters
 * and setters.
 */
package com.peltalia.pos.forms;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.JMessageDialog;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.BatchSentenceResource;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.SerializerReadInteger;
import com.peltalia.data.loader.SerializerWriteString;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.config.BusinessSetupDialog;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.printer.DeviceTicket;
import com.peltalia.pos.printer.screen.JSecondDisplay;
import com.peltalia.pos.scale.DeviceScale;
import com.peltalia.pos.util.Hashcypher;
import com.peltalia.pos.util.StringUtils;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

/**
 * The root panel of the running program and its AppView: it opens the database (creating the
 * schema on an empty one), the cash session and the devices, shows the login and, after login,
 * the user's JPrincipalApp.
 */
public class JRootApp extends JPanel implements AppView {

    private AppProperties m_props;
    private Session session;
    private DataLogicSystem m_dlSystem;

    /**
     * Beans already built, keyed by class name; getBean fills it on first request.
     */
    private final Map<String, Object> m_aBeanFactories = new HashMap<>();

    /**
     * Fields of the open cash session, set together by setActiveCash; the token and order number
     * are set separately afterwards.
     */
    private String m_sActiveCashIndex;
    private int m_iActiveCashSequence;
    private Date m_dActiveCashDateStart;
    private Date m_dActiveCashDateEnd;
    private Double m_dActiveCashActual;
    private Double m_dActiveCardActual;
    private String m_sActiveCashNotes;
    private int m_iActiveCashPrintCount;
    private int m_iActiveCashOrderNumber;
    private int m_iActiveCashToken;

    /**
     * Defaults to "0" when the location property is missing or empty.
     */
    private String m_sInventoryLocation;

    private DeviceTicket m_TP;
    private DeviceScale m_Scale;
    private JSecondDisplay m_SecondDisplay;

    private JPrincipalApp m_principalapp;
    private final JPanel m_jPanelLogin = new JPanel(new BorderLayout());
    /**
     * Holds one button for each visible user; listPeople rebuilds it at startup and after each
     * logout.
     */
    private final JPanel m_jPeople = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));

    public JRootApp() {
        // The login card is added here, and openAppView adds the principal card after each login.
        setLayout(new CardLayout());
        setBackground(LAFColors.COLOR_PANEL);
        m_jPanelLogin.setBackground(LAFColors.COLOR_PANEL);
        m_jPeople.setBackground(LAFColors.COLOR_PANEL);
        JLabel title = new JLabel(AppLocal.APP_NAME + " " + AppLocal.APP_VERSION, SwingConstants.CENTER);
        title.setForeground(LAFColors.COLOR_LABEL);
        m_jPanelLogin.add(title, BorderLayout.NORTH);
        m_jPanelLogin.add(m_jPeople, BorderLayout.CENTER);
        add(m_jPanelLogin, "login");
    }

    /** Opens the database, the cash session and the devices; false when the program cannot run. */
    public boolean initApp(AppProperties props) {
        m_props = props;
        StringUtils.config = props;
        StringUtils.m_blTicketProperties = Boolean.parseBoolean(props.getProperty("TicketProperties"));
        applyComponentOrientation(StringUtils.m_blIsRTL
                ? java.awt.ComponentOrientation.RIGHT_TO_LEFT : java.awt.ComponentOrientation.LEFT_TO_RIGHT);
        try {
            // The properties object is cast to AppConfig to open the connection.
            session = AppViewConnection.createSession((AppConfig) props);
            // An empty database is detected by the failed PEOPLE probe and gets the creation
            // script: SQLite runs it through its own loader, other databases through the batch
            // loader.
            if (!hasSchema()) {
                String script = "/com/peltalia/pos/scripts/MySQL-create.sql";
                if ("SQLite".equals(session.DB.getName())) {
                    new SqliteSchemaResource(session, script).exec();
                } else {
                    new BatchSentenceResource(session, script).exec();
                }
            }
            // Must be set before refreshActiveCash, which reads the sequences through it.
            m_dlSystem = (DataLogicSystem) getBean("com.peltalia.pos.forms.DataLogicSystem");
            // Reuses this host's open session when there is one; otherwise a new one is opened.
            if (!refreshActiveCash()) {
                openNewCash();
            }
        } catch (BasicException e) {
            // A database failure during startup shows the error and returns false before the
            // devices and the login list are created.
            JMessageDialog.showMessage(this, new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.databaseconnectionerror"), e));
            return false;
        }

        String location = props.getProperty("location");
        m_sInventoryLocation = location == null || location.isEmpty() ? "0" : location;

        m_TP = new DeviceTicket(this, props);
        m_Scale = new DeviceScale(this, props);
        // A headless run gets no screens, so no second display is made; otherwise the second
        // screen device hosts it.
        GraphicsDevice[] screens = GraphicsEnvironment.isHeadless()
                ? new GraphicsDevice[0] : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        StringUtils.m_blsecondDisplayAvailable = screens.length > 1;
        if (StringUtils.m_blsecondDisplayAvailable) {
            m_SecondDisplay = new JSecondDisplay(screens[1], m_dlSystem, m_Scale.existsScale());
            m_SecondDisplay.initFrame();
        }

        BusinessSetupDialog.showIfRequired(this, props, m_dlSystem);
        listPeople();
        return true;
    }

    /**
     * The PEOPLE query serves only as a probe: any failure is taken to mean there is no schema.
     */
    private boolean hasSchema() {
        try {
            new StaticSentence(session, "SELECT COUNT(*) FROM PEOPLE", null, SerializerReadInteger.INSTANCE).find(null);
            return true;
        } catch (BasicException e) {
            return false;
        }
    }

    private void openNewCash() throws BasicException {
        // The sequence is the host's highest plus one, so 7 gives 8 and a first session gets 1;
        // the new session has no end date, no totals and a print count of 0.
        setActiveCash(UUID.randomUUID().toString(), m_dlSystem.getSequenceCash(m_props.getHost()) + 1, new Date(), null, null, null, null, 0);
        // The row is written with DATEEND null, which is what refreshActiveCash later matches as
        // open.
        m_dlSystem.execInsertCash(new Object[]{m_sActiveCashIndex, m_props.getHost(), m_iActiveCashSequence, m_dActiveCashDateStart, null});
        // Order numbering for the new session starts at 1, matching the field set below.
        m_dlSystem.execInsertOrderNumber(new Object[]{1, m_sActiveCashIndex});
        m_iActiveCashToken = m_dlSystem.getSequenceToken(m_sActiveCashIndex);
        m_iActiveCashOrderNumber = 1;
    }

    /** Reloads the open cash session of this host; false when there is none. */
    @Override
    public boolean refreshActiveCash() {
        // Only a row of this host with no end date counts as open.
        Object[] cash = (Object[]) new StaticSentence(session,
                "SELECT MONEY, HOSTSEQUENCE, DATESTART, DATEEND, ACTUALCASH, ACTUALCARD, NOTES, PRINTCOUNT FROM CLOSEDCASH WHERE HOST = ? AND DATEEND IS NULL",
                SerializerWriteString.INSTANCE,
                new SerializerReadBasic(new Datas[]{Datas.STRING, Datas.INT, Datas.TIMESTAMP, Datas.TIMESTAMP, Datas.DOUBLE, Datas.DOUBLE, Datas.STRING, Datas.INT}))
                .find(m_props.getHost());
        if (cash == null) {
            return false;
        }
        // A null print count becomes 0.
        setActiveCash((String) cash[0], (Integer) cash[1], (Date) cash[2], (Date) cash[3], (Double) cash[4], (Double) cash[5],
                (String) cash[6], cash[7] == null ? 0 : (Integer) cash[7]);
        // Token and order number are read again from the database, since setActiveCash leaves them
        // alone.
        m_iActiveCashToken = m_dlSystem.getSequenceToken(m_sActiveCashIndex);
        m_iActiveCashOrderNumber = m_dlSystem.getNextOrderNumber(m_sActiveCashIndex);
        return true;
    }

    /** Shows a button for each visible user. */
    private void listPeople() {
        m_jPeople.removeAll();
        // Each row holds id, name, password, card, role and image, in the order listPeopleVisible
        // returns them.
        List people = m_dlSystem.listPeopleVisible();
        for (Object row : people) {
            Object[] p = (Object[]) row;
            AppUser user = new AppUser((String) p[0], (String) p[1], (String) p[2], (String) p[3], (String) p[4], readIcon((byte[]) p[5]));
            JButton btn = new JButton(user.getName(), user.getIcon());
            btn.setName(user.getName());
            btn.setBackground(LAFColors.COLOR_BUTTON);
            btn.setForeground(LAFColors.COLOR_BUTTON_TEXT);
            btn.setFocusable(false);
            // The lambda keeps the AppUser built for this row, so each button logs in its own
            // user.
            btn.addActionListener(e -> login(user));
            m_jPeople.add(btn);
        }
        m_jPeople.revalidate();
        m_jPeople.repaint();
    }

    private static Icon readIcon(byte[] image) {
        try {
            BufferedImage img = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
            // Missing bytes, or bytes ImageIO cannot decode, get the bundled default user icon; a
            // read error gives no icon.
            return img == null ? new ImageIcon(JRootApp.class.getResource("/com/peltalia/images/kuser.png")) : new ImageIcon(img);
        } catch (IOException e) {
            return null;
        }
    }

    /** Logs the user in, asking the password when the user has one. */
    public void login(AppUser user) {
        // A null or empty stored password logs in without a prompt.
        if (user.getPassword() != null && !user.getPassword().isEmpty()) {
            JPasswordField field = new JPasswordField();
            int opt = JOptionPane.showConfirmDialog(this, field, AppLocal.getIntString("Label.Password"), JOptionPane.OK_CANCEL_OPTION);
            if (opt != JOptionPane.OK_OPTION) {
                return;
            }
            // Hashcypher checks the typed text against the stored value; a mismatch shows a
            // warning and stays on the login card.
            if (!Hashcypher.authenticate(new String(field.getPassword()), user.getPassword())) {
                JMessageDialog.showMessage(this, new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.BadPassword")));
                return;
            }
        }
        openAppView(user);
    }

    public void openAppView(AppUser user) {
        // Each login gets a new principal app, with a bar above it that carries its notification
        // menu and notifier.
        m_principalapp = new JPrincipalApp(this, user);
        JPanel main = new JPanel(new BorderLayout());
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(LAFColors.COLOR_PANEL);
        bar.add(m_principalapp.getNotificatorMenu(), BorderLayout.LINE_START);
        bar.add(m_principalapp.getNotificator(), BorderLayout.LINE_END);
        main.add(bar, BorderLayout.NORTH);
        main.add(m_principalapp, BorderLayout.CENTER);
        // A principal card is added on each login; closeAppView removes it again, so only one
        // stays.
        add(main, "principal");
        ((CardLayout) getLayout()).show(this, "principal");
        m_principalapp.activate();
    }

    public JPrincipalApp getPrincipalApp() {
        return m_principalapp;
    }

    /** Logs out: the current screen must agree to be left. */
    public void closeAppView() {
        if (m_principalapp != null && m_principalapp.deactivate()) {
            // The parent is the panel built in openAppView, so removing it takes the bar away too.
            remove(m_principalapp.getParent());
            m_principalapp = null;
            ((CardLayout) getLayout()).show(this, "login");
            // The user list is rebuilt, so people changed during the session show on the login
            // card.
            listPeople();
        }
    }

    /** Closes the application's session; the frame calls it on exit. */
    public void releaseResources() {
        // Either field may still be null when initApp stopped early.
        if (m_Scale != null) {
            m_Scale.stopListening();
        }
        if (session != null) {
            session.close();
        }
    }

    @Override
    public Object getBean(String beanName) {
        // On a cache miss the bean is built and then stored under its class name.
        Object bean = m_aBeanFactories.get(beanName);
        if (bean == null) {
            try {
                Class<?> beanClass = Class.forName(beanName);
                Object factory;
                try {
                    // screens that take the application in their constructor
                    factory = beanClass.getConstructor(AppView.class).newInstance(this);
                } catch (NoSuchMethodException e) {
                    // Classes without an AppView constructor fall back to the no-argument one.
                    factory = beanClass.getDeclaredConstructor().newInstance();
                }
                // A BeanFactoryApp is initialized with this view, and the object it returns is
                // cached, not the factory itself.
                if (factory instanceof BeanFactoryApp) {
                    ((BeanFactoryApp) factory).init(this);
                    bean = ((BeanFactoryApp) factory).getBean();
                } else {
                    bean = factory;
                }
            } catch (BeanFactoryException e) {
                // Rethrown as is, so it is not wrapped twice.
                throw e;
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Exceptions thrown inside a constructor are unwrapped, so the real cause is kept.
                throw new BeanFactoryException(e.getCause());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                throw new BeanFactoryException(e);
            }
            m_aBeanFactories.put(beanName, bean);
        }
        return bean;
    }

    public void waitCursorBegin() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void waitCursorEnd() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public AppProperties getProperties() {
        return m_props;
    }

    @Override
    public AppUserView getAppUserView() {
        return m_principalapp;
    }

    @Override
    public DeviceTicket getDeviceTicket() {
        return m_TP;
    }

    @Override
    public DeviceScale getDeviceScale() {
        return m_Scale;
    }

    @Override
    public JSecondDisplay getSecondDisplay() {
        return m_SecondDisplay;
    }

    /**
     * Reads the shared StringUtils flag, not a field of this object.
     */
    @Override
    public boolean isOnline() {
        return StringUtils.m_blIsOnline;
    }

    @Override
    public String getInventoryLocation() {
        return m_sInventoryLocation;
    }

    @Override
    public void setInventoryLocation(String location) {
        m_sInventoryLocation = location;
    }

    @Override
    public String getReceiptHost() {
        return m_props.getReceiptHost();
    }

    @Override
    public String getActiveCashIndex() {
        return m_sActiveCashIndex;
    }

    @Override
    public int getActiveCashSequence() {
        return m_iActiveCashSequence;
    }

    @Override
    public Date getActiveCashDateStart() {
        return m_dActiveCashDateStart;
    }

    @Override
    public Date getActiveCashDateEnd() {
        return m_dActiveCashDateEnd;
    }

    @Override
    public Double getActiveCashActual() {
        return m_dActiveCashActual;
    }

    @Override
    public Double getActiveCardActual() {
        return m_dActiveCardActual;
    }

    @Override
    public String getActiveCashNotes() {
        return m_sActiveCashNotes;
    }

    @Override
    public int getActiveCashPrintCount() {
        return m_iActiveCashPrintCount;
    }

    @Override
    public int getActiveCashToken() {
        return m_iActiveCashToken;
    }

    public int getActiveCashOrderNumber() {
        return m_iActiveCashOrderNumber;
    }

    @Override
    public void setActiveCash(String index, int sequence, Date dateStart, Date dateEnd, Double actualCash, Double actualCard, String notes, int printCount) {
        m_sActiveCashIndex = index;
        m_iActiveCashSequence = sequence;
        m_dActiveCashDateStart = dateStart;
        m_dActiveCashDateEnd = dateEnd;
        m_dActiveCashActual = actualCash;
        m_dActiveCardActual = actualCard;
        m_sActiveCashNotes = notes;
        m_iActiveCashPrintCount = printCount;
    }

    @Override
    public void setActiveCashActual(Double value) {
        m_dActiveCashActual = value;
    }

    @Override
    public void setActiveCardActual(Double value) {
        m_dActiveCardActual = value;
    }

    @Override
    public void setActiveCashNotes(String notes) {
        m_sActiveCashNotes = notes;
    }

    @Override
    public void setActiveCashPrintCount(int count) {
        m_iActiveCashPrintCount = count;
    }

    @Override
    public void setActiveCashOrderNumber(int number) {
        m_iActiveCashOrderNumber = number;
    }

    @Override
    public void setActiveCashToken(int token) {
        m_iActiveCashToken = token;
    }

    public JComponent getComponent() {
        return this;
    }
}
