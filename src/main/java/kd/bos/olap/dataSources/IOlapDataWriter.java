/*
 * What an adapter's data writer supplies. It is a Java interface so that implementers may take the
 * row as Array<Any> or Array<Any?> and give the field count as a function or a property.
 */
package kd.bos.olap.dataSources;

import java.io.Closeable;

import kd.bos.olap.metadata.MetadataTypes;

public interface IOlapDataWriter extends Closeable {
    int getFieldCount();

    String getFieldName(int index);

    MetadataTypes getMetadataType(int index);

    void setValues(Object[] values);

    void flush();
}
