/*
 * The command kinds that CommandInfo's type names select and that add nothing to their base but
 * their own kind.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** the first select: its reply is read by the V1 reader */
class SelectCommandInfoV1 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : SelectCommandInfo(dimensions, measures, filter) {
    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    override fun newInstance(): SelectCommandInfo = SelectCommandInfoV1()
}

/** selects the distinct member combinations of the dimensions that hold data */
open class DistinctSelectCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : SelectCommandInfo(dimensions, measures, filter) {
    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    override fun newInstance(): SelectCommandInfo = DistinctSelectCommandInfo()
}

/** the second distinct select */
class StandardDistinctSelectCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : DistinctSelectCommandInfo(dimensions, measures, filter) {
    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    override fun newInstance(): SelectCommandInfo = StandardDistinctSelectCommandInfo()
}

/** the first save: rows as ShrekOlapDataWriterV1 writes them */
class SaveCommandInfoV1 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>,
    @JsonProperty("measures") measures: MutableList<String>,
    @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension>
) : SaveCommandInfo(dimensions, measures, fixedDimensions) {
    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    override fun newInstance(): SaveCommandInfo = SaveCommandInfoV1()
}

/** a save whose rows carry each measure as a ValuePair */
class SaveCommandInfoV2 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>,
    @JsonProperty("measures") measures: MutableList<String>,
    @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension>
) : SaveCommandInfo(dimensions, measures, fixedDimensions) {
    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    override fun newInstance(): SaveCommandInfo = SaveCommandInfoV2()
}

/** restores a cube from a backup file */
class RecoveryCommandInfo @JsonCreator constructor(
    @JsonProperty("source") var source: kd.bos.olap.backup.BackupFile
) : CommandInfo()

/** runs a server function by name; the server answers with a property bag */
class FunctionCommandInfo @JsonCreator constructor(
    @JsonProperty("functionName") var functionName: String,
    @JsonProperty("parameters") var parameters: MutableMap<String, String> = HashMap()
) : CommandInfo()

/** commands that the server runs in order */
class BatchCommandInfo @JsonCreator constructor(
    @JsonProperty("commands") var commands: MutableList<CommandInfo> = ArrayList()
) : CommandInfo()
