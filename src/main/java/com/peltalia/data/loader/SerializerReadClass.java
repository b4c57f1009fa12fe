/*
 * For each row, builds a new instance of the given class through its no-argument constructor, and
 * the instance then reads its own columns through SerializableRead.readValues.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.lang.reflect.Constructor;

/**
 * Creates an instance of a SerializableRead class for each row and lets it read itself.
 */
public class SerializerReadClass implements SerializerRead {

    private final Class<?> clazz;

    public SerializerReadClass(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override
    public Object readValues(DataRead dr) throws BasicException {
        try {
            Constructor<?> c = clazz.getDeclaredConstructor();
            // setAccessible lets private or package-private constructors be used, so row classes
            // need not expose a public one.
            c.setAccessible(true);
            // A class that does not implement SerializableRead fails here with a
            // ClassCastException, which the catch below does not wrap.
            SerializableRead obj = (SerializableRead) c.newInstance();
            obj.readValues(dr);
            return obj;
        } catch (ReflectiveOperationException e) {
            // Reflective failures, such as a missing no-argument constructor, an abstract class or
            // a constructor that throws, become a BasicException.
            throw new BasicException(e.getMessage(), e);
        }
    }
}
