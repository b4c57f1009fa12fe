/*
 * Holds a tariff area's id and name, set by the constructor or read from a row by readValues, and
 * shown by its name.
 */
package com.peltalia.pos.ticket;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.SerializableRead;

/**
 * A tariff area: columns ID, NAME.
 */
public class TariffInfo implements SerializableRead {

    private String m_sID;
    private String m_sName;

    public TariffInfo() {
    }

    public TariffInfo(String id, String name) {
        m_sID = id;
        m_sName = name;
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        m_sID = dr.getString(1);
        m_sName = dr.getString(2);
    }

    public String getID() {
        return m_sID;
    }

    public String getName() {
        return m_sName;
    }

    @Override
    public String toString() {
        // The name is the text form, so the tariff is displayed by its name.
        return m_sName;
    }
}
