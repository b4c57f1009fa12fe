/*
 * A read-only snapshot of one waiter row, filled from columns 1 to 4 of a DataRead. getKey exposes
 * the id as the lookup key, and toString returns the name so lists display it.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.IKeyed;
import com.peltalia.data.loader.SerializableRead;

public class WaiterInfo implements IKeyed, SerializableRead {
    private static final long serialVersionUID = 1L;
    
      private String id;
    private String name;
    private String code;
    private boolean active = true;
    
     public Object getKey() {
        return id;
    }

    public void readValues(DataRead dr) throws BasicException {
        id = dr.getString(1);
        name = dr.getString(2);
        code = dr.getString(3);
        // A missing value counts as active, the same default the editor uses.
        Boolean b = dr.getBoolean(4);
        active = (b == null || b.booleanValue());
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }
    
    public String toString() {
        return name;
    }
    
    
}
