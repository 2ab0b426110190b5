/*
 * Streams each row of values through ArrayJsonWriter as compact JSON onto the connection's output
 * stream, while the base class handles flushing and saving. Both flush and save first empty the
 * JSON generator's buffer, so every written row reaches the stream before the base class acts.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.JsonHelper

/**
 * Olap data writer that streams rows to the connection as JSON arrays.
 */
internal open class ShrekOlapDataWriter
constructor(conn: BoxedHttpConnection, saveInfo: SaveCommandInfo, metadataBuilder: IMetadataBuilder) : AbstractShrekOlapDataWriter(conn, saveInfo, metadataBuilder) {
    private val jsonGen: JsonGenerator
    private val writer: ArrayJsonWriter

    init {
        // MinimalPrettyPrinter("") keeps the output compact with no separator text between
        // root-level values.
        this.jsonGen = JsonHelper.defaultFactory.createGenerator(conn.outputStream).setPrettyPrinter(MinimalPrettyPrinter(""))
        // The writer is sized by the number of dimensions in saveInfo.
        this.writer = ArrayJsonWriter(saveInfo.dimensions.size, jsonGen, metadataBuilder)
    }

    override fun setValues(values: Array<Any>) {
        writer.write(values)
    }

    override fun flush() {
        jsonGen.flush()
        super.flush()
    }

    override fun save(): PropertyBag {
        // The generator is flushed before the base save so rows still buffered in it are not left
        // behind.
        jsonGen.flush()
        return super.save()
    }
}
