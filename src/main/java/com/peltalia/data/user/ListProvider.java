package com.peltalia.data.user;

import com.peltalia.basic.BasicException;
import java.util.List;

/**
 * Supplies the records shown by the table editor.
 */
public interface ListProvider {

    List loadData() throws BasicException;
}
