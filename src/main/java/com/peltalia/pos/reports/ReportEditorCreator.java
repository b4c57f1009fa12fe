package com.peltalia.pos.reports;

import com.peltalia.data.loader.SerializerWrite;
import com.peltalia.pos.forms.AppView;

/**
 * A report parameter editor: its component collects a filter and createValue() gives the values
 * that getSerializerWrite() writes into the report query.
 */
public interface ReportEditorCreator {

    void init(AppView app);

    void activate();

    SerializerWrite getSerializerWrite();

    java.awt.Component getComponent();

    Object createValue();
}
