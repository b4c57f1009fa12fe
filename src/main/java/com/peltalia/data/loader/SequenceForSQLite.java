/*
 * Produces the next ID from a sequence table: openExec increments the ID with an UPDATE and then
 * reads it back with a SELECT. The second constructor limits both statements to the row whose HOST
 * matches the given name.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

public class SequenceForSQLite extends BaseSentence {
    
    private final BaseSentence m_sentinsert;
    private final BaseSentence m_sentselect;
    
    public SequenceForSQLite(Session s, String sequence) {
        m_sentinsert = new StaticSentence(s, "UPDATE " + sequence + " SET ID = ID + 1");
        m_sentselect = new StaticSentence(s, "SELECT ID FROM " + sequence, 
                (SerializerWrite) null, SerializerReadInteger.INSTANCE);        
    }
    
    public SequenceForSQLite(Session s, String sequence, String sateliteName) {
        // Single quotes are doubled so the name stays inside the SQL literal; for example, a'b
        // becomes a''b.
        String safeSatelite = sateliteName.replace("'", "''");
        m_sentinsert = new StaticSentence(s, "UPDATE " + sequence + " SET ID = ID + 1 WHERE HOST ='" + safeSatelite + "'");
        m_sentselect = new StaticSentence(s, "SELECT ID FROM " + sequence + " WHERE HOST ='" + safeSatelite + "'", 
                (SerializerWrite) null, SerializerReadInteger.INSTANCE);
    }        
    
    @Override
    public DataResultSet openExec(Object params) {
        // The increment runs first, so the value read back is the new one. moreResults and
        // closeExec act only on the select.
        m_sentinsert.exec();
        return m_sentselect.openExec(null);
    }   
    
    @Override
    public DataResultSet moreResults() throws BasicException {
        return m_sentselect.moreResults();
    }
    
    @Override
    public void closeExec() {
        m_sentselect.closeExec();
    }    
}
