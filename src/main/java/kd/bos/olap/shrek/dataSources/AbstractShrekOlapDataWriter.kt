/*
 * Streams a save command to a Shrek OLAP server over an HTTP connection. Construction immediately
 * writes the JSON form of saveInfo, followed by a line separator, as the start of the request
 * body. The connection must therefore be open and unwritten when it is passed in. Field indexes
 * put all measures first and then the dimensions, both taken from saveInfo. Either flush or save
 * then validates the response and closes the connection, which ends the writer.
 */
package kd.bos.olap.shrek.dataSources

import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.IOlapDataWriterV2
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

/**
 * Shrek数据写入
 */
abstract class AbstractShrekOlapDataWriter(
    private val conn: BoxedHttpConnection,
    private val saveInfo: SaveCommandInfo,
    protected val metadataBuilder: IMetadataBuilder
) : IOlapDataWriterV2 {
    /**
     * Set once in init, so later changes to the saveInfo lists do not change the field count.
     */
    protected val measureSize: Int
    private val fieldCount: Int

    final override fun getFieldCount(): Int {
        return fieldCount
    }

    private fun outputMetaData() {
        // The trailing separator marks where the metadata ends, ahead of any row data written
        // later.
        val json = JsonHelper.objectToJson(saveInfo) + separator
        val data = json.toByteArray(Charsets.UTF_8)
        conn.setRequestProperty("Content-Length", data.size.toString())
        conn.setRequestProperty("Content-Type", "text/plain")
        // Chunked streaming with 256 KiB chunks lets rows follow without buffering the whole body.
        conn.setChunkedStreamingMode(256 * 1024)
        conn.outputStream.write(data)
    }

    override fun getFieldName(index: Int): String {
        if (index < 0 || index >= fieldCount) {
            throw Res.getRuntimeException(Res.shrek_OlapDataWriterException_1, fieldCount)
        }
        val dimensions = saveInfo.dimensions
        val measures = saveInfo.measures
        val meaSize = measures.size
        // With 2 measures and 3 dimensions, fieldCount is 5. Index 1 gives measures[1], index 3
        // gives dimensions[1], and index 5 throws.
        return if (index < meaSize) {
            measures[index]
        } else dimensions[index - meaSize]
    }

    override fun getMetadataType(index: Int): MetadataTypes {
        if (index < 0 || index >= fieldCount) {
            throw RuntimeException(Res.shrek_OlapDataWriterException_1)
        }
        val measures = saveInfo.measures
        val meaSize = measures.size
        return if (index < meaSize) {
            MetadataTypes.Measure
        } else MetadataTypes.Dimension
    }

    override fun flush() {
        // Finishes the request and checks the result, then closes without reading a response bag.
        conn.outputStream.flush()
        conn.validateResult()
        close()
    }

    override fun save(): PropertyBag {
        return execute()
    }

    private fun execute(): PropertyBag {
        conn.outputStream.flush()
        conn.validateResult()
        // The bag is read before close because it comes from the open connection.
        val res = ShrekOlapCommand.readBagFrom(conn)
        close()
        return res
    }

    override fun close() {
        conn.close()
    }

    companion object {
        private val separator = System.lineSeparator()
    }

    init {
        measureSize = saveInfo.measures.size
        fieldCount = measureSize + saveInfo.dimensions.size
        // Runs during construction, after the counts are set.
        outputMetaData()
    }
}
