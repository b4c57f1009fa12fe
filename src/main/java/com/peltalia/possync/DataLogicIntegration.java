package com.peltalia.possync;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.forms.BeanFactoryDataSingle;

/**
 * Data access of the sync jobs: runs the extraction queries the sync server sends (SELECT ... INTO
 * OUTFILE) and dumps whole tables into data files.
 */
public class DataLogicIntegration extends BeanFactoryDataSingle {

    private Session s;

    public DataLogicIntegration() {
    }

    @Override
    public void init(Session s) {
        this.s = s;
    }

    public void executeSumupQueries(String query) throws BasicException {
        new StaticSentence(s, query).exec();
    }

    /** Writes the rows of the table to the file, tab separated, as the sync server loads them. */
    public void generateDataFile(String path, String table) throws BasicException {
        new StaticSentence(s, "SELECT * FROM " + table + " INTO OUTFILE '" + path
                + "' FIELDS TERMINATED BY '\\t' ENCLOSED BY '\"' LINES TERMINATED BY '\\n'").exec();
    }
}
