/*
 * Declares the context that screens receive: session, named beans, settings, user view and
 * devices. It also carries the fields of the active cash session as separate getters and setters.
 * DataLogicSales works with a cash index as well, writing it to RECEIPTS.MONEY and checking it in
 * CLOSEDCASH.
 */
package com.peltalia.pos.forms;

import com.peltalia.data.loader.Session;
import com.peltalia.pos.printer.DeviceTicket;
import com.peltalia.pos.printer.screen.JSecondDisplay;
import com.peltalia.pos.scale.DeviceScale;
import java.util.Date;

/**
 * The application context handed to every screen: database session, beans, settings, the
 * logged-in user, devices and the active cash session.
 */
public interface AppView {

    Session getSession();

    /**
     * Looks a bean up by its name.
     */
    Object getBean(String beanName);

    AppProperties getProperties();

    AppUserView getAppUserView();

    DeviceTicket getDeviceTicket();

    DeviceScale getDeviceScale();

    JSecondDisplay getSecondDisplay();

    boolean isOnline();

    String getInventoryLocation();

    void setInventoryLocation(String location);

    String getReceiptHost();

    String getActiveCashIndex();

    int getActiveCashSequence();

    Date getActiveCashDateStart();

    Date getActiveCashDateEnd();

    Double getActiveCashActual();

    Double getActiveCardActual();

    String getActiveCashNotes();

    int getActiveCashPrintCount();

    int getActiveCashToken();

    /**
     * Replaces every field of the active cash session in one call. The single setters below change
     * one field each.
     */
    void setActiveCash(String index, int sequence, Date dateStart, Date dateEnd, Double actualCash, Double actualCard, String notes, int printCount);

    void setActiveCashActual(Double value);

    void setActiveCardActual(Double value);

    void setActiveCashNotes(String notes);

    void setActiveCashPrintCount(int count);

    void setActiveCashOrderNumber(int number);

    void setActiveCashToken(int token);

    boolean refreshActiveCash();
}
