/*
 * Kinds of metadata object; readers report each field as Dimension or Measure.
 */
package kd.bos.olap.metadata

enum class MetadataTypes {
    Unknown,
    Cube,
    Dimension,
    Member,
    Measure,
    Sandbox,
    PiecewiseExpression,
    CubeDataScope,
    CubeLockRule
}
