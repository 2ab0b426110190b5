/*
 * Extends the data writer with a save call returning a property bag.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.PropertyBag

interface IOlapDataWriterV2 : IOlapDataWriter {

    @Throws(Exception::class)
    fun save():PropertyBag
}
